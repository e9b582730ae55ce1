/*
 * Converts a PBE salt and iteration count between a PBEParameterSpec and their DER encoding for
 * the AlgorithmParameters framework. Either engineInit form fills the two fields, and
 * engineGetEncoded and engineGetParameterSpec read them back, so one of the inits must run first.
 * The decoding-method and encoding-method names are ignored, and DER is always used.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * The parameters of the PBE ciphers: a salt and an iteration count, encoded as
 * SEQUENCE { salt OCTET STRING, iterationCount INTEGER } (PKCS #5, PKCS #12).
 */
public final class PBEParameters extends AlgorithmParametersSpi {

    private byte[] salt;
    private int iterationCount;

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (!(paramSpec instanceof PBEParameterSpec)) {
            throw new InvalidParameterSpecException("PBEParameterSpec required");
        }
        // The salt is cloned, so later changes to the caller's spec do not alter these parameters.
        this.salt = ((PBEParameterSpec) paramSpec).getSalt().clone();
        this.iterationCount = ((PBEParameterSpec) paramSpec).getIterationCount();
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        DerValue val = new DerValue(params);
        if (val.getTag() != DerValue.tag_Sequence) {
            throw new IOException("PBE parameters are not a SEQUENCE");
        }
        DerInputStream data = val.toDerInputStream();
        this.salt = data.getOctetString();
        this.iterationCount = data.getInteger().intValue();
        // Trailing bytes inside the SEQUENCE are rejected, so an encoding with extra fields is not
        // decoded silently.
        if (data.available() != 0) {
            throw new IOException("extra data in PBE parameters");
        }
    }

    @Override
    protected void engineInit(byte[] params, String decodingMethod) throws IOException {
        engineInit(params);
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
            throws InvalidParameterSpecException {
        // isAssignableFrom accepts PBEParameterSpec itself or any supertype, such as
        // AlgorithmParameterSpec.class; a request for a subclass is refused.
        if (paramSpec.isAssignableFrom(PBEParameterSpec.class)) {
            return new PBEParameterSpec(salt, iterationCount);
        }
        throw new InvalidParameterSpecException("PBEParameterSpec required");
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        DerOutputStream seq = new DerOutputStream();
        seq.putOctetString(salt);
        seq.putInteger(BigInteger.valueOf(iterationCount));
        DerOutputStream out = new DerOutputStream();
        // Salt and count are first written into seq and then wrapped with the SEQUENCE tag, giving
        // the layout that engineInit(byte[]) reads.
        out.write(DerValue.tag_Sequence, seq);
        return out.toByteArray();
    }

    @Override
    protected byte[] engineGetEncoded(String encodingMethod) throws IOException {
        return engineGetEncoded();
    }

    @Override
    protected String engineToString() {
        return "salt: " + new HexDumpEncoder().encodeBuffer(salt) + "\niteration count: " + iterationCount + "\n";
    }
}
