/*
 * Tests the provider's PKCS12S keystore against the JDK's PKCS12 keystore in both directions,
 * through in-memory byte arrays. setUp builds RSA, DSA and EC key pairs and certificates with
 * Bouncy Castle once: a CA, a server certificate and DSA and EC user certificates issued by it,
 * plus an unrelated self-signed root. Tests store with store and reload with loadPKCS12S, both
 * using the one PASSWORD for the store and for keys. Further tests cover loading from a split
 * stream, adding and deleting entries, an unnamed key entry, wrong passwords, and the two
 * PbeKeyProtector schemes checked against SunJCE.
 */
package com.ibm.crypto.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

public class PKCS12KeyStoreTest {

    private static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Key pairs and certificates built once in setUp and shared by every test.
     */
    private static KeyPair caKeys, eeKeys, dsaKeys, ecKeys;
    private static X509Certificate ca, ee, trusted, dsaCert, ecCert;

    @BeforeClass
    public static void setUp() throws Exception {
        if (Security.getProvider("IBMJCE") == null) {
            Security.addProvider(new IBMJCE());
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        kpg.initialize(2048);
        caKeys = kpg.generateKeyPair();
        eeKeys = kpg.generateKeyPair();
        KeyPair otherKeys = kpg.generateKeyPair();
        // Serials 1 to 5 keep every certificate distinct; the CA certificate is self-signed with
        // its own key.
        ca = certificate("CN=Test CA", "CN=Test CA", caKeys, caKeys.getPrivate(), 1);
        ee = certificate("CN=Test Server", "CN=Test CA", eeKeys, caKeys.getPrivate(), 2);
        // trusted is self-signed under a separate key, so it is unrelated to the CA chain.
        trusted = certificate("CN=Other Root", "CN=Other Root", otherKeys, otherKeys.getPrivate(), 3);
        dsaKeys = KeyPairGenerator.getInstance("DSA", "SUN").generateKeyPair();
        ecKeys = KeyPairGenerator.getInstance("EC", "SunEC").generateKeyPair();
        dsaCert = certificate("CN=DSA User", "CN=Test CA", dsaKeys, caKeys.getPrivate(), 4);
        ecCert = certificate("CN=EC User", "CN=Test CA", ecKeys, caKeys.getPrivate(), 5);
    }

    /**
     * Issues a one-day certificate (86400000 ms from now) signed with SHA256withRSA, so signer
     * must be an RSA key; every caller passes an RSA CA key.
     */
    private static X509Certificate certificate(String subject, String issuer, KeyPair keys, PrivateKey signer,
            long serial) throws Exception {
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(serial), now, new Date(now.getTime() + 86400000L), new X500Name(subject),
                keys.getPublic());
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    /**
     * Serialises a keystore using PASSWORD as the store password.
     */
    private static byte[] store(KeyStore ks) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PASSWORD);
        return out.toByteArray();
    }

    /**
     * Reference file written by the JDK: key entry server with chain ee then ca, and trusted
     * certificate entry trusted.
     */
    private static byte[] jdkFile() throws Exception {
        KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
        // Loading from null initialises an empty keystore.
        jdk.load(null, null);
        jdk.setKeyEntry("server", eeKeys.getPrivate(), PASSWORD, new Certificate[] { ee, ca });
        jdk.setCertificateEntry("trusted", trusted);
        return store(jdk);
    }

    private static KeyStore loadPKCS12S(byte[] file, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12S", "IBMJCE");
        ks.load(new ByteArrayInputStream(file), password);
        return ks;
    }

    @Test
    public void storedFileLoadsInJdkPKCS12() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12S", "IBMJCE");
        ks.load(null, null);
        // The key password equals the store password, which the JDK reader then uses for both.
        ks.setKeyEntry("mykey", eeKeys.getPrivate(), PASSWORD, new Certificate[] { ee, ca });

        KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
        jdk.load(new ByteArrayInputStream(store(ks)), PASSWORD);
        assertTrue(jdk.isKeyEntry("mykey"));
        assertArrayEquals(eeKeys.getPrivate().getEncoded(), jdk.getKey("mykey", PASSWORD).getEncoded());
        assertArrayEquals(new Certificate[] { ee, ca }, jdk.getCertificateChain("mykey"));
    }

    @Test
    public void jdkFileLoadsAndEdits() throws Exception {
        byte[] file = jdkFile();
        // the file comes in two parts, so available() tells of the first alone
        KeyStore ks = KeyStore.getInstance("PKCS12S", "IBMJCE");
        // The file is split at byte 100, so loading only succeeds if the reader keeps reading past
        // the first stream.
        ks.load(new SequenceInputStream(new ByteArrayInputStream(file, 0, 100),
                new ByteArrayInputStream(file, 100, file.length - 100)), PASSWORD);
        assertTrue(ks.isKeyEntry("server"));
        assertTrue(ks.isCertificateEntry("trusted"));
        Key key = ks.getKey("server", PASSWORD);
        assertArrayEquals(eeKeys.getPrivate().getEncoded(), key.getEncoded());
        assertArrayEquals(new Certificate[] { ee, ca }, ks.getCertificateChain("server"));
        assertEquals(trusted, ks.getCertificate("trusted"));

        // Adding two entries must raise the size by 2, and deleting both must restore it.
        int size = ks.size();
        ks.setCertificateEntry("extra", ca);
        ks.setKeyEntry("second", caKeys.getPrivate(), PASSWORD, new Certificate[] { ca });
        assertEquals(size + 2, ks.size());
        assertTrue(Collections.list(ks.aliases()).containsAll(java.util.Arrays.asList("extra", "second")));
        assertEquals(ca, ks.getCertificate("extra"));
        assertArrayEquals(caKeys.getPrivate().getEncoded(), ks.getKey("second", PASSWORD).getEncoded());
        ks.deleteEntry("extra");
        ks.deleteEntry("second");
        assertEquals(size, ks.size());
        assertFalse(ks.containsAlias("extra"));
    }

    @Test
    public void rsaDsaAndEcKeysStoreAndLoad() throws Exception {
        // Parallel arrays: index i pairs a key pair with its certificate and alias.
        KeyPair[] pairs = { eeKeys, dsaKeys, ecKeys };
        Certificate[] certs = { ee, dsaCert, ecCert };
        String[] aliases = { "rsa", "dsa", "ec" };
        KeyStore ks = KeyStore.getInstance("PKCS12S", "IBMJCE");
        ks.load(null, null);
        KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
        jdk.load(null, null);
        for (int i = 0; i < pairs.length; i++) {
            ks.setKeyEntry(aliases[i], pairs[i].getPrivate(), PASSWORD, new Certificate[] { certs[i], ca });
            // The same entries go into a JDK keystore, so fromJdk checks reading JDK-written DSA
            // and EC keys too.
            jdk.setKeyEntry(aliases[i], pairs[i].getPrivate(), PASSWORD, new Certificate[] { certs[i], ca });
        }
        // The trusted certificate goes only into the provider's store.
        ks.setCertificateEntry("trusted", trusted);
        KeyStore loaded = loadPKCS12S(store(ks), PASSWORD);
        KeyStore fromJdk = loadPKCS12S(store(jdk), PASSWORD);
        assertEquals(trusted, loaded.getCertificate("trusted"));
        for (int i = 0; i < pairs.length; i++) {
            // Keys are compared with equals, and the alias labels a failure.
            assertEquals(aliases[i], pairs[i].getPrivate(), loaded.getKey(aliases[i], PASSWORD));
            assertEquals(aliases[i], pairs[i].getPrivate(), fromJdk.getKey(aliases[i], PASSWORD));
            assertEquals(certs[i], loaded.getCertificate(aliases[i]));
        }
    }

    @Test
    public void unnamedKeyEntryIsNotOverwritten() throws Exception {
        // Builds the file directly through PFX, passing null for both further arguments of each
        // add call, so the keystore must choose the key entry's alias itself.
        PFX pfx = new PFX();
        pfx.addPrivateKey(eeKeys.getPrivate(), null, null);
        pfx.addCertificate(ee, null, null);
        pfx.addCertificate(ca, null, null);
        // The file is protected with the given scheme OID and PASSWORD, then encoded to bytes for
        // loading.
        pfx.protect("1.2.840.113549.1.12.1.3", PASSWORD);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pfx.encode(out);
        KeyStore ks = loadPKCS12S(out.toByteArray(), PASSWORD);
        String alias = null;
        // Finds the assigned alias by scanning for a key entry; if there were several, the last
        // one wins.
        for (String a : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(a)) {
                alias = a;
            }
        }
        try {
            // Putting a certificate on that alias must throw KeyStoreException, and the key must
            // still be recoverable afterwards.
            ks.setCertificateEntry(alias, trusted);
            fail("a certificate replaced an unnamed key entry");
        } catch (KeyStoreException expected) {
        }
        assertArrayEquals(eeKeys.getPrivate().getEncoded(), ks.getKey(alias, PASSWORD).getEncoded());
    }

    @Test
    public void wrongPasswords() throws Exception {
        byte[] file = jdkFile();
        try {
            // A wrong store password must fail at load with IOException, while a wrong key
            // password with the right store password must fail later at getKey; this separates the
            // two checks.
            loadPKCS12S(file, "wrong".toCharArray());
            fail("loaded with a wrong store password");
        } catch (IOException expected) {
        }
        try {
            loadPKCS12S(file, PASSWORD).getKey("server", "wrong".toCharArray());
            fail("key recovered with a wrong password");
        } catch (UnrecoverableKeyException expected) {
        }
    }

    @Test
    public void pbeKeyProtectorSchemesAgreeWithSunJCE() throws Exception {
        PrivateKey key = eeKeys.getPrivate();
        PbeKeyProtector protector = new PbeKeyProtector(PASSWORD);
        // Each encryption method is paired by index with the SunJCE name of the same scheme.
        byte[][] protectedKeys = { protector.encryptKeyMd5(key), protector.encryptKeySha(key) };
        String[] schemes = { "PBEWithMD5AndTripleDES", "PBEWithSHA1AndDESede" };
        for (int i = 0; i < schemes.length; i++) {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(protectedKeys[i]);
            // First a round trip through the provider's own recoverKey.
            assertArrayEquals(schemes[i], key.getEncoded(), protector.recoverKey(info).getEncoded());

            AlgorithmParameters params = AlgorithmParameters.getInstance(schemes[i], "SunJCE");
            // SunJCE decodes the stored parameters; the iteration count must be at least 10000.
            params.init(info.getAlgorithmId().getParameters());
            assertTrue(schemes[i], params.getParameterSpec(PBEParameterSpec.class).getIterationCount() >= 10000);
            Cipher cipher = Cipher.getInstance(schemes[i], "SunJCE");
            // SunJCE must decrypt the data with the same password back to the key's PKCS#8
            // encoding, proving the format is standard.
            cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance(schemes[i], "SunJCE").generateSecret(new PBEKeySpec(PASSWORD)),
                    params);
            assertArrayEquals(schemes[i], key.getEncoded(), cipher.doFinal(info.getEncryptedData()));
        }
    }
}
