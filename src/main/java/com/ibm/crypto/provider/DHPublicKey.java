/*
 * Holds a Diffie-Hellman public value y with its group parameters p and g and an optional length
 * l, and converts between these numbers and a DER encoding. The numeric constructors store y as a
 * DER INTEGER in key, then let getEncoded assemble and cache the full encoding. The byte-array
 * constructor walks the same structure in reverse: it takes p, g and l from the parameter sequence
 * and y from the bit string through parseKeyBits, and keeps a copy of the input as the cached
 * encoding. An l of 0 means no length throughout, so it is left out of the encoding, the parameter
 * spec and toString.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.spec.DHParameterSpec;

class DHPublicKey implements PublicKey, javax.crypto.interfaces.DHPublicKey,
		Serializable {

	static final long serialVersionUID = 2607870640963059136L;

	/**
	 * Components of the object identifier that getEncoded writes at the head of the algorithm
	 * identifier; the decoding constructor reads an identifier there but does not compare it with
	 * these.
	 */
	private int[] DH_data = { 1, 2, 840, 113549, 1, 3, 1 };

	private BigInteger y;

	private BigInteger p;

	private BigInteger g;

	private int l;

	/**
	 * DER INTEGER encoding of y; it becomes the content of the bit string in the full encoding,
	 * and parseKeyBits reads y back from it.
	 */
	private byte[] key;

	/**
	 * Full encoding, either built lazily by getEncoded or copied from the input bytes; getEncoded
	 * treats null as not yet built.
	 */
	private byte[] encodedKey;

	public DHPublicKey(BigInteger y,
			BigInteger p, BigInteger g)
			throws InvalidKeyException {

		// Passes l as 0, which the rest of the class treats as no length given.
		this(y, p, g, 0);
	}

	public DHPublicKey(BigInteger y,
			BigInteger p, BigInteger g, int l)
			throws InvalidKeyException {

		this.y = y;
		this.p = p;
		this.g = g;
		this.l = l;
		try {
			// key must be set before getEncoded runs, because getEncoded places it in the bit
			// string of the encoding it caches.
			this.key = new DerValue(DerValue.tag_Integer, this.y.toByteArray())
					.toByteArray();
			this.encodedKey = getEncoded();
		} catch (IOException e) {
			throw new InvalidKeyException(strings[8]);
		}
	}

	/**
	 * Expects SEQUENCE { SEQUENCE { OID, SEQUENCE { p, g [, l] } }, BIT STRING } with the bit
	 * string holding a DER INTEGER y. A wrong tag, missing or NULL parameters, extra parameter
	 * values, or bytes after the bit string all end in InvalidKeyException.
	 */
	public DHPublicKey(byte[] encoded) throws InvalidKeyException {

		ByteArrayInputStream keyStream = new ByteArrayInputStream(
				encoded);

		try {
			DerValue keyValue = new DerValue(keyStream);
			if (keyValue.getTag() != DerValue.tag_Sequence)
				throw new InvalidKeyException(strings[5]);

			DerValue algIdValue = keyValue.getData().getDerValue();
			if (algIdValue.getTag() != DerValue.tag_Sequence)
				throw new InvalidKeyException(strings[4]);

			DerInputStream algIdStream = algIdValue.toDerInputStream();

			// The algorithm OID is read only to step past it; its value is not checked.
			algIdStream.getOID();
			// Nothing after the OID means the parameters are absent, and p and g cannot be had
			// without them.
			if (algIdStream.available() == 0) {
				throw new InvalidKeyException(strings[2]);
			}

			DerValue paramsValue = algIdStream.getDerValue();
			if (paramsValue.getTag() == DerValue.tag_Null)
				throw new InvalidKeyException(strings[6]);

			if (paramsValue.getTag() != DerValue.tag_Sequence) {
				throw new InvalidKeyException(strings[0]);
			}

			// Rewinds the parameter data so that p and then g are read from its first element.
			paramsValue.getData().reset();
			this.p = paramsValue.getData().getInteger();
			this.g = paramsValue.getData().getInteger();

			// A third integer, if present, is the optional l; intValue keeps only the low 32 bits
			// of a larger value.
			if (paramsValue.getData().available() != 0) {
				this.l = paramsValue.getData().getInteger().intValue();
			}

			// Anything beyond p, g and l is rejected.
			if (paramsValue.getData().available() != 0) {
				throw new InvalidKeyException(strings[7]);
			}

			// y is decoded before the trailing-data check, so a malformed y is reported ahead of
			// extra bytes.
			this.key = keyValue.getData().getBitString();
			parseKeyBits();
			if (keyValue.getData().available() != 0) {
				throw new InvalidKeyException(strings[1]);
			}

			// Copies the input, so later changes to the caller's array cannot alter the cached
			// encoding.
			this.encodedKey = encoded.clone();
		} catch (NumberFormatException e) {
			throw new InvalidKeyException(strings[3]);
		} catch (IOException e) {
			throw new InvalidKeyException(e.toString());
		}
	}

	public String getFormat() {

		return strings[9];
	}

	public String getAlgorithm() {

		return strings[10];
	}

	/**
	 * Builds the encoding on first use and caches it; synchronized so that concurrent first calls
	 * do not race on encodedKey. Each call returns a fresh copy, so callers cannot change the
	 * cache. If building fails it returns null and leaves the cache empty, so the next call tries
	 * again.
	 */
	public synchronized byte[] getEncoded() {

		if (this.encodedKey == null) {
			try {
				DerOutputStream algIdStream = new DerOutputStream();
				algIdStream
						.putOID(new ObjectIdentifier(this.DH_data));

				DerOutputStream paramsStream = new DerOutputStream();
				paramsStream.putInteger(this.p);
				paramsStream.putInteger(this.g);
				// l is written only when non-zero, matching the decoder, which treats a third
				// integer as optional.
				if (this.l != 0)
					paramsStream.putInteger(BigInteger
							.valueOf(this.l));
				algIdStream.putDerValue(new DerValue(DerValue.tag_Sequence,
						paramsStream.toByteArray()));

				// The OID and the parameter sequence form the algorithm identifier, key follows as
				// the bit string, and an outer sequence wraps both.
				DerOutputStream keyInfoStream = new DerOutputStream();
				keyInfoStream.write(DerValue.tag_Sequence, algIdStream);
				keyInfoStream.putBitString(this.key);

				DerOutputStream outStream = new DerOutputStream();
				outStream.write(DerValue.tag_Sequence, keyInfoStream);
				this.encodedKey = outStream.toByteArray();
			} catch (IOException e) {
				return null;
			}
		}
		return this.encodedKey.clone();
	}

	public BigInteger getY() {
		return this.y;
	}

	public DHParameterSpec getParams() {
		
		// The three-argument spec is used only for a real length; 0 means l was never given.
		if (this.l != 0)
			return new DHParameterSpec(this.p, this.g, this.l);
		return new DHParameterSpec(this.p, this.g);
	}

	public String toString() {

		StringBuffer buffer = new StringBuffer(strings[13]
				+ this.y.toString() + "\n" + strings[14] + this.p.toString()
				+ "\n" + strings[11] + this.g.toString());
		if (this.l != 0) {
			buffer.append(strings[12] + this.l);
		}
		return buffer.toString();
	}

	private void parseKeyBits() throws InvalidKeyException {

		try {
			this.y = new DerInputStream(this.key).getInteger();
			return;
		} catch (IOException e) {
			throw new InvalidKeyException(e.toString());
		}
	}

	public int hashCode() {
		
		// Uses only y, p and g and leaves l out, in line with equals, which also ignores l.
		return Arrays.hashCode(new Object[] { this.y, this.p, this.g });
	}

	public boolean equals(Object otherObj) {
		if (this == otherObj) {
			return true;
		}

		if (! (otherObj instanceof javax.crypto.interfaces.DHPublicKey)) {
			return false;
		}

		javax.crypto.interfaces.DHPublicKey otherKey = (javax.crypto.interfaces.DHPublicKey) otherObj;
		// Keys match when y, p and g are numerically equal, whatever their l.
		DHParameterSpec otherParms = otherKey.getParams();
		boolean testKey = (this.y.compareTo(otherKey.getY()) == 0);
		
		testKey = testKey && (this.p.compareTo(otherParms.getP()) == 0);
		testKey = testKey && (this.g.compareTo(otherParms.getG()) == 0);
		if (otherObj instanceof DHPublicKey) {
			return testKey;
		} else {
			// Other implementations must also match on hash code
			return testKey && (hashCode() == otherObj.hashCode());
		}
	}

	/**
	 * Message table indexed by position, built once when the class loads.
	 */
	private static final String[] strings = decryptStrings(15, new int[] {0,1,1,0,1,0,0,1,1,9,10,1,0,0,0});;

	// Decodes the XOR-masked message strings
	static String[] decryptStrings(int size, int[] types) {
		String[] strings = new String[size];
		int[] keys = {101,16,108,16,90};
		types[0] = -1;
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
			case 3: string = ""; break;
			case 4: string = ""; break;
			case 5: string = ""; break;
			case 6: string = ""; break;
			case 7: string =  ""; break;
			case 8: string =  ""; break;
			case 9: string = "=>Y c"; break;
			case 10: string = "!X"; break;
			case 11: string = ""; break;
			case 12: string = ""; break;
			case 13: string = ""; break;
			case 14: string = ""; break;
		}
		char[] pa = string.toCharArray();
		for (int i = 0, k = 0, l = pa.length; i < l; i++, k++)
			pa[i] ^= keys[(k < 5) ? k : (k = 0)];
		// Interned so that equal texts share one String instance.
		return new String(pa).intern();
	}
}
