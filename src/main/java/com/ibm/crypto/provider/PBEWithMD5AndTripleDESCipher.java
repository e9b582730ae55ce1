/*
 * Exposes the JDK's PBEWithMD5AndTripleDES cipher as a CipherSpi of this provider. The constructor
 * obtains that cipher from the SunJCE provider, and each init, update and doFinal call is
 * forwarded to it, so the state, IV and parameters are those of the delegate. The mode and padding
 * are fixed: the setters accept only CBC and PKCS5Padding and change nothing. Block size and key
 * size are answered locally as constants.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * The PBEWithMD5AndTripleDES scheme (an MD5-based key derivation and triple DES in
 * CBC mode), used by PbeKeyProtector to hold private keys encrypted. The scheme itself
 * is handed on to the JDK's provider of the same name.
 */
final class PBEWithMD5AndTripleDESCipher extends CipherSpi {

    private final Cipher cipher;

    PBEWithMD5AndTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        try {
            // Looked up by provider name, so construction fails when no provider registered as
            // SunJCE is installed.
            cipher = Cipher.getInstance("PBEWithMD5AndTripleDES", "SunJCE");
        } catch (NoSuchProviderException nspe) {
            // A missing provider surfaces as NoSuchAlgorithmException, the type this constructor
            // declares; only the message of the original exception is kept, not the exception as a
            // cause.
            throw new NoSuchAlgorithmException(nspe.getMessage());
        }
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // The comparison ignores case, so "cbc" is accepted; any other mode throws and leaves the
        // delegate untouched.
        if (!mode.equalsIgnoreCase("CBC")) {
            throw new NoSuchAlgorithmException("Invalid cipher mode: " + mode);
        }
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!padding.equalsIgnoreCase("PKCS5Padding")) {
            throw new NoSuchPaddingException("Invalid padding: " + padding);
        }
    }

    protected int engineGetBlockSize() {
        // A fixed 8-byte block, the DES block size, returned without asking the delegate.
        return 8;
    }

    protected int engineGetOutputSize(int inputLen) {
        // Comes from the delegate, which throws IllegalStateException when asked before init.
        return cipher.getOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return cipher.getIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        return cipher.getParameters();
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        cipher.init(opmode, key, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // A null random selects the Cipher.init overload without a SecureRandom, so the delegate
        // uses the default randomness of the Cipher class.
        if (random == null) {
            cipher.init(opmode, key, params);
        } else {
            cipher.init(opmode, key, params, random);
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (random == null) {
            cipher.init(opmode, key, params);
        } else {
            cipher.init(opmode, key, params, random);
        }
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipher.update(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        return cipher.update(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        return cipher.doFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Reports 168 bits, the effective triple DES key length, for any key without looking at
        // it.
        return 168;
    }
}
