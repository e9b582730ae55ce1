package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * This class implements a DES SecretKey object.
 *
 */
class DESKey
implements SecretKey 
{

	static final long serialVersionUID = 3275551846378258804L;

	private static
		final String[] 
strings;static{String obfuscations[],strs[]=new String[5];obfuscations=strs;int count=0,state=-1;String obfedString="<)\022";loop:for(;;){int previousState=state;{char[]obfedChars=obfedString.toCharArray();int obfedCharsLength;for(int n=0;(obfedCharsLength=obfedChars.length)>n;++n){int mask;switch(n%5){case 0:mask=88;break;case 1:mask=76;break;case 2:mask=97;break;case 3:mask=84;break;default:mask=63;break;}obfedChars[n]^=mask;}obfedString=new String(obfedChars);obfedString=obfedString.intern();}switch(previousState){case 0:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=2;obfedString="\034\0112";state=1;break;case 1:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=3;obfedString="\012\0156";state=2;break;case 2:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=4;obfedString="";state=3;break;case 3:strs=obfuscations;strs[count]=obfedString;strings=strs;break loop;default:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=1;obfedString="\034\0112";state=0;break;}}}

	/**
	 * The raw key bytes.
	 */
	private byte[] key;

	/**
	 * Creates a DESKey from the specified DES key, starting at offset 0.
	 *
	 * @param key the bytes making up the DES key.
	 * @exception InvalidKeyException on illegal key bytes.
	 */
	DESKey(
		byte[] key)
		throws InvalidKeyException
	{
		this(key, 0);
	}

	/**
	 * Creates a DESKey from the specified DES key, starting at offset.
	 *
	 * @param key the bytes making up the DES key.
	 * @param offset the starting offset in <code>key</code>.
	 * @exception InvalidKeyException on illegal key bytes.
	 */
	DESKey(
		byte[] key, int offset)
		throws InvalidKeyException
	{

		if ((key == null) || (key.length - offset < 8)) {
			throw new InvalidKeyException(strings[4]);
		}

		this.key = new byte[8];
		System.arraycopy(key, offset, this.key, 0, 8);
		DESKeyGenerator.setOddParity(this.key, 0);
	}

	/**
	 * Returns a copy of the raw bytes of the DES key.
	 *
	 * @return the raw bytes of this DES key.
	 */
	public
		synchronized
		byte[] 
	getEncoded() {
		return key.clone();
	}

	/**
	 * Returns the standard algorithm name for this key.
	 *
	 * @return the algorithm name.
	 */
	public
		String 
	getAlgorithm() {
		return strings[2];
	}

	/**
	 * Returns the name of the encoding format for this secret key.
	 *
	 * @return the encoding format name.
	 */
	public
		String 
	getFormat() {
		return strings[3];
	}

	public 
		int
	hashCode() {
		int sum = 0;
		int n = key.length;
		for (int i = 1; i < n; i++) {
			sum += key[i] * i;
		}
		return sum ^ strings[0].hashCode();
	}

	public boolean 
	equals(Object object) 
		{
		if (this == object) {
			return true;
		}

		if (!(object instanceof SecretKey)) {
			return false;
		}

		String thatAlg = ((SecretKey) object).getAlgorithm();
		if(!thatAlg.equalsIgnoreCase(strings[1])) {
			return false;
		}

		byte[] thatKey = ((SecretKey) object).getEncoded();

		boolean ret = MessageDigest.isEqual(key, thatKey);
		java.util.Arrays.fill(thatKey, (byte) 0x00);

		return ret;
	}

	private void 
	readObject(
		ObjectInputStream input) 
		throws IOException, ClassNotFoundException 
	{
		input.defaultReadObject();
		key = key.clone();
	}
	protected 
		void 
	finalize() {
		if(key != null) {
			java.util.Arrays.fill(key, (byte) 0x00);
			key = null;
		}
	}

}
