/*
 * Holds its own copy of the MARS key bytes, rejects null or empty material at construction, and
 * returns a fresh copy on each read.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * The key material of a MARS key.
 */
public class MarsKeySpec implements KeySpec
{
    private byte[] keyBytes;

    public MarsKeySpec(final byte[] key) throws InvalidKeyException {
        if (key == null || key.length == 0) {
            throw new InvalidKeyException("MARS key material is null or empty");
        }
        this.keyBytes = key.clone();
    }

    public byte[] getKey() {
        return this.keyBytes.clone();
    }
}
