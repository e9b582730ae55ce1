/*
 * Implements a password-based cipher that turns a PBE key into a short RC4 key and then hands all
 * data processing to an RC4 instance. Initialization is the central step: it fixes the salt and
 * iteration count (from supplied parameters, or a fresh random salt), cuts each password byte to
 * seven bits, derives the RC4 key through PbeKeyDerivation, and keys the shared rc4 delegate.
 * Update, final, wrap and unwrap calls all pass through rc4, so they depend on an earlier
 * engineInit. Mode and padding cannot be changed.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd40BitRC4 extends CipherSpi {

    /**
     * Delegate that does all data processing; it is created in the constructor and keyed only by
     * engineInit.
     */
    protected RC4 rc4;
    /**
     * Salt from the last engineInit; it stays null until then, which makes engineGetParameters
     * return null.
     */
    protected byte[] salt;
    /**
     * Used as is when engineInit runs without parameters; replaced by the spec's count when a spec
     * is given.
     */
    protected int iterationCount = 10;
    private static final String[] STRINGS;

    static {
	// Each entry is turned into its runtime form by decode once, when the class loads, and is
	// later looked up by index.
	String[] encoded = {
	    "[\033'", "", "", "", "B\033/N\002N", "", "", "",
	    "", "", "", "", "", "[\033'", "", "X\021#"
	};
	STRINGS = new String[encoded.length];
	for (int n = 0; n < encoded.length; n++) {
	    STRINGS[n] = decode(encoded[n]);
	}
    }

    // reverses the XOR applied to the string constants
    private static String decode(String s) {
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    // The mask cycles with the character position, so the same character gets different masks
	    // at different places; for example, position 7 gives 7 % 5 = 2 and mask 98.
	    switch (i % 5) {
	    case 0:
		mask = 11;
		break;
	    case 1:
		mask = 89;
		break;
	    case 2:
		mask = 98;
		break;
	    case 3:
		mask = 4;
		break;
	    default:
		mask = 65;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	// Interning makes equal decoded strings share one instance.
	return new String(chars).intern();
    }

    public PBEWithSHAAnd40BitRC4()
    throws NoSuchAlgorithmException, NoSuchPaddingException {
	// Construction fails with SecurityException when the provider's class check rejects this
	// class.
	if (!IBMJCE.isClassVerified(this.getClass())) {
	    throw new SecurityException (STRINGS[5]);
	}

	rc4=new RC4();
    }

    // no support for setting the mode
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
	throw new NoSuchAlgorithmException (STRINGS[10]);
    }

    // no support for setting the padding scheme
    protected void engineSetPadding(String padding)
	throws NoSuchPaddingException
    {
	throw new NoSuchPaddingException(STRINGS[9]);
    }

    /**
     * Block size, output size and IV all come unchanged from the RC4 delegate.
     */
    protected int engineGetBlockSize() {
	return rc4.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
	return rc4.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
	return rc4.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {

	// There are no parameters to report until some engineInit has set a salt.
	if (salt == null) {
	    return null;
	}

	PBEParameterSpec params=
	    new PBEParameterSpec (salt, iterationCount);
	try {
	    // Builds parameters that carry the current salt and iteration count through a provider
	    // lookup; each checked failure becomes a RuntimeException, since this method declares
	    // none.
	    AlgorithmParameters ap=AlgorithmParameters.getInstance
		(STRINGS[0], STRINGS[4]);
	    ap.init (params);	    
	    return ap;
	} catch (NoSuchAlgorithmException nsae) {
	    throw new RuntimeException (STRINGS[2]);
	} catch (InvalidParameterSpecException ipse) {
	    throw new RuntimeException (params.getClass() + STRINGS[3]);
	} catch (NoSuchProviderException nspe) {
	    throw new RuntimeException (STRINGS[1]);
	}
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
	throws InvalidKeyException {
	// Without parameters a new random salt would be drawn, which could not match the salt used to
	// encrypt, so decrypt and unwrap modes are refused here.
	if ((opmode==Cipher.DECRYPT_MODE) || (opmode==Cipher.UNWRAP_MODE)) {
	    throw new InvalidKeyException (STRINGS[7]);
	}

	try {
	    // The null spec makes the four-argument version draw a random 8-byte salt; its parameter
	    // exception cannot be rethrown here, so it is wrapped unchecked.
	    engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
	} catch (InvalidAlgorithmParameterException e) {
	    throw new RuntimeException (e.getMessage());
	}
    }

    protected void engineInit(int opmode, Key key,
			    AlgorithmParameterSpec params,
			    SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {

	// Decryption needs the encryptor's salt and count, so a missing spec is rejected in these
	// modes.
	if ((opmode==Cipher.DECRYPT_MODE || opmode==Cipher.UNWRAP_MODE) && params==null) {
	    throw new InvalidAlgorithmParameterException
		(STRINGS[12]);
	}

	try {
	    // The algorithm is matched by prefix after upper-casing; a null key short-circuits before
	    // getAlgorithm is called.
	    if (key==null || !key.getAlgorithm().toUpperCase().startsWith(STRINGS[13])) {
		throw new InvalidKeyException (STRINGS[14]);
	    }

	    if (params==null) {
		// With no spec, random must be non-null or nextBytes throws NullPointerException;
		// iterationCount keeps whatever value it already holds (10 unless an earlier init set
		// another).
		salt=new byte[8];
		random.nextBytes(salt);   // random salt
	    } else {
		if (!(params instanceof PBEParameterSpec)) {
		    throw new InvalidAlgorithmParameterException(STRINGS[11]);
		}

		salt = ((PBEParameterSpec)params).getSalt();
		iterationCount = ((PBEParameterSpec)params).getIterationCount();
	    }

	    // only the low 7 bits of each password byte are used
	    byte passwdArray[] = key.getEncoded();
	    // Example: encoded byte 0xC1 becomes char 0x41, so passwords that differ only in the top
	    // bit of a byte derive the same key.
	    char[] passwd = new char[passwdArray.length];
	    for (int i=0; i<passwd.length; i++) {
		passwd[i] = (char)(passwdArray[i] & 0x7f);
	    }
	    // Both password copies are overwritten once they are no longer needed: the byte form right
	    // after conversion, the char form right after derivation.
	    Arrays.fill(passwdArray, (byte)0);
	    // Derives the key bytes from the 7-bit password, salt and iteration count; they are
	    // wrapped as an RC4SecretKey below.
	    byte[] newkey=PbeKeyDerivation.deriveKey(PbeKeyDerivation.keyIdByte,
				    STRINGS[15],
				    passwd,
				    salt,
				    iterationCount,
				    5);
	    Arrays.fill(passwd, ' ');
	    Key rc4key=new RC4SecretKey(newkey);

	    // no algorrithm spec needed for RC4
	    rc4.engineInit(opmode, rc4key, random);
	} catch (NoSuchAlgorithmException nsae) {
	    // Algorithm lookup failures during derivation surface as InvalidKeyException, keeping to
	    // this method's declared exceptions.
	    throw new InvalidKeyException (nsae.toString());
	}
    }

    protected void engineInit(int opmode, Key key,
			    AlgorithmParameters params,
			    SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
	// Null AlgorithmParameters pass through as a null spec, so the same mode rules as the spec
	// version apply.
	PBEParameterSpec pbeSpec=null;
	if (params!=null) {
	    try {
		// Parameters that cannot yield a PBEParameterSpec are rejected as invalid.
		pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
	    } catch (InvalidParameterSpecException ipse) {
	        throw new InvalidAlgorithmParameterException
			(STRINGS[6]);
	    }
	}
	engineInit (opmode, key, pbeSpec, random);	
    }

    /**
     * Data calls go straight to rc4, so they rely on engineInit having keyed it.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
	return rc4.engineUpdate(input, inputOffset, inputLen);
    }
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			       byte[] output, int outputOffset)
	throws ShortBufferException {
	return rc4.engineUpdate(input, inputOffset, inputLen,
				output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
	throws IllegalBlockSizeException, BadPaddingException {
	return rc4.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			       byte[] output, int outputOffset)
	throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
	return rc4.engineDoFinal(input, inputOffset, inputLen,
				 output, outputOffset);
    }

    // hard coded 40 bits for RC4 cipher
    protected int engineGetKeySize(Key key)
	throws InvalidKeyException {
	// Returns 40 whatever key is passed.
	return 40;
    }

    protected byte[] engineWrap(Key key)
	throws IllegalBlockSizeException, InvalidKeyException {
	byte[] result = null;

	try {
            // Wrapping encrypts the key's encoding with the current RC4 state through
            // engineDoFinal; an absent or empty encoding is rejected first.
            byte[] encodedKey=key.getEncoded();
	    if (encodedKey==null || encodedKey.length==0) {
		throw new InvalidKeyException (STRINGS[8]);
            }
	    result=engineDoFinal (encodedKey, 0, encodedKey.length);
	} catch (BadPaddingException bpe) {
	}
        return result;
    }

    protected Key engineUnwrap(byte[] wrappedKey,
			       String algorithm,
			       int type)
	throws InvalidKeyException, NoSuchAlgorithmException {

	Key result=null;
	byte[] encoding;

	try {
	    // Padding and block-size errors from decryption are reported as InvalidKeyException
	    // without a message.
	    encoding = engineDoFinal (wrappedKey, 0, wrappedKey.length);
	} catch (BadPaddingException bpe) {
	    throw new InvalidKeyException();
	} catch (IllegalBlockSizeException ibse) {
            throw new InvalidKeyException();
	}

	// The recovered bytes are rebuilt by ConstructKeys according to type; a type outside the three
	// Cipher key constants leaves the result null.
	switch (type) {
	case Cipher.PUBLIC_KEY:
	    result = ConstructKeys.decodePublicKey (encoding, algorithm);
	    break;
	case Cipher.PRIVATE_KEY:
	    result = ConstructKeys.decodePrivateKey (encoding, algorithm);
	    break;
	case Cipher.SECRET_KEY:
	    result = ConstructKeys.createSecretKey (encoding, algorithm);
	    break;
	}

	return result;
    }
}
