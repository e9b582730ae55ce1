/*
 * Generates 160-bit secret keys as SealSecretKey objects through the JCE KeyGeneratorSpi contract.
 * The constructor refuses to build an instance unless IBMJCE verifies the class, and it fixes the
 * size at 160 bits. engineInit can only supply a random source: parameter specs are refused and
 * any other size is rejected. engineGenerateKey picks a SecureRandom on first use if none was
 * given, fills 20 bytes and wraps them. Messages and the preferred random algorithm name come from
 * the strings table built by the static block.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class SealKeyGenerator extends KeyGeneratorSpi
{

    public SealKeyGenerator()
    {
        // This is the only size the generator produces. engineInit(int, ...) compares against it,
        // and engineGenerateKey divides it by 8, so 160 gives 20 bytes.
        keySize = 160;
        // Null means no source has been chosen yet, and engineGenerateKey picks one on first use.
        random = null;
        if (!IBMJCE.isClassVerified(getClass()))
            throw new SecurityException(strings[1]);
        else
            return;
    }

    @Override
    protected void engineInit(SecureRandom securerandom)
    {
        random = securerandom;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom)
        throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException(strings[0]);
    }

    @Override
    protected void engineInit(int keysize, SecureRandom securerandom)
    {
        // Only an exact match passes, so any value but 160 throws InvalidParameterException before
        // the random source is stored.
        if (keysize != keySize)
            throw new InvalidParameterException(strings[2]);
        engineInit(securerandom);
        return;
    }

    @Override
    protected SecretKey engineGenerateKey()
    {
        // It first tries the algorithm named by strings[3] and falls back to the platform default
        // SecureRandom if that algorithm is unavailable. The chosen instance is kept in the field
        // for later calls.
        if (random == null)
            try
            {
                random = SecureRandom.getInstance(strings[3]);
            }
            catch(NoSuchAlgorithmException e)
            {
                random = new SecureRandom();
            }
        // 160 / 8 = 20 bytes, the same length that SealSecretKey and SealKeySpec copy in their
        // offset-checked constructors.
        byte keyBytes[] = new byte[keySize / 8];
        random.nextBytes(keyBytes);
        SecretKey secretkey = null;
        try
        {
            // The single-argument constructor keeps this array itself, so no other reference to
            // the fresh key bytes remains here. If the constructor throws, the method returns
            // null.
            secretkey = new SealSecretKey(keyBytes);
        }
        catch(InvalidKeyException e) { }
        return secretkey;
    }

    private static final String strings[];

    private int keySize;
    private SecureRandom random;

    // Decodes the obfuscated string table
    static
    {
        // Each loop pass XORs the current input with a mask that repeats every five characters
        // (position 7 uses 7 % 5 = 2, mask 78), interns the result and stores it at index. Step
        // then chooses the next slot and input, so slots 0, 1, 2 and 3 are filled in that order
        // before the final break.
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
                    mask = 59;
                    break;
                case 1:
                    mask = 70;
                    break;
                case 2:
                    mask = 78;
                    break;
                case 3:
                    mask = 114;
                    break;
                default:
                    mask = 98;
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
                encoded = "h\016\017C2i\010\011";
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
