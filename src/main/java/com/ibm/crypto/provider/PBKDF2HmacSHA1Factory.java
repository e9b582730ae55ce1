/*
 * Key factory for password keys: it turns a PBEKeySpec into a PBKDF2KeyImpl, reads the password,
 * salt, iteration count and bit length back out of any PBEKey, and converts other keys to
 * PBKDF2KeyImpl. Translation first checks algorithm and format against fixed names. It then
 * returns PBKDF2KeyImpl instances as they are and rebuilds other PBEKeys through a PBEKeySpec.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;

public final class PBKDF2HmacSHA1Factory extends javax.crypto.SecretKeyFactorySpi {

    private static final String[] STRINGS;

    static {
	String[] encoded = {
	    "", "", "", "", "w\033N\006l\025\016l6Bo4d!yo\0304", "", "u\030R", "o4d!yo\0304", "o4d!yo\0304", ""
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
	    // Masks repeat every five characters; for example, position 8 gives 8 % 5 = 3 and mask 66.
	    switch (i % 5) {
	    case 0:
		mask = 39;
		break;
	    case 1:
		mask = 89;
		break;
	    case 2:
		mask = 5;
		break;
	    case 3:
		mask = 66;
		break;
	    default:
		mask = 42;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }

    public PBKDF2HmacSHA1Factory() {
	// Throws SecurityException when the provider's class check rejects this class.
	if (!IBMJCE.isClassVerified(this.getClass())) {
	    throw new SecurityException (STRINGS[2]);
	}
    }

    protected javax.crypto.SecretKey engineGenerateSecret(KeySpec keySpec)
	throws InvalidKeySpecException {

	// Only PBEKeySpec input is accepted; any other spec type, and null, fails here.
	if (!(keySpec instanceof PBEKeySpec)) {
	    throw new InvalidKeySpecException(STRINGS[9]);
	}
	PBEKeySpec pbeKeySpec=(PBEKeySpec)keySpec;

	return new PBKDF2KeyImpl (pbeKeySpec,
				  STRINGS[8]);
    }

    protected KeySpec engineGetKeySpec(javax.crypto.SecretKey key, Class type)
	throws InvalidKeySpecException {
	if (!(key instanceof javax.crypto.interfaces.PBEKey)) {
	    throw new InvalidKeySpecException (STRINGS[1]);
	}
	// A null type, or a type that PBEKeySpec cannot be assigned to, is rejected. Key length is
	// given in bits: a 20-byte encoding yields 160.
	if ((type != null) && (PBEKeySpec.class.isAssignableFrom(type))) {
	    javax.crypto.interfaces.PBEKey pbekey = (javax.crypto.interfaces.PBEKey) key;
	    return new PBEKeySpec(pbekey.getPassword(),
				  pbekey.getSalt(),
				  pbekey.getIterationCount(),
				  8 * (pbekey.getEncoded()).length);
	}
	else {
	    throw new InvalidKeySpecException (STRINGS[0]);
	}
    }

    protected javax.crypto.SecretKey engineTranslateKey(javax.crypto.SecretKey key)
	throws InvalidKeyException {

	// Algorithm and format must both match, ignoring case; a null key short-circuits before either
	// getter is called.
	if (key == null                                     ||
	    !key.getAlgorithm().equalsIgnoreCase(STRINGS[4]) ||
	    !key.getFormat().equalsIgnoreCase(STRINGS[6])) {
		throw new InvalidKeyException (STRINGS[5]);
	}

	// Keys that already have this factory's type are returned as the same object.
	if (key instanceof PBKDF2KeyImpl) {
	    return key;
	}

	// Other PBEKeys are rebuilt from their password, salt, count and encoded length; a spec that
	// PBKDF2KeyImpl rejects becomes an InvalidKeyException with the spec error as its cause.
	if (key instanceof javax.crypto.interfaces.PBEKey) {
	    javax.crypto.interfaces.PBEKey pbekey = (javax.crypto.interfaces.PBEKey) key;
	    try {
		PBEKeySpec keySpec = new PBEKeySpec(pbekey.getPassword(),
						    pbekey.getSalt(),
				                    pbekey.getIterationCount(),
						    8 * (pbekey.getEncoded()).length);

		return new PBKDF2KeyImpl (keySpec,
					  STRINGS[7]);
	    }
	    catch (InvalidKeySpecException e) {
		InvalidKeyException ike=new InvalidKeyException (STRINGS[3]);
		ike.initCause(e);
		throw ike;
	    }
	}

        // Keys that pass the name checks but are not PBEKeys are rejected.
        throw new InvalidKeyException(STRINGS[5]);
    }

}
