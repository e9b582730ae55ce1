package com.ibm.crypto.provider;

/**
 * The AES key lengths.
 */
final class KeySizes {

    private KeySizes() {
    }

    /** True for the AES key lengths in bytes: 16, 24 and 32. */
    static boolean isValidKeyLength(int bytes) {
        return bytes == 16 || bytes == 24 || bytes == 32;
    }
}
