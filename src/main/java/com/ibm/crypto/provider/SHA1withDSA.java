/*
 * Implements DSA signing and verification as a SignatureSpi on top of a MessageDigest. Either init
 * method checks the key type, stores the key value and the domain parameters p, q and g, sets the
 * state and resets the digest. The update methods feed message bytes into that digest. Signing
 * hashes the message, truncates the hash to q's byte length, picks a random k and returns r and s
 * DER-encoded. Verification decodes r and s, range-checks them and recomputes r from the public
 * value.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;

public class SHA1withDSA extends SignatureSpi {

    /**
     * Lookup table indexed by position: entry 0 and entry 14 are provider names for the
     * constructors, and the other entries are exception text and toString labels.
     */
    private static final String[] strings;
    private static final String[] stateNames;

    static {

        strings = new String[] {
                decode("\005\010&\023\005\011"),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    // Hash algorithm name
    protected static String algorithm;

    static {
        // Static and shared by every instance; the public constructor passes it to
        // MessageDigest.getInstance.
        algorithm = decode("\037\002*");

        // Indexed by the state value in toString, so it needs one entry for each of the three
        // STATE_ constants.
        stateNames = new String[] {
                decode(""),
                decode(""),
                decode("")
        };
    }

    // Private Fields
    private static final int STATE_NONE = 0; // Initial state
    private static final int STATE_SIGN = 1; // Signing (updates allowed)
    private static final int STATE_VERIFY = 2; // Verifying (updates allowed)
    /**
     * The init methods set this, and signing or verifying never sets it back, so several sign or
     * verify calls can follow one init with the same key.
     */
    private int state = STATE_NONE;
    /**
     * Equals ceil(bitLength(q) / 8), e.g. 20 for a 160-bit q and 21 for a 161-bit q; hashes longer
     * than this are truncated.
     */
    private int subprimeByteLength;
    private BigInteger privateValue;
    private BigInteger publicValue;
    private BigInteger prime;
    private BigInteger subprime;
    private BigInteger generator;

    /**
     * Holds the message bytes between init and sign or verify; protected so subclasses share the
     * same instance.
     */
    protected MessageDigest digest;
    private DSAParams params;

    // Undoes the repeating five-value XOR mask applied to the string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 76;
                    break;
                case 1:
                    mask = 74;
                    break;
                case 2:
                    mask = 107;
                    break;
                case 3:
                    mask = 89;
                    break;
                default:
                    mask = 70;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }

    // Constructor

    public SHA1withDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
        digest = MessageDigest.getInstance(algorithm, strings[0]);
    }

    /**
     * Lets a subclass choose a different digest algorithm while keeping the same DSA arithmetic.
     */
    protected SHA1withDSA(String digestAlgorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
        digest = MessageDigest.getInstance(digestAlgorithm, strings[14]);
    }

    // Methods

    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        // Throws an unchecked exception instead of the declared InvalidParameterException.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {

        try {
            // The key type is checked before any field is assigned, so a key of the wrong type
            // leaves the previous initialisation in place.
            if (privateKey instanceof java.security.interfaces.DSAPrivateKey) {
            } else {
                throw new InvalidKeyException(strings[2] + privateKey);
            }
        } catch (InvalidKeyException invalidKeyException) {
            throw invalidKeyException;
        }

        state = STATE_SIGN;
        java.security.interfaces.DSAPrivateKey dsaPrivateKey = (java.security.interfaces.DSAPrivateKey) privateKey;
        try {
            privateValue = dsaPrivateKey.getX();
            params = dsaPrivateKey.getParams();
            if (params == null)
                throw new InvalidKeyException(strings[1]);
        } catch (InvalidKeyException invalidKeyException) {
            throw invalidKeyException;
        }

        prime = params.getP();
        subprime = params.getQ();
        generator = params.getG();
        // Float division followed by ceil rounds up to whole bytes: 160 bits gives 20.0, so 20,
        // and 161 bits gives 20.125, so 21.
        subprimeByteLength = new Double(Math.ceil((float) subprime.bitLength() / 8.0f)).intValue();
        // Discards any bytes fed before this init, so only later updates are signed.
        digest.reset();
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {

        try {
            if (publicKey instanceof java.security.interfaces.DSAPublicKey) {
            } else {
                throw new InvalidKeyException(strings[4] + publicKey);
            }
        } catch (InvalidKeyException invalidKeyException) {
            throw invalidKeyException;
        }

        state = STATE_VERIFY;
        java.security.interfaces.DSAPublicKey dsaPublicKey = (java.security.interfaces.DSAPublicKey) publicKey;
        try {
            publicValue = dsaPublicKey.getY();
            params = dsaPublicKey.getParams();
            if (params == null)
                throw new InvalidKeyException(strings[3]);
        } catch (InvalidKeyException e) {
            throw e;
        }
        prime = params.getP();
        subprime = params.getQ();
        generator = params.getG();
        // Same derivation as in engineInitSign, applied to the public key's q.
        subprimeByteLength = new Double(Math.ceil((float) subprime.bitLength() / 8.0f)).intValue();
        digest.reset();
    }

    @Override
    protected void engineSetParameter(String algParamName, Object param) throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }

    /**
     * Extended Euclid: oldR and r carry the remainders and oldT and t the coefficients of a. When
     * the remainder reaches zero, oldT times a is congruent to 1 mod m. For a=3 and m=7, the first
     * step gives q=2, r=1, t=-2, and the second gives q=3, r=0, so oldT is -2 and the result is 5,
     * since 3*5=15≡1. It needs a nonzero a that is coprime to m.
     */
    private BigInteger inverseMod(BigInteger a, BigInteger m) {
        BigInteger oldR = m;
        BigInteger r = a;
        BigInteger oldT = BigInteger.ZERO;
        BigInteger t = BigInteger.ONE;

        do {
            BigInteger q = oldR.divide(r);
            BigInteger tmpR = r;
            r = oldR.subtract(q.multiply(tmpR));
            oldR = tmpR;
            BigInteger tmpT = t;
            t = oldT.subtract(q.multiply(tmpT));
            oldT = tmpT;
        } while (r.compareTo(BigInteger.ZERO) > 0);

        return oldT.mod(m);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        // A fresh SecureRandom on each call; sign(SecureRandom) lets a caller supply the source of
        // k instead.
        return sign(new SecureRandom());
    }

    protected byte[] sign(SecureRandom random) throws SignatureException {
        // digest() completes the hash and also resets the digest for the next message.
        byte[] bytes = digest.digest();
        // Keeps the leftmost bytes, e.g. a 32-byte hash with a 20-byte q becomes its first 20
        // bytes.
        if (subprimeByteLength < bytes.length) {
            byte[] truncatedBytes = new byte[subprimeByteLength];
            System.arraycopy(bytes, 0, truncatedBytes, 0, truncatedBytes.length);
            bytes = truncatedBytes;
        }
        BigInteger k;
        boolean kInRange = false;
        // Rejection sampling: each draw has q's bit length, so it is below 2 times q, and draws
        // repeat until 1 < k < q.
        do {
            k = new BigInteger(subprime.bitLength(), random);
            if (k.compareTo(subprime) < 0 && k.compareTo(BigInteger.ONE) > 0)
                kInRange = true;
        } while (!kInRange);
        // k lies in (1, q) and q is prime, so the inverse exists.
        BigInteger kInverse = inverseMod(k, subprime);
        // r = (g^k mod p) mod q.
        BigInteger r = generator.modPow(k, prime).mod(subprime);
        // Signum 1 reads the hash as unsigned, so a set top bit does not make it negative.
        BigInteger hashBigInt = new BigInteger(1, bytes);
        // s = k^-1 · (H + x·r) mod q.
        BigInteger s = hashBigInt.add(privateValue.multiply(r)).multiply(kInverse).mod(subprime);
        BigInteger[] result = new BigInteger[2];
        result[0] = r;
        result[1] = s;
        try {
            // Writes the two INTEGERs, then wraps them in a SEQUENCE tag, giving SEQUENCE { r, s
            // }.
            DerOutputStream sequence = new DerOutputStream(100);
            sequence.putInteger(result[0]);
            sequence.putInteger(result[1]);
            DerValue resultSequence = new DerValue(DerValue.tag_Sequence, sequence.toByteArray());
            return resultSequence.toByteArray();
        } catch (IOException e) {
            throw new SignatureException(strings[6]);
        }
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        // Updates pass straight to the digest whatever the current state is.
        digest.update(b);
    }

    @Override
    protected void engineUpdate(byte[] input, int off, int len) throws SignatureException {
        digest.update(input, off, len);
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {

        DerValue decodedSignature[];
        BigInteger r;
        BigInteger s;
        try {
            DerInputStream in = new DerInputStream(signature);
            // Takes the first two elements of the DER SEQUENCE as r and s; any parse failure
            // becomes a SignatureException with the cause's text appended.
            decodedSignature = in.getSequence(2);
            r = decodedSignature[0].getInteger();
            s = decodedSignature[1].getInteger();
        } catch (IOException e) {
            throw new SignatureException(strings[5] + e);
        }
        // Both values must lie strictly between 0 and q. These early returns come before
        // digest.digest(), so on a false result here the message bytes stay in the digest.
        if (r.compareTo(BigInteger.ZERO) <= 0)
            return false;
        if (s.compareTo(BigInteger.ZERO) <= 0)
            return false;
        if (r.compareTo(subprime) >= 0)
            return false;
        if (s.compareTo(subprime) >= 0) {
            return false;
        }

        byte[] digestBytes = digest.digest();
        if (subprimeByteLength < digestBytes.length) {
            byte[] truncatedBytes = new byte[subprimeByteLength];
            System.arraycopy(digestBytes, 0, truncatedBytes, 0, truncatedBytes.length);
            digestBytes = truncatedBytes;
        }

        BigInteger hashBigInt = new BigInteger(1, digestBytes);

        // s is in (0, q) after the checks above, so modInverse has an inverse to return.
        BigInteger w = s.modInverse(subprime);
        BigInteger u1 = hashBigInt.multiply(w).mod(subprime);
        BigInteger u2 = r.multiply(w).mod(subprime);
        // v = ((g^u1 · y^u2) mod p) mod q, which equals r for a signature made with the matching
        // private key.
        BigInteger v = generator.modPow(u1, prime).multiply(publicValue.modPow(u2, prime)).mod(prime).mod(subprime);
        return v.compareTo(r) == 0;
    }

    @Override
    public String toString() {

        StringBuffer returnValue = new StringBuffer(128);

        try {
            // The parameters are printed in hex only after an init, because prime, subprime and
            // generator are set only by the init methods.
            returnValue.append(strings[11]).append(stateNames[state]).append(')');
            if (state != STATE_NONE) {
                returnValue.append(strings[10]);
                returnValue.append(strings[12]).append(prime.toString(16));
                returnValue.append(strings[7]).append(strings[8]).append(subprime.toString(16));
                returnValue.append(strings[13]).append(strings[9]).append(generator.toString(16))
                        .append("\n");
            }
        } catch (UnsupportedOperationException unsupportedOperationException) {
            throw unsupportedOperationException;
        }

        return returnValue.toString();
    }
}
