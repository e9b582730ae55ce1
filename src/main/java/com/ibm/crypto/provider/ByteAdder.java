/*
 * Adds any number of unsigned big-endian byte arrays into a result of a chosen length, lining them
 * up at their last byte. Null terms are skipped, and a term shorter than the result adds nothing
 * at the higher positions.
 */
package com.ibm.crypto.provider;

public class ByteAdder {
  public static byte[] add (int length, byte[] ... terms) {
    byte[] result = new byte[length];
    long carry = 0;
    // i counts columns from the least significant byte. For example, {0xFF} plus {0x01} with
    // length 2 gives 256 in column 0, which stores 0x00 and carries 1; column 1 then stores 0x01,
    // so the result is {0x01, 0x00}.
    for (int i = 0; i < length; i++) {
      for (byte[] term : terms) {
                if (term != null) {
                    if (term.length > i) {
                        long old = carry;
                        carry += term[term.length - 1 - i] & 0xff;
                        // A long that wraps past its maximum ends up smaller than before the
                        // addition, and that drop is what this comparison detects.
                        if (old > carry)
                            throw new IllegalStateException(overflowMessage);
                    }
                }
      }

      // Only the low 8 bits of the running sum are stored. Any carry still left after the last
      // column is dropped, so the result is the sum modulo 256 to the power length.
      result[length - 1 - i] = (byte)carry;

      carry = carry >> Byte.SIZE;
    }
    return result;
  }

    private static final String overflowMessage;
    // Encoded literal, decoded by XOR with a repeating five-value key
    static {
        char[] chars = "".toCharArray();
        int[] mask = {107, 36, 40, 93, 86};
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ mask[i % 5]);
        }
        overflowMessage = new String(chars).intern();
    }


    /**
     * The private constructor leaves only the static add method for use.
     */
    private ByteAdder () {
  }
}
