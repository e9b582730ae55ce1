/*
 * Holds an RSA private key given only by its modulus and private exponent, as a PKCS#8
 * PrivateKeyInfo whose key bits are a DER sequence of those two INTEGERs. The value constructor
 * stores both numbers, runs the key-length check and builds the sequence. The byte-array
 * constructor goes through the inherited decode, and parseKeyBits reads the two INTEGERs back into
 * the fields the getters return.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

final class RSAPrivateKey
extends PrivateKeyInfo
implements java.security.interfaces.RSAPrivateKey, Serializable
{
  static final long      serialVersionUID    = -5387735831354112582L;

  private BigInteger     modulus,
                         privateExponent;

  /**
   * Two exception message prefixes, filled by the static initializer: index 0 for trailing data in
   * the key bits and index 1 for encoding failures.
   */
  private static final
  String[] messages;
  // decodes the XOR-encoded message strings
  static {
    // Two passes run: state -1 stores its result at index 0 and moves to state 0, which stores at
    // index 1, publishes the array to messages and stops. Characters are XORed with key0 to key4
    // by position modulo 5.
    String[] decoded = new String[2];
    String[] strings = decoded;
    int i = 0;
    String s = "";
    int state = -1;

do {
    final int passedState = state;
    state = 5;
    int key0 = 55, key1 = 41, key2 = 36, 
        key3 = 67, key4 = 67;
    final char[] chars = s.toCharArray();
    final int len = chars.length;
    for (int o = 0; len > o;) {
      final char curChar = chars[o];
      final int mod = o % state;
      int move;
      switch (mod) {
      case 0: {
        move = key0;
        break;
      }
      case 1: {
        move = key1;
        break;
      }
      case 2: {
        move = key2;
        break;
      }
      case 3: {
        move = key3;
        break;
      }
      default: move = key4;
      }
      final char newChar = (char) (curChar ^ move);
      chars[o] = newChar;
      o++;
    }
    final String intern = new String(chars).intern();
    switch (passedState) {
    case 0: {
      strings[i] = intern;
      messages = decoded;
      break;
    }
    default: {
      strings[i] = intern;
      strings = decoded;
      i = 1;
      s = "";
      state = 0;
      continue;
    }
    }break;
  }while (true);
}


  /* ====================================================================== */

  public RSAPrivateKey (BigInteger modulus, BigInteger privateExponent)
  throws InvalidKeyException {
    algid = new AlgIdRSA();

    this.modulus = modulus;
    this.privateExponent = privateExponent;

    // No public exponent is known for this key, so the length check gets null in its place.
    RSAKeyFactory.checkKeyLength (this.modulus.bitLength(), null);

    try {
      // DER encode, each component as an INTEGER (tag 2)
      DerValue[] derValues = new DerValue[2];
      // There is no version field, unlike the CRT key: the key bits hold just n and d, and
      // parseKeyBits expects exactly that order.
      derValues[0] = new DerValue((byte) 2, modulus.toByteArray());
      derValues[1] = new DerValue((byte) 2, privateExponent.toByteArray());

      DerOutputStream out = new DerOutputStream();

      out.putSequence(derValues);
      this.key = out.toByteArray();
      this.encode();
    } catch (IOException e) {
      throw new InvalidKeyException( messages[1]+e.getMessage());
    }
  }

  public RSAPrivateKey (byte[] data)
  throws InvalidKeyException {
    try {
      // An IOException from decoding becomes an InvalidKeyException carrying only its message.
      decode (data);
    }
    catch (IOException e) {
      throw new InvalidKeyException (e.getMessage());
    }
  }

  /* ====================================================================== */

  public BigInteger getModulus()
  {
    return modulus;
  }

  public BigInteger getPrivateExponent()
  {
    return privateExponent;
  }

  /* ====================================================================== */


  /**
   * Decodes the DER sequence in the key bits into the modulus and the
   * private exponent.
   */
  protected void parseKeyBits()
  throws IOException
  {
    try {
      final DerValue keyData=new DerValue(this.key);
// Both reads consume successive INTEGERs from the sequence contents. Any leftover bytes raise an
// IOException with messages[0], and every failure is rethrown as an IOException keeping just the
// message.
try{modulus=keyData.getData().getInteger();
privateExponent=keyData.getData().getInteger();
if(keyData.getData().available()!=0){throw new IOException(messages[0]);}
}catch(Exception e){throw e;}}catch(Exception e){throw new IOException(e.getMessage());}}}
