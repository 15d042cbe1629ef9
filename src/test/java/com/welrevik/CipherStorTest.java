/*
 * Tests CipherStor by encrypting and decrypting through in-memory streams and temporary files. The
 * two helpers wrap a byte array in an input stream and collect the output into a new array, so
 * each test works on plain byte arrays. The tests check that clear text comes back unchanged with
 * and without compression, that listeners get rising byte counts, and that decryption throws
 * CipherCoreException when the first or second constructor argument differs, when one bit is
 * flipped, or when the input was never encrypted.
 */
package com.welrevik;

import static org.junit.jupiter.api.Assertions.*;

import com.welrevik.ciphercore.errorhandling.CipherCoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherStorTest {

	/**
	 * Thirteen bytes repeated 1000 times gives 13000 highly repetitive bytes, so compression must
	 * shrink them, and the listener test expects more than one event from them.
	 */
	private static final byte[] TEXT = "secret text, ".repeat(1000).getBytes(StandardCharsets.UTF_8);

	private static byte[] encrypt(final CipherStor cipherStor, final byte[] clear, final boolean compress) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cipherStor.encryptStream(new ByteArrayInputStream(clear), out, compress);
		return out.toByteArray();
	}

	private static byte[] decrypt(final CipherStor cipherStor, final byte[] encrypted) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cipherStor.decryptStream(new ByteArrayInputStream(encrypted), out);
		return out.toByteArray();
	}

	@Test
	void streamRoundTripWithAndWithoutCompression() throws Exception {
		CipherStor cipherStor = new CipherStor();
		byte[] plain = encrypt(cipherStor, TEXT, false);
		byte[] compressed = encrypt(cipherStor, TEXT, true);
		assertArrayEquals(TEXT, decrypt(cipherStor, plain));
		assertArrayEquals(TEXT, decrypt(cipherStor, compressed));
		// ISO-8859-1 maps every byte to one character, so any ciphertext decodes and a leaked
		// "secret" would be found.
		assertFalse(new String(plain, StandardCharsets.ISO_8859_1).contains("secret"));
		assertTrue(compressed.length < plain.length);
	}

	@Test
	void localFileRoundTrip(@TempDir final Path dir) throws Exception {
		// Files.write returns the path it wrote, and toString gives the string form the local-file
		// methods take.
		String clear = Files.write(dir.resolve("clear"), TEXT).toString();
		CipherStor cipherStor = new CipherStor();
		cipherStor.encryptLocalFile(clear, clear + CipherStor.CIPHER_FILE_EXTENSION, true);
		cipherStor.decryptLocalFile(clear + CipherStor.CIPHER_FILE_EXTENSION, clear + ".decrypted");
		assertArrayEquals(TEXT, Files.readAllBytes(dir.resolve("clear.decrypted")));
	}

	@Test
	void listenersHearRisingTotals() throws Exception {
		List<Long> totals = new ArrayList<>();
		CipherStor cipherStor = new CipherStor();
		cipherStor.addEventListener(totals::add);
		encrypt(cipherStor, TEXT, false);
		assertTrue(totals.size() > 1);
		for (int i = 1; i < totals.size(); i++) {
			assertTrue(totals.get(i) > totals.get(i - 1));
		}
		// Compression is off and the last total equals 13000, so the reported totals count clear
		// bytes.
		assertEquals(TEXT.length, totals.get(totals.size() - 1));
	}

	@Test
	void otherPartitionOrRoleCannotDecrypt() throws Exception {
		byte[] encrypted = encrypt(new CipherStor("p1", "r1"), TEXT, false);
		assertArrayEquals(TEXT, decrypt(new CipherStor("p1", "r1"), encrypted));
		assertThrows(CipherCoreException.class, () -> decrypt(new CipherStor("p2", "r1"), encrypted));
		assertThrows(CipherCoreException.class, () -> decrypt(new CipherStor("p1", "r2"), encrypted));
	}

	@Test
	void damagedOrForeignInputFails() throws Exception {
		CipherStor cipherStor = new CipherStor();
		byte[] encrypted = encrypt(cipherStor, TEXT, true);
		// Index 2 is near the start of the output and the other is mid-stream; a single flipped
		// bit at either place must make decryption fail.
		for (int index : new int[] { 2, encrypted.length / 2 }) {
			byte[] damaged = encrypted.clone();
			damaged[index] ^= 1;
			assertThrows(CipherCoreException.class, () -> decrypt(cipherStor, damaged));
		}
		assertThrows(CipherCoreException.class, () -> decrypt(cipherStor, TEXT));
	}
}
