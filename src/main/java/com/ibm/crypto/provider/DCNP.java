/*
 * A CipherSpi that hands every operation to one DESCipher, built in the constructor from the two
 * names[] strings. Apart from the block size, which is fixed at 8, each engine method passes its
 * arguments to the same method of that instance and returns its result. The mode, padding, key and
 * buffered input therefore all live in the wrapped cipher. Calls made on this object reach that
 * cipher in the order the caller makes them.
 */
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

  /**
   * This is the only state, and every method except engineGetBlockSize reads it.
   */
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
      // names[1] is passed first and names[0] second, so this order decides what the wrapped
      // cipher is set up with.
      cipher = new DESCipher(names[1], names[0]);
	  }catch (Exception e) {
		    e.printStackTrace();
		  }
  }


  @Override
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    // The mode string goes to the wrapped cipher unchanged, and any NoSuchAlgorithmException it
    // raises passes through to the caller.
    cipher.engineSetMode(mode);
  }

  @Override
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    cipher.engineSetPadding(padding);
  }


  @Override
  protected int engineGetBlockSize() {
    // Returns a constant 8 instead of asking the wrapped cipher.
    return 8;
  }

  @Override
  protected int engineGetOutputSize(int inputLen) {
    // The result depends on the wrapped cipher's buffered input and padding, so it can change
    // after update calls.
    return cipher.engineGetOutputSize(inputLen);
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
  (int opmode, Key key, SecureRandom random) 
         throws InvalidKeyException {
    // All three init overloads forward unchanged, so the checks on key and parameters take place
    // in the wrapped cipher.
    cipher.engineInit(opmode, key, random);
  }

  @Override
  protected void engineInit
  (int opmode, Key key, AlgorithmParameterSpec params,       
   SecureRandom random) 
  throws InvalidKeyException, InvalidAlgorithmParameterException {
    cipher.engineInit(opmode, key, params, random);
  }

  @Override
  protected void engineInit
  (int opmode, Key key, AlgorithmParameters params,   
   SecureRandom random) 
  throws InvalidKeyException, InvalidAlgorithmParameterException {
    cipher.engineInit(opmode, key, params, random);
  }

  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    // Input left buffered after an update call stays inside the wrapped cipher until a later
    // update or doFinal.
    return cipher.engineUpdate(input, inputOffset, inputLen);
  }

  @Override
  protected int engineUpdate
  (byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
   throws ShortBufferException {
    return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

  @Override
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) 
    throws IllegalBlockSizeException, BadPaddingException {
    // Finishes the operation in the wrapped cipher, which raises any padding or block-size errors.
    return cipher.engineDoFinal(input,inputOffset,inputLen);
  }

  @Override
  protected int engineDoFinal
  (byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
   throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
    return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }
  
  @Override
  protected int engineGetKeySize (Key key) throws InvalidKeyException {
    return cipher.engineGetKeySize(key);
  }
  
  @Override
  protected byte[] engineWrap (Key key)
  throws IllegalBlockSizeException, InvalidKeyException {
    // Wrapping and unwrapping are forwarded as well, so encoding and rebuilding the key happen in
    // the wrapped cipher's own implementation.
    return cipher.engineWrap(key);
  }

  @Override
  protected Key engineUnwrap
  (byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
  throws InvalidKeyException, NoSuchAlgorithmException {
    return cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
  }
}
