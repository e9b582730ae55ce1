/*
 * Builds this package's RSA key objects from encoded specs and component specs, converts any RSA
 * key to them, and turns keys back into specs. toRSAKey is the shared conversion:
 * engineTranslateKey returns its result, and engineGetKeySpec runs it first so that its later type
 * checks see a converted key. Key constructors report failure as InvalidKeyException, and the spec
 * methods rewrap it as InvalidKeySpecException with the original as cause.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The RSA KeyFactory: makes this provider's RSA keys from X.509 and PKCS #8
 * encodings and from RSA key specs, and checks RSA key lengths.
 */
public final class RSAKeyFactory extends KeyFactorySpi {

    // the bounds of the modulus length in bits
    static final int MIN_MODLEN = 512;
    static final int MAX_MODLEN = 65536;

    /**
     * Construction throws SecurityException whenever IBMJCE.isClassVerified returns false for this
     * class, so no factory instance exists unless that check passes.
     */
    public RSAKeyFactory() {
        if (!IBMJCE.isClassVerified(getClass()))
            throw new SecurityException("RSAKeyFactory is not verified");
    }

    /**
     * Checks that the modulus length is within min and max bits and that the
     * public exponent, where given, is positive and shorter than the modulus.
     */
    static void checkKeyLengths(int bits, BigInteger exponent, int min, int max)
            throws InvalidKeyException {
        // Both bounds are inclusive: with the provider bounds 512 and 65536, a 512-bit modulus
        // passes and a 511-bit one throws.
        if (bits < min || bits > max) {
            throw new InvalidKeyException("RSA keys must be " + min + " to " + max
                    + " bits long, not " + bits);
        }
        // A null exponent skips this check. Otherwise the exponent may be as long as the modulus
        // but no longer, so 65537 (17 bits) passes for any modulus length in range, while zero or
        // a negative value throws.
        if (exponent != null && (exponent.signum() <= 0 || exponent.bitLength() > bits)) {
            throw new InvalidKeyException("Invalid RSA public exponent");
        }
    }

    /**
     * Checks a key length against this provider's bounds.
     */
    static void checkKeyLength(int bits, BigInteger exponent) throws InvalidKeyException {
        checkKeyLengths(bits, exponent, MIN_MODLEN, MAX_MODLEN);
    }

    /**
     * Returns this provider's RSA key for any RSA key.
     */
    static Key toRSAKey(Key key) throws InvalidKeyException {
        // Keys already of this package's classes come back unchanged, with no copying or
        // rechecking.
        if (key instanceof RSAPublicKey || key instanceof RSAPrivateKey
                || key instanceof RSAPrivateCrtKey) {
            return key;
        }
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) key;
            return new RSAPublicKey(k.getModulus(), k.getPublicExponent());
        }
        // The CRT test must come before the plain private key test, since a JDK RSAPrivateCrtKey
        // is also an RSAPrivateKey and would otherwise lose its primes and CRT exponents.
        if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
            java.security.interfaces.RSAPrivateCrtKey k = (java.security.interfaces.RSAPrivateCrtKey) key;
            return new RSAPrivateCrtKey(k.getModulus(), k.getPrivateExponent(),
                    k.getPublicExponent(), k.getPrimeP(), k.getPrimeQ(),
                    k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient());
        }
        if (key instanceof java.security.interfaces.RSAPrivateKey) {
            java.security.interfaces.RSAPrivateKey k = (java.security.interfaces.RSAPrivateKey) key;
            return new RSAPrivateKey(k.getModulus(), k.getPrivateExponent());
        }
        // Other keys are accepted only through their encoding: algorithm "RSA", a non-null
        // encoding, and X.509 for public or PKCS#8 for private keys. Anything else, null included,
        // falls through to the exception below.
        if (key != null && "RSA".equals(key.getAlgorithm()) && key.getEncoded() != null) {
            if (key instanceof PublicKey && "X.509".equals(key.getFormat())) {
                return new RSAPublicKey(key.getEncoded());
            }
            if (key instanceof PrivateKey && "PKCS#8".equals(key.getFormat())) {
                return privateKey(key.getEncoded());
            }
        }
        throw new InvalidKeyException("Not an RSA key: " + (key == null ? null : key.getAlgorithm()));
    }

    // a PKCS #8 RSA private key, with its CRT components where it has them
    private static PrivateKey privateKey(byte[] encoded) throws InvalidKeyException {
        // The CRT parse is tried first. When it throws InvalidKeyException the same bytes are
        // parsed again as a plain private key, and a failure there propagates.
        try {
            return new RSAPrivateCrtKey(encoded);
        } catch (InvalidKeyException e) {
            return new RSAPrivateKey(encoded);
        }
    }

    /**
     * Any spec other than these two, null included since instanceof is false for it, reaches the
     * final throw.
     */
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof X509EncodedKeySpec) {
                return new RSAPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
            }
            if (keySpec instanceof RSAPublicKeySpec) {
                RSAPublicKeySpec spec = (RSAPublicKeySpec) keySpec;
                return new RSAPublicKey(spec.getModulus(), spec.getPublicExponent());
            }
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        throw new InvalidKeySpecException("Only X509EncodedKeySpec and RSAPublicKeySpec are supported");
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof PKCS8EncodedKeySpec) {
                return privateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
            }
            // RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so this check has to come first or a
            // CRT spec would be built as a plain key without its CRT values.
            if (keySpec instanceof RSAPrivateCrtKeySpec) {
                RSAPrivateCrtKeySpec spec = (RSAPrivateCrtKeySpec) keySpec;
                return new RSAPrivateCrtKey(spec.getModulus(), spec.getPrivateExponent(),
                        spec.getPublicExponent(), spec.getPrimeP(), spec.getPrimeQ(),
                        spec.getPrimeExponentP(), spec.getPrimeExponentQ(),
                        spec.getCrtCoefficient());
            }
            if (keySpec instanceof RSAPrivateKeySpec) {
                RSAPrivateKeySpec spec = (RSAPrivateKeySpec) keySpec;
                return new RSAPrivateKey(spec.getModulus(), spec.getPrivateExponent());
            }
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        throw new InvalidKeySpecException("Only PKCS8EncodedKeySpec, RSAPrivateCrtKeySpec"
                + " and RSAPrivateKeySpec are supported");
    }

    /**
     * Each isAssignableFrom test accepts the named class or any supertype, so the first match
     * wins. Asking for KeySpec.class on a public key yields an RSAPublicKeySpec, and asking for
     * RSAPrivateKeySpec.class on a CRT key yields an RSAPrivateCrtKeySpec.
     */
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
            throws InvalidKeySpecException {
        try {
            key = toRSAKey(key);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) key;
            if (keySpec.isAssignableFrom(RSAPublicKeySpec.class)) {
                return keySpec.cast(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
            }
            if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                return keySpec.cast(new X509EncodedKeySpec(k.getEncoded()));
            }
        } else {
            // Any key that is not an RSA public key after conversion is handled as a private key
            // from here on.
            if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
                return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
            }
            if (key instanceof java.security.interfaces.RSAPrivateCrtKey
                    && keySpec.isAssignableFrom(RSAPrivateCrtKeySpec.class)) {
                java.security.interfaces.RSAPrivateCrtKey k = (java.security.interfaces.RSAPrivateCrtKey) key;
                // The JDK spec constructor takes the public exponent before the private one, the
                // reverse of the order used for the RSAPrivateCrtKey constructor above.
                return keySpec.cast(new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(),
                        k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(),
                        k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()));
            }
            if (keySpec.isAssignableFrom(RSAPrivateKeySpec.class)) {
                java.security.interfaces.RSAPrivateKey k = (java.security.interfaces.RSAPrivateKey) key;
                return keySpec.cast(new RSAPrivateKeySpec(k.getModulus(), k.getPrivateExponent()));
            }
        }
        // Reached when no offered spec fits the request, for example RSAPrivateCrtKeySpec for a
        // private key without CRT values.
        throw new InvalidKeySpecException("Unsupported key spec " + keySpec.getName());
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        return toRSAKey(key);
    }
}
