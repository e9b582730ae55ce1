package com.ibm.crypto.provider;

import javax.crypto.ShortBufferException;

/**
 * A padding scheme that fills the last block of the data of a block cipher.
 */
interface Padding {

    void padWithLen(byte[] buf, int off, int lengthBlock) throws ShortBufferException;

    int unpad(byte[] buffer, int offset, int count);

    int padLength(int bytesSofar);
}
