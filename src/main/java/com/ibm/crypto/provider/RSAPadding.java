package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;

/**
 * RSA paddings: PKCS #1 v1.5 block types 1 and 2, no padding, and the PSS form
 * whose encoding RSAPSSSignature makes itself.
 */
final class RSAPadding {

    // PKCS #1 v1.5 block type 1 (private key operation, 0xFF fill)
    static final int PAD_BLOCKTYPE_1 = 1;

    // PKCS #1 v1.5 block type 2 (public key operation, random non-zero fill)
    static final int PAD_BLOCKTYPE_2 = 2;

    // no padding
    static final int PAD_NONE = 3;

    // PSS: the encoded message is built by the signature class
    static final int PAD_PSS = 5;

    private final int type;

    // the size of the padded block, the byte length of the modulus
    private final int paddedSize;

    private final int maxDataSize;

    private SecureRandom random;

    private RSAPadding(int type, int paddedSize, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.type = type;
        this.paddedSize = paddedSize;
        this.random = random;
        switch (type) {
        case PAD_BLOCKTYPE_1:
        case PAD_BLOCKTYPE_2:
            if (paddedSize < 11) {
                throw new InvalidKeyException("Padded size must be at least 11");
            }
            maxDataSize = paddedSize - 11;
            break;
        case PAD_NONE:
        case PAD_PSS:
            maxDataSize = paddedSize;
            break;
        default:
            throw new InvalidAlgorithmParameterException("Unsupported padding type " + type);
        }
    }

    /**
     * Returns the padding of the given type for blocks of paddedSize bytes.
     */
    static RSAPadding getInstance(int type, int paddedSize, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        return new RSAPadding(type, paddedSize, random);
    }

    /**
     * Returns the largest input that pad() accepts.
     */
    int getMaxDataSize() {
        return maxDataSize;
    }

    /**
     * Pads the data to paddedSize bytes.
     */
    byte[] pad(byte[] data) throws BadPaddingException {
        if (data.length > maxDataSize) {
            throw new BadPaddingException("Data must not be longer than " + maxDataSize + " bytes");
        }
        byte[] padded = new byte[paddedSize];
        if (type == PAD_NONE) {
            System.arraycopy(data, 0, padded, paddedSize - data.length, data.length);
            return padded;
        }
        // 0x00 | block type | PS | 0x00 | data
        padded[1] = (byte) type;
        int psEnd = paddedSize - data.length - 1;
        if (type == PAD_BLOCKTYPE_1) {
            for (int i = 2; i < psEnd; i++) {
                padded[i] = (byte) 0xff;
            }
        } else {
            if (random == null) {
                random = JCAUtil.getSecureRandom();
            }
            byte[] r = new byte[64];
            int k = r.length;
            for (int i = 2; i < psEnd; ) {
                if (k == r.length) {
                    random.nextBytes(r);
                    k = 0;
                }
                byte b = r[k++];
                if (b != 0) {
                    padded[i++] = b;
                }
            }
        }
        System.arraycopy(data, 0, padded, psEnd + 1, data.length);
        return padded;
    }

    /**
     * Removes the padding from a block of paddedSize bytes.
     */
    byte[] unpad(byte[] padded) throws BadPaddingException {
        if (padded.length != paddedSize) {
            throw new BadPaddingException("Decryption error");
        }
        if (type == PAD_NONE) {
            return padded;
        }
        if (type == PAD_PSS) {
            int i = 0;
            while (i < padded.length && padded[i] == 0) {
                i++;
            }
            byte[] em = new byte[padded.length - i];
            System.arraycopy(padded, i, em, 0, em.length);
            return em;
        }
        if (padded[0] != 0 || padded[1] != (byte) type) {
            throw new BadPaddingException("Decryption error");
        }
        int n = 2;
        while (n < padded.length && padded[n] != 0) {
            if (type == PAD_BLOCKTYPE_1 && padded[n] != (byte) 0xff) {
                throw new BadPaddingException("Decryption error");
            }
            n++;
        }
        // the padding string has at least 8 bytes
        if (n == padded.length || n < 10) {
            throw new BadPaddingException("Decryption error");
        }
        byte[] data = new byte[padded.length - n - 1];
        System.arraycopy(padded, n + 1, data, 0, data.length);
        return data;
    }
}
