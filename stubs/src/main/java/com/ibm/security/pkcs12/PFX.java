/*
 * Stand-in for the outside class com.ibm.security.pkcs12.PFX, which no registry serves:
 * a PKCS#12 PFX (RFC 7292) read from and written to its encoding, written from what this
 * provider's files call. The PKCS#12 structures and the MAC are handed on to
 * BouncyCastle's PKCS#12 classes; key bags, shrouded key bags and certificate bags are
 * kept apart, each with its friendlyName and localKeyId attributes. Encrypted contents
 * and shrouded keys that are read are decrypted through javax.crypto
 * (EncryptedPrivateKeyInfo.decrypt); protect encrypts with the PKCS#12 triple-DES scheme.
 */
package com.ibm.security.pkcs12;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.x509.AlgorithmId;

public class PFX {

    /** The PFX read or built, null until then. */
    private PKCS12PfxPdu pdu;

    /** The safe bags of the PFX read (decrypted on first use), or the bags added to be written. */
    private List<PKCS12SafeBag> bags = new ArrayList<PKCS12SafeBag>();

    /** An empty PFX, to be filled with addPrivateKey and addCertificate. */
    public PFX() {
    }

    /** A PFX read from its encoding. */
    public PFX(byte[] encoded) throws IOException {
        pdu = new PKCS12PfxPdu(encoded);
        bags = null;
    }

    /** Adds a private key (a key bag) with its friendly name and local key id (either may be null). */
    public void addPrivateKey(PrivateKey key, String friendlyName, byte[] localKeyId) throws IOException {
        add(new PKCS12SafeBagBuilder(org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(key.getEncoded())),
                friendlyName, localKeyId);
    }

    /** Adds a certificate (a certificate bag) with its friendly name and local key id (either may be null). */
    public void addCertificate(Certificate cert, String friendlyName, byte[] localKeyId)
            throws IOException, GeneralSecurityException {
        add(new PKCS12SafeBagBuilder(new X509CertificateHolder(cert.getEncoded())), friendlyName, localKeyId);
    }

    private void add(PKCS12SafeBagBuilder builder, String friendlyName, byte[] localKeyId) {
        if (friendlyName != null) {
            builder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(friendlyName));
        }
        if (localKeyId != null) {
            builder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(localKeyId));
        }
        bags.add(builder.build());
    }

    /**
     * Builds the PFX of the added entries: private keys become shrouded key bags and the
     * certificates an encrypted content, both under the PKCS#12 PBE scheme of the given OID
     * (three-key triple DES), and the whole gets an HMAC-SHA1 MAC, all with the password.
     */
    public void protect(String algorithm, char[] password) throws IOException, PKCSException {
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(algorithm);
        OutputEncryptor encryptor = new BcPKCS12PBEOutputEncryptorBuilder(oid,
                CBCBlockCipher.newInstance(new DESedeEngine())).build(password);
        PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
        List<PKCS12SafeBag> certBags = new ArrayList<PKCS12SafeBag>();
        for (PKCS12SafeBag bag : bags) {
            if (bag.getType().equals(PKCSObjectIdentifiers.keyBag)) {
                PKCS12SafeBagBuilder shrouded = new PKCS12SafeBagBuilder(
                        (org.bouncycastle.asn1.pkcs.PrivateKeyInfo) bag.getBagValue(), encryptor);
                for (Attribute attribute : bag.getAttributes()) {
                    shrouded.addBagAttribute(attribute.getAttrType(), attribute.getAttrValues().getObjectAt(0));
                }
                builder.addData(shrouded.build());
            } else {
                certBags.add(bag);
            }
        }
        if (!certBags.isEmpty()) {
            builder.addEncryptedData(encryptor, certBags.toArray(new PKCS12SafeBag[0]));
        }
        pdu = builder.build(new BcPKCS12MacCalculatorBuilder(), password);
    }

    /** Writes the PFX built by protect (or read). */
    public void encode(OutputStream out) throws IOException {
        out.write(pdu.getEncoded(ASN1Encoding.DER));
    }

    /** Whether the MAC of the PFX read verifies with the password (true when it has none). */
    public boolean verifyMac(char[] password) throws IOException, NoSuchAlgorithmException, NoSuchProviderException {
        if (!pdu.hasMac()) {
            return true;
        }
        try {
            return pdu.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password);
        } catch (PKCSException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The safe bags of the PFX read, its encrypted contents decrypted with the password. */
    private List<PKCS12SafeBag> bags(char[] password) throws IOException, GeneralSecurityException {
        if (bags != null) {
            return bags;
        }
        List<PKCS12SafeBag> all = new ArrayList<PKCS12SafeBag>();
        for (ContentInfo info : pdu.getContentInfos()) {
            if (info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)) {
                EncryptedData data = EncryptedData.getInstance(info.getContent());
                byte[] plain = new EncryptedPrivateKeyInfo(toAlgorithmId(data.getEncryptionAlgorithm()),
                        data.getContent().getOctets()).decrypt(password);
                info = new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(plain));
            }
            for (PKCS12SafeBag bag : new PKCS12SafeBagFactory(info).getSafeBags()) {
                all.add(bag);
            }
        }
        bags = all;
        return bags;
    }

    private static AlgorithmId toAlgorithmId(AlgorithmIdentifier id) throws IOException {
        ASN1Encodable parameters = id.getParameters();
        return new AlgorithmId(id.getAlgorithm().getId(),
                parameters == null ? null : parameters.toASN1Primitive().getEncoded(ASN1Encoding.DER));
    }

    private static String friendlyName(PKCS12SafeBag bag) {
        for (Attribute attribute : bag.getAttributes()) {
            if (attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_friendlyName)) {
                return ((ASN1String) attribute.getAttrValues().getObjectAt(0)).getString();
            }
        }
        return null;
    }

    /** The bag values of one type (of the given friendly name, or of any when it is null), DER-encoded. */
    private List<byte[]> values(char[] password, ASN1ObjectIdentifier type, String name)
            throws IOException, GeneralSecurityException {
        List<byte[]> values = new ArrayList<byte[]>();
        for (PKCS12SafeBag bag : bags(password)) {
            if (bag.getType().equals(type) && (name == null || name.equals(friendlyName(bag)))) {
                ASN1Encodable value = bag.toASN1Structure().getBagValue();
                if (type.equals(PKCSObjectIdentifiers.certBag)) {
                    CertBag certBag = CertBag.getInstance(value);
                    if (!certBag.getCertId().equals(PKCSObjectIdentifiers.x509Certificate)) {
                        continue;
                    }
                    values.add(ASN1OctetString.getInstance(certBag.getCertValue()).getOctets());
                } else {
                    values.add(value.toASN1Primitive().getEncoded(ASN1Encoding.DER));
                }
            }
        }
        return values;
    }

    /** The distinct friendly names of all bags, in the order they appear. */
    public String[] getFriendlyNames(char[] password) throws IOException, GeneralSecurityException {
        Set<String> names = new LinkedHashSet<String>();
        for (PKCS12SafeBag bag : bags(password)) {
            String name = friendlyName(bag);
            if (name != null) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    public Certificate[] getCertificates(char[] password) throws IOException, GeneralSecurityException {
        return getCertificatesByFriendlyName(password, null);
    }

    public PrivateKeyInfo[] getPrivateKeys(char[] password) throws IOException, GeneralSecurityException {
        return getPrivateKeysByFriendlyName(password, null);
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password) throws IOException, GeneralSecurityException {
        return getShroudedKeysByFriendlyName(password, null);
    }

    public Certificate[] getCertificatesByFriendlyName(char[] password, String name)
            throws IOException, GeneralSecurityException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<Certificate> certs = new ArrayList<Certificate>();
        for (byte[] value : values(password, PKCSObjectIdentifiers.certBag, name)) {
            certs.add(factory.generateCertificate(new ByteArrayInputStream(value)));
        }
        return certs.toArray(new Certificate[0]);
    }

    public PrivateKeyInfo[] getPrivateKeysByFriendlyName(char[] password, String name)
            throws IOException, GeneralSecurityException {
        List<PrivateKeyInfo> keys = new ArrayList<PrivateKeyInfo>();
        for (byte[] value : values(password, PKCSObjectIdentifiers.keyBag, name)) {
            keys.add(new PrivateKeyInfo(value));
        }
        return keys.toArray(new PrivateKeyInfo[0]);
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeysByFriendlyName(char[] password, String name)
            throws IOException, GeneralSecurityException {
        List<EncryptedPrivateKeyInfo> keys = new ArrayList<EncryptedPrivateKeyInfo>();
        for (byte[] value : values(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, name)) {
            keys.add(new EncryptedPrivateKeyInfo(value));
        }
        return keys.toArray(new EncryptedPrivateKeyInfo[0]);
    }
}
