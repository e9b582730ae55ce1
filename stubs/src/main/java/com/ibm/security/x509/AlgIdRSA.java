/*
 * Stand-in for the outside class com.ibm.security.x509.AlgIdRSA, which no registry serves:
 * the AlgorithmId of rsaEncryption (1.2.840.113549.1.1.1) with NULL parameters.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

public class AlgIdRSA extends AlgorithmId {

    public AlgIdRSA() {
        super(new ObjectIdentifier(new int[] {1, 2, 840, 113549, 1, 1, 1}), new byte[] {5, 0});
    }
}
