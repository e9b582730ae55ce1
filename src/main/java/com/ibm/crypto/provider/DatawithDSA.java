/*
 * Produces and checks DSA signatures over bytes that callers feed in through update, and uses
 * those bytes directly as the message value with no hashing in this class. An init call copies p,
 * q and g out of the key, together with either x or y. It also sets the state that toString
 * reports and empties the buffer. The update methods append to a growable buffer, and sign or
 * verify then consumes at most its first 20 bytes and resets it. Signatures are a DER SEQUENCE of
 * two INTEGERs, r and s, and the get and set parameter calls are unsupported.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

public class DatawithDSA
  extends SignatureSpi
{
  private static final String[] modeNames;
  /**
   * Serves as both the starting buffer capacity and the slack added each time the buffer grows.
   */
  private static final int BUFFER_SIZE = 256;
  private BigInteger p;
  private BigInteger q;
  private BigInteger generator;
  private BigInteger x;
  private BigInteger y;
  /**
   * Only the first bufferLength bytes are meaningful; sign, verify and both init methods reset
   * that count to zero without clearing the array.
   */
  private byte[] buffer = new byte[BUFFER_SIZE];
  private int bufferLength = 0;
  private DSAParams params;
  /**
   * Holds 0 before any init, 1 after engineInitSign and 2 after engineInitVerify; toString uses it
   * as an index into modeNames, so it must stay within 0..2.
   */
  private int state = 0;
  private static final String[] messages;
  
  // XOR-decodes an obfuscated string literal
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      chars[index] = ((char)(chars[index] ^ "#\f\025\031\"".charAt(index % "#\f\025\031\"".length())));
    }
    return new String(chars).intern();
  }
  
  public DatawithDSA()
    throws NoSuchAlgorithmException, NoSuchProviderException
  {}
  
  protected Object engineGetParameter(String name)
    throws InvalidParameterException
  {
    throw new UnsupportedOperationException();
  }
  
  protected void engineInitSign(PrivateKey privateKey)
    throws InvalidKeyException
  {
    // The type check runs before any field is touched, so a key of the wrong type leaves the
    // earlier setup in place.
    if (!(privateKey instanceof DSAPrivateKey)) {
      throw new InvalidKeyException(messages[5] + privateKey);
    }
    this.state = 1;
    DSAPrivateKey dsaPrivateKey = (DSAPrivateKey)privateKey;
    this.x = dsaPrivateKey.getX();
    this.params = dsaPrivateKey.getParams();
    if (this.params == null) {
      throw new InvalidKeyException(messages[4]);
    }
    // p, q and g come from the key's own params, and signing uses them with no further checks.
    this.p = this.params.getP();
    this.q = this.params.getQ();
    this.generator = this.params.getG();
    this.bufferLength = 0;
  }
  
  protected void engineInitVerify(PublicKey publicKey)
    throws InvalidKeyException
  {
    if (!(publicKey instanceof DSAPublicKey)) {
      throw new InvalidKeyException(messages[3] + publicKey);
    }
    this.state = 2;
    DSAPublicKey dsaPublicKey = (DSAPublicKey)publicKey;
    this.y = dsaPublicKey.getY();
    this.params = dsaPublicKey.getParams();
    if (this.params == null) {
      throw new InvalidKeyException(messages[2]);
    }
    // Verification reuses the same fields as signing, so initializing for one mode replaces the
    // domain parameters of the other.
    this.p = this.params.getP();
    this.q = this.params.getQ();
    this.generator = this.params.getG();
    this.bufferLength = 0;
  }
  
  protected void engineSetParameter(String name, Object value)
    throws InvalidParameterException
  {
    throw new UnsupportedOperationException();
  }
  
  // Modular inverse of a mod m via the extended Euclidean algorithm
  private BigInteger modInverse(BigInteger a, BigInteger m)
  {
    // Runs the extended Euclidean algorithm on (m, a) and tracks only the coefficient of a; when
    // the remainder reaches zero, oldT holds that coefficient, which is then reduced into 0..m-1.
    // Example: for a=3 and m=7, the quotients 2 and 3 give remainders 1 then 0 and coefficients -2
    // then 7, so oldT=-2 and the result is 5, since 3*5=15≡1 mod 7. The result is an inverse only
    // when gcd(a, m) is 1.
    BigInteger oldR = m;
    BigInteger r = a;
    BigInteger oldT = BigInteger.ZERO;
    BigInteger t = BigInteger.ONE;
    do
    {
      BigInteger quotient = oldR.divide(r);
      BigInteger tempR = r;
      r = oldR.subtract(quotient.multiply(tempR));
      oldR = tempR;
      BigInteger tempT = t;
      t = oldT.subtract(quotient.multiply(tempT));
      oldT = tempT;
    } while (r.compareTo(BigInteger.ZERO) > 0);
    return oldT.mod(m);
  }
  
  /**
   * Computes r = (g^k mod p) mod q and s = k^-1(m + x·r) mod q with a fresh random k, and returns
   * them DER-encoded. The buffer count is cleared before any arithmetic, so the data is consumed
   * even if encoding later fails.
   */
  protected byte[] engineSign()
    throws SignatureException
  {
    try
    {
      // the buffered data is used as the digest, truncated to 20 bytes
      byte[] maxDigest = new byte[20];
      byte[] digest;
      
      // Keeps only the leading 20 bytes: with 32 buffered bytes, bytes 0..19 form m, and with 5
      // bytes all 5 are used. An empty buffer yields m = 0.
      if (this.bufferLength >= maxDigest.length)
      {
        digest = new byte[maxDigest.length];
        System.arraycopy(this.buffer, 0, digest, 0, maxDigest.length);
      }
      else
      {
        digest = new byte[this.bufferLength];
        System.arraycopy(this.buffer, 0, digest, 0, this.bufferLength);
      }
      this.bufferLength = 0;
      SecureRandom random = new SecureRandom();
      BigInteger k;
      int i;
      do
      {
        // Draws k with as many bits as q and retries until 1 < k < q, so k is never 0 or 1.
        k = new BigInteger(this.q.bitLength(), random);
        i = (k.compareTo(this.q) < 0) && (k.compareTo(BigInteger.ONE) > 0) ? 1 : 0;
      } while (i == 0);
      BigInteger kInverse = modInverse(k, this.q);
      BigInteger r = this.generator.modPow(k, this.p).mod(this.q);
      BigInteger m = new BigInteger(1, digest);
      BigInteger xR = this.x.multiply(r);
      BigInteger s = m.add(xR).multiply(kInverse).mod(this.q);
      BigInteger[] signature = { r, s };
      try
      {
        // Encodes SEQUENCE { INTEGER r, INTEGER s }, the layout that engineVerify parses back.
        DerOutputStream out = new DerOutputStream(100);
        out.putInteger(signature[0]);
        out.putInteger(signature[1]);
        return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
      }
      catch (IOException ex)
      {
        throw new SignatureException(messages[1]);
      }
    }
    finally {}
  }
  
  protected void engineUpdate(byte b)
    throws SignatureException
  {
    // Grows the buffer when it is full or one slot short, to bufferLength + 256, and copies the
    // kept prefix; for example, with 255 of 256 bytes used, the array becomes 511 long before the
    // byte is stored.
    if (this.buffer.length <= this.bufferLength + 1)
    {
      byte[] grown = new byte[this.bufferLength + BUFFER_SIZE];
      System.arraycopy(this.buffer, 0, grown, 0, this.bufferLength);
      this.buffer = grown;
    }
    this.buffer[(this.bufferLength++)] = b;
  }
  
  protected void engineUpdate(byte[] input, int offset, int length)
    throws SignatureException
  {
    // Grows the buffer to bufferLength + length + 256 whenever the incoming bytes would exactly
    // fill or overflow it, then appends input[offset..offset+length).
    if (this.buffer.length <= this.bufferLength + length)
    {
      byte[] grown = new byte[this.bufferLength + length + BUFFER_SIZE];
      System.arraycopy(this.buffer, 0, grown, 0, this.bufferLength);
      this.buffer = grown;
    }
    System.arraycopy(input, offset, this.buffer, this.bufferLength, length);
    
    this.bufferLength += length;
  }
  
  /**
   * Returns false for r or s outside 1..q-1 or for an empty buffer. Otherwise it checks that
   * ((g^u1 · y^u2) mod p) mod q equals r, with u1 = m·s^-1 and u2 = r·s^-1 mod q. A malformed
   * encoding raises SignatureException rather than returning false.
   */
  protected boolean engineVerify(byte[] signatureBytes)
    throws SignatureException
  {
    try
    {
      BigInteger r;
      BigInteger s;
      try
      {
        DerInputStream in = new DerInputStream(signatureBytes);
        DerValue[] sequence = in.getSequence(2);
        r = sequence[0].getInteger();
        s = sequence[1].getInteger();
      }
      catch (IOException ex)
      {
        throw new SignatureException(messages[0] + ex);
      }
      // The range checks come before any modular work, and they keep s nonzero so that it can be
      // inverted mod q.
      if (r.compareTo(BigInteger.ZERO) <= 0) {
        return false;
      }
      if (s.compareTo(BigInteger.ZERO) <= 0) {
        return false;
      }
      if (r.compareTo(this.q) >= 0) {
        return false;
      }
      if (s.compareTo(this.q) >= 0) {
        return false;
      }
      // Uses the same 20-byte truncation as engineSign, so both sides derive m from identical
      // bytes.
      byte[] maxDigest = new byte[20];
      byte[] digest;
      if (this.bufferLength >= maxDigest.length)
      {
        digest = new byte[maxDigest.length];
        System.arraycopy(this.buffer, 0, digest, 0, maxDigest.length);
      }
      else
      {
        if (this.bufferLength == 0) {
          return false;
        }
        digest = new byte[this.bufferLength];
        System.arraycopy(this.buffer, 0, digest, 0, this.bufferLength);
      }
      this.bufferLength = 0;
      BigInteger m = new BigInteger(1, digest);
      BigInteger sInverse = s.modInverse(this.q);
      BigInteger u1 = m.multiply(sInverse).mod(this.q);
      BigInteger u2 = r.multiply(sInverse).mod(this.q);
      BigInteger G_u1 = this.generator.modPow(u1, this.p);
      BigInteger Y_u2 = this.y.modPow(u2, this.p);
      BigInteger xPrime = G_u1.multiply(Y_u2).mod(this.p).mod(this.q);
      return xPrime.compareTo(r) == 0;
    }
    finally {
      // Clears the buffer on every exit, including the early false returns and a parse failure, so
      // the next message starts empty.
      this.bufferLength = 0;
    }
  }
  
  /**
   * Reports the mode name and, once initialized, p, q and g in hexadecimal. In state 0 it stops
   * after the mode because those fields are still null.
   */
  public String toString()
  {
    StringBuffer text = new StringBuffer(128);
    text.append(messages[9]);
    text.append(modeNames[this.state]);
    text.append(')');
    if (this.state == 0) {
      return text.toString();
    }
    text.append(messages[12]);
    text.append(messages[8]);
    text.append(this.p.toString(16));
    text.append(messages[7]);
    text.append(messages[11]);
    text.append(this.q.toString(16));
    text.append(messages[10]);
    text.append(messages[6]);
    text.append(this.generator.toString(16));
    text.append("\n");
    return text.toString();
  }
  
  static
  {
    // Fills the message table that error paths and toString index by position, then the three mode
    // names that match states 0, 1 and 2.
    String[] strings = new String[13];
    strings[0] = decode("");
    strings[1] = decode("");
    strings[2] = decode("");
    strings[3] = decode("");
    strings[4] = decode("");
    strings[5] = decode("");
    strings[6] = decode("");
    strings[7] = decode("");
    strings[8] = decode("");
    strings[9] = decode("");
    strings[10] = decode("");
    strings[11] = decode("");
    strings[12] = decode("");
    messages = strings;
    String[] modes = new String[3];
    modes[0] = decode("");
    modes[1] = decode("");
    modes[2] = decode("");
    modeNames = modes;
  }
}
