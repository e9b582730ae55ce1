package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;

// Wrapper for Triple-DES key material
class DESedeKey implements SecretKey {

    static final long serialVersionUID = -7197786037005065777L;
    private byte[] key = null;

    DESedeKey(byte[] in) throws InvalidKeyException {
	this(in, 0);
    }

    /**
     * Creates a Triple DES key from the first 24 bytes in byte array,
     * starting at offset inclusive.
     *
     * @param in the byte array.
     * @param offset the index in the given array where the
     * key begins.
     *
     * @exception InvalidKeyException if the secret key is null or contains
     * less than 24 bytes.
     */
    DESedeKey(byte[] in, int offset) throws InvalidKeyException {

	if (in == null || (in.length-offset < 24))
	    throw new InvalidKeyException(strings[1]);

	this.key = new byte[24];	// 24 bytes (three keys)
	System.arraycopy(in, offset, this.key, 0, this.key.length);
	DESKeyGenerator.setOddParity(this.key, 0);
	DESKeyGenerator.setOddParity(this.key, 8);
	DESKeyGenerator.setOddParity(this.key, 16);
    }

    // Inherit doc from interface
    public synchronized byte[] getEncoded() {
	return this.key.clone();
    }

    /** 
     * Returns the name of this algorithm.
     */
    public String getAlgorithm() {
	return strings[5];
    }

    /** 
     * Returns the name of the encoding format for this secret key.
     */
    public String getFormat() {
	return strings[2];
    }

    /**
     * Calculates a hash code value for the object.
     * Objects that are equal will also have the same hashcode.
     */
    public int hashCode() {

	int retval = 0;
	for (int i = 1 ; i < key.length; i++) {
	    retval += this.key[i] * i;
	}
	return(retval ^= strings[0].hashCode());
    }

    /**
     * Tests if this DESedeKey object is equal to another 
     * object.
     * <p>
     * This returns <tt>true</tt> if and only if <tt>that</tt>
     * is a SecretKey with an accepted Triple-DES algorithm name
     * whose encoded form holds the same key bytes.
     *
     * @param that object to be compared.
     *
     * @return <tt>true</tt> if this object equals that, <tt>false</tt>
     * otherwise.
     */ 
    public boolean equals(Object that)
    {
	if (this == that) return true;

	if (!(that instanceof SecretKey))
	    return false;

	String thatAlg = ((SecretKey)that).getAlgorithm();
	if (!(thatAlg.equalsIgnoreCase(strings[4]) ||
	      thatAlg.equalsIgnoreCase(strings[3]))) {
	    return false;
	}

	byte[] thatEncodedKey = ((SecretKey) that).getEncoded();
	boolean rc = MessageDigest.isEqual(this.key, thatEncodedKey);
	Arrays.fill(thatEncodedKey, (byte) 0x00);
	return (rc);
    }
	
    private void readObject(ObjectInputStream ins) throws IOException,
							  ClassNotFoundException {
	ins.defaultReadObject();
	this.key = this.key.clone();
    }

    protected void finalize() {
	if (this.key != null) {
	    Arrays.fill(this.key, (byte)0x00);
	    this.key = null;
	}
    }

    private static final String[] strings;
    // XOR-decode the string table
    static {
	String[] encodedStrings = { "j89{fk", "", "\134\034\035", "Z/#nnk\031\017M", "J\030\031{fk", "J\030\031{fk" };
	String[] decryptedStrings = new String[encodedStrings.length];
	for (int n = 0; n < encodedStrings.length; n++) {
	    char[] t = encodedStrings[n].toCharArray();
	    for (int j = 0; j < t.length; j++) {
		t[j] = (char) (t[j] ^
		       (j % 5 == 0 ? 0x0E : j % 5 == 1 ? 0x5D : j % 5 == 2 ? 0x4A : j % 5 == 3 ? 0x1E : 0x02));
	    }
	    decryptedStrings[n] = (new String(t)).intern();
	}
	strings = decryptedStrings;
    }
}
