/*
 * Holds RC2 key bytes as a KeySpec. The constructors copy everything from an offset to the end of
 * the given array, getKey hands out clones, and finalize zeroes the stored copy. Error messages
 * come from a three-entry table that the static initializer fills.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import java.util.Arrays;

public class RC2KeySpec implements KeySpec
{
    private byte[] keyBytes;
    
    public RC2KeySpec(final byte[] key) throws InvalidKeyException {
        this(key, 0);
    }
    
    public RC2KeySpec(final byte[] key, final int offset) throws InvalidKeyException {
        // Null is checked before the try, so it is reported ahead of any length check, with its
        // own message.
        if (key == null) {
            throw new InvalidKeyException(RC2KeySpec.strings[0]);
        }
        try {
            if (key.length == 0) {
                throw new InvalidKeyException(RC2KeySpec.strings[1]);
            }
            // An offset at or past the end leaves no bytes and is rejected; for example, a 16-byte
            // array with offset 16 gives a length of 0.
            if (key.length - offset <= 0) {
                throw new InvalidKeyException(RC2KeySpec.strings[2]);
            }
            // All bytes from offset onward are kept with no upper limit, unlike RC2SecretKey,
            // which keeps at most 128.
            System.arraycopy(key, offset, this.keyBytes = new byte[key.length - offset], 0, key.length - offset);
        }
        catch (final InvalidKeyException ex) {
            throw ex;
        }
    }
    
    public byte[] getKey() {
        // The clone keeps callers from changing the stored key through the returned array.
        return this.keyBytes.clone();
    }
    
    @Override
    protected void finalize() {
        if (this.keyBytes != null) {
            // The bytes are zeroed before the reference is dropped, so the key does not remain in
            // the array's memory.
            Arrays.fill(this.keyBytes, (byte)0);
            this.keyBytes = null;
        }
    }
    
    private static final String[] strings;
    
    // Decodes the obfuscated string table.
    static {
        // The default branch writes slot 0 first; cases 0 and 1 then fill slots 1 and 2, and case
        // 1 publishes the table.
        final String[] decoded = new String[3];
        String encoded = "";
        int step = -1;
        while (true) {
            final char[] chars = encoded.toCharArray();
            final int length = chars.length;
            for (int i = 0; i < length; ++i) {
                char mask = 0;
                switch (i % 5) {
                    case 0: {
                        mask = '@';
                        break;
                    }
                    case 1: {
                        mask = 'e';
                        break;
                    }
                    case 2: {
                        mask = 'F';
                        break;
                    }
                    case 3: {
                        mask = 'Z';
                        break;
                    }
                    default: {
                        mask = 'w';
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
