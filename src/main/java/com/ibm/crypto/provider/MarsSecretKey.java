package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * This is an MARS Secret Key.
 *
 */
final class MarsSecretKey implements SecretKey
{
	static final long serialVersionUID = 7035674341296138699L;

	private byte[] key;

	/**
	 * The constructor, which is package-private to force the use of the
	 * key factory for instantiation.
	 *
	 * @param	k			The key value.
	 * @throws	InvalidKeyException	If the key value 'k' is invalid.
	 */
	MarsSecretKey(byte[] k)
		throws InvalidKeyException
	{
		this(k, 0);
	}

	/**
	 * The constructor, which is package-private to force the use of the
	 * key factory for instantiation. The key bytes from 'off' to the end
	 * of 'k' are copied.
	 *
	 * @param	k			The key value.
	 * @param	off			The key value offset.
	 * @throws	InvalidKeyException	If 'k' is null or the key length is not 16, 24 or 32 bytes.
	 */
	MarsSecretKey(byte[] k, int off)
		throws InvalidKeyException
	{
		if (k!=null)
		{
			switch (k.length-off) {
			case 16:
			case 24:
			case 32:
				break;
			default:
				throw new InvalidKeyException(strings[2]);
			}
		}
		else throw new InvalidKeyException(strings[2]);

		key = new byte[k.length-off];
		System.arraycopy(k, off, key, 0, key.length);
	}

	/**
	 * Returns a copy of the key bytes.
	 */
	public synchronized byte[] getEncoded()
	{
		return key.clone();
	}

	/**
	 * Returns the algorithm of the key.
	 */
	public String getAlgorithm()
	{
		return strings[1];
	}

	/**
	 * Returns the external form of the key encoding.
	 */
	public String getFormat()
	{
		return strings[3];
	}

	/**
	 * Overrides Object.hashCode() to provide a hash code computed from
	 * the key contents.
	 *
	 */
	public int hashCode()
	{
		int hc = 0;
		// The byte at index 0 is not included
		for (int i=1; i<key.length; i++) {
			hc += (key[i]*i);
		}

		return hc ^ (strings[4]).hashCode();
	}

	/**
	 * Compares this key with another, and returns true if they are the
	 * same.
	 *
	 * 
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;

		if (!(obj instanceof SecretKey))
			return false;

		if (!((SecretKey)obj).getAlgorithm().equalsIgnoreCase(strings[0]))
			return false;

		// Compare in constant time, then wipe the other key's copy
		byte[] tmp = ((SecretKey)obj).getEncoded();
		boolean equal = MessageDigest.isEqual(key, tmp);
		Arrays.fill(tmp, (byte)0);
		return equal;
	}

	/**
	 * Reads the given object from the stream, protecting against the
	 * internal elements of this object from being changed.
	 *
	 * @param s 		The <code>ObjectInputStream</code> which holds
	 *			the object to read from.
	 *
	 * @throws IOException		I/O error in stream.
	 * @throws ClassNotFoundException	Class not found.
	 */
	private void readObject(ObjectInputStream s)
		throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		key = key.clone();
	}

	/**
	 * Zeroizes the key material.
	 */
	protected void finalize ()
	{
		if (key != null) {
			Arrays.fill( key, (byte)0 );
			key = null;
		}
	}

	private static final String[] strings;

	static {
		String[] astring = new String[5];
		String[] encoded = { "\007?\033(", "\007?\033(", "", "\030\037>", "" };

		// Each entry is decoded by a repeating five-value XOR mask
		for (int n = 0; n < encoded.length; n++) {
			char[] ac = encoded[n].toCharArray();

			for (int l = 0; l < ac.length; l++) {
				char c1 = ac[l];

				switch (l % 5) {
				case 0:
					ac[l] = (char) (c1 ^ 0x4a);
					break;
				case 1:
					ac[l] = (char) (c1 ^ 0x5e);
					break;
				case 2:
					ac[l] = (char) (c1 ^ 0x69);
					break;
				case 3:
					ac[l] = (char) (c1 ^ 0x5b);
					break;
				default:
					ac[l] = (char) (c1 ^ 0x68);
				}
			}

			astring[n] = new String(ac).intern();
		}

		strings = astring;
	}
}
