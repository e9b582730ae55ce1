/*
 * Holds an 8-byte initialization vector as the state of an AlgorithmParameters engine. The vector
 * comes in either from an IvParameterSpec or from a DER OCTET STRING, and it goes out in both
 * forms. The iv field is the only state, and the spec getter, both encoders and the string form
 * all read it, so one of the engineInit overloads has to run before them. Decoding reads exactly
 * one octet string and rejects trailing bytes or a length other than 8.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class BlowfishParameters extends AlgorithmParametersSpi {

  private byte[] iv;



    private static final String[] messages;
    // Encoded literals, decoded by XOR with a repeating five-value key
    static {
        String[] encoded = {"", "", "\0046'\027\025@4#\017\035\0328\177\005\035\0134\177?\033>6#\027\000\013#4\004>\03622", "", "", "", "", "", ""};
        int[] mask = {110, 87, 81, 118, 109};
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ mask[i % 5]);
            }
            messages[n] = new String(chars).intern();
        }
    }

  public BlowfishParameters() {
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec)
  throws InvalidParameterSpecException {

    // Any spec that is not an IvParameterSpec is refused before its bytes are looked at, so the
    // cast below cannot fail.
    if (!(paramSpec instanceof IvParameterSpec))
      throw new InvalidParameterSpecException(messages[3]);

    byte[] tmpByte = ((IvParameterSpec) paramSpec).getIV();
    if (tmpByte.length != 8)
      throw new InvalidParameterSpecException(messages[4]);

    // Stored as a clone, so later changes to the array returned by getIV cannot alter the vector
    // this object holds.
    this.iv = tmpByte.clone();
  }

  @Override
  protected void engineInit(byte[] encoded) throws IOException {
    byte[] tmpByte = null;

    DerInputStream in;
    // An ArrayIndexOutOfBoundsException from parsing is turned into an IOException, so callers
    // only see the exception type this method declares.
    try {
      in = new DerInputStream(encoded);
    } catch (java.lang.ArrayIndexOutOfBoundsException e) {
      throw new IOException(e.getMessage());
    }
    tmpByte = in.getOctetString();
    // A correct encoding is exactly 10 bytes (tag 0x04, length 0x08, then 8 value bytes), so any
    // byte left after the octet string makes this check fail.
    if (in.available() != 0)
      throw new IOException(messages[6]);
    if (tmpByte.length != 8)
      throw new IOException(messages[5]);

    this.iv = tmpByte;
  }

  @Override
  protected void engineInit(byte[] encoded, String format) throws IOException {
    // The format argument is ignored, so every format decodes the same DER octet string.
    this.engineInit(encoded);
  }

  @Override
  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
  throws InvalidParameterSpecException {

    try {
      // The requested class must be assignable to the class named by messages[2], or the call
      // fails with messages[0]; a failure to load that class is reported as
      // InvalidParameterSpecException.
      if (Class.forName(messages[2]).isAssignableFrom(paramSpec))
        return new IvParameterSpec(this.iv);
      throw new InvalidParameterSpecException(messages[0]);
    } catch (ClassNotFoundException e) {
      throw new InvalidParameterSpecException(messages[1]
        + e.getMessage());
    }
  }

  @Override
  protected byte[] engineGetEncoded() throws IOException {
    DerOutputStream out = new DerOutputStream();
    // For an 8-byte vector this yields 10 bytes, which is the same layout that engineInit(byte[])
    // accepts.
    out.putOctetString(this.iv);
    return out.toByteArray();
  }

  @Override
  protected byte[] engineGetEncoded(String format) throws IOException {
    return this.engineGetEncoded();
  }

  @Override
  protected String engineToString() {
    // The text is messages[7], then a hex dump of the vector, then messages[8].
    String s = messages[7];
    HexDumpEncoder dumper = new HexDumpEncoder();
    s += dumper.encodeBuffer(this.iv);
    s += messages[8];
    return s;
  }
}
