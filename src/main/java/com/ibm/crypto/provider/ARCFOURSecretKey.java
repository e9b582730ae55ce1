/*
 * Holds raw secret key bytes as a javax.crypto.SecretKey and hands callers a fresh copy of them
 * from getEncoded. The constructor that takes an offset enforces a length of 1 to 256 bytes after
 * the offset. The algorithm and format names come from a static string table decoded once at class
 * load, and finalize zeroes the bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

final class ARCFOURSecretKey implements SecretKey {

	static final long serialVersionUID = -5823718662294584643L;
	private byte[] key;
	private static final String[] strings;

	static {
		// Decode the string table.
		String[] s = new String[5];
		// Each table entry is decoded by XORing its chars with a key that cycles through five
		// values by position, and empty entries stay empty.
		for (int j = 0; j < s.length; j++) {
			char[] c = new String[] {"", "(E\025\022N<E", "", "", ";V\001"}[j].toCharArray();
			for (int m = 0; m < c.length; m++) {
				int x;
				switch (m % 5) {
				case 0:
					x = 105;
					break;
				case 1:
					x = 23;
					break;
				case 2:
					x = 86;
					break;
				case 3:
					x = 84;
					break;
				default:
					x = 1;
					break;
				}
				c[m] = (char) (c[m] ^ x);
			}
			s[j] = new String(c).intern();
		}
		strings = s;
	}

/////////////////////////////////////////////////////////////////
//            key must be between 1 and 256 bytes              //
/////////////////////////////////////////////////////////////////
	public ARCFOURSecretKey(byte[] keyBytes, int offset)
			throws InvalidKeyException {

		try {
			if (keyBytes == null)
				throw new InvalidKeyException (strings[2]);
			else
			try {
				// Rejects an offset that leaves no bytes; for example, a 4-byte array with offset
				// 4 gives 0.
				if (keyBytes.length - offset < 1)
					throw new InvalidKeyException (strings[2]);
			} catch (InvalidKeyException e) {
				throw e;
			}

			int  length = keyBytes.length-offset;
			try {
				if (length > 256)
					throw new InvalidKeyException(strings[3]);
			} catch (InvalidKeyException e) {
				throw e;
			}

			// The key is the tail after the offset: a 20-byte array with offset 4 keeps bytes 4
			// through 19 as a 16-byte key.
			key = new byte[length];
			System.arraycopy(keyBytes, offset, key, 0, length);
		} catch (InvalidKeyException e) {
			throw e;
		}
	}

	public ARCFOURSecretKey(byte[] keyBytes)
			throws InvalidKeyException {
		{
			if (keyBytes == null)
				try {
				throw new InvalidKeyException (strings[0]);
				} catch (InvalidKeyException e) {
					throw e;
				}

			key = keyBytes;
		}
	}

	public java.lang.String getAlgorithm() {
		return new String(strings[1]);
	}

	public java.lang.String getFormat() {
		return new String(strings[4]);
	}

	public byte[] getEncoded() {
		// A clone is returned, so changes a caller makes cannot reach the stored key.
		return key.clone();
	}

	protected void finalize() {
		if (key != null) {
			// The bytes are overwritten before the reference is dropped, so the key material does
			// not stay in the released array.
			Arrays.fill(key, (byte)0);
			key = null;
		}
	}
}
