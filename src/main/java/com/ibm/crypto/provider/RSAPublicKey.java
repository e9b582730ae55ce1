/*
 * Holds an RSA public key as an X.509 key whose key bits are the DER sequence of modulus and
 * public exponent. The value constructor checks the key length and builds the sequence. The
 * byte-array constructor runs the inherited decode and then the same check on the parsed fields.
 * parseKeyBits fills the fields that the getters and toString read, and turns every failure it
 * hits into an InvalidKeyException.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

final class RSAPublicKey
extends X509Key
implements java.security.interfaces.RSAPublicKey, Serializable
{
  static final long  serialVersionUID    = -6195576206650062694L;

  private BigInteger modulus,
                     publicExponent;

  /**
   * Four message strings from the static initializer: indexes 0 and 1 label the modulus and
   * exponent in toString, 2 prefixes encoding failures and 3 prefixes parse failures.
   */
  private static final
  String[] messages;
  // decodes the XOR-encoded message strings
  static {
    // Passes with state -1, 0, 1 and 2 store at indexes 0 to 3 in turn, and the last one publishes
    // the array to messages. Each character is XORed with key0 to key4, chosen by its position
    // modulo 5.
    String[] decoded = new String[4];
    String[] strings = decoded;
    int i = 0;
    String s = "";
    int state = -1;

do {
    final int passedState = state;
    state = 5;
    int key0 = 36, key1 = 71, key2 = 19, 
        key3 = 119, key4 = 70;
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
      strings = decoded;
      i = 2;
      s = "";
      state = 1;
      continue;
    }
    case 1: {
      strings[i] = intern;
      strings = decoded;
      i = 3;
      s = "";
      state = 2;
      continue;
    }
    case 2: {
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

  public RSAPublicKey (BigInteger modulus, BigInteger publicExponent)
  throws InvalidKeyException {
    algid = new AlgIdRSA();

    this.modulus = modulus;
    this.publicExponent = publicExponent;

    // The check runs before encoding, so a key it rejects never gets key bits; an IOException
    // while encoding surfaces with the messages[2] prefix.
    RSAKeyFactory.checkKeyLength (this.modulus.bitLength(), this.publicExponent);

    try {
      // DER encode, each component as an INTEGER (tag 2)
      DerValue[] derValues = new DerValue[2];
      // Modulus comes first, then exponent, the order parseKeyBits reads them in.
      derValues[0] = new DerValue((byte) 2, modulus.toByteArray());
      derValues[1] = new DerValue((byte) 2, publicExponent.toByteArray());

      DerOutputStream out = new DerOutputStream();

      out.putSequence(derValues);
      this.key = out.toByteArray();
      this.encode();
    } catch (IOException e) {
      throw new InvalidKeyException( messages[2]+e.getMessage());
    }
  }

  public RSAPublicKey (byte[] data)
  throws InvalidKeyException {
    // decode throws no IOException to convert here, since parseKeyBits already reports failures as
    // InvalidKeyException; the length check then runs on the parsed modulus and exponent.
    decode (data);
    RSAKeyFactory.checkKeyLength (modulus.bitLength(), publicExponent);
  }

  /* ====================================================================== */

  public BigInteger getModulus()
  {
    return modulus;
  }

  public BigInteger getPublicExponent()
  {
    return publicExponent;
  }

  /* ====================================================================== */

  public String toString()
  {
    // Both numbers print in decimal, each after its label and followed by a newline.
    return messages[0]+ modulus.toString() + "\n"+
           messages[1]+ publicExponent.toString() + "\n";
  }

  /* ====================================================================== */

  /**
   * Decodes the DER sequence in the key bits into the modulus and the
   * public exponent; a negative modulus is read as unsigned.
   */
  protected void parseKeyBits()
  throws InvalidKeyException
  {
    try {
      DerInputStream derIn = new DerInputStream (key);
      DerValue[] derValues;
// Only the first two elements of the sequence are read, as modulus and exponent.
derValues=derIn.getSequence(2);
try{modulus=derValues[0].getInteger();
// A modulus with its top bit set and no leading zero byte decodes as negative, so its
// two's-complement bytes are reread as unsigned: bytes 0x80 0x01 become 32769 instead of -32767.
// The public exponent gets no such correction.
if(modulus.signum()<0){
modulus=new BigInteger(1,modulus.toByteArray());}
}catch(Exception e){throw e;}
publicExponent=derValues[1].getInteger();
}catch(Exception e){throw new InvalidKeyException(messages[3]+e.getMessage());}}}
