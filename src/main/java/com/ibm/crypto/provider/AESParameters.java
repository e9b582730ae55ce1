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
 * This class implements the parameter set used by the Advanced Encryption Standard (AES) cipher.
 */
final public class AESParameters extends AlgorithmParametersSpi {

	/**
	 * Initialization vector (IV); null until this parameter set is initialized.
	 */
	private byte[] iv = null;

	/* Strings used by this class */
	private static final String[] strings;

	static {
		String[] result = new String[9];
		String[] target = result;
		int index = 0;
		String encoded = "";
		int nextState = -1;
		while (true) {
			int state = nextState;
			char[] chars = encoded.toCharArray();
			int len = chars.length;
			char[] out = chars;
			for (int i = 0; i < (len = len); i++) {
				char[] arr = out;
				int pos = i;
				char ch = arr[pos];
				int key;
				switch (i % 5) {
				case 0:
					key = 60;
					break;
				case 1:
					key = 81;
					break;
				case 2:
					key = 38;
					break;
				case 3:
					key = 33;
					break;
				default:
					key = 94;
					break;
				}
				arr[pos] = (char) (ch ^ key);
			}
			String decoded = new String(out).intern();
			int remaining = len;
			switch (state) {
			case 0:
				target[index] = decoded;
				target = result;
				index = 2;
				encoded = "";
				nextState = 1;
				continue;
			case 1:
				target[index] = decoded;
				target = result;
				index = 3;
				encoded = "V0P@&\0222TX.H>\010R.Y2\010h(l0T@3Y%CS\015L4E";
				nextState = 2;
				continue;
			case 2:
				target[index] = decoded;
				target = result;
				index = 4;
				encoded = "";
				nextState = 3;
				continue;
			case 3:
				target[index] = decoded;
				target = result;
				index = 5;
				encoded = "";
				nextState = 4;
				continue;
			case 4:
				target[index] = decoded;
				target = result;
				index = 6;
				encoded = "";
				nextState = 5;
				continue;
			case 5:
				target[index] = decoded;
				target = result;
				index = 7;
				encoded = "";
				nextState = 6;
				continue;
			case 6:
				target[index] = decoded;
				target = result;
				index = 8;
				encoded = "";
				nextState = 7;
				continue;
			case 7:
				target[index] = decoded;
				strings = result;
				break;
			default:
				target[index] = decoded;
				target = result;
				index = 1;
				encoded = "";
				nextState = 0;
				continue;
			}
			break;
		}
	}

	/**
	 * Initializes this parameter set from the IV in the specified IvParameterSpec.
	 * @param paramSpec The parameter spec of the IV.
	 */
	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec)
			throws InvalidParameterSpecException {

		if (!(paramSpec instanceof IvParameterSpec))
			throw new InvalidParameterSpecException(strings[8]);

		/* The IV must be 16 bytes for AES. */
		byte[] tmp = ((IvParameterSpec) paramSpec).getIV();
		if (tmp.length != 16)
			throw new InvalidParameterSpecException(strings[7]);

		iv = tmp.clone();
	}

	/**
	 * Initializes this parameter set from the IV in the specified Abstract Syntax Notation One (ASN.1)
	 * encoded form.
	 * @param encoded The parameters in the ASN.1 encoded form of the octet string for the IV.
	 */
	@Override
	protected void engineInit(byte[] encoded) throws IOException {
		DerInputStream derStr;
		try {
			derStr = new DerInputStream(encoded);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IOException(e.getMessage());
		}

		/* First decode the IV. */
		byte[] decoded = derStr.getOctetString();

		/* Make sure there are no remaining bytes */
		if (derStr.available() != 0)
			throw new IOException(strings[0]);

		/* The IV must be 16 bytes for AES. */
		if (decoded.length != 16)
			throw new IOException(strings[1]);

		iv = decoded;
	}

	/**
	 * Initializes this parameter set from the IV in the specified Abstract Syntax Notation One (ASN.1) encoded
	 * parameters. Ignores the decoding method.
	 * @param encoded The parameters in the ASN.1 encoded form for the IV.
	 * @param decode_method Parameter encoding technique; ignored.
	 * @exception IOException If there is a problem decoding the parameters. 
	 */
	@Override
	protected void engineInit(byte[] encoded, String decode_method)
			throws IOException {
		engineInit(encoded);
	}

	/**
	 * Returns an IvParameterSpec holding the IV.
	 * @param paramSpec The requested parameter specification class.
	 * @return An IvParameterSpec holding the IV.
	 * @exception InvalidParameterSpecException If the requested class cannot hold an IvParameterSpec.
	 */
	@Override
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
			throws InvalidParameterSpecException {
		try {
			boolean valid = Class.forName(strings[3])
					.isAssignableFrom(paramSpec);
			if (!valid)
				throw new InvalidParameterSpecException(strings[2]);
		} catch (ClassNotFoundException e) {
			throw new InvalidParameterSpecException(strings[4]
					+ e.getMessage());
		}
		return new IvParameterSpec(iv);
	}

	/**
	 * @return The IV in Abstract Syntax Notation One (ASN.1) encoded form of an Octet string. 
	 */
	@Override
	protected byte[] engineGetEncoded() throws IOException {
		DerOutputStream derStr = new DerOutputStream();
		derStr.putOctetString(iv);
		return derStr.toByteArray();
	}

	/**
	 * Returns the Abstract Syntax Notation One (ASN.1) encoded form of the IV.
	 * Ignores the decoding method.
	 * @return The parameters in the ASN.1 encoded form for the IV
	 * @exception IOException If the IV cannot be returned in ASN.1 encoding.
	 */
	@Override
	protected byte[] engineGetEncoded(String decode_method) throws IOException {
		return engineGetEncoded();
	}

	/**
	 * @return A string holding a hex dump of the IV.
	 */
	@Override
	protected String engineToString() {
		String out = strings[5];
		HexDumpEncoder hexDump = new HexDumpEncoder();
		out += hexDump.encodeBuffer(iv);
		out += strings[6];
		return out;
	}
}
