package com.ibm.crypto.provider;

/**
 * What a block cipher mode needs to start: the block transform,
 * its block size and the initialization vector.
 */
final class ModeSpec {

    final BlockCipherMode.BlockCipher cipher;
    final int blockSize;
    final byte[] iv;

    ModeSpec(BlockCipherMode.BlockCipher cipher, int blockSize, byte[] iv) {
        this.cipher = cipher;
        this.blockSize = blockSize;
        this.iv = iv;
    }
}
