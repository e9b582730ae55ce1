/*
 * Derives the MAC keys, cipher keys and IVs for both directions of an SSL v3 or TLS 1.0 to 1.2
 * connection from a master secret and the client and server randoms, exposed as a JCA
 * KeyGeneratorSpi. engineInit must run first: it stores the parameter spec and packs the protocol
 * version into one int, which engineGenerateKey then checks before delegating to
 * deriveKeyMaterial. That method picks one of three key block derivations by version and cipher
 * name, slices the block in a fixed order, and for exportable ciphers expands the short keys.
 * Messages and algorithm names are kept masked and are unmasked once by decode in the static
 * initializer.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsKeyMaterialParameterSpec;
import ibm.security.internal.spec.TlsKeyMaterialSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Generates TLS key material (MAC keys, cipher keys and IVs) from a
 * master secret.
 */

public final class TlsKeyMaterialGenerator extends
        KeyGeneratorSpi {

    /* The algorithm name */
    private static final String algorithmName;

    // The Spec
    private TlsKeyMaterialParameterSpec spec;

    /* The protocol version */
    private int protocolVersion;

    // Messages and algorithm names, stored masked
    private static final String[] STRINGS;

    static {
        algorithmName = decode("");
        STRINGS = new String[] {
                decode(""), decode("\033D\016"), decode(""), decode(""),
                decode(""), decode("\004d:"), decode(""), decode("\004d:"),
                decode("\032M\030\034\177"), decode(""), decode("\032M\030\034\177"), decode("\004Al"),
                decode(""), decode("\016F\024"), decode("\004Al"), decode(""),
                decode(""), decode("") };
    }

    // Removes the XOR mask from a stored string.
    private static String decode(String masked) {
        // Each char is XORed with a key chosen by its index modulo 5, so the five keys repeat;
        // index 7, for example, uses the key of case 2. Applying XOR with the same cycle again
        // restores the input, and the result is interned.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /*
     * Constructs a TlsKeyMaterialGenerator object.
     */
    public TlsKeyMaterialGenerator() {
        // Construction fails with a SecurityException unless the provider reports this class as
        // verified.
        if (!IBMJCE.isClassVerified(getClass()))
            throw new SecurityException(STRINGS[17]);
    }

    /**
     * A bare SecureRandom carries no TLS parameters, so this form of initialization is always
     * rejected.
     */
    protected void engineInit(SecureRandom random) {
        // Only initialization with a TlsKeyMaterialParameterSpec is supported.
        throw new InvalidParameterException(STRINGS[4]);
    }

    /**
     * Only a TlsKeyMaterialParameterSpec is accepted. A rejected spec throws before the spec field
     * is assigned.
     */
    protected void engineInit(AlgorithmParameterSpec params,
            SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!(params instanceof TlsKeyMaterialParameterSpec)) {
            throw new InvalidAlgorithmParameterException(STRINGS[3]);
        }
        spec = (TlsKeyMaterialParameterSpec) params;

        // The master secret's format must match a stored name, because its getEncoded bytes are
        // fed directly into the derivation.
        if (!STRINGS[1].equals(spec.getMasterSecret().getFormat())) {
            throw new InvalidAlgorithmParameterException(STRINGS[2]);
        }

        // Major and minor versions are packed as major times 256 plus minor, so major 3 with minor
        // 3 gives 0x303.
        protocolVersion = (spec.getMajorVersion() << 8
                | spec.getMinorVersion());
        // SSL v3.0 up to TLS v1.2
        if (protocolVersion < 0x300 || protocolVersion > 0x303) {
            throw new InvalidAlgorithmParameterException(STRINGS[0]);
        }
    }

    /**
     * Initialization with a key size is not supported.
     */
    protected void engineInit(int keysize, SecureRandom random) {
        throw new InvalidParameterException(STRINGS[16]);
    }

    /**
     * The spec stays null until a successful engineInit, so calling this first throws
     * IllegalStateException.
     */
    protected SecretKey engineGenerateKey() {
        if (spec == null) {
            throw new IllegalStateException(STRINGS[15]);
        }

        try {
            return deriveKeyMaterial();
        } catch (GeneralSecurityException e) {
            // Checked derivation failures, such as a missing digest algorithm, are rethrown
            // unchecked as ProviderException.
            throw new ProviderException(e);
        }
    }

    private SecretKey deriveKeyMaterial() throws GeneralSecurityException {
        byte[] masterSecret = spec.getMasterSecret().getEncoded();
        byte[] clientRandom = spec.getClientRandom();
        byte[] serverRandom = spec.getServerRandom();

        SecretKeySpec mac1 = null;
        SecretKeySpec mac2 = null;
        SecretKey key1 = null;
        SecretKey key2 = null;
        IvParameterSpec iv1 = null;
        IvParameterSpec iv2 = null;

        int macLength = spec.getMacKeyLength();
        int expandedKeyLength = spec.getExpandedCipherKeyLength();
        boolean isExportable = (expandedKeyLength != 0);
        int keyLength = spec.getCipherKeyLength();
        int ivLength = spec.getIvLength();
        // Addition binds tighter than the shift, so the per-direction total is doubled for client
        // and server. Example: MAC 20, key 16, IV 16 gives 52 << 1 = 104 bytes. Exportable ciphers
        // leave out the IVs, because their IVs are derived separately.
        int keyBlockLen = macLength
                + keyLength
                + ((isExportable == true) ? 0 : ivLength) << 1;
        byte[] keyBlock = new byte[keyBlockLen];

        // Digests for the SSL v3 and TLS 1.0/1.1 derivations
        MessageDigest md = null;
        MessageDigest sa = null;

        // The derived key block
        byte[] prf_result;

        String cipher_name = spec.getCipherName();

        // TLS 1.2 uses a PRF whose hash, output length and block size come from the spec. The seed
        // is the server random followed by the client random.
        if (protocolVersion >= 0x303) {
            String hashAlg = spec.getPRFHashAlg();
            int hashLength = spec.getPRFHashLength();
            int blockSize = spec.getPRFBlockSize();

            // generate PRF result
            byte[] labelSeedBytes = TlsPrf.concat(serverRandom,
                    clientRandom);
            
            prf_result = TlsPrf.doTls12Prf(masterSecret,
                    TlsPrf.KEY_EXPANSION_LABEL, labelSeedBytes, keyBlockLen,
                    hashAlg, hashLength, blockSize);
        } else {
            // TLS 1.0 and 1.1 use the two-digest PRF. Two named ciphers also take this path even
            // when the version is SSL v3.
            if (protocolVersion >= 0x301 || cipher_name.equals(STRINGS[6])
                    || cipher_name.equals(STRINGS[9])) {
                md = MessageDigest.getInstance(STRINGS[11]);
                sa = MessageDigest.getInstance(STRINGS[8]);

                // generate TLS key block
                byte[] labelSeedBytes = TlsPrf
                        .concat(serverRandom, clientRandom);

                prf_result = TlsPrf.doTls10Prf(masterSecret,
                        TlsPrf.KEY_EXPANSION_LABEL, labelSeedBytes,
                        keyBlockLen, md, sa);
            } else {
                md = MessageDigest.getInstance(STRINGS[14]); // For SSL3
                sa = MessageDigest.getInstance(STRINGS[10]);

                keyBlock = new byte[keyBlockLen];
                int offset = 0;
                int remaining = keyBlockLen;

                byte[] tmp = new byte[20];
                // SSL v3 builds the key block in 16-byte rounds, each using the next pad prefix,
                // so SSL3_PAD_PREFIXES must have an entry for every round. For 104 bytes, six full
                // rounds fill 96 bytes. A seventh round digests into tmp and copies only the
                // remaining 8 bytes, which keeps the write inside keyBlock.
                for (int pad = 0; remaining > 0; pad++) {
                    // Calculate SHA
                    sa.update(TlsPrf.SSL3_PAD_PREFIXES[pad]);
                    sa.update(masterSecret);
                    sa.update(serverRandom); // server random first
                    sa.update(clientRandom);
                    // The inner digest fills all 20 bytes of tmp, which is then fed into the outer
                    // digest of the same round.
                    sa.digest(tmp, 0, 20);

                    // Calculate MD5
                    md.update(masterSecret);
                    md.update(tmp);

                    if (remaining >= 16) {
                        md.digest(keyBlock, offset, 16);
                    } else {
                        // last round, calculate the final bytes
                        md.digest(tmp, 0, 16);
                        System.arraycopy(tmp, 0, keyBlock, offset, remaining);
                    }

                    offset += 16;
                    remaining -= 16;
                }
                prf_result = keyBlock;
            }
        }

        // ofs is a cursor into the key block. Fields are taken in the order: both MAC keys, both
        // cipher keys, then both IVs.
        int ofs = 0;

        // MAC keys are skipped for cipher names containing this marker
        if (cipher_name.contains(STRINGS[13])) {}
        else {
            // extract the MAC keys
            byte[] tmp = new byte[macLength];
            System.arraycopy(prf_result, ofs, tmp, 0, macLength);
            ofs += macLength;
            mac1 = new SecretKeySpec(tmp, STRINGS[7]);
            System.arraycopy(prf_result, ofs, tmp, 0, macLength);
            ofs += macLength;
            mac2 = new SecretKeySpec(tmp, STRINGS[5]);

            // A cipher key length of zero means the result holds only the two MAC keys.
            if (keyLength == 0) // For Null encryption
            {
                return new TlsKeyMaterialSpec(mac1, mac2);
            }
        }

        // generate keys & ivs

        // extract key1 & key2
        String algorithm = spec.getCipherAlgorithm();
        // The raw keys sit right after the MAC keys. For exportable ciphers they are only inputs
        // to the expansion below.
        byte[] key1_bytes = new byte[keyLength];
        System.arraycopy(prf_result, ofs, key1_bytes, 0, keyLength);
        ofs += keyLength;
        byte[] key2_bytes = new byte[keyLength];
        System.arraycopy(prf_result, ofs, key2_bytes, 0, keyLength);
        ofs += keyLength;

        if (!isExportable) {
            // key without expansion
            key1 = new SecretKeySpec(key1_bytes, algorithm);
            key2 = new SecretKeySpec(key2_bytes, algorithm);
            // With no IV length, both IVs stay null in the returned spec.
            if (ivLength != 0) {
                // extract iv1 & iv2
                byte[] iv1_bytes = new byte[ivLength];
                System.arraycopy(prf_result, ofs, iv1_bytes, 0, ivLength);
                ofs += ivLength;
                iv1 = new IvParameterSpec(iv1_bytes);
                byte[] iv2_bytes = new byte[ivLength];
                System.arraycopy(prf_result, ofs, iv2_bytes, 0, ivLength);
                ofs += ivLength;
                iv2 = new IvParameterSpec(iv2_bytes);
            }
        } else if (protocolVersion >= 0x302) { // TLS 1.1 and later
            // Exportable key expansion is refused for TLS 1.1 and later.
            throw new RuntimeException(STRINGS[12]);
        } else if (protocolVersion == 0x301) {
            // TLS
            // exportable key with expansion
            byte[] labelSeedBytes = TlsPrf.concat(clientRandom,
                    serverRandom);

            // Each short key is expanded with the PRF to expandedKeyLength bytes, under the client
            // write label for key1 and the server write label for key2.
            byte[] expandedKey1 = TlsPrf.doTls10Prf(key1_bytes,
                    TlsPrf.CLIENT_WRITE_KEY_LABEL, labelSeedBytes,
                    expandedKeyLength, md, sa);
            
            key1 = new SecretKeySpec(expandedKey1, algorithm);

            byte[] expandedKey2 = TlsPrf.doTls10Prf(key2_bytes,
                    TlsPrf.SERVER_WRITE_KEY_LABEL, labelSeedBytes,
                    expandedKeyLength, md, sa);
            
            key2 = new SecretKeySpec(expandedKey2, algorithm);

            if (ivLength != 0) {
                byte[] iv1_bytes = new byte[ivLength];
                byte[] iv2_bytes = new byte[ivLength];

                byte[] ivLabelSeedBytes = null;

                // One PRF call produces 2 × ivLength bytes. The first half becomes iv1 and the
                // second half becomes iv2.
                byte[] ivBlock = TlsPrf.doTls10Prf(ivLabelSeedBytes,
                        TlsPrf.IV_BLOCK_LABEL, labelSeedBytes, ivLength << 1,
                        md, sa);

                System.arraycopy(ivBlock, 0, iv1_bytes, 0, ivLength);
                iv1 = new IvParameterSpec(iv1_bytes);
                System.arraycopy(ivBlock, ivLength, iv2_bytes, 0, ivLength);
                iv2 = new IvParameterSpec(iv2_bytes);
            }
        } else {
            // SSLv3
            // exportable key with expansion
            byte[] expandedKey = new byte[expandedKeyLength];

            // digest() resets the MessageDigest, so each update sequence below starts fresh. key1
            // hashes its raw bytes with the client random first.
            md.update(key1_bytes);
            md.update(clientRandom);
            md.update(serverRandom);
            byte[] digest = md.digest();
            // The copy requires expandedKeyLength to be no larger than the digest length;
            // otherwise arraycopy throws.
            System.arraycopy(digest, 0, expandedKey, 0, expandedKeyLength);
            key1 = new SecretKeySpec(expandedKey, algorithm);

            // key2 repeats the step with the server random first.
            md.update(key2_bytes);
            md.update(serverRandom);
            md.update(clientRandom);
            digest = md.digest();
            System.arraycopy(digest, 0, expandedKey, 0, expandedKeyLength);
            key2 = new SecretKeySpec(expandedKey, algorithm);

            if (ivLength != 0) {
                // extract iv1 & iv2
                byte[] iv1_bytes = new byte[ivLength];
                // The IVs hash only the two randoms, client first for iv1 and server first for
                // iv2, each cut to ivLength bytes.
                md.update(clientRandom);
                md.update(serverRandom);
                digest = md.digest();
                System.arraycopy(digest, 0, iv1_bytes, 0, ivLength);
                iv1 = new IvParameterSpec(iv1_bytes);
                md.update(serverRandom);
                md.update(clientRandom);
                digest = md.digest();
                System.arraycopy(digest, 0, iv1_bytes, 0, ivLength);
                iv2 = new IvParameterSpec(iv1_bytes);
            }
        }

        // Fields that were not derived on the chosen path, such as the MAC keys under the marker
        // or IVs of length zero, are passed as null.
        return new TlsKeyMaterialSpec(mac1, mac2,
                key1, iv1, key2, iv2);
    }
};
