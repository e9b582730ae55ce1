/*
 * Chains a block transform in CBC fashion. encrypt XORs each plaintext block with the running IV
 * before the transform, and decrypt XORs the transform's output with it. Both leave the last
 * ciphertext block in iv, so a later call continues the same chain. init must run first to set the
 * transform, the block size and a copy of the IV. Subclasses supply the feedback name and the
 * ciphertext-stealing variants.
 */
package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;

/**
 * Base of the block cipher modes: cipher-block chaining over whole blocks.
 * After each call <code>iv</code> holds the last ciphertext block.
 */
abstract class BlockCipherMode {

    /**
     * The block transform: encrypts or decrypts whole blocks on their own.
     */
    interface BlockCipher {
        /**
         * Every call made here passes exactly one block, so len equals the block size.
         */
        void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff);

        void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff);
    }

    int blockSize;
    byte[] iv;
    BlockCipher cipher;

    void init(ModeSpec spec) throws NoSuchAlgorithmException {
        this.cipher = spec.cipher;
        this.blockSize = spec.blockSize;
        this.iv = spec.iv.clone();
    }

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
        byte[] block = new byte[blockSize];
        // Steps one block at a time, so len must be a whole number of blocks. Each ciphertext
        // block is copied into iv to be XORed into the next plaintext block.
        for (int done = 0; done < len; done += blockSize) {
            for (int i = 0; i < blockSize; i++) {
                block[i] = (byte) (in[inOff + done + i] ^ iv[i]);
            }
            cipher.encrypt(block, 0, blockSize, out, outOff + done);
            System.arraycopy(out, outOff + done, iv, 0, blockSize);
        }
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
        byte[] block = new byte[blockSize];
        for (int done = 0; done < len; done += blockSize) {
            // The ciphertext block is saved before the transform writes to out, so decryption
            // still works when out overlaps in. The saved block becomes the next IV.
            System.arraycopy(in, inOff + done, block, 0, blockSize);
            cipher.decrypt(block, 0, blockSize, out, outOff + done);
            for (int i = 0; i < blockSize; i++) {
                out[outOff + done + i] ^= iv[i];
            }
            System.arraycopy(block, 0, iv, 0, blockSize);
        }
    }

    public abstract String getFeedback();

    abstract void encryptWithStealing(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
        throws IllegalBlockSizeException;

    abstract void decryptWithStealing(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
        throws IllegalBlockSizeException;
}
