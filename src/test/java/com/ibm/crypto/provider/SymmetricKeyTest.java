/*
 * Tests the secret-key services of the IBMJCE provider: AES key generation and parameters, the
 * ARCFOUR and RC4 stream ciphers, and the secret-key factories for RC4, RC2, Mars and Seal. Where
 * SunJCE offers the same algorithm, keys, ciphertext and encodings made here are compared with its
 * output. checkFactory runs one fixed sequence for each factory: build a key from the algorithm's
 * own spec and from a raw SecretKeySpec, convert it back to both spec kinds, translate a foreign
 * key, and refuse a key labelled with another algorithm name.
 */
package com.ibm.crypto.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** AES, ARCFOUR, RC4, RC2, Mars and Seal keys and the ARCFOUR and RC4 ciphers. */
public class SymmetricKeyTest {

    /**
     * Shared plaintext; its 27 bytes are not a multiple of the AES block, so the PKCS5 round trip
     * must pad a partial block up to 32.
     */
    private static final byte[] TEXT = "attack at dawn, not at dusk".getBytes();

    @BeforeClass
    public static void addProvider() {
        if (Security.getProvider("IBMJCE") == null) {
            Security.addProvider(new IBMJCE());
        }
    }

    /**
     * Repeatable filler in which byte i is i*7+1 cut to 8 bits: 1, 8, 15 and so on, with i=37
     * giving 260-256=4.
     */
    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i * 7 + 1);
        }
        return b;
    }

    @Test
    public void aesKeyWorksInJdkCipher() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES", "IBMJCE");
        // 192 bits must give a 24-byte RAW key that SunJCE accepts both as generated and when
        // rebuilt from its bytes.
        generator.init(192);
        SecretKey key = generator.generateKey();
        assertEquals("AES", key.getAlgorithm());
        assertEquals("RAW", key.getFormat());
        assertEquals(24, key.getEncoded().length);
        Cipher jdk = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = jdk.doFinal(TEXT);
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"));
        assertArrayEquals(TEXT, jdk.doFinal(encrypted));
        try {
            // 100 is not one of the AES sizes 128, 192 or 256 and must be refused with
            // InvalidParameterException.
            generator.init(100);
            fail("an AES key size of 100 bits was accepted");
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void aesParametersEncodeAndDecode() throws Exception {
        byte[] iv = bytes(16);
        AlgorithmParameters params = AlgorithmParameters.getInstance("AES", "IBMJCE");
        params.init(new IvParameterSpec(iv));
        byte[] encoded = params.getEncoded();
        // The IV encoding must match SunJCE's byte for byte and decode back to the same 16 bytes.
        assertArrayEquals(jdkEncoding("AES", iv), encoded);
        AlgorithmParameters decoded = AlgorithmParameters.getInstance("AES", "IBMJCE");
        decoded.init(encoded);
        assertArrayEquals(iv, decoded.getParameterSpec(IvParameterSpec.class).getIV());
    }

    private static byte[] jdkEncoding(String algorithm, byte[] iv) throws Exception {
        AlgorithmParameters jdk = AlgorithmParameters.getInstance(algorithm, "SunJCE");
        jdk.init(new IvParameterSpec(iv));
        return jdk.getEncoded();
    }

    @Test
    public void arcfourRoundTripAndWrap() throws Exception {
        SecretKey key = KeyGenerator.getInstance("ARCFOUR", "IBMJCE").generateKey();
        // A generator with no init call must default to a 16-byte key.
        assertEquals(128, key.getEncoded().length * 8);
        Cipher cipher = Cipher.getInstance("ARCFOUR", "IBMJCE");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(TEXT);
        Cipher jdk = Cipher.getInstance("ARCFOUR", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "ARCFOUR"));
        // A stream cipher is deterministic for a given key, so both providers must give the same
        // ciphertext.
        assertArrayEquals(jdk.doFinal(TEXT), encrypted);
        // after a final call the cipher starts again from its key, as after init
        assertArrayEquals(encrypted, cipher.doFinal(TEXT));
        // An update followed by an empty doFinal must also discard the key stream it used, so the
        // next call again matches encrypted.
        cipher.update(TEXT);
        cipher.doFinal();
        assertArrayEquals(encrypted, cipher.doFinal(TEXT));

        // Decrypting with a new key object built from the same bytes shows the cipher depends only
        // on the key bytes.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getEncoded(), "ARCFOUR"));
        assertArrayEquals(TEXT, cipher.doFinal(encrypted));

        SecretKey aes = new SecretKeySpec(bytes(16), "AES");
        cipher.init(Cipher.WRAP_MODE, key);
        byte[] wrapped = cipher.wrap(aes);
        cipher.init(Cipher.UNWRAP_MODE, key);
        // unwrap must rebuild the key with the requested algorithm name as well as the original
        // bytes.
        SecretKey unwrapped = (SecretKey) cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
        assertArrayEquals(aes.getEncoded(), unwrapped.getEncoded());
        assertEquals("AES", unwrapped.getAlgorithm());
        // The wrapped bytes hold an AES key, not an RSA encoding, so unwrapping them as either RSA
        // key type must raise InvalidKeyException.
        for (int type : new int[] {Cipher.PUBLIC_KEY, Cipher.PRIVATE_KEY}) {
            try {
                cipher.unwrap(wrapped, "RSA", type);
                fail("ARCFOUR unwrapped bytes that encode no RSA key");
            } catch (InvalidKeyException expected) {
            }
        }

        try {
            // The algorithm name is checked, not just the length: sixteen bytes labelled DES are
            // refused.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(16), "DES"));
            fail("ARCFOUR accepted a DES key");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void rc4KnownVectorAndRoundTrip() throws Exception {
        // RFC 6229, key 0x0102030405: the first 16 bytes of key stream.
        byte[] key = HexFormat.of().parseHex("0102030405");
        Cipher cipher = Cipher.getInstance("RC4", "IBMJCE");
        // The 5-byte key goes through the factory as an RC4KeySpec; encrypting 16 zero bytes
        // returns the key stream itself, which is compared with the published vector.
        SecretKey rc4 = SecretKeyFactory.getInstance("RC4", "IBMJCE").generateSecret(new RC4KeySpec(key));
        cipher.init(Cipher.ENCRYPT_MODE, rc4);
        assertEquals("b2396305f03dc027ccc3524a0a1118a8", HexFormat.of().formatHex(cipher.doFinal(new byte[16])));

        SecretKey generated = KeyGenerator.getInstance("RC4", "IBMJCE").generateKey();
        cipher.init(Cipher.ENCRYPT_MODE, generated);
        byte[] encrypted = cipher.doFinal(TEXT);
        // A second doFinal must repeat the output, because each final call resets the cipher to
        // its key.
        assertArrayEquals(encrypted, cipher.doFinal(TEXT));
        cipher.init(Cipher.DECRYPT_MODE, generated);
        assertArrayEquals(TEXT, cipher.doFinal(encrypted));
    }

    /** generateSecret from both spec kinds, getKeySpec back to both, translateKey of a foreign key. */
    private static void checkFactory(String algorithm, KeySpec ownSpec, Class<? extends KeySpec> ownSpecClass,
            byte[] material) throws Exception {
        // material must equal the bytes held in ownSpec, since every comparison below is made
        // against material.
        SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm, "IBMJCE");
        SecretKey key = factory.generateSecret(ownSpec);
        assertNotNull(algorithm, key);
        // Only a case-insensitive match with the requested name is required.
        assertTrue(algorithm, key.getAlgorithm().equalsIgnoreCase(algorithm));
        assertArrayEquals(material, key.getEncoded());
        assertArrayEquals(material, factory.generateSecret(new SecretKeySpec(material, algorithm)).getEncoded());

        // getKeySpec must serve both the algorithm's own spec class and SecretKeySpec, and the raw
        // spec must carry the same bytes.
        KeySpec back = factory.getKeySpec(key, ownSpecClass);
        assertTrue(ownSpecClass.isInstance(back));
        SecretKeySpec raw = (SecretKeySpec) factory.getKeySpec(key, SecretKeySpec.class);
        assertArrayEquals(material, raw.getEncoded());

        SecretKey translated = factory.translateKey(new SecretKeySpec(material, algorithm));
        // Translating a SecretKeySpec must yield the same key class that generateSecret produced.
        assertEquals(key.getClass(), translated.getClass());
        assertArrayEquals(material, translated.getEncoded());
        try {
            // A key labelled with another algorithm name must be refused even though its bytes are
            // acceptable.
            factory.translateKey(new SecretKeySpec(material, "Other"));
            fail(algorithm + " translated a key of another algorithm");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void rc4Factory() throws Exception {
        checkFactory("RC4", new RC4KeySpec(bytes(16)), RC4KeySpec.class, bytes(16));
    }

    @Test
    public void rc2Factory() throws Exception {
        checkFactory("RC2", new RC2KeySpec(bytes(16)), RC2KeySpec.class, bytes(16));
    }

    @Test
    public void marsFactory() throws Exception {
        // 32 bytes is accepted, while 20 must be refused with InvalidKeySpecException even on the
        // raw SecretKeySpec path.
        checkFactory("Mars", new MarsKeySpec(bytes(32)), MarsKeySpec.class, bytes(32));
        try {
            SecretKeyFactory.getInstance("Mars", "IBMJCE").generateSecret(new SecretKeySpec(bytes(20), "Mars"));
            fail("a 20-byte Mars key was made");
        } catch (InvalidKeySpecException expected) {
        }
    }

    @Test
    public void sealKeyAndFactory() throws Exception {
        SecretKey generated = KeyGenerator.getInstance("Seal", "IBMJCE").generateKey();
        // The Seal generator's default key is 20 bytes, the same length the factory check below
        // uses.
        assertEquals(20, generated.getEncoded().length);
        checkFactory("Seal", new SealKeySpec(bytes(20)), SealKeySpec.class, bytes(20));
    }
}
