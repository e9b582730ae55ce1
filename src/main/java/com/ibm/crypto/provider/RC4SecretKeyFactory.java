/*
 * Converts RC4 key specs and foreign secret keys into RC4SecretKey objects, and RC4 keys back into
 * specs, for the JCA SecretKeyFactory API. Every message, algorithm name, format name and spec
 * class name it uses is read by index from the strings table, which the static block fills once
 * when the class loads.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

final public class RC4SecretKeyFactory
   extends SecretKeyFactorySpi
{
    /**
     * Construction fails with a SecurityException unless the provider's class check accepts this
     * class, so no instance exists without that check passing.
     */
    public RC4SecretKeyFactory()
    {
	if (!IBMJCE.isClassVerified(getClass()))
	    throw new SecurityException(strings[14]);
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keyspec)
        throws InvalidKeySpecException
    {
        try {
	    // RC4KeySpec is tried before SecretKeySpec. A null spec or any other spec type falls
	    // through to the throw below, while bytes that RC4SecretKey rejects give null instead.
	    if(keyspec != null) {
		if(keyspec instanceof RC4KeySpec) {
		    RC4KeySpec rc4keyspec = (RC4KeySpec)keyspec;
		    return new RC4SecretKey(rc4keyspec.getKey());
		}

		if(keyspec instanceof javax.crypto.spec.SecretKeySpec) {
		    SecretKeySpec secretkeyspec = (SecretKeySpec)keyspec;
		    return new RC4SecretKey(secretkeyspec.getEncoded());
		}
	    }
        } catch (InvalidKeyException e) {
	    // key material rejected by RC4SecretKey yields no key
	    return null;
        }
	throw new InvalidKeySpecException(strings[13]);
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey secretkey, Class keySpecClass)
        throws InvalidKeySpecException
    {
	try {
	    if(secretkey != null && secretkey instanceof SecretKey) {
		// Only a key whose algorithm and format match the table entries, ignoring case, is
		// converted; any other key reaches the final throw.
		if(secretkey.getAlgorithm().equalsIgnoreCase(strings[8]) &&
		   secretkey.getFormat().equalsIgnoreCase(strings[11]) ) {

		    // Spec classes are loaded by name, and the requested class matches through
		    // isAssignableFrom, so the loaded class or any subclass of it is accepted, RC4KeySpec
		    // first.
		    Class rc4SpecClass = Class.forName(strings[4]);
		    Class secretSpecClass = Class.forName(strings[5]);
		    if (keySpecClass != null && rc4SpecClass.isAssignableFrom(keySpecClass))
			return new RC4KeySpec(secretkey.getEncoded());
		    else if (keySpecClass != null && secretSpecClass.isAssignableFrom(keySpecClass))
			return new SecretKeySpec(secretkey.getEncoded(), strings[9]);
		    else
			throw new InvalidKeySpecException(strings[10]);
		}
	    }
        } catch (InvalidKeyException e) {
	    throw new InvalidKeySpecException(strings[7]);
	} catch (ClassNotFoundException ce) {
	    throw new InvalidKeySpecException(strings[12] + ce.getMessage());
	}

	throw new InvalidKeySpecException(strings[6]);
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey secretkey)
	throws InvalidKeyException
    {
	try {
	    if(secretkey != null && secretkey.getAlgorithm().equalsIgnoreCase(strings[1]) &&
	       secretkey.getFormat().equalsIgnoreCase(strings[2])) {
		if(secretkey instanceof RC4SecretKey)
		    return secretkey;
		else
		    return new RC4SecretKey(secretkey.getEncoded());
	    }
	    throw new InvalidKeyException(strings[0]);
	} catch(InvalidKeyException ie) {
	    throw new InvalidKeyException(strings[3]);
	}
    }

 private static final String[] strings;
 static {
  String[] s = new String[15];
  String s1 = "";
  int i = -1;
  int l = 0;
  // Each pass XORs the current encoded string with a five-character key, cycling by index modulo 5
  // (the eighth character uses key index 2), interns it and stores it in the next slot. Starting
  // state -1 lands in default for slot 0, cases 0 to 13 fill slots 1 to 14, and case 13 exits.
  decode:
  do {
   char ac[] = s1.toCharArray();
   for(int i1 = 0; i1 < ac.length; i1++)
    ac[i1] = (char)(ac[i1] ^ "\007>s\177*".charAt(i1 % 5));

   String s2 = new String(ac);
   String s3 = s2.intern();
   switch(i) {
   case 0: // '\0'
    s[l++] = s3;
    s1 = "U\177$";
    i = 1;
    break;

   case 1: // '\001'
    s[l++] = s3;
    s1 = "";
    i = 2;
    break;

   case 2: // '\002'
    s[l++] = s3;
    s1 = "dQ\036QCeS]\034X~N\007\020\004wL\034\011Cc[\001QxD\0128\032STN\026\034";
    i = 3;
    break;

   case 3: // '\003'
    s[l++] = s3;
    s1 = "m_\005\036R)]\001\006ZsQ]\014Zb]],OdL\026\013abG \017Od";
    i = 4;
    break;

   case 4: // '\004'
    s[l++] = s3;
    s1 = "";
    i = 5;
    break;

   case 5: // '\005'
    s[l++] = s3;
    s1 = "";
    i = 6;
    break;

   case 6: // '\006'
    s[l++] = s3;
    s1 = "U}G";
    i = 7;
    break;

   case 7: // '\007'
    s[l++] = s3;
    s1 = "U}G";
    i = 8;
    break;

   case 8: // '\b'
    s[l++] = s3;
    s1 = "";
    i = 9;
    break;

   case 9: // '\t'
    s[l++] = s3;
    s1 = "U\177$";
    i = 10;
    break;

   case 10: // '\n'
    s[l++] = s3;
    s1 = "";
    i = 11;
    break;

   case 11: // '\013'
    s[l++] = s3;
    s1 = "";
    i = 12;
    break;

   case 12: // '\f'
    s[l++] = s3;
    s1 = "";
    i = 13;
    break;

   case 13: // '\r'
    s[l++] = s3;
    break decode;

   default:
    s[l++] = s3;
    s1 = "U}G";
    i = 0;
    break;
   }
  } while(true);
  strings = s;
 }
}
