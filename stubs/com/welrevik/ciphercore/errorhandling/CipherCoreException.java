// Stand-in for CipherCore, the maker's encryption library, which is not in this repository.
package com.welrevik.ciphercore.errorhandling;

import java.io.IOException;

/**
 * Thrown when encryption or decryption fails.
 */
public class CipherCoreException extends IOException {

	/**
	 * @param message what failed
	 * @param cause the underlying error
	 */
	public CipherCoreException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
