/*
 * Generates random secret keys for one of two algorithm names accepted at construction. initialize
 * sets the key size in bits and the random source. generateKey reads keySize/8 random bytes and
 * wraps them in an ARCFOURSecretKey or RC4SecretKey, depending on how the stored name compares
 * with a table entry. If no random source has been set, the first generateKey gets a named
 * SecureRandom, falls back to the default one, and keeps it for later calls. Names and messages
 * come from a six-entry table.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

final class RC4KeyGenerator2
{
    private int keySize;
    private SecureRandom random;
    private String algorithm;
    
    RC4KeyGenerator2(final String algorithm) {
        // Defaults to 128 bits, which gives a 16-byte key when initialize is never called.
        this.keySize = 128;
        this.random = null;
        this.algorithm = null;
        // The name must equal table slot 2 or 3 exactly, case included. Otherwise the constructor
        // throws with the name appended to the message; a null name fails at the equals call with
        // NullPointerException.
        if (!algorithm.equals(RC4KeyGenerator2.strings[2])) {
            try {
                if (!algorithm.equals(RC4KeyGenerator2.strings[3])) {
                    throw new InvalidParameterException(RC4KeyGenerator2.strings[1] + algorithm);
                }
            }
            catch (final InvalidParameterException ex) {
                throw ex;
            }
        }
        this.algorithm = algorithm;
    }
    
    protected void setRandom(final SecureRandom random) {
        this.random = random;
    }
    
    protected void initialize(final int keySize, final SecureRandom random) {
        try {
            // Zero and all positive sizes are accepted; negative sizes throw. A null random is
            // stored as is, so generateKey later creates its own source.
            if (keySize >= 0) {
                this.keySize = keySize;
                this.setRandom(random);
            }
            else {
                throw new InvalidParameterException(RC4KeyGenerator2.strings[0]);
            }
        }
        catch (final InvalidParameterException ex) {
            throw ex;
        }
    }
    
    protected SecretKey generateKey() {
        if (this.random == null) {
            try {
                // The source created here is stored in the field and reused by later calls.
                this.random = SecureRandom.getInstance(RC4KeyGenerator2.strings[4]);
            }
            catch (final NoSuchAlgorithmException ex) {
                this.random = new SecureRandom();
            }
        }
        // Integer division drops leftover bits: 100 bits gives 12 bytes, 128 gives 16, and 0 gives
        // an empty array.
        final byte[] keyBytes = new byte[this.keySize / 8];
        this.random.nextBytes(keyBytes);
        SecretKey secretKey = null;
        try {
            if (this.algorithm.equals(RC4KeyGenerator2.strings[5])) {
                secretKey = new ARCFOURSecretKey(keyBytes);
            }
            else {
                secretKey = new RC4SecretKey(keyBytes);
            }
        }
        catch (final InvalidKeyException ex) {
            // generateKey declares no checked exceptions, so a rejection from the key constructor
            // is rethrown as InvalidParameterException with the same message.
            throw new InvalidParameterException(ex.getMessage());
        }
        return secretKey;
    }
    
    private static final String[] strings;
    
    // Decodes the obfuscated string table.
    static {
        // The default branch writes slot 0, cases 0 to 4 write slots 1 to 5, and case 4 publishes
        // the array. Slots 1, 4 and 5 come from the same encoded text and so hold equal strings.
        final String[] decoded = new String[6];
        String encoded = "";
        int step = -1;
        while (true) {
            final char[] chars = encoded.toCharArray();
            final int length = chars.length;
            for (int i = 0; i < length; ++i) {
                char mask = 0;
                switch (i % 5) {
                    case 0: {
                        mask = 'n';
                        break;
                    }
                    case 1: {
                        mask = '\u001c';
                        break;
                    }
                    case 2: {
                        mask = 'g';
                        break;
                    }
                    case 3: {
                        mask = '\f';
                        break;
                    }
                    default: {
                        mask = '\f';
                        break;
                    }
                }
                chars[i] = (char)(chars[i] ^ mask);
            }
            final String value = new String(chars).intern();
            switch (step) {
                case 0: {
                    decoded[step + 1] = value;
                    encoded = "/N$JC;N";
                    step = 1;
                    continue;
                }
                case 1: {
                    decoded[step + 1] = value;
                    encoded = "<_S";
                    step = 2;
                    continue;
                }
                case 2: {
                    decoded[step + 1] = value;
                    encoded = "=T&=\134<R ";
                    step = 3;
                    continue;
                }
                case 3: {
                    decoded[step + 1] = value;
                    encoded = "/N$JC;N";
                    step = 4;
                    continue;
                }
                case 4: {
                    decoded[step + 1] = value;
                    strings = decoded;
                    break;
                }
                default: {
                    decoded[step + 1] = value;
                    encoded = "";
                    step = 0;
                    continue;
                }
            }
            break;
        }
    }
}
