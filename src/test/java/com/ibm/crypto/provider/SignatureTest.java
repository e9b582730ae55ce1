/*
 * Cross-checks the DSA and ECDSA signatures of the IBMJCE provider against the JDK's SUN and SunEC
 * providers and, for a small curve, against Bouncy Castle. The sign and verify helpers open a
 * fresh Signature for a single operation. crossCheck chains them so a signature made by one
 * provider is verified by the other, once on the true message and once on a copy with one bit
 * flipped. Further tests cover a fixed-nonce parameter, the verifier's reset after a rejected
 * signature, DSA parameter encoding, and the refusal of wrong keys and malformed signatures.
 */
package com.ibm.crypto.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.security.util.DerInputStream;

public class SignatureTest {

    /**
     * 1024-bit DSA pair from SUN, shared by the DSA tests.
     */
    private static KeyPair dsaKeys;

    @BeforeClass
    public static void setUp() throws Exception {
        if (Security.getProvider("IBMJCE") == null) {
            Security.addProvider(new IBMJCE());
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", "SUN");
        kpg.initialize(1024);
        dsaKeys = kpg.generateKeyPair();
    }

    /**
     * Each call makes a new pair on the named curve with SunEC.
     */
    private static KeyPair ecKeys(String curve) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "SunEC");
        kpg.initialize(new ECGenParameterSpec(curve));
        return kpg.generateKeyPair();
    }

    private static byte[] sign(String alg, String provider, KeyPair keys, byte[] data) throws Exception {
        Signature s = Signature.getInstance(alg, provider);
        s.initSign(keys.getPrivate());
        s.update(data);
        return s.sign();
    }

    private static boolean verify(String alg, String provider, KeyPair keys, byte[] data, byte[] sig)
            throws Exception {
        Signature s = Signature.getInstance(alg, provider);
        s.initVerify(keys.getPublic());
        s.update(data);
        return s.verify(sig);
    }

    /** IBMJCE's signature verifies with the JDK's, the JDK's with IBMJCE's; a changed message fails. */
    private static void crossCheck(String alg, String jdk, KeyPair keys, byte[] data) throws Exception {
        // The copy flips the low bit of the first byte, so data must hold at least one byte; both
        // providers must reject both signatures on the copy.
        byte[] changed = data.clone();
        changed[0] ^= 1;
        byte[] ours = sign(alg, "IBMJCE", keys, data);
        assertTrue(alg, verify(alg, jdk, keys, data, ours));
        assertFalse(alg, verify(alg, jdk, keys, changed, ours));
        byte[] theirs = sign(alg, jdk, keys, data);
        assertTrue(alg, verify(alg, "IBMJCE", keys, data, theirs));
        assertFalse(alg, verify(alg, "IBMJCE", keys, changed, theirs));
    }

    /**
     * Repeatable filler in which byte i is i*37+11 cut to 8 bits: i=0 gives 11, and i=7 gives
     * 270-256=14.
     */
    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i * 37 + 11);
        }
        return b;
    }

    @Test
    public void dsaSignatures() throws Exception {
        crossCheck("SHA1withDSA", "SUN", dsaKeys, "a message for DSA".getBytes(StandardCharsets.UTF_8));
        // The NONE variants sign the input as given, so they get digest-sized input: 20 bytes here
        // and 32 for the 256-bit curve below.
        crossCheck("NONEwithDSA", "SUN", dsaKeys, bytes(20));
    }

    @Test
    public void ecdsaSignatures() throws Exception {
        byte[] message = "a message for ECDSA".getBytes(StandardCharsets.UTF_8);
        KeyPair keys = ecKeys("secp256r1");
        for (String alg : new String[] {"SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA"}) {
            crossCheck(alg, "SunEC", keys, message);
        }
        crossCheck("NONEwithECDSA", "SunEC", keys, bytes(32));
    }

    @Test
    public void ecdsaTruncatesTheHashToTheOrderLength() throws Exception {
        // Bouncy Castle supplies the secp160r1 pair and the other side of the cross-check.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // secp160r1 has a 160-bit field and a 161-bit order, both shorter than the hashes
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "BC");
        kpg.initialize(new ECGenParameterSpec("secp160r1"));
        KeyPair keys = kpg.generateKeyPair();
        byte[] message = "a message for ECDSA".getBytes(StandardCharsets.UTF_8);
        // Each digest (256, 384 or 512 bits) is longer than the 161-bit order, so both providers
        // must cut it to the same leading bits for signatures to verify across them.
        for (String alg : new String[] {"SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA"}) {
            crossCheck(alg, "BC", keys, message);
        }
    }

    /**
     * Reads the signature as a DER sequence of two integers and returns the first, r.
     */
    private static BigInteger r(byte[] signature) throws Exception {
        return new DerInputStream(signature).getSequence(2)[0].getInteger();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void fixedNonceServesOneSignature() throws Exception {
        KeyPair keys = ecKeys("secp256r1");
        for (String alg : new String[] {"SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA"}) {
            Signature s = Signature.getInstance(alg, "IBMJCE");
            s.initSign(keys.getPrivate());
            // The deprecated string-keyed setParameter fixes the nonce for the next sign. The
            // second sign must not reuse it, because one nonce used for two messages would give
            // the same r.
            s.setParameter("", "123456789");
            s.update(bytes(8));
            byte[] first = s.sign();
            s.update(bytes(9));
            assertFalse(alg, r(first).equals(r(s.sign())));
            // The fixed-nonce signature must still be valid for SunEC.
            assertTrue(alg, verify(alg, "SunEC", keys, bytes(8), first));

            // A zero nonce must make sign throw SignatureException rather than produce output.
            s.setParameter("", "0");
            s.update(bytes(8));
            try {
                s.sign();
                fail(alg + " signed with a zero nonce");
            } catch (SignatureException expected) {
            }
        }
    }

    @Test
    public void rawVerifyAfterAnOutOfRangeSignature() throws Exception {
        // zeroR is a short DER signature that each verifier must reject with false rather than
        // throw.
        byte[] zeroR = {0x30, 0x06, 0x02, 0x01, 0x00, 0x02, 0x01, 0x01};
        byte[] data = bytes(20);
        KeyPair[] keys = {dsaKeys, ecKeys("secp256r1")};
        String[] algs = {"NONEwithDSA", "NONEwithECDSA"};
        for (int i = 0; i < algs.length; i++) {
            byte[] sig = sign(algs[i], "IBMJCE", keys[i], data);
            Signature v = Signature.getInstance(algs[i], "IBMJCE");
            v.initVerify(keys[i].getPublic());
            // The slice bytes(21)[1..20] differs from data, so zeroR fails on it either way; the
            // point is that the rejection leaves no input behind.
            v.update(bytes(21), 1, 20);
            assertFalse(algs[i], v.verify(zeroR));
            // After the false result the object is reset, so feeding data alone must verify the
            // real signature; input left over from the earlier update would make this fail.
            v.update(data);
            assertTrue(algs[i], v.verify(sig));
        }
    }

    @Test
    public void dsaParameters() throws Exception {
        DSAParams p = ((DSAPublicKey) dsaKeys.getPublic()).getParams();
        DSAParameterSpec spec = new DSAParameterSpec(p.getP(), p.getQ(), p.getG());
        AlgorithmParameters ours = AlgorithmParameters.getInstance("DSA", "IBMJCE");
        ours.init(spec);
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("DSA", "SUN");
        jdk.init(spec);
        // IBMJCE must produce the same DER encoding of p, q and g as SUN and must read SUN's
        // encoding back to the same three values.
        assertArrayEquals(jdk.getEncoded(), ours.getEncoded());

        AlgorithmParameters decoded = AlgorithmParameters.getInstance("DSA", "IBMJCE");
        decoded.init(jdk.getEncoded());
        DSAParameterSpec back = decoded.getParameterSpec(DSAParameterSpec.class);
        assertEquals(p.getP(), back.getP());
        assertEquals(p.getQ(), back.getQ());
        assertEquals(p.getG(), back.getG());
    }

    @Test
    public void refusals() throws Exception {
        Signature s = Signature.getInstance("SHA1withDSA", "IBMJCE");
        try {
            // An EC key given to a DSA signer must be refused at initSign.
            s.initSign(ecKeys("secp256r1").getPrivate());
            fail("an EC key was taken by SHA1withDSA");
        } catch (InvalidKeyException expected) {
        }
        byte[] sig = sign("SHA1withDSA", "IBMJCE", dsaKeys, bytes(8));
        s.initVerify(dsaKeys.getPublic());
        s.update(bytes(8));
        try {
            // Dropping the last three bytes breaks the DER structure, which must surface as a
            // SignatureException, not as a false return.
            s.verify(Arrays.copyOf(sig, sig.length - 3));
            fail("a malformed signature was taken");
        } catch (SignatureException expected) {
        }
    }
}
