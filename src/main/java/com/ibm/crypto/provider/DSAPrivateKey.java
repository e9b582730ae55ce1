/*
 * Represents a DSA private value x in the key structure that PrivateKeyInfo supplies, with p, q
 * and g kept in an AlgIdDSA algorithm identifier. One constructor stores x as a DER INTEGER in key
 * and calls encode. The other passes the bytes to decode. parseKeyBits reads x back out of key.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.DSAPrivateKey,
		Serializable {

	static final long serialVersionUID = 6681063074876594473L;

	private BigInteger x;

	public DSAPrivateKey(BigInteger x, BigInteger p,
			BigInteger q, BigInteger g)
			throws InvalidKeyException {

		this.x = x;

		// algid and key are both assigned before encode is called.
		this.algid = new AlgIdDSA(p, q,
				g);
		try {
			this.key = new DerValue(DerValue.tag_Integer, x.toByteArray())
					.toByteArray();
			encode();
		} catch (IOException e) {
			throw new InvalidKeyException(text + e.getMessage());
		}
	}

	public DSAPrivateKey(byte[] encoded) throws InvalidKeyException {

		try {
			decode(encoded);
		} catch (IOException e) {
			// An IOException from decoding is reported as InvalidKeyException carrying only its
			// message.
			throw new InvalidKeyException(e.getMessage());
		}
	}

	public DSAParams getParams() {

		try {
			// An algid that already implements DSAParams is returned as is. Otherwise its
			// AlgorithmParameters are converted, and null comes back when there are none or when
			// conversion to DSAParameterSpec fails.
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

	public BigInteger getX() {
		return this.x;
	}

	protected void parseKeyBits() throws IOException {

		DerInputStream stream = new DerInputStream(this.key);
		try {
			this.x = stream.getInteger();
		} catch (IOException e) {
			// Rethrows with only the message of the original IOException.
			throw new IOException(e.getMessage());
		}
	}

	private static final String text = decryptString(
			new int[] {0,1,1,1,0,0,1,0,1,0,0,1,1,1,1,0,0,1,1,1,0,0,1,1,1,0,1,0,1,1,0,1,1,0});;

	// Decodes the XOR-masked message string
	static String decryptString(int[] types) {
		String string = "";
		int[] keys = {126,87,24,54,87};
		char[] pa = string.toCharArray();
		for (int i = 0, k = 0, l = pa.length; i < l; i++, k++)
			pa[i] ^= keys[(k < 5) ? k : (k = 0)];
		return new String(pa).intern();
	}
}
