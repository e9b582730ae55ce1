/*
 * Keeps the working state V and C of a hash-based generator and fills output by hashing successive
 * values of V. The state is created on first use, either from a caller's seed via setSeed or from
 * internal entropy in nextBytes; later setSeed calls reseed instead. Each generate call updates V
 * afterwards and counts requests, reseeding from the shared static SecureRandom once the count
 * passes the interval.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * Hash_DRBG of NIST SP 800-90A (section 10.1.1) over the named message digest,
 * with derivation function Hash_df (section 10.3.1).
 */
abstract class HASHDRBG extends SecureRandomSpi implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * nextBytes splits larger requests into 65536-byte chunks, and each chunk gets its own
     * generate call and state update.
     */
    private static final int MAX_BYTES_PER_REQUEST = 1 << 16;

    private static final long RESEED_INTERVAL = 1L << 48;

    private static final SecureRandom seedGenerator = new SecureRandom();

    private final String digestAlgorithm;
    private final int strength;
    private final int seedLength;
    private transient MessageDigest digest;
    private byte[] v;
    private byte[] c;
    private long reseedCounter;

    HASHDRBG(String digestAlgorithm, int strength) {
        this.digestAlgorithm = digestAlgorithm;
        this.strength = strength;
        // seedLength is the SP 800-90A seedlen: 55 bytes (440 bits) for digests of up to 32 bytes,
        // and 111 bytes (888 bits) for longer ones.
        this.seedLength = digest().getDigestLength() <= 32 ? 55 : 111;
    }

    private MessageDigest digest() {
        if (digest == null) {
            try {
                digest = MessageDigest.getInstance(digestAlgorithm);
            } catch (NoSuchAlgorithmException e) {
                throw new ProviderException(e);
            }
        }
        return digest;
    }

    private byte[] hash(byte[]... parts) {
        MessageDigest md = digest();
        for (byte[] part : parts) {
            md.update(part);
        }
        return md.digest();
    }

    // Hash_df: the leftmost seedLength bytes of Hash(counter || no_of_bits || input) ...
    private byte[] hashDf(byte[]... input) {
        // Holds the big-endian 32-bit count of output bits, seedLength * 8. For a seedLength of 55
        // this is 440, giving the bytes 0, 0, 1, 0xB8.
        byte[] bits = { (byte) (seedLength >>> 21), (byte) (seedLength >>> 13),
                (byte) (seedLength >>> 5), (byte) (seedLength << 3) };
        byte[] result = new byte[seedLength];
        MessageDigest md = digest();
        // Each round hashes a counter starting at 1 and appends digest bytes until seedLength
        // bytes are filled. A 32-byte digest and 55 bytes need two rounds, with the second cut to
        // 23 bytes.
        for (int counter = 1, off = 0; off < seedLength; counter++) {
            md.update((byte) counter);
            md.update(bits);
            for (byte[] part : input) {
                md.update(part);
            }
            byte[] h = md.digest();
            int n = Math.min(h.length, seedLength - off);
            System.arraycopy(h, 0, result, off, n);
            off += n;
        }
        return result;
    }

    private void instantiate(byte[] seedMaterial) {
        v = hashDf(seedMaterial);
        c = hashDf(new byte[] { 0 }, v);
        reseedCounter = 1;
    }

    private void reseed(byte[] additionalInput) {
        // The new V is Hash_df(0x01 || V || fresh entropy || additional input); C is then
        // recomputed from it and the counter restarts.
        v = hashDf(new byte[] { 1 }, v, seedGenerator.generateSeed(strength / 8), additionalInput);
        c = hashDf(new byte[] { 0 }, v);
        reseedCounter = 1;
    }

    private void generate(byte[] out, int off, int len) {
        if (reseedCounter > RESEED_INTERVAL) {
            reseed(new byte[0]);
        }
        // Output comes from hashing a copy of V and adding one after each digest, so V itself
        // stays untouched until the state update below.
        byte[] data = v.clone();
        byte[] one = { 1 };
        for (int n; len > 0; off += n, len -= n) {
            byte[] w = hash(data);
            n = Math.min(w.length, len);
            System.arraycopy(w, 0, out, off, n);
            data = ByteAdder.add(seedLength, data, one);
        }
        // State update after each request: V = V + Hash(0x03 || V) + C + reseedCounter. The
        // counter is written as 8 big-endian bytes, and the sum is formed by ByteAdder.add at
        // seedLength bytes.
        byte[] h = hash(new byte[] { 3 }, v);
        byte[] counter = new byte[8];
        for (int i = 0; i < 8; i++) {
            counter[i] = (byte) (reseedCounter >>> (56 - 8 * i));
        }
        v = ByteAdder.add(seedLength, v, h, c, counter);
        reseedCounter++;
    }

    @Override
    protected synchronized void engineSetSeed(byte[] seed) {
        // A seed given before first use is the only seed material of the new state. Once the state
        // exists, a seed is mixed in through reseed together with fresh entropy.
        if (v == null) {
            instantiate(seed);
        } else {
            reseed(seed);
        }
    }

    @Override
    protected synchronized void engineNextBytes(byte[] bytes) {
        if (v == null) {
            // Self-instantiation uses strength/8 bytes of entropy plus strength/16 bytes as a
            // nonce; for a strength of 256 that is 32 + 16 bytes.
            instantiate(concat(seedGenerator.generateSeed(strength / 8),
                    seedGenerator.generateSeed(strength / 16)));
        }
        for (int off = 0; off < bytes.length; off += MAX_BYTES_PER_REQUEST) {
            generate(bytes, off, Math.min(MAX_BYTES_PER_REQUEST, bytes.length - off));
        }
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        return seedGenerator.generateSeed(numBytes);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
