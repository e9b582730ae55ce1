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

public class SHA5withECDSA extends SignatureSpi {

    /*
     * internal constants
     */
    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_SIGN = 1;
    private static final int STATE_VERIFY = 2;

    /*
     * internal variables
     */
    private int state = STATE_UNINITIALIZED;
    private MessageDigest digest;
    private ECParameterSpec params;
    private EllipticCurve curve;
    private ECPoint generator;
    private BigInteger order;
    private int cofactor;
    private int fieldSize;
    private BigInteger privateS;
    private ECPoint publicW;
    private BigInteger fixedK;

    /**
     * Constructs a new <code><b>SHA5withECDSA</b></code> object.
     *
     *
     * @exception NoSuchAlgorithmException If the message digest
     * algorithm is not available in the environment
     * @exception NoSuchProviderException If the message digest provider
     * is not available in the environment
     */
    public SHA5withECDSA() throws NoSuchAlgorithmException,
            NoSuchProviderException
    {
        this.digest = MessageDigest.getInstance(strings[1], strings[0]);
    }

    /*
     * ----------------------------------------------------------------------
     *
     * Below are java.security.Signature implementations
     *
     * ----------------------------------------------------------------------
     */
    /**
     * Gets the value of the algorithm parameters.
     */
    protected Object engineGetParameter(String param)
            throws InvalidParameterException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Initializes signing with an EC private key.
     */
    protected void engineInitSign(PrivateKey privateKey)
            throws InvalidKeyException
    {

        if (!(privateKey instanceof ECPrivateKey))
            throw new InvalidKeyException(strings[3] + privateKey);

        state = STATE_SIGN;
        ECPrivateKey ecKey = (ECPrivateKey) privateKey;
        privateS = ecKey.getS();
        params = ecKey.getParams();
        if (params == null)
            throw new InvalidKeyException(strings[2]);

        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
        fieldSize = curve.getField().getFieldSize();
        digest.reset();
    }

    /**
     * Initializes verification with an EC public key.
     */
    protected void engineInitVerify(PublicKey publicKey)
            throws InvalidKeyException
    {

        if (!(publicKey instanceof ECPublicKey))
            throw new InvalidKeyException(strings[4] + publicKey);

        state = STATE_VERIFY;
        ECPublicKey ecKey = (ECPublicKey) publicKey;
        publicW = ecKey.getW();
        params = ecKey.getParams();
        if (params == null)
            throw new InvalidKeyException(strings[5]);

        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
        fieldSize = curve.getField().getFieldSize();
        digest.reset();
    }

    /**
     * Sets the value of the algorithm parameters.
     *
     *
     * An empty parameter name with a decimal string value fixes the nonce k
     * used for the next signature; a null value clears it. Anything else is
     * not supported.
     */
    protected void engineSetParameter(String param, Object value)
            throws InvalidParameterException
    {
        if ("".equals(param)) {

            // special case, allow a NULL value to null-out the fixed nonce
            if (value == null) {
                fixedK = null;
                return;
            }

            if (value instanceof String) {
                try {
                    fixedK = new BigInteger((String) value);
                } catch (Exception exception) {
                    // We don't support anything else.
                    throw new UnsupportedOperationException(exception);
                }
                return;
            }
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Generates a signature for the given data using a SecureRandom object.
     * The sign method must be called only after <code>engineInit</code> has
     * been called with a <code><b>PrivateKey</b></code>.
     */
    protected byte[] engineSign() throws SignatureException
    {
        return signWithRandom(new SecureRandom());
    }

    protected byte[] signWithRandom(SecureRandom random)
            throws SignatureException
    {
        byte[] hashBytes = digest.digest();
        BigInteger k;
        if (fixedK == null) {
            boolean keepTrying;
            do {
                k = new BigInteger(fieldSize, random);
                keepTrying = !(k.compareTo(order) < 0 && k
                        .compareTo(BigInteger.ONE) > 0);
            } while (keepTrying);
        } else {
            // a fixed nonce is used for one signature only
            k = fixedK;
            fixedK = null;
            if (k.signum() <= 0 || k.compareTo(order) >= 0) {
                throw new SignatureException("fixed nonce out of range");
            }
        }
        ECPoint R = ECUtils.scalarMultiply(k, generator, curve);
        BigInteger r = R.getAffineX().mod(order);
        BigInteger H = new BigInteger(1, hashBytes);
        // If hash result > order size, use the leftmost bits
        // of required length
        if (hashBytes.length << 3 > order.bitLength()) {
            H = H.shiftRight((hashBytes.length << 3) - order.bitLength());
        }
        BigInteger s = modInverse(k, order).multiply(
                H.add(r.multiply(privateS))).mod(order);
        BigInteger[] sigsPair = { r, s };

        try {
            // encode the signature in DER format

            DerOutputStream outStr = new DerOutputStream(100);

            outStr.putInteger(sigsPair[0]);
            outStr.putInteger(sigsPair[1]);
            DerValue result = new DerValue(DerValue.tag_Sequence, outStr.toByteArray());

            return result.toByteArray();
        } catch (IOException exception) {
            throw new SignatureException(strings[6]);
        }
    }

    /**
     * Updates the data to be signed or verified using a byte.
     */
    protected void engineUpdate(byte b) throws SignatureException
    {
        digest.update(b);
    }

    /**
     * Updates the data to be signed or verified using an array of type byte.
     */
    protected void engineUpdate(byte[] data, int off, int len)
            throws SignatureException
    {
        digest.update(data, off, len);
    }

    /**
     * Verifies the signature of a ECDSA signature.
     */
    protected boolean engineVerify(byte[] signature) throws SignatureException
    {
        // get digest
        byte[] hashBytes = digest.digest();
        BigInteger r, s;
        // decode signature - DER format SEQ{r,s}
        try {
            DerInputStream istream = new DerInputStream(signature);
            DerValue[] derInts = istream.getSequence(2);
            r = derInts[0].getInteger();
            s = derInts[1].getInteger();
        } catch (IOException ie) {
            throw new SignatureException(strings[7] + ie);
        }
        // check values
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
        BigInteger H = new BigInteger(1, hashBytes);
        // If hash result > order size, use the leftmost bits
        // of required length
        if (hashBytes.length << 3 > order.bitLength()) {
            H = H.shiftRight((hashBytes.length << 3) - order.bitLength());
        }
        // verify
        BigInteger e1 = H.multiply(modInverse(s, order)).mod(order);
        BigInteger e2 = r.multiply(modInverse(s, order)).mod(order);
        ECPoint GxW = ECUtils.addPoints(ECUtils.scalarMultiply(e1, generator, curve), ECUtils
                .scalarMultiply(e2, publicW, curve), curve);
        BigInteger x0 = GxW.getAffineX().mod(order);
        if (x0.compareTo(r) != 0) {
            return false;
        } else {
            return true;
        }
    }

    /*
     * Computes the modular inverse using Euclid's extended algorithm.
     *
     */
    private BigInteger modInverse(BigInteger a, BigInteger b)
    {

        BigInteger d = b;
        BigInteger v = a;
        BigInteger x1 = BigInteger.ZERO;
        BigInteger x2 = BigInteger.ONE;

        do {
            BigInteger q = d.divide(v);

            BigInteger t1 = v;
            v = d.subtract(q.multiply(v));
            d = t1;

            BigInteger t2 = x2;
            x2 = x1.subtract(q.multiply(x2));
            x1 = t2;
        } while (v.compareTo(BigInteger.ZERO) > 0);

        return x1.mod(b);
    }

    // string constants, stored XOR-scrambled
    private static final String[] strings;
    static {
        String[] strings1 = new String[8];
        for (int next = 0; next < strings1.length; next++) {
            char[] chars = new String[] {"7gh", "7zg~.U\000", "", "", "", "", "", ""}[next].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                case 0: key = 100; break;
                case 1: key = 50; break;
                case 2: key = 38; break;
                case 3: key = 83; break;
                default: key = 27; break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings1[next] = new String(chars).intern();
        }
        strings = strings1;
    }
}
