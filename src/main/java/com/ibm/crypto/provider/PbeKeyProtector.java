/*
 * Protects private keys and other key objects under a password held as a char array, and recovers
 * them again. encryptKeyMd5 and encryptKeySha derive a key from the password with a random 8-byte
 * salt and a fixed iteration count, encrypt the key's encoded bytes, and return a DER-encoded
 * EncryptedPrivateKeyInfo whose AlgorithmId carries the salt and count. recoverKey reads that
 * structure back, picks a decryption path by the algorithm OID, and rebuilds the key through a
 * KeyFactory. sealKey and unsealKey do the same kind of round trip with javax.crypto.SealedObject.
 * Algorithm, provider and message names come from the static strings table, which is built when
 * the class loads.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This class implements a shared engine used by other Java Key Protector
 * implementations in deriving PBE-like keys from the user-imputed passphrase.
 */
final class PbeKeyProtector {	
	/**
	 * Password every method derives its keys from; the constructor keeps the caller's array itself
	 * rather than a copy, so changes the caller makes to it show up in later calls.
	 */
	private char[] password;
	/**
	 * Big-endian byte form of the password. Only unwrapKeyBytes sets it, and it is non-null only
	 * between that method's conversion step and its clearing step.
	 */
	private byte[] passwordBytes;
	/**
	 * Iteration count written into every PBEParameterSpec this class creates. On decryption the
	 * count is read back from the stored parameters instead, so changing this value leaves older
	 * protected keys readable.
	 */
	private static final int iterationCount = 10000;
	/**
	 * Block size of the XOR keystream in unwrapKeyBytes, and the length of both the leading seed
	 * and the trailing check value in its input layout.
	 */
	private static final int digestLength = 20;
	/**
	 * Provider handed to CipherForKeyProtector by sealKey and unsealKey; the static initializer
	 * sets it from Security.getProvider, which yields null when no provider by that name is
	 * installed.
	 */
	private static Provider provider;
	
	/**
	 * Creates a new PbeKeyProtector instance. Throws an
	 * IllegalArgumentException if the password is null.
	 * 
	 * @param password
	 */
	PbeKeyProtector(char[] password) {
		// The null check is the only validation; an empty array is accepted and gives a
		// zero-length password.
		if (password == null)
			throw new IllegalArgumentException(strings[23]);
		this.password = password;
	}

	/**
	 * Clears the password bytes from memory
	 */
	@Override
	protected void finalize() {
		// unwrapKeyBytes normally zeroes and drops passwordBytes itself; this zeroes it if it is
		// still set when the object is finalized.
		if (passwordBytes != null) {
			Arrays.fill(passwordBytes, (byte) 0);
			passwordBytes = null;
		}
	}

	/**
	 * Encrypts a key using Password-Based Encryption with MD5 and Triple-DES.
	 * The encryption key is derived from the password with a 64 bit random
	 * salt and 10000 iterations. The encrypted key is returned in the form of an
	 * encoded EncryptedPrivateKeyInfo object.
	 * 
	 * @param key
	 * @throws Exception
	 *             Thrown if an error occurred during key encryption.
	 */
	byte[] encryptKeyMd5(PrivateKey key) throws Exception {
		PBEParameterSpec pbeParameterSpec = null;
		javax.crypto.spec.PBEKeySpec pbeKeySpec = null;
		SecureRandom random;
		try {
			// Uses the SecureRandom algorithm named by strings[29] and falls back to the platform
			// default when that algorithm is not available, so salt generation does not fail.
			random = SecureRandom.getInstance(strings[29]);
		} catch (NoSuchAlgorithmException nsae) {
			random = new SecureRandom();
		}
		// A fresh 8-byte (64-bit) salt on each call means encrypting the same key twice gives
		// different output.
		byte[] salt = new byte[8];
		random.nextBytes(salt);
		pbeParameterSpec = new PBEParameterSpec(salt, iterationCount);
		pbeKeySpec = new javax.crypto.spec.PBEKeySpec(password);
		// strings[27] comes from the same literal as strings[6], the key algorithm recoverKey uses
		// on its matching decryption branch.
		PBEKey key_ = new PBEKey(pbeKeySpec, strings[27]);
		Arrays.fill(pbeKeySpec.getPassword(), (char) 0x20);
		pbeKeySpec = null;
		PBEWithMD5AndTripleDESCipher engine = new PBEWithMD5AndTripleDESCipher();
		// The null SecureRandom argument leaves any randomness the engine needs to the engine
		// itself; the salt is already fixed in the spec.
		engine.engineInit(Cipher.ENCRYPT_MODE, key_, pbeParameterSpec, null);
		byte[] encodedKey = key.getEncoded();
		// What gets encrypted is the key's own encoding, which recoverKey later parses as PKCS#8
		// PrivateKeyInfo.
		byte[] encryptedKey = engine.engineDoFinal(encodedKey, 0, encodedKey.length);
		PBEParameters pbeParameters = new PBEParameters();
		// PBEParameters turns the salt and iteration count into the encoded parameter block stored
		// next to the ciphertext; recoverKey decodes this block to rebuild the same spec, so the
		// salt never has to be kept anywhere else.
		pbeParameters.engineInit(pbeParameterSpec);
		// strings[28] comes from the same literal as strings[5], so recoverKey sends output of
		// this method to its PBEWithMD5AndTripleDESCipher branch.
		AlgorithmId pbeAlgorithmId = new AlgorithmId(strings[28], pbeParameters.engineGetEncoded());
		EncryptedPrivateKeyInfo encryptionResult = new EncryptedPrivateKeyInfo(pbeAlgorithmId, encryptedKey);
		DerOutputStream encodedResult = new DerOutputStream();
		encryptionResult.encode(encodedResult);
		// The result is one self-describing DER blob holding the algorithm OID, salt, iteration
		// count and ciphertext.
		return encodedResult.toByteArray();
	}

	/**
	 * Encrypts a key using Password-Based Encryption with SHA and Triple-DES.
	 * The encryption key is derived from the password with a 64 bit random
	 * salt and 10000 iterations. The encrypted key is returned in the form of an
	 * encoded EncryptedPrivateKeyInfo object.
	 * 
	 * @param key
	 * @throws Exception
	 *             Thrown if an error occurred during key encryption.
	 */
	byte[] encryptKeySha(PrivateKey key) throws Exception {
		PBEParameterSpec pbeParameterSpec = null;
		javax.crypto.spec.PBEKeySpec pbeKeySpec = null;
		SecureRandom random;
		try {
			// Same fallback as in encryptKeyMd5; strings[26] comes from the same literal as
			// strings[29].
			random = SecureRandom.getInstance(strings[26]);
		} catch (NoSuchAlgorithmException nsae) {
			random = new SecureRandom();
		}

		byte[] salt = new byte[8];
		random.nextBytes(salt);
		pbeParameterSpec = new PBEParameterSpec(salt, iterationCount);
		pbeKeySpec = new javax.crypto.spec.PBEKeySpec(password);
		// strings[24] comes from the same literal as strings[0], the key algorithm used by
		// recoverKey's PBEWithSHAAnd3KeyTripleDESCipher branch.
		PBEKey key_ = new PBEKey(pbeKeySpec, strings[24]);
		Arrays.fill(pbeKeySpec.getPassword(), (char) 0x20);
		pbeKeySpec = null;
		PBEWithSHAAnd3KeyTripleDESCipher engine = new PBEWithSHAAnd3KeyTripleDESCipher();
		engine.engineInit(Cipher.ENCRYPT_MODE, key_, pbeParameterSpec, null);
		byte[] encodedKey = key.getEncoded();
		byte[] encryptedKey = engine.engineDoFinal(encodedKey, 0, encodedKey.length);
		PBEParameters pbeParameters = new PBEParameters();
		pbeParameters.engineInit(pbeParameterSpec);
		// strings[25] comes from the same literal as strings[7], which routes this output to
		// recoverKey's SHA branch rather than the MD5 one.
		AlgorithmId pbeAlgorithmId = new AlgorithmId(strings[25], pbeParameters.engineGetEncoded());
		EncryptedPrivateKeyInfo encryptionResult = new EncryptedPrivateKeyInfo(pbeAlgorithmId, encryptedKey);
		DerOutputStream encodedResult = new DerOutputStream();
		encryptionResult.encode(encodedResult);
		return encodedResult.toByteArray();
	}

	/**
	 * Decodes keys and returns it from the input EncryptedPrivateKeyInfo
	 * object.
	 * 
	 * @param info
	 *            The EncryptedPrivateKeyInfo ASN.1 object containing the
	 *            protected key.
	 * @return The unprotected key.
	 * @throws UnrecoverableKeyException
	 *             Thrown if the key cannot be recovered (e.g., because of an
	 *             incorrect password).
	 */
	java.security.Key recoverKey(EncryptedPrivateKeyInfo info) throws UnrecoverableKeyException,
			NoSuchAlgorithmException {

		try {
			java.security.Key key = null;
			byte[] encryptedKey = null;
			byte[] pkcs8EncodedKey = null;
			// The OID in dotted string form selects one of three decryption paths; any other OID
			// is rejected.
			String algorithmID = info.getAlgorithmId().getOID().toString();

			// This branch has no salt or parameters; the whole encrypted data goes to
			// unwrapKeyBytes, which expects the seed, body and check layout and checks the
			// password itself.
			if (algorithmID.equals(strings[4])) {
				encryptedKey = info.getEncryptedData();
				pkcs8EncodedKey = unwrapKeyBytes(encryptedKey);
			} else if (algorithmID.equals(strings[5])) {
				// Rebuilds the salt and iteration count that the encrypt methods stored in the
				// AlgorithmId parameters.
				PBEParameters pbeParameters = new PBEParameters();
				pbeParameters.engineInit(info.getAlgorithmId().getParameters());
				// The parameter spec class is loaded by the name in strings[2]; a
				// ClassNotFoundException here becomes UnrecoverableKeyException further down.
				PBEParameterSpec spec = (PBEParameterSpec)pbeParameters.engineGetParameterSpec(Class.forName(strings[2]));
				javax.crypto.spec.PBEKeySpec pbeKeySpec = null;
				pbeKeySpec = new javax.crypto.spec.PBEKeySpec(password);
				key = new PBEKey(pbeKeySpec, strings[6]);
				Arrays.fill(pbeKeySpec.getPassword(), (char) 0x20);
				pbeKeySpec = null;
				PBEWithMD5AndTripleDESCipher engine = new PBEWithMD5AndTripleDESCipher();
				engine.engineInit(Cipher.DECRYPT_MODE, key, spec, null);
				// With a wrong password the decryption usually fails on padding, and the
				// BadPaddingException that results is turned into UnrecoverableKeyException below.
				pkcs8EncodedKey = engine.engineDoFinal(info.getEncryptedData(), 0, info.getEncryptedData().length);
			} else if (algorithmID.equals(strings[7])) {
				PBEParameters pbeParameters = new PBEParameters();
				pbeParameters.engineInit(info.getAlgorithmId().getParameters());
				PBEParameterSpec spec = (PBEParameterSpec)pbeParameters.engineGetParameterSpec(Class.forName(strings[1]));
				javax.crypto.spec.PBEKeySpec pbeKeySpec = null;
				pbeKeySpec = new javax.crypto.spec.PBEKeySpec(password);
				key = new PBEKey(pbeKeySpec, strings[0]); 
				Arrays.fill(pbeKeySpec.getPassword(), (char) 0x20);
				pbeKeySpec = null;
				PBEWithSHAAnd3KeyTripleDESCipher engine = new PBEWithSHAAnd3KeyTripleDESCipher();
				engine.engineInit(Cipher.DECRYPT_MODE, key, spec, null);
				pkcs8EncodedKey = engine.engineDoFinal(info.getEncryptedData(), 0, info.getEncryptedData().length);
			} else {
				// An unrecognised protection algorithm is reported as unrecoverable rather than as
				// a missing algorithm.
				throw new UnrecoverableKeyException(strings[3]);
			}

			// Parsing the decrypted bytes as PrivateKeyInfo yields the key's own algorithm OID; if
			// a wrong password still gave valid padding, the bytes are normally not valid DER, and
			// the IOException that results is mapped below.
			PrivateKeyInfo pki = new PrivateKeyInfo(pkcs8EncodedKey);

			KeyFactory factory = null;
			// The key algorithm's OID string is passed as the algorithm name to
			// KeyFactory.getInstance.
			String algorithm = pki.getAlgorithmId().getOID().toString();
			try {
				// The provider named by strings[9] is tried first, then strings[8]. A missing
				// first provider is a hard RuntimeException, while a first provider that lacks the
				// algorithm leads to the second.
				factory = KeyFactory.getInstance(algorithm, strings[9]);
			} catch (NoSuchProviderException e) {
				throw new RuntimeException(e.getMessage());
			} catch (NoSuchAlgorithmException nsae) {
				try {
					factory = KeyFactory.getInstance(algorithm, strings[8]);
				} catch (NoSuchProviderException nspe) {
					// If the second provider is not installed, the first lookup's
					// NoSuchAlgorithmException is rethrown, so the caller sees the algorithm
					// failure rather than the provider one.
					throw nsae;
				}
			}

			// The KeyFactory is given the full decrypted PKCS#8 encoding; PrivateKeyInfo above is
			// used only to learn the algorithm.
			return factory.generatePrivate(new PKCS8EncodedKeySpec(pkcs8EncodedKey));
		} catch (IOException ioe) {
			// Every checked failure from decoding, cipher setup, decryption or key building is
			// turned into UnrecoverableKeyException with the original message.
			// NoSuchAlgorithmException is not in this list and reaches the caller unchanged.
			throw new UnrecoverableKeyException(ioe.getMessage());
		} catch (ClassNotFoundException cnfe) {
			throw new UnrecoverableKeyException(cnfe.getMessage());
		} catch (NoSuchPaddingException nspe) {
			throw new UnrecoverableKeyException(nspe.getMessage());
		} catch (IllegalBlockSizeException ibse) {
			throw new UnrecoverableKeyException(ibse.getMessage());
		} catch (InvalidParameterException ipe) {
			throw new UnrecoverableKeyException(ipe.getMessage());
		} catch (InvalidAlgorithmParameterException iape) {
			throw new UnrecoverableKeyException(iape.getMessage());
		} catch (InvalidParameterSpecException ipse) {
			throw new UnrecoverableKeyException(ipse.getMessage());
		} catch (InvalidKeyException ike) {
			throw new UnrecoverableKeyException(ike.getMessage());
		} catch (InvalidKeySpecException ikse) {
			throw new UnrecoverableKeyException(ikse.getMessage());
		} catch (BadPaddingException bpe) {
			throw new UnrecoverableKeyException(bpe.getMessage());
		}
	}

	/**
	 * Unwraps a private key protected with a digest-based XOR scheme.
	 * @param encryptedKeyInfo
	 * <pre>
	 *   20 bytes  initial digest input
	 *   n bytes   protected private key, length equal to plain key length
	 *   20 bytes  check digest of password and plain key
	 * </pre>
	 */
   byte[] unwrapKeyBytes(byte[] encryptedKeyInfo)
            throws UnrecoverableKeyException, NoSuchAlgorithmException {

        // get the digest
        MessageDigest digest = null;

        try {
        	// The digest lookup uses the same fallback as recoverKey: provider strings[18] first,
        	// where a missing provider is a RuntimeException, then algorithm strings[14] from
        	// provider strings[17].
        	digest = MessageDigest.getInstance(strings[15], strings[18]);
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(nspe.getMessage());
        } catch (NoSuchAlgorithmException nsae) {
            try {
            	digest = MessageDigest.getInstance(strings[14],
                   		strings[17]);
			} catch (NoSuchProviderException nsp) {
				// Only a missing second provider is changed into NoSuchAlgorithmException here; a
				// missing algorithm at the second provider propagates through the throws clause.
				throw new NoSuchAlgorithmException(strings[13]);
			}
        }

        // The first 20 bytes serve as the starting digest input. The input must hold at least 40
        // bytes, 20 for this seed and 20 for the trailing check.
        byte[] keyDigest = new byte[digestLength];
        System.arraycopy(encryptedKeyInfo, 0, keyDigest, 0, digestLength);

        // get total number of round
        int encrKeyLen = encryptedKeyInfo.length - digestLength - digestLength;
        // rounds is the body length divided by 20, rounded up. For an 85-byte input, encrKeyLen =
        // 85 - 20 - 20 = 45, 45 / 20 = 2 with remainder 5, so rounds = 3. A 40-byte input gives a
        // zero-length body and zero rounds.
        int rounds = encrKeyLen / digestLength;
		if (encrKeyLen % digestLength != 0) {
			rounds++;
		}

        // actual encrypted key
        byte[] encrKey = new byte[encrKeyLen];
        System.arraycopy(encryptedKeyInfo, digestLength, encrKey, 0, encrKeyLen);

        // the result byte array, same length as encrKey
        byte[] xorKey = new byte[encrKey.length];

        // iv is first 20 bytes for the first round; for the later round, iv is
        // previous 20 bytes xorKey.
        byte[] iv = keyDigest;

        // convert password from char[] to byte[]
        passwordBytes = new byte[password.length * 2];
        int i = 0;
        int j = 0;
        // Each char becomes two bytes, high byte first, so 'A' (0x0041) gives 0x00, 0x41 and the
        // password gives twice its length in bytes; the check digest below depends on this exact
        // byte form.
        for (i = 0; i < password.length; i++) {
            passwordBytes[j++] = (byte) (password[i] >> 8);
            passwordBytes[j++] = (byte) (password[i]);
        }

        int xorOffset = 0;
        // Each round hashes passwordBytes followed by the previous output, starting from the
        // stored seed, and that result is both the next round's input and the next 20 keystream
        // bytes, so the rounds form a chain that must run in order.
        for (i = 0; i < rounds; i++) {

            // get xor bytes for this round
            digest.update(passwordBytes);

            digest.update(iv);
			iv = digest.digest();

            // Resetting after each digest keeps the next round from hashing on top of leftover
            // input.
            digest.reset();

			// calc copy length, normally digestLength except end of xorKey.
			if (i < rounds - 1) {
				// Full rounds copy all 20 digest bytes.
				System.arraycopy(iv, 0, xorKey, xorOffset, iv.length);
			} else {
				// The last round copies only what is left. With the 45-byte body from the example,
				// rounds 0 and 1 fill offsets 0 to 39 and round 2 copies 45 - 40 = 5 bytes.
				System.arraycopy(iv, 0, xorKey, xorOffset, xorKey.length - xorOffset);
			}

			xorOffset += digestLength;
        }

        // do the xor now
        byte[] out = new byte[encrKey.length];
        // XOR with the keystream recovers the plain key bytes; the body and keystream have the
        // same length, so every byte is covered.
        for (int l = 0; l < out.length; l++) {
            out[l] = (byte) (encrKey[l] ^ xorKey[l]);
        }

        // check the digest
        digest.update(passwordBytes);

        // clear the password bytes as soon as they are no longer needed
        Arrays.fill(passwordBytes, (byte) 0);
		passwordBytes = null;

        // The check value is the digest of passwordBytes followed by the recovered key, so it
        // fails both for a wrong password and for a damaged body.
        digest.update(out);
		byte[] tmpDigest = digest.digest();

        digest.reset();

        // The computed digest is compared with the bytes that follow the body, starting at offset
        // 20 + encrKeyLen; the first mismatch throws, so a wrong password never returns bytes.
        for (int k = 0; k < tmpDigest.length; k++) {
            if (tmpDigest[k] != encryptedKeyInfo[digestLength + encrKeyLen + k]) {
                throw new UnrecoverableKeyException(strings[16]);
            }
        }

        return out;
    }

	/**
	 * Seals a Key Object.
	 * @return javax.crypto.SealedObject object
	 */
	SealedObject sealKey(java.security.Key key) throws Exception {
		PBEParameterSpec pbeParameterSpec = null;
		javax.crypto.spec.PBEKeySpec pbeKeySpec = null;
		SecureRandom random;
		try {
			// SecureRandom fallback as in the encrypt methods; strings[21] comes from the same
			// literal as strings[29].
			random = SecureRandom.getInstance(strings[21]);
		} catch (NoSuchAlgorithmException nsae) {
			random = new SecureRandom();
		}
		byte[] salt = new byte[8];
		random.nextBytes(salt);
		pbeParameterSpec = new PBEParameterSpec(salt, iterationCount);
		pbeKeySpec = new javax.crypto.spec.PBEKeySpec(password);
		PBEKey key_ = new PBEKey(pbeKeySpec, strings[20]);
		Arrays.fill(pbeKeySpec.getPassword(), (char) 0x20);
		pbeKeySpec = null;

		PBEWithMD5AndTripleDESCipher engine = new PBEWithMD5AndTripleDESCipher();
		// CipherForKeyProtector wraps the engine in a Cipher object, which is the form the
		// SealedObject constructor needs; it is given the static provider, which may be null.
		Cipher cipher = new CipherForKeyProtector(engine, provider, strings[19]);
		cipher.init(Cipher.ENCRYPT_MODE, key_, pbeParameterSpec);
		try {
			// SealedObject serializes the key and encrypts it with the initialized cipher, so the
			// salt and count set above have to reach the sealed data through that cipher.
			return new javax.crypto.SealedObject(key, cipher);
		} catch (java.io.NotSerializableException nse) {
			// Only a non-serializable key is turned into UnrecoverableKeyException; every other
			// failure leaves through the throws Exception clause.
			throw new UnrecoverableKeyException(strings[22]);
		}
	}

	/**
	 * Unseals a Key Object.
	 * @return a java.security.Key object
	 */
	java.security.Key unsealKey(javax.crypto.SealedObject sealedKey)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			javax.crypto.spec.PBEKeySpec pbeKeySpec = null;
			pbeKeySpec = new javax.crypto.spec.PBEKeySpec(password);
			// The derived key uses the same algorithm literal that sealKey passes as strings[20].
			PBEKey key_ = new PBEKey(pbeKeySpec, strings[12]);
			Arrays.fill(pbeKeySpec.getPassword(), (char) 0x20);
			pbeKeySpec = null;
			SealedObjectForKeyProtector sp = null;
			// A plain SealedObject is wrapped so its stored parameters can be read; an existing
			// SealedObjectForKeyProtector is used as it is.
			if (!(sealedKey instanceof SealedObjectForKeyProtector)) {
				sp = new SealedObjectForKeyProtector(sealedKey);
			} else {
				sp = (SealedObjectForKeyProtector)sealedKey;
			}
			// The salt and iteration count come from the sealed data, not from this class, so
			// iterationCount does not apply on this path.
			AlgorithmParameters params = sp.decodeParameters();

			// Sealed data without parameters cannot be decrypted with a password-derived key, so
			// it is rejected before any cipher is set up.
			if (params == null) {
				throw new UnrecoverableKeyException(strings[10]);
			}

			PBEWithMD5AndTripleDESCipher engine = new PBEWithMD5AndTripleDESCipher();
			Cipher cipher = new CipherForKeyProtector(engine, provider, strings[11]);
			// Decryption has to use the same engine type that sealKey used.
			cipher.init(Cipher.DECRYPT_MODE, key_, params);
			// A wrong password usually surfaces as BadPaddingException or IOException, both mapped
			// to UnrecoverableKeyException below. If the unsealed object is not a Key, the cast
			// throws ClassCastException, which is not caught here.
			return (java.security.Key) sp.getObject(cipher);
		} catch (java.io.IOException ioe) {
			throw new UnrecoverableKeyException(ioe.getMessage());
		} catch (ClassNotFoundException cnfe) {
			throw new UnrecoverableKeyException(cnfe.getMessage());
		} catch (InvalidKeyException ike) {
			throw new UnrecoverableKeyException(ike.getMessage());
		} catch (InvalidKeySpecException ikse) {
			throw new UnrecoverableKeyException(ikse.getMessage());
		} catch (NoSuchPaddingException nspe) {
			throw new UnrecoverableKeyException(nspe.getMessage());
		} catch (IllegalBlockSizeException ibse) {
			throw new UnrecoverableKeyException(ibse.getMessage());
		} catch (InvalidAlgorithmParameterException iape) {
			throw new UnrecoverableKeyException(iape.getMessage());
		} catch (BadPaddingException bpe) {
			throw new UnrecoverableKeyException(bpe.getMessage());
		}
	}
	private static final String[] strings;
    static {
        // Fills the 30-entry table that every method indexes. Each entry is produced by XOR-ing
        // each character of a literal with a key picked by its position and then interned. Several
        // entries come from the same literal, so they hold equal strings.
        String[] strings_ = new String [30];
        String[] dest = strings_;
        char[] extract = "\020xJ\002<4R\134\035\024q{a1\021\005ij10".toCharArray();
        int loop = extract.length;
        for (int i=0; i<loop; i++) {
            // The key repeats every five positions as 64, 58, 15, 85, 85. For example, the
            // character at position 7 has 7 % 5 = 2 and is XOR-ed with 15.
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        String strs = new String(extract);
        dest[0]=strs.intern();
        extract = "*[y4-nY},%4U!&%%Y!\005\027\005jn'4-_{0'\023Jj6".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[1]=strs.intern();
        extract = "*[y4-nY},%4U!&%%Y!\005\027\005jn'4-_{0'\023Jj6".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[2]=strs.intern();
        extract = "".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[3]=strs.intern();
        extract = "q\024<{cn\013!a{q\024;g{r\024>b{q\024>".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[4]=strs.intern();
        extract = "q\024<{cn\013!a{q\024;g{r\024>l{q".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[5]=strs.intern();
        extract = "\020xJ\002<4RB\021`\001Tk\001')Jc0\021\005i".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[6]=strs.intern();
        extract = "q\024={mt\012!dds\017;l{q\024>g{q\024<".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[7]=strs.intern();
        extract = "\023oA".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[8]=strs.intern();
        extract = "\011xB\037\026\005".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[9]=strs.intern();
        extract = "".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[10]=strs.intern();
        extract = "\020xJ\002<4RB\021`\001Tk\001')Jc0\021\005i".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[11]=strs.intern();
        extract = "\020xJ\002<4RB\021`\001Tk\001')Jc0\021\005i".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[12]=strs.intern();
        extract = "".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[13]=strs.intern();
        extract = "\023rNxd".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[14]=strs.intern();
        extract = "\023rN".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[15]=strs.intern();
        extract = "".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[16]=strs.intern();
        extract = "\023oA".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[17]=strs.intern();
        extract = "\011xB\037\026\005".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[18]=strs.intern();
        extract = "\020xJ\002<4RB\021`\001Tk\001')Jc0\021\005i".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[19]=strs.intern();
        extract = "\020xJ\002<4RB\021`\001Tk\001')Jc0\021\005i".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[20]=strs.intern();
        extract = "\023rNd\005\022tH".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[21]=strs.intern();
        extract = "".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[22]=strs.intern();
        extract = "".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[23]=strs.intern();
        extract = "\020xJ\002<4R\134\035\024q{a1\021\005ij10".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[24]=strs.intern();
        extract = "q\024={mt\012!dds\017;l{q\024>g{q\024<".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[25]=strs.intern();
        extract = "\023rNd\005\022tH".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[26]=strs.intern();
        extract = "\020xJ\002<4RB\021`\001Tk\001')Jc0\021\005i".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[27]=strs.intern();
        extract = "q\024<{cn\013!a{q\024;g{r\024>l{q".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[28]=strs.intern();
        extract = "\023rNd\005\022tH".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        dest[29]=strs.intern();
        // The table is published only after all 30 entries are filled.
        strings = strings_;
        extract = "\011xB\037\026\005".toCharArray();
        loop = extract.length;
        for (int i=0; i<loop; i++) {
            extract[i] = (char)(extract[i] ^ ((i%5==0) ? 64 : (i%5==1) ? 58 : (i%5==2) ? 15 : (i%5==3) ? 85 : 85));
        }
        strs = new String(extract);
        // A further literal, built the same way but not stored in the table, names the provider
        // that sealKey and unsealKey pass to CipherForKeyProtector; it comes from the same literal
        // as strings[9] and strings[18].
        provider = Security.getProvider(strs.intern());
    }
}
