/*
 * Holds the 8-byte Triple-DES IV as algorithm parameters and converts it between an
 * IvParameterSpec, a DER OCTET STRING encoding and a hex-dump text. Either engineInit variant
 * fills the iv field, which the getter, the encoders and engineToString then read, so an init call
 * must come first. Both init paths refuse any IV that is not 8 bytes long, and the variants taking
 * an encoding name ignore it and delegate.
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

/*
 *
 * DESede algorithm parameters:
 *
 * Includes a 64-bit IV. The parameters are encoded as follows:
 * 
 * parameters ::= OCTET STRING (SIZE 8)
 */

public final class DESedeParameters extends AlgorithmParametersSpi {

    private byte[] iv;

    // Inherit doc from AlgorithmParametersSpi
    protected void engineInit(AlgorithmParameterSpec paramSpec)
	throws InvalidParameterSpecException {

	if (!(paramSpec instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException(strings[1]);
	}
	byte[] tmpIv = ((IvParameterSpec) paramSpec).getIV();
	// An IV of any other length, such as 16 bytes, is refused, and the accepted array is cloned so
	// the caller's array stays separate.
	if (tmpIv.length != 8) {
	    throw new InvalidParameterSpecException(strings[0]);
	}
	this.iv = tmpIv.clone();
    }

    // Inherit doc from AlgorithmParametersSpi
    protected void engineInit(byte[] encodedParams) throws IOException {
	
	DerInputStream in;
	// Index errors from the DER parser on malformed input are rethrown as IOException, the only
	// checked failure this method declares.
	try {
	    in = new DerInputStream(encodedParams);
        } catch (ArrayIndexOutOfBoundsException ae) {
            throw new IOException(ae.getMessage());
	} 

	byte[] tmpIv = in.getOctetString();

	// Bytes left after the single OCTET STRING invalidate the encoding, and a well-formed octet
	// string of 16 bytes still fails the length check below.
	if (in.available() != 0) {
	    throw new IOException(strings[3]);
	}

	if (tmpIv.length != 8) {
	    throw new IOException(strings[2]);
	}
	this.iv = tmpIv;
    }

    // Inherit doc from AlgorithmParametersSpi.
    protected void engineInit(byte[] encodedParams, String decodingMethod)
	throws IOException {

	engineInit(encodedParams);
    }

    // Inherit doc from AlgorithmParametersSpi
    @SuppressWarnings("unchecked")
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
	throws InvalidParameterSpecException {

	try {
	    // The requested class must be the class loaded here by name or a subtype of it; otherwise
	    // the request is refused.
	    Class ivParamClass = Class.forName(strings[4]);

	    if (!ivParamClass.isAssignableFrom(paramSpec)) {
		throw new InvalidParameterSpecException(strings[5]);
	    }
	    return new IvParameterSpec(iv);
	}
	catch (ClassNotFoundException cnf) {
	    throw new InvalidParameterSpecException(strings[6] + cnf.getMessage());
	}
    }

    // Inherit doc from AlgorithmParametersSpi
    protected byte[] engineGetEncoded() throws IOException {
				
	DerOutputStream temp; 

	temp = new DerOutputStream();
	// The output matches what engineInit(byte[]) parses: for an 8-byte IV, the DER tag byte, a
	// length byte of 8 and the 8 IV bytes, 10 bytes in all.
	temp.putOctetString(iv);

	return (temp.toByteArray());
    }

    // Inherit doc from AlgorithmParametersSpi
    protected byte[] engineGetEncoded(String encodingName)
	throws IOException {

	return engineGetEncoded();
    }

    // Inherit doc from AlgorithmParametersSpi
    protected String engineToString() {
	// The hex dump of the IV sits between a prefix and a suffix taken from the string table.
	String retval = strings[7];
	HexDumpEncoder encoder = new HexDumpEncoder();
	retval += encoder.encodeBuffer(iv);
	retval += strings[8];
	return retval;
    }

    private static final String[] strings;
    // XOR-decode the string table
    static {
	String[] encodedStrings = { "", "", "", "", "Z\0108ct\036\012<{|D\006`q|U\012`Kz`\010<caU\035+p_@\014-", "", "", "", "" };
	String[] decryptedStrings = new String[encodedStrings.length];
	for (int n = 0; n < encodedStrings.length; n++) {
	    char[] t = encodedStrings[n].toCharArray();
	    for (int j = 0; j < t.length; j++) {
		t[j] = (char) (t[j] ^
		       (j % 5 == 0 ? 0x30 : j % 5 == 1 ? 0x69 : j % 5 == 2 ? 0x4E : j % 5 == 3 ? 0x02 : 0x0C));
	    }
	    decryptedStrings[n] = (new String(t)).intern();
	}
	strings = decryptedStrings;
    }
}
