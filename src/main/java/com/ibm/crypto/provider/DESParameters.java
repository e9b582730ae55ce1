/*
 * Holds the 8-byte initialization vector for DES and converts it between forms for the
 * AlgorithmParameters framework. The IV comes in either from an IvParameterSpec or from DER bytes
 * that hold a single OCTET STRING. It goes out as DER bytes, as a new IvParameterSpec, or as a hex
 * dump. Each init checks that the length is exactly 8 before it replaces iv, so a failed init
 * leaves the previous value in place. iv stays null until an init succeeds, so the getters rely on
 * an init having been called first.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements the parameter set (an 8-byte initialization
 * vector) used with the DES algorithm.
 *
 */
public final class DESParameters 
extends AlgorithmParametersSpi 
{

	/** The initialization vector. */
	private byte[] iv;

	private static
		final String[] 
	strings;static{String obfuscations[],strs[]=new String[9];obfuscations=strs;int count=0,state=-1;String obfedString="";loop:for(;;){int previousState=state;{char[]obfedChars=obfedString.toCharArray();int obfedCharsLength;for(int n=0;(obfedCharsLength=obfedChars.length)>n;++n){int mask;switch(n%5){case 0:mask=115;break;case 1:mask=102;break;case 2:mask=49;break;case 3:mask=91;break;default:mask=1;break;}obfedChars[n]^=mask;}obfedString=new String(obfedChars);obfedString=obfedString.intern();}switch(previousState){case 0:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=2;obfedString="";state=1;break;case 1:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=3;obfedString="";state=2;break;case 2:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=4;obfedString="";state=3;break;case 3:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=5;obfedString="";state=4;break;case 4:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=6;obfedString="";state=5;break;case 5:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=7;obfedString="\031\007G:y]\005C\042q\007\011\037(q\026\005\037\022w#\007C:l\026\022T)R\003\003R";state=6;break;case 6:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=8;obfedString="";state=7;break;case 7:strs=obfuscations;strs[count]=obfedString;strings=strs;break loop;default:strs=obfuscations;strs[count]=obfedString;obfuscations=strs;count=1;obfedString="";state=0;break;}}}

	/**
	 * Sets the parameter values using the specified parameter specification.
	 *
	 * @param spec the parameter specification.
	 *
	 * @exception InvalidParameterSpecException if the parameter values are
	 * invalid for this parameter set.
	 */
	protected 
		void 
	engineInit(
		AlgorithmParameterSpec spec)
		throws InvalidParameterSpecException 
	{

		// Any other spec type, including null, is rejected before the cast below.
		if (!(spec instanceof IvParameterSpec)) {
			throw new InvalidParameterSpecException(strings[1]);
		}

		byte[] val = ((IvParameterSpec) spec).getIV();

		if (val.length != 8) {
			throw new InvalidParameterSpecException(strings[0]);
		}

		// Storing a copy keeps later changes to the caller's array from altering these parameters.
		iv = val.clone();
	}

	protected 
		void 
	engineInit(
		byte[] params)
		throws IOException 
	{

		DerInputStream derIn = null;

		try {
			// Malformed input can come out of the parser as an array index error, which is
			// rethrown as the IOException this method declares.
			derIn = new DerInputStream(params);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IOException(e.getMessage());
		}

		byte[] val = derIn.getOctetString();

		// Bytes left after the first OCTET STRING count as extra data, so the whole encoding is
		// refused instead of being cut short.
		if (derIn.available() != 0) {
			throw new IOException(strings[5]);
		}

		// For example, the 10 bytes 04 08 followed by eight IV bytes pass both checks, while 04 07
		// followed by seven bytes fails here.
		if (val.length != 8) {
			throw new IOException(strings[4]);
		}

		iv = val;
	}

	protected 
		void 
	engineInit(
		byte[] params,
		String format)
		throws IOException 
	{
		// The format name is ignored, and every format is decoded as DER.
		engineInit(params);
	}

	/** 
	 * Get the encoded parameter spec for this parameter set.
	 * Parameters are returned in their default encoding format.
	 *
	 * @return the byte encoding of this parameter set.
	 */
	protected 
		byte[] 
	engineGetEncoded()
		throws IOException 
	{
		DerOutputStream output = new DerOutputStream();
		// An 8-byte IV encodes as 10 bytes: tag 0x04, length 0x08, then the IV. This is the same
		// form that engineInit(byte[]) reads back.
		output.putOctetString(iv);
		return output.toByteArray();
	}

	protected 
		byte[] 
	engineGetEncoded(
		String format)
		throws IOException 
	{
		// As in decoding, the format name is ignored.
		return engineGetEncoded();
	}

	protected 
		AlgorithmParameterSpec 
	engineGetParameterSpec(
		Class specClass)
		throws InvalidParameterSpecException 
	{
		try {
			String ivsClsName = strings[7];
			Class ivsCls = Class.forName(ivsClsName);

			// The requested class must be the class loaded above or a subclass of it, or no spec
			// is produced.
			if (!ivsCls.isAssignableFrom(specClass)) {
				throw new InvalidParameterSpecException(strings[8]);
			}
			// The IvParameterSpec constructor copies the array, so callers cannot change iv
			// through the returned spec.
			return new IvParameterSpec(this.iv);

		} catch (ClassNotFoundException e) {
			throw new InvalidParameterSpecException(strings[6] + e.getMessage());
		}
	}

	protected 
		String 
	engineToString() 
	{
		String base = strings[2];
		// The IV bytes are written as a hex dump between two fixed text pieces.
		HexDumpEncoder encoder = new HexDumpEncoder();
		base += encoder.encodeBuffer(iv);
		return base + strings[3];
	}

}
