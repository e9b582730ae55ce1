/*
 * Signs and verifies ECDSA signatures through the SignatureSpi hooks. engineInitSign or
 * engineInitVerify copies the key's curve, generator, order and field size into fields.
 * engineUpdate feeds bytes into the one MessageDigest made in the constructor. engineSign and
 * engineVerify finish that digest, truncate it to the order's bit length and do the point
 * arithmetic through ECUtils. Signatures are DER SEQUENCEs of two INTEGERs, r then s. An init call
 * must come before signing or verifying because both read the fields it fills, and a fixed nonce
 * set through engineSetParameter applies to the next signature only.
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
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class SHA2withECDSA
        extends SignatureSpi
{
    private final static int                                    STATE_NONE       = 0;
    private final static int                                    STATE_SIGN       = 1;
    private final static int                                    STATE_VERIFY     = 2;

    private int                                                 state            = STATE_NONE;
    private MessageDigest                                       digest;
    // ECParameters
    private ECParameterSpec                                     params;
    private EllipticCurve                                       curve;
    private ECPoint                                             generator;
    private BigInteger                                          order;
    private int                                                 cofactor;
	private int                                                 fieldSize;
    /**
     * Set only by engineInitSign and used as the private scalar d in the s formula.
     */
    private BigInteger                                          privateS;
    /**
     * Set only by engineInitVerify and used as the point Q in verification.
     */
    private ECPoint                                             publicW;
    /**
     * Caller-supplied k for the next signature; while null, signWithRandom draws k at random.
     */
    private BigInteger                                          nonce;
    /**
     * Filled once at class load with the digest algorithm and provider names and the exception
     * message prefixes, looked up by index.
     */
    private final static String[]                               lookupStrings;

    static {
      String[] lookupStrings0 = new String[8];

      lookupStrings0[0] = decode("");
      lookupStrings0[1] = decode("");
      lookupStrings0[2] = decode("");
      lookupStrings0[3] = decode("");
      lookupStrings0[4] = decode("");
      lookupStrings0[5] = decode("");
      lookupStrings0[6] = decode("\134HB");
      lookupStrings0[7] = decode("\134UM\036X:+");

      lookupStrings = lookupStrings0;
    }

    // XOR-decodes an encoded literal with this class's repeating key
    private static String decode(String encoded)
    {
        // An empty input skips the loop and returns an empty interned String; index 6 reuses the
        // index-1 key 29.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public SHA2withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException
    {
       // Entry 7 is the algorithm and entry 6 the provider; if either is unavailable, getInstance
       // throws and no instance is created.
       digest = MessageDigest.getInstance(lookupStrings[7], lookupStrings[6]);
    }

    protected Object engineGetParameter(String parameter) throws InvalidParameterException
    {
        throw new UnsupportedOperationException();
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException
    {
        // Keys that are not EC are rejected before any field is touched.
        if (!(key instanceof ECPrivateKey)) {
            throw new InvalidKeyException(lookupStrings[4] + key); 
        }
        state = STATE_SIGN;
        ECPrivateKey privateKey = (ECPrivateKey) key;
        privateS = privateKey.getS();
           
        // Without domain parameters there is no curve or order to sign with, so the key is
        // refused; state has already become STATE_SIGN at this point.
        params = privateKey.getParams();
        if (params == null) {
            throw new InvalidKeyException(lookupStrings[5]);
        }
        
        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
		fieldSize = curve.getField().getFieldSize(); // in bits
        // Drops any bytes fed before this init, so the signature covers only data that comes after
        // it.
        digest.reset();
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException
    {
        if (!(key instanceof ECPublicKey)) {
            throw new InvalidKeyException(lookupStrings[3] + key);
        }
        state = STATE_VERIFY;
        ECPublicKey publicKey = (ECPublicKey) key;
        publicW = publicKey.getW();

        // Verification also needs the curve, generator and order, so a public key with no
        // parameters is rejected.
        params = publicKey.getParams();
        if (params == null) {
            throw new InvalidKeyException(lookupStrings[2]);
        }
        
        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
		fieldSize = curve.getField().getFieldSize(); // in bits
        digest.reset();
    }

    protected void engineSetParameter(String param, Object value) throws InvalidParameterException
    {
        // Only one parameter name is recognised. A null value clears the fixed nonce, and a String
        // is parsed as a base-10 integer, for example "12345". A parse failure is rethrown as
        // UnsupportedOperationException, and any other name or value type throws one too. The
        // range is not checked here; signWithRandom does that.
        if ("".equals(param)) {
            if (value == null) {
                nonce = null;
                return;
            } else if (value instanceof String) {
                try {
                    nonce = new BigInteger((String) value);
                    return;
                } catch (Exception ex) {
                    throw new UnsupportedOperationException(ex);
                }
            }
        }
        throw new UnsupportedOperationException();
    }

    protected byte[] engineSign() throws SignatureException
    {
        // A new SecureRandom is used for each signature and is consulted only when no fixed nonce
        // is pending.
        return signWithRandom(new SecureRandom());
    }

    protected byte[] signWithRandom(SecureRandom random) throws SignatureException
    {
        // digest() returns the hash and resets the digest, so the next message starts from empty.
        byte[] hash = digest.digest();    

        // Generate the ephemeral private key:
        BigInteger k;
        if (nonce == null) {
            // Each draw is a fieldSize-bit random number, redrawn until 1 < k < order.
            do {
                k = new BigInteger(fieldSize, random);
            } while (k.compareTo(order) >= 0 || k.compareTo(BigInteger.ONE) <= 0);
        } else {
            // a fixed nonce is used for one signature only
            k = nonce;
            // The nonce is cleared before the range check, so a rejected value is discarded too
            // and later signatures go back to random k.
            nonce = null;
            if (k.signum() <= 0 || k.compareTo(order) >= 0) {
                throw new SignatureException("fixed nonce out of range");
            }
        }

        ECPoint point = ECUtils.scalarMultiply(k, generator, curve);
        BigInteger x = point.getAffineX();
        // r is the x coordinate of k·G reduced mod order.
        BigInteger r = x.mod(order);

        // Signum 1 reads the hash bytes as an unsigned big-endian integer.
        BigInteger m = new BigInteger(1, hash);

        // fix up hash length if necessary (not for 239-bit fields)
        if ((hash.length << 3) > order.bitLength() && fieldSize != 239) {
            // Keeps the leftmost order.bitLength() bits: a 64-byte hash against a 256-bit order is
            // shifted right by 512 - 256 = 256.
            m = m.shiftRight((hash.length << 3) - order.bitLength());
        }

        BigInteger kInverse = modInverse(k, order);
        // s = k⁻¹·(m + r·d) mod order.
        BigInteger s = kInverse.multiply((m.add(r.multiply(privateS)))).mod(order);

        // DER encoded integer pair:
        BigInteger[] sig = new BigInteger[] { r, s };
        try {
            // 100 is only the starting buffer size; the two INTEGERs are then wrapped under the
            // SEQUENCE tag.
            DerOutputStream der = new DerOutputStream(100);
            der.putInteger(sig[0]);
            der.putInteger(sig[1]);
            DerValue result = new DerValue(DerValue.tag_Sequence, der.toByteArray());
            return result.toByteArray();
        } catch (IOException ex) {
            throw new SignatureException(lookupStrings[0]);
        }
    }

    protected void engineUpdate(byte b) throws SignatureException
    {
        digest.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
    {
        digest.update(b, off, len);
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException
    {
        // Finishing the digest first resets it even when the signature bytes later fail to parse.
        byte[] hash = digest.digest();
        BigInteger r;
        BigInteger s;
        try {
            DerInputStream in = new DerInputStream(sigBytes);
            // Malformed DER raises IOException, which becomes a SignatureException that carries
            // the cause's text.
            DerValue[] values = in.getSequence(2);
            r = values[0].getInteger();
            s = values[1].getInteger();
        } catch (IOException ex) {
            throw new SignatureException(lookupStrings[1] + ex);
        }

        // r and s must each lie in 1..order-1; anything else returns false instead of throwing.
        if (r.compareTo(BigInteger.ZERO) <= 0) {
            return false;
        }

        if (s.compareTo(BigInteger.ZERO) <= 0) {
            return false;
        }

        if (r.compareTo(order) >= 0) {
            return false;
        }

        if (s.compareTo(order) >= 0) {
            return false;
        }

        BigInteger m = new BigInteger(1, hash);

        // fix up hash length if necessary (not for 239-bit fields)
        if ((hash.length << 3) > order.bitLength() && fieldSize != 239) {
            m = m.shiftRight((hash.length << 3) - order.bitLength());
        }

        // With w = s⁻¹, u1·G + u2·Q has an x coordinate equal to r mod order exactly when the
        // signature fits this hash and key.
        BigInteger w = modInverse(s, order);
        BigInteger u1 = m.multiply(w).mod(order);
        BigInteger u2 = r.multiply(w).mod(order);

        ECPoint p1 = ECUtils.scalarMultiply(u1, generator, curve);
        ECPoint p2 = ECUtils.scalarMultiply(u2, publicW, curve);
        ECPoint point = ECUtils.addPoints(p1, p2, curve);

        BigInteger x = point.getAffineX();
        BigInteger v = x.mod(order);

        return (v.compareTo(r) == 0);
    }

    private BigInteger modInverse(BigInteger a, BigInteger n)
    {
        // Extended Euclid that tracks only the coefficient of a. For a = 3 and n = 7 the
        // remainders run 7, 3, 1, 0 while p runs 0, 1, -2, and -2 mod 7 = 5, since 3·5 = 15 ≡ 1.
        // The result is an inverse only when gcd(a, n) = 1, and a zero a throws
        // ArithmeticException on the first division.
        BigInteger p = BigInteger.ZERO;
        BigInteger newP = BigInteger.ONE;
        BigInteger r = n;
        BigInteger newR = a;
        do {
            BigInteger[] divRem = r.divideAndRemainder(newR);
            BigInteger q = divRem[0];
            BigInteger t = p.subtract(q.multiply(newP));

            p = newP;
            r = newR;
            newP = t;
            newR = divRem[1];
        } while (newR.compareTo(BigInteger.ZERO) > 0);
        return p.mod(n);
    }
}
