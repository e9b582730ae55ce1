/*
 * Holds RC4 key material as a KeySpec. The constructors check the source array and copy the bytes
 * from offset to its end into a private array. getKey hands out clones, and finalize zeroes the
 * stored bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import java.util.Arrays;

public class RC4KeySpec
implements KeySpec {
    /**
     * Private copy of the key bytes, separate from the caller's array, so later changes to the
     * source do not reach it.
     */
    private byte[] key;
    private static final String[] messages;

    public RC4KeySpec(byte[] keyBytes) throws InvalidKeyException {
        this(keyBytes, 0);
    }

    /**
     * Rejects a null or empty array, then requires the count of bytes after offset to lie in
     * 0..256. An offset past the end gives a negative count and is rejected.
     */
    public RC4KeySpec(byte[] keyBytes, int offset) throws InvalidKeyException {
        if (keyBytes == null) {
            throw new InvalidKeyException(messages[0]);
        }
        if (keyBytes.length == 0) {
            throw new InvalidKeyException(messages[3]);
        }
        if (keyBytes.length - offset < 0) {
            throw new InvalidKeyException(messages[1]);
        }
        if (keyBytes.length - offset > 256) {
            throw new InvalidKeyException(messages[2]);
        }
        this.key = new byte[keyBytes.length - offset];
        System.arraycopy(keyBytes, offset, this.key, 0, keyBytes.length - offset);
    }

    public byte[] getKey() {
        // Returns a clone, so callers cannot change the stored bytes.
        return this.key.clone();
    }

    @Override
    protected void finalize() {
        if (this.key == null) return;
        Arrays.fill(this.key, (byte)0);
        this.key = null;
    }

    static {
        // Builds messages at class load with a per-character XOR whose value cycles every five
        // positions. Slots 0 to 3 are filled in order.
        String[] stringArray = new String[4];
        String[] stringArray2 = stringArray;
        int n = 0;
        String string = "";
        int n2 = -1;
        block1 : while (true) {
            int n3 = n2;
            char[] cArray = string.toCharArray();
            for (int i = 0; cArray.length > i; ++i) {
                int c;
                cArray[i] = (char)(cArray[i] ^ ((c = i % 5) != 0 ? (c != 1 ? (c != 2 ? (c != 3 ? 12 : 38) : 100) : 100) : 15));
            }
            String string2 = new String(cArray).intern();
            switch (n3) {
                default: {
                    stringArray2[n] = string2;
                    stringArray2 = stringArray;
                    n = 1;
                    string = "";
                    n2 = 0;
                    continue block1;
                }
                case 0: {
                    stringArray2[n] = string2;
                    stringArray2 = stringArray;
                    n = 2;
                    string = "";
                    n2 = 1;
                    continue block1;
                }
                case 1: {
                    stringArray2[n] = string2;
                    stringArray2 = stringArray;
                    n = 3;
                    string = "";
                    n2 = 2;
                    continue block1;
                }
                case 2: {
                    stringArray2[n] = string2;
                    break block1;
                }
            }
        }
        messages = stringArray;
    }
}
