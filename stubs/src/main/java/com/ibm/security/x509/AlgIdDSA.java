/*
 * Stand-in for the outside class com.ibm.security.x509.AlgIdDSA, which no registry serves:
 * the AlgorithmId of DSA (1.2.840.10040.4.1) with Dss-Parms p, q, g, which is also the
 * key's DSAParams.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

/**
 * Keeps DSA p, q and g for the DSAParams getters and stores their DER SEQUENCE of three INTEGERs
 * as the identifier's parameters.
 */
public class AlgIdDSA extends AlgorithmId implements DSAParams {

    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger g;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        super(new ObjectIdentifier(new int[] {1, 2, 840, 10040, 4, 1}));
        this.p = p;
        this.q = q;
        this.g = g;
        try {
            DerOutputStream seq = new DerOutputStream();
            seq.putInteger(p);
            seq.putInteger(q);
            seq.putInteger(g);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, seq);
            params = out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public BigInteger getP() {
        return p;
    }

    @Override
    public BigInteger getQ() {
        return q;
    }

    @Override
    public BigInteger getG() {
        return g;
    }
}
