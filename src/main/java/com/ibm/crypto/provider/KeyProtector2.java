/*
 * Protects a key's encoding under a password and gets it back. protect XORs the encoding with a
 * keystream made from chained digests that start from a random salt, then adds a digest of
 * password and plaintext, and wraps salt, ciphertext and check value in an EncryptedKeyInfo with a
 * fixed algorithm identifier. recover rebuilds the same keystream from the stored salt, checks the
 * identifier and the trailing digest, and parses the plaintext as a private key. Both methods
 * clear the password bytes, so an instance serves one protect or recover call.
 */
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
import java.util.Arrays;

final class KeyProtector2
{
    /**
     * Assumed byte length of each digest output; it also sets the keystream block size, the salt
     * size and the size of the trailing check value.
     */
    private final static int DIGEST_LENGTH = 20;
    private final static int SALT_LENGTH = DIGEST_LENGTH;

    private final static String DIGEST_NAME;
    private final static String CIPHER_NAME;

    /**
     * Shared by the keystream loop and the check-value step; each use ends with reset so the next
     * update starts clean.
     */
    private MessageDigest digest;
    private byte[] passwordBytes;

    public KeyProtector2(char[]  password)
        throws NoSuchAlgorithmException
        {
        if (password == null)
            throw new IllegalArgumentException(strings[2]);

        try {
            // A provider-specific lookup comes first; a missing provider or a missing algorithm
            // each falls back to a provider-independent lookup.
            digest = MessageDigest.getInstance(strings[3], strings[1]);
            }
        catch (NoSuchProviderException ex)
            {
            digest = MessageDigest.getInstance(strings[0]);
            }
        catch (NoSuchAlgorithmException ex)
            {
            digest = MessageDigest.getInstance(strings[4]);
            }

        // Each char becomes two big-endian bytes, so 'A' (0x0041) gives 0x00, 0x41 and a 5-char
        // password gives 10 bytes.
        passwordBytes = new byte[password.length * 2];
        int i, j;

        for (i = 0, j = 0; i < password.length; i++) {
            passwordBytes[j++] = (byte)(password[i] >> 8);
            passwordBytes[j++] = (byte)password[i];
            }
        }

    /**
     * Zeroes the password bytes at collection time if protect or recover has not already cleared
     * them.
     */
    @Override
    protected void finalize()
        {
        if (passwordBytes != null)
            {
            Arrays.fill(passwordBytes, (byte)0);
            passwordBytes = null;
            }
        }

    public byte[] protect(Key  key) throws KeyStoreException
        { 
        if (key == null)
            throw new IllegalArgumentException(strings[6]);

        byte[] plaintext = key.getEncoded();
        // Number of digest-sized blocks, rounded up: a 45-byte encoding gives 2 + 1 = 3 blocks.
        int ntuples = plaintext.length/DIGEST_LENGTH + 
            (plaintext.length%DIGEST_LENGTH == 0 ? 0 : 1);

        byte[] salt = new byte[SALT_LENGTH];
        new java.security.SecureRandom().nextBytes(salt);
        // The salt seeds the chain, so the same password gives a different keystream on each call.
        byte[] current = salt;

        byte[] mask = new byte[plaintext.length];

        for (int i = 0, index = 0; i < ntuples; i++, index += DIGEST_LENGTH)
            {
            // Block i is the digest of the password bytes followed by the previous block, or by
            // the salt for the first block.
            digest.update(passwordBytes);
            digest.update(current);
            current = digest.digest();
            digest.reset();

            // Full blocks are copied whole; the last one is cut to what remains, 45 - 40 = 5 bytes
            // in the example.
            if (i < ntuples - 1)
                System.arraycopy(current, 0, mask, index, current.length);
            else
                System.arraycopy(current, 0, mask, index, mask.length - index);
            }

        byte[] cipher = new byte[plaintext.length];
        for (int i = 0; i < cipher.length; i++) {
            cipher[i] = (byte)(plaintext[i] ^ mask[i]);
            }

        // Layout is salt, ciphertext, check digest: 20 + 45 + 20 = 85 bytes for a 45-byte key.
        byte[] result = 
            new byte[salt.length + cipher.length + DIGEST_LENGTH];
        int index = 0;

        System.arraycopy(salt, 0, result, index, salt.length);
        index += salt.length;

        System.arraycopy(cipher, 0, result, index, cipher.length);
        index += cipher.length;

        // append digest
        digest.update(passwordBytes);
        // The password is wiped once its last use has been fed to the digest.
        Arrays.fill(passwordBytes, (byte)0);
        passwordBytes=null;
        // The check value covers the plaintext, so recover can detect a wrong password or altered
        // data.
        digest.update(plaintext);
        current = digest.digest();
        digest.reset();
        System.arraycopy(current, 0, result, index, current.length);

        try {
            AlgorithmId algorithm = new AlgorithmId(
                new ObjectIdentifier(strings[5]));

            EncryptedKeyInfo keyInf = new EncryptedKeyInfo(algorithm, result);

            return keyInf.getEncoded();
            }
        catch (Exception ex)
            {
            // Any encoding failure comes back as a KeyStoreException that keeps only the message.
            throw new KeyStoreException(ex.getMessage());
            }
        }

    public Key recover(EncryptedKeyInfo encrInfo)
        throws UnrecoverableKeyException
        {
        AlgorithmId algorithm = encrInfo.getAlgorithmId();

        // The literal here matches the one protect writes, so data from protect passes this check.
        if (!algorithm.getOID().toString().equals(strings[7]))
            throw new UnrecoverableKeyException(strings[9]);

        byte[] protectedKey = encrInfo.getEncryptedData();

        byte[] current = new byte[DIGEST_LENGTH];
        // The first digest-sized bytes are the salt, which seeds the same chain protect used.
        System.arraycopy(protectedKey, 0, current, 0, DIGEST_LENGTH);

        // Salt and check value are each DIGEST_LENGTH bytes, so an 85-byte blob leaves 45 bytes of
        // ciphertext.
        int cipherSize = protectedKey.length - DIGEST_LENGTH - DIGEST_LENGTH;
        int ntuples = cipherSize/DIGEST_LENGTH + (cipherSize % DIGEST_LENGTH == 0 ? 0 : 1);
        byte[] cipher = new byte[cipherSize];
        // protectedkey: <SALT><CIPHER><DIGEST>

        System.arraycopy(protectedKey, DIGEST_LENGTH, cipher, 0, cipherSize);
        byte[] mask = new byte[cipher.length];
        // Same chaining and truncation as protect, so the same password and salt give the same
        // mask.
        for (int i = 0, index = 0; i < ntuples; i++, index += DIGEST_LENGTH)
            {
            digest.update(passwordBytes);
            digest.update(current);
            current = digest.digest();
            digest.reset();

            if (i < ntuples - 1)
                System.arraycopy(current, 0, mask, index, current.length);
            else
                System.arraycopy(current, 0, mask, index, mask.length - index);
            }

        byte[] plaintext = new byte[cipher.length];
        for (int i = 0; i < plaintext.length; i++) {
            plaintext[i] = (byte)(cipher[i] ^ mask[i]);
            }

        // Verify digest.
        digest.update(passwordBytes);
        Arrays.fill(passwordBytes, (byte)0);
        passwordBytes = null;
        digest.update(plaintext);
        current = digest.digest();
        digest.reset();
        // The recomputed digest is compared byte by byte with the stored tail; the first mismatch,
        // such as from a wrong password, throws.
        for (int i = 0; i < current.length; i++)
            {
            if (current[i] != protectedKey[DIGEST_LENGTH + cipherSize + i])
                throw new UnrecoverableKeyException(strings[8]);
            }

        try {
            // The plaintext is read as DER and parsed; a parse failure becomes an
            // UnrecoverableKeyException with the IOException's message.
            return PrivateKeyInfo.parseKey(new DerValue(plaintext), strings[10]);
            }
        catch (IOException ex)
            {
            throw new UnrecoverableKeyException(ex.getMessage());
            } 
        }

    // XOR-decodes a string constant with the repeating key 64, 97, 96, 96, 112.
    private static String decode(String encoded)
        {
        char[] b = encoded.toCharArray();
        for (int i = 0, l = b.length; i < l; i++)
            switch (i % 5) {
                case 0: b[i] = (char)(b[i] ^ '@'); break;
                case 1: b[i] = (char)(b[i] ^ 'a'); break;
                case 2: b[i] = (char)(b[i] ^ '`'); break;
                case 3: b[i] = (char)(b[i] ^ '`'); break;
                default: b[i] = (char)(b[i] ^ 'p');
            }
        return (new String(b)).intern();
        }
    
    private static final String[] strings;
    static {
        DIGEST_NAME = decode("");
        CIPHER_NAME = decode("");

        // Message, algorithm and provider strings, read by index in the methods above; they are
        // filled before any instance exists.
        String[] s = new String[11];
        s[0] = decode("\023)!MA");
        s[1] = decode("\011#-*3\005");
        s[2] = decode("");
        s[3] = decode("\023)!");
        s[4] = decode("\023)!MA");
        s[5] = decode("qOSNFnPNT^qOTR^rOQW^qOQ");
        s[6] = decode("");
        s[7] = decode("qOSNFnPNT^qOTR^rOQW^qOQ");
        s[8] = decode("");
        s[9] = decode("");
        s[10] = decode("\011#-*3\005");
        strings = s;
    }
}
