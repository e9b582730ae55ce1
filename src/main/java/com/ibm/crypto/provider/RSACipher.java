/*
 * Performs RSA encryption and decryption for two fixed transformations. The nested subclasses
 * choose them by passing the transformation string to the RSACipher constructor. init picks the
 * public or private key, the modulus length and a padding type from the operation mode and the key
 * kind. update only buffers input. doFinal pads and applies RSACore when encrypting, or applies
 * RSACore and unpads when decrypting. It then resets the buffer, so one init can process several
 * blocks in turn. engineSetMode and engineSetPadding accept only the names taken from the
 * transformation.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * The RSA cipher. "RSA/SSL/PKCS1Padding" pads as PKCS #1 v1.5: block type 2
 * with a public key and block type 1 with a private key (the raw signature
 * form SSL uses); "RSA/ECB/NoPadding" is raw RSA. Each doFinal handles one
 * block of at most the modulus length.
 */
public class RSACipher extends CipherWithWrappingSpi {

    // the mode and padding names of the transformation
    private final String mode;
    private final String paddingName;

    // true for PKCS #1 v1.5 padding, false for none
    private final boolean pkcs1;

    // true when encrypting or wrapping
    private boolean encrypt;

    private java.security.interfaces.RSAPublicKey publicKey;
    private java.security.interfaces.RSAPrivateKey privateKey;

    private RSAPadding padding;

    // the modulus length in bytes
    private int outputSize;

    // the buffered input and its length
    private byte[] buffer;
    /**
     * Set one past buffer.length once input has overflowed, a state that doFinal reports as an
     * error.
     */
    private int bufOfs;

    RSACipher(String transformation) {
        // getClass() returns the runtime subclass, e.g. RSAforSSL, so that class must come from
        // the same code source as IBMJCE or construction fails.
        if (!IBMJCE.isClassVerified(getClass()))
            throw new SecurityException("RSACipher is not verified");
        // The transformation must have at least three '/'-separated parts, or reading parts[2]
        // throws ArrayIndexOutOfBoundsException; parts[0] is not used.
        String[] parts = transformation.split("/");
        mode = parts[1];
        paddingName = parts[2];
        // Any padding name other than NoPadding, ignoring case, selects PKCS #1 v1.5 padding.
        pkcs1 = !paddingName.equalsIgnoreCase("NoPadding");
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!this.mode.equalsIgnoreCase(mode)) {
            throw new NoSuchAlgorithmException("Unsupported mode " + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!paddingName.equalsIgnoreCase(padding)) {
            throw new NoSuchPaddingException("Unsupported padding " + padding);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        // 0 reports no block size, because RSA processes one whole modulus-length block per
        // doFinal.
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // Always the modulus length in bytes, whatever inputLen is, and 0 before any init.
        return outputSize;
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return ((RSAKey) RSAKeyFactory.toRSAKey(key)).getModulus().bitLength();
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        try {
            init(opmode, key, random);
        } catch (InvalidAlgorithmParameterException e) {
            // This form declares only InvalidKeyException, so the parameter exception is wrapped,
            // with the original kept as the cause.
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
            SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("RSA takes no parameters");
        }
        init(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("RSA takes no parameters");
        }
        init(opmode, key, random);
    }

    private void init(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // WRAP and UNWRAP are handled as ENCRYPT and DECRYPT; any other mode value fails before
        // the key is examined.
        switch (opmode) {
        case Cipher.ENCRYPT_MODE:
        case Cipher.WRAP_MODE:
            encrypt = true;
            break;
        case Cipher.DECRYPT_MODE:
        case Cipher.UNWRAP_MODE:
            encrypt = false;
            break;
        default:
            throw new InvalidKeyException("Unknown mode " + opmode);
        }
        Key rsaKey = RSAKeyFactory.toRSAKey(key);
        boolean isPublic = rsaKey instanceof java.security.interfaces.RSAPublicKey;
        // Exactly one key field is non-null afterwards, and doFinal uses that to choose which key
        // to apply.
        if (isPublic) {
            publicKey = (java.security.interfaces.RSAPublicKey) rsaKey;
            privateKey = null;
        } else {
            privateKey = (java.security.interfaces.RSAPrivateKey) rsaKey;
            publicKey = null;
        }
        outputSize = RSACore.getByteLength((RSAKey) rsaKey);
        int type = RSAPadding.PAD_NONE;
        if (pkcs1) {
            // Public-key encryption and private-key decryption use block type 2, while private-key
            // encryption and public-key decryption use block type 1. For example, isPublic true
            // with encrypt false gives type 1.
            type = (isPublic == encrypt) ? RSAPadding.PAD_BLOCKTYPE_2 : RSAPadding.PAD_BLOCKTYPE_1;
        }
        padding = RSAPadding.getInstance(type, outputSize, random);
        // When encrypting, the buffer holds at most the padding's maximum data size; when
        // decrypting, it holds one modulus-length block.
        buffer = new byte[encrypt ? padding.getMaxDataSize() : outputSize];
        bufOfs = 0;
    }

    // buffers input; input beyond the buffer is counted so that doFinal refuses it
    private void update(byte[] in, int inOfs, int inLen) {
        // Null or empty input is a no-op, so a doFinal with no new data processes only what update
        // buffered.
        if (inLen == 0 || in == null) {
            return;
        }
        // E.g. with a 100-byte buffer, 60 bytes buffered and then 50 more gives 110 > 100: bufOfs
        // becomes 101 and the 50 bytes are dropped. Any later update keeps it at 101 until
        // doFinal.
        if (bufOfs + inLen > buffer.length) {
            bufOfs = buffer.length + 1;
            return;
        }
        System.arraycopy(in, inOfs, buffer, bufOfs, inLen);
        bufOfs += inLen;
    }

    private byte[] doFinal() throws IllegalBlockSizeException, BadPaddingException {
        if (buffer == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        if (bufOfs > buffer.length) {
            // The buffer is reset before throwing, so new input can follow under the same init.
            bufOfs = 0;
            throw new IllegalBlockSizeException("Data must not be longer than "
                    + buffer.length + " bytes");
        }
        byte[] data = new byte[bufOfs];
        System.arraycopy(buffer, 0, data, 0, bufOfs);
        // Reset before the RSA step, so a BadPaddingException from unpad still leaves an empty
        // buffer for the next call.
        bufOfs = 0;
        if (encrypt) {
            byte[] padded = padding.pad(data);
            return publicKey != null ? RSACore.rsa(padded, publicKey)
                    : RSACore.rsa(padded, privateKey);
        }
        // The whole block goes through RSACore with whichever key init kept, then padding.unpad
        // removes the padding type chosen there.
        byte[] block = publicKey != null ? RSACore.rsa(data, publicKey)
                : RSACore.rsa(data, privateKey);
        return padding.unpad(block);
    }

    @Override
    protected byte[] engineUpdate(byte[] in, int inOfs, int inLen) {
        update(in, inOfs, inLen);
        // Nothing is output before doFinal because RSA needs the whole block; an empty array, not
        // null, is returned.
        return new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) {
        update(in, inOfs, inLen);
        return 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] in, int inOfs, int inLen)
            throws IllegalBlockSizeException, BadPaddingException {
        update(in, inOfs, inLen);
        return doFinal();
    }

    @Override
    protected int engineDoFinal(byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        // Room for a full modulus-length result is required, even when the unpadded plaintext will
        // be shorter.
        if (out.length - outOfs < outputSize) {
            throw new ShortBufferException("Output buffer too short");
        }
        byte[] result = engineDoFinal(in, inOfs, inLen);
        System.arraycopy(result, 0, out, outOfs, result.length);
        return result.length;
    }

    public static final class RSAforSSL extends RSACipher
    {
      public RSAforSSL()
      {
        // The static initializer runs before this constructor can, so transformation is already
        // set when it is handed to RSACipher.
        super(transformation);
      }
      private static final String transformation;
      static  {
        // Each character is XORed with the character at index i mod 5 of the second string. The
        // interned result is the transformation, which must have at least three '/'-separated
        // parts.
        char[] ac = "L6Ul\003M);\023\033]6%\0231z\001}-7".toCharArray();
        for(int i = 0; i < ac.length; i++)
          ac[i] = (char)(ac[i] ^ "\036e\024CP".charAt(i % 5));
        String s = (new String(ac)).intern();
        transformation = s;
      }
    }

    public static final class RSAwithNoPad extends RSACipher
    {
      public RSAwithNoPad()
      {
        super(transformation);
      }
      private static final String transformation;
      static  {
        // Built the same way as in RSAforSSL, with different strings; the result goes to the
        // RSACipher constructor as this class's transformation.
        char[] ac = "\022df-p\003u\010LZ\020VCf\134.P".toCharArray();
        for(int i = 0; i < ac.length; i++)
          ac[i] = (char)(ac[i] ^ "@7'\0025".charAt(i % 5));
        String s = (new String(ac)).intern();
        transformation = s;
      }
    }
}
