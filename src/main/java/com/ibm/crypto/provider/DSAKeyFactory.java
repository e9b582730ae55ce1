/*
 * Converts between DSA keys and key specs. Public keys are built from X509EncodedKeySpec or
 * DSAPublicKeySpec, and private keys from PKCS8EncodedKeySpec or DSAPrivateKeySpec, as this
 * package's DSAPublicKey and DSAPrivateKey. getKeySpec first passes the key through
 * engineTranslateKey, so any key implementing the standard DSA interfaces is rebuilt as one of
 * these two classes before its values are read back out.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The DSA KeyFactory: makes this provider's DSA keys from X.509 and PKCS #8
 * encodings and from DSA key specs.
 */
public final class DSAKeyFactory extends KeyFactorySpi {

    /**
     * Throws SecurityException when IBMJCE.isClassVerified rejects this class, so no factory
     * object is created then.
     */
    public DSAKeyFactory() {
        if (!IBMJCE.isClassVerified(getClass()))
            throw new SecurityException("DSAKeyFactory is not verified");
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        // An InvalidKeyException from a key constructor, such as for a malformed encoding, is
        // rethrown as InvalidKeySpecException with the cause kept.
        try {
            if (keySpec instanceof X509EncodedKeySpec) {
                return new DSAPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
            }
            if (keySpec instanceof DSAPublicKeySpec) {
                DSAPublicKeySpec spec = (DSAPublicKeySpec) keySpec;
                return new DSAPublicKey(spec.getY(), spec.getP(), spec.getQ(), spec.getG());
            }
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        // Reached for any other spec type and for null, since instanceof is false for null.
        throw new InvalidKeySpecException("Only X509EncodedKeySpec and DSAPublicKeySpec are supported");
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof PKCS8EncodedKeySpec) {
                return new DSAPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
            }
            if (keySpec instanceof DSAPrivateKeySpec) {
                DSAPrivateKeySpec spec = (DSAPrivateKeySpec) keySpec;
                return new DSAPrivateKey(spec.getX(), spec.getP(), spec.getQ(), spec.getG());
            }
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        throw new InvalidKeySpecException("Only PKCS8EncodedKeySpec and DSAPrivateKeySpec are supported");
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
            throws InvalidKeySpecException {
        try {
            // Translation also rejects non-DSA keys, which are then reported as
            // InvalidKeySpecException.
            key = engineTranslateKey(key);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        if (key instanceof DSAPublicKey) {
            DSAPublicKey k = (DSAPublicKey) key;
            DSAParams params = k.getParams();
            // isAssignableFrom also matches supertypes. Asking for KeySpec.class therefore yields
            // a DSAPublicKeySpec, because that check comes first.
            if (keySpec.isAssignableFrom(DSAPublicKeySpec.class)) {
                return keySpec.cast(new DSAPublicKeySpec(k.getY(), params.getP(), params.getQ(), params.getG()));
            }
            if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                return keySpec.cast(new X509EncodedKeySpec(k.getEncoded()));
            }
        } else {
            // Any key that is not a DSAPublicKey here is a DSAPrivateKey, because
            // engineTranslateKey returns only those two types or throws.
            DSAPrivateKey k = (DSAPrivateKey) key;
            DSAParams params = k.getParams();
            if (keySpec.isAssignableFrom(DSAPrivateKeySpec.class)) {
                return keySpec.cast(new DSAPrivateKeySpec(k.getX(), params.getP(), params.getQ(), params.getG()));
            }
            if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
                return keySpec.cast(new PKCS8EncodedKeySpec(k.getEncoded()));
            }
        }
        // Reached when the requested class fits neither spec for the key's kind, for example when
        // a PKCS8EncodedKeySpec is asked for from a public key.
        throw new InvalidKeySpecException("Unsupported key spec " + keySpec.getName());
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Keys of this package's own classes are returned unchanged. Keys from other providers are
        // rebuilt from y or x and the p, q and g parameters.
        if (key instanceof DSAPublicKey || key instanceof DSAPrivateKey) {
            return key;
        }
        if (key instanceof java.security.interfaces.DSAPublicKey) {
            java.security.interfaces.DSAPublicKey k = (java.security.interfaces.DSAPublicKey) key;
            DSAParams params = k.getParams();
            return new DSAPublicKey(k.getY(), params.getP(), params.getQ(), params.getG());
        }
        if (key instanceof java.security.interfaces.DSAPrivateKey) {
            java.security.interfaces.DSAPrivateKey k = (java.security.interfaces.DSAPrivateKey) key;
            DSAParams params = k.getParams();
            return new DSAPrivateKey(k.getX(), params.getP(), params.getQ(), params.getG());
        }
        // A null key also ends here and is reported with a null algorithm.
        throw new InvalidKeyException("Not a DSA key: " + (key == null ? null : key.getAlgorithm()));
    }
}
