/*
 * Derives TLS and SSL key material with the IBMJCE TlsKeyMaterial generator and with the JDK's
 * SunTlsKeyMaterial from the same master secret and randoms, then requires the MAC keys, cipher
 * keys and IVs to match byte for byte. spec builds the IBMJCE parameters and compareWithJdk builds
 * the JDK ones from the same arguments, adding PRF settings only for minor version 3. A last test
 * checks that a foreign parameter spec and minor version 4 are refused.
 */
package com.ibm.crypto.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import ibm.security.internal.spec.TlsKeyMaterialParameterSpec;
import ibm.security.internal.spec.TlsKeyMaterialSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.Security;
import java.util.Random;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class TlsKeyMaterialTest {

    /**
     * Seeded so the secret and randoms are the same on every run; it must stay declared before the
     * fields below, which call bytes during class initialization.
     */
    private static final Random RND = new Random(8);
    private static final SecretKey MASTER = new SecretKeySpec(bytes(48), "TlsMasterSecret");
    private static final byte[] CLIENT_RANDOM = bytes(32);
    /**
     * Two successive draws, so the client and server randoms differ.
     */
    private static final byte[] SERVER_RANDOM = bytes(32);

    @BeforeClass
    public static void addProvider() {
        if (Security.getProvider("IBMJCE") == null) {
            Security.addProvider(new IBMJCE());
        }
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b;
    }

    private static TlsKeyMaterialParameterSpec spec(int minor, String name, String alg,
            int keyLen, int expLen, int ivLen, int macLen) {
        // Major version 3 throughout. Only minor 3 (TLS 1.2) takes a PRF: SHA-256 with hash length
        // 32 and block size 64; older versions get null and zeros.
        return new TlsKeyMaterialParameterSpec(MASTER, 3, minor, CLIENT_RANDOM, SERVER_RANDOM,
                name, alg, keyLen, expLen, ivLen, macLen,
                minor == 3 ? "SHA-256" : null, minor == 3 ? 32 : 0, minor == 3 ? 64 : 0);
    }

    private static byte[] enc(Key k) {
        // Null-safe, so a key absent on both sides compares as equal, since assertArrayEquals
        // accepts two nulls.
        return k == null ? null : k.getEncoded();
    }

    private static byte[] iv(IvParameterSpec iv) {
        return iv == null ? null : iv.getIV();
    }

    private static void compareWithJdk(int minor, String name, String alg,
            int keyLen, int expLen, int ivLen, int macLen) throws Exception {
        KeyGenerator ours = KeyGenerator.getInstance("TlsKeyMaterial", "IBMJCE");
        ours.init(spec(minor, name, alg, keyLen, expLen, ivLen, macLen));
        TlsKeyMaterialSpec a = (TlsKeyMaterialSpec) ours.generateKey();

        KeyGenerator jdk = KeyGenerator.getInstance("SunTlsKeyMaterial");
        jdk.init(new sun.security.internal.spec.TlsKeyMaterialParameterSpec(MASTER, 3, minor,
                CLIENT_RANDOM, SERVER_RANDOM, alg, keyLen, expLen, ivLen, macLen,
                minor == 3 ? "SHA-256" : null, minor == 3 ? 32 : 0, minor == 3 ? 64 : 0));
        sun.security.internal.spec.TlsKeyMaterialSpec b =
                (sun.security.internal.spec.TlsKeyMaterialSpec) jdk.generateKey();

        // The null checks keep a comparison from passing only because both sides returned nothing.
        assertNotNull(a.getClientMacKey());
        assertArrayEquals(enc(b.getClientMacKey()), enc(a.getClientMacKey()));
        assertArrayEquals(enc(b.getServerMacKey()), enc(a.getServerMacKey()));
        assertArrayEquals(enc(b.getClientCipherKey()), enc(a.getClientCipherKey()));
        assertArrayEquals(enc(b.getServerCipherKey()), enc(a.getServerCipherKey()));
        assertNotNull(a.getClientIv());
        assertArrayEquals(iv(b.getClientIv()), iv(a.getClientIv()));
        assertArrayEquals(iv(b.getServerIv()), iv(a.getServerIv()));
    }

    @Test
    public void blockCipherMatchesJdk() throws Exception {
        compareWithJdk(3, "TLS_RSA_WITH_AES_128_CBC_SHA256", "AES", 16, 0, 16, 32);
        compareWithJdk(2, "TLS_RSA_WITH_AES_256_CBC_SHA", "AES", 32, 0, 16, 20);
        compareWithJdk(1, "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "DESede", 24, 0, 8, 20);
        compareWithJdk(0, "SSL_RSA_WITH_DES_CBC_SHA", "DES", 8, 0, 8, 20);
    }

    @Test
    public void exportableMatchesJdk() throws Exception {
        // Exportable suites: 5 secret key bytes expanded to an 8-byte DES key, once in TLS 1.0 and
        // once in SSL 3.0.
        compareWithJdk(1, "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA", "DES", 5, 8, 8, 20);
        compareWithJdk(0, "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", "DES", 5, 8, 8, 20);
    }

    @Test
    public void otherSpecAndVersionRefused() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("TlsKeyMaterial", "IBMJCE");
        try {
            // Only TlsKeyMaterialParameterSpec is taken; an IvParameterSpec must raise
            // InvalidAlgorithmParameterException.
            kg.init(new IvParameterSpec(new byte[16]));
            fail("other spec accepted");
        } catch (InvalidAlgorithmParameterException expected) {
        }
        try {
            // Minor version 4 must be refused at init.
            kg.init(spec(4, "TLS_AES_128_GCM_SHA256", "AES", 16, 0, 12, 0));
            fail("TLS 1.3 accepted");
        } catch (InvalidAlgorithmParameterException expected) {
        }
    }
}
