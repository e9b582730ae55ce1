/*
 * Stand-in for the outside class com.ibm.misc.HexDumpEncoder, which no registry serves:
 * renders bytes as a hex dump text, 16 bytes a line with their offset.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    public String encodeBuffer(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < buf.length; line += 16) {
            sb.append(String.format("%04X: ", line));
            for (int i = line; i < Math.min(line + 16, buf.length); i++) {
                sb.append(String.format("%02X ", buf[i] & 0xff));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
