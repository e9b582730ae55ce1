package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;

/**
 * The raw RSA operation (PKCS #1 RSAEP/RSADP): the input is read as an unsigned
 * integer below the modulus and the output has the byte length of the modulus.
 */
final class RSACore {

    private RSACore() {
    }

    /**
     * Returns the byte length of the key's modulus.
     */
    static int getByteLength(RSAKey key) {
        return (key.getModulus().bitLength() + 7) >> 3;
    }

    /**
     * Applies the public key operation.
     */
    static byte[] rsa(byte[] msg, RSAPublicKey key) throws BadPaddingException {
        BigInteger n = key.getModulus();
        BigInteger m = parseMsg(msg, n);
        return toOutput(m.modPow(key.getPublicExponent(), n), getByteLength(key));
    }

    /**
     * Applies the private key operation, with the Chinese remainder theorem where
     * the key has its factors.
     */
    static byte[] rsa(byte[] msg, RSAPrivateKey key) throws BadPaddingException {
        BigInteger n = key.getModulus();
        BigInteger m = parseMsg(msg, n);
        BigInteger c;
        if (key instanceof RSAPrivateCrtKey && hasFactors((RSAPrivateCrtKey) key)) {
            RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) key;
            BigInteger p = crtKey.getPrimeP();
            BigInteger q = crtKey.getPrimeQ();
            BigInteger m1 = m.modPow(crtKey.getPrimeExponentP(), p);
            BigInteger m2 = m.modPow(crtKey.getPrimeExponentQ(), q);
            BigInteger h = m1.subtract(m2).multiply(crtKey.getCrtCoefficient()).mod(p);
            c = h.multiply(q).add(m2);
        } else {
            c = m.modPow(key.getPrivateExponent(), n);
        }
        return toOutput(c, getByteLength(key));
    }

    private static boolean hasFactors(RSAPrivateCrtKey key) {
        return key.getPrimeP() != null && key.getPrimeP().signum() > 0
                && key.getPrimeQ() != null && key.getPrimeQ().signum() > 0
                && key.getPrimeExponentP() != null && key.getPrimeExponentQ() != null
                && key.getCrtCoefficient() != null && key.getCrtCoefficient().signum() > 0;
    }

    private static BigInteger parseMsg(byte[] msg, BigInteger n) throws BadPaddingException {
        BigInteger m = new BigInteger(1, msg);
        if (m.compareTo(n) >= 0) {
            throw new BadPaddingException("Message is larger than modulus");
        }
        return m;
    }

    private static byte[] toOutput(BigInteger value, int len) {
        byte[] b = value.toByteArray();
        if (b.length == len) {
            return b;
        }
        byte[] out = new byte[len];
        if (b.length > len) {
            // a leading sign byte
            System.arraycopy(b, b.length - len, out, 0, len);
        } else {
            System.arraycopy(b, 0, out, len - b.length, b.length);
        }
        return out;
    }
}
