package com.ibm.crypto.provider;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The TLS pseudo-random functions (RFC 2246 section 5, RFC 5246 section 5),
 * their labels and the SSL v3 pad prefixes.
 */
final class TlsPrf {

    static final byte[] KEY_EXPANSION_LABEL = label("key expansion");

    static final byte[] CLIENT_WRITE_KEY_LABEL = label("client write key");

    static final byte[] SERVER_WRITE_KEY_LABEL = label("server write key");

    static final byte[] IV_BLOCK_LABEL = label("IV block");

    // "A", "BB", "CCC", ... as used by the SSL v3 key derivation
    static final byte[][] SSL3_PAD_PREFIXES = new byte[10][];

    static {
        for (int i = 0; i < SSL3_PAD_PREFIXES.length; i++) {
            SSL3_PAD_PREFIXES[i] = new byte[i + 1];
            Arrays.fill(SSL3_PAD_PREFIXES[i], (byte) ('A' + i));
        }
    }

    private TlsPrf() {
    }

    private static byte[] label(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /*
     * The TLS 1.2 PRF: P_hash(secret, label + seed) with HMAC over the named hash.
     */
    static byte[] doTls12Prf(byte[] secret, byte[] label, byte[] seed,
            int length, String hashAlg, int hashLength, int blockSize)
            throws GeneralSecurityException {
        byte[] output = new byte[length];
        pHash(MessageDigest.getInstance(hashAlg), hashLength, blockSize,
                secret, concat(label, seed), output);
        return output;
    }

    /*
     * The TLS 1.0 PRF: P_MD5(S1, label + seed) XOR P_SHA-1(S2, label + seed),
     * S1 and S2 the first and last halves of the secret (a null secret is empty).
     */
    static byte[] doTls10Prf(byte[] secret, byte[] label, byte[] seed,
            int length, MessageDigest md5, MessageDigest sha1) {
        if (secret == null) {
            secret = new byte[0];
        }
        int half = (secret.length + 1) >> 1;
        byte[] s1 = new byte[half];
        byte[] s2 = new byte[half];
        System.arraycopy(secret, 0, s1, 0, half);
        System.arraycopy(secret, secret.length - half, s2, 0, half);

        byte[] labelSeed = concat(label, seed);
        byte[] output = new byte[length];
        pHash(md5, 16, 64, s1, labelSeed, output);
        pHash(sha1, 20, 64, s2, labelSeed, output);
        return output;
    }

    /*
     * XORs P_hash(secret, seed) into output (RFC 2246 section 5):
     * A(0) = seed, A(i) = HMAC(secret, A(i-1)),
     * P_hash = HMAC(secret, A(1) + seed) + HMAC(secret, A(2) + seed) + ...
     */
    private static void pHash(MessageDigest md, int hashLength, int blockSize,
            byte[] secret, byte[] seed, byte[] output) {
        md.reset();
        if (secret.length > blockSize) {
            secret = md.digest(secret);
        }
        byte[] ipad = new byte[blockSize];
        byte[] opad = new byte[blockSize];
        for (int i = 0; i < blockSize; i++) {
            byte k = (i < secret.length) ? secret[i] : 0;
            ipad[i] = (byte) (k ^ 0x36);
            opad[i] = (byte) (k ^ 0x5c);
        }

        byte[] a = seed;
        for (int ofs = 0; ofs < output.length; ofs += hashLength) {
            a = hmac(md, ipad, opad, a, null);
            byte[] block = hmac(md, ipad, opad, a, seed);
            int n = Math.min(hashLength, output.length - ofs);
            for (int i = 0; i < n; i++) {
                output[ofs + i] ^= block[i];
            }
        }
    }

    private static byte[] hmac(MessageDigest md, byte[] ipad, byte[] opad,
            byte[] data1, byte[] data2) {
        md.update(ipad);
        md.update(data1);
        if (data2 != null) {
            md.update(data2);
        }
        byte[] inner = md.digest();
        md.update(opad);
        md.update(inner);
        return md.digest();
    }
}
