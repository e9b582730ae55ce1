/*
 * Static helpers that turn encoded key bytes into Key objects: X.509 for public keys, PKCS#8 for
 * private keys and raw bytes for secret keys. buildKey chooses the helper from a Cipher key-type
 * constant. Each KeyFactory decoder first asks the provider named in messages, then retries with
 * the default provider lookup when the algorithm or the provider is not found. Spec errors become
 * InvalidKeyException.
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

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class ConstructKeys {
    private static final String[] messages;

    // Encoded literals, decoded by XOR with a repeating five-value key
    static {
        String[] encoded = {"", "", "\0170?\032W\003", "\0170?\032W\003", "", ""};
        int[] mask = {70, 114, 114, 80, 20};
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ mask[i % 5]);
            }
            messages[n] = new String(chars).intern();
        }
    }


  static final PublicKey decodePublicKey 
  (byte[] encoded, String keyalgorithm) 
  throws InvalidKeyException, NoSuchAlgorithmException {
    PublicKey returned = null;
    try {
      // If this lookup fails, the fallback below is tried. When the fallback also fails, its
      // message is messages[5], then the algorithm name, then messages[4].
      returned = KeyFactory.getInstance (keyalgorithm,messages[3])
        .generatePublic(new X509EncodedKeySpec(encoded));
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      try {
        returned = KeyFactory.getInstance (keyalgorithm)
          .generatePublic(new X509EncodedKeySpec(encoded));
      } catch (NoSuchAlgorithmException nsae) {
				throw new NoSuchAlgorithmException
					(messages[5] + keyalgorithm + messages[4]);
      } catch (InvalidKeySpecException ikse) {
        throw new InvalidKeyException(ikse);
      }
    } catch (InvalidKeySpecException e) {
      // This outer catch handles only a spec rejected by the first factory; a spec rejected by the
      // fallback factory is handled by the inner catch.
      throw new InvalidKeyException(e);
    }
    return returned;
  }

  
  static final PrivateKey decodePrivateKey 
  (byte[] encoded, String keyalgorithm) 
  throws InvalidKeyException, NoSuchAlgorithmException {
    PrivateKey returned = null;
    try {
      // A success returns directly, so returned is only set on the fallback path. A fallback
      // failure puts the name between messages[0] and messages[1].
      return KeyFactory.getInstance (keyalgorithm,messages[2])
        .generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      try {
        returned = KeyFactory.getInstance (keyalgorithm)
          .generatePrivate(new PKCS8EncodedKeySpec(encoded));
      } catch (NoSuchAlgorithmException nsae) {
				throw new NoSuchAlgorithmException
(messages[0] + keyalgorithm + messages[1]);
      } catch (InvalidKeySpecException ikse) {
        throw new InvalidKeyException(ikse);
      }
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException(e);
    }
    return returned;
  }

  
  static final SecretKey createSecretKey 
  (byte[] encoded, String keyalgorithm) {
    // Builds the key from the bytes and algorithm name with no check of length or content.
    return new SecretKeySpec(encoded, keyalgorithm);
  }
  

  static final Key buildKey 
  (byte[] encoded, String keyalgorithm, int type) 
         throws InvalidKeyException, NoSuchAlgorithmException {
    Key key = null;
    // A type that matches none of the three constants leaves key null, and null is returned.
    switch (type) {
      case Cipher.PUBLIC_KEY:
        key = decodePublicKey(encoded, keyalgorithm);
        break;
      case Cipher.PRIVATE_KEY:
        key = decodePrivateKey(encoded, keyalgorithm);
        break;
      case Cipher.SECRET_KEY:
        key = createSecretKey(encoded, keyalgorithm);
        break;
    }
    return key;
  }
}
