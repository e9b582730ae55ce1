/*
 * Converts between DES secret keys and DESKeySpec key specifications for a secret key factory.
 * engineGenerateSecret turns a DESKeySpec into a DESKey, engineGetKeySpec goes back from a key's
 * encoded bytes to a DESKeySpec, and engineTranslateKey chains the two to turn another DES key
 * into a DESKey. Instances hold no state. Only the constructor gates use: it refuses to build the
 * factory unless the class passes IBMJCE.isClassVerified.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;

/**
 * This class implements the DES key factory.
 *
 */
public final class DESKeyFactory 
extends SecretKeyFactorySpi 
{

	private static
		final String[] 
	strings;static{String obfuscations[],strs[]=new String[13];obfuscations=strs;int count=0,state=-1;String obfedString="";loop:for(;;){int previousState=state;{char[]obfedChars=obfedString.toCharArray();int obfedCharsLength;for(int n=0;(obfedCharsLength=obfedChars.length)>n;++n){int mask;switch(n%5){case 0:mask=107;break;case 1:mask=12;break;case 2:mask=62;break;case 3:mask=36;break;default:mask=93;break;}obfedChars[n]^=mask;}obfedString=new String(obfedChars);obfedString=obfedString.intern();}switch(previousState){case 0:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=2;obfedString="";state=1;break;case 1:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=3;obfedString="/Im";state=2;break;case 2:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=4;obfedString="";state=3;break;case 3:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=5;obfedString="9Mi";state=4;break;case 4:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=6;obfedString="/Im";state=5;break;case 5:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=7;obfedString="\001mHE%EoL]-\037c\020W-\016o\020`\0308G[]\016\033i]";state=6;break;case 6:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=8;obfedString="";state=7;break;case 7:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=9;obfedString="";state=8;break;case 8:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=10;obfedString="";state=9;break;case 9:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=11;obfedString="";state=10;break;case 10:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=12;obfedString="";state=11;break;case 11:strs=obfuscations;strs[count]=obfedString;strings=strs;break loop;default:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=1;obfedString="9Mi";state=0;break;}}}

	/**
	 * Constructor checks for authorization to use the
	 * cryptography.
	 */
	public 
		DESKeyFactory()
	{
		// Construction fails with a SecurityException when the verification check rejects this
		// class, so no factory instance exists without it.
		if (!IBMJCE.isClassVerified(this.getClass())) {
			throw new SecurityException(strings[12]);
		}
	}

	/**
	 * Generates a DES SecretKey from the given DESKeySpec.
	 */
	protected 
		SecretKey 
	engineGenerateSecret(
		KeySpec keySpec)
		throws InvalidKeySpecException 
	{
		// A null spec fails the instanceof test too, and any spec type other than DESKeySpec, such
		// as a generic SecretKeySpec, is rejected here.
		if ((keySpec == null) || (!(keySpec instanceof DESKeySpec))) {
			throw new InvalidKeySpecException(strings[4]);
		}

		DESKeySpec specDES = (DESKeySpec) keySpec;

		try {
			// DESKey copies the first 8 bytes of the spec's key and forces odd parity on each
			// byte, so a spec byte 0x00 comes back as 0x01 in the key.
			return new DESKey(specDES.getKey());

		} catch (InvalidKeyException e) {
			// A rejected key yields null instead of an exception, so callers, engineTranslateKey
			// among them, can receive null.
			return null;
		}
	}

	protected 
		KeySpec 
	engineGetKeySpec(
		SecretKey key,
		Class keySpec)
		throws InvalidKeySpecException 
	{
		// The key must report the expected algorithm and format names, compared ignoring case,
		// before its encoded bytes are read.
		if ((key == null) ||
			(!(key instanceof SecretKey)) ||
			!(key.getAlgorithm().equalsIgnoreCase(strings[6])) ||
			!(key.getFormat().equalsIgnoreCase(strings[5]))) 
		{
			throw new InvalidKeySpecException(strings[10]);
		}

		try {
			// The comparison class is loaded by name on each call, and a failure to load it is
			// reported below with the loader's message appended.
			Class dksClass = Class.forName(strings[7]);

			// The requested spec class must be the loaded class or a subclass of it, and a null
			// request is refused as well.
			if ((keySpec == null) || !(dksClass.isAssignableFrom(keySpec))) {
				throw new InvalidKeySpecException(strings[8]);
			}

			// DESKeySpec keeps the first 8 encoded bytes and throws InvalidKeyException when fewer
			// are given, which is rethrown below as InvalidKeySpecException.
			return new DESKeySpec(key.getEncoded());

		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(strings[9]);		

		} catch (ClassNotFoundException e) {
			throw new InvalidKeySpecException(strings[11] + e.getMessage());	
		}
	}

	protected 
		SecretKey 
	engineTranslateKey(
		SecretKey key)
		throws InvalidKeyException 
	{
		if ((key == null) ||
			(!(key.getAlgorithm().equalsIgnoreCase(strings[3]))) ||
			(!(key.getFormat().equalsIgnoreCase(strings[1])))) 
		{
			throw new InvalidKeyException(strings[0]);
		}

		SecretKey newKey = key;

		try {
			// A DESKey is returned unchanged. Any other key is rebuilt by a round trip through
			// engineGetKeySpec and engineGenerateSecret, which gives a new DESKey with odd parity,
			// or null if DESKey rejects the bytes.
			if (!(key instanceof DESKey)) {

				DESKeySpec keySpec = (DESKeySpec) engineGetKeySpec(key,
																   DESKeySpec.class);

				newKey = engineGenerateSecret(keySpec);
			}
		} catch (InvalidKeySpecException e) {
			// Spec failures from the round trip are reported as InvalidKeyException, the only
			// checked exception this method declares.
			throw new InvalidKeyException(strings[2]);
		}
		return newKey;
	}
}
