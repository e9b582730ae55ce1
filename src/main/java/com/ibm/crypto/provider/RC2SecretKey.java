/*
 * Represents an RC2 secret key built from a byte array and an offset, keeping at most 128 bytes.
 * getEncoded returns clones, and getAlgorithm and getFormat return fixed names from a three-entry
 * table. finalize zeroes the stored key. RC2SecretKeyFactory creates instances from key specs and
 * turns them back into specs.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

final class RC2SecretKey implements SecretKey
{
    private byte[] key;
    static final long serialVersionUID = 6747031219036560126L;
    
    public RC2SecretKey(final byte[] keyBytes) throws InvalidKeyException {
        this(keyBytes, 0);
    }
    
    public RC2SecretKey(final byte[] keyBytes, final int offset) throws InvalidKeyException {
        // Rejects null and any offset that leaves fewer than one byte, such as a 5-byte array with
        // offset 5.
        if (keyBytes == null || keyBytes.length - offset < 1) {
            throw new InvalidKeyException(RC2SecretKey.strings[1]);
        }
        // at most 128 key bytes are kept
        int length;
        // Example: 200 bytes with offset 10 leaves 190, so only bytes 10 through 137 are copied;
        // 40 bytes with offset 8 copies all 32.
        if (keyBytes.length - offset > 128) {
            length = 128;
        }
        else {
            length = keyBytes.length - offset;
        }
        System.arraycopy(keyBytes, offset, this.key = new byte[length], 0, length);
    }
    
    @Override
    public byte[] getEncoded() {
        // A clone is returned so callers cannot change the stored key.
        return this.key.clone();
    }
    
    @Override
    public String getAlgorithm() {
        return RC2SecretKey.strings[0];
    }
    
    @Override
    public String getFormat() {
        return RC2SecretKey.strings[2];
    }
    
    @Override
    protected void finalize() {
        if (this.key != null) {
            // The bytes are zeroed before the reference is dropped.
            Arrays.fill(this.key, (byte)0);
            this.key = null;
        }
    }
    
    private static final String[] strings;
    
    // Decodes the obfuscated string table.
    static {
        final String[] decoded = new String[3];
        // The default branch runs first and writes slot 0 from this text; case 0 then writes slot
        // 1, and case 1 writes slot 2 from its own encoded text.
        String encoded = "\034)E";
        int step = -1;
        while (true) {
            final char[] chars = encoded.toCharArray();
            final int length = chars.length;
            for (int i = 0; i < length; ++i) {
                char mask = 0;
                switch (i % 5) {
                    case 0: {
                        mask = 'N';
                        break;
                    }
                    case 1: {
                        mask = 'j';
                        break;
                    }
                    case 2: {
                        mask = 'w';
                        break;
                    }
                    case 3: {
                        mask = ')';
                        break;
                    }
                    default: {
                        mask = 'i';
                        break;
                    }
                }
                chars[i] = (char)(chars[i] ^ mask);
            }
            final String value = new String(chars).intern();
            switch (step) {
                case 0: {
                    decoded[step + 1] = value;
                    encoded = "\034+ ";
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
