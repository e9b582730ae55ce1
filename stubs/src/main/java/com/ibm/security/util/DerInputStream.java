/*
 * Stand-in for the outside class com.ibm.security.util.DerInputStream, which no registry
 * serves: reads DER values one after another from a buffer, written from what this
 * provider's files call.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class DerInputStream {

    private final ByteArrayInputStream in;

    public DerInputStream(byte[] data) {
        this.in = new ByteArrayInputStream(data);
    }

    public DerValue getDerValue() throws IOException {
        return new DerValue(in);
    }

    public BigInteger getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    public byte[] getBitString() throws IOException {
        return getDerValue().getBitString();
    }

    public ObjectIdentifier getOID() throws IOException {
        return getDerValue().getOID();
    }

    /** Reads a SEQUENCE and returns its elements; startLen is only a size hint. */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerValue seq = getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new IOException("DER SEQUENCE expected");
        }
        DerInputStream elements = seq.toDerInputStream();
        List<DerValue> list = new ArrayList<>(Math.max(startLen, 1));
        while (elements.available() > 0) {
            list.add(elements.getDerValue());
        }
        return list.toArray(new DerValue[0]);
    }

    public int available() {
        return in.available();
    }

    public void reset() {
        in.reset();
    }
}
