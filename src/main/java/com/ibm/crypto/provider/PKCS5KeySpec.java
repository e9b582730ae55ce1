package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

/**
 * A password, the key material of a PBE key.
 */
public class PKCS5KeySpec implements KeySpec {

    private char[] password;

    public final char[] getPassword() {
        return password.clone();
    }
}
