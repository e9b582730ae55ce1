package com.ibm.crypto.provider;

import javax.crypto.ShortBufferException;

/**
 * Random Block Padding padding class to pad a stream
 * of bytes to block ciphers.
 */
final class RandomBlockPadding implements Padding
{
	private int blockSize;
	
	/**
	 * Constructor for padding class. <br>
	 * Allows the block size to be set.
	 * @param length -- block size for padding  <br>
	 * i.e. to pad to 16 bytes boundaries, length = 16
	 */
	RandomBlockPadding(int length)
	{
		this.blockSize = length;
	}
	
	/**
	 * Method to pad the buffer.
	 * Random bytes are written into the buffer after the bytesSofar bytes
	 * at the given offset, the last of them holding the padding length.
	 * @param buf the input bytes
	 * @param off offset in buf
	 * @param bytesSofar used to determine how many padding bytes are needed
	 * @returns the number of bytes padded
	 */
	public int pad(byte[] buf, int off, int bytesSofar)
	throws ShortBufferException
	{
		if (buf == null)
			return 0;

		byte padLength = (byte) (blockSize - (bytesSofar % blockSize));
		if(off + bytesSofar + padLength > buf.length)
			throw new ShortBufferException(strings[1]);

		// pad with random bytes
		byte[] paddedBytes = new byte[padLength];
		new java.security.SecureRandom().nextBytes(paddedBytes);
		paddedBytes[padLength-1] = padLength;
		System.arraycopy(paddedBytes,0,buf,off+bytesSofar,padLength);

		return padLength;
	}

	/**
	 * Method to pad the buffer.
	 * Padding will fill up the buffer to its length.
	 * @param buf the input bytes
	 * @param off offset in buf
	 * @param lengthBlock length in which the buffer need to be padded
	 */
	public void padWithLen(byte[] buf, int off, int lengthBlock)
	throws ShortBufferException
	{
		if (buf == null)
			return;

		if(off + lengthBlock > buf.length)
			throw new ShortBufferException(strings[0]);

		byte padByte = (byte) (lengthBlock & 0xff);
		// pad with random bytes
		byte[] paddedBytes = new byte[lengthBlock];

		new java.security.SecureRandom().nextBytes(paddedBytes);
		paddedBytes[lengthBlock-1] = padByte;
		System.arraycopy(paddedBytes, 0, buf, off, lengthBlock);
	}

	/**
	 * Method to unpad a buffer.
	 * @param buffer the input bytes of data to remove padding from
	 * @param offset offset into the buffer
	 * @param count the number of bytes to unpad
	 * @returns the offset where the buffer starts
	 */
	public int unpad(byte[] buffer, int offset, int count)
	{
		if( buffer == null || count == 0)
			return 0;

		byte padValue = buffer[offset+count-1];
		if((padValue & 0xff) < 1 || (padValue & 0xff) > blockSize)
			return -1;

		int startOff = offset+count-(padValue & 0xff);

		if(startOff < offset)
			return -1;

		return startOff;
	}

	/**
	 * Method to get padding length
	 * @param bytesSofar used to determine how many padding bytes are needed
	 */
	public int padLength(int bytesSofar)
	{
		return (blockSize - (bytesSofar % blockSize));
	}

	private static final String[] strings;
	// Decodes the message strings
	static 
	{
		String[] s = new String[2];
		int i = 0;
		int state = -1;
		String input = "";
		while(true) {
			char[] cs = input.toCharArray();
			int length = cs.length;
			for(int x =0; x < length; x++) {
				int mask;
				switch (x % 5) {
					case 0: mask = 40; break;
					case 1: mask = 18; break;
					case 2: mask = 30; break;
					case 3: mask = 111; break;
					default: mask = 67; break;
				}
				cs[x] = (char)(cs[x]^mask);
			}
			String res = new String(cs).intern();
			switch(state) {
				case -1:
					s[i++]=res;
					input="";
					state=0;
					continue;
				default:
					s[i]=res;
			}
			break;
		}
		strings = s;
	}
}
