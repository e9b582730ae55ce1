package com.ibm.crypto.provider;

import java.security.DigestException;
import java.security.MessageDigestSpi;

public final class SHA extends MessageDigestSpi implements Cloneable {
    /**
     * This is the number of bytes this message digest implementation produces.
     * In other words, what is the proper size of a buffer provided to 
     * engineDigest(byte[], int, int).
     */
    private final static int digestLength = 20;
    
    /**
     * This is the number of bytes per message block.
     */
    private final static int blockLength = 64;
    
    /**
     * The digest state. The size is defined by the algorithm.
     */
    private int[] digestState = new int[5];
    
    /**
     * The buffer used for partial blocks on update calls.
     */
    private byte[] buffer;
    
    /**
     * This is a buffer needed for the processBlocks(...) function. It is put
     * out here as a field to avoid extra object creation.
     */
    private int[] words = new int[80];
    
    /**
     * The location of the next byte to be stored into the block buffer.
     */
    private int bufferOffset;
    
    /**
     * The bytes remaining (of blockLength) left in the block buffer.  This
     * value is the same as blockLength - bufferOffset but is kept separately.
     */
    private int bufferRemaining;
    
    /**
     * Keeps track of the number of bytes processed.
     */
    private long byteCount;
    
    // Exception messages, decoded once when the class is loaded
    private static final String[] encodedStrings;
    
    static {
        String[] encoded = { "", "" };
        encodedStrings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 5) {
                    case 0:
                        key = 87;
                        break;
                    case 1:
                        key = 65;
                        break;
                    case 2:
                        key = 67;
                        break;
                    case 3:
                        key = 121;
                        break;
                    default:
                        key = 4;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            encodedStrings[n] = new String(chars).intern();
        }
    }
    
    public SHA() {
        init();
    }
    
    private SHA(SHA sha) {
        this();
        
        // Clone the internal state
        digestState = sha.digestState.clone();
        buffer = sha.buffer.clone();
        bufferOffset = sha.bufferOffset;
        bufferRemaining = sha.bufferRemaining;
    }
    
    public void init() {
        // Set the initial hash values
        digestState[0] = 0x67452301;
        digestState[1] = 0xefcdab89;
        digestState[2] = 0x98badcfe;
        digestState[3] = 0x10325476;
        digestState[4] = 0xc3d2e1f0;
        byteCount = 0;
        
        // Reset the buffer
        buffer = new byte[blockLength];
        bufferOffset = 0;
        bufferRemaining = blockLength;
    }
    
    @Override
    protected void engineReset() {
        init();
    }
    
    @Override
    protected int engineGetDigestLength() {
        return digestLength;
    }
    
    @Override
    protected synchronized void engineUpdate(byte input) {
        byte[] tmp = new byte[1];
        tmp[0] = input;
        engineUpdate(tmp, 0, 1);
    }
    
    @Override
    protected synchronized void engineUpdate(byte[] input, int offset, int len) {
        int bytesProcessed = 0;
        
        // Set bufferRemaining to the empty part of the block
        bufferRemaining = blockLength - bufferOffset;
        
        // Continue until all the bytes have been processed
        while (bytesProcessed < len) {
            if (bufferRemaining <= len - bytesProcessed) {
                // Take enough bytes to fill the block out
                System.arraycopy(input, bytesProcessed + offset,
                        buffer, bufferOffset, bufferRemaining);
                
                // Process the buffer
                processBlocks(buffer, 0, buffer.length, null, 0);
                
                // Decrease len by the amount processed, set buffer offset
                bytesProcessed += bufferRemaining;
                bufferOffset = 0;
                bufferRemaining = blockLength;
            } else {
                // Copy all extra bytes over to the block
                System.arraycopy(input, bytesProcessed + offset,
                        buffer, bufferOffset, len - bytesProcessed);
                
                // Update the bufferOffset and bufferRemaining
                bufferOffset += len - bytesProcessed;
                bufferRemaining = blockLength - bufferOffset;
                
                // Set bytesProcessed to len so we end the while loop
                bytesProcessed = len;
            }
        }
    }
    
    @Override
    protected byte[] engineDigest() {
        byte[] digest = new byte[digestLength];
        
        // Process the last bytes contained in the block
        processBlocks(buffer, 0, bufferOffset, digest, 0);
        
        // Reset the buffer
        init();
        
        // Return the digest
        return digest;
    }
    
    @Override
    protected int engineDigest(byte[] buf, int offset, int len)
    throws DigestException {
        byte[] digest = new byte[digestLength];
        
        try {
            if (len < digestLength) {
                throw new DigestException(encodedStrings[0]);
            }
            
            processBlocks(buffer, 0, bufferOffset, digest, 0);
        } catch (DigestException de) {
            throw de;
        }
        
        try {
            if (buf.length - offset < digestLength) {
                throw new DigestException(encodedStrings[1]);
            }
        } catch (DigestException de) {
            throw de;
        }
        
        System.arraycopy(digest, 0, buf, offset, digestLength);
        
        init();
        
        return digestLength;
    }
    
    @Override
    public Object clone() {
        SHA sha = null;
        
        try {
            sha = (SHA)super.clone();
            sha.digestState = digestState.clone();
            sha.buffer = buffer.clone();
            sha.bufferOffset = bufferOffset;
            sha.bufferRemaining = bufferRemaining;
            // The clone gets its own word buffer.
            sha.words = new int[80];
        } catch (CloneNotSupportedException cns) { }
        
        return sha;
    }
    
    void processBlocks(byte[] input, int offset, int len, byte[] digest, int digestOffset) {
        int A, B, C, D, E;
        A = digestState[0];
        B = digestState[1];
        C = digestState[2];
        D = digestState[3];
        E = digestState[4];
        
        // Variables
        int i, tmp;
        
        int numBytesMod4 = 0;
        
        int numWords = len / 4;
        boolean lastWrite = false;
        boolean padded = false;
        
        while (!lastWrite) {
            // Get blocks in words
            i = 0;
            while (i < 16 && numWords > 0) {
                words[i++] =
                    ((input[offset + 3]) & 0xff) |
                    ((input[offset + 2]) & 0xff) << 8 |
                    ((input[offset + 1]) & 0xff) << 16 |
                    ((input[offset]) & 0xff) << 24;
                numWords--;
                offset+=4;
            }
            
            if (i < 16) {
                // If there's nothing else to add
                if (digest == null) {
                    break;
                }
                
                // If we haven't put on the padding bit yet
                if (padded == false) {
                    // Put on the remainder, and pad
                    numBytesMod4 = len % 4;
                    
                    // Put the first bit in
                    words[i++] = (numBytesMod4 != 0) ?
                        (int)(bytesToLong(input, offset, numBytesMod4)
                            << ((4-numBytesMod4)*8)
                            | (1 << (31-numBytesMod4*8))) :
                        (1 << 31);
                    
                    // Clear words if needed
                    if (i == 15) words[15] = 0;
                    
                    padded = true;
                }
                
                // If we have enough room, put on size
                if (i <= 14) {
                    // Pad it with 0s
                    while (i < 14) words[i++] = 0;
                    
                    if (digestState != null) {
                        byteCount += len;
                    }
                    
                    // Store the message length in bits
                    words[14] = (int)(byteCount >>> 29);
                    words[15] = (int)(byteCount << 3);
                    
                    // Mark that we're done
                    lastWrite = true;
                }
                
                // Set i to 16 since we filled it in
                i = 16;
            }
            
            // Finish the process of getting the 32 bit words
            do {
                // rotate left
                tmp = words[i-3] ^ words[i-8] ^ words[i-14] ^ words[i-16];
                words[i] = tmp << 1 | tmp >>> 31; // equivalent to Integer.rotateLeft(tmp, 1)
            } while (++i < 80);
            
            // Process the blocks
            int AA, BB, CC, DD, EE;
            
            AA = A;
            BB = B;
            CC = C;
            DD = D;
            EE = E;
            
            i = 0;
            do {
                // (A << 5 | A >>> 27) rotates A left by 5.
                tmp = (A << 5 | A >>> 27) + (B & C | ~B & D) + E + words[i] + 0x5a827999;
                E = D;
                D = C;
                C = B << 30 | B >>> 2;
                B = A;
                A = tmp;
            } while (++i < 20);
            
            do {
                tmp = (A << 5 | A >>> 27) + (B ^ C ^ D) + E + words[i] + 0x6ed9eba1;
                E = D;
                D = C;
                C = B << 30 | B >>> 2;
                B = A;
                A = tmp;
            } while (++i < 40);
            
            do {
                tmp = (A << 5 | A >>> 27) + ((B & C) | (B & D) | (C & D)) + E + words[i] + 0x8f1bbcdc;
                E = D;
                D = C;
                C = B << 30 | B >>> 2;
                B = A;
                A = tmp;
            } while (++i < 60);
            
            do {
                tmp = (A << 5 | A >>> 27) + (B ^ C ^ D) + E + words[i] + 0xca62c1d6;
                E = D;
                D = C;
                C = B << 30 | B >>> 2;
                B = A;
                A = tmp;
            } while (++i < 80);
            
            // Finish the process
            A += AA;
            B += BB;
            C += CC;
            D += DD;
            E += EE;
        }
        
        if (digest == null) {
            digestState[0] = A;
            digestState[1] = B;
            digestState[2] = C;
            digestState[3] = D;
            digestState[4] = E;
            byteCount += len;
        } else {
            writeInt(A, digest, digestOffset, 4);
            writeInt(B, digest, digestOffset + 4, 4);
            writeInt(C, digest, digestOffset + 8, 4);
            writeInt(D, digest, digestOffset + 12, 4);
            writeInt(E, digest, digestOffset + 16, 4);
        }
    }
    
    // Reads numBytes bytes, big-endian, into a long.
    static long bytesToLong(byte[] b, int offset, int numBytes) {
        long result = 0;
        
        do {
            // Get the first byte
            result |= ((long)(b[offset++] & 0xFF)) << (--numBytes*8);
        } while (numBytes > 0);
        
        return result;
    }
    
    static void writeInt(int val, byte[] b, int offset, int numBytes) {
        do {
            b[offset++] = (byte)(val >>> (--numBytes*8));
        } while (numBytes > 0);
    }
    
    static void writeLong(long val, byte[] b, int offset, int numBytes) {
        do {
            b[offset++] = (byte)(val >>> (--numBytes*8));
        } while (numBytes > 0);
    }
}
