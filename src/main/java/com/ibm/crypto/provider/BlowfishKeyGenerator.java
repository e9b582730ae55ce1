/*
 * Produces random secret keys under the JCE KeyGeneratorSpi contract, and construction fails
 * unless IBMJCE verifies the class. Calling init is optional: it sets the randomness source and
 * can change the key size. engineGenerateKey fills keySize random bytes and wraps them in a
 * SecretKeySpec. Without init, keys are 16 bytes and a SecureRandom is created on the first
 * generation, while init with a parameter spec always throws.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class BlowfishKeyGenerator extends KeyGeneratorSpi {

    private java.security.SecureRandom     random  = null;
    /**
     * Key length in bytes; it stays 16 unless engineInit(int, SecureRandom) accepts another size.
     */
    private int keySize = 16;
	private static final String[] strings;

    public BlowfishKeyGenerator()
    {
      if(!IBMJCE.isClassVerified(getClass()))
        throw new SecurityException (strings[1]);
    }

	protected void engineInit(java.security.SecureRandom random){
		this.random = random;
    }

	protected void engineInit(AlgorithmParameterSpec params,
							  java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException (strings[0]);
    }

	protected void engineInit(int bits, java.security.SecureRandom random)
    {try {
		// Sizes must be multiples of 8 from 32 to 448 bits: 128 gives keySize 16, while 100 or 512
		// throws.
		if (bits % 8 == 0 && bits >= 32 && bits <= 448) {
			keySize = bits / 8;
			// This also replaces random, so passing null here leads to the lazily created default
			// at generation time.
			engineInit(random);
		} else {
          throw new InvalidParameterException (strings[4]);
	   	}}
      catch(SecurityException p) {
        throw p;
      }
    }

	protected SecretKey engineGenerateKey()
    {try {
		// The source is created lazily, first by a named algorithm and then by the platform
		// default if that algorithm is unavailable, and the instance is kept for later calls.
		if (random == null) {
			try {
				random = java.security.SecureRandom.getInstance(strings[3]);
			} catch (NoSuchAlgorithmException e){
			  random = new java.security.SecureRandom();
			}
		}

		byte[] raw = new byte[keySize];

		random.nextBytes(raw);
		return new SecretKeySpec(raw, strings[2]);
	}
    catch(SecurityException p) {
       throw p;
     }
    }

	static {
		// Decode the string table.
    	String[] s = new String[5];
    	// Decodes each entry by XORing its chars with a five-value key that cycles by position.
    	for (int j = 0; j < s.length; j++) {
    		char[] c = new String[] {"", "", "p\015$s0[\022#", "a)\0125\006`/\014", ""}[j].toCharArray();
    		for (int m = 0; m < c.length; m++) {
    			int x;
    			switch (m % 5) {
    			case 0:
    				x = 50;
    				break;
    			case 1:
    				x = 97;
    				break;
    			case 2:
    				x = 75;
    				break;
    			case 3:
    				x = 4;
    				break;
    			default:
    				x = 86;
    				break;
    			}
    			c[m] = (char) (c[m] ^ x);
    		}
    		s[j] = new String(c).intern();
    	}
    	strings = s;
    }
}
