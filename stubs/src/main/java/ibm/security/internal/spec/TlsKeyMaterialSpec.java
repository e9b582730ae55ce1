/*
 * Stand-in for the outside class ibm.security.internal.spec.TlsKeyMaterialSpec, which no
 * registry serves: the derived TLS key material (client and server MAC keys, cipher keys
 * and IVs), a KeySpec and SecretKey.
 */
package ibm.security.internal.spec;

import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds derived TLS MAC keys, cipher keys and IVs as given; the two-key constructor leaves cipher
 * keys and IVs null, and getFormat and getEncoded always give null.
 */
public class TlsKeyMaterialSpec implements KeySpec, SecretKey {

    private static final long serialVersionUID = 1L;

    private final SecretKey clientMacKey;
    private final SecretKey serverMacKey;
    private final SecretKey clientCipherKey;
    private final IvParameterSpec clientIv;
    private final SecretKey serverCipherKey;
    private final IvParameterSpec serverIv;

    public TlsKeyMaterialSpec(SecretKey clientMacKey, SecretKey serverMacKey) {
        this(clientMacKey, serverMacKey, null, null, null, null);
    }

    public TlsKeyMaterialSpec(SecretKey clientMacKey, SecretKey serverMacKey,
            SecretKey clientCipherKey, IvParameterSpec clientIv,
            SecretKey serverCipherKey, IvParameterSpec serverIv) {
        this.clientMacKey = clientMacKey;
        this.serverMacKey = serverMacKey;
        this.clientCipherKey = clientCipherKey;
        this.clientIv = clientIv;
        this.serverCipherKey = serverCipherKey;
        this.serverIv = serverIv;
    }

    public String getAlgorithm() {
        return "TlsKeyMaterial";
    }

    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }

    public SecretKey getClientMacKey() {
        return clientMacKey;
    }

    public SecretKey getServerMacKey() {
        return serverMacKey;
    }

    public SecretKey getClientCipherKey() {
        return clientCipherKey;
    }

    public IvParameterSpec getClientIv() {
        return clientIv;
    }

    public SecretKey getServerCipherKey() {
        return serverCipherKey;
    }

    public IvParameterSpec getServerIv() {
        return serverIv;
    }
}
