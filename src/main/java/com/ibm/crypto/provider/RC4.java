/*
 * Implements the RC4 stream cipher as a JCE CipherSpi. engineInit runs key scheduling once,
 * filling sBox and saving a snapshot in initialSBox. Every update and doFinal call passes through
 * crypt, which moves posI and posJ, permutes sBox and XORs each input byte with one keystream
 * byte. engineUpdate carries the stream position into the next call, while engineDoFinal restores
 * sBox from the snapshot and zeroes both indices, so the keystream starts over under the same key.
 * Wrap and unwrap are single doFinal calls on encoded key bytes.
 */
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
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class RC4
extends CipherSpi {
    /**
     * Working permutation of 0..255; crypt changes it on every byte, so it holds the stream
     * position along with posI and posJ.
     */
    private int[] sBox;
    /**
     * Permutation as it stood right after key scheduling; engineDoFinal copies it back into sBox
     * to restart the keystream.
     */
    private int[] initialSBox;
    /**
     * posI and posJ are reduced modulo 256 after each step, so both stay in 0..255 and can index
     * sBox directly.
     */
    private short posI;
    private short posJ;
    /**
     * Filled once by the static initializer; each throw site picks its text by index.
     */
    private static final String[] messages;

    @Override
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode == null) return;
        throw new NoSuchAlgorithmException(messages[8]);
    }

    @Override
    public void engineSetPadding(String padding) throws NoSuchPaddingException {
        // Throws for every padding name it is given.
        throw new NoSuchPaddingException(messages[7]);
    }

    @Override
    protected int engineGetBlockSize() {
        // Zero marks a stream cipher with no block structure.
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // Each input byte yields exactly one output byte and nothing is held back, so output size
        // equals input size.
        return inputLen;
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
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        byte[] keyVector = new byte[256];
        short j = 0;
        if (key == null) {
            throw new InvalidKeyException(messages[5]);
        }
        if (!key.getAlgorithm().equals(messages[3])) {
            throw new InvalidKeyException(messages[4]);
        }
        // An empty encoding makes i % keyLen throw ArithmeticException, and a null one makes
        // keyBytes.length throw NullPointerException.
        byte[] keyBytes = key.getEncoded();
        int keyLen = keyBytes.length;
        this.sBox = new int[256];
        // key scheduling: identity permutation and the key repeated to 256 bytes
        for (short i = 0; i < 256; i = (short)(i + 1)) {
            this.sBox[i] = i;
            keyVector[i] = keyBytes[i % keyLen];
        }
        // Adds sBox[i] and the key byte to j and swaps. Key bytes are signed, so the sum can be
        // negative: with j=0, sBox[i]=5 and key byte -100 the sum is -95, and positiveMod yields
        // 161, the same value the unsigned byte 156 would give.
        for (short i = 0; i < 256; i = (short)(i + 1)) {
            j = (short)this.positiveMod(j + this.sBox[i] + keyVector[i], 256);
            this.swap(this.sBox, i, j);
        }
        this.posI = 0;
        this.posJ = 0;
        // The snapshot must come after both passes and the index reset, so that doFinal returns to
        // this exact starting state.
        this.initialSBox = this.sBox.clone();
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.engineInit(opmode, key, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inOffset, int inLen) {
        byte[] output = new byte[inLen];
        try {
            this.engineUpdate(input, inOffset, inLen, output, 0);
        }
        catch (ShortBufferException shortBufferException) {
            // the output buffer is sized to fit
        }
        return output;
    }

    @Override
    protected int engineUpdate(byte[] input, int inOffset, int inLen, byte[] output, int outOffset) throws ShortBufferException {
        if (inLen > output.length - outOffset) {
            throw new ShortBufferException(messages[6]);
        }
        this.crypt(input, inOffset, inLen, output, outOffset);
        return inLen;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inOffset, int inLen) throws IllegalBlockSizeException, BadPaddingException {
        byte[] output = null;
        try {
            output = new byte[inLen];
            this.engineDoFinal(input, inOffset, inLen, output, 0);
        }
        catch (ShortBufferException shortBufferException) {
            // the output buffer is sized to fit
        }
        return output;
    }

    @Override
    protected int engineDoFinal(byte[] input, int inOffset, int inLen, byte[] output, int outOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        if (input == null) input = new byte[0];
        if (output.length - outOffset < inLen) {
            throw new ShortBufferException(messages[1]);
        }
        this.crypt(input, inOffset, inLen, output, outOffset);
        this.sBox = this.initialSBox.clone();
        this.posI = 0;
        this.posJ = 0;
        return inLen;
    }

    /**
     * Generates keystream per byte: step posI, add sBox[posI] to posJ, swap the two entries, then
     * XOR the input byte with sBox[(sBox[posI] + sBox[posJ]) % 256].
     */
    private void crypt(byte[] input, int inOffset, int inLen, byte[] output, int outOffset) {
        byte[] tmpBuf = null;
        // copy the input first when it shares and overlaps the output buffer
        if (input == output && (inOffset == outOffset || inOffset < outOffset && outOffset < inOffset + inLen || inOffset > outOffset && inOffset < outOffset + this.engineGetOutputSize(inLen))) {
            tmpBuf = new byte[inLen];
            System.arraycopy(input, inOffset, tmpBuf, 0, inLen);
            input = tmpBuf;
            inOffset = 0;
        }
        int k = 0;
        while (k < inLen) {
            this.posI = (short)((this.posI + 1) % 256);
            this.posJ = (short)((this.posJ + this.sBox[this.posI]) % 256);
            this.swap(this.sBox, this.posI, this.posJ);
            // sBox entries are 0..255, so their sum is at most 510 and % 256 keeps the index in
            // range.
            output[outOffset + k] = (byte)(input[inOffset + k] ^ this.sBox[(short)((this.sBox[this.posI] + this.sBox[this.posJ]) % 256)]);
            ++k;
        }
        // Zeroes the temporary copy so the input bytes do not linger in it.
        if (tmpBuf != null) {
            Arrays.fill(tmpBuf, (byte)0);
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so a negative value gets the modulus added back.
     * For example, -95 % 256 is -95, and adding 256 gives 161.
     */
    private int positiveMod(int value, int modulus) {
        if (value >= 0) return value % modulus;
        return value % modulus + modulus;
    }

    private void swap(int[] table, int i, int j) {
        int tmp = table[i];
        table[i] = table[j];
        table[j] = tmp;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return key.getEncoded().length * 8;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] result = null;
        try {
            byte[] encKey = key.getEncoded();
            if (encKey == null || encKey.length == 0) {
                throw new InvalidKeyException(messages[2]);
            }
            result = this.engineDoFinal(encKey, 0, encKey.length);
        }
        catch (BadPaddingException badPaddingException) {
            // a stream cipher uses no padding
        }
        return result;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte[] encKey = null;
        try {
            encKey = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException badPaddingException) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException illegalBlockSizeException) {
            throw new InvalidKeyException();
        }
        // A wrappedKeyType other than the three listed leaves key null, and null is returned.
        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY: {
                key = ConstructKeys.decodePublicKey(encKey, wrappedKeyAlgorithm);
                break;
            }
            case Cipher.PRIVATE_KEY: {
                key = ConstructKeys.decodePrivateKey(encKey, wrappedKeyAlgorithm);
                break;
            }
            case Cipher.SECRET_KEY: {
                key = ConstructKeys.createSecretKey(encKey, wrappedKeyAlgorithm);
            }
        }
        return key;
    }

    public RC4() {
        // Construction goes ahead only when IBMJCE.isClassVerified reports true for this class;
        // otherwise it throws SecurityException.
        if (IBMJCE.isClassVerified(this.getClass())) return;
        throw new SecurityException(messages[0]);
    }

    static {
        // Fills messages at class load. Each literal is XORed char by char with one of five values
        // picked by index modulo 5, then interned and stored in slot n. Each pass through the
        // switch, keyed on the previous n2, sets the next slot, literal and case, until case 7
        // fills slot 8 and leaves the loop.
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
