/*
 * Stand-in for the outside class com.ibm.security.x509.AlgorithmId, which no registry
 * serves: an X.509 AlgorithmIdentifier (an OID and its optional encoded parameters),
 * written from what this provider's files call.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

public class AlgorithmId {

    private static final Map<String, String> NAMES = Map.of(
            "1.3.14.3.2.26", "SHA-1",
            "1.2.840.113549.2.7", "HmacSHA1",
            "1.3.6.1.5.5.8.1.2", "HmacSHA1",
            "1.2.840.113549.1.1.1", "RSA",
            "1.2.840.10040.4.1", "DSA");

    private ObjectIdentifier algid;

    /** The DER encoding of the parameters, or null when there are none. */
    protected byte[] params;

    public AlgorithmId(ObjectIdentifier oid) {
        this.algid = oid;
    }

    public AlgorithmId(ObjectIdentifier oid, byte[] parameters) {
        this.algid = oid;
        this.params = parameters == null ? null : parameters.clone();
    }

    /** An algorithm id from the dotted text of its OID and its encoded parameters. */
    public AlgorithmId(String oid, byte[] parameters) throws IOException {
        this(new ObjectIdentifier(oid), parameters);
    }

    public static AlgorithmId parse(DerValue value) throws IOException {
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException("algorithm id is not a SEQUENCE");
        }
        DerInputStream in = value.toDerInputStream();
        ObjectIdentifier oid = in.getOID();
        byte[] parameters = null;
        if (in.available() != 0) {
            parameters = in.getDerValue().toByteArray();
            if (in.available() != 0) {
                throw new IOException("extra data in algorithm id");
            }
        }
        return new AlgorithmId(oid, parameters);
    }

    public ObjectIdentifier getOID() {
        return algid;
    }

    /** The algorithm's name where this code knows the OID, else the OID's text. */
    public String getName() {
        String name = NAMES.get(algid.toString());
        return name != null ? name : algid.toString();
    }

    /** The encoded parameters, or null. */
    public byte[] getParameters() {
        return params == null ? null : params.clone();
    }

    /** The parameters as AlgorithmParameters of this algorithm's name, or null. */
    public AlgorithmParameters getAlgParameters() {
        if (params == null || params[0] == DerValue.tag_Null) {
            return null;
        }
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance(getName());
            ap.init(params);
            return ap;
        } catch (NoSuchAlgorithmException | IOException e) {
            return null;
        }
    }

    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream seq = new DerOutputStream();
        seq.putOID(algid);
        if (params != null) {
            seq.write(params);
        }
        out.write(DerValue.tag_Sequence, seq);
    }

    public byte[] encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        encode(out);
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AlgorithmId)) {
            return false;
        }
        AlgorithmId that = (AlgorithmId) other;
        return algid.equals(that.algid) && java.util.Arrays.equals(params, that.params);
    }

    @Override
    public int hashCode() {
        return algid.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
