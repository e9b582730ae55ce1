/*
 * Produces and checks ECDSA signatures over bytes supplied through update, treating the whole
 * buffer as the integer e with no hashing or truncation. Init copies the curve, generator, order,
 * cofactor and field size out of the key, together with either the private scalar or the public
 * point. Point arithmetic is delegated to ECUtils. Sign and verify consume the buffer and reset
 * its count, and signatures travel as a DER SEQUENCE of r and s. The get and set parameter calls
 * are unsupported.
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
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class DatawithECDSA
  extends SignatureSpi
{
  /**
   * Serves as both the starting capacity and the slack added on each growth.
   */
  private static final int BUFFER_SIZE = 256;
  private byte[] buffer = new byte[BUFFER_SIZE];
  private int bufferLength = 0;
  private EllipticCurve curve;
  private ECPoint generator;
  private BigInteger order;
  private int cofactor;
  /**
   * Bit length of the curve's field, used as the bit size of each random nonce candidate.
   */
  private int fieldSize;
  private BigInteger privateS;
  private ECPoint publicW;
  private ECParameterSpec params;
  /**
   * Holds 0 until initialized, 1 for signing and 2 for verifying.
   */
  private int state = 0;
  private static final String[] messages;
  
  // XOR-decodes an obfuscated string literal
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      chars[index] = ((char)(chars[index] ^ "\033Mve=".charAt(index % "\033Mve=".length())));
    }
    return new String(chars).intern();
  }
  
  public DatawithECDSA()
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
    // The type check happens before any field changes, so a key of the wrong type keeps the prior
    // setup.
    if (!(privateKey instanceof ECPrivateKey)) {
      throw new InvalidKeyException(messages[4] + privateKey);
    }
    this.state = 1;
    ECPrivateKey ecPrivateKey = (ECPrivateKey)privateKey;
    this.privateS = ecPrivateKey.getS();
    this.params = ecPrivateKey.getParams();
    if (this.params == null) {
      throw new InvalidKeyException(messages[3]);
    }
    this.curve = this.params.getCurve();
    this.generator = this.params.getGenerator();
    this.order = this.params.getOrder();
    this.cofactor = this.params.getCofactor();
    this.fieldSize = this.curve.getField().getFieldSize();
    this.bufferLength = 0;
  }
  
  protected void engineInitVerify(PublicKey publicKey)
    throws InvalidKeyException
  {
    if (!(publicKey instanceof ECPublicKey)) {
      throw new InvalidKeyException(messages[0] + publicKey);
    }
    this.state = 2;
    ECPublicKey ecPublicKey = (ECPublicKey)publicKey;
    this.publicW = ecPublicKey.getW();
    this.params = ecPublicKey.getParams();
    if (this.params == null) {
      throw new InvalidKeyException(messages[1]);
    }
    this.curve = this.params.getCurve();
    this.generator = this.params.getGenerator();
    this.order = this.params.getOrder();
    this.cofactor = this.params.getCofactor();
    this.fieldSize = this.curve.getField().getFieldSize();
    this.bufferLength = 0;
  }
  
  protected void engineSetParameter(String name, Object value)
    throws InvalidParameterException
  {
    throw new UnsupportedOperationException();
  }
  
  protected byte[] engineSign()
    throws SignatureException
  {
    // Because signWithRandom takes its random source as an argument, it can also be called with
    // another SecureRandom.
    return signWithRandom(new SecureRandom());
  }
  
  /**
   * Computes R = k·G for a random k, then r = x(R) mod n and s = k^-1(e + r·d) mod n, and returns
   * r and s DER-encoded. Nothing is truncated here, so e may exceed the order and is reduced only
   * by the final mod.
   */
  protected byte[] signWithRandom(SecureRandom random)
    throws SignatureException
  {
    try
    {
      byte[] digest = new byte[this.bufferLength];
      System.arraycopy(this.buffer, 0, digest, 0, this.bufferLength);
      this.bufferLength = 0;
      BigInteger k;
      int i;
      do
      {
        // Redraws fieldSize-bit candidates until 1 < k < order.
        k = new BigInteger(this.fieldSize, random);
        i = (k.compareTo(this.order) < 0) && (k.compareTo(BigInteger.ONE) > 0) ? 1 : 0;
      } while (i == 0);
      ECPoint R = ECUtils.scalarMultiply(k, this.generator, this.curve);
      BigInteger r = R.getAffineX().mod(this.order);
      BigInteger e = new BigInteger(1, digest);
      BigInteger kInverse = modInverse(k, this.order);
      BigInteger s = kInverse.multiply(e.add(r.multiply(this.privateS))).mod(this.order);
      BigInteger[] signature = { r, s };
      try
      {
        DerOutputStream out = new DerOutputStream(100);
        out.putInteger(signature[0]);
        out.putInteger(signature[1]);
        return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
      }
      catch (IOException ex)
      {
        throw new SignatureException(messages[5]);
      }
    }
    finally {}
  }
  
  protected void engineUpdate(byte b)
    throws SignatureException
  {
    // Grows to bufferLength + 256 when full or one short; for example, with 255 of 256 used, the
    // array becomes 511 long.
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
    // Grows to bufferLength + length + 256 whenever the new bytes would fill or overflow the
    // array.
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
   * Parses r and s, rejects either one outside 1..order-1, and compares x(u1·G + u2·W) mod n
   * against r. A malformed encoding throws SignatureException instead of returning false.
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
        throw new SignatureException(messages[2] + ex);
      }
      if (r.compareTo(BigInteger.ZERO) <= 0) {
        return false;
      }
      if (s.compareTo(BigInteger.ZERO) <= 0) {
        return false;
      }
      if (r.compareTo(this.order) >= 0) {
        return false;
      }
      if (s.compareTo(this.order) >= 0) {
        return false;
      }
      // An empty buffer fails verification here, after the range checks on r and s.
      if (this.bufferLength == 0) {
        return false;
      }
      byte[] digest = new byte[this.bufferLength];
      System.arraycopy(this.buffer, 0, digest, 0, this.bufferLength);
      this.bufferLength = 0;
      BigInteger e = new BigInteger(1, digest);
      // Computes u1 = e·s^-1 and u2 = r·s^-1 mod n; s lies in 1..order-1 by the checks above.
      BigInteger u1 = e.multiply(modInverse(s, this.order)).mod(this.order);
      BigInteger u2 = r.multiply(modInverse(s, this.order)).mod(this.order);
      ECPoint R = ECUtils.addPoints(ECUtils.scalarMultiply(u1, this.generator, this.curve), ECUtils.scalarMultiply(u2, this.publicW, this.curve), this.curve);
      BigInteger xR = R.getAffineX().mod(this.order);
      return xR.compareTo(r) == 0;
    }
    finally {
      // Resets the buffer on every exit path, including early false returns and parse errors.
      this.bufferLength = 0;
    }
  }
  
  // Modular inverse of a mod m via the extended Euclidean algorithm
  private BigInteger modInverse(BigInteger a, BigInteger m)
  {
    // Runs the same extended Euclidean loop as in the DSA class: for a=3 and m=7, it ends with
    // oldT=-2, which is returned as 5.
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
  
  static
  {
    // Fills six messages that the key-type, missing-params, parse and encoding error paths index
    // by position.
    String[] strings = new String[6];
    strings[0] = decode("");
    strings[1] = decode("");
    strings[2] = decode("");
    strings[3] = decode("");
    strings[4] = decode("");
    strings[5] = decode("");
    messages = strings;
  }
}
