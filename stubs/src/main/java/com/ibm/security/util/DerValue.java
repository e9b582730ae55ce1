/*
 * Stand-in for the outside class com.ibm.security.util.DerValue, which no registry serves:
 * one DER tag-length-value, written from what this provider's files call.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_Null = 0x05;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_PrintableString = 0x13;
    public static final byte tag_Sequence = 0x30;

    private final byte tag;
    private final byte[] value;
    private final DerInputStream data;

    public DerValue(byte tag, byte[] value) {
        this.tag = tag;
        this.value = value.clone();
        this.data = new DerInputStream(this.value);
    }

    public DerValue(byte[] encoded) throws IOException {
        this(new java.io.ByteArrayInputStream(encoded));
    }

    public DerValue(InputStream in) throws IOException {
        int t = in.read();
        if (t < 0) {
            throw new IOException("DER input ends before a tag");
        }
        int length = readLength(in);
        byte[] content = in.readNBytes(length);
        if (content.length != length) {
            throw new IOException("DER value is shorter than its length");
        }
        this.tag = (byte) t;
        this.value = content;
        this.data = new DerInputStream(content);
    }

    static int readLength(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) {
            throw new IOException("DER input ends before a length");
        }
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7f;
        if (count == 0 || count > 4) {
            throw new IOException("unsupported DER length");
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("DER input ends inside a length");
            }
            length = (length << 8) | b;
        }
        if (length < 0) {
            throw new IOException("DER length too large");
        }
        return length;
    }

    public byte getTag() {
        return tag;
    }

    /** The content as a stream; every call returns the same stream, which reset() rewinds. */
    public DerInputStream getData() {
        return data;
    }

    public DerInputStream toDerInputStream() {
        return new DerInputStream(value);
    }

    private void expect(byte wanted) throws IOException {
        if (tag != wanted) {
            throw new IOException("DER tag " + tag + " where " + wanted + " was expected");
        }
    }

    public BigInteger getInteger() throws IOException {
        expect(tag_Integer);
        if (value.length == 0) {
            throw new IOException("empty DER integer");
        }
        return new BigInteger(value);
    }

    public byte[] getOctetString() throws IOException {
        expect(tag_OctetString);
        return value.clone();
    }

    public byte[] getBitString() throws IOException {
        expect(tag_BitString);
        if (value.length == 0 || value[0] != 0) {
            throw new IOException("DER bit string is empty or has unused bits");
        }
        byte[] bits = new byte[value.length - 1];
        System.arraycopy(value, 1, bits, 0, bits.length);
        return bits;
    }

    public ObjectIdentifier getOID() throws IOException {
        expect(tag_ObjectId);
        return new ObjectIdentifier(value);
    }

    public void encode(DerOutputStream out) {
        out.writeTLV(tag, value);
    }

    public byte[] toByteArray() throws IOException {
        DerOutputStream out = new DerOutputStream();
        encode(out);
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DerValue)) {
            return false;
        }
        DerValue that = (DerValue) other;
        return tag == that.tag && java.util.Arrays.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return tag * 31 + java.util.Arrays.hashCode(value);
    }
}
