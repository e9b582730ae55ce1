package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;

/**
 * This class implements protection of private keys by storing them
 * in masked form in a <code>PrivateKeyInfo</code> object of the
 * PKCS #8 standard.
 *
 */

final class KeyProtector
{
	// defines the size of the salt and of the digest//
	private final static int saltLength=20;
	private final static int digestLength=20;
	// decoded but not used by this class
	private final static String spareText;
	private final static String spareLabel;

	// The password, as a byte array with 2 bytes (uni-code) per char//
	private byte passwordBytes[];
	// The message digest object used to derive the mask//
	private MessageDigest digest;

	/**
	* Constructs a KeyProtector from a password.
	*
	* @param password the password
	*
	* @exception NoSuchAlgorithmException   if no digest implementation can be found.
	*
	* @exception IllegalArgumentException   if password is null
	*/

	public KeyProtector (char password[]) throws NoSuchAlgorithmException
	{
		if (password==null)
		{
			throw new IllegalArgumentException(strings[5]);
		}

		try
		{
			// Get MessageDigest, preferably from the named provider
			digest=MessageDigest.getInstance(strings[2],strings[4]);
		}
		catch (NoSuchProviderException e)
		{
			digest=MessageDigest.getInstance( strings[3] );
		}

		// Convert character array into array of bytes.
		passwordBytes = new byte[password.length*2];
		for (int i=0, j=0; i<password.length; i++)
		{
			passwordBytes[j++] = (byte)(password[i] >> 8); // uni-code high byte
			passwordBytes[j++] = (byte) password[i];   // uni-code low byte
		}
	}

	/**
	* Overrides Object finalize to erase the password bytes
	**/
	protected void finalize ()
	{
		if (passwordBytes != null)
		{
			java.util.Arrays.fill(passwordBytes, (byte)0);
			passwordBytes = null;
		}
	}

	/**
	* Protects a key by masking it with a password-derived digest stream.
	* The protected key is then stored in a standard <code>PrivateKeyInfo</code>
	* object.
	*
	* @param key the key to protect.
	*
	* @return the protected key in DER-encoded PrivateKeyInfo format.
	*
	* @exception KeyStoreException   is thrown if the key can not be stored
	*
	* @exception IllegalArgumentException if key is null.
	**/

	public byte[] protect(Key key) throws KeyStoreException
	{
		if (key==null)
			throw new IllegalArgumentException(strings[1]);

		// Get encoded key
		byte[] keyBytes = key.getEncoded();

		int numBlocks = keyBytes.length / digestLength;
		if (keyBytes.length % digestLength != 0) numBlocks++;

		// Generate random salt
		byte[] salt = new byte[saltLength];
		new java.security.SecureRandom().nextBytes(salt);

		// Create branchBytes (map of bytes that will branch the key)
		byte[] branchBytes = new byte[keyBytes.length]; // to branch the private key
		byte[] state = salt;
		for (int i=0,j=0; i<numBlocks; i++,j+=digestLength)
		{
			digest.update(passwordBytes);
			digest.update(state);
			state = digest.digest ();
			digest.reset();
			if (i < numBlocks-1)
			{
				System.arraycopy(state, 0, branchBytes, j, state.length);
			}
			else
			{
				System.arraycopy(state, 0, branchBytes, j, branchBytes.length-j);
			}
		}

		// Branch keyBytes
		byte[] brkey = new byte[keyBytes.length];
		// Xor the key's content with branchBytes to produce branched keyBytes
		for (int i=0; i<brkey.length; i++)
		{
			brkey[i] = (byte)(keyBytes[i] ^ branchBytes[i]);
		}
	
		// assemble the cipher (salt + brkey + protect)
		byte[] cipher = new byte[salt.length+brkey.length+digestLength];
		int index = 0;
		System.arraycopy(salt, 0, cipher, index, salt.length);
		index += salt.length;
		System.arraycopy(brkey, 0, cipher, index, brkey.length);
		index += brkey.length;
			
		// Digest the password bytes
		digest.update(passwordBytes);
		// Erase the password bytes 
		java.util.Arrays.fill(passwordBytes, (byte)0);
		passwordBytes = null;
		
		digest.update(keyBytes);
		byte protect[] = digest.digest();
		digest.reset();

		// Add protect
		System.arraycopy(protect, 0, cipher, index, protect.length);
	
		// Create PrivateKeyInfo object (wrapping the brkey and protect)
		try
		{
			AlgorithmId algID = new AlgorithmId((new ObjectIdentifier(strings[0])));
			PrivateKeyInfo pki= new PrivateKeyInfo(algID, cipher,null);
		
		
			// Return encoded PrivateKeyInfo object
			return pki.getEncoded();
		}
		catch (Exception e)
		{
    		throw new KeyStoreException (e.getMessage());
		}
	}

	/**
	* Recovers a private key from a <code>PrivateKeyInfo</code> object.
	*
	* @param obj the <code>PrivateKeyInfo</code> object.
	*
	* @return the private key.
	*
	* @exception UnrecoverableKeyException if the key cannot be recovered.
	*
	**/

	public Key recover (PrivateKeyInfo obj) throws UnrecoverableKeyException
	{
		// Verify that the algorithm ID contains the right oid.
		AlgorithmId algid = obj.getAlgorithmId();
		if (!(algid.getOID().toString().equals(strings[7])) )
		{
			throw new UnrecoverableKeyException(strings[6]);
		}

		// Get key bytes = salt + brkey + protect
		byte[] keyBytes = obj.getKeyBytes();

		// Extract salt
		byte[] salt = new byte[saltLength];
		System.arraycopy(keyBytes, 0, salt, 0, digestLength);

		// Extract protected brkey
		int numBlocks = (keyBytes.length-digestLength-digestLength) / digestLength;
		if ((keyBytes.length-digestLength-digestLength) % digestLength != 0) numBlocks++;
		byte[] brkey = new byte[keyBytes.length-digestLength-digestLength];
		System.arraycopy(keyBytes, digestLength, brkey, 0, brkey.length);

		// Create branchBytes (map of bytes that will de-branch the key)
		byte[] branchBytes = new byte[brkey.length]; // unbranched private key
		byte[] state = salt;
		for (int i=0,j=0; i<numBlocks; i++,j+=digestLength)
		{
			digest.update(passwordBytes);
			digest.update(state);
			state = digest.digest ();
			digest.reset();
			if (i < numBlocks-1)
			{
				System.arraycopy(state, 0, branchBytes, j, state.length);
			}
			else
			{
				System.arraycopy(state, 0, branchBytes, j, branchBytes.length-j);
			}
		}

		// Xor brkey with branchBytes to recover the clear key
		byte[] plainKey = new byte[brkey.length];
		for (int i=0; i<plainKey.length; i++)
		{
			plainKey[i] = (byte)(brkey[i] ^ branchBytes[i]);
		}

		// Digest the password bytes
		digest.update(passwordBytes);
		// erase password bytes (no longer needed)
		java.util.Arrays.fill(passwordBytes, (byte)0);
		passwordBytes = null;

		digest.update(plainKey);
		byte protect[] = digest.digest();
		digest.reset();

		// Check protect digest
		for (int i=0; i<protect.length; i++)
		{
			if (protect[i] != keyBytes[digestLength+(keyBytes.length-digestLength-digestLength)+i])
			{
				throw new UnrecoverableKeyException(strings[8]);
			}
		}

		// Return the key
		try
		{
			return PrivateKeyInfo.parseKey(new DerValue(plainKey),strings[9]);
		}
		catch (IOException e)
		{
			throw new UnrecoverableKeyException(e.getMessage());
		}
	}

	private final static String[] strings;
// Decodes the message strings
static
{
	String[] s = new String[10];
	String first = null;
	String second = null;
	int i = 0;
	int state = 9;
	String input = "";
	while(true) {
		char[] cs = input.toCharArray();
		int length = cs.length;
		for(int x =0; x < length; x++) {
			int mask;
			switch (x % 5) {
				case 0: mask = 110; break;
				case 1: mask = 40; break;
				case 2: mask = 45; break;
				case 3: mask = 53; break;
				default: mask = 5; break;
			}
			cs[x] = (char)(cs[x]^mask);
		}
		String res = new String(cs).intern();
		switch(state) {
			case 9:
				first=res;
				input="";
				state=10;
				continue;
			case 10:
				second=res;
				input="_\006\036\0333@\031\003\001+_\006\031\007+\134\006\034\002+_\006\034";
				state=-1;
				continue;
			case -1:
				s[i++]=res;
				input="";
				state=0;
				continue;
			case 0:
				s[i++]=res;
				input="=`l";
				state=1;
				continue;
			case 1:
				s[i++]=res;
				input="=`l\0304";
				state=2;
				continue;
			case 2:
				s[i++]=res;
				input="'j`\177F+";
				state=3;
				continue;
			case 3:
				s[i++]=res;
				input="";
				state=4;
				continue;
			case 4:
				s[i++]=res;
				input="";
				state=5;
				continue;
			case 5:
				s[i++]=res;
				input="_\006\036\0333@\031\003\001+_\006\031\007+\134\006\034\002+_\006\034";
				state=6;
				continue;
			case 6:
				s[i++]=res;
				input="";
				state=7;
				continue;
			case 7:
				s[i++]=res;
				input="'j`\177F+";
				state=8;
				continue;
			default:
				s[i]=res;
		}
		break;
	}
	spareText = first;
	spareLabel = second;
	strings = s;
}
	}
