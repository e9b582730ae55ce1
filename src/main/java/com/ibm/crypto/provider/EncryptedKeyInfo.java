package com.ibm.crypto.provider;

import java.io.IOException;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

/**
 * A key protected by KeyProtector2: its algorithm id and the protected bytes,
 * encoded as the DER SEQUENCE of the algorithm id and an OCTET STRING.
 */
final class EncryptedKeyInfo {

    private final AlgorithmId algid;
    private final byte[] encryptedData;

    EncryptedKeyInfo(AlgorithmId algid, byte[] encryptedData) {
        this.algid = algid;
        this.encryptedData = encryptedData.clone();
    }

    AlgorithmId getAlgorithmId() {
        return algid;
    }

    byte[] getEncryptedData() {
        return encryptedData.clone();
    }

    byte[] getEncoded() throws IOException {
        DerOutputStream seq = new DerOutputStream();
        algid.encode(seq);
        seq.putOctetString(encryptedData);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, seq);
        return out.toByteArray();
    }
}
