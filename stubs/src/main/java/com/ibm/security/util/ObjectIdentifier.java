/*
 * Stand-in for the outside class com.ibm.security.util.ObjectIdentifier, which no registry
 * serves: an ASN.1 object identifier, written from what this provider's files call.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ObjectIdentifier {

    private final int[] components;

    public ObjectIdentifier(String dotted) throws IOException {
        String[] parts = dotted.split("\\.");
        if (parts.length < 2) {
            throw new IOException("object identifier needs two components: " + dotted);
        }
        components = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                components[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            throw new IOException("bad object identifier: " + dotted);
        }
    }

    public ObjectIdentifier(int[] components) {
        if (components.length < 2) {
            throw new IllegalArgumentException("object identifier needs two components");
        }
        this.components = components.clone();
    }

    ObjectIdentifier(byte[] content) throws IOException {
        List<Integer> list = new ArrayList<>();
        long value = 0;
        for (int i = 0; i < content.length; i++) {
            value = (value << 7) | (content[i] & 0x7f);
            if ((content[i] & 0x80) == 0) {
                if (list.isEmpty()) {
                    int first = (int) Math.min(value / 40, 2);
                    list.add(first);
                    list.add((int) (value - 40L * first));
                } else {
                    list.add((int) value);
                }
                value = 0;
            } else if (i == content.length - 1) {
                throw new IOException("truncated object identifier");
            }
        }
        if (list.isEmpty()) {
            throw new IOException("empty object identifier");
        }
        components = list.stream().mapToInt(Integer::intValue).toArray();
    }

    byte[] encodeContent() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeBase128(out, 40L * components[0] + components[1]);
        for (int i = 2; i < components.length; i++) {
            writeBase128(out, components[i]);
        }
        return out.toByteArray();
    }

    private static void writeBase128(ByteArrayOutputStream out, long value) {
        int groups = 1;
        for (long v = value >>> 7; v != 0; v >>>= 7) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            int b = (int) ((value >>> (7 * i)) & 0x7f);
            out.write(i == 0 ? b : b | 0x80);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier
                && Arrays.equals(components, ((ObjectIdentifier) other).components);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(components);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(components[i]);
        }
        return sb.toString();
    }
}
