/*
 * Implements PKCS#12 password-based encryption on top of a JDK DESede/CBC/PKCS5Padding cipher from
 * SunJCE. Each init turns the encoded password of the PBE key into chars and derives the DESede
 * key and the IV from the salt and iteration count. It then initializes the delegate with them;
 * update and doFinal are forwarded unchanged. The salt and count from the latest init stay in the
 * fields and are what engineGetParameters reports. A caller that encrypts without parameters must
 * therefore read them back to decrypt later.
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
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PKCS#12 password-based encryption with SHA-1 and three-key triple DES: the key and the
 * IV come from PbeKeyDerivation (ids 1 and 2), the data is enciphered with DESede in CBC
 * mode with PKCS#5 padding; that DESede transform is handed on to the JDK's provider.
 */
final class PBEWithSHAAnd3KeyTripleDESCipher extends CipherSpi {

    private final Cipher cipher;
    private byte[] salt;
    /**
     * Default for the first init without parameters. A PBEParameterSpec replaces it, and the value
     * is kept for later inits that have no parameters.
     */
    private int iterationCount = 1024;

    PBEWithSHAAnd3KeyTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        try {
            cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
        } catch (NoSuchProviderException nspe) {
            throw new NoSuchAlgorithmException(nspe.getMessage());
        }
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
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
        return 8;
    }

    protected int engineGetOutputSize(int inputLen) {
        return cipher.getOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return cipher.getIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        // Before any init there is no salt, so no parameters are reported.
        if (salt == null) {
            return null;
        }
        try {
            // Built with SunJCE's PBEWithSHA1AndDESede parameters, which carry only the salt and
            // count. Any failure, including a missing provider, becomes an unchecked
            // RuntimeException that keeps only the message.
            AlgorithmParameters params = AlgorithmParameters.getInstance("PBEWithSHA1AndDESede", "SunJCE");
            params.init(new PBEParameterSpec(salt, iterationCount));
            return params;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        try {
            // Forwards with null parameters. This form declares only InvalidKeyException, so a
            // parameter error, such as decrypting without a salt, is rethrown as that type.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException iape) {
            throw new InvalidKeyException(iape.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The key algorithm must start with "PBE" in any letter case, e.g. "PBEWithSHA1AndDESede";
        // a null key or a key without an encoding is also refused.
        if (key == null || key.getEncoded() == null || !key.getAlgorithm().regionMatches(true, 0, "PBE", 0, 3)) {
            throw new InvalidKeyException("Missing PBE password");
        }
        if (params == null) {
            // Decryption needs the salt that was used to encrypt, so it cannot be generated here.
            if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
                throw new InvalidAlgorithmParameterException("PBE parameters missing");
            }
            // For encryption without parameters, an 8-byte salt is drawn from the caller's random
            // or from a new SecureRandom; the iteration count keeps its current value.
            salt = new byte[8];
            (random == null ? new SecureRandom() : random).nextBytes(salt);
        } else if (params instanceof PBEParameterSpec) {
            salt = ((PBEParameterSpec) params).getSalt();
            iterationCount = ((PBEParameterSpec) params).getIterationCount();
        } else {
            throw new InvalidAlgorithmParameterException("PBEParameterSpec expected");
        }
        byte[] passwdBytes = key.getEncoded();
        char[] passwd = new char[passwdBytes.length];
        for (int i = 0; i < passwd.length; i++) {
            // Each encoded byte keeps only its low 7 bits as a char, so ASCII bytes map one to one
            // (0x61 becomes 'a') and a byte above 0x7F loses its top bit.
            passwd[i] = (char) (passwdBytes[i] & 0x7f);
        }
        // The byte copy of the password is wiped as soon as it is converted; the char copy is
        // wiped in the finally block whether or not derivation succeeds.
        Arrays.fill(passwdBytes, (byte) 0);
        byte[] desKey;
        byte[] iv;
        try {
            // 24 bytes give the three 8-byte DES keys of DESede, and the IV is one 8-byte DES
            // block; both come from the same password, salt and count but under different ids.
            desKey = PbeKeyDerivation.deriveKey(PbeKeyDerivation.keyIdByte, "SHA", passwd, salt, iterationCount, 24);
            iv = PbeKeyDerivation.deriveKey(PbeKeyDerivation.ivIdByte, "SHA", passwd, salt, iterationCount, 8);
        } catch (NoSuchAlgorithmException nsae) {
            throw new InvalidKeyException(nsae.getMessage());
        } finally {
            Arrays.fill(passwd, ' ');
        }
        // SecretKeySpec copies the key bytes, so wiping desKey on the next line does not affect
        // the initialized delegate.
        cipher.init(opmode, new SecretKeySpec(desKey, "DESede"), new IvParameterSpec(iv));
        Arrays.fill(desKey, (byte) 0);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec spec = null;
        if (params != null) {
            try {
                // Only parameters that can be read as a PBEParameterSpec are accepted; null
                // parameters pass on as a null spec, which the spec-based init handles.
                spec = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException ipse) {
                throw new InvalidAlgorithmParameterException(ipse.getMessage());
            }
        }
        engineInit(opmode, key, spec, random);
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
        // 168 bits, the effective DESede key length, for any key.
        return 168;
    }
}
