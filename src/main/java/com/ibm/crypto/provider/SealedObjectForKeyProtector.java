/*
 * Extends javax.crypto.SealedObject so package code can read a sealed object's encoded cipher
 * parameters back as an AlgorithmParameters instance. An instance is built either by sealing a
 * Serializable with a Cipher or from an existing SealedObject. decodeParameters then reads the
 * protected encodedParams field inherited from SealedObject, using an algorithm and provider named
 * in the strings table.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SealedObject;

final class SealedObjectForKeyProtector extends SealedObject
{

    SealedObjectForKeyProtector(Serializable serializable, Cipher cipher)
        throws IOException, IllegalBlockSizeException
    {
        // The superclass serializes the object and encrypts it with the given initialized cipher,
        // keeping the cipher's parameters in encoded form.
        super(serializable, cipher);
    }

    SealedObjectForKeyProtector(SealedObject sealedObject)
    {
        // Lets decodeParameters be called on a SealedObject that was built elsewhere.
        super(sealedObject);
    }

    AlgorithmParameters decodeParameters()
    {
        AlgorithmParameters params = null;
        // With no stored parameters, the method returns null.
        if (encodedParams != null)
        {
            try
            {
                // The algorithm and provider names come from strings[1] and strings[0]. If
                // getInstance throws NoSuchAlgorithmException or NoSuchProviderException, params
                // is still null. The IOException catch resets params because init can fail after
                // the assignment, so every failure path returns null.
                params = AlgorithmParameters.getInstance(strings[1], strings[0]);
                params.init(encodedParams);
            }
            catch(IOException e) { params = null; }
            catch(NoSuchAlgorithmException e) { }
            catch(NoSuchProviderException e) { }
        }
        return params;
    }

    private static final String strings[];

    /**
     * A fixed serialization version id, kept alongside the inherited SealedObject serialization.
     */
    static final long serialVersionUID = 2921156667515366531L;

    // Decodes the obfuscated string table
    static
    {
        // This fills slot 0 and then slot 1. Each pass XORs the input characters with a mask that
        // cycles through 28, 100, 67, 32 and 91 by position, then interns the result.
        String decoded[] = new String[2];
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
                    mask = 28;
                    break;
                case 1:
                    mask = 100;
                    break;
                case 2:
                    mask = 67;
                    break;
                case 3:
                    mask = 32;
                    break;
                default:
                    mask = 91;
                    break;
                }
                chars[pos] = (char)(chars[pos] ^ mask);
            }
            String value = (new String(chars)).intern();
            switch (step)
            {
            case 0:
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
