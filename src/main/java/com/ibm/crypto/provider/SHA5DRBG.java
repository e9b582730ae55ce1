/*
 * Supplies a hash-based DRBG whose constructor hands the HASHDRBG superclass a fixed 256 strength
 * and an algorithm name built once at class load by the static initializer.
 */
package com.ibm.crypto.provider;

final class SHA5DRBG extends HASHDRBG
{
    private static final long serialVersionUID = 5409852467898802316L;

    protected static final String DEFAULT_DIGEST_ALG;

    protected static final int DEFAULT_STRENGTH = 256;

    private static final String drbgAlgorithm;

    // the string constants are stored XOR-scrambled
    static
    {
        String[] values = new String[2];
        for (int index = 0; index < values.length; index++) {
            char[] chars = "<x#s<^\002".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The key repeats every five characters by position, so the sixth character reuses
                // the first key.
                switch (i % 5) {
                case 0: key = 111; break;
                case 1: key = 48; break;
                case 2: key = 98; break;
                case 3: key = 94; break;
                default: key = 9; break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // Interning makes each result the pooled canonical instance.
            values[index] = new String(chars).intern();
        }
        drbgAlgorithm = values[0];
        DEFAULT_DIGEST_ALG = values[1];
    }

    public SHA5DRBG()
    {
        super(drbgAlgorithm, DEFAULT_STRENGTH);
    }
}
