package com.ibm.crypto.provider;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.spec.DHParameterSpec;

import org.junit.Test;

/** The package-private helpers that no service calls: PrintfFormat and DHPublicKey. */
public class InternalHelpersTest {

    @Test
    public void printfFollowsC() {
        assertEquals("   42", new PrintfFormat(Locale.ROOT, "%5d").sprintf(42));
        assertEquals("ab   |", new PrintfFormat(Locale.ROOT, "%-5s|").sprintf("ab"));
        assertEquals("-003.142", new PrintfFormat(Locale.ROOT, "%08.3f").sprintf(-3.14159));
        assertEquals("ff ffffffff", new PrintfFormat(Locale.ROOT, "%x %x").sprintf(new Object[] {255, -1}));
        assertEquals("b a", new PrintfFormat(Locale.ROOT, "%2$s %1$s").sprintf(new Object[] {"a", "b"}));
        assertEquals("100% 7", new PrintfFormat(Locale.ROOT, "100%% %d").sprintf(new Object[] {7}));
        assertEquals("   1|2  |", new PrintfFormat(Locale.ROOT, "%*d|%-*d|").sprintf(new Object[] {4, 1, 3, 2}));
        assertEquals("0.0001 1.23457e+08 100 010 +1.23e+04 abc",
                new PrintfFormat(Locale.ROOT, "%g %g %g %#o %+.2e %.3s")
                        .sprintf(new Object[] {0.0001, 123456789.0, 100.0, 8, 12345.678, "abcdef"}));
    }

    @Test
    public void dhPublicKeyEncodingLoadsInJdk() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(2048);
        javax.crypto.interfaces.DHPublicKey jdkKey =
                (javax.crypto.interfaces.DHPublicKey) generator.generateKeyPair().getPublic();
        DHParameterSpec params = jdkKey.getParams();
        DHPublicKey key = new DHPublicKey(jdkKey.getY(), params.getP(), params.getG(), 0);

        javax.crypto.interfaces.DHPublicKey loaded = (javax.crypto.interfaces.DHPublicKey)
                KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(key.getEncoded()));
        assertEquals(jdkKey.getY(), loaded.getY());
        assertEquals(params.getP(), loaded.getParams().getP());
        assertEquals(params.getG(), loaded.getParams().getG());

        DHPublicKey decoded = new DHPublicKey(key.getEncoded());
        assertEquals(jdkKey.getY(), decoded.getY());
        assertEquals(params.getP(), decoded.getParams().getP());
        assertEquals(BigInteger.valueOf(0), BigInteger.valueOf(decoded.getParams().getL()));
    }
}
