/*
 * Represents a DSA public value y in the key structure of X509Key, with p, q and g kept in an
 * AlgIdDSA algorithm identifier. The numeric constructor stores y as a DER INTEGER in key and
 * calls encode. The byte-array constructor hands the input to decode. parseKeyBits reads y back
 * from key and turns parse failures into InvalidKeyException.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPublicKey extends X509Key implements java.security.interfaces.DSAPublicKey,
		Serializable {

	static final long serialVersionUID = -2034453286688059956L;

	private BigInteger y;

	public DSAPublicKey(BigInteger y, BigInteger p,
			BigInteger q, BigInteger g)
			throws InvalidKeyException {

		this.y = y;

		// algid and key are both assigned before encode is called.
		this.algid = new AlgIdDSA(p, q,
				g);
		try {
			this.key = new DerValue(DerValue.tag_Integer, y.toByteArray())
					.toByteArray();
			encode();
		} catch (IOException e) {
			throw new InvalidKeyException(strings[1] + e.getMessage());
		}
	}

	public DSAPublicKey(byte[] encoded) throws InvalidKeyException {

		decode(encoded);
	}

	public BigInteger getY() {
		return this.y;
	}

	public DSAParams getParams() {

		try {
			// An algid that already implements DSAParams is returned as is. Otherwise its
			// AlgorithmParameters are converted, with null when none exist or the conversion
			// fails.
			if ((this.algid instanceof DSAParams)) {
				return (DSAParams) this.algid;
			}
			AlgorithmParameters algParameters = this.algid
					.getAlgParameters();

			if (algParameters == null)
				return null;
			return algParameters
					.getParameterSpec(DSAParameterSpec.class);
		} catch (InvalidParameterSpecException e) {
		}
		return null;
	}

	protected void parseKeyBits() throws InvalidKeyException {

		try {
			this.y = new DerInputStream(this.key).getInteger();
		} catch (IOException e) {
			// Any IOException while reading the integer becomes InvalidKeyException, with the
			// original message appended.
			throw new InvalidKeyException(strings[0] + e.getMessage());
		}
	}

	public String toString() {

		// Prints only y; the parameters are not included.
		return strings[2] + this.y.toString() + "\n";
	}

	private static final String[] strings = decryptStrings(3, new int[] {0,1,0,0});;

	// Decodes the XOR-masked message strings
	static String[] decryptStrings(int size, int[] types) {
		String[] strings = new String[size];
		int[] keys = {80,27,32,96,84};
		types[2] = -1;
		for (int i = 0; i < size; i++)
			strings[i] = decryptString(types[i], keys);
		return strings;
	}
	static String decryptString(int type, int[] keys) {
		String string = "";
		switch (type) {
			case -1: string = ""; break;
			case 0: string = ""; break;
			case 1: string = ""; break;
			case 2: string = ""; break;
		}
		char[] pa = string.toCharArray();
		// k wraps back to 0 after reaching 5, so the five key values are applied in turn along the
		// string.
		for (int i = 0, k = 0, l = pa.length; i < l; i++, k++)
			pa[i] ^= keys[(k < 5) ? k : (k = 0)];
		return new String(pa).intern();
	}
}
