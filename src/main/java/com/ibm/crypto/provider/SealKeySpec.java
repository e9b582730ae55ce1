/*
 * Holds exactly 20 key bytes copied out of a caller's array, as a KeySpec that
 * SealSecretKeyFactory turns into a SealSecretKey. The constructor validates the array and the
 * bytes left after the offset, then copies the first 20 of them and keeps no reference to the
 * caller's array. getKey hands out a clone, and finalize zeroes the stored copy.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import java.util.Arrays;

public class SealKeySpec
    implements KeySpec
{

    public SealKeySpec(byte keyBytes[])
        throws InvalidKeyException
    {
        this(keyBytes, 0);
    }

    public SealKeySpec(byte keyBytes[], int offset)
        throws InvalidKeyException
    {
        // The checks run in order: null, empty array, nothing left after the offset, then fewer
        // than 20 left, each with its own message. For example, a 24-byte array with offset 4
        // leaves 20 and passes, while offset 5 leaves 19 and fails. A negative offset passes these
        // checks, and arraycopy then throws ArrayIndexOutOfBoundsException.
        if (keyBytes == null)
            throw new InvalidKeyException(strings[3]);
        if (keyBytes.length == 0)
            throw new InvalidKeyException(strings[1]);
        if (keyBytes.length - offset < 1)
            throw new InvalidKeyException(strings[2]);
        if (keyBytes.length - offset < 20)
            throw new InvalidKeyException(strings[0]);
        key = new byte[20];
        // Any bytes after the first 20 past the offset are ignored.
        System.arraycopy(keyBytes, offset, key, 0, 20);
    }

    public byte[] getKey()
    {
        // Returns a clone so callers cannot change the stored key through the returned array.
        return key.clone();
    }

    @Override
    protected void finalize()
    {
        if (key != null)
        {
            Arrays.fill(key, (byte)0);
            key = null;
        }
    }

    private static final String strings[];

    private byte key[];

    // Decodes the obfuscated string table
    static
    {
        // This fills slots 0 through 3 in order. Each pass XORs the input characters with a mask
        // that cycles through 8, 102, 116, 112 and 120 by position, then interns the result.
        String decoded[] = new String[4];
        int index = 0;
        String encoded = "";
        int step = -1;
        while (true)
        {
            char chars[] = encoded.toCharArray();
            for (int pos = 0; chars.length > pos; pos++)
            {
                int mask;
                switch (pos % 5)
                {
                case 0:
                    mask = 8;
                    break;
                case 1:
                    mask = 102;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 112;
                    break;
                default:
                    mask = 120;
                    break;
                }
                chars[pos] = (char)(chars[pos] ^ mask);
            }
            String value = (new String(chars)).intern();
            switch (step)
            {
            case 0:
                decoded[index] = value;
                index = 2;
                encoded = "";
                step = 1;
                continue;
            case 1:
                decoded[index] = value;
                index = 3;
                encoded = "";
                step = 2;
                continue;
            case 2:
                decoded[index] = value;
                break;
            default:
                decoded[index] = value;
                index = 1;
                encoded = "";
                step = 0;
                continue;
            }
            break;
        }
        strings = decoded;
    }
}
