package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

/**
 * The input of a PKCS #5 key derivation: password, salt, iteration count, key length
 * in bytes and the function (a digest for PBKDF1, a MAC for PBKDF2).
 */
class PKCS5DerivedKeySpec implements KeySpec {

    private final char[] password;
    private final byte[] salt;
    private final int iterationCount;
    private final int keyLength;
    private final String encryptionFunction;

    PKCS5DerivedKeySpec(char[] password, byte[] salt, int iterationCount, int keyLength,
            String encryptionFunction) {
        this.password = password.clone();
        this.salt = salt.clone();
        this.iterationCount = iterationCount;
        this.keyLength = keyLength;
        this.encryptionFunction = encryptionFunction;
    }

    char[] getPassword() {
        return password.clone();
    }

    byte[] getSalt() {
        return salt.clone();
    }

    int getIterationCount() {
        return iterationCount;
    }

    int getKeyLength() {
        return keyLength;
    }

    String getEncryptionFunction() {
        return encryptionFunction;
    }
}
