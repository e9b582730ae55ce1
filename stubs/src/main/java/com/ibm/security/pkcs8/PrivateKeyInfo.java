/*
 * Stand-in for the outside class com.ibm.security.pkcs8.PrivateKeyInfo, which no registry
 * serves: a private key in the PKCS#8 PrivateKeyInfo form (version, AlgorithmId, key
 * bytes, optional attributes), the base of this provider's private keys, written from
 * what this provider's files call.
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

public class PrivateKeyInfo implements PrivateKey {

    private static final long serialVersionUID = 1L;

    /** The key's algorithm identifier. */
    protected AlgorithmId algid;

    /** The key bytes (the content of the privateKey OCTET STRING). */
    protected byte[] key;

    /** The DER encoding of the [0] attributes element, or null. */
    protected byte[] attributes;

    /** The PrivateKeyInfo encoding, set by encode() and decode(). */
    protected byte[] encodedKey;

    public PrivateKeyInfo() {
    }

    /** A PrivateKeyInfo read from its DER encoding. */
    public PrivateKeyInfo(byte[] encoded) throws IOException {
        decode(encoded);
    }

    /** A PrivateKeyInfo of the given algorithm, key bytes and encoded attributes (or null). */
    public PrivateKeyInfo(AlgorithmId algid, byte[] key, byte[] attributes) throws IOException {
        this.algid = algid;
        this.key = key.clone();
        this.attributes = attributes == null ? null : attributes.clone();
        encode();
    }

    /** Encodes this key as a PrivateKeyInfo, keeps and returns the encoding. */
    public byte[] encode() throws IOException {
        DerOutputStream seq = new DerOutputStream();
        seq.putInteger(0);
        algid.encode(seq);
        seq.putOctetString(key);
        if (attributes != null) {
            seq.write(attributes);
        }
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, seq);
        encodedKey = out.toByteArray();
        return encodedKey.clone();
    }

    /** Reads a PrivateKeyInfo into algid, key and attributes, then calls parseKeyBits(). */
    public void decode(byte[] encoded) throws IOException {
        DerValue value = new DerValue(encoded);
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException("PrivateKeyInfo is not a SEQUENCE");
        }
        DerInputStream in = value.toDerInputStream();
        if (in.getInteger().signum() != 0) {
            throw new IOException("unsupported PrivateKeyInfo version");
        }
        algid = AlgorithmId.parse(in.getDerValue());
        key = in.getOctetString();
        attributes = in.available() != 0 ? in.getDerValue().toByteArray() : null;
        if (in.available() != 0) {
            throw new IOException("extra data in PrivateKeyInfo");
        }
        encodedKey = encoded.clone();
        parseKeyBits();
    }

    /** Reads the key bytes into the subclass's fields; this base reads nothing. */
    protected void parseKeyBits() throws IOException {
    }

    /** The private key of the encoded PrivateKeyInfo, made by the named provider's KeyFactory. */
    public static PrivateKey parseKey(DerValue value, String provider) throws IOException {
        byte[] encoded = value.toByteArray();
        PrivateKeyInfo info = new PrivateKeyInfo(encoded);
        try {
            return KeyFactory.getInstance(info.getAlgorithm(), provider)
                    .generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot make the private key: " + e.getMessage(), e);
        }
    }

    public AlgorithmId getAlgorithmId() {
        return algid;
    }

    public byte[] getKeyBytes() {
        return key.clone();
    }

    @Override
    public String getAlgorithm() {
        return algid.getName();
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public byte[] getEncoded() {
        try {
            if (encodedKey == null) {
                encode();
            }
        } catch (IOException e) {
            return null;
        }
        return encodedKey.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PrivateKey
                && Arrays.equals(getEncoded(), ((PrivateKey) other).getEncoded());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }
}
