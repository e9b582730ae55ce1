/*
 * Checks several provider services against the JDK: the "SHA" digest against SUN's SHA-1, SHA1PRNG
 * output and seeding, Blowfish key generation, and the DES and DESede key factories. Each cipher's
 * AlgorithmParameters must encode an IV and decode it back unchanged. The decoded IV and the
 * provider's keys then go through SunJCE ciphers.
 */
package com.ibm.crypto.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class DigestRandomDESTest {

    private static final String P = "IBMJCE";

    @BeforeClass
    public static void addProvider() {
        if (Security.getProvider(P) == null) {
            Security.addProvider(new IBMJCE());
        }
    }

    /**
     * Byte i is i*7+3 truncated to a byte, so calls with the same n give equal arrays and shorter
     * calls give prefixes of longer ones.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 7 + 3);
        }
        return b;
    }

    @Test
    public void shaMatchesJdkSha1() throws Exception {
        MessageDigest jdk = MessageDigest.getInstance("SHA-1", "SUN");
        MessageDigest sha = MessageDigest.getInstance("SHA", P);
        // 55 bytes is the longest input whose padding and length still fit one 64-byte block, and
        // 56 forces a second block. 64 fills one block exactly, while 0 and 1000 cover empty and
        // multi-block input.
        for (int n : new int[] {0, 55, 56, 64, 1000}) {
            byte[] in = bytes(n);
            assertArrayEquals("length " + n, jdk.digest(in), sha.digest(in));
        }
        byte[] in = bytes(1000);
        // Pieces of 10, 1, 100 and 889 bytes cover all 1000 bytes in order, mixing array and
        // single-byte updates at uneven offsets.
        sha.update(in, 0, 10);
        sha.update(in[10]);
        sha.update(in, 11, 100);
        sha.update(in, 111, 889);
        assertArrayEquals(jdk.digest(in), sha.digest());
    }

    @Test
    public void sha1prngProducesBytesAndSeededInstancesAgree() throws Exception {
        SecureRandom r = SecureRandom.getInstance("SHA1PRNG", P);
        byte[] out = new byte[32];
        r.nextBytes(out);
        // Unseeded output only has to be not all zero.
        assertFalse(Arrays.equals(new byte[32], out));

        SecureRandom a = SecureRandom.getInstance("SHA1PRNG", P);
        SecureRandom b = SecureRandom.getInstance("SHA1PRNG", P);
        SecureRandom c = SecureRandom.getInstance("SHA1PRNG", P);
        // Equal 50-byte seeds given before any output must yield equal bytes. A seed of just the
        // first 49 of those bytes must yield different ones.
        a.setSeed(bytes(50));
        b.setSeed(bytes(50));
        c.setSeed(bytes(49));
        byte[] x = new byte[40], y = new byte[40], z = new byte[40];
        a.nextBytes(x);
        b.nextBytes(y);
        c.nextBytes(z);
        assertArrayEquals(x, y);
        assertFalse(Arrays.equals(x, z));
    }

    @Test
    public void blowfishKeyAndParameters() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("Blowfish", P);
        // 128 bits gives the 16-byte key checked below.
        kg.init(128);
        SecretKey key = kg.generateKey();
        assertEquals("Blowfish", key.getAlgorithm());
        assertEquals(16, key.getEncoded().length);
        roundTrip(key, "Blowfish/CBC/PKCS5Padding", checkParameters("Blowfish"));
    }

    @Test
    public void desKeyFactoryAndParameters() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("DES", P);
        SecretKey key = kg.generateKey();
        SecretKeyFactory f = SecretKeyFactory.getInstance("DES", P);
        // Translating a key this factory produced must give an equal key. Below, a DESKeySpec
        // round trip and a plain SecretKeySpec must both give back the same key bytes.
        assertEquals(key, f.translateKey(key));
        DESKeySpec spec = (DESKeySpec) f.getKeySpec(key, DESKeySpec.class);
        SecretKey again = f.generateSecret(spec);
        assertEquals("DES", again.getAlgorithm());
        assertEquals("RAW", again.getFormat());
        assertArrayEquals(key.getEncoded(), again.getEncoded());
        SecretKey translated = f.translateKey(new SecretKeySpec(key.getEncoded(), "DES"));
        assertArrayEquals(key.getEncoded(), translated.getEncoded());
        roundTrip(key, "DES/CBC/PKCS5Padding", checkParameters("DES"));
        try {
            // A null spec must be refused with InvalidKeySpecException, not another exception.
            f.generateSecret((KeySpec) null);
            fail("null key spec accepted");
        } catch (InvalidKeySpecException expected) {
        }
    }

    @Test
    public void desedeKeyFactoryAndParameters() throws Exception {
        // The "TripleDES" factory name is expected to yield keys named "DESede" in RAW format.
        SecretKeyFactory f = SecretKeyFactory.getInstance("TripleDES", P);
        SecretKey key = f.generateSecret(new DESedeKeySpec(bytes(24)));
        assertEquals("DESede", key.getAlgorithm());
        assertEquals("RAW", key.getFormat());
        DESedeKeySpec spec = (DESedeKeySpec) f.getKeySpec(key, DESedeKeySpec.class);
        assertArrayEquals(key.getEncoded(), spec.getKey());
        assertEquals(key, f.translateKey(new SecretKeySpec(key.getEncoded(), "DESede")));
        roundTrip(key, "DESede/CBC/PKCS5Padding", checkParameters("DESede"));
    }

    /** Encodes and decodes the IBMJCE parameters of the algorithm; returns them. */
    private static AlgorithmParameters checkParameters(String alg) throws Exception {
        byte[] iv = bytes(8);
        AlgorithmParameters p = AlgorithmParameters.getInstance(alg, P);
        p.init(new IvParameterSpec(iv));
        byte[] enc = p.getEncoded();
        // 0x04 is the DER tag of an OCTET STRING, which the encoded IV is expected to start with.
        assertEquals(0x04, enc[0]);
        AlgorithmParameters q = AlgorithmParameters.getInstance(alg, P);
        // A second instance decodes the bytes; it must return the same IV and re-encode to
        // identical bytes, and it is the instance returned.
        q.init(enc);
        assertArrayEquals(iv, q.getParameterSpec(IvParameterSpec.class).getIV());
        assertArrayEquals(enc, q.getEncoded());
        return q;
    }

    /** The key and parameters work in the JDK's (SunJCE) cipher. */
    private static void roundTrip(SecretKey key, String transform, AlgorithmParameters params)
            throws Exception {
        // The IV comes from the decoded parameters, so a bad encoding would surface as a
        // decryption mismatch. 30 bytes plus PKCS5 padding fill four 8-byte blocks.
        IvParameterSpec iv = params.getParameterSpec(IvParameterSpec.class);
        Cipher c = Cipher.getInstance(transform, "SunJCE");
        c.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] ct = c.doFinal(bytes(30));
        c.init(Cipher.DECRYPT_MODE, key, iv);
        assertArrayEquals(bytes(30), c.doFinal(ct));
    }
}
