/*
 * Represents an RC4 secret key as a byte array. One constructor copies the bytes from an offset
 * with length checks, and the other keeps the given array as is. The algorithm and format names
 * come from the messages table, getEncoded returns a clone, and finalize zeroes the bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

final class RC4SecretKey
implements SecretKey {
    /**
     * Key bytes as returned by getEncoded; RC4.engineInit reads them to drive key scheduling.
     */
    private byte[] key;
    private static final String[] messages;
    /**
     * Fixed so that serialized forms keep matching across builds of this class.
     */
    static final long serialVersionUID = -5823718662294584643L;

    public RC4SecretKey(byte[] keyBytes, int offset) throws InvalidKeyException {
        if (keyBytes == null) throw new InvalidKeyException(messages[3]);
        // Between 1 and 256 bytes must remain after offset. For example, a 20-byte array with
        // offset 4 yields a 16-byte key.
        if (keyBytes.length - offset < 1) throw new InvalidKeyException(messages[3]);
        if (keyBytes.length - offset > 256) {
            throw new InvalidKeyException(messages[2]);
        }
        this.key = new byte[keyBytes.length - offset];
        System.arraycopy(keyBytes, offset, this.key, 0, keyBytes.length - offset);
    }

    /**
     * Only null is checked here: the array is kept without a copy or length check, so later
     * changes by the caller show in the key, and finalize zeroes that same array.
     */
    public RC4SecretKey(byte[] keyBytes) throws InvalidKeyException {
        if (keyBytes == null) {
            throw new InvalidKeyException(messages[1]);
        }
        this.key = keyBytes;
    }

    @Override
    public String getAlgorithm() {
        // A new String wrapping the stored message, so callers never receive the interned
        // instance.
        return new String(messages[4]);
    }

    @Override
    public String getFormat() {
        return new String(messages[0]);
    }

    @Override
    public byte[] getEncoded() {
        // Each call returns a fresh clone, so callers cannot change the stored key.
        return this.key.clone();
    }

    @Override
    protected void finalize() {
        if (this.key == null) return;
        Arrays.fill(this.key, (byte)0);
        this.key = null;
    }

    static {
        // Fills messages at class load, XORing each char of each literal with a value chosen by
        // index modulo 5. Slots 0 to 4 are filled, then the loop ends.
        String[] stringArray = new String[5];
        String[] stringArray2 = stringArray;
        int n = 0;
        String string = "\005\015w";
        int n2 = -1;
        block1 : while (true) {
            int n3 = n2;
            char[] cArray = string.toCharArray();
            for (int i = 0; cArray.length > i; ++i) {
                int c;
                cArray[i] = (char)(cArray[i] ^ ((c = i % 5) != 0 ? (c != 1 ? (c != 2 ? (c != 3 ? 102 : 74) : 32) : 76) : 87));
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
                    stringArray2 = stringArray;
                    n = 4;
                    string = "\005\017\024";
                    n2 = 3;
                    continue block1;
                }
                case 3: {
                    stringArray2[n] = string2;
                    break block1;
                }
            }
        }
        messages = stringArray;
    }
}
