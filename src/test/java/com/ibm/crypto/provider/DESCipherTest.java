/*
 * Checks the provider's DES ciphers against SunJCE with one fixed key and IV. CBC and CTS
 * ciphertexts must match byte for byte and decrypt back. ISO10126 padding must round-trip,
 * wrapping must restore a DES key and refuse to yield RSA keys, and NoPadding must refuse a
 * partial block.
 */
package com.ibm.crypto.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class DESCipherTest {

    private static final SecretKey KEY = new SecretKeySpec(
        new byte[] {0x66, 0x20, 0x11, 0x6B, (byte) 0xac, (byte) 0x86, (byte) 0xa0, (byte) 0xbc}, "DES");
    private static final IvParameterSpec IV = new IvParameterSpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});

    /**
     * Registers the provider only when it is absent, so one registration serves every test in the
     * JVM.
     */
    @BeforeClass
    public static void addProvider() {
        if (Security.getProvider("IBMJCE") == null) {
            Security.addProvider(new IBMJCE());
        }
    }

    /**
     * Byte i is i*7+3 kept to its low eight bits, so both providers encrypt identical input.
     */
    private static byte[] data(int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (i * 7 + 3);
        }
        return b;
    }

    /**
     * Only ciphertexts are compared with SunJCE; decryption is checked on the provider's own
     * cipher, reinitialised with the same key and IV.
     */
    private static void sameAsSunJCE(String transformation, String jdkTransformation, int len)
        throws Exception {
        byte[] plain = data(len);
        Cipher ours = Cipher.getInstance(transformation, "IBMJCE");
        Cipher jdk = Cipher.getInstance(jdkTransformation, "SunJCE");
        ours.init(Cipher.ENCRYPT_MODE, KEY, IV);
        jdk.init(Cipher.ENCRYPT_MODE, KEY, IV);
        byte[] ct = ours.doFinal(plain);
        assertArrayEquals(transformation + " " + len, jdk.doFinal(plain), ct);
        ours.init(Cipher.DECRYPT_MODE, KEY, IV);
        assertArrayEquals(plain, ours.doFinal(ct));
    }

    @Test
    public void cbcMatchesSunJCE() throws Exception {
        // The bare name "DES" is expected to give the same ciphertext as CBC without padding; 32
        // bytes is four whole blocks, so no padding bytes are involved.
        sameAsSunJCE("DES", "DES/CBC/NoPadding", 32);
    }

    @Test
    public void ctsMatchesSunJCE() throws Exception {
        // 8 is one block, 16 is two whole blocks, and 21 is two blocks plus a five-byte tail.
        for (int len : new int[] {8, 16, 21}) {
            sameAsSunJCE("DES/CTS/NoPadding", "DES/CTS/NoPadding", len);
        }
    }

    @Test
    public void iso10126PaddingRoundTrip() throws Exception {
        byte[] plain = data(21);
        Cipher c = Cipher.getInstance("DES/CBC/ISO10126Padding", "IBMJCE");
        c.init(Cipher.ENCRYPT_MODE, KEY, IV);
        byte[] ct = c.doFinal(plain);
        // 21 bytes pad up to 24, the next multiple of 8. Only the length is checked, since
        // ISO10126 padding bytes are random.
        assertEquals(24, ct.length);
        c.init(Cipher.DECRYPT_MODE, KEY, IV);
        assertArrayEquals(plain, c.doFinal(ct));
    }

    @Test
    public void wrapAndUnwrapDESKey() throws Exception {
        SecretKey toWrap = new SecretKeySpec(data(8), "DES");
        Cipher c = Cipher.getInstance("DES", "IBMJCE");
        c.init(Cipher.WRAP_MODE, KEY, IV);
        byte[] wrapped = c.wrap(toWrap);
        c.init(Cipher.UNWRAP_MODE, KEY, IV);
        Key back = c.unwrap(wrapped, "DES", Cipher.SECRET_KEY);
        assertEquals("DES", back.getAlgorithm());
        assertArrayEquals(toWrap.getEncoded(), back.getEncoded());
        // The cipher is reinitialised before each attempt. Bytes of a wrapped DES key must be
        // rejected with InvalidKeyException as both a public and a private RSA key.
        for (int type : new int[] {Cipher.PUBLIC_KEY, Cipher.PRIVATE_KEY}) {
            c.init(Cipher.UNWRAP_MODE, KEY, IV);
            try {
                c.unwrap(wrapped, "RSA", type);
                fail("DES unwrapped bytes that encode no RSA key");
            } catch (InvalidKeyException expected) {
            }
        }
    }

    @Test
    public void partialBlockRefusedWithoutPadding() throws Exception {
        Cipher c = Cipher.getInstance("DES/CBC/NoPadding", "IBMJCE");
        c.init(Cipher.ENCRYPT_MODE, KEY, IV);
        try {
            // 13 bytes is one block plus 5, which NoPadding cannot encrypt.
            c.doFinal(data(13));
            fail("13 bytes accepted under NoPadding");
        } catch (IllegalBlockSizeException expected) {
        }
    }
}
