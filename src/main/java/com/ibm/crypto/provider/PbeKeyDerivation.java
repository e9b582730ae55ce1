/*
 * Derives key or IV bytes from a password, salt and iteration count with an iterated hash. A
 * diversifier block D is filled with the ID byte, and S_P holds salt and password bytes, each
 * repeated to a multiple of 64. Each output block hashes D and S_P, rehashes count-1 times and
 * copies the result out; before the next block, every 64-byte chunk of S_P has the expanded hash
 * plus one added to it. roundUp, fillRepeated and charsToBytes size and fill these buffers.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

/**
 * The PbeKeyDerivation class derives keys and IVs from a password, a salt
 * and an iteration count for use by PBE ciphers.
 */

class PbeKeyDerivation {

    /**
     * name is decoded table entry 0, and strings holds the other fourteen, so strings[k] is entry
     * k+1.
     */
    static final String name;

	//Constants for deriving keys
	final static byte keyIdByte = (byte) 1;
	/**
	 * These ID bytes fill block D; deriveKey accepts them and also 3.
	 */
	final static byte ivIdByte = (byte) 2;

	private static final String[] strings;

	static {
		// Decode the string table; the first entry becomes name.
		String[] s = new String[15];
		for (int j = 0; j < s.length; j++) {
			char[] c = new String[] {"", "bjN\177}", "", "", "", "", "bjNc", "", "", "", "", "bjN", "x`B\030\017t", "", ""}[j].toCharArray();
			for (int m = 0; m < c.length; m++) {
				int x;
				switch (m % 5) {
				case 0:
					x = 49;
					break;
				case 1:
					x = 34;
					break;
				case 2:
					x = 15;
					break;
				case 3:
					x = 82;
					break;
				default:
					x = 76;
					break;
				}
				c[m] = (char) (c[m] ^ x);
			}
			s[j] = new String(c).intern();
		}
		name = s[0];
		strings = Arrays.copyOfRange(s, 1, s.length);
    }

	protected static byte[] deriveKey(byte idByte,
									  String algo,
									  char[] passwd,
									  byte[] salt,
									  int count,
									  int requestedKeySize)
		throws NoSuchAlgorithmException
	{

        //Initial checks
        int macSize, hashSize;
		try {
			if(idByte != keyIdByte && idByte != ivIdByte && idByte != 3)
				throw new IllegalArgumentException(strings[9] + idByte + strings[6]);
			if (algo == null || algo.length() == 0)
				throw new IllegalArgumentException (strings[2]);
			if (count <= 0)
				throw new IllegalArgumentException (strings[4]);
			if (requestedKeySize <= 0)
				throw new IllegalArgumentException (strings[8]);

            // Three digest names give a 20-byte hash and two give a 16-byte one, and all of them
            // use a 64-byte block (macSize).
            if (algo.equalsIgnoreCase(strings[10]) ||
				algo.equalsIgnoreCase(strings[0]) ||
				algo.equalsIgnoreCase(strings[5])){
                hashSize = 20;
                macSize = 64;
            } else if (algo.equalsIgnoreCase(strings[12]) ||
					   algo.equalsIgnoreCase(strings[3])){
                hashSize = 16;
                macSize = 64;
            } else {
				throw new IllegalArgumentException (strings[13]+algo+strings[1]);
			}

            byte[] key = null;
            MessageDigest hashGen;
            try {
                // The digest comes from a named provider; if that provider is missing, a
                // RuntimeException is thrown.
                hashGen = MessageDigest.getInstance(algo, strings[11]);
            } catch (NoSuchProviderException e) {
    			throw new RuntimeException(strings[7]);
    		}

            // This is a ceiling division: 24 requested bytes with a 20-byte hash gives
            // roundUp(24,20)=40 and 40/20=2 rounds.
            int numDigests = roundUp(requestedKeySize, hashSize) /
				hashSize;

            byte[] D = new byte[macSize];
            // An 8-byte salt pads to 64 and an empty salt to 0; a null or empty password gives 0
            // bytes and so dLen 0.
            int sLen = roundUp(salt.length, macSize);
            byte[] passwdBytes = charsToBytes(passwd);
            int dLen = roundUp(passwdBytes.length, macSize);

            byte[] S_P = new byte[sLen + dLen];
            key = new byte[requestedKeySize];

            Arrays.fill(D, idByte);
            fillRepeated(salt, S_P, 0, sLen);
            fillRepeated(passwdBytes, S_P, sLen, dLen);

            //Derive key
            byte[] B = new byte[macSize];
            byte[] tmp = new byte[macSize];
            for(int i = 0; i < numDigests; i++){
                hashGen.update( D );
                hashGen.update( S_P );
                byte[] Ai = hashGen.digest();  //init A1

                // Runs count-1 further rehashes, so count 1 uses the first digest alone.
                for(int j = 1; j < count; j++){ //Ai
                    Ai = hashGen.digest(Ai);
				}

				// requestedKeySize drops by hashSize each round, so every round copies a full hash
				// except the last; for 24 bytes, round one copies 20 and round two copies 4 at
				// offset 20.
				System.arraycopy(Ai, 0, key, i * hashSize,
								 Math.min(requestedKeySize, hashSize));

				// The password bytes are zeroed before returning, and the buffer is not updated
				// after the final block.
				if(i+1 == numDigests) { // last round
					Arrays.fill(passwdBytes, (byte)0); //Cleanup the password
					return key;
				}
				// B is Ai repeated to fill 64 bytes.
				fillRepeated(Ai, B, 0, B.length);

                //cont. generating and copying to S_P
                BigInteger bigB = new BigInteger(1, B);
                bigB = bigB.add(BigInteger.ONE);
                int z = 0;
                // Each 64-byte chunk becomes (chunk + B + 1) mod 2^512. toByteArray can give 65
                // bytes (a sign byte or a carry), and keeping the last 64 drops it, while shorter
                // results are left-padded with zeros.
                for(z = 0; z < S_P.length; z += macSize){

                    if (tmp.length != macSize)
                        tmp = new byte[macSize];
                    System.arraycopy(S_P, z, tmp, 0, macSize);
                    BigInteger tmpBigI = new BigInteger(1, tmp);
                    BigInteger bignum = tmpBigI.add(bigB);
                    byte[] bignumBytes = bignum.toByteArray();
                    // chop off the sign byte
                    int diff = bignumBytes.length - macSize;
                    if (diff >= 0){
                         System.arraycopy(bignumBytes, diff, S_P, z, macSize);
                    } else if(diff < 0){
                        int leadingZerroBytes = (-1 * diff);
                        java.util.Arrays.fill(S_P,z,z+leadingZerroBytes,(byte)0);
                        System.arraycopy(bignumBytes,0,S_P,z+leadingZerroBytes,
										 bignumBytes.length);
                    }
                }
                // key bytes still to be filled
                requestedKeySize -= hashSize;
            }
        } catch (NoSuchAlgorithmException e){
            throw e;
        }
        // This is not reached: requestedKeySize > 0 makes numDigests at least 1, and the last
        // round returns.
        return null; //we should never get here
    }

    /**
	 * Round the base integer up by the padding size.
	 */
    private static int roundUp(int base, int padding) {
        // For example, base 24 and padding 20: padding becomes 19, then (24+19)/20*20 = 40; base 0
        // gives 0.
        padding--;
        return (base + padding) / (padding + 1) * (padding + 1);
    }

    /**
	 * Fill the array dest with the array src.
	 */
	private static void fillRepeated(byte[] src, byte[] dest,
									 int start, int len){
        // Copies whole copies of src, then a partial tail of len-j bytes. With src 8 and len 20,
        // copies go to 0 and 8 and 4 bytes go to 16. With an empty src, cpyLen stays 0, and
        // callers then pass len 0.
        int cpyLen = 0;
        if (src.length > 0){
            cpyLen = len / src.length;
        }
        int i = 0;
        int j = 0;
        for(i = 0 ; i < cpyLen; i++, j += src.length){
            System.arraycopy(src, 0, dest, j+start, src.length);
        }
		System.arraycopy(src, 0, dest, j+start, len-j);

	}// fillRepeated

	/**
	 * Convert the chars from the char array to big-endian bytes,
	 * followed by two zero bytes.
	 */
	private static byte[] charsToBytes(char[] chars)
		throws NullPointerException, IllegalArgumentException
	{

		// A null password yields this empty array, and so does an empty one, since bytes is only
		// reallocated for nonempty input.
		byte[] bytes = new byte[0];

		try {
			if (chars == null) {
				return bytes;
			}

			// For example, "ab" gives 6 bytes: 00 61 00 62 followed by the two zero bytes left
			// from allocation.
			if (chars.length > 0) {
				//size of array is (length of chars + 1 for null) * 2
				bytes = new byte[(chars.length+1) * 2];
			}

			int j = 0;
			try {
				for (int i=0; i < chars.length; i++) {
					bytes[j++] = (byte)((chars[i] >>> 8) & 0xFF);
					bytes[j++] = (byte)((chars[i] >>> 0) & 0xFF);
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}

		return bytes;

	}// charsToBytes
}
