/*
 * Wraps an AES key as raw bytes. The constructor rejects null or any length that
 * KeySizes.isValidKeyLength refuses and keeps its own copy. getEncoded returns a fresh copy each
 * time, so no caller can alter the stored key.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * An AES key: its raw bytes.
 */
final class AESSecretKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final byte[] key;

    AESSecretKey(byte[] key) throws InvalidKeyException {
        if (key == null || !KeySizes.isValidKeyLength(key.length)) {
            throw new InvalidKeyException("invalid AES key length");
        }
        this.key = key.clone();
    }

    @Override
    public String getAlgorithm() {
        return "AES";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return key.clone();
    }

    @Override
    public int hashCode() {
        // XORing in a fixed string hash keeps equal keys on equal hash codes, which matches
        // equals, since equals compares only the bytes.
        return Arrays.hashCode(key) ^ "aes".hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AESSecretKey && Arrays.equals(key, ((AESSecretKey) obj).key);
    }
}
