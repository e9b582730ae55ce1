/*
 * Bridges Java callers to a native library whose name the static initializer builds and loads,
 * recording the outcome in IsAvailable. The native methods fetch records by owner, labels and
 * ring, store records with a results object, and check whether a certificate is trusted for an
 * owner and ring. Each instance starts with three empty hash tables and a debug flag; only the
 * RACF table is exposed. Callers should check IsAvailable first, because a native method called
 * after a failed load throws UnsatisfiedLinkError.
 */
package com.ibm.crypto.provider;

import java.util.Hashtable;

public class RACF
{
    public static final int RACF_SOFTWARE_KEY = 1;
    public static final int RACF_ICSF_KEY = 2;
    public static final int RACF_PCICC_KEY = 3;
    public static final int RACF_DSA_KEY = 4;
    public static final int RACF_DH_KEY = 6;
    public static final int RACF_SOFTWARE_ECC_KEY = 7;
    public static final int RACF_PKDS_ECC_KEY = 9;
    public static final int RACF_TKDS_RSA_KEY = 11;
    public static final int RACF_TKDS_ECC_KEY = 13;
    public static final int RACF_TKDS_DSA_KEY = 14;
    /**
     * These two flags form a separate group from the key-type codes; RACF_CERTAUTH reuses the
     * value 2 of RACF_ICSF_KEY, so a bare number does not tell the groups apart.
     */
    public static final int RACF_CERTAUTH = 2;
    public static final int RACF_PERSONAL = 8;
    private byte[] mycert;
    private byte[] mykey;
    private int mykeytype;
    private Hashtable certentries;
    private Hashtable keyentries;
    private Hashtable RACFentries;
    public boolean debug;
    
    public native void TestLibrary();
    
    public native int putRecords(final RACFResults results, final byte[] cert, final byte[] key, final int keyType, final int flags, final byte[] data);
    
    public native boolean isTrusted(final String owner, final String ring, final byte[] cert);
    
    public Hashtable getRACFHashtable() {
        // Returns the instance's own table, so changes the caller makes show up in this object.
        return this.RACFentries;
    }
    
    public void setDebug(final boolean debug) {
        this.debug = debug;
    }
    
    public RACF() {
        this.mycert = null;
        this.mykey = null;
        this.mykeytype = 0;
        this.certentries = new Hashtable();
        this.keyentries = new Hashtable();
        this.RACFentries = new Hashtable();
        this.debug = false;
    }
    
    public native int getRecords(final String owner, final String labels, final String ring);
    
    public static boolean IsAvailable;
    
    // Decodes the native library name and tries to load it.
    static {
        // Each char is XORed with a mask picked by its position mod 5 to form the library name
        // passed to loadLibrary.
        final char[] chars = "c\030?H@e\014>".toCharArray();
        final int length = chars.length;
        for (int i = 0; i < length; ++i) {
            char mask = '\0';
            switch (i % 5) {
                case 0: {
                    mask = '\u0011';
                    break;
                }
                case 1: {
                    mask = 'y';
                    break;
                }
                case 2: {
                    mask = '\\';
                    break;
                }
                case 3: {
                    mask = '.';
                    break;
                }
                default: {
                    mask = '3';
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ mask);
        }
        final String libraryName = new String(chars).intern();
        // Catching Throwable means an UnsatisfiedLinkError or SecurityException from loading only
        // sets IsAvailable to false instead of failing class initialization.
        try {
            System.loadLibrary(libraryName);
            RACF.IsAvailable = true;
        }
        catch (final Throwable t) {
            RACF.IsAvailable = false;
        }
    }
}
