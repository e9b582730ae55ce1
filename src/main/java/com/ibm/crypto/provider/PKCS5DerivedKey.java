/*
 * Builds a secret key from a password as soon as the object is created, then keeps the derived
 * bytes for the SecretKey methods. The constructor encodes the password as UTF-8 and chooses the
 * derivation by function name: three names in strings select an iterated message digest, and any
 * other name is treated as a Mac algorithm for block-wise HMAC derivation. Both derivations read
 * the pwd, salt, iCount and keyLen fields set just before the constructor calls them. equals and
 * hashCode work from the derived key, and finalize zeroes the key and password bytes.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class PKCS5DerivedKey implements SecretKey {
    static final long serialVersionUID = 463050993315590179L;
    /**
     * Provider name taken from strings[1]; deriveKeyPbkdf1 asks this provider for the digest
     * first.
     */
    private String IBM_PROVIDER;
    /**
     * Mac created and kept by deriveKeyPbkdf2; it stays null on the digest path.
     */
    private Mac prf;
    private byte[] key;
    /**
     * UTF-8 bytes of the password, also used as the HMAC key; finalize zeroes them.
     */
    private byte[] pwd;
    private byte[] salt;
    private int iCount;
    /**
     * Derived key length in bytes.
     */
    private int keyLen;
    private String encrFunction;
    private String algorithm;
    private static final String[] strings;

    public PKCS5DerivedKey(PKCS5DerivedKeySpec keySpec) throws InvalidKeySpecException {
        this.IBM_PROVIDER = strings[1];
        char[] password = keySpec.getPassword();
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        // The encoder's backing array can be longer than the data it holds, so only the bytes up
        // to limit() are copied before the array is zeroed.
        this.pwd = Arrays.copyOf(encoded.array(), encoded.limit());
        Arrays.fill(encoded.array(), (byte) 0);
        // The array that getPassword returned is overwritten with spaces once its bytes are taken.
        Arrays.fill(password, ' ');
        this.salt = keySpec.getSalt();
        this.iCount = keySpec.getIterationCount();
        this.keyLen = keySpec.getKeyLength();
        this.encrFunction = keySpec.getEncryptionFunction();
        this.algorithm = keySpec.getEncryptionFunction();
        // Exactly the three names in strings[3] to strings[5] select the digest derivation; every
        // other name goes to the Mac-based one.
        if (this.encrFunction.equals(strings[3]) || this.encrFunction.equals(strings[4]) || this.encrFunction.equals(strings[5])) {
            this.key = deriveKeyPbkdf1();
        } else {
            this.key = deriveKeyPbkdf2();
        }
        // Only the digest path returns null, when no provider supplies the digest.
        if (this.key == null) {
            throw new InvalidKeySpecException(strings[2]);
        }
    }

    /**
     * Computes D = H(pwd || salt) and then hashes D again iCount - 1 more times; iCount 3 gives
     * three digests in total. The first keyLen bytes of the last digest are returned, so keyLen
     * must not exceed the digest length or arraycopy throws.
     */
    private byte[] deriveKeyPbkdf1() {
        byte[] concat = new byte[(this.pwd.length + this.salt.length)];
        System.arraycopy(this.pwd, 0, concat, 0, this.pwd.length);
        System.arraycopy(this.salt, 0, concat, this.pwd.length, this.salt.length);
        MessageDigest md;
        try {
            // Tries the provider named by strings[1] first, then any installed provider; if both
            // fail the method returns null.
            md = MessageDigest.getInstance(this.encrFunction, this.IBM_PROVIDER);
        } catch (Exception e) {
            try {
                md = MessageDigest.getInstance(this.encrFunction);
            } catch (Exception ex) {
                return null;
            }
        }
        md.update(concat);
        byte[] digest = md.digest();
        for (int i = 1; i < this.iCount; i++) {
            md.update(digest);
            digest = md.digest();
        }
        // concat holds the password bytes, so it is zeroed once hashing is done.
        Arrays.fill(concat, (byte) 0);
        byte[] output = new byte[this.keyLen];
        System.arraycopy(digest, 0, output, 0, this.keyLen);
        return output;
    }

    /**
     * Produces keyLen bytes in blocks of hLen. Each block XORs iCount chained HMAC outputs, keyed
     * with the password bytes.
     */
    private byte[] deriveKeyPbkdf2() throws InvalidKeySpecException {
        try {
            this.prf = Mac.getInstance(this.encrFunction);
        } catch (NoSuchAlgorithmException e) {
            InvalidKeySpecException ikse = new InvalidKeySpecException();
            // Keeps the missing-algorithm exception as the cause.
            ikse.initCause(e);
            throw ikse;
        }
        byte[] Ti = new byte[this.keyLen];
        int dkLen = this.keyLen;
        try {
            int hLen = this.prf.getMacLength();
            // l is keyLen divided by hLen rounded up, and r is the byte count of the last block;
            // keyLen 25 with hLen 20 gives l = 44 / 20 = 2 and r = 25 - 20 = 5.
            int l = ((dkLen + hLen) - 1) / hLen;
            int r = dkLen - ((l - 1) * hLen);
            byte[] Uj = new byte[hLen];
            byte[] T = new byte[hLen];
            SecretKey prfKey = new SecretKeySpec(this.pwd, this.prf.getAlgorithm());
            this.prf.init(prfKey);
            byte[] i = new byte[4];
            for (int block = 1; block <= l; block++) {
                this.prf.update(this.salt);
                // The block number is appended big-endian over four bytes, so block 1 becomes 00
                // 00 00 01 after the salt.
                i[3] = (byte) block;
                i[2] = (byte) ((block >> 8) & 255);
                i[1] = (byte) ((block >> 16) & 255);
                i[0] = (byte) ((block >> 24) & 255);
                this.prf.update(i);
                // Mac.doFinal resets the Mac, so the next update starts a new HMAC with the same
                // key.
                this.prf.doFinal(Uj, 0);
                System.arraycopy(Uj, 0, T, 0, Uj.length);
                // Each further round hashes the previous output and XORs it into T; with iCount 1
                // this loop is skipped and T equals the first output.
                for (int iteration = 2; iteration <= this.iCount; iteration++) {
                    this.prf.update(Uj);
                    this.prf.doFinal(Uj, 0);
                    for (int k = 0; k < Uj.length; k++) {
                        T[k] = (byte) (T[k] ^ Uj[k]);
                    }
                }
                // The last block contributes only r bytes so the total is exactly keyLen.
                if (block == l) {
                    System.arraycopy(T, 0, Ti, (block - 1) * hLen, r);
                } else {
                    System.arraycopy(T, 0, Ti, (block - 1) * hLen, hLen);
                }
            }
            return Ti;
        } catch (GeneralSecurityException e) {
            // Failures from Mac init or doFinal leave as an unchecked exception with the fixed
            // message strings[6].
            throw new RuntimeException(strings[6]);
        }
    }

    @Override
    protected void finalize() {
        if (this.key != null) {
            Arrays.fill(this.key, (byte) 0);
            this.key = null;
        }
        if (this.pwd != null) {
            Arrays.fill(this.pwd, (byte) 0);
            this.pwd = null;
        }
    }

    public synchronized byte[] getEncodedKey() {
        // Writes key, password, salt, count, length and function name as consecutive DER items
        // with no enclosing SEQUENCE; an IOException makes the method return null.
        DerOutputStream os = new DerOutputStream();
        try {
            os.putOctetString(this.key);
            os.putOctetString(this.pwd);
            os.putOctetString(this.salt);
            os.putInteger(BigInteger.valueOf(this.iCount));
            os.putInteger(BigInteger.valueOf(this.keyLen));
            os.putPrintableString(this.encrFunction);
            return os.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String getAlgorithm() {
        return null;
    }

    public String getEncryptionFunction() {
        // Returns a new String with the same characters.
        return new String(this.encrFunction);
    }

    @Override
    public synchronized byte[] getEncoded() {
        // Returns a copy, so callers cannot change the stored key.
        return this.key.clone();
    }

    @Override
    public String getFormat() {
        return strings[0];
    }

    @Override
    public int hashCode() {
        // Sums each signed key and salt byte times its position, where byte 0 has weight 0. Key
        // bytes {5, 3, -2} add 3·1 + (-2)·2 = -1. The sum is then XORed with count, length and the
        // lowercased name's hash.
        int retval = 0;
        for (int i = 1; i < this.key.length; i++) {
            retval += this.key[i] * i;
        }
        for (int i = 1; i < this.salt.length; i++) {
            retval += this.salt[i] * i;
        }
        return ((retval ^ this.iCount) ^ this.keyLen) ^ getEncryptionFunction().toLowerCase().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Any SecretKey with the same raw bytes compares equal; algorithm, format, salt and count
        // are not compared.
        if (other == this) {
            return true;
        }
        if (!(other instanceof SecretKey)) {
            return false;
        }
        byte[] otherEncoded = ((SecretKey) other).getEncoded();
        boolean areEqual = MessageDigest.isEqual(getEncoded(), otherEncoded);
        // Zeroes the copy of the other key's bytes after comparing.
        Arrays.fill(otherEncoded, (byte) 0);
        return areEqual;
    }

    static {
        // Fills 7 entries with the same scheme as the other class but a different five-value key:
        // the first pass, at step -1, stores index 0 and step 5 stores index 6.
        String[] decoded = new String[7];
        String[] target = decoded;
        int index = 0;
        String value = "";
        int step = -2;
    decoding:
        while (true) {
            step++;
            String pending = value;
            char[] raw = pending.toCharArray();
            char[] chars = raw;
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char c = chars[pos];
                char key;
                switch (pos % 5) {
                    case 0:
                        key = '<';
                        break;
                    case 1:
                        key = '\'';
                        break;
                    case 2:
                        key = 'u';
                        break;
                    case 3:
                        key = '\"';
                        break;
                    default:
                        key = 'q';
                        break;
                }
                chars[pos] = (char) (key ^ c);
            }
            value = new String(chars).intern();
            switch (step) {
                case 0:
                    target[index] = value;
                    target = decoded;
                    index = 2;
                    value = "";
                    break;
                case 1:
                    target[index] = value;
                    target = decoded;
                    index = 3;
                    value = "";
                    break;
                case 2:
                    target[index] = value;
                    target = decoded;
                    index = 4;
                    value = "";
                    break;
                case 3:
                    target[index] = value;
                    target = decoded;
                    index = 5;
                    value = "";
                    break;
                case 4:
                    target[index] = value;
                    target = decoded;
                    index = 6;
                    value = "";
                    break;
                case 5:
                    target[index] = value;
                    break decoding;
                default:
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    value = "";
                    break;
            }
        }
        strings = decoded;
    }
}
