package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;


public final class DCNP extends CipherSpi {

  private DESCipher cipher;

  
    private static final String[] names;
    // Encoded literals, decoded by XOR with a repeating five-value key
    static {
        String[] encoded = {"r\033\021pnX\035/v", "\1776\002"};
        int[] mask = {60, 116, 65, 17, 10};
        names = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ mask[i % 5]);
            }
            names[n] = new String(chars).intern();
        }
    }  
  public DCNP() {
	  try{
      cipher = new DESCipher(names[1], names[0]);
	  }catch (Exception e) {
		    e.printStackTrace();
		  }
  }


  @Override
  protected void engineSetMode(String someInput) throws NoSuchAlgorithmException {
    cipher.engineSetMode(someInput);
  }

  @Override
  protected void engineSetPadding(String someInput) throws NoSuchPaddingException {
    cipher.engineSetPadding(someInput);
  }


  @Override
  protected int engineGetBlockSize() {
    return 8;
  }

  @Override
  protected int engineGetOutputSize(int someInput) {
    return cipher.engineGetOutputSize(someInput);
  }

  @Override
  protected byte[] engineGetIV() {
    return cipher.engineGetIV();
  }

  @Override
  protected AlgorithmParameters engineGetParameters() {
    return cipher.engineGetParameters();
  }

  @Override
  protected void engineInit 
  (int someInput, Key someKey, SecureRandom someRandom) 
         throws InvalidKeyException {
    cipher.engineInit(someInput, someKey, someRandom);
  }

  @Override
  protected void engineInit
  (int someInput, Key someKey, AlgorithmParameterSpec someSpec,       
   SecureRandom someRandom) 
  throws InvalidKeyException, InvalidAlgorithmParameterException {
    cipher.engineInit(someInput, someKey, someSpec, someRandom);
  }

  @Override
  protected void engineInit
  (int someInput, Key someKey, AlgorithmParameters someParams,   
   SecureRandom someRandom) 
  throws InvalidKeyException, InvalidAlgorithmParameterException {
    cipher.engineInit(someInput, someKey, someParams, someRandom);
  }

  @Override
  protected byte[] engineUpdate(byte[] someInput, int inputOffset, int inputLen) {
    return cipher.engineUpdate(someInput, inputOffset, inputLen);
  }

  @Override
  protected int engineUpdate
  (byte[] someInput, int inputOffset, int inputLen, byte[] output, int outputOffset)
   throws ShortBufferException {
    return cipher.engineUpdate(someInput, inputOffset, inputLen, output, outputOffset);
  }

  @Override
  protected byte[] engineDoFinal(byte[] someInput, int inputOffset, int inputLen) 
    throws IllegalBlockSizeException, BadPaddingException {
    return cipher.engineDoFinal(someInput,inputOffset,inputLen);
  }

  @Override
  protected int engineDoFinal
  (byte[] someInput, int inputOffset, int inputLen, byte[] output, int outputOffset)
   throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
    return cipher.engineDoFinal(someInput, inputOffset, inputLen, output, outputOffset);
  }
  
  @Override
  protected int engineGetKeySize (Key someKey) throws InvalidKeyException {
    return cipher.engineGetKeySize(someKey);
  }
  
  @Override
  protected byte[] engineWrap (Key someKey)
  throws IllegalBlockSizeException, InvalidKeyException {
    return cipher.engineWrap(someKey);
  }

  @Override
  protected Key engineUnwrap
  (byte[] someKey, String someString, int someInteger)
  throws InvalidKeyException, NoSuchAlgorithmException {
    return cipher.engineUnwrap(someKey, someString, someInteger);
  }
}
