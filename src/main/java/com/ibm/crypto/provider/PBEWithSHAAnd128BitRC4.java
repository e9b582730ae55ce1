/*
 * Builds a password-based cipher that turns a password key plus a salt and an iteration count into
 * a 16-byte RC4 key, then hands all data processing to an internal RC4 engine. Every init path
 * ends in the AlgorithmParameterSpec overload, which fixes the salt and count, derives the key and
 * initializes the RC4 object, so update, final, wrap and unwrap need an init first. The salt and
 * count stay in fields so engineGetParameters can report them for a later decrypt. Message texts
 * come from a table decoded once in a static block.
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

/**
 * Stream-cipher SPI: mode and padding cannot be set, and the block size, output size and IV come
 * straight from the RC4 engine.
 */
public
final class PBEWithSHAAnd128BitRC4 extends CipherSpi {

    // RC4 implementation
    protected RC4 cipher;

    // the salt value
    protected byte[] salt;

    // iteration count
    protected int iterationCount = 10;

    public PBEWithSHAAnd128BitRC4()
    throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Construction fails with SecurityException unless IBMJCE accepts this class, and only
        // then is the RC4 engine created.
        if (!IBMJCE.isClassVerified(getClass()))
            throw new SecurityException(strings[2]);
        cipher = new RC4();
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException(strings[8]);
    }

    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        throw new NoSuchPaddingException(strings[1]);
    }

    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters algParams = null;
        // Before any successful init the salt is still null, so there are no parameters to report
        // and null is returned.
        if (salt == null) {
            return null;
        }
	// Wraps the current salt and iteration count so the decrypt side can rebuild the same key;
	// after an encrypt init without parameters this is 8 random salt bytes and, by default, a
	// count of 10.
	PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
        try {
         algParams = AlgorithmParameters.getInstance(strings[11],
	                                                    strings[15]);
            algParams.init(pbeSpec);
        } catch (NoSuchAlgorithmException nsae) {
   	    // should never happen
 	    throw new RuntimeException(strings[13]);
        } catch (InvalidParameterSpecException ipse) {
	    // should never happen
	    throw new RuntimeException(pbeSpec.getClass()
                                                    + strings[12]);
        } catch (NoSuchProviderException nspe) {
	    // should never happen
	    throw new RuntimeException(strings[14]);
        }
        return algParams;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException {
        // This overload carries no parameters, and decrypting or unwrapping cannot recreate the
        // salt, so those modes are refused before delegating.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
          throw new InvalidKeyException(strings[10]);
        }

        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null,
                                                                random);
        } catch (InvalidAlgorithmParameterException iape) {
            // should never happen
            throw new RuntimeException(iape.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key,
                                      AlgorithmParameterSpec params,
                                      SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Decryption and unwrapping need the PBE parameters
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
          if (params == null) {
            throw new InvalidAlgorithmParameterException(strings[5]);
          }
        } 
        // The key is checked before the salt or count is touched; a null key, or one whose
        // upper-cased algorithm name lacks the expected prefix, is rejected.
        if (key == null || 
                !key.getAlgorithm().toUpperCase().startsWith(strings[4])) {
            throw new InvalidKeyException(strings[7]);
        }
        // generate salt
        if (params == null) {
            // Without parameters, which only encrypt or wrap modes allow, a fresh 8-byte salt is
            // drawn, while iterationCount keeps its current value: 10 unless an earlier init with
            // parameters changed it.
            salt = new byte[8];
            random.nextBytes(salt);
        } else {
            if (!(params instanceof PBEParameterSpec)) {
                throw new InvalidAlgorithmParameterException(strings[6]);
            }
            // With a PBEParameterSpec, both the salt and the count come from the caller, so
            // decryption can reproduce the key used for encryption.
            salt = ((PBEParameterSpec)params).getSalt();
            iterationCount = ((PBEParameterSpec)params).getIterationCount();
        }

        byte[] passwdArray = key.getEncoded();

        // limit to lower ASCII
        char[] passwd = new char[passwdArray.length];
        for (int i = 0; i < passwd.length; i++) {
          // Masking with 0x7F keeps only the low seven bits of each byte, so 0xC1 becomes 'A'
          // (0x41) and every password char falls in 0..127.
          passwd[i] = (char)(passwdArray[i] & 0x007F);
        }
        // The encoded key bytes are zeroed as soon as they have been copied into the char array.
        java.util.Arrays.fill(passwdArray, (byte)0x00); // clean passwordArray
	String hashAlgo = strings[3];

        // Derive a 128 bit RC4 key from the password
        byte[] derivedKey;
        try {
            // Asks for 16 bytes of key-ID material, the 128 bits that engineGetKeySize reports; an
            // unknown hash algorithm surfaces as InvalidKeyException.
            derivedKey = PbeKeyDerivation.deriveKey(PbeKeyDerivation.keyIdByte, 
                                                        hashAlgo, passwd, salt,
                                                        iterationCount, 16);
        } catch (NoSuchAlgorithmException nsae) {
            throw new InvalidKeyException(nsae.toString());
        }

        // The password chars are overwritten once the derived key exists, since only derivedKey is
        // needed from here on.
        java.util.Arrays.fill(passwd, (char) ' '); // clean passwd 

	RC4SecretKey derivedKeyObj = new RC4SecretKey(derivedKey);
        // The RC4 engine is initialized with the derived key in the same mode, and later update
        // and final calls use it directly.
        cipher.engineInit(opmode, derivedKeyObj, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
                                          SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {

	PBEParameterSpec pbeSpec = null;
        // Null parameters pass through as a null spec, so the spec overload's rules for missing
        // parameters still apply.
        if (params != null) {
            try {
		// Parameters that cannot yield a PBEParameterSpec are reported as
		// InvalidAlgorithmParameterException.
		pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
	    } catch (InvalidParameterSpecException ipse) {
		throw new InvalidAlgorithmParameterException(strings[9]);
	    }

        }
	engineInit(opmode, key, pbeSpec, random);
    }

    /**
     * All update and final calls go straight to the RC4 engine set up by engineInit, with no extra
     * buffering here.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
        byte[] output, int outputOffset) throws ShortBufferException  {
        return cipher.engineUpdate(input, inputOffset, inputLen,
                                                        output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                byte[] output, int outOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output,
                                                        outOffset);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // The size is fixed by the 16-byte derivation, whatever key is passed in.
        return 128; // 128 bit
    }

    protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException {
        byte[] result = null;
        byte[] key_enc = key.getEncoded();
        // A key with a missing or empty encoding cannot be wrapped; otherwise its encoded bytes
        // are encrypted in one final call on the current RC4 state.
        if ((key_enc != null) && (key_enc.length != 0)) {
            try {
              result = engineDoFinal(key_enc, 0, key_enc.length);
            } catch (BadPaddingException e) {
            }
        } else {
           throw new InvalidKeyException(strings[0]);
        }
        return result;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String algorithm,
                                int type)
    throws InvalidKeyException, NoSuchAlgorithmException {
        Key result = null;
        byte[] rawBytes;
        try {
            // The whole wrapped blob is decrypted in one call, and padding or block-size errors
            // are reported as InvalidKeyException.
            rawBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        // The raw bytes are rebuilt through ConstructKeys according to the requested key type; any
        // other type value leaves the result null.
        switch (type) {
          case Cipher.SECRET_KEY:
            result = ConstructKeys.createSecretKey(rawBytes,
                        algorithm);
            break;
          case Cipher.PRIVATE_KEY:
            result = ConstructKeys.decodePrivateKey(rawBytes,
                        algorithm);
            break;
          case Cipher.PUBLIC_KEY:
            result = ConstructKeys.decodePublicKey(rawBytes,
                        algorithm);
            break;
        }
        return result;
    }

    private static final String[] strings;

    static {
        // The encoded strings.
        final String[] encStrings = {
            "", "", "", "Yw\004", "Z}\000", "", "", "",
            "", "", "", "Z}\000", "", "", "", "C}\010>8O"
        };

        // The decoded strings.
        final String[] result = new String[encStrings.length];

        // Each entry is decoded in place by XORing its characters with a key that repeats every
        // five positions; for example, position 7 gives 7 % 5 = 2 and so uses 'E'.
        for (int n = 0; n < encStrings.length; n++) {
            char[] chars = encStrings[n].toCharArray();

            // Decode each character with a five-character XOR key.
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] ^= (pos % 5 == 0) ? '\n' :
                              (pos % 5 == 1) ? '?' :
                              (pos % 5 == 2) ? 'E' :
                              (pos % 5 == 3) ? 't' :
                              '{';
            }

            // Each decoded text is interned, and the finished table is assigned to the static
            // field once, before any instance uses it.
            result[n] = new String(chars).intern();
        }

        strings = result;
    }
}
