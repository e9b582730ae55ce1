/*
 * Holds DSA domain parameters p, q and g for an AlgorithmParametersSpi, filled either from a
 * DSAParameterSpec or from a DER SEQUENCE of three INTEGERs. They are handed back as a
 * DSAParameterSpec or re-encoded in that same sequence form. Both init paths only set the three
 * fields, so engineGetEncoded, engineGetParameterSpec and engineToString rely on one of the
 * engineInit methods having run first.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameters extends AlgorithmParametersSpi {
	protected BigInteger p;

	protected BigInteger q;

	protected BigInteger g;

	protected void engineInit(AlgorithmParameterSpec spec)
			throws InvalidParameterSpecException {

		// Any other spec type is refused rather than converted.
		if (!(spec instanceof DSAParameterSpec)) {
			throw new InvalidParameterSpecException(strings[9]);
		}

		this.p = ((DSAParameterSpec) spec).getP();
		this.q = ((DSAParameterSpec) spec).getQ();
		this.g = ((DSAParameterSpec) spec).getG();
	}

	protected void engineInit(byte[] encoded) throws IOException {

		DerValue derValue = new DerValue(encoded);
		if (derValue.getTag() != DerValue.tag_Sequence) {
			throw new IOException(strings[1]);
		}

		// Reading starts at the first element, so the integers must come in the order p, q, g.
		derValue.getData().reset();
		this.p = derValue.getData().getInteger();
		this.q = derValue.getData().getInteger();
		this.g = derValue.getData().getInteger();

		// Leftover bytes after g make the input invalid; the message reports how many remain.
		if (derValue.getData().available() != 0) {
			throw new IOException(strings[0]
					+ derValue.getData().available() + strings[2]);
		}
	}

	protected void engineInit(byte[] encoded, String format)
			throws IOException {

		// The format name is ignored; every input is parsed as the DER sequence.
		engineInit(encoded);
	}

	protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
			throws InvalidParameterSpecException {
		
		try {
			// specClass must be the class loaded here by name or a subtype of it. If that class
			// cannot be loaded, the failure is reported as InvalidParameterSpecException.
			if (!Class.forName(strings[7]).isAssignableFrom(specClass))
				throw new InvalidParameterSpecException(strings[8]);
		} catch (ClassNotFoundException e) {
			throw new InvalidParameterSpecException(strings[6]
					+ e.getMessage());
		}
		// A plain DSAParameterSpec is returned whatever subtype was asked for.
		return new DSAParameterSpec(this.p, this.q, this.g);
	}

	protected byte[] engineGetEncoded() throws IOException {

		DerOutputStream outStream = new DerOutputStream();
		DerOutputStream paramsStream = new DerOutputStream();

		paramsStream.putInteger(this.p);
		paramsStream.putInteger(this.q);
		paramsStream.putInteger(this.g);

		// Writes the same SEQUENCE { p, q, g } that engineInit(byte[]) reads, so encoding and
		// decoding round-trip.
		outStream.write(DerValue.tag_Sequence, paramsStream);
		return outStream.toByteArray();
	}

	protected byte[] engineGetEncoded(String format) throws IOException {
		
		// The format name is ignored here too.
		return engineGetEncoded();
	}

	protected String engineToString() {

		return strings[4] + this.p.toString() + strings[3] + this.q.toString()
				+ strings[5] + this.g.toString() + "\n";
	}

	private static final String[] strings = decryptStrings(10, new int[] {0,1,-1,0,0,0,1,7,0,0});;

	// Decodes the XOR-masked message strings
	static String[] decryptStrings(int size, int[] types) {
		String[] strings = new String[size];
		int[] keys = {54,67,28,41,35};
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
			case 3: string = ""; break;
			case 4: string = ""; break;
			case 5: string = ""; break;
			case 6: string =  ""; break;
			case 7: string =  "\134\042jH\015E&\177\134Q_7e\007PF&\177\007ge\002LHQW.y]FD\020lL@"; break;
			case 8: string = ""; break;
			case 9: string = ""; break;
		}
		char[] pa = string.toCharArray();
		for (int i = 0, k = 0, l = pa.length; i < l; i++, k++)
			pa[i] ^= keys[(k < 5) ? k : (k = 0)];
		return new String(pa).intern();
	}
}
