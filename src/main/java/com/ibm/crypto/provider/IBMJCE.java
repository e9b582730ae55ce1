/*
 * Registers algorithm implementations with the Java security framework by filling the Provider
 * property table in the constructor. Each "Type.Name" key maps to a fully qualified class name
 * that the framework instantiates by reflection. Each "Alg.Alias.Type.Alias" key maps another name
 * to a standard name that is already registered. The two DRBG SecureRandom services are added as
 * Service objects instead, so the framework calls their overridden newInstance. isClassVerified
 * and its helper location compare the code-source URL of a class with this provider's; RSACipher
 * calls it when constructed and throws if it fails.
 */
package com.ibm.crypto.provider;

import java.net.URL;
import java.security.CodeSource;
import java.security.Provider;

/**
 * The IBMJCE provider: registers this package's services with the JCA/JCE framework.
 * Start it with {@code Security.addProvider(new IBMJCE())}.
 */
public final class IBMJCE extends Provider {

    private static final long serialVersionUID = 1L;

    /**
     * Prefix of the registered class names; the framework loads these by name, so a renamed or
     * moved class breaks its entry with no compile error.
     */
    private static final String PKG = "com.ibm.crypto.provider.";

    public IBMJCE() {
        // The name, version and description the framework reports; lookups by provider name, such
        // as Security.getProvider, use the first argument.
        super("IBMJCE", "1.0", "IBMJCE provider");

        put("MessageDigest.SHA", PKG + "SHA");
        // An alias value is a standard name, not a class: getInstance("SHA-1") resolves to the
        // MessageDigest.SHA entry above.
        put("Alg.Alias.MessageDigest.SHA-1", "SHA");
        put("Alg.Alias.MessageDigest.SHA1", "SHA");

        put("SecureRandom.SHA1PRNG", PKG + "SHA1PRNG");

        put("KeyGenerator.AES", PKG + "AESKeyGenerator");
        put("KeyGenerator.ARCFOUR", PKG + "ARCFOURKeyGenerator");
        put("KeyGenerator.RC4", PKG + "RC4KeyGenerator");
        put("KeyGenerator.Blowfish", PKG + "BlowfishKeyGenerator");
        put("KeyGenerator.DES", PKG + "DESKeyGenerator");
        put("KeyGenerator.Seal", PKG + "SealKeyGenerator");

        put("AlgorithmParameters.AES", PKG + "AESParameters");
        put("AlgorithmParameters.Blowfish", PKG + "BlowfishParameters");
        put("AlgorithmParameters.DES", PKG + "DESParameters");
        put("AlgorithmParameters.DESede", PKG + "DESedeParameters");

        put("Cipher.ARCFOUR", PKG + "ARCFOUR");
        put("Cipher.RC4", PKG + "RC4");

        put("SecretKeyFactory.DES", PKG + "DESKeyFactory");
        put("SecretKeyFactory.DESede", PKG + "DESedeKeyFactory");
        put("Alg.Alias.SecretKeyFactory.TripleDES", "DESede");
        put("SecretKeyFactory.RC2", PKG + "RC2SecretKeyFactory");
        put("SecretKeyFactory.RC4", PKG + "RC4SecretKeyFactory");
        put("SecretKeyFactory.Mars", PKG + "MarsSecretKeyFactory");
        put("SecretKeyFactory.Seal", PKG + "SealSecretKeyFactory");

        put("AlgorithmParameters.DSA", PKG + "DSAParameters");
        put("Signature.SHA1withDSA", PKG + "SHA1withDSA");
        put("Alg.Alias.Signature.DSA", "SHA1withDSA");
        put("Signature.RawDSA", PKG + "DatawithDSA");
        // An alias may point at another entry's standard name: NONEwithDSA resolves to RawDSA,
        // which is backed by DatawithDSA.
        put("Alg.Alias.Signature.NONEwithDSA", "RawDSA");
        put("Signature.NONEwithECDSA", PKG + "DatawithECDSA");
        put("Signature.SHA256withECDSA", PKG + "SHA2withECDSA");
        put("Signature.SHA384withECDSA", PKG + "SHA3withECDSA");
        put("Signature.SHA512withECDSA", PKG + "SHA5withECDSA");

        // These two are registered through putService rather than put, so the Service object
        // itself controls how each engine is built.
        for (String name : new String[] {"SHA2DRBG", "SHA5DRBG"}) {
            putService(new Service(this, "SecureRandom", name, PKG + name, null, null) {
                @Override
                public Object newInstance(Object param) {
                    // Builds the engine directly instead of loading its class name by reflection,
                    // and ignores param; any name other than SHA2DRBG yields SHA5DRBG, which
                    // matches only because the loop registers just these two names.
                    return getAlgorithm().equals("SHA2DRBG") ? new SHA2DRBG() : new SHA5DRBG();
                }
            });
        }
        put("Cipher.DES", PKG + "DCNP");
        put("SecretKeyFactory.PBEWithSHAAnd40BitRC4", PKG + "PBEKeyFactory$PBEWithSHAAnd40BitRC4");
        put("SecretKeyFactory.PBEWithSHAAnd128BitRC4", PKG + "PBEKeyFactory$PBEWithSHAAnd128BitRC4");
        put("SecretKeyFactory.PBKDF2WithHmacSHA1", PKG + "PBKDF2HmacSHA1Factory");
        put("Cipher.PBEWithSHAAnd40BitRC4", PKG + "PBEWithSHAAnd40BitRC4");
        put("Cipher.PBEWithSHAAnd128BitRC4", PKG + "PBEWithSHAAnd128BitRC4");
        put("AlgorithmParameters.PBE", PKG + "PBEParameters");
        put("AlgorithmParameters.PBM", PKG + "PBMParameters");
        put("Mac.PBM", PKG + "PBM");
        put("KeyGenerator.TlsKeyMaterial", PKG + "TlsKeyMaterialGenerator");
        put("KeyPairGenerator.RSA", PKG + "RSAKeyPairGenerator");
        put("KeyFactory.RSA", PKG + "RSAKeyFactory");
        // Algorithm object identifiers are registered as aliases, so a key looked up by its ASN.1
        // algorithm OID reaches the same factory.
        put("Alg.Alias.KeyFactory.1.2.840.113549.1.1.1", "RSA");
        put("KeyFactory.DSA", PKG + "DSAKeyFactory");
        put("Alg.Alias.KeyFactory.1.2.840.10040.4.1", "DSA");
        put("KeyFactory.EC", PKG + "ECKeyFactory");
        put("Alg.Alias.KeyFactory.1.2.840.10045.2.1", "EC");
        put("Signature.RSASSA-PSS", PKG + "RSAPSSSignature");
        // Nested classes are named with '$', the binary name that class loading by name needs.
        put("Cipher.RSA/SSL/PKCS1Padding", PKG + "RSACipher$RSAforSSL");
        put("Cipher.RSA/ECB/NoPadding", PKG + "RSACipher$RSAwithNoPad");
        put("KeyStore.PKCS12S", PKG + "PKCS12KeyStoreS");
    }

    /**
     * The integrity check that every service constructor makes: true when the class
     * comes from the same code source as this provider.
     */
    static boolean isClassVerified(Class<?> clazz) {
        // A class with no code source or no location gives null and is never verified, even when
        // this provider's location is also null.
        return location(clazz) != null && location(clazz).equals(location(IBMJCE.class));
    }

    private static String location(Class<?> clazz) {
        // Classes defined without a code source give a null CodeSource here, which is turned into
        // a null location rather than an exception.
        CodeSource source = clazz.getProtectionDomain().getCodeSource();
        URL url = source == null ? null : source.getLocation();
        // Locations are compared as external-form URL strings, so two classes match only when
        // these strings are equal.
        return url == null ? null : url.toExternalForm();
    }
}
