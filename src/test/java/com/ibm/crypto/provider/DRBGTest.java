/*
 * Known-answer tests for SHA2DRBG and SHA5DRBG: each is seeded with fixed bytes and must give the
 * same output as the JDK's Hash_DRBG built from the same bytes. A further test checks ByteAdder
 * sums.
 */
package com.ibm.crypto.provider;

import static org.junit.Assert.assertArrayEquals;

import java.security.DrbgParameters;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import sun.security.provider.HashDrbg;
import sun.security.provider.MoreDrbgParameters;

public class DRBGTest {

    @BeforeClass
    public static void addProvider() {
        if (Security.getProvider("IBMJCE") == null) {
            Security.addProvider(new IBMJCE());
        }
    }

    private static byte[] seed(int length, int start) {
        byte[] seed = new byte[length];
        for (int i = 0; i < length; i++) {
            seed[i] = (byte) (start + 7 * i);
        }
        return seed;
    }

    /**
     * setSeed comes before the first nextBytes, so the comparison expects output to depend only on
     * the seed.
     */
    private static byte[] ours(String algorithm, byte[] seed, int length) throws Exception {
        SecureRandom random = SecureRandom.getInstance(algorithm, "IBMJCE");
        random.setSeed(seed);
        byte[] out = new byte[length];
        random.nextBytes(out);
        return out;
    }

    // The JDK's Hash_DRBG with the seed split into entropy input (32 bytes) and nonce
    private static byte[] jdk(String digest, byte[] seed, int length) {
        // A 48-byte seed splits into 32 bytes of entropy input and a 16-byte nonce. The entropy
        // source hands out a fresh copy on each request, at strength 256 with no personalization
        // string.
        byte[] entropy = Arrays.copyOf(seed, 32);
        byte[] nonce = Arrays.copyOfRange(seed, 32, seed.length);
        var drbg = new HashDrbg(new MoreDrbgParameters((min, minLen, maxLen, pr) -> entropy.clone(),
                "Hash_DRBG", digest, nonce, true,
                DrbgParameters.instantiation(256, DrbgParameters.Capability.RESEED_ONLY, null))) {
            // The anonymous subclass exposes the protected engineNextBytes so bytes come straight
            // from this DRBG.
            byte[] next(int n) {
                byte[] out = new byte[n];
                engineNextBytes(out);
                return out;
            }
        };
        return drbg.next(length);
    }

    @Test
    public void knownAnswerSha256() throws Exception {
        byte[] seed = seed(48, 3);
        assertArrayEquals(jdk("SHA-256", seed, 100), ours("SHA2DRBG", seed, 100));
    }

    @Test
    public void knownAnswerSha512() throws Exception {
        byte[] seed = seed(48, 11);
        assertArrayEquals(jdk("SHA-512", seed, 200), ours("SHA5DRBG", seed, 200));
    }

    @Test
    public void byteAdder() {
        // The expected values fit a big-endian sum kept to the first argument's byte count. Here
        // 0x01FFFF + 0x01 = 0x020000, and 0xFF000000 adds nothing to the low three bytes. Below,
        // 0xFFFF + 0x02 = 0x10001, which wraps to 0x0001.
        byte[] sum = ByteAdder.add(3, new byte[] { 0x01, (byte) 0xff, (byte) 0xff },
                new byte[] { 0x01 }, new byte[] { (byte) 0xff, 0x00, 0x00, 0x00 });
        assertArrayEquals(new byte[] { 0x02, 0x00, 0x00 }, sum);
        sum = ByteAdder.add(2, new byte[] { (byte) 0xff, (byte) 0xff }, new byte[] { 0x02 });
        assertArrayEquals(new byte[] { 0x00, 0x01 }, sum);
    }
}
