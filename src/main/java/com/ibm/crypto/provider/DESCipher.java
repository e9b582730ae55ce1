/*
 * Implements a DES CipherSpi that buffers input between calls. Each update joins held-back bytes
 * with the new input, passes the whole blocks that updateLength allows to the current mode object,
 * and keeps the rest in buffered. doFinal pads (when encrypting with padding), runs the final
 * chunk either straight or with ciphertext stealing, and unpads when decrypting. reset then
 * restarts the mode from the initial IV with an empty buffer. init must come before any update or
 * doFinal, since it creates the transform, the IV and the mode.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The DES cipher in the modes CBC and CTS (ciphertext stealing), both run
 * through {@link CipherFeedbackMode}, with NoPadding or ISO10126Padding.
 * The single-block DES transform is the JDK's DES/ECB/NoPadding.
 */
final class DESCipher extends CipherWithWrappingSpi {

    /**
     * DES works on 8-byte blocks. This size drives buffering, the IV length check and the
     * whole-block checks.
     */
    private static final int BLOCK_SIZE = 8;

    /**
     * Set for CTS. doFinal then uses the stealing methods, and updates keep the last one or two
     * blocks back.
     */
    private boolean stealing;
    /**
     * Null means NoPadding. The padding object is used by finish, and by engineGetOutputSize when
     * encrypting.
     */
    private Padding padding;

    private boolean decrypting;
    private byte[] iv;
    private BlockCipherMode.BlockCipher transform;
    /**
     * Recreated by reset from transform and iv, so it carries only the chaining state of the
     * current operation.
     */
    private BlockCipherMode mode;

    /** Input held back until more data or doFinal comes. */
    private byte[] buffered = new byte[0];

    /**
     * Throws SecurityException when IBMJCE.isClassVerified rejects this class, before the mode and
     * padding names are checked. An unknown name then fails as NoSuchAlgorithmException or
     * NoSuchPaddingException.
     */
    DESCipher(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.isClassVerified(getClass()))
            throw new SecurityException("DESCipher: class not verified");
        engineSetMode(mode);
        engineSetPadding(padding);
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode.equalsIgnoreCase("CBC")) {
            stealing = false;
        } else if (mode.equalsIgnoreCase("CTS")) {
            stealing = true;
        } else {
            throw new NoSuchAlgorithmException("Cipher mode: " + mode + " not found");
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (padding.equalsIgnoreCase("NoPadding")) {
            this.padding = null;
        } else if (padding.equalsIgnoreCase("ISO10126Padding")) {
            this.padding = new RandomBlockPadding(BLOCK_SIZE);
        } else {
            throw new NoSuchPaddingException("Padding: " + padding + " not implemented");
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return BLOCK_SIZE;
    }

    /**
     * Counts buffered bytes too. When encrypting with padding, the padding length for the full
     * total is added. When decrypting, the total is an upper bound, because unpadding can only
     * shrink it.
     */
    @Override
    protected int engineGetOutputSize(int inputLen) {
        int total = buffered.length + inputLen;
        if (padding != null && !decrypting) {
            return total + padding.padLength(total);
        }
        return total;
    }

    @Override
    protected byte[] engineGetIV() {
        return iv == null ? null : iv.clone();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        if (iv == null) {
            return null;
        }
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("DES", "IBMJCE");
            params.init(new IvParameterSpec(iv));
            return params;
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Without parameters, encryption gets a random IV while decryption fails. That
     * InvalidAlgorithmParameterException is rethrown as InvalidKeyException because this overload
     * cannot throw it.
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The key and the IV are checked, and the DES transform is built, before any field
        // changes, so a failed init leaves the previous state in place.
        byte[] rawKey = keyBytes(key);
        boolean decrypt = opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE;
        byte[] newIv;
        if (params == null) {
            if (decrypt) {
                throw new InvalidAlgorithmParameterException("Parameters missing");
            }
            // Encryption without an IV draws 8 random bytes from the given source, or from a new
            // SecureRandom when none is given. A caller reads this IV back with getIV or
            // getParameters in order to decrypt.
            newIv = new byte[BLOCK_SIZE];
            (random == null ? new SecureRandom() : random).nextBytes(newIv);
        } else if (params instanceof IvParameterSpec) {
            newIv = ((IvParameterSpec) params).getIV();
            if (newIv.length != BLOCK_SIZE) {
                throw new InvalidAlgorithmParameterException("Wrong IV length: must be 8 bytes long");
            }
        } else {
            throw new InvalidAlgorithmParameterException("Wrong parameter type: IV expected");
        }
        transform = new DESTransform(rawKey);
        decrypting = decrypt;
        iv = newIv;
        // Starts a fresh operation: empties the buffer and rebuilds the mode from the new
        // transform and IV.
        reset();
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec spec = null;
        if (params != null) {
            try {
                spec = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("Wrong parameter type: IV expected");
            }
        }
        engineInit(opmode, key, spec, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Holds back bytes as updateLength decides. For example, CBC encryption with 3 bytes
        // buffered and 10 new bytes gives 13, of which 8 are processed and 5 stay buffered.
        byte[] data = join(input, inputOffset, inputLen);
        int len = updateLength(data.length);
        byte[] out = new byte[len];
        run(data, len, out, 0);
        return out;
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException {
        // The length is worked out before joining, so a ShortBufferException leaves the buffer
        // unchanged.
        int len = updateLength(buffered.length + inputLen);
        if (output.length - outputOffset < len) {
            throw new ShortBufferException("Output buffer too short");
        }
        byte[] data = join(input, inputOffset, inputLen);
        run(data, len, output, outputOffset);
        return len;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
        byte[] data = join(input, inputOffset, inputLen);
        try {
            // The finally block resets even when the padding or block-size checks throw, so the
            // next call starts from the initial IV with an empty buffer.
            return finish(data);
        } finally {
            reset();
        }
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        // Uses the output size estimate, which for decryption is the padded length, so the buffer
        // must fit that even though unpadding may return fewer bytes.
        if (output.length - outputOffset < engineGetOutputSize(inputLen)) {
            throw new ShortBufferException("Output buffer too short");
        }
        byte[] out = engineDoFinal(input, inputOffset, inputLen);
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        keyBytes(key);
        // Validates the key as an 8-byte DES key, then reports 56, the effective DES key size.
        return 56;
    }

    private static byte[] keyBytes(Key key) throws InvalidKeyException {
        // Accepts only keys whose algorithm name is DES, in any case, and whose encoding is
        // exactly 8 bytes. Any other key fails as InvalidKeyException.
        if (key == null || !"DES".equalsIgnoreCase(key.getAlgorithm())) {
            throw new InvalidKeyException("Wrong algorithm: DES required");
        }
        byte[] raw = key.getEncoded();
        if (raw == null || raw.length != 8) {
            throw new InvalidKeyException("Wrong key size");
        }
        return raw;
    }

    private void reset() {
        buffered = new byte[0];
        try {
            mode = new CipherFeedbackMode(new ModeSpec(transform, BLOCK_SIZE, iv));
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
    }

    private byte[] join(byte[] input, int inputOffset, int inputLen) {
        // Buffered bytes come first, which keeps the stream in order. The input copy is skipped
        // when inputLen is zero, so a null input with zero length gets through.
        byte[] data = new byte[buffered.length + inputLen];
        System.arraycopy(buffered, 0, data, 0, buffered.length);
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, data, buffered.length, inputLen);
        }
        return data;
    }

    /**
     * How many of <code>total</code> bytes an update processes now: whole blocks,
     * keeping back what doFinal needs (the last one or two blocks for stealing,
     * the last block for unpadding).
     */
    private int updateLength(int total) {
        if (stealing) {
            // Stealing keeps more than one block back for doFinal. With 20 bytes, (20 - 9) / 8 * 8
            // = 8 are processed and 12 are kept. With 16 bytes, none are processed.
            return Math.max(0, (total - BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE);
        }
        if (decrypting && padding != null) {
            // Padded decryption keeps the last full block for unpad. With 16 bytes, 8 are
            // processed and 8 kept; with 17 bytes, 16 are processed and 1 is kept.
            return Math.max(0, (total - 1) / BLOCK_SIZE * BLOCK_SIZE);
        }
        // Otherwise every whole block goes now: with 20 bytes, 16 are processed and 4 are kept.
        return total - total % BLOCK_SIZE;
    }

    private void run(byte[] data, int len, byte[] output, int outputOffset) {
        if (decrypting) {
            mode.decrypt(data, 0, len, output, outputOffset);
        } else {
            mode.encrypt(data, 0, len, output, outputOffset);
        }
        byte[] rest = new byte[data.length - len];
        System.arraycopy(data, len, rest, 0, rest.length);
        buffered = rest;
    }

    private byte[] finish(byte[] data) throws IllegalBlockSizeException, BadPaddingException {
        if (!decrypting) {
            if (padding != null) {
                // Padding is applied to the buffered and final bytes together. The padded data
                // then goes through stealing or the whole-block check, like unpadded input.
                int padLen = padding.padLength(data.length);
                byte[] padded = new byte[data.length + padLen];
                System.arraycopy(data, 0, padded, 0, data.length);
                try {
                    padding.padWithLen(padded, data.length, padLen);
                } catch (ShortBufferException e) {
                    throw new ProviderException(e);
                }
                data = padded;
            }
            byte[] out = new byte[data.length];
            if (stealing) {
                // With stealing, the length need not be a multiple of 8, so no block-size check is
                // made here.
                mode.encryptWithStealing(data, 0, data.length, out, 0);
            } else {
                // Plain CBC needs whole blocks; for example, 12 unpadded bytes fail here.
                if (data.length % BLOCK_SIZE != 0) {
                    throw new IllegalBlockSizeException("Input length not multiple of 8 bytes");
                }
                mode.encrypt(data, 0, data.length, out, 0);
            }
            return out;
        }
        byte[] out = new byte[data.length];
        if (stealing) {
            mode.decryptWithStealing(data, 0, data.length, out, 0);
        } else {
            if (data.length % BLOCK_SIZE != 0) {
                throw new IllegalBlockSizeException("Input length not multiple of 8 bytes");
            }
            mode.decrypt(data, 0, data.length, out, 0);
        }
        if (padding == null) {
            return out;
        }
        // unpad returns the end of the real data, or a negative value for malformed padding. The
        // result is trimmed to that end.
        int end = padding.unpad(out, 0, out.length);
        if (end < 0) {
            throw new BadPaddingException("Given final block not properly padded");
        }
        byte[] result = new byte[end];
        System.arraycopy(out, 0, result, 0, end);
        return result;
    }

    /**
     * The single-block DES transform, handed on to the JDK's DES/ECB/NoPadding.
     */
    private static final class DESTransform implements BlockCipherMode.BlockCipher {

        private final Cipher encryptor;
        private final Cipher decryptor;

        /**
         * Builds two SunJCE DES/ECB/NoPadding ciphers, one per direction, each keyed once. An
         * InvalidKeyException passes through unchanged, and any other failure becomes a
         * ProviderException.
         */
        DESTransform(byte[] rawKey) throws InvalidKeyException {
            try {
                SecretKeySpec key = new SecretKeySpec(rawKey, "DES");
                encryptor = Cipher.getInstance("DES/ECB/NoPadding", "SunJCE");
                encryptor.init(Cipher.ENCRYPT_MODE, key);
                decryptor = Cipher.getInstance("DES/ECB/NoPadding", "SunJCE");
                decryptor.init(Cipher.DECRYPT_MODE, key);
            } catch (GeneralSecurityException e) {
                if (e instanceof InvalidKeyException) {
                    throw (InvalidKeyException) e;
                }
                throw new ProviderException(e);
            }
        }

        /**
         * update on an ECB cipher without padding turns each whole block at once into output, so
         * no state carries between calls. The mode supplies the chaining.
         */
        public void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
            try {
                encryptor.update(in, inOff, len, out, outOff);
            } catch (ShortBufferException e) {
                throw new ProviderException(e);
            }
        }

        public void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
            try {
                decryptor.update(in, inOff, len, out, outOff);
            } catch (ShortBufferException e) {
                throw new ProviderException(e);
            }
        }
    }
}
