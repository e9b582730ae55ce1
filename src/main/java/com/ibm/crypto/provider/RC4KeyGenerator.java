/*
 * Adapts a JCE KeyGeneratorSpi to an RC4KeyGenerator2 helper that the constructor creates with
 * messages[0]. Random-only and size-based init calls, as well as key generation, go straight to
 * that helper, and parameter-spec init is always rejected.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class RC4KeyGenerator
extends KeyGeneratorSpi {
    /**
     * Created once in the constructor and used by every engine call, so the constructor must
     * complete before any init or generation.
     */
    private RC4KeyGenerator2 generator;
    private static final String[] messages;

    @Override
    protected void engineInit(SecureRandom secureRandom) {
        this.generator.setRandom(secureRandom);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        // Parameter specs are not accepted for this generator, whatever their type.
        throw new InvalidAlgorithmParameterException(messages[2]);
    }

    @Override
    protected void engineInit(int keysize, SecureRandom secureRandom) {
        // Key size checks, if there are any, are done by the helper, not here.
        this.generator.initialize(keysize, secureRandom);
    }

    @Override
    protected SecretKey engineGenerateKey() {
        return this.generator.generateKey();
    }

    public RC4KeyGenerator() {
        // Fails with SecurityException unless IBMJCE.isClassVerified accepts this class, and the
        // helper is created only after that check passes.
        if (!IBMJCE.isClassVerified(this.getClass())) throw new SecurityException(messages[1]);
        this.generator = new RC4KeyGenerator2(messages[0]);
    }

    static {
        // Fills messages at load time by XORing each literal char with one of five values chosen
        // by index modulo 5. The switch then moves through slots 0 to 2 before breaking.
        String[] stringArray = new String[3];
        String[] stringArray2 = stringArray;
        int n = 0;
        String string = "g\031\177";
        int n2 = -1;
        block1 : while (true) {
            int n3 = n2;
            char[] cArray = string.toCharArray();
            for (int i = 0; cArray.length > i; ++i) {
                int c;
                cArray[i] = (char)(cArray[i] ^ ((c = i % 5) != 0 ? (c != 1 ? (c != 2 ? (c != 3 ? 42 : 32) : 75) : 90) : 53));
            }
            String string2 = new String(cArray).intern();
            switch (n3) {
                default: {
                    stringArray2[n] = string2;
                    stringArray2 = stringArray;
                    n = 1;
                    string = "";
                    n2 = 0;
                    continue block1;
                }
                case 0: {
                    stringArray2[n] = string2;
                    stringArray2 = stringArray;
                    n = 2;
                    string = "";
                    n2 = 1;
                    continue block1;
                }
                case 1: {
                    stringArray2[n] = string2;
                    break block1;
                }
            }
        }
        messages = stringArray;
    }
}
