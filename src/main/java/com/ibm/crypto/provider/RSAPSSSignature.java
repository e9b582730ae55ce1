package com.ibm.crypto.provider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

/**
 * RSASSA-PSS signature implementation. Signs with an RSA private key and
 * verifies with an RSA public key, using the PSS encoding with an MGF1 mask
 * generation function.
 * 
 * @see RSAPadding
 */
public class RSAPSSSignature extends SignatureSpi {
	
	PSSParameterSpec params = PSSParameterSpec.DEFAULT;

	// bit length of the RSA modulus
	double modulusBits = 0;
	
	// length of the encoded message in bytes
	private int emLen;

	// RSA modulus bits minus one
	private double emBits;

	// message digest
	private MessageDigest digest;

	// digest used by the mask generation function
	private MessageDigest mgfDigest;

	// true if there is no data in the digest
	private boolean digestEmpty;

	protected java.security.SecureRandom secureRandom;

	// padding algorithm
	private RSAPadding padding;

	// public key, set by engineInitVerify()
	private java.security.interfaces.RSAPublicKey publicKey;

	// private key, set by engineInitSign()
	private java.security.interfaces.RSAPrivateKey privateKey;

	// not public
	RSAPSSSignature(PSSParameterSpec spec) {
		try
		{
			this.engineSetParameter(spec);
		}
		catch(InvalidAlgorithmParameterException e) {
			throw new ProviderException(e);
		}
	}

	public RSAPSSSignature() 
	{		
		this(new PSSParameterSpec(strings[2], strings[1], MGF1ParameterSpec.SHA1,
				20, PSSParameterSpec.TRAILER_FIELD_BC));
	}

	/**
	 * Initializes this signature for verification with a public key.
	 * 
	 * @param key
	 *            the key.
	 */
	@Override
	protected void engineInitVerify(PublicKey key)
			throws InvalidKeyException {
		java.security.interfaces.RSAPublicKey rsaKey = (java.security.interfaces.RSAPublicKey) RSAKeyFactory
				.toRSAKey(key);
		this.privateKey = null;
		this.publicKey = rsaKey;
		secureRandom = JCAUtil.getSecureRandom();
		modulusBits = rsaKey.getModulus().bitLength();
		emBits = modulusBits - 1;
		emLen = (int) Math.ceil(emBits / 8);
		initPadding(rsaKey, secureRandom);
	}

	/**
	 * Initializes this signature for signing with a private key and the
	 * default source of randomness.
	 * 
	 * @param key
	 *            the key.
	 */
	@Override
	protected void engineInitSign(PrivateKey key)
			throws InvalidKeyException {
		this.secureRandom = JCAUtil.getSecureRandom();
		engineInitSign(key, secureRandom);
	}

	/**
	 * Initializes this signature for signing with a private key and a source
	 * of randomness.
	 * 
	 * @param key
	 *            the key.
	 * @param random
	 *            the source of randomness.
	 */
	@Override
	protected void engineInitSign(PrivateKey key, java.security.SecureRandom random)
			throws InvalidKeyException {

		java.security.interfaces.RSAPrivateKey rsaKey = (java.security.interfaces.RSAPrivateKey)
				RSAKeyFactory.toRSAKey(key);
		modulusBits = rsaKey.getModulus().bitLength();
		emBits = modulusBits - 1;
		emLen = (int) Math.ceil(emBits / 8);
		this.privateKey = rsaKey;
		this.publicKey = null;
		// the salt in encodeSignature() is drawn from secureRandom
		secureRandom = (random != null) ? random : JCAUtil.getSecureRandom();
		// initialize for signing
		initPadding(rsaKey, random);
	}

	private void initPadding(RSAKey rsaKey, java.security.SecureRandom random) throws InvalidKeyException {
		int k = RSACore.getByteLength(rsaKey);
		try {
			padding = RSAPadding.getInstance(RSAPadding.PAD_PSS, k, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage());
		}
		resetDigest();
	}

	private void resetDigest() {
		digest.reset();
		digestEmpty = true;
	}

	private byte[] finishDigest() {
		digestEmpty = true;
		return digest.digest();
	}

	/**
	 * Updates the data to be signed or verified.
	 * 
	 */
	@Override
	protected void engineUpdate(byte in) throws SignatureException {
		digest.update(in);
		digestEmpty = false;		
	}

	/**
	 * Updates the data to be signed or verified.
	 * 
	 */
	@Override
	protected void engineUpdate(byte[] input, int offset, int len) throws SignatureException
	{
		digest.update(input, offset, len);
		digestEmpty = false;
	}

	/**
	 * Updates the data to be signed or verified.
	 */
	@Override
	protected void engineUpdate(ByteBuffer  input) 
	{
		digest.update(input);
		digestEmpty = false;
	}

	/**
	 * Signs the digested data: PSS-encodes the digest and applies the RSA
	 * private key operation.
	 * 
	 */
	@Override
	protected byte[] engineSign() throws SignatureException {
		
		byte[] digestBytes = finishDigest();
		try {
			byte[] paddedDigestBytes = encodeSignature(digestBytes);
			byte[] resultBytes = RSACore.rsa(paddedDigestBytes, privateKey);
				
			return resultBytes;
		} catch (GeneralSecurityException e) {
			throw new SignatureException(strings[0], e);
		}
	}

	/**
	 * Verifies the signature against the digested data using the public key.
	 * 
	 */
	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		byte[] digestBytes = finishDigest();

		// RSA Modulus size

		if (sigBytes.length != RSACore.getByteLength(publicKey))
			throw new SignatureException(strings[7] + sigBytes.length
					+ strings[4] + RSACore.getByteLength(publicKey));
		
		int modulusSizeInBytes = (int)(modulusBits+7)/8;

		if (sigBytes.length != modulusSizeInBytes)
			throw new SignatureException(strings[6] + sigBytes.length
					+ strings[8] 
			        + RSACore.getByteLength(publicKey));
		
		try {
			byte[] encodedBytes = RSACore.rsa(sigBytes, publicKey);
			
			byte[] recoveredDigest = padding.unpad(encodedBytes);
			
			if (recoveredDigest.length > emLen) return false;
			
			// left-pad with zeros up to the encoded message length
			if (recoveredDigest.length < emLen)
			{
				byte[] temp = new byte[emLen];
				System.arraycopy(recoveredDigest, 0, temp, emLen - recoveredDigest.length, recoveredDigest.length);
				recoveredDigest = temp;
			}
			
			return decodeSignature(recoveredDigest, digestBytes);
			
		} catch (BadPaddingException e) {
			return false;
		} catch (InvalidKeyException e) {
			return false;
		} catch (InvalidAlgorithmParameterException e) {
			return false;
		} catch (IOException e) {
			throw new SignatureException(strings[5], e);
		}
	}

	/**
	 * Builds the PSS encoded message of <code>emLen</code> bytes for the
	 * given message digest.
	 * 
	 * @param msg
	 *            digest bytes
	 * @return encoded message
	 * @throws InvalidKeyException
	 *             if the mask generation digest algorithm is not available
	 * @throws InvalidAlgorithmParameterException
	 *             if the mask generation function is not supported
	 * @throws BadPaddingException
	 *             if computing the mask fails
	 */
	public byte[] encodeSignature(byte[] msg)
			throws InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException
	{
		if (emLen < msg.length + params.getSaltLength() + 2)
			throw new SecurityException(strings[25]);
		
		// 1. Allocate the salt
		byte[] salt = new byte[params.getSaltLength()];
		
		// 2. Use our secure random instance
		secureRandom.nextBytes(salt);
		
		// 3. zero pad
		byte[] padZero8 = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		
		// 4. Build M' = zero pad || digest || salt
		byte[] mPrime = new byte[padZero8.length + msg.length + salt.length];
		
		System.arraycopy(msg, 0, mPrime, padZero8.length, msg.length);
		System.arraycopy(salt, 0, mPrime, padZero8.length + msg.length, salt.length);
		
		// 5. Calculate hash value H of M'
		digest.reset();
		digest.update(mPrime);
		byte[] H = digest.digest();
		
		// 6. Calculate PS
		// Detect length of PS
		int PSLength = emLen - H.length - salt.length - 2;
		
		// Allocate PS
		byte[] PS = new byte[PSLength];
		
		int i = 0; // index of next store
		
		// Zero pads
		for (; i < PSLength; i++)
			PS[i] = 0x00;
		
		// 7. Allocate DB = PS || 0x01 || salt
		byte[] db = new byte[emLen - H.length - 1];
		
		// Store PS if it exists
		if (PSLength > 0)
			System.arraycopy(PS, 0, db, 0, PS.length);
		
		// Append 0x01
		db[i++] = 0x01;
		
		System.arraycopy(salt, 0, db, i, salt.length);
		
		// 8. Generate mask
		byte[] dbMask = mgf1(H, db.length);
		
		// 9. Xor
		byte[] maskedDb = new byte[db.length];
		i = 0;
		for (byte ch : dbMask)
			maskedDb[i] = (byte) (ch ^ db[i++]);
		
		// 10. Number of leftmost bits to clear
		i = 8 * emLen - (int) emBits;
		
		// 11. Clear the leftmost bits
		if (i > 0)
			maskedDb[0] &= (0xFF >>> i);
		
		// 12. Construct output
		byte[] em = new byte[emLen];
		System.arraycopy(maskedDb, 0, em, 0, maskedDb.length);
		System.arraycopy(H, 0, em, maskedDb.length, H.length);
		// Add BC
		em[maskedDb.length + H.length] = (byte) 0xbc;
		
		return em;
	}

	/**
	 * Checks the PSS encoded message <code>msg</code> against the message
	 * digest <code>hash</code>.
	 * 
	 * @param msg
	 *            encoded message
	 * @param hash
	 *            expected message digest
	 * @return true if hashes are equal, false otherwise
	 * 
	 * @throws SignatureException
	 *             if decoding fails
	 */
	public boolean decodeSignature(byte[] msg, byte[] hash)
			throws IOException, SignatureException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException
	{
		if (emLen < hash.length + 2 + params.getSaltLength()) {
			throw new SecurityException(strings[11]);
		}
		
		if (msg[emLen - 1] != (byte) 0xbc) 
		{
			return false;
		}

		// 1.Extract maskedDb and H
		byte[] maskedDb = Arrays.copyOfRange(msg, 0, emLen - hash.length - 1);
		byte[] H = Arrays.copyOfRange(msg, maskedDb.length, emLen - 1);

		// 2. check that the leftmost bits of the masked DB are zero
		int m0 = 8 - (8 * emLen - (int) emBits);

		if (m0 > 0) {
			byte b1 = (byte) (0xFF << m0);
			if ((maskedDb[0] & b1) != 0) {
				throw new SignatureException(strings[10]);
			}
		}

		// 3. Generate db mask
		 
		byte[] mask = mgf1(H, emLen - H.length - 1);

		// 4. XOR to obtain DB
		int i = 0;
		byte[] db = new byte[mask.length];
		for (byte ch : mask)
			db[i] = (byte) (ch ^ maskedDb[i++]);

		// 5. Number of leftmost bits to clear
		i = 8 * emLen - (int) emBits;

		// 6. Clear the leftmost bits
		if (i > 0)
			db[0] &= (0xFF >>> i);

		// 7. Verify that PS consists of zeros
		i = emLen - H.length - params.getSaltLength() - 2;
		
		if (i > 0) {
			for (int j = 0; j < i; j++) {
				if (db[j] != 0x00)
					return false;
			}
		}

		// 8. Verify '01'
		if (db[i++] != 0x01) {
			return false;
		}

		byte[] salt = Arrays.copyOfRange(db, i, db.length);
		
		byte[] padZero8 = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		byte[] mPrime = new byte[padZero8.length + hash.length + salt.length];

		System.arraycopy(padZero8, 0, mPrime, 0, padZero8.length);
		System.arraycopy(hash, 0, mPrime, padZero8.length, hash.length);
		System.arraycopy(salt, 0, mPrime, padZero8.length + hash.length, salt.length);

		digest.reset();
		digest.update(mPrime);

		return MessageDigest.isEqual(H, digest.digest());

	}

	/**
	 * Sets a parameter for this signature. Not supported.
	 * 
	 */
	@Override
	@Deprecated
	protected void engineSetParameter(String param, Object value)
			throws InvalidParameterException {
		throw new UnsupportedOperationException(strings[24]);
	}

	/**
	 * Gets a parameter for this signature. Not supported.
	 * 
	 */
	@Override
	@Deprecated
	protected Object engineGetParameter(String param)
			throws InvalidParameterException {
		throw new UnsupportedOperationException(strings[3]);
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException
	{
		if (!(params instanceof PSSParameterSpec)) {
			throw new InvalidAlgorithmParameterException();
		}
		this.params = (PSSParameterSpec) params;
		try {
			digest = MessageDigest.getInstance(this.params.getDigestAlgorithm());
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidAlgorithmParameterException(e);
		}
		digestEmpty = true;
	}

	private byte[] mgf1(byte[] mgfSeed, int maskLen)
			throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException
	{
		String mgfDigestAlgorithm = params.getDigestAlgorithm();
		String mgfAlgorithm = params.getMGFAlgorithm();
		if (!mgfAlgorithm.equalsIgnoreCase(strings[16])) {
			throw new InvalidAlgorithmParameterException(strings[15]
					+ mgfAlgorithm);
		}
		String mgfDigestName;
		if (params.getMGFParameters() == null) {
			mgfDigestName = mgfDigestAlgorithm;
		} else {
			MGF1ParameterSpec spec = (MGF1ParameterSpec) params.getMGFParameters();
			mgfDigestName = spec.getDigestAlgorithm();
		}

		try {
			mgfDigest = MessageDigest.getInstance(mgfDigestName);
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidKeyException(strings[14]
					+ mgfDigestAlgorithm + strings[17], e);
		}
		// output mask
		byte[] T = new byte[maskLen];
		// N = hash length, k = number of hash blocks needed
		int N = mgfDigest.getDigestLength();
		int k = maskLen / N;
		if (maskLen % N > 0) {
			k++;
		}
		byte[] C = new byte[4];
		// D = hash output of one block
		byte[] D = new byte[N];

		for (int i = 0; i < k; i++) {
			// Convert the counter i to an octet string C.
			C[0] = (byte) (i >>> 24);
			C[1] = (byte) (i >>> 16);
			C[2] = (byte) (i >>> 8);
			C[3] = (byte) (i);
			mgfDigest.update(mgfSeed, 0, mgfSeed.length);
			mgfDigest.update(C);
			try {
				mgfDigest.digest(D, 0, D.length);
			} catch (DigestException t) {
				throw new BadPaddingException(t.toString());
			}

			// Append D
			for (int j = 0; j < D.length; j++) {
				if (((i * N) + j) >= maskLen) {
					break;
				}
				T[i * N + j] = D[j];
			}
		}
		return T;
	}

	@SuppressWarnings("null")
	@Override
	protected AlgorithmParameters engineGetParameters()
			throws InvalidParameterException
	{
		if (this.params == null) {
			return null;
		}
		
		AlgorithmParameters result = null;
		
		try {
			result = AlgorithmParameters.getInstance(strings[19],
					strings[23]);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new RuntimeException(strings[21]
					+ e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(strings[22]);
		}
		try {
			result.init(this.params);
		} catch (InvalidParameterSpecException e) {
			e.printStackTrace();
			throw new RuntimeException(strings[20]
					+ e.getMessage());
		}

		return result;
	}
	
	String toHex(byte[] bytes)
	{
		String HEX = strings[18];
		 final StringBuffer sb = new StringBuffer();
		    for ( int i = 0; i < bytes.length; i++ )
		    {
		      int c = bytes[i] & 0xFF;
		      sb.append( HEX.charAt( c >> 4 )).append(HEX.charAt( c & 0x0F ));
		    }
		    return sb.toString();
	}
	
	// All NLS strings used by this class
	private static final String[] strings;
	static {
		String[] s = new String[26];
		String s0 = "";
		int index = -1;
		for (;;) {
			char[] ca = s0.toCharArray();
			int i = ca.length;
			int c = 0;
			while (i > c) {
				int j = c;
				char c0 = ca[j];
				char c1;
				switch (c % 5) {
				case 0:
					c1 = 'M';
					break;
				case 1:
					c1 = 'o';
					break;
				case 2:
					c1 = '>';
					break;
				case 3:
					c1 = '%';
					break;
				default:
					c1 = 30;
					break;
				}
				ca[j] = (char) (c0 ^ c1);
				c++;
			}
			String s2 = (new String(ca)).intern();
			c = i;
			s0 = s2;
			switch (index) {
			// create string objects and cache them
			default:
				s[0] = s0;
				s0 = "\000(x\024";
				index = 0;
				continue;
			case 0:
				s[1] = s0;
				s0 = "\036'\177\010/";
				index = 1;
				continue;
			case 1:
				s[2] = s0;
				s0 = "";
				index = 2;
				continue;
			case 2:
				s[3] = s0;
				s0 = "";
				index = 3;
				continue;
			case 3:
				s[4] = s0;
				s0 = "";
				index = 4;
				continue;
			case 4:
				s[5] = s0;
				s0 = "";
				index = 5;
				continue;
			case 5:
				s[6] = s0;
				s0 = "";
				index = 6;
				continue;
			case 6:
				s[7] = s0;
				s0 = "";
				index = 7;
				continue;
			case 7:
				s[8] = s0;
				s0 = "";
				index = 8;
				continue;
			case 8:
				s[9] = s0;
				s0 = "";
				index = 9;
				continue;
			case 9:
				s[10] = s0;
				s0 = "";
				index = 10;
				continue;
			case 10:
				s[11] = s0;
				s0 = "";
				index = 11;
				continue;
			case 11:
				s[12] = s0;
				s0 = "";
				index = 12;
				continue;
			case 12:
				s[13] = s0;
				s0 = "";
				index = 13;
				continue;
			case 13:
				s[14] = s0;
				s0 = "";
				index = 14;
				continue;
			case 14:
				s[15] = s0;
				s0 = "\000(x\024";
				index = 15;
				continue;
			case 15:
				s[16] = s0;
				s0 = "";
				index = 16;
				continue;
			case 16:
				s[17] = s0;
				s0 = "";
				index = 17;
				continue;
			case 17:
				s[18] = s0;
				s0 = "\037<\177vM\014BnvM";
				index = 18;
				continue;
			case 18:
				s[19] = s0;
				s0 = "";
				index = 19;
				continue;
			case 19:
				s[20] = s0;
				s0 = "";
				index = 20;
				continue;
			case 20:
				s[21] = s0;
				s0 = "";
				index = 21;
				continue;
			case 21:
				s[22] = s0;
				s0 = "\036\032Pwm,<WBp";
				index = 22;
				continue;
			case 22:
				s[23] = s0;
				s0 = "";
				index = 23;
				continue;
			case 23:
				s[24] = s0;
				s0 = "";
				index = 24;
				continue;
			case 24:
				s[25] = s0;
				break;
			}
			break;
		}
		strings = s;
	}
}
