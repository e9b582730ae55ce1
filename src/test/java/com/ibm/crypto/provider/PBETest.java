/*
 * Checks the provider's password-based services against SunJCE or a hand-built reference: the RC4
 * PBE ciphers and their parameters, the PBE key factories, PBKDF2 with HMAC-SHA1, and the PBM MAC
 * and its parameters. Most tests compute the same output with both providers and demand identical
 * bytes. checkCipher drives the full cycle of encrypt, compare parameter encodings, decode the
 * parameters and decrypt. The PBM test rebuilds the MAC from SHA-1 iterations and HMAC-SHA1 to pin
 * down the derivation, and also checks cloning mid-stream.
 */
package com.ibm.crypto.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class PBETest {

    private static final char[] PASSWORD = "correct horse".toCharArray();
    /**
     * Eight-byte salt shared by every PBE, PBKDF2 and PBM case.
     */
    private static final byte[] SALT = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * ASCII plaintext, so both providers see identical bytes.
     */
    private static final byte[] DATA = "password based encryption test data".getBytes(StandardCharsets.US_ASCII);

    @BeforeClass
    public static void addProvider() {
        if (Security.getProvider("IBMJCE") == null) {
            Security.addProvider(new IBMJCE());
        }
    }

    /**
     * name is this provider's algorithm name and sunName is SunJCE's name for the same scheme; the
     * ciphertexts and parameter encodings of the two must match byte for byte.
     */
    private static void checkCipher(String name, String sunName) throws Exception {
        // The key spec carries only the password; salt and iteration count reach the cipher
        // through the PBEParameterSpec at init.
        SecretKey key = SecretKeyFactory.getInstance(name, "IBMJCE").generateSecret(new PBEKeySpec(PASSWORD));
        Cipher enc = Cipher.getInstance(name, "IBMJCE");
        enc.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(SALT, 1000));
        byte[] ct = enc.doFinal(DATA);

        SecretKey sunKey = SecretKeyFactory.getInstance(sunName, "SunJCE").generateSecret(new PBEKeySpec(PASSWORD));
        Cipher sun = Cipher.getInstance(sunName, "SunJCE");
        sun.init(Cipher.ENCRYPT_MODE, sunKey, new PBEParameterSpec(SALT, 1000));
        assertArrayEquals(sun.doFinal(DATA), ct);

        AlgorithmParameters params = enc.getParameters();
        // The parameters must come from this provider, not from another one that happens to be
        // registered.
        assertEquals("IBMJCE", params.getProvider().getName());
        byte[] encoded = params.getEncoded();
        assertArrayEquals(sun.getParameters().getEncoded(), encoded);
        // The generic PBE parameters object must read the cipher's encoding and yield the same
        // salt and 1000 iterations.
        AlgorithmParameters decoded = AlgorithmParameters.getInstance("PBE", "IBMJCE");
        decoded.init(encoded);
        PBEParameterSpec spec = decoded.getParameterSpec(PBEParameterSpec.class);
        assertArrayEquals(SALT, spec.getSalt());
        assertEquals(1000, spec.getIterationCount());

        Cipher dec = Cipher.getInstance(name, "IBMJCE");
        // Decryption is initialised from the decoded AlgorithmParameters, so the round trip
        // depends only on the encoded parameters.
        dec.init(Cipher.DECRYPT_MODE, key, decoded);
        assertArrayEquals(DATA, dec.doFinal(ct));
    }

    @Test
    public void pbeCiphersMatchSunJCE() throws Exception {
        // Covers both the 40-bit and 128-bit RC4 key lengths.
        checkCipher("PBEWithSHAAnd40BitRC4", "PBEWithSHA1AndRC4_40");
        checkCipher("PBEWithSHAAnd128BitRC4", "PBEWithSHA1AndRC4_128");
    }

    @Test
    public void pbeDecryptionWithoutParametersRefused() throws Exception {
        SecretKey key = SecretKeyFactory.getInstance("PBEWithSHAAnd128BitRC4", "IBMJCE")
                .generateSecret(new PBEKeySpec(PASSWORD));
        try {
            // With no parameters, decryption has no salt or iteration count, so init must throw
            // InvalidKeyException specifically.
            Cipher.getInstance("PBEWithSHAAnd128BitRC4", "IBMJCE").init(Cipher.DECRYPT_MODE, key);
            fail("decryption without parameters accepted");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void pbeKeyFactories() throws Exception {
        for (String name : new String[] {"PBEWithSHAAnd40BitRC4", "PBEWithSHAAnd128BitRC4"}) {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(name, "IBMJCE");
            SecretKey key = factory.generateSecret(new PBEKeySpec(PASSWORD));
            assertEquals(name, key.getAlgorithm());
            assertEquals("RAW", key.getFormat());
            // The key encodes the raw password as ASCII bytes rather than derived key material;
            // the password here is all ASCII.
            assertArrayEquals(new String(PASSWORD).getBytes(StandardCharsets.US_ASCII), key.getEncoded());

            PBEKeySpec spec = (PBEKeySpec) factory.getKeySpec(key, PBEKeySpec.class);
            assertArrayEquals(PASSWORD, spec.getPassword());

            // translateKey must return the same instance for its own key, and rebuild a foreign
            // SecretKeySpec as a PBEKey with the same bytes.
            assertSame(key, factory.translateKey(key));
            SecretKey foreign = new SecretKeySpec(key.getEncoded(), name);
            SecretKey translated = factory.translateKey(foreign);
            assertTrue(translated instanceof PBEKey);
            assertArrayEquals(key.getEncoded(), translated.getEncoded());
        }
    }

    @Test
    public void pbkdf2MatchesSunJCE() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "IBMJCE");
        SecretKeyFactory sun = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "SunJCE");
        // 128 bits is 16 bytes, a truncated single 20-byte HMAC-SHA1 block; 320 bits is 40 bytes,
        // exactly two blocks, so block chaining is exercised too.
        for (int bits : new int[] {128, 320}) {
            PBEKeySpec spec = new PBEKeySpec(PASSWORD, SALT, 2048, bits);
            SecretKey key = factory.generateSecret(spec);
            assertEquals("PBKDF2WithHmacSHA1", key.getAlgorithm());
            assertEquals(bits / 8, key.getEncoded().length);
            assertArrayEquals(sun.generateSecret(spec).getEncoded(), key.getEncoded());
        }
        // a password beyond ASCII is taken as UTF-8, as SunJCE takes it
        PBEKeySpec utf8 = new PBEKeySpec("p\u00e4ssw\u00f6rd".toCharArray(), SALT, 2048, 128);
        assertArrayEquals(sun.generateSecret(utf8).getEncoded(), factory.generateSecret(utf8).getEncoded());
    }

    /**
     * PBM parameters made of the salt, a one-way function given by OID, 500 iterations and a fixed
     * MAC OID, which the parameter test expects to name HmacSHA1.
     */
    private static PBMParameterSpec pbmSpec(String owf) throws Exception {
        return new PBMParameterSpec(SALT, new AlgorithmId(new ObjectIdentifier(owf)), 500,
                new AlgorithmId(new ObjectIdentifier("1.3.6.1.5.5.8.1.2")));
    }

    @Test
    public void pbmMatchesDefinition() throws Exception {
        // PBM takes the shared secret as a raw key; its ASCII bytes feed the derivation.
        SecretKey password = new SecretKeySpec("shared secret".getBytes(StandardCharsets.US_ASCII), "PBM");
        Mac pbm = Mac.getInstance("PBM", "IBMJCE");
        pbm.init(password, pbmSpec("1.3.14.3.2.26"));
        byte[] mac = pbm.doFinal(DATA);

        // Reference derivation: the first digest covers password then salt, and the loop adds 499
        // more digests of the previous result, making 500 in all.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1", "SUN");
        sha1.update(password.getEncoded());
        byte[] k = sha1.digest(SALT);
        for (int i = 1; i < 500; i++) {
            k = sha1.digest(k);
        }
        // The derived value k keys HMAC-SHA1, whose output the PBM result must equal.
        Mac hmac = Mac.getInstance("HmacSHA1", "SunJCE");
        hmac.init(new SecretKeySpec(k, "HmacSHA1"));
        assertArrayEquals(hmac.doFinal(DATA), mac);

        // a clone goes on from the same state, apart from the original
        pbm.update(DATA, 0, 10);
        // The clone is taken after 10 bytes; both it and the original then take the remaining
        // bytes, and each must give the full MAC, so they must not share state.
        Mac copy = (Mac) pbm.clone();
        copy.update(DATA, 10, DATA.length - 10);
        assertArrayEquals(mac, copy.doFinal());
        pbm.update(DATA, 10, DATA.length - 10);
        assertArrayEquals(mac, pbm.doFinal());

        try {
            // A PBM init with this one-way function OID must fail with
            // InvalidAlgorithmParameterException.
            Mac.getInstance("PBM", "IBMJCE").init(password, pbmSpec("1.2.840.113549.2.5"));
            fail("MD5 owf accepted");
        } catch (InvalidAlgorithmParameterException expected) {
        }
    }

    @Test
    public void pbmParametersEncodeAndDecode() throws Exception {
        AlgorithmParameters params = AlgorithmParameters.getInstance("PBM", "IBMJCE");
        params.init(pbmSpec("1.3.14.3.2.26"));
        byte[] encoded = params.getEncoded();
        AlgorithmParameters decoded = AlgorithmParameters.getInstance("PBM", "IBMJCE");
        decoded.init(encoded);
        // The decoded spec must return every field, and re-encoding must reproduce the original
        // bytes exactly.
        PBMParameterSpec spec = decoded.getParameterSpec(PBMParameterSpec.class);
        assertArrayEquals(SALT, spec.getSalt());
        assertEquals(500, spec.getIterationCount());
        assertEquals("SHA-1", spec.getOwf().getName());
        assertEquals("HmacSHA1", spec.getMac().getName());
        assertArrayEquals(encoded, decoded.getEncoded());
    }
}
