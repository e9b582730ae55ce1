/*
 * Stand-in for the outside class ibm.security.internal.spec.TlsKeyMaterialParameterSpec,
 * which no registry serves: the inputs of the TLS key material derivation (master secret,
 * versions, randoms, cipher suite name, cipher algorithm, key, IV and MAC lengths, PRF hash).
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Carries the inputs of the TLS key material derivation unchanged from the constructor to the
 * getters; only the client and server random arrays are cloned, once when stored and again on each
 * read, so no caller can change them afterwards.
 */
public class TlsKeyMaterialParameterSpec implements AlgorithmParameterSpec {

    private final SecretKey masterSecret;
    private final int majorVersion;
    private final int minorVersion;
    private final byte[] clientRandom;
    private final byte[] serverRandom;
    private final String cipherName;
    private final String cipherAlgorithm;
    private final int cipherKeyLength;
    private final int expandedCipherKeyLength;
    private final int ivLength;
    private final int macKeyLength;
    private final String prfHashAlg;
    private final int prfHashLength;
    private final int prfBlockSize;

    public TlsKeyMaterialParameterSpec(SecretKey masterSecret, int majorVersion,
            int minorVersion, byte[] clientRandom, byte[] serverRandom,
            String cipherName, String cipherAlgorithm, int cipherKeyLength,
            int expandedCipherKeyLength, int ivLength, int macKeyLength,
            String prfHashAlg, int prfHashLength, int prfBlockSize) {
        this.masterSecret = masterSecret;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.clientRandom = clientRandom.clone();
        this.serverRandom = serverRandom.clone();
        this.cipherName = cipherName;
        this.cipherAlgorithm = cipherAlgorithm;
        this.cipherKeyLength = cipherKeyLength;
        this.expandedCipherKeyLength = expandedCipherKeyLength;
        this.ivLength = ivLength;
        this.macKeyLength = macKeyLength;
        this.prfHashAlg = prfHashAlg;
        this.prfHashLength = prfHashLength;
        this.prfBlockSize = prfBlockSize;
    }

    public SecretKey getMasterSecret() {
        return masterSecret;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public byte[] getClientRandom() {
        return clientRandom.clone();
    }

    public byte[] getServerRandom() {
        return serverRandom.clone();
    }

    public String getCipherName() {
        return cipherName;
    }

    public String getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    public int getCipherKeyLength() {
        return cipherKeyLength;
    }

    public int getExpandedCipherKeyLength() {
        return expandedCipherKeyLength;
    }

    public int getIvLength() {
        return ivLength;
    }

    public int getMacKeyLength() {
        return macKeyLength;
    }

    public String getPRFHashAlg() {
        return prfHashAlg;
    }

    public int getPRFHashLength() {
        return prfHashLength;
    }

    public int getPRFBlockSize() {
        return prfBlockSize;
    }
}
