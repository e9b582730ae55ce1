package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * ARCFOUR is a symmetric stream cipher with variable length of keys.
 */
final public class ARCFOUR extends CipherSpi {

	/** Current state of substitution table. */
	private int state[];

	/** The substitution table as the key set it, restored after each final call. */
	private int initialState[];

	/** Counters for the two tables. */
	private short i;
	private short j;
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
					key = 46;
					break;
				case 1:
					key = 9;
					break;
				case 2:
					key = 23;
					break;
				case 3:
					key = 79;
					break;
				default:
					key = 84;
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
				encoded = "";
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
				encoded = "o[T\011\033{[";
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
	 * Constructs an ARCFOUR object.
	 */
	public ARCFOUR() {
		if (!IBMJCE.isClassVerified(getClass()))
			throw new SecurityException(strings[8]);
	}

	/**
	 * There is no mode for ARCFOUR implementation.
	 */
	@Override
	public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (mode != null)
			throw new NoSuchAlgorithmException(strings[1]);
	}

	/**
	 * There is no padding for ARCFOUR implementation.
	 */
	@Override
	public void engineSetPadding(String padding) throws NoSuchPaddingException {
		throw new NoSuchPaddingException(strings[0]);
	}

	/**
	 * ARCFOUR implementation takes no block. 
	 */
	@Override
	protected int engineGetBlockSize() {
		return 0;
	}

	/**
	 * An estimate of the output buffer for the current operation.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		return inputLen;
	}

	/**
	 * ARCFOUR implementation takes no initialization vector (IV).
	 */
	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	/**
	 * ARCFOUR implementation takes no parameters.
	 */
	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	/**
	 * Initializes ARCFOUR with a key and a source of randomness.
	 */
	@Override
	protected void engineInit(int opmode, Key key,
			java.security.SecureRandom random) throws InvalidKeyException {
		byte[] keyVector;
		if (key == null)
			throw new InvalidKeyException(strings[5]);
		if (!key.getAlgorithm().equals(strings[6]))
			throw new InvalidKeyException(strings[7]);

		byte[] keyBytes = key.getEncoded();
		keyVector = new byte[256];
		int keyLen = keyBytes.length;
		state = new int[256];

		for (short i = 0; i < 256; i++) {
			state[i] = i;
			keyVector[i] = keyBytes[i % keyLen];
		}

		short j = 0;
		for (short i = 0; i < 256; i++) {
			j = (short) mod((j + state[i] + keyVector[i]), 256);
			swap(state, i, j);
		}
		this.i = this.j = 0;
		initialState = state.clone();
	}

	/**
     * Intializes ARCFOUR with a key, algorithm parameters and a source of randomness.
	 * @param opmode
	 * @param key The key to be used.
	 * @param paramSpec The algorithm parameters to be used.
	 * @param random An initialization source of randomness.
	 */
	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec paramSpec, java.security.SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {

		/* Algorithm parameters don't apply to ARCFOUR, call standard engineInit. */
		engineInit(opmode, key, random);
	}

	/**
	 * Intializes ARCFOUR with a key, algorithm parameters and a source of randomness.
	 * @param opmode
	 * @param key The key to be used.
	 * @param param The algorithm parameters to be used.
	 * @param random An initialization source of randomness.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters param,
			java.security.SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {

		/* Algorithm parameters don't apply to ARCFOUR, call standard engineInit. */
		engineInit(opmode, key, random);
	}

	/**
	 * Returns bytes from an in buffer processed according to the current opmode.
	 * @param input The input data buffer from which input data will be obtained.
	 * @param inOffset The initial position in the input buffer where bytes processed and placed in the output buffer.
	 * @param inLen The length in bytes of the data to be processed, in the input buffer.
	 */
	@Override
	protected byte[] engineUpdate(byte[] input, int inOffset, int inLen) {
		byte[] output = new byte[inLen];
		try {
			engineUpdate(input, inOffset, inLen, output, 0);
		} catch (ShortBufferException sbe) {
		} // shouldn't happen
		return output;
	}

	/**
	 * Processes the input buffer into the given output buffer.
	 * @param input The input data buffer from which input data will be obtained.
	 * @param inOffset The initial position in the input buffer where bytes processed and placed in the output buffer.
	 * @param inLen The length in bytes of the data to be processed, in the input buffer.
	 * @param output The destination buffer for the output data.
	 * @param outOffset The initial position for starting the data output.
	 */
	@Override
	protected int engineUpdate(byte[] input, int inOffset, int inLen,
			byte[] output, int outOffset) throws ShortBufferException {
		if (inLen > (output.length - outOffset))
			throw new ShortBufferException(strings[2]);

		process(input, inOffset, inLen, output, outOffset);
		return inLen;
	}

	/**
	 * Finishes the encryption or decryption of ARCFOUR.
	 * @param input The data buffer.
	 * @param inOffset The offset in input where the input starts.
	 * @param inLen The input length.
	 */
	@Override
	protected byte[] engineDoFinal(byte[] input, int inOffset, int inLen)
			throws IllegalBlockSizeException, BadPaddingException {
		byte[] output = null;
		try {
			output = new byte[inLen];
			engineDoFinal(input, inOffset, inLen, output, 0);
		} catch (ShortBufferException e) {
		} // shouldn't happen
		return output;
	}

	/**
	 * Finishes the encryption or decryption operation.
	 * @param input The input buffer.
	 * @param inOffset The offset in input where the input starts.
	 * @param inLen The input length.
	 * @param output The buffer for the result.
	 * @param outOffset The offset in output where the result is stored.
	 */
	@Override
	protected int engineDoFinal(byte[] input, int inOffset, int inLen,
			byte[] output, int outOffset) throws IllegalBlockSizeException,
			ShortBufferException, BadPaddingException {
		if (input == null) {
			input = new byte[0];
		}
		if ((output.length - outOffset) < inLen)
			throw new ShortBufferException(strings[3]);
		process(input, inOffset, inLen, output, outOffset);

		state = initialState.clone();
		i = 0;
		j = 0;
		return inLen;
	}

	private void process(byte[] input, int inOffset, int inLen, byte[] output,
			int outOffset) {
		// If input and output overlap in the same buffer, work on a temp copy
		byte[] tmpbuf = null;
		if (input == output
				&& ((inOffset == outOffset)
						|| ((inOffset < outOffset) && (outOffset < inOffset
								+ inLen)) || ((inOffset > outOffset) && (inOffset < outOffset
						+ engineGetOutputSize(inLen))))) {
			tmpbuf = new byte[inLen];
			System.arraycopy(input, inOffset, tmpbuf, 0, inLen);
			input = tmpbuf; // use temp buf as input
			inOffset = 0; // start at 0 on the temp buf
		}

		for (int k = 0; k < inLen; k++) {
			i = (short) ((i + 1) % 256);
			j = (short) ((j + state[i]) % 256);
			swap(state, i, j);
			output[outOffset + k] = (byte) (input[inOffset + k] ^ state[(short) ((state[i] + state[j]) % 256)]);
		}

		if (tmpbuf != null) {
			/* Cleaning temp buffer */
			Arrays.fill(tmpbuf, (byte) 0);
		}
	}

	private int mod(int a, int b) {
		if (a < 0) {
			return (a % b) + b;
		}
		return a % b;
	}

	private void swap(int a[], int i, int j) {
		int buf;
		buf = a[i];
		a[i] = a[j];
		a[j] = buf;
	}

	/**
	 * Returns the length of the keys, in bits, for a given key.
	 * @param key The key.
	 */
	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		return key.getEncoded().length * 8;
	}

	/**
	 * Returns key wrapped.
	 * @param key The key to be wrapped.
	 */
	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		try {
			byte[] encKey = key.getEncoded();
			if (encKey == null || encKey.length == 0)
				throw new InvalidKeyException(strings[4]);
			return engineDoFinal(encKey, 0, encKey.length);
		} catch (BadPaddingException bpe) {
			return null;
		}
	}

	/**
	 * Returns key unwrapped.
	 * @param wrappedKey The key to be unwrapped.
	 * @param wrappedKeyAlgorithm The algorithm associated with the wrapped key.
	 * @param wrappedKeyType The type of the wrapped key (public, private or secret).
	 * @exception InvalidKeyException 
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		Key result = null;
		byte[] encKey;
		try {
			encKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}

		switch (wrappedKeyType) {
		case Cipher.PUBLIC_KEY:
			result = ConstructKeys.decodePublicKey(encKey,
					wrappedKeyAlgorithm);
			break;

		case Cipher.PRIVATE_KEY:
			result = ConstructKeys.decodePrivateKey(encKey,
					wrappedKeyAlgorithm);
			break;

		case Cipher.SECRET_KEY:
			result = ConstructKeys.createSecretKey(encKey,
					wrappedKeyAlgorithm);
			break;
		}

		return result;
	}
}
