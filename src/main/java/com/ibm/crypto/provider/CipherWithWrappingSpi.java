/*
 * Implements key wrapping and unwrapping for a CipherSpi subclass on top of the subclass's own
 * engineDoFinal. Wrapping passes the key's encoded form through one final call. Unwrapping runs
 * the wrapped bytes through engineDoFinal, then rebuilds a public, private or secret key from the
 * output according to the requested key type. Public and private keys are built by a KeyFactory,
 * which is first requested from the provider named by messages[2] or messages[6]. When that
 * algorithm or provider is not available, the code falls back to the default provider lookup.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherWithWrappingSpi extends CipherSpi {
  
    private static final String[] messages;
    // Encoded literals, decoded by XOR with a repeating five-value key
    static {
        String[] encoded = {"", "", "\027vJ\030@\033", "", "", "", "\027vJ\030@\033"};
        int[] mask = {94, 52, 7, 82, 3};
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ mask[i % 5]);
            }
            messages[n] = new String(chars).intern();
        }
    }

  @Override
  protected final byte[] engineWrap(Key key)
  throws IllegalBlockSizeException, InvalidKeyException {
    byte[] wrapped = null;
    try {
      byte[] encoded = key.getEncoded();
      // A key that has no encoding, or an empty one, is rejected with InvalidKeyException instead
      // of being passed to the cipher.
      if ((encoded == null) || (encoded.length == 0))
        throw new InvalidKeyException(messages[3]);
      wrapped = this.engineDoFinal(encoded, 0, encoded.length);
    } catch (BadPaddingException e) {
    }
    return wrapped;
  }


  @Override
  protected final Key engineUnwrap(byte[] wrappedKey,
                                   String wrappedKeyAlgorithm,
                                   int wrappedKeyType)
  throws InvalidKeyException, NoSuchAlgorithmException {
    Key key = null;
    byte[] original = null;
    try {
      // Padding and block-size failures during the decrypt both become a bare InvalidKeyException,
      // so the caller only sees key-related errors from this method.
      original = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException e) {
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException();
    }

    // A type other than the three Cipher key constants matches no case, so the method returns
    // null.
    switch (wrappedKeyType) {
      case Cipher.PUBLIC_KEY:
        key = generatePublicKey (original, wrappedKeyAlgorithm);
        break;
      case Cipher.PRIVATE_KEY:
        key = generatePrivateKey (original, wrappedKeyAlgorithm);
        break;
      case Cipher.SECRET_KEY:
        key = createSecretKey (original, wrappedKeyAlgorithm);
        break;
    }
    return key;
  }


  private final PublicKey generatePublicKey 
  (byte[] original, String wrappedKeyAlgorithm) 
  throws InvalidKeyException, NoSuchAlgorithmException {
    PublicKey returned = null;
    try {
      // Decodes the bytes as X.509 SubjectPublicKeyInfo. If the named provider is missing or lacks
      // the algorithm, the default lookup is tried. If that also fails, the error message puts the
      // algorithm name between messages[1] and messages[0]. A spec rejected by either factory
      // becomes InvalidKeyException.
      returned = KeyFactory.getInstance (wrappedKeyAlgorithm,messages[2])
        .generatePublic(new X509EncodedKeySpec(original));
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      try {
        returned = KeyFactory.getInstance (wrappedKeyAlgorithm)
            .generatePublic(new X509EncodedKeySpec(original));
      } catch (NoSuchAlgorithmException nsae) {
                throw new NoSuchAlgorithmException(messages[1]
                    + wrappedKeyAlgorithm + messages[0]);
      } catch (InvalidKeySpecException ikse) {
        throw new InvalidKeyException(ikse);
      }
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException(e);
    }
    return returned;
  }


  private final PrivateKey generatePrivateKey 
  (byte[] original, String wrappedKeyAlgorithm) 
  throws InvalidKeyException, NoSuchAlgorithmException {
    PrivateKey returned = null;
    try {
      // Same two-step lookup as the public path, but the bytes are decoded as PKCS#8. A success on
      // the first try returns at once, so the returned variable is used only on the fallback path.
      return KeyFactory.getInstance (wrappedKeyAlgorithm,messages[6])
        .generatePrivate(new PKCS8EncodedKeySpec(original));
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      try {
        returned = KeyFactory.getInstance (wrappedKeyAlgorithm)
            .generatePrivate(new PKCS8EncodedKeySpec(original));
      } catch (NoSuchAlgorithmException nsae) {
                throw new NoSuchAlgorithmException(messages[5]
                   + wrappedKeyAlgorithm + messages[4]);
      } catch (InvalidKeySpecException ikse) {
        throw new InvalidKeyException(ikse);
      }
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException(e);
    }
    return returned;
  }


  private final SecretKey createSecretKey 
  (byte[] original, String wrappedKeyAlgorithm) {

    // The decrypted bytes become raw secret-key material, and nothing checks their length against
    // the algorithm.
    return new SecretKeySpec(original, wrappedKeyAlgorithm);

  }

}
