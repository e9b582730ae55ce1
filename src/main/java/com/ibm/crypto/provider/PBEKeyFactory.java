/*
 * Serves as a secret key factory base for password-based keys. It turns PBEKeySpec, PKCS5KeySpec
 * or SecretKeySpec values into PBEKey objects tagged with the algorithm name a subclass passes in,
 * and turns supported keys back into a PBEKeySpec. Construction fails unless the concrete class
 * passes a class verification check. engineTranslateKey reuses the other two methods, going from
 * key to spec and back. The accepted algorithm names and the messages are decoded once when the
 * class loads and are shared by every instance.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

abstract class PBEKeyFactory extends SecretKeyFactorySpi {
    private String algorithm;
    /**
     * Holds upper-cased algorithm names; callers upper-case a key's algorithm before lookup, so
     * the match ignores case.
     */
    private static HashSet<String> supportedAlgorithms = new HashSet(16);
    private static final String[] strings;

    // Messages, formats and algorithm names are kept XOR-encoded and decoded at class load.
    static {
        // Messages are read by index across the class, so entries must keep their positions;
        // strings[3] and strings[7] share one encoded value, and both serve as the required key
        // format.
        String[] encoded = {"", "", "", "%Yz", "\035y[_\015Y{_G\005\003w\003M\005\022{\003n72SHG&\007}N", "", "", "%Yz", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; ++n) {
            decoded[n] = decode(encoded[n]);
        }
        strings = decoded;
        String[] encodedAlgorithms = {"'Zhi\034\003p~v46vI\012E5qYl6C", "'Zhi\034\003p~v46vI\017GOZDJ'4,", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        for (int n = 0; n < encodedAlgorithms.length; ++n) {
            supportedAlgorithms.add(decode(encodedAlgorithms[n]).toUpperCase());
        }
    }

    /**
     * Uses the same scheme as the string decoding above, with keys 119, 24, 45, 62 and 117 chosen
     * by index modulo 5, so index 6 uses 24.
     */
    private static String decode(String encoded) {
        char[] cs = encoded.toCharArray();
        for (int n = 0; n < cs.length; ++n) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 117;
                    break;
            }
            cs[n] = (char)(cs[n] ^ key);
        }
        return new String(cs).intern();
    }

    public PBEKeyFactory(String algorithm) {
        // Construction is refused with a SecurityException when the verification check fails for
        // the concrete subclass.
        if (IBMJCE.isClassVerified(this.getClass())) {
            this.algorithm = algorithm;
            return;
        }
        throw new SecurityException(strings[1]);
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec != null) {
            supported : {
                // Null and any other spec type fall through to the same exception; accepted specs
                // are handed unchanged to the PBEKey constructor.
                if (!(keySpec instanceof PBEKeySpec) && !(keySpec instanceof PKCS5KeySpec) && !(keySpec instanceof SecretKeySpec)) {
                    break supported;
                }
                return new PBEKey(keySpec, this.algorithm);
            }
            throw new InvalidKeySpecException(strings[0]);
        }
        throw new InvalidKeySpecException(strings[0]);
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey secretKey, Class keySpecClass) throws InvalidKeySpecException {
        try {
            // The key must be non-null, name a supported algorithm in any case and report the
            // expected format before any class lookup happens.
            if (secretKey != null && secretKey instanceof SecretKey && supportedAlgorithms.contains(secretKey.getAlgorithm().toUpperCase()) && secretKey.getFormat().equalsIgnoreCase(strings[3])) {
                Class specClass = Class.forName(strings[4]);
                // The requested spec class must be the loaded class or one of its subtypes.
                if (keySpecClass != null && specClass.isAssignableFrom(keySpecClass)) {
                    byte[] encoded = secretKey.getEncoded();
                    char[] chars = new char[encoded.length];
                    int n = 0;
                    while (n < chars.length) {
                        // Masking keeps the low seven bits, so a byte of -63 (0xC1) becomes char
                        // 0x41.
                        chars[n] = (char)(encoded[n] & 127);
                        ++n;
                    }
                    PBEKeySpec keySpec = new PBEKeySpec(chars);
                    // The temporary char and byte arrays are overwritten once the spec is built.
                    Arrays.fill(chars, ' ');
                    Arrays.fill(encoded, (byte)0);
                    return keySpec;
                }
                throw new InvalidKeySpecException(strings[5]);
            }
            throw new InvalidKeySpecException(strings[2]);
        }
        catch (ClassNotFoundException classNotFoundException) {
            // A failure to load the spec class surfaces as InvalidKeySpecException with the
            // loader's message appended.
            throw new InvalidKeySpecException(strings[6] + classNotFoundException.getMessage());
        }
    }

    @Override
    protected SecretKey engineTranslateKey(final SecretKey secretKey) throws InvalidKeyException {
        try {
            if (secretKey != null && supportedAlgorithms.contains(secretKey.getAlgorithm().toUpperCase()) && secretKey.getFormat().equalsIgnoreCase(strings[7])) {
                // A PBEKey is returned as is. Other keys go through engineGetKeySpec and
                // engineGenerateSecret, so they must also pass the format and spec-class checks
                // there; the cast holds because engineGetKeySpec returns only a PBEKeySpec.
                if (secretKey instanceof PBEKey) {
                    return secretKey;
                }
                return this.engineGenerateSecret((PBEKeySpec)this.engineGetKeySpec(secretKey, PBEKeySpec.class));
            }
            throw new InvalidKeyException(strings[9]);
        }
        catch (InvalidKeySpecException invalidKeySpecException) {
            // Spec errors from that round trip are rethrown as InvalidKeyException carrying the
            // original message.
            throw new InvalidKeyException(strings[8] + invalidKeySpecException.getMessage());
        }
    }

    /**
     * Each nested factory only fixes the algorithm name stored on the keys it generates; the
     * constructor does not check that name against supportedAlgorithms.
     */
    public static final class PBEWithSHAAnd40BitRC4 extends PBEKeyFactory {
        public PBEWithSHAAnd40BitRC4() {
            super("PBEWithSHAAnd40BitRC4");
        }
    }

    public static final class PBEWithSHAAnd128BitRC4 extends PBEKeyFactory {
        public PBEWithSHAAnd128BitRC4() {
            super("PBEWithSHAAnd128BitRC4");
        }
    }
}
