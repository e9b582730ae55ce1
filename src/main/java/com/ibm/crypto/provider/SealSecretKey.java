/*
 * A secret key object for the Seal algorithm that holds raw bytes, exposes them only as clones
 * through getEncoded and zeroes them in finalize. The offset constructor validates and copies
 * exactly 20 bytes. The one-argument constructor, used by SealKeyGenerator and
 * SealSecretKeyFactory, rejects only null and keeps the given array as it is. Algorithm and format
 * names come from the strings table.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

final class SealSecretKey
    implements SecretKey
{

    public SealSecretKey(byte keyBytes[], int offset)
        throws InvalidKeyException
    {
        // keyBytes.length - offset is the number of bytes available. Fewer than 1 and fewer than
        // 20 give different messages, and offset 0 on a 20-byte array copies all of it.
        if (keyBytes == null || keyBytes.length - offset < 1)
            throw new InvalidKeyException(strings[1]);
        if (keyBytes.length - offset < 20)
            throw new InvalidKeyException(strings[0]);
        key = new byte[20];
        System.arraycopy(keyBytes, offset, key, 0, 20);
    }

    public SealSecretKey(byte keyBytes[])
        throws InvalidKeyException
    {
        if (keyBytes == null)
        {
            throw new InvalidKeyException(strings[3]);
        } else
        {
            // There is no copy and no length check here, so the key is exactly the array passed
            // in, and the caller must not change it afterwards.
            key = keyBytes;
            return;
        }
    }

    @Override
    public String getAlgorithm()
    {
        // new String gives each caller its own instance rather than the interned table entry.
        return new String(strings[4]);
    }

    @Override
    public String getFormat()
    {
        return new String(strings[2]);
    }

    @Override
    public byte[] getEncoded()
    {
        // The clone keeps the stored bytes private to this object.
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

    /**
     * A fixed serialization version id, since SecretKey is Serializable.
     */
    static final long serialVersionUID = -3499551767078177917L;
    private byte key[];

    // Decodes the obfuscated string table
    static
    {
        // This fills slots 0 through 4 in order. Each pass XORs the input characters with a mask
        // that cycles through 126, 106, 114, 15 and 11 by position, then interns the result before
        // step selects the next slot.
        String decoded[] = new String[5];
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
                    mask = 126;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 114;
                    break;
                case 3:
                    mask = 15;
                    break;
                default:
                    mask = 11;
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
                encoded = ",+%";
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
                index = 4;
                encoded = "-\017\023c";
                step = 3;
                continue;
            case 3:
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
