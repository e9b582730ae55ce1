/*
 * Holds the inputs for the password-based MAC in PBM: a salt, the hash algorithm identifier, an
 * iteration count and the MAC algorithm identifier. All are checked once in the constructor and
 * are then only read through getters. The salt is copied on the way in and on the way out, so
 * neither the caller's array nor a returned array can change the stored value. The two AlgorithmId
 * objects are kept by reference.
 */
package com.ibm.crypto.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

/** Class to provide parameters for password based MAC algorithms.
 */
public class PBMParameterSpec implements AlgorithmParameterSpec {

    private static final java.lang.String[] strings;
 private byte[] salt;
 private AlgorithmId owf;
 private int iterationCount;
 private AlgorithmId mac;

    /**
     * Rejects null arguments and negative counts with IllegalArgumentException. An empty salt and
     * a count of zero pass here, though PBM.engineInit rejects both.
     */
    public PBMParameterSpec (byte[] salt, AlgorithmId owf, int iterationCount, AlgorithmId mac) {
        if (salt == null) {
        throw new IllegalArgumentException
                (strings[1]);}
        if (owf == null) {
        throw new IllegalArgumentException
                (strings[3]);}
        if (iterationCount < 0) {
        throw new IllegalArgumentException
                (strings[2]);}
        if (mac == null) {
        throw new IllegalArgumentException
                (strings[0]);}
        // Copies the salt so later changes to the caller's array do not reach the stored value.
        this.salt = salt.clone();
        this.owf = owf;
        this.iterationCount = iterationCount;
        this.mac = mac;
    }

    public byte[] getSalt() {
        // Returns a fresh copy on each call, so PBM can zero what it receives without altering the
        // spec.
        return salt.clone();
    }

    public AlgorithmId getOwf() {
        return owf;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public AlgorithmId getMac() {return mac;}

    /** Reverses the character masking applied to the message strings. */
    private static String decode(String s) {
        // Same scheme as the decode in PBM, but with a different five-entry mask cycle.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 99; break;
                case 1: mask = 119; break;
                case 2: mask = 16; break;
                case 3: mask = 84; break;
                default: mask = 114; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        // The table is filled once at class load, before any constructor can throw with one of its
        // entries.
        strings = new java.lang.String[4];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
    }
}
