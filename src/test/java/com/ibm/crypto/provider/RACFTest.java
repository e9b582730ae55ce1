/*
 * Tests RACFInputStream, which turns a key ring found on disk into a keystore byte stream. setUp
 * points the racf.stub.dir property at a temporary directory and lays out ring directories of
 * certificate (.der) and key (.key) files. readsRing parses the stream by hand: a header of three
 * ints, then each entry's type, alias, owner and a long, with key entries carrying a protected key
 * token and a chain and trusted entries a single certificate, then a trailing 20-byte SHA-1
 * digest. Certificates are built as hand-encoded DER by cert and der.
 */
package com.ibm.crypto.provider;

import static org.junit.Assert.*;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.junit.BeforeClass;
import org.junit.Test;

public class RACFTest {

    /**
     * Ring password; it protects the key tokens and seeds the trailing digest.
     */
    private static final char[] PASSWORD = "ring-pass".toCharArray();
    private static X509Certificate root, inter, rsaCert, ecCert, other;
    private static KeyPair rsaKeys, ecKeys;

    @BeforeClass
    public static void setUp() throws Exception {
        if (Security.getProvider("IBMJCE") == null) {
            Security.addProvider(new IBMJCE());
        }
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        rsa.initialize(2048);
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "SunEC");
        // 256-bit EC; the certificates themselves are still signed by RSA CA keys.
        ec.initialize(256);
        KeyPair rootKeys = rsa.generateKeyPair(), interKeys = rsa.generateKeyPair(), otherKeys = rsa.generateKeyPair();
        rsaKeys = rsa.generateKeyPair();
        ecKeys = ec.generateKeyPair();
        // Chain is root to inter to the RSA and EC user certificates; other is an unrelated
        // self-signed root.
        root = cert("CN=Root CA", "CN=Root CA", rootKeys.getPublic(), rootKeys.getPrivate());
        inter = cert("CN=Intermediate CA", "CN=Root CA", interKeys.getPublic(), rootKeys.getPrivate());
        rsaCert = cert("CN=RSA User", "CN=Intermediate CA", rsaKeys.getPublic(), interKeys.getPrivate());
        ecCert = cert("CN=EC User", "CN=Intermediate CA", ecKeys.getPublic(), interKeys.getPrivate());
        other = cert("CN=Other CA", "CN=Other CA", otherKeys.getPublic(), otherKeys.getPrivate());

        File dir = Files.createTempDirectory("racf").toFile();
        // Must be set before any RACFInputStream is created.
        System.setProperty("racf.stub.dir", dir.getPath());
        // The directory is upper case USER1 while the tests pass user1; readsRing expects the
        // owner USER1 in the output.
        File ring = new File(dir, "USER1/Ring1");
        ring.mkdirs();
        write(ring, "root.der", root.getEncoded());
        write(ring, "inter.der", inter.getEncoded());
        write(ring, "rsa.der", rsaCert.getEncoded());
        // The key files hold plain PKCS#8 encodings; the stream must emit them protected, since
        // the test recovers them with PbeKeyProtector.
        write(ring, "rsa.key", rsaKeys.getPrivate().getEncoded());
        write(ring, "ec.der", ecCert.getEncoded());
        write(ring, "ec.key", ecKeys.getPrivate().getEncoded());
        write(ring, "other.der", other.getEncoded());
        // A ring whose certificate has an empty key file; the constructor must reject it.
        File noKey = new File(dir, "USER1/NoKey");
        noKey.mkdirs();
        write(noKey, "rsa.der", rsaCert.getEncoded());
        write(noKey, "rsa.key", new byte[0]);
    }

    @Test
    public void readsRing() throws Exception {
        byte[] data = readAll(new RACFInputStream("user1", "Ring1", PASSWORD));
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
        // Header: a magic int, an int equal to 2, and the entry count 5, made of two key entries
        // (rsa, ec) and three trusted ones (root, inter, other) from seven files.
        assertEquals(0xCECECACF, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(5, in.readInt());
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Map<String, byte[]> keys = new HashMap<>();
        Map<String, X509Certificate[]> chains = new HashMap<>();
        Map<String, X509Certificate> trusted = new HashMap<>();
        for (int i = 0; i < 5; i++) {
            int type = in.readInt();
            String alias = in.readUTF();
            assertEquals("USER1", in.readUTF());
            // The long field in each entry is read but not checked.
            in.readLong();
            if (type == 1) {
                // Key entry: a length-prefixed protected key token, then a certificate count and
                // that many certificates.
                byte[] token = new byte[in.readInt()];
                in.readFully(token);
                keys.put(alias, token);
                X509Certificate[] chain = new X509Certificate[in.readInt()];
                for (int j = 0; j < chain.length; j++) {
                    chain[j] = readCert(in, cf);
                }
                chains.put(alias, chain);
            } else {
                assertEquals(2, type);
                trusted.put(alias, readCert(in, cf));
            }
        }
        // end counts the bytes read before the digest, as the total length minus what remains in
        // the buffer.
        int end = data.length - in.available();
        byte[] digest = new byte[20];
        in.readFully(digest);
        // The digest must be the last thing in the stream.
        assertEquals(-1, in.read());

        assertEquals(root, trusted.get("root"));
        assertEquals(inter, trusted.get("inter"));
        assertEquals(other, trusted.get("other"));
        // Key chains run from leaf up to root, built from the certificates present in the ring.
        assertArrayEquals(new X509Certificate[] {rsaCert, inter, root}, chains.get("rsa"));
        assertArrayEquals(new X509Certificate[] {ecCert, inter, root}, chains.get("ec"));
        PbeKeyProtector protector = new PbeKeyProtector(PASSWORD);
        assertArrayEquals(rsaKeys.getPrivate().getEncoded(),
                protector.recoverKey(new EncryptedPrivateKeyInfo(keys.get("rsa"))).getEncoded());
        assertArrayEquals(ecKeys.getPrivate().getEncoded(),
                protector.recoverKey(new EncryptedPrivateKeyInfo(keys.get("ec"))).getEncoded());

        // Digest input is the password as UTF-16BE bytes followed by every byte before the digest.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(new String(PASSWORD).getBytes("UTF-16BE"));
        md.update(data, 0, end);
        assertArrayEquals(md.digest(), digest);
    }

    @Test
    public void missingRingAndMissingKey() throws Exception {
        // A missing ring is not an error: it yields the header with 0 entries.
        DataInputStream in = new DataInputStream(new RACFInputStream("user1", "NoSuchRing", PASSWORD));
        assertEquals(0xCECECACF, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(0, in.readInt());
        try {
            // A key entry without its key must fail already in the constructor with IOException.
            new RACFInputStream("user1", "NoKey", PASSWORD);
            fail("a personal entry without its key was accepted");
        } catch (IOException expected) {
        }
    }

    /**
     * Each certificate is written as the type name X.509 followed by a length-prefixed encoding.
     */
    private static X509Certificate readCert(DataInputStream in, CertificateFactory cf) throws Exception {
        assertEquals("X.509", in.readUTF());
        byte[] encoded = new byte[in.readInt()];
        in.readFully(encoded);
        return (X509Certificate) cf.generateCertificate(new java.io.ByteArrayInputStream(encoded));
    }

    /**
     * Reads in 100-byte chunks until read returns 0 or less; available must then be 0 before the
     * stream is closed.
     */
    private static byte[] readAll(RACFInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[100];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        assertEquals(0, in.available());
        in.close();
        return out.toByteArray();
    }

    private static void write(File dir, String name, byte[] data) throws IOException {
        Files.write(new File(dir, name).toPath(), data);
    }

    /** A version 1 certificate signed with SHA256withRSA. */
    private static X509Certificate cert(String subject, String issuer, java.security.PublicKey key,
            PrivateKey signer) throws Exception {
        // The same algorithm SEQUENCE (an OID plus NULL) appears inside tbs and as the outer
        // signature algorithm, so the two fields match.
        byte[] algId = der(0x30, der(0x06, new byte[] {42, -122, 72, -122, -9, 13, 1, 1, 11}), der(0x05));
        // Fixed UTCTime bounds keep the certificates independent of the current clock.
        byte[] validity = der(0x30, der(0x17, "250101000000Z".getBytes("US-ASCII")),
                der(0x17, "491231235959Z".getBytes("US-ASCII")));
        // The serial comes from the subject's hash masked to non-negative, so each subject here
        // gets its own positive serial.
        byte[] tbs = der(0x30, der(0x02, BigInteger.valueOf(subject.hashCode() & 0x7fffffff).toByteArray()), algId,
                new X500Principal(issuer).getEncoded(), validity, new X500Principal(subject).getEncoded(),
                key.getEncoded());
        Signature sig = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        sig.initSign(signer);
        sig.update(tbs);
        byte[] bits = sig.sign();
        // A DER BIT STRING starts with a count of unused bits; the new array leaves that byte 0.
        byte[] bitString = new byte[bits.length + 1];
        System.arraycopy(bits, 0, bitString, 1, bits.length);
        byte[] encoded = der(0x30, tbs, algId, der(0x03, bitString));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(encoded));
    }

    /**
     * Encodes a DER element: short-form length below 128, otherwise 0x81 plus one byte below 256,
     * or 0x82 plus two bytes. For example, a 300-byte body gets 0x82 0x01 0x2C.
     */
    private static byte[] der(int tag, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.write(p);
        }
        int len = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (len < 128) {
            out.write(len);
        } else {
            out.write(len < 256 ? 0x81 : 0x82);
            if (len >= 256) {
                out.write(len >> 8);
            }
            out.write(len & 0xff);
        }
        // The content goes after the tag and length bytes.
        body.writeTo(out);
        return out.toByteArray();
    }
}
