package com.ibm.crypto.provider;

/**
 * One certificate of a RACF key ring as the native getRecords returns it:
 * the DER certificate, the PKCS#8 private key when the entry has one,
 * the key type, the usage and the owner of the certificate.
 */
public class RACFObject {

	private byte[] cert;
	private byte[] key;
	private int keyType;
	private int usage;
	private String certOwner;

	public RACFObject(byte[] cert, byte[] key, int keyType, int usage, String certOwner) {
		this.cert = cert;
		this.key = key;
		this.keyType = keyType;
		this.usage = usage;
		this.certOwner = certOwner;
	}

	public byte[] getCert() {
		return cert;
	}

	public byte[] getKey() {
		return key;
	}

	public int getKeyType() {
		return keyType;
	}

	public int getUsage() {
		return usage;
	}

	public int getKeyLength() {
		return (key == null) ? 0 : key.length;
	}

	public String getCertOwner() {
		return certOwner;
	}
}
