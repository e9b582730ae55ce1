/*
 * Serializes the certificates and keys of a RACF key ring into an in-memory keystore image and
 * serves that image as a read-only byte stream. The constructor creates a certificate factory,
 * then calls loadEntries, which reads the ring's records through getEntry and rebuilds each key
 * entry's chain. It then writes a magic number, a version, the entry count, each entry and a
 * password-keyed digest into a byte array. The read, available and close methods work only on that
 * array and advance a single cursor; mark and reset are not supported. A static initializer fills
 * the shared string table, the debug instance and the class name before any instance exists.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * An input stream that reads input from RACF keystore 
 * and parses into keystore data objects.
 */
public class RACFInputStream extends InputStream {
	
	/**
	 * Magic number that identifies a JCERACFKS keystore.
	 */
	private final static int JCERACFKS_MAGIC = 0xCECECACF;

	/**
	 * Version numbers.
	 */
	private final static int VERSION_2 = 0x02;

	/**
	 * Entries as returned by loadEntries, in the order they are serialized.
	 */
	Vector entries = null;
	/**
	 * Collects the serialized keystore; the constructor copies its contents into buffer once
	 * writing ends.
	 */
	ByteArrayOutputStream baos=null;
	/**
	 * Wraps baos, through a DigestOutputStream, so that every int, string and byte written is also
	 * fed to the integrity digest.
	 */
	DataOutputStream dataStream = null;
	/**
	 * Complete keystore image. It is non-null in every constructed instance, because the
	 * constructor throws when it was never filled.
	 */
	byte[] buffer = null;
	/**
	 * Offset of the next byte to return, from 0 up to buffer.length; at buffer.length every read
	 * reports end of stream.
	 */
	int current = 0;
	/**
	 * Created by the constructor with debugging switched on when tracing is active; loadEntries
	 * reads the ring through its own separate RACF instance.
	 */
	RACF racf = null;
	/**
	 * Set before loadEntries runs, because getEntry parses each ring certificate with it.
	 */
	CertificateFactory certFactory = null;

	/**
	 * Tracing runs only while this is non-null; the static initializer assigns it.
	 */
	private static Debug debug;

	private static String className;

   	/**
   	 * Filled by the static initializer; every message, algorithm name and provider name used in
   	 * this class is looked up here by index.
   	 */
   	private static final String[] strings = new String[147];

	public RACFInputStream(String owner, String ring, char[] password) 
         	throws IOException {
		if(debug != null) {
			// The password is replaced by a mask in the trace arguments, so it never reaches the
			// trace output.
			Object[] args = { owner, ring, (password == null) ? null : "********" };
			debug.entry(16384L, className, 
							strings[13], args);
		}

		char[] workingPassword = null;
		if (password == null) {
			// A null password is replaced by a fixed password from the string table, so
			// workingPassword is non-null from here on.
			workingPassword = strings[6].toCharArray();
		}
		else {
			// The password is cloned, so the caller's array is never used directly.
			workingPassword = password.clone();
		}
		String asciiOwner=null;
		// The owner ID is upper-cased before it is passed to the RACF lookup.
		if (owner != null)
			asciiOwner = owner.toUpperCase();

 		MessageDigest md=null;

		// With a null ring nothing is built, buffer stays null, and the check after this block
		// throws.
		if (ring != null) {
			baos = new ByteArrayOutputStream();
			// Create a MessageDigest used to check integrity.
			if (workingPassword != null) {
				try {
					// The digest is seeded with the password before any keystore byte is written,
					// so the final hash depends on both.
					md = createDigest(workingPassword);
				}
				catch (Exception e) {
					if(debug != null) {
						debug.exception(16384L, 
								className, strings[11], e
								);
					}
					throw new IOException(e.getMessage(), e);
				}
			}

			try {
				certFactory = CertificateFactory.getInstance(strings[5],strings[8]);
			}
			catch (Exception cfe) {
				if(debug != null) {
					debug.exception(16384L, 
								className, strings[4], cfe
								);
				}
				throw new IOException(cfe.getMessage(), cfe);
			}
			// Create a DataOutputStream that wraps the ByteArrayOutputStream.
			if (workingPassword != null) {
				// Writing through the DigestOutputStream makes the digest cover the magic number
				// and every byte that follows, up to the hash itself.
				dataStream = new DataOutputStream
				(new DigestOutputStream (baos, md));
			}
			else {
				dataStream = new DataOutputStream (baos);
			}

			// Create a RACF object and loadEntries
			try { 
				racf = new RACF(); 
			
				if(debug != null) 
					racf.setDebug(true);
			}
			catch (Exception re) {
				throw re;
			}
			// An exception from loadEntries propagates unchanged, so a single unusable ring entry
			// fails the whole construction.
			entries = loadEntries(asciiOwner,ring,workingPassword);		

			// Layout: magic int, version int, entry count int, then the entries in order, then the
			// digest.
			dataStream.writeInt(JCERACFKS_MAGIC);
			// Write the keystore version
			dataStream.writeInt(VERSION_2);

			// Write the number of entries
			dataStream.writeInt(entries.size());
         		try {
				Object obj;                 
				for (int i = 0; i < entries.size(); i++) {
					obj = entries.elementAt(i);
					if (obj instanceof HWKeyEntry) {
						HWKeyEntry hwe = (HWKeyEntry) obj;
						String alias = hwe.alias;
						String certOwner = hwe.certOwner;
				        	// Tag 1 marks a key entry: alias, owner, creation time in
				        	// milliseconds, encrypted key length and bytes, chain length, then
				        	// type, length and encoding for each certificate.
				        	dataStream.writeInt(1);             
						dataStream.writeUTF(alias);
						dataStream.writeUTF(certOwner);
						dataStream.writeLong(hwe.date.getTime());

						// Write the (encrypted) private key
						dataStream.writeInt(hwe.encToken.length);
						dataStream.write(hwe.encToken);
                    
						// Write the certificate chain
						int chainLen;
						// A null chain is written as length 0, and then no certificate follows.
						if (hwe.chain == null)
							chainLen = 0;
						else
							chainLen = hwe.chain.length;
						dataStream.writeInt(chainLen);
           
						for (int j = 0; j < chainLen; j++) {
			   				byte[] encoded = hwe.chain[j].getEncoded();
			   				dataStream.writeUTF(hwe.chain[j].getType());
			   				dataStream.writeInt(encoded.length);
			   				dataStream.write(encoded);
						}
					}
					else if (obj instanceof TrustedCertEntry) {
						TrustedCertEntry tce = (TrustedCertEntry) obj;
						String alias = tce.alias;
						String certOwner = tce.certOwner;
						// Tag 2 marks a trusted certificate entry: alias, owner, time, certificate
						// type, then encoding length and bytes.
						dataStream.writeInt(2);              
						dataStream.writeUTF(alias);
						dataStream.writeUTF(certOwner);
						dataStream.writeLong(tce.date.getTime());

						// Write the trusted certificate
						byte[] encoded = tce.cert.getEncoded();
						dataStream.writeUTF(tce.cert.getType());
						dataStream.writeInt(encoded.length);
						dataStream.write(encoded);
					}
				}

				// Write the keystore hash.
				if (workingPassword != null) {
					// digest() returns the hash of everything written so far. The hash bytes are
					// appended after it, so they are not part of what they cover.
					byte[] digest = md.digest();
					dataStream.write(digest);
				}
				dataStream.flush();
				// The image is copied out of baos here. Later reads use this copy only.
				buffer = baos.toByteArray();
			}
			catch (Exception re) {
				re.printStackTrace();
				if(debug != null) {
					debug.text(16384L, className,
							strings[3], strings[10] + re.toString() + strings[2]
							);
				}
				// A failure while serializing is printed, traced, and rethrown as an IOException
				// carrying the cause.
				throw new IOException(re.toString(), re);
			}
		}
		if(buffer == null) {
			if(debug != null)
				debug.text(16384L, className,
						strings[12], strings[9]
						);
			throw new IOException(strings[1]);
		}
		if(debug != null)
			debug.exit(16384L, className,
					strings[7]);
	}

	public int read(byte[] b) throws IOException {
		if (debug != null) {
			Object[] args = {b};
			debug.entry(16384L, className,
						strings[26], args);
		}
		// Reads into the whole array starting at offset 0.
		return read(b,0,b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (debug != null) {
			Object[] args = {b, new Integer(off), new Integer(len)};
			debug.entry(16384L, className,
							strings[15], args);
		}
		if ( b.length < len ) {
			return -1;
		}
		if ( current >= buffer.length ) {
			return -1;
		}
		// The copy is clipped to the bytes that remain. Example: with a buffer of 100 bytes,
		// current 90 and len 32, only 10 bytes are copied and current becomes 100, so the next
		// call returns -1.
		if ( len > buffer.length - current ) {
			// only copy what is left of the buffer
			len = buffer.length - current;
		}
		System.arraycopy( buffer,current,b,off,len );
		current += len;
		if (debug != null)
			debug.exit(16384L, className, 
					strings[14], len);
		return len;
	}

	public int read() throws IOException {
		if (debug != null)
			debug.entry(16384L, className,
					strings[28]);
		if ( buffer.length <= current ) {
			return -1;
		}
		int  val = 0 ;
		// Masking with 0xff maps a byte of -1 to 255, so -1 is returned only at end of stream.
		val = buffer[current] & 0xff;
		current += 1;
		if (debug != null) {
			debug.exit(16384L, className, 
						strings[27], val);
		}
		return val;
	}
	
	public int available() {
		// Gives the exact number of unread bytes, since the whole image is already in memory.
		return buffer.length - current;
	}

	public boolean markSupported() {
		return false;
	}

	public void close() throws IOException {
		// Only the collecting stream is closed. Because buffer is a separate copy, reads keep
		// working after close.
		baos.close();
	}
	public synchronized void mark(int readlimit) {
	}
	public synchronized void reset() throws IOException {
		// Reset always fails, because no mark position is ever recorded.
		throw new IOException(strings[0]);
	}

	/**
	 * Loads the entries of a RACF key ring and completes the certificate
	 * chains of its key entries.
	 */
	private Vector loadEntries(String userID, String keyRingName,char[] password)
		throws IOException {
		int temp;
		Vector tempEntries = new Vector();
		Vector chainedEntries = new Vector();

		if (debug != null) {
			Object[] args = {userID, keyRingName};
			debug.entry(16384L, className,
						strings[54], args);
		}

		// A separate RACF instance from the racf field; its hashtable maps each alias to a
		// RACFObject record.
		RACF raf = new RACF();

		try {
			temp = raf.getRecords(userID, strings[35], keyRingName);
		}
		catch (Exception re) {
			if(debug != null) {
				debug.exception(16384L, 
							className, strings[40], re);
			}
			throw new IOException(re.getMessage(), re);
		}
		// Records are examined only when getRecords returns 8 or less. Any larger value leaves
		// tempEntries empty, so an empty vector is returned.
		if (temp <= 8) {
			Hashtable racfHashtable = raf.getRACFHashtable();
			// Get all the aliases found
			Enumeration e = racfHashtable.keys();

			// read every entry of the key ring
			while (e.hasMoreElements()) {
				String alias = (String) e.nextElement();
				try {
					if(debug != null)
						debug.text(16384L, className,
								strings[52], strings[36] + alias
								);
				} catch (Exception re) {
					throw re;
				}
				// Read the entry; it is a key entry, a trusted entry or null
				Object entry=null;
				try {
					entry = getEntry(racfHashtable,alias,password);
				} catch (Exception re) {
				throw re;
				}
				// getEntry returns null for missing aliases, records without a certificate, and
				// hardware-held key types. Those entries are only traced and then dropped.
				if (entry != null) {
					tempEntries.addElement(entry);
				}
				else {
					try {
						if(debug != null)
							debug.text(16384L, className,
								strings[46], strings[64] + alias + strings[57]
								);
					} catch (Exception re) {
							throw re;
					}
				}
			} // end while
		}

		try {
			CertChainBuilder builder;
			ArrayList premisCerts=new ArrayList();
			HashSet anchors=new HashSet();
			
			// First pass: gathers the pool of candidate certificates. This pool holds each key
			// entry's leaf, which getEntry stored in chain[0], and every trusted certificate.
			Enumeration l = tempEntries.elements();
			// collect the trust anchors and the candidate certificates
			while (l.hasMoreElements()) {
					Object theEntry = l.nextElement();
					if (theEntry instanceof HWKeyEntry) {
						if(debug!=null) {
							debug.text(16384L, className,strings[48], strings[62]+((HWKeyEntry)theEntry).chain[0].getClass().getName());
							debug.text(16384L, className,strings[32], strings[45]+(((HWKeyEntry)theEntry).alias));
						}		
						premisCerts.add(((HWKeyEntry)theEntry).chain[0]);
					}
					else if (theEntry instanceof TrustedCertEntry) {
						if (debug!=null) {
							debug.text(16384L, className,strings[37], strings[43]+((TrustedCertEntry)theEntry).cert.getClass().getName());
							debug.text(16384L, className, strings[44], strings[41]+(((TrustedCertEntry)theEntry).alias));
						}
						anchors.add(new TrustAnchor(((TrustedCertEntry)theEntry).cert, null));
						premisCerts.add(((TrustedCertEntry)theEntry).cert);
					}
			}

			// Build the certificate chain of each key entry
			l = tempEntries.elements();
			while (l.hasMoreElements()) {
				Object theEntry = l.nextElement();
				if (theEntry instanceof HWKeyEntry) {
					if (debug!=null)
						debug.text(16384L, className,strings[53],strings[31]+(((HWKeyEntry)theEntry).alias));
	
					try {
						X509Certificate leafCert=(X509Certificate)((HWKeyEntry)theEntry).chain[0];
						builder = new CertChainBuilder();
						try {
							// The chain is built from the entry's own leaf certificate, searched
							// against every certificate gathered in the first pass.
							builder.build(leafCert,premisCerts);
						} catch (Exception e) {
							throw e;
						}

						if (builder!=null) {
							if (theEntry instanceof HWKeyEntry) {
								// Example: with two intermediates the new chain has three slots,
								// the intermediates at 0 and 1 and the root at 2. The new array
								// replaces the one-certificate chain set by getEntry.
								List lv=builder.getIntermediates();
								// the chain is the intermediates followed by the root
								int chainIndex=0; 
								((HWKeyEntry)theEntry).chain=new X509Certificate[lv.size()+1];
								Iterator it=lv.iterator();
								try {
									while (it.hasNext()) 
										((HWKeyEntry)theEntry).chain[chainIndex++]=(X509Certificate)it.next();
								}
								catch (Exception e) {
									throw e;
								}
								((HWKeyEntry)theEntry).chain[chainIndex]=builder.getRoot();
							}
							if (debug!=null)
								debug.text(16384L, className, strings[55], strings[56]+ ((HWKeyEntry)theEntry).alias); 
							chainedEntries.addElement(theEntry);
						}
						else {
							if (debug!=null)
								debug.text(16384L, className,strings[33], strings[30]+(((HWKeyEntry)theEntry).alias)); 
							chainedEntries.addElement(theEntry);
						}
					}
					catch (CertificateException ce) {
						// the entry is kept with the chain it already has
						if (debug!=null) {
							debug.exception(16384L, className, strings[38], ce);
							debug.text(16384L, className, strings[49], strings[29] + ce.getMessage());
						}
						if (debug!=null)
							debug.text(16384L, className, strings[60], strings[59] + ((HWKeyEntry)theEntry).alias);
						chainedEntries.addElement(theEntry);
					}
				}
				else if (theEntry instanceof TrustedCertEntry) {
					if (debug!=null)
						debug.text(16384L, className, strings[51], strings[42]+ (((TrustedCertEntry)theEntry).alias)); 
					chainedEntries.addElement(theEntry);
				}
			} 
		} 
		catch (InvalidAlgorithmParameterException e) {
			if (debug!=null) {
				debug.exception(16384L, className,strings[39],e); 
				debug.text(16384L, className,strings[34], strings[63]);
			}
			// An InvalidAlgorithmParameterException is rethrown with a fixed message from the
			// string table, while other failures keep their own message; both keep the cause.
			throw new IOException(strings[47], e);
		} 
		catch (Exception e) {
			if (debug!=null) {
				debug.exception(16384L, className,strings[58],e); 
				debug.text(16384L, className,strings[50], e.getMessage());
			}
			throw new IOException(e.getMessage(), e);
		}

		if(debug != null)
			debug.exit(16384L, className, 
					strings[61], chainedEntries);
		// Each entry that getEntry returned is included, key entries carrying their rebuilt
		// chains.
		return chainedEntries;
	}
	
	/**
	 * Dump a printable version of the input byte array.
	 */
	public String x2c(byte[] Bytes) {
		// Builds a hex dump: each byte in hex, a space after every fourth byte, and after every
		// sixteenth byte the text of those 16 bytes decoded with a charset from the string table.
		StringBuffer sb = new StringBuffer(Bytes.length + 100);
		String buff2 = strings[20];
		sb.append(strings[22] + Bytes.length + strings[21] + strings[16]);
		for (int i =0; i < Bytes.length; i++){
			int x = new Byte(Bytes[i]).intValue() & 0xff;
			try {
				if (x < 0x10) 
					sb.append("");
			} 
			catch (Exception ex) {
				throw ex;
			}
			sb.append(Integer.toHexString(x));
			try {
				if (i % 16 == 15)
					sb.append(strings[23] + new String(Bytes,i-15,16,strings[24]) + strings[19]);
				else 
				if (i+1 == Bytes.length) {
					// Pads a final short line so its text column lines up. Example: if the last
					// byte is at position 5 in its row, the padding starts at offset 5*2 + 5/4 =
					// 11 of buff2.
					sb.append(buff2.substring((i % 16) * 2 + (i % 16) / 4));
					// Decodes only the bytes of the final partial row; for the row position 5 in
					// the example above, that is 6 bytes.
					sb.append(new String(Bytes, i-i % 16,(i % 16) + 1,strings[25]) + strings[18]);
				}
				else if (i % 4 == 3) 
					sb.append(" ");
			}
			catch (Exception m) {
				// A failure while decoding is traced and skipped, so the dump still returns
				// whatever was built.
				if(debug != null) 
   					debug.exception(16384L, className, 
						strings[17], m); 
			}
		}
		return sb.toString();
	}

	public Object getEntry(Hashtable certs, String alias, char[] password) throws 
				IOException {
       HWKeyEntry result = null;
	 
	char[] key = null;
	try {
     	if (debug != null) 
     		debug.entry(16384L,className,strings[128],certs,alias);
	} catch (Exception ex) { 
		throw ex; 
	} 
	
	// With no password, a fixed key from the string table protects the private key.
	if (password == null) key = strings[101].toCharArray();
	else key = password;
	
	// get the RACFObject Entry from the hashtable
	RACFObject rObject=(RACFObject)certs.get(alias);

	if (rObject == null) {
			if(debug != null) {
    				debug.text(16384L, className,
    						strings[134], strings[71] + alias
						);
				debug.exit(16384L, className, 
						strings[124], null
						);
			}
			return null;
	}	
	if (rObject.getCert() == null) { 
			if(debug != null) {
				debug.text(16384L, className,
						strings[131], strings[140] + alias
						);
				debug.exit(16384L, className, 
						strings[105], null
						);
			}
			return null;
	}
	X509Certificate x509Cert = null;
	try{
		InputStream is = new ByteArrayInputStream(rObject.getCert());
		// Relies on certFactory, which the constructor creates before it calls loadEntries; a
		// parse failure is rethrown as an IOException.
		x509Cert = (X509Certificate)certFactory.generateCertificate(is);
	}
	catch (Exception ex){
		if(debug != null) {
			debug.text(16384L, className,
					strings[127], strings[73] + ex.toString() + strings[75]
					);
			debug.exception(16384L, className, 
							strings[133], ex);
		}
		throw new IOException(ex.getMessage(), ex);
	}
					
	if(debug != null) {
		debug.text(16384L, className,
				strings[90], strings[111] + alias + strings[106]
				);
		debug.text(16384L, className,
				strings[123], strings[100] + alias + strings[108] + rObject.getUsage()
				);
	}
	// Trusted certificate
	if (rObject.getUsage() == RACF.RACF_CERTAUTH) {
		if(debug != null) {
			debug.text(16384L, className,
					strings[72], strings[88] + alias + strings[104]
					);
		}
		TrustedCertEntry tce = new TrustedCertEntry();
		tce.alias = new String(alias);
		tce.certOwner = rObject.getCertOwner();
		// The entry date is the time of loading, not a value stored in RACF.
		tce.date = new Date();
		tce.cert = x509Cert;
		if(debug != null) 
			debug.exit(16384L, className, 
					strings[76], tce);
    		return tce;
	}

	// Certificate with a private key
	if (rObject.getUsage() == RACF.RACF_PERSONAL) {
		// A personal certificate must carry key material; an empty key aborts with an IOException
		// naming the alias.
		if (rObject.getKeyLength() == 0) {
			if(debug != null) {
				debug.text(16384L, className,
						strings[116], strings[80] + alias + strings[74]
						);
			}
			throw new IOException(strings[146]+alias+strings[82]);
		}
		else {
			if(debug != null)
				debug.text(16384L, className, 
						strings[79], strings[94] + alias + strings[119]);
		}

		// For these key types no key entry is built, so result stays null and the caller drops the
		// record.
		if (  (rObject.getKeyType() == RACF.RACF_ICSF_KEY) ||
   			  (rObject.getKeyType() == RACF.RACF_PCICC_KEY) ||
	      	  (rObject.getKeyType() == RACF.RACF_PKDS_ECC_KEY)){
			// no key entry is built for these key types
			if(debug != null) {
				debug.text(16384L, className,
						strings[118], strings[141] + alias + strings[121] +rObject.getKeyType() + strings[92]
						);
				debug.text(16384L, className,
						strings[122], strings[132] + alias
						);
			}
		}
		else if (rObject.getKeyType() == RACF.RACF_SOFTWARE_KEY) {
			if(debug != null) 
				debug.text(16384L, className,
						strings[113], strings[85] + alias + strings[145]);
			try {
				result = new HWKeyEntry();
					result.date = new Date();
					result.alias = new String(alias);
					result.certOwner = rObject.getCertOwner();
					result.chain = new X509Certificate[1];
					result.chain[0] = x509Cert;
					result.keyType = rObject.getKeyType();

					// Encrypt the PKCS#8 private key with the password
					PbeKeyProtector encrypter = new PbeKeyProtector(key);
					// The record's key bytes are read as a PKCS#8 encoding and decoded with the
					// algorithm and provider named in the string table.
					PKCS8EncodedKeySpec pSpec = new PKCS8EncodedKeySpec(rObject.getKey());
					PrivateKey privateKey = KeyFactory.getInstance(strings[139], strings[91]).generatePrivate(pSpec);
					// Only the password-protected form is kept in the entry; the decoded key is
					// not stored.
					result.encToken = encrypter.encryptKeyMd5(privateKey);
			} catch (Exception ce) {
					if(debug != null) {
						debug.text(16384L, className,
								strings[84], strings[144] + ce.toString() + strings[143]
								);
						debug.exception(16384L, className, 
								strings[83], ce);
					}
					throw new IOException(ce.getMessage(), ce);
			}
		}
		else if (rObject.getKeyType() == RACF.RACF_SOFTWARE_ECC_KEY) {
			if(debug != null) 
				debug.text(16384L, className,
					strings[138], strings[135] + alias + strings[95]);
			try {
				result = new HWKeyEntry();
					result.date = new Date();
					result.alias = new String(alias);
					result.certOwner = rObject.getCertOwner();
					result.chain = new X509Certificate[1];
					result.chain[0] = x509Cert;
					result.keyType = rObject.getKeyType();

					// Encrypt the PKCS#8 private key with the password
					PbeKeyProtector encrypter = new PbeKeyProtector(key);
					PKCS8EncodedKeySpec pSpec = new PKCS8EncodedKeySpec(rObject.getKey());
					// Same steps as the software key branch, but the key factory algorithm and
					// provider are taken from different string table entries.
					PrivateKey privateKey = KeyFactory.getInstance(strings[93], strings[89]).generatePrivate(pSpec);
					result.encToken = encrypter.encryptKeyMd5(privateKey);
			} catch (Exception ce) {
					IOException ioe = new IOException(ce.getMessage(), ce);
					if(debug != null) {
						debug.text(16384L, className,
								strings[129], strings[78] + ce.toString() + strings[77]
								);
						debug.exception(16384L, className, 
								strings[126], ce);
						debug.exception(16384L, className, 
								strings[81], ioe);
						debug.exit(16384L, className, strings[96]);
					}
					throw ioe;
			}
		}
		else if (  (rObject.getKeyType() == RACF.RACF_DSA_KEY) ||
        			(rObject.getKeyType() == RACF.RACF_DH_KEY))  {
			// DSA and DH keys are rejected with an exception that names the alias.
			IOException ioe = new IOException(strings[97] + alias + strings[136] + strings[115]);
			if(debug != null) {
				debug.exception(16384L, className,  strings[86], ioe);
				debug.exit(16384L, className,strings[98]);
			}
			throw ioe;
		}
		else if (  (rObject.getKeyType() == RACF.RACF_TKDS_DSA_KEY) ||
        			(rObject.getKeyType() == RACF.RACF_TKDS_RSA_KEY) ||
					(rObject.getKeyType() == RACF.RACF_TKDS_ECC_KEY))  {
			// Keys of the TKDS types are also rejected with an exception naming the alias, which
			// aborts the whole load.
			IOException ioe = new IOException(strings[114] + alias + strings[87] + strings[109]);
			if(debug != null) {
				debug.exception(16384L, className,  strings[130], ioe);
				debug.exit(16384L, className,strings[102]);
			}
			throw ioe;
		}
		else {
			if(debug != null) 
				debug.text(16384L, className,
						strings[103], strings[137] + alias + strings[120]);
			// Any key type not listed above is rejected in the same way.
			throw new IOException(strings[112] + alias + strings[70]);
		}
		if(debug != null)
			debug.exit(16384L, className, strings[142], result);
		// The result is null for the hardware key types above and a key entry for the two software
		// types.
		return result;
	}
	if(debug != null) {
		debug.text(16384L, className,
				strings[125], strings[117] + alias + strings[99]
				);
	}
	// A record whose usage is neither certificate authority nor personal aborts with an
	// IOException naming the alias.
	throw new IOException(strings[107] + alias + strings[110]);

   }

	/**
	 * Creates and initializes a MessageDigest object.
	 */
	private MessageDigest createDigest(char[] password)
		throws NoSuchAlgorithmException, UnsupportedEncodingException 
	{
		MessageDigest md;
			try {
				// If the named provider is missing, the digest algorithm named in the string table
				// is requested from any provider instead.
				md = MessageDigest.getInstance(strings[65], strings[66]);
			}
		catch (NoSuchProviderException nspe) {
				md = MessageDigest.getInstance(strings[67]);
		}
		byte[] passwdBytes = new byte[password.length*2];
		int i,j;
		for (i=0,j=0; i<password.length; i++) {
				// Each char becomes two bytes, high byte first. Example: 'A' (0x0041) yields 0x00
				// then 0x41, so a 3-char password gives 6 bytes.
				passwdBytes[j++] = (byte)(password[i] >> 8);
			passwdBytes[j++] = (byte)password[i];
		}
		md.update(passwdBytes);
		// The copied password bytes are zeroed once they have been fed to the digest.
		for (i = 0; i<passwdBytes.length; i++) {
				passwdBytes[i] = 0;
		}
		// After the password, the digest is updated with a fixed string encoded in a charset from
		// the table, before any keystore data.
		md.update(strings[69].getBytes(strings[68]));
			return md;
	}

	/**
	 * A key entry: the private key encrypted with the password, and its chain.
	 */
	static class HWKeyEntry {
		/**
		 * Name the entry is written under in the serialized keystore.
		 */
		String alias;
		String certOwner;
		Date date;
		/**
		 * The private key as encrypted by PbeKeyProtector with the password.
		 */
		byte[] encToken;
		/**
		 * After getEntry, this holds only the leaf certificate; loadEntries may replace it with
		 * the built chain.
		 */
		X509Certificate[] chain;
		/**
		 * The RACF key type the entry was read with; it is not written to the stream.
		 */
		int keyType;
	}

	/**
	 * A trusted certificate entry.
	 */
	static class TrustedCertEntry {
		String alias;
		String certOwner;
		Date date;
		X509Certificate cert;
	}

	// Decodes the string table, then the debug instance name and the class name.
	static {
		String temp = "";
		int index = -1;
		do {
			index++;
			// Each table entry is transformed on its own, one element per pass of the loop.
			char deco[] = new String[] {"", "", "", "", "", "+i\013E8", "", "", " \022p", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "Y", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", " \017\177", ":\005s?B6", " \017\177", "&\023xM", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", " 2P0B", "", ":\005s?B6", "", "6\004", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "!\024\177", "", "", "", "", "", "", "", "", ""}[index].toCharArray();
			char pad = 0x73;
			for (int i = 0; i < deco.length; i++) {
				// The key bytes repeat every 5 characters, so character i uses key number i % 5.
				switch (i % 5) {
                           		case 0: pad = 0x73;
                            			break;
            					case 1: pad = 0x47;
                            			break;
            					case 2: pad = 0x3e;
                            			break;
            					case 3: pad = 0x75;
                            			break;
            					default: pad = 0x01;
				}
				// Each character is XORed with its key byte; XOR with the same key reverses
				// itself.
				deco[i] = (char)(pad ^ deco[i]);
			}
			// Interning makes equal strings share one instance.
			String result = new String(deco).intern();
			// The first strings.length results fill the table, the next one names the Debug
			// instance, and the one after that becomes className. Setting index to -1 at that
			// point ends the loop.
			if (index < strings.length) {
				strings[index] = result;
				temp = "";
			}
			else if (index == strings.length) {
				debug = Debug.getInstance(result);
				temp = "";
			}
			else {
				className = result;
				index = -1;
			}
		} while(index >= 0);
	}
}
