/*
 * Holds an RSA private key in Chinese Remainder Theorem form as a PKCS#8 PrivateKeyInfo. Its key
 * bits are the DER sequence of version, n, e, d, p, q, dP, dQ and the CRT coefficient. The
 * component constructor turns each nonzero argument into bytes and lets fillMissingComponents
 * derive the zero ones from p, q and e. It then stores the results in the BigInteger fields and
 * builds the DER key bits. The byte-array constructor goes the other way through the inherited
 * decode, and parseKeyBits reads the nine INTEGERs back into the same fields the getters return.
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

final class RSAPrivateCrtKey
extends PrivateKeyInfo
implements java.security.interfaces.RSAPrivateCrtKey, Serializable
{
  static final long      serialVersionUID    = 4979297236007557055L;

  /**
   * version is preset to zero and written as the first INTEGER by the component constructor;
   * parseKeyBits overwrites it with whatever the encoding holds and makes no check on its value.
   */
  private BigInteger     version             = BigInteger.ZERO,
                         modulus,
                         publicExponent,
                         privateExponent,
                         primeP,
                         primeQ,
                         primeExponentP,
                         primeExponentQ,
                         crtCoefficient;

  /**
   * Exception message prefixes, filled once by the static initializer: index 0 for encoding
   * failures, 1 for failures while deriving components, 2 for parse failures and 3 for trailing
   * data after the last INTEGER.
   */
  private static final
  String[] messages;
  // decodes the XOR-encoded message strings
  static {
    // The loop makes one pass per entry: state -1, 0, 1 and 2 select the branch that stores that
    // pass's result at index 0, 1, 2 and 3, and the state-2 branch publishes the filled array to
    // messages and leaves the loop.
    String[] decoded = new String[4];
    String[] strings = decoded;
    int i = 0;
    String s = "";
    int state = -1;

do {
    final int passedState = state;
    state = 5;
    int key1 = 54, key2 = 76, key3 = 101, 
        key4 = 122;
    final char[] chars = s.toCharArray();
    final int len = chars.length;
    // Each char is XORed with a key picked by its position modulo 5: position 0 uses state, which
    // was just set to 5, and positions 1 to 4 use key1 to key4.
    for (int o = 0; len > o;) {
      final char curChar = chars[o];
      final int mod = o % state;
      int move;
      switch (mod) {
      case 0: {
        move = state;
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

  /**
   * This constructor takes the various RSA key parameters to create an
   * RSAPrivateCrtKey object.
   * Most of these may be zero, in which case they will be calculated using
   * the cryptographically significant values.
   *
   * The values are those defined in the RSA Public-Key Cryptography standard.
   *
   * @param pmodulus the RSA modulus n, n = p*q
   * @param privateExp the RSA private exponent d
   * @param publicExp the RSA public exponent e
   * @param primeP the prime (large) p
   * @param primeQ the prime (large) q
   * @param primeExpP the prime exponent for the (large) PrimeP p
   * @param primeExpQ the prime exponent for the (large) PrimeQ q
   * @param crtCoeff the CRT coefficient q^(-1) mod p
   *
   * @throws InvalidKeyException if the key parameters are unable to produce a
   * valid key
   */
  public RSAPrivateCrtKey (BigInteger pmodulus,
                           BigInteger privateExp,
                           BigInteger publicExp,
                           BigInteger primeP,
                           BigInteger primeQ,
                           BigInteger primeExpP,
                           BigInteger primeExpQ,
                           BigInteger crtCoeff)
  throws InvalidKeyException {
    algid = new AlgIdRSA();

// A zero argument is left as null bytes, which marks that component as missing for
// fillMissingComponents; a nonzero value keeps its two's-complement bytes, so a negative argument
// is read back there as an unsigned magnitude.
byte[]modulus=null;
try{
if(pmodulus.compareTo(BigInteger.ZERO)!=0){
modulus=pmodulus.toByteArray();}
}catch(Exception e){throw e;}
byte[]privateExponent=null;
try{
if(privateExp.compareTo(BigInteger.ZERO)!=0){
privateExponent=privateExp.toByteArray();}
}catch(Exception e){throw e;}
byte[]publicExponent=null;
try{
if(publicExp.compareTo(BigInteger.ZERO)!=0){
publicExponent=publicExp.toByteArray();}
}catch(Exception e){throw e;}
byte[]primePBytes=null;
try{
if(primeP.compareTo(BigInteger.ZERO)!=0){
primePBytes=primeP.toByteArray();}
}catch(Exception e){throw e;}
byte[]primeQBytes=null;
try{
if(primeQ.compareTo(BigInteger.ZERO)!=0){
primeQBytes=primeQ.toByteArray();}
}catch(Exception e){throw e;}
byte[]primeExponentP=null;
try{
if(primeExpP.compareTo(BigInteger.ZERO)!=0){
primeExponentP=primeExpP.toByteArray();}
}catch(Exception e){throw e;}
byte[]primeExponentQ=null;
try{
if(primeExpQ.compareTo(BigInteger.ZERO)!=0){
primeExponentQ=primeExpQ.toByteArray();}
}catch(Exception e){throw e;}
byte[]crtCoefficient=null;
try{
if(crtCoeff.compareTo(BigInteger.ZERO)!=0){
crtCoefficient=crtCoeff.toByteArray();}
}catch(Exception e){throw e;}
      // Array order here is n, d, e, p, q, dP, dQ, coefficient, the index layout
      // fillMissingComponents relies on; it differs from the DER order below, where e comes before
      // d.
      byte [][] components = { modulus, privateExponent, publicExponent,
                                primePBytes, primeQBytes, primeExponentP,
                                primeExponentQ, crtCoefficient };

      // Any failure while deriving, such as a zero p or q (null slot) or a value with no modular
      // inverse, becomes an InvalidKeyException prefixed with messages[1].
      try {
        fillMissingComponents(components);
      }
      catch(Exception e) {
        throw new InvalidKeyException(messages[1]+e.getMessage());
      }

      // Every slot is filled by now and holds the toByteArray of a non-negative value, so these
      // signed reads give back the same numbers.
      this.modulus = new BigInteger(components[0]);
      this.privateExponent = new BigInteger(components[1]);
      this.publicExponent = new BigInteger(components[2]);
      this.primeP = new BigInteger(components[3]);
      this.primeQ = new BigInteger(components[4]);
      this.primeExponentP = new BigInteger(components[5]);
      this.primeExponentQ = new BigInteger(components[6]);
      this.crtCoefficient = new BigInteger(components[7]);

      // The length check runs on the completed modulus and public exponent before any encoding, so
      // a key it refuses never gets key bits.
      RSAKeyFactory.checkKeyLength (this.modulus.bitLength(), this.publicExponent);

      try {
      // DER encode, each component as an INTEGER (tag 2)
      DerValue[] derValues = new DerValue[9];
      // Field order follows the PKCS#1 RSAPrivateKey sequence (version, n, e, d, p, q, dP, dQ,
      // coefficient), and parseKeyBits reads them back in exactly this order.
      derValues[0] = new DerValue((byte) 2, version.toByteArray());
      derValues[1] = new DerValue((byte) 2, this.modulus.toByteArray());
      derValues[2] = new DerValue((byte) 2, this.publicExponent.toByteArray());
      derValues[3] = new DerValue((byte) 2, this.privateExponent.toByteArray());
      derValues[4] = new DerValue((byte) 2, this.primeP.toByteArray());
      derValues[5] = new DerValue((byte) 2, this.primeQ.toByteArray());
      derValues[6] = new DerValue((byte) 2, this.primeExponentP.toByteArray());
      derValues[7] = new DerValue((byte) 2, this.primeExponentQ.toByteArray());
      derValues[8] = new DerValue((byte) 2, this.crtCoefficient.toByteArray());

      DerOutputStream out = new DerOutputStream();

      out.putSequence(derValues);
      // The sequence is stored as key before the inherited encode() runs; an IOException from
      // either step surfaces as an InvalidKeyException prefixed with messages[0].
      this.key = out.toByteArray();
      this.encode();
    } catch (IOException e) {
      throw new InvalidKeyException( messages[0]+e.getMessage());
    }
  }

  public RSAPrivateCrtKey (byte[] data)
  throws InvalidKeyException {
    // Only IOException is converted here, keeping just its message; an InvalidKeyException from
    // the length check passes through unchanged.
    try {
      decode (data);
      RSAKeyFactory.checkKeyLength (modulus.bitLength(), publicExponent);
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

  public BigInteger getPublicExponent()
  {
    return publicExponent;
  }

  public BigInteger getPrimeP()
  {
    return primeP;
  }

  public BigInteger getPrimeQ()
  {
    return primeQ;
  }

  public BigInteger getPrimeExponentP()
  {
    return primeExponentP;
  }

  public BigInteger getPrimeExponentQ()
  {
    return primeExponentQ;
  }

  public BigInteger getCrtCoefficient()
  {
    return crtCoefficient;
  }

  /* ====================================================================== */

  /**
   * Decodes the DER sequence in the key bits into the key components.
   */
  protected void parseKeyBits()
  throws IOException
  {
    try {
      // Each getData().getInteger() call consumes the next INTEGER of the sequence contents, so
      // the nine reads must stay in the encoding order.
      final DerValue keyData=new DerValue(this.key);
try{version=keyData.getData().getInteger();
modulus=keyData.getData().getInteger();
publicExponent=keyData.getData().getInteger();
privateExponent=keyData.getData().getInteger();
primeP=keyData.getData().getInteger();
primeQ=keyData.getData().getInteger();
primeExponentP=keyData.getData().getInteger();
primeExponentQ=keyData.getData().getInteger();
crtCoefficient=keyData.getData().getInteger();
// Bytes left after the ninth INTEGER make the encoding invalid; this and every other failure is
// rethrown as an IOException prefixed with messages[2].
if(keyData.getData().available()!=0){throw new IOException(messages[3]);}
}catch(Exception e){throw e;}}catch(Exception e){throw new IOException(messages[2]+e.getMessage());}}

// Computes the missing components in place, making sure that p > q.
private static void fillMissingComponents(byte[][]bytes){
int i;
// Slots are indexed as in the constructor's array (0 n, 1 d, 2 e, 3 p, 4 q, 5 dP, 6 dQ, 7
// coefficient); a null byte array leaves its slot null, meaning missing.
final BigInteger[] components=new BigInteger[8];

for(i=0;i<8;i++){
if(bytes[i]!=null){
components[i]=new BigInteger(1,bytes[i]);}
}

// p and q are required. When p < q they swap along with dP and dQ, and any given coefficient is
// dropped because it was q^-1 mod p for the old order and must be recomputed.
if(components[3].compareTo(components[4])<0){
BigInteger temp=components[3];
components[3]=components[4];
components[4]=temp;temp=components[5];
components[5]=components[6];
components[6]=temp;components[7]=null;}

// Derivations run in dependency order: coefficient and n need only p and q, d needs e and the
// primes, and dP and dQ need d. Example with p = 11, q = 7, e = 7 and all else zero: coefficient =
// 7^-1 mod 11 = 8, n = 77, d = 7^-1 mod 60 = 43, dP = 43 mod 10 = 3, dQ = 43 mod 6 = 1.
if(components[7]==null){
components[7]=((components[4]).modInverse(components[3]));}


if(components[0]==null){
components[0]=((components[3]).multiply(components[4]));}


if(components[1]==null){
// d is the inverse of e modulo (p-1)(q-1); it needs e, so a missing d with a zero e fails on the
// null slot.
components[1]=(((components[2]).modInverse((((components[3]).subtract(BigInteger.ONE)).multiply((components[4]).subtract(BigInteger.ONE))))));}


if(components[5]==null){
components[5]=((components[1]).mod((components[3]).subtract(BigInteger.ONE)));}

if(components[6]==null){
components[6]=((components[1]).mod((components[4]).subtract(BigInteger.ONE)));}

// The caller's arrays are replaced with the final values. e is never derived, so a zero public
// exponent fails here even when d is supplied.
for(i=0;i<8;i++){
bytes[i]=components[i].toByteArray();}
}
}
