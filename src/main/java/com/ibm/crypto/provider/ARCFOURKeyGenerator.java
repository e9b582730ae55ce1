package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class generates ARCFOUR symmetric keys.
 */
final public class ARCFOURKeyGenerator extends KeyGeneratorSpi {
    
	/**
	 * Key generator used to generate random symmetric keys. 
	 */
    private RC4KeyGenerator2 generator;
	private static final String[] strings;

	static {
		String[] result = new String[3];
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
					key = 42;
					break;
				case 1:
					key = 121;
					break;
				case 2:
					key = 124;
					break;
				case 3:
					key = 64;
					break;
				default:
					key = 124;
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
				strings = result;
				break;
			default:
				target[index] = decoded;
				target = result;
				index = 1;
				encoded = "k+?\0063\177+";
				nextState = 0;
				continue;
			}
			break;
		}
	}

    /**
     * Constructs a ARCFOUR generator.
     */
    public ARCFOURKeyGenerator() {
        super();
        if (!IBMJCE.isClassVerified(getClass()))
            throw new SecurityException(strings[0]);
        generator = new RC4KeyGenerator2(strings[1]);
    }

    /**
     * Initializes this generator to generate keys using the designated sources of randomness.
     * @param source The source of randomness for this generator.
     */
    @Override
	protected void engineInit(java.security.SecureRandom source) {
        generator.setRandom(source);
    }


    @Override
	protected void engineInit(AlgorithmParameterSpec parms, java.security.SecureRandom source) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(strings[2]);
    }

    /**
     * Initializes this key generator for a certain size of key.
     * @param keysize The size (in bits) of the key to be generated.
     */
    @Override
	protected void engineInit(int keysize, java.security.SecureRandom source) {
        generator.initialize(keysize, source);
    }

    /**
     * Generates the desired symmetric key.
     * @return An ARCFOUR key the length which was previously specified
     */
    @Override
	protected SecretKey engineGenerateKey() {
        return generator.generateKey();
    }
}
