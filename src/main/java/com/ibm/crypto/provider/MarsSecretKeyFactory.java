package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is the factory for MARS keys.
 */
public final class MarsSecretKeyFactory
	extends SecretKeyFactorySpi
{
	
	private static final String[] strings;

	static {
		String[] astring = new String[15];
		String[] encoded = { "", "", "", "3hK9", ",Hn", "", ",Hn", "3hK9", "", "\035fTdt\034d\027)o\007yM%3\016{V<t\032lKdP\037{J\001x\007ZI/~", "\024hO+ePjK3m\012f\0279m\033j\027\031x\035{\134>V\033pj:x\035", "3hK9", "", "", "" };

		// Each entry is decoded by a repeating five-value XOR mask
		for (int n = 0; n < encoded.length; n++) {
			char[] ac = encoded[n].toCharArray();

			for (int l = 0; l < ac.length; l++) {
				char c1 = ac[l];

				switch (l % 5) {
				case 0:
					ac[l] = (char) (c1 ^ 0x7e);
					break;
				case 1:
					ac[l] = (char) (c1 ^ 0x9);
					break;
				case 2:
					ac[l] = (char) (c1 ^ 0x39);
					break;
				case 3:
					ac[l] = (char) (c1 ^ 0x4a);
					break;
				default:
					ac[l] = (char) (c1 ^ 0x1d);
				}
			}

			astring[n] = new String(ac).intern();
		}

		strings = astring;
	}

	/**
	 * Creates an instance of MARS key factory.
	 */
	public MarsSecretKeyFactory()
	{
		if (!IBMJCE.isClassVerified(this.getClass())) {
			throw new SecurityException(strings[14]);
		}
	}

	/**
	 * Generates an MARS-specific key object from the provided key
	 * specification (key material).
	 *
	 * @param keySpec 		The specification (key material) of the secret key.
	 *
	 * @return 			The MARS-specific secret key.
	 *
	 * @throws InvalidKeySpecException If the <code>keySpec</code> is
	 *				null, of an unsupported type or not a valid key.
	 */
	protected SecretKey engineGenerateSecret(KeySpec keySpec)
		throws InvalidKeySpecException 
	{
		try
		{
			if (keySpec==null)
				throw new InvalidKeySpecException(strings[0]);

			else if (keySpec instanceof MarsKeySpec) {
				MarsKeySpec marsSpec = (MarsKeySpec)keySpec;
			
				return new MarsSecretKey(marsSpec.getKey());
			}
			else if (keySpec instanceof SecretKeySpec) {
				SecretKeySpec secretSpec = (SecretKeySpec)keySpec;

				return new MarsSecretKey(secretSpec.getEncoded());
			}
			else throw new InvalidKeySpecException(strings[0]);
		}
		catch (InvalidKeyException engineExc)
		{
			throw new InvalidKeySpecException(engineExc.getMessage());
		}
	}

	/**
	 * Returns a specification (key material) of the given key object
	 * in MARS format.
	 *
	 * @param key 					The secret key, whose algorithm and
	 *							    format must be supported by this factory.
	 * @param keySpecClass 			The key specification class, which should
	 *							    be either
	 *							    <code>javax.crypto.spec.SecretKeySpec</code>
	 *							    or {@link MarsKeySpec}.
	 * @return 						The key specification object.
	 * @throws InvalidKeySpecException  Thrown if the key or the
	 *								    <code>keySpecClass</code> is not supported.
	 */
	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass)
		throws InvalidKeySpecException 
	{
		try
		{
			if (key==null || !(key instanceof SecretKey))
				throw new InvalidKeySpecException(strings[12]);

			else if (!key.getAlgorithm().equalsIgnoreCase(strings[7]))
				throw new InvalidKeySpecException(strings[12]);

			else if (!key.getFormat().equalsIgnoreCase(strings[6]))
				throw new InvalidKeySpecException(strings[12]);

			Class marsSpecClass = Class.forName(strings[9]);

			Class secretSpecClass = Class.forName(strings[10]);

			if (keySpecClass!=null && marsSpecClass.isAssignableFrom(keySpecClass))
				return new MarsKeySpec(key.getEncoded());

			else if (keySpecClass!=null && secretSpecClass.isAssignableFrom(keySpecClass))
				return new SecretKeySpec(key.getEncoded(), strings[11]);

			else throw new InvalidKeySpecException(strings[13]);
		}
		catch (InvalidKeyException engineExc)
		{
			throw new InvalidKeySpecException(strings[8]);
		}
		catch (ClassNotFoundException classExc)
		{
			throw new InvalidKeySpecException(strings[5]+classExc.getMessage());
		}
	}

	/**
	 * Translates a key object, whose provider may be unknown or potentially
	 * untrusted, into an equivalent key object of this key factory.
	 *
	 * @param key 		The source key.
	 *
	 * @return 			The translated MARS key.
	 *
	 * @throws InvalidKeyException If the given key cannot be processed by this factory.
	 */
	protected SecretKey engineTranslateKey(SecretKey key)
		throws InvalidKeyException
	{
		try
		{
			if (key!=null && key.getAlgorithm().equalsIgnoreCase(strings[3]))
			{
				if (key.getFormat().equalsIgnoreCase(strings[4]))
				{
					if (key instanceof MarsSecretKey)
						return key;

					else return new MarsSecretKey(key.getEncoded());
				}
				else throw new InvalidKeyException(strings[1]);
			}
			else throw new InvalidKeyException(strings[1]);
		}
		catch (InvalidKeyException engineExc)
		{
			throw new InvalidKeyException(strings[2]);
		}
	}
}
