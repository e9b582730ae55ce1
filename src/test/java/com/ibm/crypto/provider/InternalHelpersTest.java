/*
 * Exercises package-private provider helpers directly rather than through a JCA service: the two
 * key protectors, RandomBlockPadding, PrintfFormat, and the provider's own DSA and DH key classes.
 * The shared keys are built once in generateKey and reused by both protector tests, so those tests
 * depend on that setup having run. Each protector test protects a key, recovers it with a fresh
 * instance given only the password, and compares encodings. The DSA and DH tests check that the
 * provider's key encodings load in the JDK's own KeyFactory and decode back through the provider's
 * classes.
 */
package com.ibm.crypto.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.spec.DHParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

/** The package-private helpers that no service calls: key protectors, PrintfFormat, DH and DSA keys. */
public class InternalHelpersTest {

    /**
     * Password shared by both protector tests; the negative cases use a different password to
     * force UnrecoverableKeyException.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static PrivateKey rsaKey;
    private static PrivateKey[] keys;

    @BeforeClass
    public static void generateKey() throws Exception {
        // The check keeps setup working whether or not another test class in the same JVM has
        // already registered the provider.
        if (Security.getProvider("IBMJCE") == null) {
            Security.addProvider(new IBMJCE());
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "IBMJCE");
        generator.initialize(1024);
        rsaKey = generator.generateKeyPair().getPrivate();
        // Covers RSA from this provider plus DSA from SUN and EC from SunEC, so each protector is
        // checked on three key algorithms.
        keys = new PrivateKey[] {rsaKey, KeyPairGenerator.getInstance("DSA", "SUN").generateKeyPair().getPrivate(),
                KeyPairGenerator.getInstance("EC", "SunEC").generateKeyPair().getPrivate()};
    }

    @Test
    public void keyProtectorRecoversWithPasswordOnly() throws Exception {
        for (PrivateKey key : keys) {
            // protect returns encoded bytes that PrivateKeyInfo parses; recovery uses a new
            // KeyProtector, so only the password links the two calls.
            assertArrayEquals(key.getEncoded(), new KeyProtector(PASSWORD)
                    .recover(new PrivateKeyInfo(new KeyProtector(PASSWORD).protect(key))).getEncoded());
        }
        byte[] protectedKey = new KeyProtector(PASSWORD).protect(rsaKey);
        // Only UnrecoverableKeyException counts as success; any other exception propagates and
        // fails the test.
        try {
            new KeyProtector("wrong".toCharArray()).recover(new PrivateKeyInfo(protectedKey));
            fail("a wrong password recovered the key");
        } catch (UnrecoverableKeyException expected) {
        }
    }

    @Test
    public void keyProtector2RecoversWithPasswordOnly() throws Exception {
        EncryptedKeyInfo info = null;
        for (PrivateKey key : keys) {
            // The protected form is split by hand into an AlgorithmId followed by an octet string,
            // which is how EncryptedKeyInfo is built here.
            DerInputStream in = new DerValue(new KeyProtector2(PASSWORD).protect(key)).toDerInputStream();
            info = new EncryptedKeyInfo(AlgorithmId.parse(in.getDerValue()), in.getOctetString());
            assertArrayEquals(key.getEncoded(), new KeyProtector2(PASSWORD).recover(info).getEncoded());
        }
        // After the loop, info holds the protected form of the last key (EC), which is reused for
        // the wrong-password check.
        try {
            new KeyProtector2("wrong".toCharArray()).recover(info);
            fail("a wrong password recovered the key");
        } catch (UnrecoverableKeyException expected) {
        }
    }

    @Test
    public void dsaKeysLoadInJdk() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", "SUN");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        java.security.interfaces.DSAPublicKey pub = (java.security.interfaces.DSAPublicKey) pair.getPublic();
        java.security.interfaces.DSAPrivateKey priv = (java.security.interfaces.DSAPrivateKey) pair.getPrivate();
        DSAParams params = pub.getParams();
        KeyFactory jdk = KeyFactory.getInstance("DSA", "SUN");

        // Builds the provider's key from y, p, q and g; the JDK must decode its X.509 encoding
        // into a key equal to the original.
        DSAPublicKey ownPublic = new DSAPublicKey(pub.getY(), params.getP(), params.getQ(), params.getG());
        assertEquals(pub, jdk.generatePublic(new X509EncodedKeySpec(ownPublic.getEncoded())));
        DSAPrivateKey ownPrivate = new DSAPrivateKey(priv.getX(), params.getP(), params.getQ(), params.getG());
        assertEquals(priv, jdk.generatePrivate(new PKCS8EncodedKeySpec(ownPrivate.getEncoded())));
        // Decoding the provider's own encoding must give back the same q.
        assertEquals(params.getQ(), new DSAPublicKey(ownPublic.getEncoded()).getParams().getQ());
    }

    @Test
    public void randomBlockPaddingUnpadsWhatItPads() throws Exception {
        // Block size 8: five data bytes need 3 padding bytes to reach 8, and unpad over the 8
        // bytes must report 5 data bytes.
        RandomBlockPadding padding = new RandomBlockPadding(8);
        byte[] buf = new byte[16];
        int padded = padding.pad(buf, 0, 5);
        assertEquals(3, padded);
        assertEquals(5, padding.unpad(buf, 0, 5 + padded));
    }

    @Test
    public void printfFollowsC() {
        // Each assertion checks one C printf feature against its exact expected text.
        assertEquals("   42", new PrintfFormat(Locale.ROOT, "%5d").sprintf(42));
        assertEquals("ab   |", new PrintfFormat(Locale.ROOT, "%-5s|").sprintf("ab"));
        // -3.14159 rounds to 3.142, and zero fill sits after the sign to reach width 8, giving
        // -003.142.
        assertEquals("-003.142", new PrintfFormat(Locale.ROOT, "%08.3f").sprintf(-3.14159));
        // -1 prints as ffffffff, as the unsigned 32-bit hex of an int, the way C prints it.
        assertEquals("ff ffffffff", new PrintfFormat(Locale.ROOT, "%x %x").sprintf(new Object[] {255, -1}));
        assertEquals("b a", new PrintfFormat(Locale.ROOT, "%2$s %1$s").sprintf(new Object[] {"a", "b"}));
        assertEquals("100% 7", new PrintfFormat(Locale.ROOT, "100%% %d").sprintf(new Object[] {7}));
        // Each * takes a width from the argument list: width 4 for 1 gives three spaces then 1,
        // and left-justified width 3 for 2 gives 2 and two spaces.
        assertEquals("   1|2  |", new PrintfFormat(Locale.ROOT, "%*d|%-*d|").sprintf(new Object[] {4, 1, 3, 2}));
        // %g picks fixed or exponent form by magnitude: 0.0001 stays fixed, 123456789 becomes
        // 1.23457e+08 with six significant digits, and 100.0 drops trailing zeros; %#o prefixes 0
        // to give 010, and %.3s cuts abcdef to abc.
        assertEquals("0.0001 1.23457e+08 100 010 +1.23e+04 abc",
                new PrintfFormat(Locale.ROOT, "%g %g %g %#o %+.2e %.3s")
                        .sprintf(new Object[] {0.0001, 123456789.0, 100.0, 8, 12345.678, "abcdef"}));
    }

    @Test
    public void dhPublicKeyEncodingLoadsInJdk() throws Exception {
        // The JDK's default DH provider supplies the reference key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(2048);
        javax.crypto.interfaces.DHPublicKey jdkKey =
                (javax.crypto.interfaces.DHPublicKey) generator.generateKeyPair().getPublic();
        DHParameterSpec params = jdkKey.getParams();
        // The last argument is l, the private value length; the decoded key must report it as 0
        // later.
        DHPublicKey key = new DHPublicKey(jdkKey.getY(), params.getP(), params.getG(), 0);
        assertEquals(jdkKey.getAlgorithm(), key.getAlgorithm());
        assertEquals(jdkKey.getFormat(), key.getFormat());

        // The JDK's own DH KeyFactory must accept the provider's X.509 encoding and yield the same
        // y, p and g.
        javax.crypto.interfaces.DHPublicKey loaded = (javax.crypto.interfaces.DHPublicKey)
                KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(key.getEncoded()));
        assertEquals(jdkKey.getY(), loaded.getY());
        assertEquals(params.getP(), loaded.getParams().getP());
        assertEquals(params.getG(), loaded.getParams().getG());

        DHPublicKey decoded = new DHPublicKey(key.getEncoded());
        assertEquals(jdkKey.getY(), decoded.getY());
        assertEquals(params.getP(), decoded.getParams().getP());
        // Both sides are wrapped as BigInteger, so the int from getL is compared by value.
        assertEquals(BigInteger.valueOf(0), BigInteger.valueOf(decoded.getParams().getL()));
    }
}
