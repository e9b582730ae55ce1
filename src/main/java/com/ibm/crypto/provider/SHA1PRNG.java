/*
 * Produces pseudo-random bytes by hashing an 85-byte state with the digest held in sha1 and
 * handing out 20 bytes of each hash. The state holds an output position, the last hash output, a
 * 20-byte mixing area, a byte counter, a mixing step, a reseed interval in seconds and a
 * next-reseed time. Entropy enters either as seeds XORed into the mixing area by mixSeed or, when
 * no seed was given, as clock-jitter bytes from generateByte, folded in by mixEntropy before first
 * use and later by generateBytes. Output requests all end in generateBytes, which is synchronized.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.util.Random;

public final class SHA1PRNG extends SecureRandomSpi implements Serializable {
   static final long serialVersionUID = -3888978670357092251L;
   /**
    * Transient, so readObject must create it again after deserialization.
    */
   private transient MessageDigest sha1;
   private SecureRandom seedGenerator;
   private BigInteger P64;
   
   /**
    * Histogram of sample values, indexed by value modulo 16, from which generateByte estimates
    * entropy.
    */
   private int[] syms = new int[16];

   /**
    * Two 4-bit timing samples per byte; the whole buffer is read as an unsigned integer and
    * squared mod P64 into accu.
    */
   private byte[] sbuf = new byte[256];
   private byte[] rngTestBuf = null;
   /**
    * Up to 64 bits of gathered entropy, consumed low byte first; bits says how many remain.
    */
   private long accu = 0;
   private boolean firstTrng = true;
   private boolean extSeeded = false;
   private long rngTest = 0;
   private int bits = 0;
   /**
    * Samples to take before the next entropy estimate; generateByte adjusts it after each
    * estimate.
    */
   private int nsam = 64;

   /**
    * Constructs a SHA1PRNG instance.
    */
   public SHA1PRNG() {
      initialize(null);
   }

   public SHA1PRNG(byte[] pEntropyStr) {
      initialize(pEntropyStr);
   }

   private void initialize(byte[] pEntropyStr) {

      /*
       * Instantiate the message digest.
       */
      try {
         sha1 = java.security.MessageDigest.getInstance(encodedStrings[8],
               encodedStrings[9]);
      } catch (NoSuchAlgorithmException nsae) {
         throw new InternalError(encodedStrings[11]);
      } catch (NoSuchProviderException nspe) {
         throw new InternalError(encodedStrings[10]);
      }

      /*
       * P64 = 2^64 + 13, the modulus for the squared entropy samples.
       */

      byte[] tmpBuf = new byte[9];
      tmpBuf[0] = 1;
      tmpBuf[8] = 13;
      P64 = new BigInteger(1, tmpBuf);

      // state[49..52] holds the step k and state[53..56] the reseed interval in seconds used by
      // generateBytes and mixEntropy.
      intToBytes(128, state, 49);
      intToBytes(30, state, 53);

      if (pEntropyStr != null)
         engineSetSeed(pEntropyStr);
   }

   public boolean isFipsApproved() {
       return true;
   }

   /**
    * Supplies seed bytes to the PRNG; redirected to mixSeed.
    * @param pSeed the seed.
    */
   @Override
   synchronized public void engineSetSeed(byte[] pSeed) {
      mixSeed(pSeed);
   }

   /**
    * Supply seed bytes to the PRNG.
    */
   protected synchronized void mixSeed(byte[] pSeed) {
      int i;

      if (pSeed == null)
         return;
      i = 0;
      int rem = pSeed.length;
      // Seeds over 40 bytes are first hashed to 20 bytes, stored at state[65..84] and mixed from
      // there with i = 65.
      if (rem > 40) {
         // The input seed is longer than the mixing area: reduce
         // using SHA1
         MessageDigest sha;
         try {
            sha = MessageDigest.getInstance(encodedStrings[7],
                  encodedStrings[4]);
         } catch (NoSuchAlgorithmException nsae) {
            throw new InternalError(encodedStrings[5]);
         } catch (NoSuchProviderException nspe) {
            throw new InternalError(encodedStrings[6]);
         }
         byte[] digest = new byte[20];

         sha.update(pSeed);
         digest = sha.digest();
         rem = 20;
         // The digest is stored in the state and mixed from there
         pSeed = state;
         i = 65;
         System.arraycopy(digest, 0, state, 65, rem);
      }
      // Seed byte n lands at slot 25 + n % 20, so in a 30-byte seed bytes 20..29 fold onto the
      // same slots as bytes 0..9.
      while (--rem >= 0) {
         // XOR the seed bytes into the 20-byte mixing area at offset 25
         state[25 + (rem % 20)] ^= pSeed[i + rem];
      }
      // 25 marks the output position as used up
      if (state[0] == 0x0)
         state[0] = 25;

      // Once set, generateBytes no longer mixes in clock entropy.
      extSeeded = true;
   }

   /**
    * Get some number of raw bytes from the RNG.
    * @param pBytes the buffer to put the bytes in.
    */
   @Override
   synchronized public void engineNextBytes(byte[] pBytes) {
      fillBytes(pBytes);
   }

   /**
    * Get some number of raw bytes from the RNG.
    * @param pBytes the buffer to put the bytes in.
    */
   protected synchronized void fillBytes(byte[] pBytes) {
      generateBytes(pBytes, 0, pBytes.length);
   }

   /**
    * Get some number of raw bytes from the RNG.
    * @param pNumBytes the number of bytes.
    */
   @Override
   public byte[] engineGenerateSeed(int pNumBytes) {
      // Seed bytes come from the same generator and state as engineNextBytes output.
      return generateSeedBytes(pNumBytes);
   }

   /**
    * Get some number of raw bytes from the RNG.
    * @param pNumBytes the number of bytes.
    */
   protected byte[] generateSeedBytes(int pNumBytes) {
      byte[] b = new byte[pNumBytes];
      generateBytes(b, 0, b.length);
      return b;
   }

   /**
    * Returns the next byte of gathered entropy, collecting a new 64-bit
    * sample when none is left.
    * 
    * @return the next entropy byte.
    */
   private int generateByte() {
      int tay;
      // Collects a fresh 64-bit sample only when the previous one is used up; each call returns
      // its next 8 bits.
      while (bits == 0) {
         accu = 0;
         tay = 0;
         do {
            syms[tay] = 0;
         } while (++tay < 16);
         tay = sbuf.length - 1;
         int alt = 0;
         int one_or_3 = 0;
         int eot = 0;
         int last1 = 0;
         while (true) {
            long t;
            int tail;
            // tail counts busy-wait spins until the millisecond clock ticks; a zero count is
            // retried.
            do {
               t = System.currentTimeMillis();
               tail = 0;
               while (System.currentTimeMillis() == t)
                  tail++;
            } while (tail == 0);
            // Shifts the new low nibble in; tay only moves down on every second sample, so each
            // byte gets two nibbles.
            sbuf[tay] = (byte) ((sbuf[tay] << 4) | (tail % 16));
            tay -= alt;
            alt ^= 1;
            // A tail differing by exactly one from last1 keeps last1, so neighbouring counts fall
            // into the same histogram slot.
            if ((last1 - tail) * (last1 - tail) != 1)
               last1 = tail;
            // one_or_3 is zero only for the first sample after a reset, so that sample is not
            // counted.
            syms[last1 % 16] += one_or_3;
            one_or_3 |= 1;
            // After 512 samples all of sbuf is fresh: its square mod P64 is XORed into accu and
            // filling restarts at the end.
            if (tay < 0) {
               BigInteger sqp = new BigInteger(1, sbuf);
               accu ^= sqp.multiply(sqp).remainder(P64).longValue();
               tay += sbuf.length;
               one_or_3 = 0;
            }
            eot++;
            if (eot >= nsam) {
               // Estimate the entropy of the collected symbols
               int entrop = 0, templog = 0;
               int logEot = approxLog(eot);
               int k = 0;
               do {
                  templog = syms[k];
                  // With logEot about 1000 * log2(eot), entrop approximates 1000 times the total
                  // bits of the sample histogram.
                  entrop += templog * (logEot - approxLog(templog));
               } while (++k < 16);
               // Samples needed for 96 bits; for eot = 64 and entrop = 128000 this gives 48, which
               // is at most eot, so the sample is accepted.
               nsam = ((96000 * eot) / entrop);
               if (nsam <= eot) {
                  BigInteger x = new BigInteger(1, sbuf);
                  accu ^= x.multiply(x).remainder(P64).longValue() ^ t;
                  bits = 64;
                  // The first TRNG output is discarded.
                  if (firstTrng == true) {
                     accu = 0;
                     bits = 0;
                     firstTrng = false;
                  }
                  break;
               }
               // Otherwise more samples are asked for: three more if entropy exceeded one millibit
               // per sample, else 32 beyond the current count.
               nsam = (entrop > eot) ? nsam + 3 : eot + 32;
               one_or_3 = 0;
            }
         }
      }
      tay = (int) ((accu) & 255);
      accu >>>= 8;
      bits -= 8;
      return tay;
   }

   // mixing tool
   private void mixEntropy(byte[] in, int idx, int len) {
      int i = 0;
      byte[] orst = state;
      for (i = len; --i >= 0;) {
         // XORs len fresh entropy bytes into the mixing area, slot 25 + i % 20, then schedules the
         // next reseed at interval * 1000 ms from now.
         orst[25 + (i % 20)] ^= generateByte();
      }
      long t = (long) bytesToInt(orst, 53) * 1000 + System.currentTimeMillis();
      intToBytes((int) (t >>> 32), orst, 57);
      intToBytes((int) t, orst, 61);
      if (orst[0] == 0)
         orst[0] = 25;
      state = orst;
   }

   // generate a block of random bytes and copys them into
   // the passed byte[]
   private synchronized void generateBytes(byte[] out, int idx, int len) {
      int tay;
      int i, j, k;
      byte[] orst = state;
      byte[] temp = new byte[45];
      // start over from a fresh state once the counter left its range
      if (resetState == true) {
         // Replacement state is zero except the interval field; its step field is zero, so the
         // periodic entropy branch below is skipped.
         state = new byte[] { 
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x1E, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

         resetState = false;
      }

      // A zero position means the state was never mixed; mixEntropy fills it and sets the position
      // to 25.
      for (; (tay = orst[0]) == 0; orst = state)
         mixEntropy(null, 0, 20);//initial mixing

      while (--len >= 0) {
         // Position 25 means all 20 output bytes of the last hash are used; a new hash is then
         // made.
         while (tay == 25 || rngTestBuf == null) {
            k = bytesToInt(orst, 49);
            if (k > 0 && extSeeded != true) {
               // Rebuilds the next-reseed time; the low half is masked so its sign does not leak
               // into the high half.
               long t = ((long) bytesToInt(orst, 57) << 32) + (bytesToInt(orst, 61) & 0xffffffffL);
               j = (i = bytesToInt(orst, 45)) + 20;
               // When the counter wraps, it restarts at 0 with end 20.
               if (j < i) {
                  i = 0;
                  j = i + 20;
               }
               intToBytes(j, orst, 45);
               // Rounds i up to the next multiple of k; with k = 128, i = 120 becomes 128, below j
               // = 140, so one entropy byte goes in at slot 26.
               i += k - i % k;
               while (i < j) {
                
                  if (i > 1503238548 || i < -1503238548) {
                     resetState = true;
                  }
                  synchronized (sbuf) {
                     // Mixes only when buffered entropy bits remain or the reseed time has passed,
                     // so the clock is not sampled on every block.
                     if (bits > 0 || System.currentTimeMillis() >= t) {
                        orst[25 + (i / k % 20)] ^= generateByte();
                        t = (long) bytesToInt(orst, 53) * 1000 + System.currentTimeMillis();
                        intToBytes((int) (t >>> 32), orst, 57);
                        intToBytes((int) t, orst, 61);
                     }
                     i += k;
                  }
               }
            }
            // Hashes state[5..49], the last output, the mixing area and the counter, and stores
            // the 20-byte result as the new output block.
            System.arraycopy(orst, 5, temp, 0, 45);
            sha1.update(temp, 0, temp.length);
            System.arraycopy(sha1.digest(), 0, orst, 5, 20);
            // rngTestBuf is null only before the first hash; setting tay to 25 then discards that
            // block and hashes again.
            if (rngTestBuf != null) {
               tay = 5;
            } else {
               rngTestBuf = new byte[20];
               tay = 25;
            }
         }
         out[idx++] = orst[tay++];
      }
      // Saves the position so the next call continues inside the current block.
      orst[0] = (byte) tay;
   }

   private void readObject(ObjectInputStream s)
   throws IOException, ClassNotFoundException {
      s.defaultReadObject();
      try {
         // Restores the transient digest after the other fields are read.
         sha1 = MessageDigest.getInstance(encodedStrings[2],
               encodedStrings[3]);
      } catch (NoSuchAlgorithmException nsae) {
         throw new InternalError(encodedStrings[0]);
      } catch (NoSuchProviderException nspe) {
         throw new InternalError(encodedStrings[1]);
      }

   }

   // Returns an approximation of 1000 * log2(number).
   private static final int approxLog(int number) {
      int result, base;
      if (number == 0)
         return 0;
      // Scales number into [64, 128) while counting the exponent; for 3 the exponent is 1 and base
      // 96 gives logtab[32] = 585, so 1585.
      result = 6;
      base = number;
      while (base < 64) {
         base <<= 1;
         --result;
      }
      while (base >= 128) {
         base >>= 1;
         ++result;
      }
      return 1000 * result + logtab[base & 63];
   }

   static final int bytesToInt(byte[] b, int offset) {
      int a;

      // Big-endian read of the 4 bytes at the offset

      a = (b[offset++] << 24);
      // The first byte needs no mask because the 24-bit shift pushes its sign bits out.
      a |= ((b[offset++] & 0xFF) << 16);
      a |= ((b[offset++] & 0xFF) << 8);
      a |= (b[offset] & 0xFF);

      return a;
   }

   static final void intToBytes(int val, byte[] buffer, int offset) {

      buffer[offset++] = (byte) (val >>> 24);//>>> used to shift zero into leftmost bits 
      buffer[offset++] = (byte) (val >>> 16);
      buffer[offset++] = (byte) (val >>> 8);
      buffer[offset] = (byte) val;

   }

   private static final short logtab[] = {
      0, 22, 44, 66, 87, 109, 129, 150,
      170, 190, 209, 229, 248, 267, 285, 304,
      322, 340, 358, 375, 392, 409, 426, 443,
      459, 476, 492, 508, 524, 539, 555, 570,
      585, 600, 615, 629, 644, 658, 672, 687,
      700, 714, 728, 741, 755, 768, 781, 794,
      807, 820, 833, 845, 858, 870, 883, 895,
      907, 919, 931, 943, 954, 966, 977, 989 };
   /**
    * Laid out as position at 0, output 5..24, mixing area 25..44, counter 45, step 49, interval
    * 53, next reseed time 57..64, seed digest 65..84.
    */
   byte[] state = new byte[85];
   /**
    * Set by generateBytes when the counter passes its limit; the next call then starts from a zero
    * state.
    */
   boolean resetState = false;
   private static transient Random random;

   // Messages and algorithm names, decoded once when the class is loaded
   private static final String[] encodedStrings;

   static {
      String[] encoded = { "", "", "Ji\035", "Pc\021{H\134", "Pc\021{H\134", "", "", "Ji\035", "Ji\035", "Pc\021{H\134", "", "" };
      encodedStrings = new String[encoded.length];
      for (int n = 0; n < encoded.length; n++) {
         char[] chars = encoded[n].toCharArray();
         // Each character is XORed with one of five keys chosen by its position modulo 5.
         for (int k = 0; k < chars.length; k++) {
            int key;
            switch (k % 5) {
               case 0:
                  key = 25;
                  break;
               case 1:
                  key = 33;
                  break;
               case 2:
                  key = 92;
                  break;
               case 3:
                  key = 49;
                  break;
               default:
                  key = 11;
                  break;
            }
            chars[k] = (char) (chars[k] ^ key);
         }
         encodedStrings[n] = new String(chars).intern();
      }
   }
}
