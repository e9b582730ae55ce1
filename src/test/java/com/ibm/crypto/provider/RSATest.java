/*
 * Checks the RSA services of the IBMJCE provider against the JDK's SunRsaSign and SunJCE
 * providers: key pair generation, key factories, RSASSA-PSS signatures, raw NoPadding encryption
 * and the SSL padding cipher. setUp registers IBMJCE if needed and builds two shared key pairs
 * that the tests read: a 1024-bit exponent-3 pair from IBMJCE and a 2048-bit pair from SunRsaSign.
 * Most checks have one provider produce a key, signature or ciphertext and the other consume it. A
 * passing test therefore shows the two agree on encodings and results, not only that one side
 * round-trips its own output.
 */
package com.ibm.crypto.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class RSATest {

    /**
     * 1024-bit pair with public exponent 3 from IBMJCE; the tests hand it to JDK code to show the
     * keys are usable outside the provider.
     */
    private static KeyPair ibm;
    /**
     * 2048-bit pair from SunRsaSign; noPaddingEqualsSunJCE depends on its 256-byte modulus.
     */
    private static KeyPair jdk;

    @BeforeClass
    public static void setUp() throws Exception {
        // The check lets this class run alone or after another test class has already registered
        // IBMJCE in the same JVM.
        if (Security.getProvider("IBMJCE") == null) {
            Security.addProvider(new IBMJCE());
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "IBMJCE");
        // Exponent 3 rather than the usual 65537 lets the later getPublicExponent assertion show
        // that the spec was honoured.
        kpg.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(3)), null);
        ibm = kpg.generateKeyPair();
        KeyPairGenerator sun = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        sun.initialize(2048);
        jdk = sun.generateKeyPair();
    }

    @Test
    public void keyPairHasSizeAndExponentAndLoadsInJdk() throws Exception {
        RSAPublicKey pub = (RSAPublicKey) ibm.getPublic();
        RSAPrivateCrtKey priv = (RSAPrivateCrtKey) ibm.getPrivate();
        assertEquals(1024, pub.getModulus().bitLength());
        assertEquals(BigInteger.valueOf(3), pub.getPublicExponent());
        assertEquals(pub.getModulus(), priv.getModulus());

        // Re-parsing the encodings with SunRsaSign shows IBMJCE writes standard X.509 and PKCS#8
        // structures carrying the same numbers, including the CRT coefficient.
        KeyFactory kf = KeyFactory.getInstance("RSA", "SunRsaSign");
        RSAPublicKey jp = (RSAPublicKey) kf.generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
        RSAPrivateCrtKey jq = (RSAPrivateCrtKey) kf.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()));
        assertEquals(pub.getModulus(), jp.getModulus());
        assertEquals(pub.getPublicExponent(), jp.getPublicExponent());
        assertEquals(priv.getPrivateExponent(), jq.getPrivateExponent());
        assertEquals(priv.getCrtCoefficient(), jq.getCrtCoefficient());

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "IBMJCE");
        // 500 bits is below the accepted range, and the even exponent 4 must be refused: it shares
        // the factor 2 with (p-1)(q-1), so it has no inverse.
        assertThrows(InvalidParameterException.class, () -> kpg.initialize(500));
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> kpg.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(4))));
    }

    @Test
    public void keyFactoryLoadsJdkEncodingsAndSpecs() throws Exception {
        RSAPublicKey pub = (RSAPublicKey) jdk.getPublic();
        RSAPrivateCrtKey priv = (RSAPrivateCrtKey) jdk.getPrivate();
        // The factory must accept the JDK's encodings and its numeric specs and rebuild keys from
        // either form.
        KeyFactory kf = KeyFactory.getInstance("RSA", "IBMJCE");

        PublicKey p1 = kf.generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
        // Comparing whole encodings, not just the numbers, checks that IBMJCE writes back the same
        // DER the JDK produced.
        assertArrayEquals(pub.getEncoded(), p1.getEncoded());
        PublicKey p2 = kf.generatePublic(new RSAPublicKeySpec(pub.getModulus(), pub.getPublicExponent()));
        assertArrayEquals(pub.getEncoded(), p2.getEncoded());

        PrivateKey q1 = kf.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()));
        assertEquals(priv.getPrivateExponent(), ((RSAPrivateCrtKey) q1).getPrivateExponent());
        PrivateKey q2 = kf.generatePrivate(new RSAPrivateCrtKeySpec(priv.getModulus(),
                priv.getPublicExponent(), priv.getPrivateExponent(), priv.getPrimeP(),
                priv.getPrimeQ(), priv.getPrimeExponentP(), priv.getPrimeExponentQ(),
                priv.getCrtCoefficient()));
        assertEquals(priv.getPrivateExponent(), ((RSAPrivateCrtKey) q2).getPrivateExponent());
        // getKeySpec turns the PKCS#8-loaded key back into its CRT components; the modulus check
        // covers the round trip.
        RSAPrivateCrtKeySpec back = kf.getKeySpec(q1, RSAPrivateCrtKeySpec.class);
        assertEquals(priv.getModulus(), back.getModulus());

        // the OID alias the PKCS12S keystore asks for
        KeyFactory.getInstance("1.2.840.113549.1.1.1", "IBMJCE")
                .generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()));

        // a 256-bit modulus is below the bounds
        BigInteger small = BigInteger.probablePrime(128, new java.util.Random(1))
                .multiply(BigInteger.probablePrime(128, new java.util.Random(2)));
        // The fixed seeds 1 and 2 give the same two 128-bit primes on every run; their product has
        // 255 or 256 bits, and the factory must refuse it with InvalidKeySpecException rather than
        // build a key.
        assertThrows(InvalidKeySpecException.class,
                () -> kf.generatePublic(new RSAPublicKeySpec(small, RSAKeyGenParameterSpec.F4)));
    }

    @Test
    public void pssInteroperatesWithSunRsaSign() throws Exception {
        // A 32-byte salt equals the SHA-256 output length, and trailer field 1 is the only value
        // PKCS#1 defines; signer and verifier get the same spec.
        PSSParameterSpec spec = new PSSParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, 32, 1);
        byte[] msg = "a message for RSASSA-PSS".getBytes(StandardCharsets.UTF_8);

        Signature s = Signature.getInstance("RSASSA-PSS", "IBMJCE");
        s.setParameter(spec);
        s.initSign(ibm.getPrivate());
        s.update(msg);
        byte[] sig = s.sign();
        // getParameters must reflect the spec passed to setParameter, not a default.
        assertEquals("SHA-256", s.getParameters().getParameterSpec(PSSParameterSpec.class)
                .getDigestAlgorithm());

        Signature v = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
        v.setParameter(spec);
        v.initVerify(ibm.getPublic());
        v.update(msg);
        assertTrue(v.verify(sig));

        // the reverse, with the default SHA-1 parameters of the no-argument constructor
        Signature js = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
        js.setParameter(new PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, 20, 1));
        js.initSign(jdk.getPrivate());
        js.update(msg);
        byte[] jsig = js.sign();
        // iv gets no setParameter call, so it verifies only if IBMJCE's default PSS parameters
        // match the SHA-1, MGF1-SHA-1, 20-byte-salt spec the JDK signer used.
        Signature iv = Signature.getInstance("RSASSA-PSS", "IBMJCE");
        iv.initVerify(jdk.getPublic());
        iv.update(msg);
        assertTrue(iv.verify(jsig));

        // Flipping the low bit of the first byte changes the digest, so the same signature must
        // now fail; msg stays changed for the rest of the test.
        msg[0] ^= 1;
        iv.initVerify(jdk.getPublic());
        iv.update(msg);
        assertFalse(iv.verify(jsig));

        // a signature whose encoded message ends in 01, not in the bc trailer
        byte[] one = new byte[jsig.length];
        one[one.length - 1] = 1;
        // No initVerify is needed here: a completed verify resets the object to its state after
        // the last initVerify, so this update starts a new message. The crafted signature must
        // give false, not an exception.
        iv.update(msg);
        assertFalse(iv.verify(one));
    }

    @Test
    public void noPaddingEqualsSunJCE() throws Exception {
        // 256 bytes fills the whole modulus of the jdk pair.
        byte[] in = new byte[256];
        new java.util.Random(7).nextBytes(in);
        // A random first byte could make the input larger than the modulus; a 2048-bit modulus has
        // its top byte at 0x80 or above, so 0x12 keeps the value below it.
        in[0] = 0x12;
        Cipher c = Cipher.getInstance("RSA/ECB/NoPadding", "IBMJCE");
        Cipher j = Cipher.getInstance("RSA/ECB/NoPadding", "SunJCE");
        c.init(Cipher.ENCRYPT_MODE, jdk.getPublic());
        j.init(Cipher.ENCRYPT_MODE, jdk.getPublic());
        byte[] ct = c.doFinal(in);
        // Raw RSA is deterministic, so both providers must give identical ciphertext.
        assertArrayEquals(j.doFinal(in), ct);
        c.init(Cipher.DECRYPT_MODE, jdk.getPrivate());
        assertArrayEquals(in, c.doFinal(ct));

        c.init(Cipher.ENCRYPT_MODE, jdk.getPublic());
        // 257 bytes is one more than the modulus length and must raise IllegalBlockSizeException.
        assertThrows(IllegalBlockSizeException.class, () -> c.doFinal(new byte[257]));
    }

    @Test
    public void sslPaddingInteroperatesWithSunJCE() throws Exception {
        byte[] msg = "premaster secret".getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("RSA/SSL/PKCS1Padding", "IBMJCE");
        Cipher j = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        // The second row encrypts with the private key and decrypts with the public one, the
        // signing direction of PKCS#1 block padding; both directions must interoperate with
        // SunJCE's ECB PKCS1Padding.
        Key[][] pairs = {
            {ibm.getPublic(), ibm.getPrivate()},
            {ibm.getPrivate(), ibm.getPublic()},
        };
        for (Key[] pair : pairs) {
            c.init(Cipher.ENCRYPT_MODE, pair[0]);
            j.init(Cipher.DECRYPT_MODE, pair[1]);
            assertArrayEquals(msg, j.doFinal(c.doFinal(msg)));
            j.init(Cipher.ENCRYPT_MODE, pair[0]);
            c.init(Cipher.DECRYPT_MODE, pair[1]);
            assertArrayEquals(msg, c.doFinal(j.doFinal(msg)));
        }

        // Sixteen zero bytes are enough because only the round trip is checked: wrapping with the
        // jdk public key and unwrapping with its private key must restore the same AES bytes.
        SecretKey aes = new SecretKeySpec(new byte[16], "AES");
        c.init(Cipher.WRAP_MODE, jdk.getPublic());
        byte[] wrapped = c.wrap(aes);
        c.init(Cipher.UNWRAP_MODE, jdk.getPrivate());
        Key unwrapped = c.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
        assertArrayEquals(aes.getEncoded(), unwrapped.getEncoded());
    }
}
