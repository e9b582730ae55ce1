/*
 * Implements a MAC engine whose key comes from a password. engineInit takes the password bytes
 * from a SecretKey and takes the salt, iteration count, hash choice and MAC choice from a
 * PBMParameterSpec. It hashes the password followed by the salt the given number of times, then
 * keys an inner javax.crypto.Mac with the final digest. The update, doFinal and reset calls pass
 * straight through to that inner Mac, which is the only per-instance state, so engineInit must
 * succeed before any of them. Message and algorithm-name strings come from a static table built by
 * decode.
 */
package com.ibm.crypto.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Password based MAC: the MAC key is derived by repeatedly hashing
    the password and the salt.
  */
public final class PBM extends MacSpi implements Cloneable{
  /**
   * Construction fails with SecurityException unless IBMJCE.isClassVerified accepts this class.
   */
  public PBM() throws NoSuchAlgorithmException {
    if (!IBMJCE.isClassVerified(getClass()))
      throw new SecurityException(strings[0]);
  }

  /**
   * Inner MAC keyed with the derived key; it stays null until engineInit reaches the MAC lookup,
   * is replaced on each re-init, and is deep-copied by clone.
   */
  private Mac mac;
  private static final int MAC_LENGTH = 20;
  private static final int BLOCK_SIZE = 64;
  private static final java.lang.String algorithm;

  /**
   * Returns the fixed constant rather than asking the inner Mac for its length.
   */
  protected int engineGetMacLength() {
    return MAC_LENGTH;
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params)
  throws InvalidKeyException, InvalidAlgorithmParameterException {
    /** Key must be a SecretKey */
    if (key == null || !(key instanceof SecretKey)) {
      throw new InvalidKeyException (strings[4]);
    }
    byte[] keyBytes = key.getEncoded();
    if (keyBytes == null || keyBytes.length == 0) {
      throw new InvalidKeyException (strings[12]);
    }

    // The instanceof test also rejects null params, so a missing spec fails here.
    if (!(params instanceof PBMParameterSpec)) {
      throw new InvalidAlgorithmParameterException (strings[21]);
    }

    byte[] salt = ((PBMParameterSpec)params).getSalt();
    if (salt == null || salt.length == 0) {
      throw new InvalidAlgorithmParameterException (strings[7]);
    }
    // The spec itself accepts zero, but at least one round is required here, because the do-while
    // below always hashes once.
    int ic = ((PBMParameterSpec)params).getIterationCount();
    if (ic < 1) {
      throw new InvalidAlgorithmParameterException (strings[3]);
    }

    byte digestBytes[] = null;

    MessageDigest digest;
    AlgorithmId owf = ((PBMParameterSpec)params).getOwf();
    if (owf == null) {
      throw new InvalidAlgorithmParameterException (strings[2]);
    }
    String name = owf.getName();
    // Only two hash names are accepted, and they are compared case-insensitively.
    if (name.equalsIgnoreCase(strings[18]) ||
        name.equalsIgnoreCase(strings[1])) {
      try {
        // The named provider is tried first, and only a missing provider falls back to any
        // installed one. A NoSuchAlgorithmException from the named provider skips the fallback and
        // goes straight to the outer catch.
        try {
            digest = MessageDigest.getInstance (name, strings[14]);
        } catch (NoSuchProviderException e) {
           digest = MessageDigest.getInstance(name);
        }
      } catch (NoSuchAlgorithmException e) {
        throw new InvalidAlgorithmParameterException (strings[15] + name + strings[20]);
      }
    }
    else {
      throw new InvalidAlgorithmParameterException(strings[5] + name + strings[16]);
    }

    AlgorithmId macAlg = ((PBMParameterSpec)params).getMac();
    if (macAlg == null) {
      throw new InvalidAlgorithmParameterException (strings[9]);
    }
    name = macAlg.getName();
    /** initialize the mac with the derived key */
    if (name.equalsIgnoreCase(strings[22]) ||
        name.equalsIgnoreCase(strings[11])) {
      // Same lookup order as for the digest: the named provider first, then any provider if that
      // one is absent.
      try {
      try
         {this.mac = Mac.getInstance (name, strings[17]);}
      catch (NoSuchProviderException e)
         {this.mac = Mac.getInstance (name);}
      } catch (NoSuchAlgorithmException e) {
	throw new InvalidAlgorithmParameterException (strings[6] + name + strings[10]);
      }
    }
    else
      throw new InvalidAlgorithmParameterException (strings[13] + name + strings[19]);

    /** do T = password + salt */
    byte[] T = new byte[keyBytes.length + salt.length];

    // The password goes at the start and the salt after it. For example, an 8-byte key and a
    // 16-byte salt give a 24-byte T with the salt at indexes 8 to 23.
    System.arraycopy (keyBytes, 0, T, 0, keyBytes.length);
    System.arraycopy (salt, 0, T, keyBytes.length, salt.length);

    /** do { T = Hash (T) } while --c > 0 */
    do {
      // Each round hashes the previous digest. With ic = 3 the key is H(H(H(password || salt)));
      // with ic = 1 the loop runs once, because --ic reaches 0.
      digestBytes = digest.digest(T);
      T = digestBytes;
    } while (--ic > 0);

    // The derived key is as long as the digest's output.
    SecretKeySpec macKey =
      new SecretKeySpec (digestBytes, strings[8]);
    this.mac.init (macKey);

    /** Zeroize the keyBytes and salt arrays */
    for (int i = 0; i < keyBytes.length; i++)
      keyBytes[i] = (byte) 0x00;
    // salt here is the copy returned by getSalt, so clearing it leaves the spec's stored salt
    // unchanged.
    for (int i = 0; i < salt.length; i++)
      salt[i] = (byte) 0x00;
    keyBytes = null;
    salt = null;
  }

  /**
   * These methods delegate to the inner Mac, which is null until engineInit has run, so they rely
   * on init coming first.
   */
  protected void engineUpdate (byte input)
  {
    mac.update (input);
  }

  protected void engineUpdate (byte[] input, int offset, int len)
  {
    mac.update (input, offset, len);
  }

  protected byte[] engineDoFinal ()
  {
    return mac.doFinal();
  }

  /**
   * Reset keeps the derived key in the inner Mac, so a new message can start without calling
   * engineInit again.
   */
  protected void engineReset ()
  {
    mac.reset();
  }

  /** A clone has its own copy of the keyed inner MAC. */
  public Object clone() throws CloneNotSupportedException
  {
    // super.clone copies fields shallowly, so without the next step both copies would share and
    // interleave one Mac. mac.clone can itself throw CloneNotSupportedException, which propagates
    // to the caller.
    PBM copy = (PBM) super.clone();
    if (mac != null)
      copy.mac = (Mac) mac.clone();
    return copy;
  }

  /** Reverses the character masking applied to the message strings. */
  private static String decode(String s) {
    // Each char is XORed with a mask picked by its position modulo 5, so the pattern repeats every
    // five characters. Interning makes equal results share one String instance.
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0: mask = 5; break;
        case 1: mask = 38; break;
        case 2: mask = 22; break;
        case 3: mask = 23; break;
        default: mask = 6; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

    static {
        algorithm = decode("");
    }

    private static final String[] strings = {
        /* 0 */
        decode(""),
        /* 1 */
        decode(""),
        /* 2 */
        decode(""),
        /* 3 */
        decode(""),
        /* 4 */
        decode(""),
        /* 5 */
        decode(""),
        /* 6 */
        decode(""),
        /* 7 */
        decode(""),
        /* 8 */
        decode("MKwtUMg'"),
        /* 9 */
        decode(""),
        /* 10 */
        decode(""),
        /* 11 */
        decode(""),
        /* 12 */
        decode(""),
        /* 13 */
        decode(""),
        /* 14 */
        decode("Ld[]E@"),
        /* 15 */
        decode(""),
        /* 16 */
        decode(""),
        /* 17 */
        decode("VSx]E@"),
        /* 18 */
        decode("VnW:7"),
        /* 19 */
        decode(""),
        /* 20 */
        decode(""),
        /* 21 */
        decode(""),
        /* 22 */
        decode("MKwtUMg'"),
    };
}
