package com.ibm.crypto.provider;

import java.security.spec.InvalidKeySpecException;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * A PBKDF2 key: the password, salt and iteration count it was derived from, and the
 * derived key bytes as its encoding.
 */
final class PBKDF2KeyImpl implements PBEKey {

    private static final long serialVersionUID = 1L;

    private final char[] password;
    private final byte[] salt;
    private final int iterationCount;
    private final byte[] key;

    /** Derives the key of the spec's length with PBKDF2 over the pseudo-random function prf. */
    PBKDF2KeyImpl(PBEKeySpec keySpec, String prf) throws InvalidKeySpecException {
        this.password = keySpec.getPassword();
        this.salt = keySpec.getSalt();
        this.iterationCount = keySpec.getIterationCount();
        PKCS5DerivedKey derived = new PKCS5DerivedKey(new PKCS5DerivedKeySpec(password, salt,
                iterationCount, keySpec.getKeyLength() / 8, prf));
        this.key = derived.getEncoded();
    }

    @Override
    public char[] getPassword() {
        return password.clone();
    }

    @Override
    public byte[] getSalt() {
        return salt.clone();
    }

    @Override
    public int getIterationCount() {
        return iterationCount;
    }

    @Override
    public String getAlgorithm() {
        return "PBKDF2WithHmacSHA1";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return key.clone();
    }
}
