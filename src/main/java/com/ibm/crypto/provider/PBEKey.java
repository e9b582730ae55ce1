/*
 * Builds a secret key from a password taken from a PBEKeySpec, a PKCS5KeySpec or the bytes of a
 * SecretKeySpec, and stores its characters as 7-bit bytes with the algorithm name passed in. The
 * constructor rejects any character outside printable ASCII and overwrites its char copy.
 * getEncoded returns copies, equals compares key bytes once the algorithm names are accepted, and
 * finalize zeroes the bytes. Messages and names come from the strings table filled in the static
 * block.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class PBEKey implements SecretKey {

	static final long serialVersionUID = 6550714301310581595L;
	private byte key[];
	private String type;
	private static final String strings[];
	static {
		// decode the XOR-obfuscated string table
		String atmp[] = { "0rf", "", "", "", "", "", "", "7gwM", "", "", "" };
		String decoded[] = new String[11];
		for (int i = 0; i < atmp.length; i++) {
			char cs[] = atmp[i].toCharArray();
			for (int l = 0; l < cs.length; l++) {
				cs[l] = (char) (cs[l] ^ (l % 5 != 0 ? l % 5 != 1 ? l % 5 != 2 ? l % 5 != 3 ? 59
						: 117
						: 49
						: 51
						: 98));
			}
			decoded[i] = new String(cs).intern();
		}
		strings = decoded;
	}

	public PBEKey(KeySpec keyspec, String algorithm) throws InvalidKeySpecException {
		if (!(keyspec instanceof PBEKeySpec)
				&& !(keyspec instanceof PKCS5KeySpec)
				&& !(keyspec instanceof SecretKeySpec))
			throw new InvalidKeySpecException(strings[6]);
		char password[] = null;
		if (keyspec instanceof PBEKeySpec)
			password = ((PBEKeySpec) keyspec).getPassword();
		if (keyspec instanceof PKCS5KeySpec)
			password = ((PKCS5KeySpec) keyspec).getPassword();
		if (keyspec instanceof SecretKeySpec) {
			byte encoded[] = ((SecretKeySpec) keyspec).getEncoded();
			String text;
			try {
				// The bytes are decoded with the charset named by strings[7], or with the platform
				// default if that charset is unsupported.
				text = new String(encoded, strings[7]);
			} catch (UnsupportedEncodingException e) {
				text = new String(encoded);
			}
			password = text.toCharArray();
		}
		if (password == null)
			throw new InvalidKeySpecException(strings[5]);
		// Only 0x20 through 0x7E pass, so the 0x7f mask below never changes a value: 'A' (0x41) is
		// stored as 0x41.
		for (int i = 0; i < password.length; i++)
			if (password[i] < ' ' || password[i] > '~')
				throw new InvalidKeySpecException(strings[4]);

		key = new byte[password.length];
		for (int j = 0; j < password.length; j++)
			key[j] = (byte) (password[j] & 0x7f);

		Arrays.fill(password, ' ');
		type = algorithm;
	}

	@Override
	public synchronized byte[] getEncoded() {
		return key.clone();
	}

	@Override
	public String getAlgorithm() {
		return type;
	}

	@Override
	public String getFormat() {
		return strings[0];
	}

	@Override
	public int hashCode() {
		int i = 0;
		// With key {5, 2, 3} the sum is 2*1 + 3*2 = 8, and index 0 adds nothing; lower-casing the
		// algorithm gives names that differ only in case the same hash, since equals compares them
		// ignoring case.
		for (int j = 1; j < key.length; j++)
			i += key[j] * j;

		i ^= getAlgorithm().toLowerCase().hashCode();
		return i;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof SecretKey))
			return false;
		SecretKey secretkey = (SecretKey) obj;
		// The algorithms match if they are equal ignoring case, if the other name upper-cased
		// equals strings[2], or if this type is strings[3] and the other upper-cased name starts
		// with strings[1].
		if (!secretkey.getAlgorithm().equalsIgnoreCase(type)
				&& !secretkey.getAlgorithm().toUpperCase()
						.equals(strings[2])
				&& (!type.equals(strings[3]) || !secretkey.getAlgorithm()
						.toUpperCase().startsWith(strings[1])))
			return false;
		byte encoded[] = secretkey.getEncoded();
		boolean equal = MessageDigest.isEqual(key, encoded);
		// Zeroes the copy returned by the other key once the comparison is done.
		Arrays.fill(encoded, (byte) 0);
		return equal;
	}

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		ObjectInputStream.GetField fields = in.readFields();
		byte encoded[];
		try {
			encoded = (byte[]) fields.get(strings[9], null);
		} catch (IOException e) {
			throw e;
		}
		key = encoded.clone();
		type = (String) fields.get(strings[10], null);
		// A stream with no type field gets the default name strings[8].
		if (type == null)
			type = strings[8];
	}

	@Override
	protected void finalize() {
		if (key != null) {
			Arrays.fill(key, (byte) 0);
			key = null;
		}
	}
}
