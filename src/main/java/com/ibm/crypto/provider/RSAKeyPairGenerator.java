/*
 * Generates RSA key pairs whose private half carries CRT components, for the KeyPairGeneratorSpi
 * API. Each of the three initialize methods requires a modulus size that is a multiple of 8 and
 * passes RSAKeyFactory.checkKeyLengths, then sets the size, public exponent and randomness source.
 * generateKeyPair reads those fields, supplying a randomness source and F4 if none was set.
 * Messages and the randomness algorithm name come by index from the strings table built when the
 * class loads.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

public final class RSAKeyPairGenerator extends KeyPairGeneratorSpi {

    // the public exponent
    private BigInteger publicExponent;

    // the modulus size in bits
    private int keySize = 2048;

    // the random
    java.security.SecureRandom
	random = null;

    public RSAKeyPairGenerator() {
    }

    @Override
    public void initialize(AlgorithmParameterSpec spec, java.security.SecureRandom random) 
    throws InvalidAlgorithmParameterException {
    	// Only RSAKeyGenParameterSpec is accepted. The exponent and random fields are assigned
    	// before any check, so a spec rejected below still replaces them, while keySize changes
    	// only after the length check passes.
    	if (!(spec instanceof RSAKeyGenParameterSpec)) {
	    throw new InvalidAlgorithmParameterException(strings[2]);
	}
	RSAKeyGenParameterSpec rsaSpec = (RSAKeyGenParameterSpec) spec;
	int keysize = rsaSpec.getKeysize();
	publicExponent = rsaSpec.getPublicExponent();
	this.random = random;

	// check key size 
	if (keysize%8 != 0) {
	    throw new InvalidAlgorithmParameterException(strings[3]);
	}

	try {
	    RSAKeyFactory.checkKeyLengths(keysize, publicExponent, RSAKeyFactory.MIN_MODLEN, RSAKeyFactory.MAX_MODLEN);
	} catch (InvalidKeyException e) {
	    throw new InvalidAlgorithmParameterException(strings[1],e);
	}

	keySize = keysize;

	if (publicExponent==null) {
	    publicExponent = RSAKeyGenParameterSpec.F4;
	} else {
	    // The exponent must be at least F0 and odd: 65537 passes, while 4 fails testBit(0). An
	    // exponent with more bits than the modulus size is also rejected.
	    if (publicExponent.compareTo(RSAKeyGenParameterSpec.F0) < 0 || !publicExponent.testBit(0)) {
		throw new InvalidAlgorithmParameterException(strings[4]);
	    }
	    if (publicExponent.bitLength() > keysize) {
		throw new InvalidAlgorithmParameterException(strings[0]);
	    }	        
	}
    }

    @Override
    public void initialize(int keysize, java.security.SecureRandom random) {
	// check key size 
	if (keysize%8 != 0) {
	    throw new InvalidParameterException(strings[8]);
	}

	try {
	    // This overload always uses F4, so the length check runs against F4, and no field changes
	    // unless both checks pass.
	    RSAKeyFactory.checkKeyLengths(keysize, RSAKeyGenParameterSpec.F4, RSAKeyFactory.MIN_MODLEN, RSAKeyFactory.MAX_MODLEN);
	} catch (InvalidKeyException e) {
 	    throw new InvalidParameterException(e.getMessage());
	}

	this.keySize = keysize;
	this.random = random;
	this.publicExponent = RSAKeyGenParameterSpec.F4;
    }

    public void initialize(int keysize) {
	// check key size 
	if (keysize%8 != 0) {
	    throw new InvalidParameterException(strings[7]);
	}
	// Unlike the two-argument form, keySize is stored before the length check, so a rejected size
	// still replaces it.
	this.keySize = keysize;
	try {
	    // The named algorithm from the table is preferred; if it is unavailable the default
	    // SecureRandom is used.
	    this.random = java.security.SecureRandom.getInstance(strings[6]);
	} catch (NoSuchAlgorithmException e) {
	    this.random = new java.security.SecureRandom();
	}
	this.publicExponent = RSAKeyGenParameterSpec.F4;
	try {
	    RSAKeyFactory.checkKeyLengths(this.keySize, publicExponent, RSAKeyFactory.MIN_MODLEN, RSAKeyFactory.MAX_MODLEN);
	} catch (InvalidKeyException e) {
	    throw new InvalidParameterException(strings[5]);
	}
    }


    @Override
    public KeyPair generateKeyPair() {

	// A generator used without any initialize call gets its randomness here, with the same
	// named-algorithm-then-default fallback.
	if (random == null) {
	    try {
		random = java.security.SecureRandom.getInstance(strings[9]);
	    } catch (NoSuchAlgorithmException e) { }
	    if (random==null) {
		random = new java.security.SecureRandom();
	    }
	}

	// fall back to F4 when no public exponent was set
	BigInteger publicExp = (this.publicExponent != null ? this.publicExponent : RSAKeyGenParameterSpec.F4);

	// generate two random primes of (keySize / 2) length 
	while (true) {
	    // Each prime has keySize/2 bits and is prime with probability at least 1 - 2^-10. For
	    // keySize 2048 both are 1024-bit numbers whose product has 2047 or 2048 bits, and a
	    // 2047-bit product is discarded below.
	    BigInteger primeP = new BigInteger(keySize / 2, 10, random);	
	    BigInteger primeQ = new BigInteger(keySize / 2, 10, random);	
	    BigInteger modulus = primeP.multiply(primeQ);

	    if (modulus.bitLength() != keySize)
		continue; 

	    BigInteger primeQminusOne = primeQ.subtract(BigInteger.ONE);
	    BigInteger primePminusOne = primeP.subtract(BigInteger.ONE);
	    BigInteger phi = primePminusOne.multiply(primeQminusOne);

	    // e must be coprime to phi = (p-1)(q-1) for modInverse to yield d; with e = 3, a prime p
	    // where p-1 is divisible by 3 forces a fresh pair.
	    if (!publicExp.gcd(phi).equals(BigInteger.ONE)) 
		continue;

	    // the private exponent
	    BigInteger privateExp = publicExp.modInverse(phi);

	    // dP and dQ reduce d modulo p-1 and q-1, and qInv is q's inverse modulo p; these are the
	    // CRT values the private key stores beside n, d, e, p and q.
	    BigInteger dP = privateExp.mod(primePminusOne);
	    BigInteger dQ = privateExp.mod(primeQminusOne);
	    BigInteger qInv = primeQ.modInverse(primeP);
	    
	    try {
		RSAPublicKey pub = new RSAPublicKey(modulus,publicExp);
		RSAPrivateCrtKey pri = new RSAPrivateCrtKey(modulus,privateExp,publicExp,primeP,primeQ,dP,dQ,qInv);
		return new KeyPair(pub, pri);
	    } catch (InvalidKeyException e) {
		throw new ProviderException(e.getMessage());
	    }
	}
    }


 private static final String[] strings;

 static  {
  String[] s = new String[10];
  String s1 = "";
  int i = -1;
  int l = 0;
  // Same decoding as each pass above with another five-character key: default fills slot 0, cases
  // 0 to 8 fill slots 1 to 9, and case 8 exits.
  decode:
  do {
   char ac[] = s1.toCharArray();
   for(int i1 = 0; i1 < ac.length; i1++)
    ac[i1] = (char)(ac[i1] ^ "B4\0028H".charAt(i1 % 5));

   String s2 = new String(ac);
   String s3 = s2.intern();
   switch(i) {
   case 0: // '\0'
    s[l++] = s3;
    s1 = "";
    i = 1;
    break;

   case 1: // '\001'
    s[l++] = s3;
    s1 = "";
    i = 2;
    break;

   case 2: // '\002'
    s[l++] = s3;
    s1 = "";
    i = 3;
    break;

   case 3: // '\003'
    s[l++] = s3;
    s1 = "";
    i = 4;
    break;

   case 4: // '\004'
    s[l++] = s3;
    s1 = "\021|C\011\030\020zE";
    i = 5;
    break;

   case 5: // '\005'
    s[l++] = s3;
    s1 = "";
    i = 6;
    break;

   case 6: // '\006'
    s[l++] = s3;
    s1 = "";
    i = 7;
    break;

   case 7: // '\007'
    s[l++] = s3;
    s1 = "\021|C\011\030\020zE";
    i = 8;
    break;

   case 8: // '\b'
    s[l++] = s3;
    break decode;

   default:
    s[l++] = s3;
    s1 = "";
    i = 0;
    break;
   }
  } while(true);
  strings = s;
 }
}
