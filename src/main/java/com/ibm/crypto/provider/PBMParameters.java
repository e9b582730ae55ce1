/*
 * Holds, checks and converts parameters for a password-based MAC: a salt, a one-way function
 * identifier, an iteration count and a MAC identifier. Parameters arrive either as a
 * PBMParameterSpec or as DER bytes, and both paths fill the same four fields and then call
 * validate, which sets the rules for each value. engineGetEncoded writes the fields back in the
 * same order that engineInit(byte[]) reads them, so encoded output decodes to the same values.
 * Every exception message and accepted algorithm name comes from the strings table, which the
 * static initializer builds once when the class loads.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class PBMParameters extends AlgorithmParametersSpi {
    /**
     * Salt bytes; validate rejects null and zero length.
     */
    private byte[] salt;
    /**
     * One-way function; validate accepts it only if its name equals strings[6], ignoring case.
     */
    private AlgorithmId owf;
    /**
     * Iteration count; validate rejects any value below 1.
     */
    private int iterationCount;
    /**
     * MAC algorithm; validate accepts it only if its name equals strings[1], ignoring case.
     */
    private AlgorithmId mac;
    /**
     * Messages, labels and names indexed by number, filled by the static initializer before any
     * instance exists.
     */
    private static final String[] strings;

    @Override
    protected void engineInit(AlgorithmParameterSpec parameters) throws InvalidParameterSpecException {
        try {
            // A null spec also fails instanceof, so null gets the strings[10] message too; the
            // surrounding catch only rethrows the same exception.
            if (!(parameters instanceof PBMParameterSpec)) {
                throw new InvalidParameterSpecException(strings[10]);
            }
        } catch (InvalidParameterSpecException e) {
            throw e;
        }
        // The clone gives this object its own salt array, separate from the one getSalt returned.
        this.salt = ((PBMParameterSpec)parameters).getSalt().clone();
        this.owf = ((PBMParameterSpec)parameters).getOwf();
        this.iterationCount = ((PBMParameterSpec)parameters).getIterationCount();
        this.mac = ((PBMParameterSpec)parameters).getMac();
        // Runs after all four fields are assigned because validate reads the fields rather than
        // the spec.
        validate();
    }

    /**
     * Checks run in a fixed order and the first failure decides the message; with an empty salt
     * and a null owf, the error is the strings[2] salt message.
     */
    private void validate() throws InvalidParameterSpecException {
        if (this.salt == null) {
            throw new InvalidParameterSpecException(strings[2]);
        } else if (this.salt.length == 0) {
            throw new InvalidParameterSpecException(strings[2]);
        } else if (this.owf == null) {
            throw new InvalidParameterSpecException(strings[9]);
        } else {
            String name = this.owf.getName();
            if (!name.equalsIgnoreCase(strings[6])) {
                // The message wraps the rejected name between strings[4] and strings[0].
                throw new InvalidParameterSpecException(strings[4] + name + strings[0]);
            } else if (this.iterationCount < 1) {
                // The count is appended to the message, so a count of 0 reports strings[7]
                // followed by 0.
                throw new InvalidParameterSpecException(strings[7] + this.iterationCount);
            } else if (this.mac == null) {
                throw new InvalidParameterSpecException(strings[5]);
            } else {
                name = this.mac.getName();
                if (!name.equalsIgnoreCase(strings[1])) {
                    throw new InvalidParameterSpecException(strings[3] + name + strings[8]);
                }
            }
        }
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        try {
            DerValue val = new DerValue(params);
            if (val.getTag() != DerValue.tag_Sequence) {
                throw new IOException(strings[24]);
            }
            // Resets the content stream before the elements are read from it.
            val.getData().reset();
            // Each available() check comes before a read, so truncated input names the first
            // missing element instead of failing inside the decoder.
            if (val.getData().available() == 0) {
                throw new IOException(strings[18]);
            }
            this.salt = val.getData().getOctetString();
            if (val.getData().available() == 0) {
                throw new IOException(strings[22]);
            }
            this.owf = AlgorithmId.parse(val.getData().getDerValue());
            if (val.getData().available() == 0) {
                throw new IOException(strings[23]);
            }
            // BigInteger.intValue keeps only the low 32 bits, so validate checks the truncated
            // value.
            this.iterationCount = val.getData().getInteger().intValue();
            if (val.getData().available() == 0) {
                throw new IOException(strings[20]);
            }
            this.mac = AlgorithmId.parse(val.getData().getDerValue());
            // Bytes left over after the fourth element make the whole encoding invalid.
            if (val.getData().available() != 0) {
                throw new IOException(strings[25]);
            }
            try {
                validate();
            } catch (InvalidParameterSpecException e) {
                // Callers of this overload get IOException only, so validation failures are
                // rewrapped with the original exception text appended.
                throw new IOException(strings[21] + e);
            }
        } catch (NumberFormatException e) {
            throw new IOException(strings[19]);
        }
    }

    @Override
    protected void engineInit(byte[] params, String decodingMethod) throws IOException {
        engineInit(params);
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
        try {
            // The class named by strings[13] is loaded by name; a spec is returned when the
            // requested class is that class or one of its subclasses.
            if (Class.forName(strings[13]).isAssignableFrom(paramSpec)) {
                return new PBMParameterSpec(this.salt, this.owf, this.iterationCount, this.mac);
            }
            throw new InvalidParameterSpecException(strings[12]);
        } catch (ClassNotFoundException e) {
            // Reached when the class named by strings[13] cannot be loaded; the loader message is
            // appended.
            throw new InvalidParameterSpecException(strings[11] + e.getMessage());
        }
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream seq = new DerOutputStream();
        seq.putOctetString(this.salt);
        this.owf.encode(seq);
        seq.putInteger(BigInteger.valueOf(this.iterationCount));
        this.mac.encode(seq);
        out.write(DerValue.tag_Sequence, seq);
        return out.toByteArray();
    }

    @Override
    protected byte[] engineGetEncoded(String encodingMethod) throws IOException {
        return engineGetEncoded();
    }

    @Override
    protected String engineToString() {
        // Shows the salt as a hex dump, then owf, count and mac, each after its own label from
        // strings.
        return strings[15] + new HexDumpEncoder().encodeBuffer(this.salt) + strings[14] + this.owf.toString() + strings[17] + this.iterationCount + "\n" + strings[16] + this.mac.toString();
    }

    static {
        // Fills 26 entries. step starts at -2 and is incremented before use, so the first pass
        // runs with step -1, takes the default branch, and stores index 0.
        String[] decoded = new String[26];
        String[] target = decoded;
        int index = 0;
        String value = "";
        int step = -2;
    decoding:
        while (true) {
            step++;
            String pending = value;
            char[] raw = pending.toCharArray();
            char[] chars = raw;
            int length = chars.length;
            // Each character is XORed with one of five key values picked by its position mod 5;
            // position 7 uses 7 % 5 = 2, giving key 9.
            for (int pos = 0; length > pos; pos++) {
                char c = chars[pos];
                char key;
                switch (pos % 5) {
                    case 0:
                        key = (char) 44;
                        break;
                    case 1:
                        key = (char) 22;
                        break;
                    case 2:
                        key = (char) 9;
                        break;
                    case 3:
                        key = (char) 39;
                        break;
                    default:
                        key = (char) 23;
                        break;
                }
                chars[pos] = (char) (key ^ c);
            }
            // Interning makes equal decoded strings share one instance.
            value = new String(chars).intern();
            // The case for step k stores the current value at index k + 1, then sets the next
            // index and the next input for the following pass.
            switch (step) {
                case 0:
                    target[index] = value;
                    target = decoded;
                    index = 2;
                    value = "";
                    break;
                case 1:
                    target[index] = value;
                    target = decoded;
                    index = 3;
                    value = "";
                    break;
                case 2:
                    target[index] = value;
                    target = decoded;
                    index = 4;
                    value = "";
                    break;
                case 3:
                    target[index] = value;
                    target = decoded;
                    index = 5;
                    value = "";
                    break;
                case 4:
                    target[index] = value;
                    target = decoded;
                    index = 6;
                    value = "\177^H\012&";
                    break;
                case 5:
                    target[index] = value;
                    target = decoded;
                    index = 7;
                    value = "";
                    break;
                case 6:
                    target[index] = value;
                    target = decoded;
                    index = 8;
                    value = "";
                    break;
                case 7:
                    target[index] = value;
                    target = decoded;
                    index = 9;
                    value = "";
                    break;
                case 8:
                    target[index] = value;
                    target = decoded;
                    index = 10;
                    value = "";
                    break;
                case 9:
                    target[index] = value;
                    target = decoded;
                    index = 11;
                    value = "";
                    break;
                case 10:
                    target[index] = value;
                    target = decoded;
                    index = 12;
                    value = "";
                    break;
                case 11:
                    target[index] = value;
                    target = decoded;
                    index = 13;
                    value = "Oyd\011~N{'DeUf}H9\134dfQ~Hs{\011Gn[YFeM{lSr^EyBt";
                    break;
                case 12:
                    target[index] = value;
                    target = decoded;
                    index = 14;
                    value = "";
                    break;
                case 13:
                    target[index] = value;
                    target = decoded;
                    index = 15;
                    value = "";
                    break;
                case 14:
                    target[index] = value;
                    target = decoded;
                    index = 16;
                    value = "";
                    break;
                case 15:
                    target[index] = value;
                    target = decoded;
                    index = 17;
                    value = "";
                    break;
                case 16:
                    target[index] = value;
                    target = decoded;
                    index = 18;
                    value = "";
                    break;
                case 17:
                    target[index] = value;
                    target = decoded;
                    index = 19;
                    value = "";
                    break;
                case 18:
                    target[index] = value;
                    target = decoded;
                    index = 20;
                    value = "";
                    break;
                case 19:
                    target[index] = value;
                    target = decoded;
                    index = 21;
                    value = "";
                    break;
                case 20:
                    target[index] = value;
                    target = decoded;
                    index = 22;
                    value = "";
                    break;
                case 21:
                    target[index] = value;
                    target = decoded;
                    index = 23;
                    value = "";
                    break;
                case 22:
                    target[index] = value;
                    target = decoded;
                    index = 24;
                    value = "";
                    break;
                case 23:
                    target[index] = value;
                    target = decoded;
                    index = 25;
                    value = "";
                    break;
                case 24:
                    // Step 24 stores the last index, 25, and leaves the loop.
                    target[index] = value;
                    break decoding;
                default:
                    // Only the first pass, step -1, reaches here; it stores index 0 and queues the
                    // input for index 1.
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    value = "d{hDDdW8";
                    break;
            }
        }
        // Published only after all entries are stored.
        strings = decoded;
    }
}
