package com.welrevik.cipherstor;

import java.util.EventListener;

/**
 * Listens to encryption/decryption events
 */
@FunctionalInterface
public interface CipherStoreEventListener extends EventListener {

    /**
     * Called as the encryptor reports progress.
     * 
     * @param bytesCount Number of bytes reported by the encryptor
     */
    void bytesTransferred(long bytesCount);
}
