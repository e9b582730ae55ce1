/*
 * Stand-in for the outside class com.ibm.security.pkcs8.EncryptedPrivateKeyInfo, which no
 * registry serves: the PKCS#8 EncryptedPrivateKeyInfo (an encryption AlgorithmId and the
 * encrypted data), written from what this provider's files call; decrypt hands on to
 * javax.crypto for the PBE scheme that the encoding names.
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

public class EncryptedPrivateKeyInfo {

    private static final String PBES2 = "1.2.840.113549.1.5.13";

    private AlgorithmId algid;

    private byte[] encryptedData;

    /** An EncryptedPrivateKeyInfo read from its DER encoding. */
    public EncryptedPrivateKeyInfo(byte[] encoded) throws IOException {
        DerValue value = new DerValue(encoded);
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException("EncryptedPrivateKeyInfo is not a SEQUENCE");
        }
        DerInputStream in = value.toDerInputStream();
        algid = AlgorithmId.parse(in.getDerValue());
        encryptedData = in.getOctetString();
        if (in.available() != 0) {
            throw new IOException("extra data in EncryptedPrivateKeyInfo");
        }
    }

    public EncryptedPrivateKeyInfo(AlgorithmId algid, byte[] encryptedData) {
        this.algid = algid;
        this.encryptedData = encryptedData.clone();
    }

    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream seq = new DerOutputStream();
        algid.encode(seq);
        seq.putOctetString(encryptedData);
        out.write(DerValue.tag_Sequence, seq);
    }

    public byte[] encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        encode(out);
        return out.toByteArray();
    }

    public AlgorithmId getAlgorithmId() {
        return algid;
    }

    public byte[] getEncryptedData() {
        return encryptedData.clone();
    }

    /** Decrypts the data with the password under the PBE scheme of the algorithm id. */
    public byte[] decrypt(char[] password) throws IOException, GeneralSecurityException {
        String oid = algid.getOID().toString();
        AlgorithmParameters params = AlgorithmParameters.getInstance(oid);
        params.init(algid.getParameters());
        // a PBES2 scheme is named by its parameters, as the JDK names it
        String name = oid.equals(PBES2) ? params.toString() : oid;
        PBEKeySpec spec = new PBEKeySpec(password);
        try {
            Cipher cipher = Cipher.getInstance(name);
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(name).generateSecret(spec), params);
            return cipher.doFinal(encryptedData);
        } finally {
            spec.clearPassword();
        }
    }
}
