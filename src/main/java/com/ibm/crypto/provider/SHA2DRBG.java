/*
 * Provides a hash-based DRBG with a fixed digest name and a strength of 256. The static block
 * decodes one stored literal into both lookupStrings and DEFAULT_DIGEST_ALG when the class loads.
 * The no-arg constructor passes that name and DEFAULT_STRENGTH to HASHDRBG.
 */
package com.ibm.crypto.provider;

final class SHA2DRBG
        extends HASHDRBG
{
    private static final long                      serialVersionUID = -4851627518530489813L;

    protected final static int                     DEFAULT_STRENGTH = 256;
    protected static final String                  DEFAULT_DIGEST_ALG;
    private static final String                    lookupStrings;

    static {
      lookupStrings = decode("R3\035\02474M");

      DEFAULT_DIGEST_ALG = decode("R3\035\02474M");
    }

    // XOR-decodes an encoded literal with this class's repeating key
    private static String decode(String encoded)
    {
        // Each char is XORed with a key chosen by its index mod 5, so index 7 gets the index-2 key
        // 92. Running the same XOR twice gives back the input, and the interned result lets equal
        // decodes share one String.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public SHA2DRBG()
    {
        super(lookupStrings, DEFAULT_STRENGTH);
    }
}
