/*
 * Stand-in for the outside class com.ibm.security.x509.X509Key, which no registry serves:
 * a public key in the X.509 SubjectPublicKeyInfo form (an AlgorithmId and the key bits),
 * the base of this provider's public keys, written from what this provider's files call.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

public class X509Key implements PublicKey {

    private static final long serialVersionUID = 1L;

    /** The key's algorithm identifier. */
    protected AlgorithmId algid;

    /** The key bits (the content of the subjectPublicKey BIT STRING). */
    protected byte[] key;

    /** The SubjectPublicKeyInfo encoding, set by encode() and decode(). */
    protected byte[] encodedKey;

    public X509Key() {
    }

    /** Encodes algid and key as a SubjectPublicKeyInfo, keeps and returns the encoding. */
    public byte[] encode() throws IOException {
        DerOutputStream seq = new DerOutputStream();
        algid.encode(seq);
        seq.putBitString(key);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, seq);
        encodedKey = out.toByteArray();
        return encodedKey.clone();
    }

    /** Reads a SubjectPublicKeyInfo into algid and key, then calls parseKeyBits(). */
    public void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue value = new DerValue(encoded);
            if (value.getTag() != DerValue.tag_Sequence) {
                throw new InvalidKeyException("SubjectPublicKeyInfo is not a SEQUENCE");
            }
            DerInputStream in = value.toDerInputStream();
            algid = AlgorithmId.parse(in.getDerValue());
            key = in.getBitString();
            if (in.available() != 0) {
                throw new InvalidKeyException("extra data in SubjectPublicKeyInfo");
            }
            encodedKey = encoded.clone();
        } catch (IOException e) {
            throw new InvalidKeyException("cannot decode X.509 key: " + e.getMessage());
        }
        parseKeyBits();
    }

    /** Reads the key bits into the subclass's fields; this base reads nothing. */
    protected void parseKeyBits() throws InvalidKeyException {
    }

    public AlgorithmId getAlgorithmId() {
        return algid;
    }

    @Override
    public String getAlgorithm() {
        return algid.getName();
    }

    @Override
    public String getFormat() {
        return "X.509";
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
        return other instanceof PublicKey
                && Arrays.equals(getEncoded(), ((PublicKey) other).getEncoded());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }
}
