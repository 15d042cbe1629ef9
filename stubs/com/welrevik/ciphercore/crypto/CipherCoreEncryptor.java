/*
 * Stand-in for CipherCore, the maker's encryption library, which is not in this repository: AES-GCM
 * behind a header (product name, compression flag, extra header data, IV) authenticated with the data.
 * The real CipherCore gets a role's key from its key service; this stand-in derives it from the
 * partition and role names (SHA-256), so only the same pair decrypts what it encrypted.
 */
package com.welrevik.ciphercore.crypto;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongConsumer;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts streams as a role in a security partition.
 */
public class CipherCoreEncryptor {

	private final String securityPartition;
	private final String asRole;
	private final String productName;
	private final List<LongConsumer> eventListeners = new ArrayList<>();

	/**
	 * @param productName written into each stream's header
	 */
	public CipherCoreEncryptor(final String securityPartition, final String asRole, final String productName) {
		this.securityPartition = securityPartition;
		this.asRole = asRole;
		this.productName = productName;
	}

	/**
	 * @param eventListener hears the running total of bytes read as they go through the cipher
	 */
	public void addEventListener(final LongConsumer eventListener) {
		eventListeners.add(eventListener);
	}

	/**
	 * Encrypt a stream behind a header, deflating it first if compress is true. No stream is closed.
	 * 
	 * @param header extra data for the header, or null for none
	 */
	public void encryptStreamWithHeader(final InputStream clearStream, final byte[] header,
			final OutputStream encryptedStream, final boolean compress) throws IOException, GeneralSecurityException {
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		byte[] head = header(productName, compress, header == null ? new byte[0] : header, iv);
		encryptedStream.write(head);
		copy(cipher(Cipher.ENCRYPT_MODE, head, iv), compress ? new DeflaterInputStream(clearStream) : clearStream,
				encryptedStream);
	}

	/**
	 * Decrypt a stream, inflating it if its header says it is compressed. No stream is closed.
	 */
	public void decryptStream(final InputStream encryptedStream, final OutputStream clearStream)
			throws IOException, GeneralSecurityException {
		DataInputStream in = new DataInputStream(encryptedStream);
		byte[] head;
		byte[] iv = new byte[12];
		boolean compressed;
		try {
			String product = in.readUTF();
			compressed = in.readBoolean();
			byte[] extra = new byte[in.readUnsignedShort()];
			in.readFully(extra);
			in.readFully(iv);
			head = header(product, compressed, extra, iv);
		} catch (EOFException | UTFDataFormatException e) {
			throw new GeneralSecurityException("no header", e);
		}
		copy(cipher(Cipher.DECRYPT_MODE, head, iv), in, compressed ? new InflaterOutputStream(clearStream) : clearStream);
	}

	private static byte[] header(final String product, final boolean compress, final byte[] extra, final byte[] iv)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(product);
		out.writeBoolean(compress);
		out.writeShort(extra.length);
		out.write(extra);
		out.write(iv);
		return bytes.toByteArray();
	}

	private Cipher cipher(final int mode, final byte[] head, final byte[] iv) throws GeneralSecurityException {
		byte[] key = MessageDigest.getInstance("SHA-256")
				.digest((securityPartition + '\0' + asRole).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		cipher.updateAAD(head);
		return cipher;
	}

	private void copy(final Cipher cipher, final InputStream in, final OutputStream out)
			throws IOException, GeneralSecurityException {
		byte[] buffer = new byte[8192];
		long total = 0;
		for (int read; (read = in.read(buffer)) != -1;) {
			out.write(cipher.update(buffer, 0, read));
			total += read;
			for (LongConsumer listener : eventListeners) {
				listener.accept(total);
			}
		}
		out.write(cipher.doFinal());
		out.flush();
	}
}
