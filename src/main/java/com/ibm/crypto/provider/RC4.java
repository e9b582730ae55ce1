package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class RC4
extends CipherSpi {
    private int[] sBox;
    private int[] initialSBox;
    private short posI;
    private short posJ;
    private static final String[] messages;

    @Override
    public void engineSetMode(String string) throws NoSuchAlgorithmException {
        if (string == null) return;
        throw new NoSuchAlgorithmException(messages[8]);
    }

    @Override
    public void engineSetPadding(String string) throws NoSuchPaddingException {
        throw new NoSuchPaddingException(messages[7]);
    }

    @Override
    protected int engineGetBlockSize() {
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int n) {
        return n;
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineInit(int n, Key key, SecureRandom secureRandom) throws InvalidKeyException {
        byte[] byArray = new byte[256];
        short s = 0;
        if (key == null) {
            throw new InvalidKeyException(messages[5]);
        }
        if (!key.getAlgorithm().equals(messages[3])) {
            throw new InvalidKeyException(messages[4]);
        }
        byte[] byArray2 = key.getEncoded();
        int n2 = byArray2.length;
        this.sBox = new int[256];
        // key scheduling: identity permutation and the key repeated to 256 bytes
        for (short s2 = 0; s2 < 256; s2 = (short)(s2 + 1)) {
            this.sBox[s2] = s2;
            byArray[s2] = byArray2[s2 % n2];
        }
        for (short s3 = 0; s3 < 256; s3 = (short)(s3 + 1)) {
            s = (short)this.positiveMod(s + this.sBox[s3] + byArray[s3], 256);
            this.swap(this.sBox, s3, s);
        }
        this.posI = 0;
        this.posJ = 0;
        this.initialSBox = this.sBox.clone();
    }

    @Override
    protected void engineInit(int n, Key key, AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.engineInit(n, key, secureRandom);
    }

    @Override
    protected void engineInit(int n, Key key, AlgorithmParameters algorithmParameters, SecureRandom secureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.engineInit(n, key, secureRandom);
    }

    @Override
    protected byte[] engineUpdate(byte[] byArray, int n, int n2) {
        byte[] byArray2 = new byte[n2];
        try {
            this.engineUpdate(byArray, n, n2, byArray2, 0);
        }
        catch (ShortBufferException shortBufferException) {
            // the output buffer is sized to fit
        }
        return byArray2;
    }

    @Override
    protected int engineUpdate(byte[] byArray, int n, int n2, byte[] byArray2, int n3) throws ShortBufferException {
        if (n2 > byArray2.length - n3) {
            throw new ShortBufferException(messages[6]);
        }
        this.crypt(byArray, n, n2, byArray2, n3);
        return n2;
    }

    @Override
    protected byte[] engineDoFinal(byte[] byArray, int n, int n2) throws IllegalBlockSizeException, BadPaddingException {
        byte[] byArray2 = null;
        try {
            byArray2 = new byte[n2];
            this.engineDoFinal(byArray, n, n2, byArray2, 0);
        }
        catch (ShortBufferException shortBufferException) {
            // the output buffer is sized to fit
        }
        return byArray2;
    }

    @Override
    protected int engineDoFinal(byte[] byArray, int n, int n2, byte[] byArray2, int n3) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        if (byArray == null) byArray = new byte[0];
        if (byArray2.length - n3 < n2) {
            throw new ShortBufferException(messages[1]);
        }
        this.crypt(byArray, n, n2, byArray2, n3);
        this.sBox = this.initialSBox.clone();
        this.posI = 0;
        this.posJ = 0;
        return n2;
    }

    private void crypt(byte[] byArray, int n, int n2, byte[] byArray2, int n3) {
        byte[] byArray3 = null;
        // copy the input first when it shares and overlaps the output buffer
        if (byArray == byArray2 && (n == n3 || n < n3 && n3 < n + n2 || n > n3 && n < n3 + this.engineGetOutputSize(n2))) {
            byArray3 = new byte[n2];
            System.arraycopy(byArray, n, byArray3, 0, n2);
            byArray = byArray3;
            n = 0;
        }
        int n4 = 0;
        while (n4 < n2) {
            this.posI = (short)((this.posI + 1) % 256);
            this.posJ = (short)((this.posJ + this.sBox[this.posI]) % 256);
            this.swap(this.sBox, this.posI, this.posJ);
            byArray2[n3 + n4] = (byte)(byArray[n + n4] ^ this.sBox[(short)((this.sBox[this.posI] + this.sBox[this.posJ]) % 256)]);
            ++n4;
        }
        if (byArray3 != null) {
            Arrays.fill(byArray3, (byte)0);
        }
    }

    private int positiveMod(int n, int n2) {
        if (n >= 0) return n % n2;
        return n % n2 + n2;
    }

    private void swap(int[] nArray, int n, int n2) {
        int n3 = nArray[n];
        nArray[n] = nArray[n2];
        nArray[n2] = n3;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return key.getEncoded().length * 8;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] byArray = null;
        try {
            byte[] byArray2 = key.getEncoded();
            if (byArray2 == null || byArray2.length == 0) {
                throw new InvalidKeyException(messages[2]);
            }
            byArray = this.engineDoFinal(byArray2, 0, byArray2.length);
        }
        catch (BadPaddingException badPaddingException) {
            // a stream cipher uses no padding
        }
        return byArray;
    }

    @Override
    protected Key engineUnwrap(byte[] byArray, String string, int n) throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte[] byArray2 = null;
        try {
            byArray2 = this.engineDoFinal(byArray, 0, byArray.length);
        }
        catch (BadPaddingException badPaddingException) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException illegalBlockSizeException) {
            throw new InvalidKeyException();
        }
        switch (n) {
            case 1: {
                key = ConstructKeys.decodePublicKey(byArray2, string);
                break;
            }
            case 2: {
                key = ConstructKeys.decodePrivateKey(byArray2, string);
                break;
            }
            case 3: {
                key = ConstructKeys.createSecretKey(byArray2, string);
            }
        }
        return key;
    }

    public RC4() {
        if (IBMJCE.isClassVerified(this.getClass())) return;
        throw new SecurityException(messages[0]);
    }

    static {
        String[] stringArray = new String[9];
        String[] stringArray2 = stringArray;
        int n = 0;
        String string = "";
        int n2 = -1;
        block1 : while (true) {
            int n3 = n2;
            char[] cArray = string.toCharArray();
            for (int i = 0; cArray.length > i; ++i) {
                int c;
                cArray[i] = (char)(cArray[i] ^ ((c = i % 5) != 0 ? (c != 1 ? (c != 2 ? (c != 3 ? 11 : 89) : 15) : 112) : 73));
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
                    stringArray2 = stringArray;
                    n = 3;
                    string = "\0333;";
                    n2 = 2;
                    continue block1;
                }
                case 2: {
                    stringArray2[n] = string2;
                    stringArray2 = stringArray;
                    n = 4;
                    string = "";
                    n2 = 3;
                    continue block1;
                }
                case 3: {
                    stringArray2[n] = string2;
                    stringArray2 = stringArray;
                    n = 5;
                    string = "";
                    n2 = 4;
                    continue block1;
                }
                case 4: {
                    stringArray2[n] = string2;
                    stringArray2 = stringArray;
                    n = 6;
                    string = "";
                    n2 = 5;
                    continue block1;
                }
                case 5: {
                    stringArray2[n] = string2;
                    stringArray2 = stringArray;
                    n = 7;
                    string = "";
                    n2 = 6;
                    continue block1;
                }
                case 6: {
                    stringArray2[n] = string2;
                    stringArray2 = stringArray;
                    n = 8;
                    string = "";
                    n2 = 7;
                    continue block1;
                }
                case 7: {
                    stringArray2[n] = string2;
                    break block1;
                }
            }
        }
        messages = stringArray;
    }
}
