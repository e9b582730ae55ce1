/*
 * Converts between Seal key specs and SealSecretKey objects for the JCE SecretKeyFactory service.
 * engineGenerateSecret accepts a SealKeySpec or a SecretKeySpec and wraps its bytes.
 * engineGetKeySpec goes the other way after checking the key's algorithm and format names against
 * the strings table and loading the two spec classes by name. engineTranslateKey turns any key
 * with matching names into a SealSecretKey. As in the generator, the constructor refuses to run
 * unless IBMJCE verifies the class, and every message and name comes from the fifteen-entry
 * strings table built once in the static block.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class SealSecretKeyFactory extends SecretKeyFactorySpi
{

    public SealSecretKeyFactory()
    {
        if (!IBMJCE.isClassVerified(getClass()))
            throw new SecurityException(strings[14]);
        else
            return;
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keyspec)
        throws InvalidKeySpecException
    {
        // This is both the starting value and the result when SealSecretKey rejects the bytes,
        // because the catch below turns InvalidKeyException into a null return instead of an
        // exception.
        SecretKey secretkey = null;
        try
        {
            // A null spec and an unsupported spec type both throw with the same strings[9]
            // message. These are InvalidKeySpecException, so the catch below does not intercept
            // them.
            if (keyspec == null)
                throw new InvalidKeySpecException(strings[9]);
            if (keyspec instanceof SealKeySpec)
            {
                SealKeySpec sealkeyspec = (SealKeySpec)keyspec;
                // getKey returns a clone, so the new key owns its own 20 bytes.
                secretkey = new SealSecretKey(sealkeyspec.getKey());
            } else
            if (keyspec instanceof SecretKeySpec)
            {
                SecretKeySpec secretkeyspec = (SecretKeySpec)keyspec;
                // The encoded bytes are passed at whatever length the spec holds, because the
                // one-argument SealSecretKey constructor checks only for null.
                secretkey = new SealSecretKey(secretkeyspec.getEncoded());
            } else
            {
                throw new InvalidKeySpecException(strings[9]);
            }
        }
        catch(InvalidKeyException e)
        {
            secretkey = null;
        }
        return secretkey;
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey secretkey, Class keySpecClass)
        throws InvalidKeySpecException
    {
        try
        {
            // The key must be non-null and must carry the expected algorithm and format names,
            // compared without regard to case. Otherwise the method throws with strings[4].
            if (secretkey == null || !(secretkey instanceof SecretKey) || !secretkey.getAlgorithm().equalsIgnoreCase(strings[5]) || !secretkey.getFormat().equalsIgnoreCase(strings[6]))
                throw new InvalidKeySpecException(strings[4]);
            // Both spec classes are loaded by name. If either cannot be found, the catch below
            // reports it with the ClassNotFoundException message appended to strings[3].
            Class sealSpecClass = Class.forName(strings[0]);
            Class secretSpecClass = Class.forName(strings[2]);
            // isAssignableFrom accepts the loaded class itself or any subclass of it. The
            // SealKeySpec test runs first and so takes priority. A null class fails both tests and
            // reaches the strings[7] exception.
            if (keySpecClass != null && sealSpecClass.isAssignableFrom(keySpecClass))
                return new SealKeySpec(secretkey.getEncoded());
            if (keySpecClass != null && secretSpecClass.isAssignableFrom(keySpecClass))
                return new SecretKeySpec(secretkey.getEncoded(), strings[8]);
            throw new InvalidKeySpecException(strings[7]);
        }
        catch(InvalidKeyException e)
        {
            throw new InvalidKeySpecException(strings[1]);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new InvalidKeySpecException(strings[3] + classnotfoundexception.getMessage());
        }
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey secretkey)
        throws InvalidKeyException
    {
        try
        {
            // Only keys whose algorithm and format names match, ignoring case, get past this
            // check.
            if (secretkey == null || !secretkey.getAlgorithm().equalsIgnoreCase(strings[11]) || !secretkey.getFormat().equalsIgnoreCase(strings[13]))
                throw new InvalidKeyException(strings[12]);
            // An existing SealSecretKey is returned as the same instance, not copied.
            if (secretkey instanceof SealSecretKey)
                return secretkey;
            return new SealSecretKey(secretkey.getEncoded());
        }
        catch(InvalidKeyException e)
        {
            // This catch also receives the exception thrown by the name check above. Every
            // InvalidKeyException in this method therefore reaches the caller with the strings[10]
            // message.
            throw new InvalidKeyException(strings[10]);
        }
    }

    private static final String strings[];

    // Decodes the obfuscated string table
    static
    {
        // This fills slots 0 through 14 in order, each step storing the value and picking the next
        // index and input. The mask cycles through 28, 86, 113, 43 and 10 by character position,
        // so position 12 uses 12 % 5 = 2, mask 113.
        String decoded[] = new String[15];
        int index = 0;
        String encoded = "\1779\034\005c~;_Hxe&\005D$l$\036]cx3\003\005Yy7\035`oe\005\001Ni";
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
                    mask = 28;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 43;
                    break;
                default:
                    mask = 10;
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
                encoded = "v7\007Jr25\003Rzh9_Xzy5_xo\177$\024_Ay/\042[o\177";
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
                encoded = "";
                step = 3;
                continue;
            case 3:
                decoded[index] = value;
                index = 5;
                encoded = "O3\020G";
                step = 4;
                continue;
            case 4:
                decoded[index] = value;
                index = 6;
                encoded = "N\027&";
                step = 5;
                continue;
            case 5:
                decoded[index] = value;
                index = 7;
                encoded = "";
                step = 6;
                continue;
            case 6:
                decoded[index] = value;
                index = 8;
                encoded = "O3\020G";
                step = 7;
                continue;
            case 7:
                decoded[index] = value;
                index = 9;
                encoded = "";
                step = 8;
                continue;
            case 8:
                decoded[index] = value;
                index = 10;
                encoded = "";
                step = 9;
                continue;
            case 9:
                decoded[index] = value;
                index = 11;
                encoded = "O3\020G";
                step = 10;
                continue;
            case 10:
                decoded[index] = value;
                index = 12;
                encoded = "";
                step = 11;
                continue;
            case 11:
                decoded[index] = value;
                index = 13;
                encoded = "N\027&";
                step = 12;
                continue;
            case 12:
                decoded[index] = value;
                index = 14;
                encoded = "";
                step = 13;
                continue;
            case 13:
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
