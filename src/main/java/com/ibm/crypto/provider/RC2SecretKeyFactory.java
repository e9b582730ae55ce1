/*
 * Provides the SecretKeyFactory service for RC2. engineGenerateSecret turns an RC2KeySpec or
 * SecretKeySpec into an RC2SecretKey. engineGetKeySpec turns a key whose algorithm and format
 * names match table entries back into one of two spec classes chosen by the requested class.
 * engineTranslateKey converts a matching key into an RC2SecretKey. Construction fails unless
 * IBMJCE.isClassVerified accepts the class, and all messages and names come from a fifteen-entry
 * table that the static initializer fills.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class RC2SecretKeyFactory extends SecretKeyFactorySpi
{
    public RC2SecretKeyFactory() {
        // The check runs on every construction, so the provider framework gets a SecurityException
        // instead of an instance when verification fails.
        if (!IBMJCE.isClassVerified(this.getClass())) {
            throw new SecurityException(RC2SecretKeyFactory.strings[5]);
        }
    }
    
    @Override
    protected SecretKey engineGenerateSecret(final KeySpec keySpec) throws InvalidKeySpecException {
        try {
            // Both accepted spec types pass their bytes to RC2SecretKey, which applies the
            // 128-byte cap and rejects empty input. Null or any other spec type falls through to
            // the final throw.
            if (keySpec != null && (keySpec instanceof RC2KeySpec || keySpec instanceof SecretKeySpec)) {
                return new RC2SecretKey(keySpec instanceof RC2KeySpec ? ((RC2KeySpec)keySpec).getKey() : ((SecretKeySpec)keySpec).getEncoded());
            }
        }
        catch (final InvalidKeyException ex) {
            // The key error is wrapped in the exception type this SPI method declares, keeping its
            // message.
            throw new InvalidKeySpecException(ex.getMessage());
        }
        throw new InvalidKeySpecException(RC2SecretKeyFactory.strings[4]);
    }
    
    @Override
    protected KeySpec engineGetKeySpec(final SecretKey secretKey, final Class keySpecClass) throws InvalidKeySpecException {
        try {
            // The key must be non-null and its algorithm and format names must match slots 14 and
            // 11, ignoring case. Those slots hold the same strings as slots 1 and 3 used by
            // engineTranslateKey.
            if (secretKey == null || !(secretKey instanceof SecretKey) || !secretKey.getAlgorithm().equalsIgnoreCase(RC2SecretKeyFactory.strings[14]) || !secretKey.getFormat().equalsIgnoreCase(RC2SecretKeyFactory.strings[11])) {
                throw new InvalidKeySpecException(RC2SecretKeyFactory.strings[6]);
            }
            // Both spec classes are looked up by the names in slots 7 and 13. A failed lookup
            // becomes an InvalidKeySpecException that carries the loader's message.
            final Class<?> rc2SpecClass = Class.forName(RC2SecretKeyFactory.strings[7]);
            final Class<?> secretSpecClass = Class.forName(RC2SecretKeyFactory.strings[13]);
            // A requested class that is, or extends, the first looked-up class gets an RC2KeySpec
            // of the encoded bytes. A null class matches neither branch and reaches the final
            // throw.
            if (keySpecClass != null && rc2SpecClass.isAssignableFrom(keySpecClass)) {
                return new RC2KeySpec(secretKey.getEncoded());
            }
            if (keySpecClass != null && secretSpecClass.isAssignableFrom(keySpecClass)) {
                // The SecretKeySpec takes its algorithm name from slot 8, not from the key.
                return new SecretKeySpec(secretKey.getEncoded(), RC2SecretKeyFactory.strings[8]);
            }
            throw new InvalidKeySpecException(RC2SecretKeyFactory.strings[12]);
        }
        catch (final InvalidKeyException ex) {
            // Raised when RC2KeySpec rejects the encoded bytes, for example because they are null
            // or empty.
            throw new InvalidKeySpecException(RC2SecretKeyFactory.strings[9]);
        }
        catch (final ClassNotFoundException ex) {
            throw new InvalidKeySpecException(RC2SecretKeyFactory.strings[10] + ex.getMessage());
        }
    }
    
    @Override
    protected SecretKey engineTranslateKey(final SecretKey secretKey) throws InvalidKeyException {
        try {
            // A key whose algorithm or format name does not match is rejected before any
            // conversion.
            if (secretKey == null || !secretKey.getAlgorithm().equalsIgnoreCase(RC2SecretKeyFactory.strings[1]) || !secretKey.getFormat().equalsIgnoreCase(RC2SecretKeyFactory.strings[3])) {
                throw new InvalidKeyException(RC2SecretKeyFactory.strings[2]);
            }
            // An existing RC2SecretKey is returned as is, so the caller shares that instance.
            if (secretKey instanceof RC2SecretKey) {
                return secretKey;
            }
            return new RC2SecretKey(secretKey.getEncoded());
        }
        catch (final InvalidKeyException ex) {
            // Every key error here, including one from RC2SecretKey for an empty encoding, is
            // rethrown with a single fixed message.
            throw new InvalidKeyException(RC2SecretKeyFactory.strings[0]);
        }
    }
    
    private static final String[] strings;
    
    // Decodes the obfuscated string table.
    static {
        // The default branch writes slot 0; cases 0 to 13 each write slot step+1 and load the next
        // encoded text, and case 13 publishes the array. Slots 1, 8 and 14 come from the same
        // encoded text and so hold equal interned strings, as do slots 3 and 11.
        final String[] decoded = new String[15];
        String encoded = "";
        int step = -1;
        while (true) {
            final char[] chars = encoded.toCharArray();
            final int length = chars.length;
            for (int i = 0; i < length; ++i) {
                char mask = 0;
                switch (i % 5) {
                    case 0: {
                        mask = '\u001b';
                        break;
                    }
                    case 1: {
                        mask = 'T';
                        break;
                    }
                    case 2: {
                        mask = 'P';
                        break;
                    }
                    case 3: {
                        mask = 'D';
                        break;
                    }
                    default: {
                        mask = '}';
                        break;
                    }
                }
                chars[i] = (char)(chars[i] ^ mask);
            }
            final String value = new String(chars).intern();
            switch (step) {
                case 0: {
                    decoded[step + 1] = value;
                    encoded = "";
                    step = 1;
                    continue;
                }
                case 1: {
                    decoded[step + 1] = value;
                    encoded = "I\025\007";
                    step = 2;
                    continue;
                }
                case 2: {
                    decoded[step + 1] = value;
                    encoded = "";
                    step = 3;
                    continue;
                }
                case 3: {
                    decoded[step + 1] = value;
                    encoded = "";
                    step = 4;
                    continue;
                }
                case 4: {
                    decoded[step + 1] = value;
                    encoded = "";
                    step = 5;
                    continue;
                }
                case 5: {
                    decoded[step + 1] = value;
                    encoded = "x;=j\024y9~'\017b$$+Sk&?2\024\1771\042j/Xf\033!\004H$5'";
                    step = 6;
                    continue;
                }
                case 6: {
                    decoded[step + 1] = value;
                    encoded = "I\027b";
                    step = 7;
                    continue;
                }
                case 7: {
                    decoded[step + 1] = value;
                    encoded = "";
                    step = 8;
                    continue;
                }
                case 8: {
                    decoded[step + 1] = value;
                    encoded = "";
                    step = 9;
                    continue;
                }
                case 9: {
                    decoded[step + 1] = value;
                    encoded = "I\025\007";
                    step = 10;
                    continue;
                }
                case 10: {
                    decoded[step + 1] = value;
                    encoded = "";
                    step = 11;
                    continue;
                }
                case 11: {
                    decoded[step + 1] = value;
                    encoded = "q5&%\00557\042=\015o;~7\015~7~\027\030x&506~-\0034\030x";
                    step = 12;
                    continue;
                }
                case 12: {
                    decoded[step + 1] = value;
                    encoded = "I\027b";
                    step = 13;
                    continue;
                }
                case 13: {
                    decoded[step + 1] = value;
                    strings = decoded;
                    break;
                }
                default: {
                    decoded[step + 1] = value;
                    encoded = "I\027b";
                    step = 0;
                    continue;
                }
            }
            break;
        }
    }
}
