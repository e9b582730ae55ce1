/*
 * Implements ciphertext stealing for a block cipher mode. encryptWithStealing and
 * decryptWithStealing take any input of at least one block without padding and write output of the
 * same length. Both pass whole-block prefixes to the inherited encrypt and decrypt methods, then
 * finish the tail themselves using the inherited cipher, iv and blockSize. The two methods mirror
 * each other, so a change to the byte layout in one must be matched in the other. Messages and the
 * feedback name come from a string table built once when the class loads.
 */
package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;

final class CipherFeedbackMode extends BlockCipherMode {
    private static final String modeName;
    private static final String[] strings;

    // Names and messages are kept XOR-encoded and decoded at class load.
    static {
        modeName = decode("");
        // strings[0] and strings[2] are the messages for too-short input in encryption and
        // decryption, and strings[1] is what getFeedback returns.
        strings = new String[]{decode(""), decode("\016L@"), decode("")};
    }

    /**
     * Reverses the encoding by XOR-ing each char with a key chosen by its index modulo 5, so index
     * 7 uses key 3; the result is interned, so equal decoded values share one instance.
     */
    private static String decode(String encoded) {
        char[] cs = encoded.toCharArray();
        for (int n = 0; n < cs.length; ++n) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 42;
                    break;
            }
            cs[n] = (char)(cs[n] ^ key);
        }
        return new String(cs).intern();
    }

    CipherFeedbackMode(ModeSpec modeSpec) throws NoSuchAlgorithmException {
        this.init(modeSpec);
    }

    @Override
    public String getFeedback() {
        return strings[1];
    }

    @Override
    void encryptWithStealing(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws IllegalBlockSizeException {
        if (length < this.blockSize) throw new IllegalBlockSizeException(strings[0]);
        if (length == this.blockSize) {
            this.encrypt(input, inputOffset, length, output, outputOffset);
            return;
        }
        // With blockSize 16, length 40 gives remainder 8 and takes the stealing path below, while
        // length 48 gives 0 and takes the swap path.
        int remainder = length % this.blockSize;
        if (remainder == 0) {
            // Whole blocks: encrypt, then swap the last two ciphertext blocks.
            this.encrypt(input, inputOffset, length, output, outputOffset);
            // For length 48 and blockSize 16, lastBlock is outputOffset+32 and previousBlock is
            // outputOffset+16; temp holds the last block while the previous one overwrites it.
            int lastBlock = outputOffset + length - this.blockSize;
            int previousBlock = lastBlock - this.blockSize;
            byte[] temp = new byte[this.blockSize];
            System.arraycopy(output, lastBlock, temp, 0, this.blockSize);
            System.arraycopy(output, previousBlock, output, lastBlock, this.blockSize);
            System.arraycopy(temp, 0, output, previousBlock, this.blockSize);
            return;
        }
        // Everything before the last full block and the short tail goes through the normal path;
        // length 40 with blockSize 16 gives leadingLength 16, while length 24 gives 0 and skips
        // the call.
        int leadingLength = length - (this.blockSize + remainder);
        if (leadingLength > 0) {
            this.encrypt(input, inputOffset, leadingLength, output, outputOffset);
            inputOffset += leadingLength;
            outputOffset += leadingLength;
        }
        // The last full input block is XOR-ed with iv as it stands after the leading call, then
        // encrypted directly by the block cipher.
        byte[] block = new byte[this.blockSize];
        int n = 0;
        while (n < this.blockSize) {
            block[n] = (byte)(input[inputOffset + n] ^ this.iv[n]);
            ++n;
        }
        byte[] encrypted = new byte[this.blockSize];
        this.cipher.encrypt(block, 0, this.blockSize, encrypted, 0);
        // The first remainder bytes of that result become the short final output block, placed
        // after the full-block slot.
        System.arraycopy(encrypted, 0, output, outputOffset + this.blockSize, remainder);
        int j = 0;
        while (j < remainder) {
            // Those same bytes are replaced by the tail plaintext XOR-ed with them, and the rest
            // of encrypted stays as is; encrypting that buffer fills the full-block slot, so the
            // full block comes out before the short one.
            encrypted[j] = (byte)(input[inputOffset + this.blockSize + j] ^ encrypted[j]);
            ++j;
        }
        this.cipher.encrypt(encrypted, 0, this.blockSize, output, outputOffset);
    }

    @Override
    void decryptWithStealing(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws IllegalBlockSizeException {
        // Inputs below one block are rejected, and a single block goes straight to decrypt, as in
        // encryptWithStealing.
        if (length < this.blockSize) throw new IllegalBlockSizeException(strings[2]);
        if (length == this.blockSize) {
            this.decrypt(input, inputOffset, length, output, outputOffset);
            return;
        }
        int remainder = length % this.blockSize;
        if (remainder == 0) {
            // Whole blocks: swap the last two ciphertext blocks back before decrypting them.
            int lastBlock = inputOffset + length - this.blockSize;
            // The last two ciphertext blocks are copied into a separate buffer in swapped order,
            // which leaves the input array untouched; with length 32 and blockSize 16,
            // leadingLength is 0.
            int previousBlock = inputOffset + length - 2 * this.blockSize;
            byte[] swapped = new byte[2 * this.blockSize];
            System.arraycopy(input, lastBlock, swapped, 0, this.blockSize);
            System.arraycopy(input, previousBlock, swapped, this.blockSize, this.blockSize);
            int leadingLength = length - 2 * this.blockSize;
            this.decrypt(input, inputOffset, leadingLength, output, outputOffset);
            // Decrypting the prefix first and the swapped pair second keeps the blocks in the
            // order they were encrypted.
            this.decrypt(swapped, 0, 2 * this.blockSize, output, outputOffset + leadingLength);
            return;
        }
        int leadingLength = length - (this.blockSize + remainder);
        if (leadingLength > 0) {
            this.decrypt(input, inputOffset, leadingLength, output, outputOffset);
            inputOffset += leadingLength;
            outputOffset += leadingLength;
        }
        byte[] block = new byte[this.blockSize];
        // Decrypting the full-block ciphertext yields the buffer built at the end of encryption:
        // the XOR-ed tail bytes followed by the unused part of the first block encryption.
        this.cipher.decrypt(input, inputOffset, this.blockSize, block, 0);
        int n = 0;
        while (n < remainder) {
            // XOR-ing with the short ciphertext block cancels the first remainder bytes and
            // recovers the tail plaintext; this must run before the next copy overwrites block.
            output[outputOffset + this.blockSize + n] = (byte)(input[inputOffset + this.blockSize + n] ^ block[n]);
            ++n;
        }
        // Putting the short ciphertext back restores the full block the cipher produced during
        // encryption, so decrypting it and XOR-ing with iv gives the last full plaintext block.
        System.arraycopy(input, inputOffset + this.blockSize, block, 0, remainder);
        this.cipher.decrypt(block, 0, this.blockSize, output, outputOffset);
        int j = 0;
        while (j < this.blockSize) {
            output[outputOffset + j] = (byte)(output[outputOffset + j] ^ this.iv[j]);
            ++j;
        }
    }
}
