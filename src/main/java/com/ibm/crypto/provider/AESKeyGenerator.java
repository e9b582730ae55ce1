package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class generates Advanced Encryption Standard (AES)
 * symmetric keys.
 */
final public class AESKeyGenerator extends KeyGeneratorSpi {

    /** Source of random numbers */
    private java.security.SecureRandom random = null;

    /** Size of each key in bytes. */
    private int keyByteLength  = 16;  
	private static final String[] strings;
    
	static {
		String[] result = new String[4];
		String[] target = result;
		int index = 0;
		String encoded = "a/.g\016`)(";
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
					key = 50;
					break;
				case 1:
					key = 103;
					break;
				case 2:
					key = 111;
					break;
				case 3:
					key = 86;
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
				encoded = "";
				nextState = 2;
				continue;
			case 2:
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
     * Constructs a Advanced Encryption Standard (AES) generator
     * with a default key length of 128 bits. 
     */
    public AESKeyGenerator() {
        if (!IBMJCE.isClassVerified(getClass()))
            throw new SecurityException(strings[2]);
    }

    /**
     * Initializes this generator to generate keys using the
     * designated sources of randomness.
     * @param source The source of randomness for this generator.
     */
    @Override
	protected void engineInit(java.security.SecureRandom source) {
        random = source;
    }

    /**
     * Algorithm specific parameters are not supported.
     * @param parms Algorithm specific parameters
     * @param source The source of randomness for this generator.
     * @exception InvalidAlgorithmParameterException Always thrown. 
     */
    @Override
	protected void engineInit(AlgorithmParameterSpec parms, java.security.SecureRandom source) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(strings[1]);
    }

    /**
     * Initializes this key generator for a certain size of key.
     * @param keysize The size (in bits) of the key to be generated.
     */
    @Override
	protected void engineInit(int keysize, java.security.SecureRandom source) {
        if ( (keysize % 8 != 0) || !KeySizes.isValidKeyLength(keysize/8) ) {
           throw new InvalidParameterException(strings[3]);
        }
        keyByteLength = keysize/8;
        engineInit(source);
    }

    /**
     * Generates the desired symmetric key.
     * @return An Advanced Encryption Standard (AES) key of the length previously specified
     */
    @Override
	protected SecretKey engineGenerateKey() {
		if (random == null)
			try {
				random = java.security.SecureRandom
						.getInstance(strings[0]);
			} catch (NoSuchAlgorithmException e) {
				random = new java.security.SecureRandom();
			}
		byte[] encoding = new byte[keyByteLength];
		random.nextBytes(encoding);
		try {
			return new AESSecretKey(encoding);
		} catch (InvalidKeyException e) {
			return null;
		}
    }
}
