/*
 * Stand-in for the outside class com.ibm.security.util.DerOutputStream, which no registry
 * serves: a byte buffer that DER values are written into, written from what this
 * provider's files call.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream() {
        super();
    }

    public DerOutputStream(int size) {
        super(size);
    }

    void writeTLV(byte tag, byte[] content) {
        write(tag);
        int length = content.length;
        if (length < 0x80) {
            write(length);
        } else {
            int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                write(length >>> (8 * i));
            }
        }
        write(content, 0, length);
    }

    public void write(byte tag, DerOutputStream content) throws IOException {
        writeTLV(tag, content.toByteArray());
    }

    public void write(byte tag, byte[] content) throws IOException {
        writeTLV(tag, content);
    }

    public void putInteger(BigInteger i) throws IOException {
        writeTLV(DerValue.tag_Integer, i.toByteArray());
    }

    public void putInteger(int i) throws IOException {
        putInteger(BigInteger.valueOf(i));
    }

    public void putOctetString(byte[] octets) throws IOException {
        writeTLV(DerValue.tag_OctetString, octets);
    }

    public void putBitString(byte[] bits) throws IOException {
        byte[] content = new byte[bits.length + 1];
        System.arraycopy(bits, 0, content, 1, bits.length);
        writeTLV(DerValue.tag_BitString, content);
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        writeTLV(DerValue.tag_ObjectId, oid.encodeContent());
    }

    public void putPrintableString(String s) throws IOException {
        writeTLV(DerValue.tag_PrintableString, s.getBytes(StandardCharsets.US_ASCII));
    }

    public void putDerValue(DerValue value) throws IOException {
        value.encode(this);
    }

    public void putSequence(DerValue[] values) throws IOException {
        DerOutputStream content = new DerOutputStream();
        for (DerValue value : values) {
            value.encode(content);
        }
        write(DerValue.tag_Sequence, content);
    }
}
