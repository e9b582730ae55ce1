/*
 * Converts DESedeKeySpec objects into DESedeKey instances and back, and turns other Triple-DES
 * secret keys into DESedeKey. engineTranslateKey checks a foreign key's algorithm and format,
 * extracts its bytes through engineGetKeySpec and rebuilds them through engineGenerateSecret, so
 * all three methods share one validation path. The error texts and the names compared against come
 * from a string table built once at class load.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESedeKeySpec;

// secret key factory for triple Data Encryption Standard (DESede)
public final 
class DESedeKeyFactory extends SecretKeyFactorySpi {

    /**
     * Every instance must pass the IBMJCE class verification check; otherwise construction throws
     * SecurityException.
     */
    public DESedeKeyFactory() {
	if (!IBMJCE.isClassVerified(this.getClass()))
	    throw new SecurityException(strings[12]);
    }

    // Inherit doc from SecretKeyFactorySpi
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
	throws InvalidKeySpecException {

	SecretKey secret = null;

	try {
	    // A null spec or any spec type other than DESedeKeySpec is rejected before the cast.
	    if (keySpec == null || !(keySpec instanceof DESedeKeySpec))
		throw new InvalidKeySpecException(strings[7]);
	    DESedeKeySpec desedeKeySpec = (DESedeKeySpec) keySpec;
	    // DESedeKey copies the first 24 spec bytes and sets odd parity on each 8-byte third.
	    secret = new DESedeKey(desedeKeySpec.getKey());
	}
	catch (InvalidKeyException e) {
	}

	return secret;
    }

    // Inherit doc from SecretKeyFactorySpi
    @SuppressWarnings("unchecked")
    protected KeySpec engineGetKeySpec(SecretKey key, Class c)
	throws InvalidKeySpecException {
	
	try {
	    if (key == null || !(key instanceof SecretKey))
		throw new InvalidKeySpecException(strings[2]);
	    
	    if (!key.getAlgorithm().equalsIgnoreCase(strings[4]))
		throw new InvalidKeySpecException(strings[2]);

	    if (!key.getFormat().equalsIgnoreCase(strings[6]))
		throw new InvalidKeySpecException(strings[2]);

	    // The requested class must be the class loaded here by name or a subtype of it; only then
	    // is a fresh DESedeKeySpec built from the key's encoded bytes.
	    Class desKeySpecClass = Class.forName(strings[3]);

	    if (c != null && desKeySpecClass.isAssignableFrom(c)) {
		return new DESedeKeySpec(key.getEncoded());
	    }
	    else {
		throw new InvalidKeySpecException(strings[1]);
	    }
	}
	catch (InvalidKeyException e) {
	    throw new InvalidKeySpecException(strings[0]);
	}
	catch (ClassNotFoundException e) {
	    throw new InvalidKeySpecException(strings[5] + e.getMessage());
	}
    }

    // Inherit doc from SecretKeyFactorySpi
    protected SecretKey engineTranslateKey(SecretKey key)
	throws InvalidKeyException {

	try {
	    if (key == null ||
		!key.getAlgorithm().equalsIgnoreCase(strings[10]) ||
		!key.getFormat().equalsIgnoreCase(strings[11])) {
		throw new InvalidKeyException(strings[8]);
	    }

	    // An existing DESedeKey is returned as is, with no copy; any other key makes the round
	    // trip through a spec, so spec errors surface as InvalidKeyException.
	    if (key instanceof DESedeKey) {
		return(key);
	    } else {
		DESedeKeySpec keySpec =
		    (DESedeKeySpec) engineGetKeySpec(key, DESedeKeySpec.class);
		return engineGenerateSecret(keySpec);
	    }
	}
	catch (InvalidKeySpecException e) {
	    throw new InvalidKeyException(strings[9]);
	}
    }

    private static final String[] strings;
    // XOR-decode the string table
    static {
	String[] encodedStrings = { "", "", "", "\010\033\031,TL\031\0354\134\026\025A>\134\007\031A\011i1\037\013(g\007\003<=I\001", "&?<(H\007", "", "0;8", "", "", "", "&?<(H\007", "0;8", "" };
	String[] decryptedStrings = new String[encodedStrings.length];
	for (int n = 0; n < encodedStrings.length; n++) {
	    char[] t = encodedStrings[n].toCharArray();
	    for (int j = 0; j < t.length; j++) {
		t[j] = (char) (t[j] ^
		       (j % 5 == 0 ? 0x62 : j % 5 == 1 ? 0x7A : j % 5 == 2 ? 0x6F : j % 5 == 3 ? 0x4D : 0x2C));
	    }
	    decryptedStrings[n] = (new String(t)).intern();
	}
	strings = decryptedStrings;
    }
}
