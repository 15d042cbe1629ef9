package com.welrevik;

import com.welrevik.ciphercore.crypto.CipherCoreEncryptor;
import com.welrevik.ciphercore.errorhandling.CipherCoreException;
import com.welrevik.cipherstor.CipherStoreEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Set;

/**
 * Encrypts and decrypts unstructured data, either as streams or as local files.
 */
public class CipherStor {

	public static final String CIPHER_FILE_EXTENSION = ".cipherstor";

	private final CipherCoreEncryptor coreEncryptor;
	/**
	 * A set, so adding the same listener twice still gives one notification per report;
	 * notification order is unspecified.
	 */
	private final Set<CipherStoreEventListener> eventListeners = new HashSet<>();

	// Product name handed to the core encryptor
	private final String PRODUCT_NAME = "CipherStor";

	public CipherStor(final String securityPartition, final String asRole) {
		this.coreEncryptor = new CipherCoreEncryptor(securityPartition, asRole, PRODUCT_NAME);

		// Registered once, but the lambda reads eventListeners on every report, so listeners added
		// later through addEventListener are notified too.
		this.coreEncryptor.addEventListener(bytesDone -> {
			for (CipherStoreEventListener listener : eventListeners) {
				listener.bytesTransferred(bytesDone);
			}
		});
	}

	public CipherStor() {
		// Uses an empty security partition and the "default" role.
		this("", "default");
	}

	/**
	 * Add event listener
	 * 
	 * @param eventListener
	 *            listener to add
	 */
	public void addEventListener(final CipherStoreEventListener eventListener) {
		this.eventListeners.add(eventListener);
	}

	/**
	 * Encrypt stream to stream
	 * 
	 * @param clearStream
	 *            Unencrypted stream
	 * @param encryptedStream
	 *            Encrypted stream
	 * @param compress
	 *            True to enable compression, otherwise false
	 * @throws IOException 
	 */
	public void encryptStream(final InputStream clearStream, final OutputStream encryptedStream,
			final boolean compress) throws IOException {

		try {
			coreEncryptor.encryptStreamWithHeader(clearStream, null, encryptedStream, compress);
		} catch (GeneralSecurityException e) {
			// Security failures are rethrown as CipherCoreException with the cause kept, so
			// callers need not handle GeneralSecurityException.
			throw new CipherCoreException("error occured during encryption", e);
		}

	}

	/**
	 * Encrypt local file, hosted on this machine where the code is running.
	 * 
	 * @param clearFile
	 *            Local file to encrypt
	 * @param encryptFile
	 *            Local encrypted file
	 * @param compress
	 *            True to enable compression, otherwise false
	 * @throws IOException
	 */
	public void encryptLocalFile(final File clearFile, final File encryptFile, final boolean compress)
			throws IOException {
		InputStream is = null;
		OutputStream os = null;

		try {
			is = new FileInputStream(clearFile);
			// Creates or truncates encryptFile before any encryption runs, so a failure leaves it
			// empty or partly written. The input is opened first, so a missing clearFile leaves
			// encryptFile untouched.
			os = new FileOutputStream(encryptFile);

			encryptStream(is, os, compress);
		} finally {
			// Runs on success and failure alike; the null checks cover a stream that was never
			// opened.
			if (is != null) {
				is.close();
			}

			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * Encrypt local file, hosted on this machine where the code is running.
	 * 
	 * @param clearFilePath
	 *            Path to local file to encrypt
	 * @param encryptFilePath
	 *            Path to save local encrypted file
	 * @param compress
	 *            True to enable compression, otherwise false
	 * @throws IOException
	 */
	public void encryptLocalFile(final String clearFilePath, final String encryptFilePath, final boolean compress)
			throws IOException {
		this.encryptLocalFile(new File(clearFilePath), new File(encryptFilePath), compress);
	}

	/**
	 * Decrypt stream
	 * 
	 * @param encryptedStream
	 *            Encrypted stream
	 * @param clearStream
	 *            Clear stream
	 * @throws IOException
	 */
	public void decryptStream(final InputStream encryptedStream, final OutputStream clearStream)
			throws IOException {
		try {
			coreEncryptor.decryptStream(encryptedStream, clearStream);
		} catch (GeneralSecurityException e) {
			// Same wrapping as in encryption, with a decryption message.
			throw new CipherCoreException("error occured during decryption", e);
		}

	}

	/**
	 * Decrypt local file, hosted in system where the code is running.
	 * 
	 * @param encryptFile
	 *            Local file to decrypt
	 * @param clearFile
	 *            Decrypted file on local system
	 * @throws IOException
	 */
	public void decryptLocalFile(final File encryptFile, final File clearFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;

		try {
			is = new FileInputStream(encryptFile);
			// Creates or truncates clearFile before decryption, so a failure leaves it empty or
			// partly written.
			os = new FileOutputStream(clearFile);

			decryptStream(is, os);
		} finally {
			if (is != null) {
				is.close();
			}

			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * Decrypt local file, hosted in system where the code is running.
	 * 
	 * @param encryptFilePath
	 *            Path to local file to decrypt
	 * @param clearFilePath
	 *            Decrypted path to save on local system
	 * @throws IOException
	 */
	public void decryptLocalFile(final String encryptFilePath, final String clearFilePath) throws IOException {
		this.decryptLocalFile(new File(encryptFilePath), new File(clearFilePath));
	}
}
