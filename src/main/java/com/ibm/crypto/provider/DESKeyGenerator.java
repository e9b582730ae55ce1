package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

/**
 * This class implements a secret key generator for the DES 
 * algorithm.
 *
 */
public final class DESKeyGenerator 
extends KeyGeneratorSpi {

	private java.security.SecureRandom
		random = null;	

	private static
		final String[] 
	strings;static{String obfuscations[],strs[]=new String[4];obfuscations=strs;int count=0,state=-1;String obfedString="|8=7\013}>;";loop:for(;;){int previousState=state;{char[]obfedChars=obfedString.toCharArray();int obfedCharsLength;for(int n=0;(obfedCharsLength=obfedChars.length)>n;++n){int mask;switch(n%5){case 0:mask=47;break;case 1:mask=112;break;case 2:mask=124;break;case 3:mask=6;break;default:mask=91;break;}obfedChars[n]^=mask;}obfedString=new String(obfedChars);obfedString=obfedString.intern();}switch(previousState){case 0:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=2;obfedString="";state=1;break;case 1:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=3;obfedString="";state=2;break;case 2:strs=obfuscations;strs[count]=obfedString;strings=strs;break loop;default:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=1;obfedString="";state=0;break;}}}

	/**
	 * Constructor checks for authorization to use the generator for
	 * cryptography.
	 */
	public 
		DESKeyGenerator()
	{
		if (!IBMJCE.isClassVerified(this.getClass())) {
			throw new SecurityException(strings[3]);
		}
	}

	/**
	 * Use the specified source of randomness for key generation.
	 *
	 * @param random the source of randomness for this generator.
	 */
	protected 
		void 
	engineInit(
		java.security.SecureRandom random) 
	{
		this.random = random;
	}

	/**
	 * Parameter specifications are not supported; this always throws.
	 *
	 * @param params the parameters to use to generate the key.
	 * @param random the source of randomness for this generator.
	 */
	protected 
		void 
	engineInit(
		AlgorithmParameterSpec params,
		java.security.SecureRandom random)
		throws InvalidAlgorithmParameterException 
	{
		throw new InvalidAlgorithmParameterException(strings[2]);
	}

	/**
	 * Use the specified key size and source of randomness 
	 * for key generation. Only a key size of 56 is accepted.
	 *
	 * @param keysize the key size in bits.
	 * @param random the source of randomness for this generator.
	 */
	protected 
		void 
	engineInit(
		int keysize,
		java.security.SecureRandom random)
	{
		if (keysize != 56) {
			throw new InvalidParameterException(strings[1]);
		}

		engineInit(random);
	}

	/**
	 * Generates a secret key object for this key generator.
	 */
	protected SecretKey engineGenerateKey() {

		SecretKey result = null;

		if (random == null) {
			try {
				random = java.security.SecureRandom.getInstance(strings[0]);
			} catch (NoSuchAlgorithmException e) {
				random = new java.security.SecureRandom();
			}
		}

		try {
			byte [] keyBuf = new byte[8];

			do {
				random.nextBytes(keyBuf);
				setOddParity(keyBuf, 0);
			} while (DESKeySpec.isWeak(keyBuf,0));

			result = new DESKey(keyBuf);

		} catch (InvalidKeyException e) {
			result = null;
		}

		return result;
	}


	/**
	 * Sets the low bit of each of the 8 bytes starting at offset so
	 * that every byte has odd parity.
	 */
	static
		void 
	setOddParity(
		byte[] input, int offset) 
	{
		if (input == null) {
			return;
		}
		for (int i = 0; i < 8; i++) {
			int alter = input[offset] & 0xfe;
			int count = java.lang.Integer.bitCount(alter) & 1;
			int xor = count ^ 1;
			alter = alter | xor;
			input[offset++] = (byte) alter;
		}
	}
}
