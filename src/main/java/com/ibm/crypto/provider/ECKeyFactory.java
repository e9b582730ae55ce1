/*
 * Passes every KeyFactory operation unchanged to the EC KeyFactory of the SunEC provider, so
 * results and exceptions are those of that factory.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * The EC KeyFactory: this provider holds no EC key classes, so each step is
 * handed on to the JDK's EC key factory.
 */
public final class ECKeyFactory extends KeyFactorySpi {

    private final KeyFactory jdk;

    /**
     * Construction fails with SecurityException when IBMJCE.isClassVerified rejects the class. It
     * fails with NoSuchProviderException or NoSuchAlgorithmException when SunEC or its EC factory
     * is unavailable. The delegate is made once and reused by every call.
     */
    public ECKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
        if (!IBMJCE.isClassVerified(getClass()))
            throw new SecurityException("ECKeyFactory is not verified");
        jdk = KeyFactory.getInstance("EC", "SunEC");
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        return jdk.generatePublic(keySpec);
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        return jdk.generatePrivate(keySpec);
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
            throws InvalidKeySpecException {
        return jdk.getKeySpec(key, keySpec);
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        return jdk.translateKey(key);
    }
}
