/*
 * Keeps a PKCS#12 key store in memory: engineLoad parses a PFX blob, checks its MAC and splits its
 * keys and certificates into entries, and engineStore writes the entries back out as a new
 * password-protected PFX. Every private key is held only in wrapped form, made by PbeKeyProtector
 * with a password, and is unwrapped again when it is read or stored. All entries live in one
 * Hashtable keyed by lower-cased alias, and the writers synchronize on it. Items that carried a
 * friendly name become named entries, and the rest get aliases built from certificate serial
 * numbers and names. Keys are paired with certificates by a trial signature, and only engineLoad
 * sets up the certificate factory that the certificate getters use for re-parsing.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * The KeyStore framework calls these engine methods; nothing leaves memory except through the
 * stream that engineStore writes to.
 */
public class PKCS12KeyStoreS
extends KeyStoreSpi
{
    /**
     * Maps each lower-cased alias to a NamedKeyEntry, KeyEntry, TrustedCertEntry or CertOnlyEntry;
     * the setters, delete, store and the body of load lock on this table, while the getters read
     * it without locking.
     */
    private Hashtable entries;
    /**
     * Bytes that findCertChain signs with a candidate private key and then verifies with each
     * certificate's public key.
     */
    private static final byte[] signatureSeed;
    /**
     * Null until engineLoad creates it; while it is null, the certificate getters return stored
     * certificates without re-parsing them.
     */
    private CertificateFactory certFactory;
    /**
     * Class loaded by name in the static block, or null if loading failed; the certificate getters
     * test stored certificates against it to decide whether to re-parse them.
     */
    private static Class certClass;
    /**
     * Messages, algorithm names and provider names used throughout, picked by index and filled in
     * by the static block.
     */
    private static final String[] decodedStrings;
    /**
     * Shared by every alias, so engineGetCreationDate gives the same value for all entries.
     */
    private static Date creationDate;
    
    /**
     * Returns null for an unknown alias and for both certificate entry types. For a key entry it
     * parses the stored bytes as EncryptedPrivateKeyInfo, and a PbeKeyProtector built from the
     * caller's password unwraps them. A parse failure is reported as UnrecoverableKeyException,
     * with message 1 for named entries and message 2 for unnamed ones.
     */
    public Key engineGetKey(final String alias, final char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        final Object value = this.entries.get(alias.toLowerCase());
        if (value == null || value instanceof TrustedCertEntry) {
            return null;
        }
        if (value instanceof CertOnlyEntry) {
            return null;
        }
        final PbeKeyProtector pbeKeyProtector = new PbeKeyProtector(password);
        Key key = null;
        if (value instanceof NamedKeyEntry) {
            final byte[] encryptedKey = ((NamedKeyEntry)value).encryptedKey;
            EncryptedPrivateKeyInfo encryptedKeyInfo = null;
            try {
                encryptedKeyInfo = new EncryptedPrivateKeyInfo(encryptedKey);
            }
            catch (final IOException ex) {
                throw new UnrecoverableKeyException(PKCS12KeyStoreS.decodedStrings[1]);
            }
            key = pbeKeyProtector.recoverKey(encryptedKeyInfo);
        }
        else if (value instanceof KeyEntry) {
            final byte[] encryptedKey = ((KeyEntry)value).encryptedKey;
            EncryptedPrivateKeyInfo encryptedKeyInfo = null;
            try {
                encryptedKeyInfo = new EncryptedPrivateKeyInfo(encryptedKey);
            }
            catch (final IOException ex) {
                throw new UnrecoverableKeyException(PKCS12KeyStoreS.decodedStrings[2]);
            }
            key = pbeKeyProtector.recoverKey(encryptedKeyInfo);
        }
        return key;
    }
    
    /**
     * Returns a copy of a key entry's chain array, so callers can't reorder or replace the stored
     * certificates; certificate entries, key entries without a chain and unknown aliases give
     * null.
     */
    public Certificate[] engineGetCertificateChain(final String alias) {
        final Object value = this.entries.get(alias.toLowerCase());
        Certificate[] clone = null;
        if (value != null) {
            if (value instanceof NamedKeyEntry && ((NamedKeyEntry)value).chain != null) {
                clone = ((NamedKeyEntry)value).chain.clone();
            }
            else if (value instanceof KeyEntry && ((KeyEntry)value).chain != null) {
                clone = ((KeyEntry)value).chain.clone();
            }
        }
        // Re-parsing needs a loaded factory and a non-null first element. With certClass null, or
        // the first certificate already an instance of certClass, the copy is returned unchanged.
        if (clone != null && this.certFactory != null && clone[0] != null) {
            if (PKCS12KeyStoreS.certClass == null) {
                return clone;
            }
            if (PKCS12KeyStoreS.certClass.isInstance(clone[0])) {
                return clone;
            }
            // Each certificate is re-encoded and run through certFactory, and one that fails keeps
            // its stored object, so the result always has the stored chain's length; null elements
            // stay null.
            for (int i = 0; i < clone.length; ++i) {
                if (clone[i] != null) {
                    final Certificate original = clone[i];
                    try {
                        final byte[] encoded = clone[i].getEncoded();
                        final ByteArrayInputStream inStream = new ByteArrayInputStream(encoded);
                        clone[i] = this.certFactory.generateCertificate(inStream);
                    }
                    catch (final Exception ex) {
                        clone[i] = original;
                    }
                }
            }
        }
        return clone;
    }
    
    /**
     * Returns the certificate of a certificate entry or the first element of a key entry's chain;
     * a key entry without a chain and an unknown alias give null.
     */
    public Certificate engineGetCertificate(final String alias) {
        final Object value = this.entries.get(alias.toLowerCase());
        Certificate certificate = null;
        if (value != null) {
            if (value instanceof TrustedCertEntry) {
                certificate = ((TrustedCertEntry)value).certificate;
            }
            else if (value instanceof CertOnlyEntry) {
                certificate = ((CertOnlyEntry)value).certificate;
            }
            else if (value instanceof NamedKeyEntry && ((NamedKeyEntry)value).chain != null) {
                certificate = ((NamedKeyEntry)value).chain[0];
            }
            else if (value instanceof KeyEntry && ((KeyEntry)value).chain != null) {
                certificate = ((KeyEntry)value).chain[0];
            }
        }
        // Here the re-parse runs only when certClass is set and the certificate is an instance of
        // it; otherwise, or when re-parsing throws, the stored object is returned.
        if (certificate != null && this.certFactory != null) {
            if (PKCS12KeyStoreS.certClass == null) {
                return certificate;
            }
            if (!PKCS12KeyStoreS.certClass.isInstance(certificate)) {
                return certificate;
            }
            final Certificate original = certificate;
            try {
                final byte[] encoded = certificate.getEncoded();
                final ByteArrayInputStream inStream = new ByteArrayInputStream(encoded);
                certificate = this.certFactory.generateCertificate(inStream);
            }
            catch (final Exception ex) {
                certificate = original;
            }
        }
        return certificate;
    }
    
    /**
     * Ignores the alias: every entry, and an unknown alias as well, reports the same fixed
     * creationDate.
     */
    public Date engineGetCreationDate(final String alias) {
        return PKCS12KeyStoreS.creationDate;
    }
    
    /**
     * Stores a private key wrapped by PbeKeyProtector under the lower-cased alias and replaces any
     * entry that had that alias. A key that is not a PrivateKey leaves the store unchanged and
     * raises nothing.
     */
    public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) throws KeyStoreException {
        synchronized (this.entries) {
            try {
                final PbeKeyProtector pbeKeyProtector = new PbeKeyProtector(password);
                if (key instanceof PrivateKey) {
                    final NamedKeyEntry namedKeyEntry = new NamedKeyEntry(this);
                    namedKeyEntry.encryptedKey = pbeKeyProtector.encryptKeyMd5((PrivateKey)key);
                    // Chains of two or more certificates must link issuer to subject and hold no
                    // duplicates, while a null chain or a single certificate is taken as is. The
                    // key is wrapped before this check, but nothing is stored when the check
                    // fails.
                    if (chain != null && chain.length > 1 && !this.isValidChain(chain)) {
                        throw new KeyStoreException(PKCS12KeyStoreS.decodedStrings[0]);
                    }
                    if (chain != null) {
                        // The array is copied, so later changes the caller makes to it don't reach
                        // the entry.
                        namedKeyEntry.chain = chain.clone();
                    }
                    this.entries.put(alias.toLowerCase(), namedKeyEntry);
                }
            }
            catch (final Exception ex) {
                // Every failure, the chain check above included, surfaces as a KeyStoreException
                // that carries only the message of the original exception.
                throw new KeyStoreException(ex.getMessage());
            }
        }
    }
    
    public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) throws KeyStoreException {
        // Pre-encoded key bytes are not accepted; this form always throws.
        throw new KeyStoreException(PKCS12KeyStoreS.decodedStrings[3]);
    }
    
    /**
     * Puts the certificate under the lower-cased alias as a TrustedCertEntry. An alias held by
     * either key type is refused with message 18, while an existing certificate entry of either
     * type is overwritten.
     */
    public void engineSetCertificateEntry(final String alias, final Certificate certificate) throws KeyStoreException {
        synchronized (this.entries) {
            final Object value = this.entries.get(alias.toLowerCase());
            if (value != null && (value instanceof NamedKeyEntry || value instanceof KeyEntry)) {
                throw new KeyStoreException(PKCS12KeyStoreS.decodedStrings[18]);
            }
            final TrustedCertEntry trustedCertEntry = new TrustedCertEntry(this);
            trustedCertEntry.certificate = certificate;
            this.entries.put(alias.toLowerCase(), trustedCertEntry);
        }
    }
    
    public void engineDeleteEntry(final String alias) throws KeyStoreException {
        synchronized (this.entries) {
            // Removing an unknown alias does nothing.
            this.entries.remove(alias.toLowerCase());
        }
    }
    
    public Enumeration engineAliases() {
        // Yields the stored keys, which are the lower-cased aliases rather than the spelling
        // callers passed in.
        return this.entries.keys();
    }
    
    public boolean engineContainsAlias(final String alias) {
        // Lookups ignore case only because every alias is stored and searched lower-cased.
        return this.entries.containsKey(alias.toLowerCase());
    }
    
    public int engineSize() {
        return this.entries.size();
    }
    
    public boolean engineIsKeyEntry(final String alias) {
        // True only for NamedKeyEntry and KeyEntry values.
        final Object value = this.entries.get(alias.toLowerCase());
        if (value == null) {
            return false;
        }
        if (value instanceof NamedKeyEntry || value instanceof KeyEntry) {
            return true;
        }
        return false;
    }
    
    public boolean engineIsCertificateEntry(final String alias) {
        // True for TrustedCertEntry and CertOnlyEntry, including the unnamed certificates that
        // engineLoad creates.
        final Object value = this.entries.get(alias.toLowerCase());
        if (value == null) {
            return false;
        }
        if (value instanceof TrustedCertEntry || value instanceof CertOnlyEntry) {
            return true;
        }
        return false;
    }
    
    /**
     * Scans every alias and returns the first whose certificate, or whose first chain element for
     * key entries, equals cert. Hashtable order is unspecified, so when several entries hold the
     * same certificate any of their aliases may come back; null means no match.
     */
    public String engineGetCertificateAlias(final Certificate cert) {
        final Enumeration aliases = this.engineAliases();
        while (aliases.hasMoreElements()) {
            final String alias = (String)aliases.nextElement();
            // The alias from the enumeration is already lower-cased, so it serves as the key
            // directly.
            final Object value = this.entries.get(alias);
            Certificate certificate = null;
            if (value instanceof TrustedCertEntry) {
                certificate = ((TrustedCertEntry)value).certificate;
            }
            else if (value instanceof CertOnlyEntry) {
                certificate = ((CertOnlyEntry)value).certificate;
            }
            else if (value instanceof NamedKeyEntry && ((NamedKeyEntry)value).chain != null) {
                certificate = ((NamedKeyEntry)value).chain[0];
            }
            else if (value instanceof KeyEntry && ((KeyEntry)value).chain != null) {
                certificate = ((KeyEntry)value).chain[0];
            }
            else {
                // Key entries without a chain have no certificate to compare and are passed over.
                continue;
            }
            if (certificate.equals(cert)) {
                return alias;
            }
        }
        return null;
    }
    
    /**
     * Builds a fresh PFX from every entry and writes its encoding to the stream. The same password
     * unwraps each stored key through PbeKeyProtector and protects the PFX as a whole. Named
     * entries keep their alias as friendly name, while KeyEntry and CertOnlyEntry items are added
     * with a null name. Any failure after the password check becomes an IOException whose message
     * is string 4 followed by the cause's message.
     */
    public void engineStore(final OutputStream outputStream, final char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        synchronized (this.entries) {
            if (password == null) {
                throw new IllegalArgumentException(PKCS12KeyStoreS.decodedStrings[5]);
            }
            // Local key ids are derived from a running timestamp
            long time = new Date().getTime();
            try {
                final PFX pfx = new PFX();
                final Enumeration aliases = this.engineAliases();
                while (aliases.hasMoreElements()) {
                    final String alias = (String)aliases.nextElement();
                    final Object value = this.entries.get(alias);
                    if (value instanceof NamedKeyEntry) {
                        // Example: with time at T, a named key with a two-certificate chain gets
                        // id T. The first certificate also gets T, so the key and its leaf share
                        // an id, and the second gets T+1. The next entry starts at T+3, because
                        // the loop advances time once more after the last certificate.
                        final long keyId = time++;
                        byte[] bytes = String.valueOf(keyId).getBytes();
                        pfx.addPrivateKey((PrivateKey)new PbeKeyProtector(password).recoverKey(new EncryptedPrivateKeyInfo(((NamedKeyEntry)value).encryptedKey)), alias, bytes);
                        final Certificate[] chain = ((NamedKeyEntry)value).chain;
                        if (chain != null) {
                            for (int i = 0; i < chain.length; ++i) {
                                pfx.addCertificate(chain[i], alias, bytes);
                                final long certId = time++;
                                bytes = String.valueOf(certId).getBytes();
                            }
                        }
                    }
                    else if (value instanceof KeyEntry) {
                        final long keyId = time++;
                        byte[] bytes = String.valueOf(keyId).getBytes();
                        pfx.addPrivateKey((PrivateKey)new PbeKeyProtector(password).recoverKey(new EncryptedPrivateKeyInfo(((KeyEntry)value).encryptedKey)), null, bytes);
                        final Certificate[] chain = ((KeyEntry)value).chain;
                        if (chain != null) {
                            for (int j = 0; j < chain.length; ++j) {
                                pfx.addCertificate(chain[j], null, bytes);
                                final long certId = time++;
                                bytes = String.valueOf(certId).getBytes();
                            }
                        }
                    }
                    else if (value instanceof TrustedCertEntry) {
                        final long certId = time++;
                        // Certificate entries each take a fresh id and share it with nothing.
                        pfx.addCertificate(((TrustedCertEntry)value).certificate, alias, String.valueOf(certId).getBytes());
                    }
                    else if (value instanceof CertOnlyEntry) {
                        final long certId = time++;
                        pfx.addCertificate(((CertOnlyEntry)value).certificate, null, String.valueOf(certId).getBytes());
                    }
                }
                // Applied after every item has been added, using the scheme named by string 6 and
                // the store password.
                pfx.protect(PKCS12KeyStoreS.decodedStrings[6], password);
                pfx.encode(outputStream);
            }
            catch (final Exception ex) {
                throw new IOException(PKCS12KeyStoreS.decodedStrings[4] + ex.getMessage());
            }
        }
    }
    
    /**
     * Fills the store from a PFX stream. Without a stream or a password it returns before touching
     * entries, so a new instance stays empty. Otherwise the MAC is checked, friendly-named items
     * become named entries, and the remaining keys and certificates become unnamed entries under
     * derived aliases. Entries already present are not cleared, and loaded entries replace any
     * with the same alias.
     */
    public void engineLoad(final InputStream in, final char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            // certFactory is created only when a system property compares below a fixed string; a
            // missing provider, or a SecurityException while reading the property, leaves it null
            // and turns off re-parsing in the getters.
            if (System.getProperty(PKCS12KeyStoreS.decodedStrings[26]).compareTo(PKCS12KeyStoreS.decodedStrings[21]) < 0) {
                try {
                    this.certFactory = CertificateFactory.getInstance(PKCS12KeyStoreS.decodedStrings[20], PKCS12KeyStoreS.decodedStrings[24]);
                }
                catch (final NoSuchProviderException ex) {
                    this.certFactory = null;
                }
            }
        }
        catch (final SecurityException ex) {
            this.certFactory = null;
        }
        synchronized (this.entries) {
            if (in == null) {
                return;
            }
            if (password == null) {
                return;
            }
            // The whole stream is read into memory before parsing.
            final byte[] data = in.readAllBytes();
            PFX pfx = null;
            try {
                pfx = new PFX(data);
            }
            catch (final IOException ex) {
                throw new IOException(PKCS12KeyStoreS.decodedStrings[22], ex);
            }
            try {
                // A failed MAC check stops the load before any entry is added.
                if (!pfx.verifyMac(password)) {
                    throw new IOException(PKCS12KeyStoreS.decodedStrings[19]);
                }
            }
            catch (final NoSuchProviderException ex) {
                // NoSuchProviderException is not in this method's throws list, so it is rethrown
                // unchecked instead of wrapped.
                throw PKCS12KeyStoreS.<RuntimeException>sneakyThrow(ex);
            }
            String[] friendlyNames = null;
            try {
                // A failure to read friendly names is ignored; friendlyNames stays null and every
                // item is handled as unnamed below.
                friendlyNames = pfx.getFriendlyNames(password);
            }
            catch (final Exception ex) {}
            // The three named vectors record what the friendly-name pass took so the later passes
            // can skip it; chainCertificates records the first certificate of each chain built, so
            // those are not stored again as loose certificates.
            final Vector<Certificate> namedCertificates = new Vector<Certificate>();
            final Vector<PrivateKey> namedPrivateKeys = new Vector<PrivateKey>();
            final Vector<EncryptedPrivateKeyInfo> namedShroudedKeys = new Vector<EncryptedPrivateKeyInfo>();
            final Vector<Certificate> chainCertificates = new Vector<Certificate>();
            Certificate[] certificates;
            PrivateKeyInfo[] privateKeys;
            EncryptedPrivateKeyInfo[] shroudedKeys;
            try {
                // An error reading any of these three lists aborts the load with string 25 plus
                // the cause's message.
                certificates = pfx.getCertificates(password);
                privateKeys = pfx.getPrivateKeys(password);
                shroudedKeys = pfx.getShroudedKeys(password);
            }
            catch (final Exception ex) {
                throw new IOException(PKCS12KeyStoreS.decodedStrings[25] + ex.getMessage());
            }
            // Each friendly name yields at most one entry: the first plain key if there is one,
            // else the first shrouded key, else the last certificate under that name. All items
            // found under the name are still recorded as named, even those that don't become the
            // entry.
            if (friendlyNames != null) {
                try {
                    for (int i = 0; i < friendlyNames.length; ++i) {
                        final PrivateKeyInfo[] privateKeysByFriendlyName = pfx.getPrivateKeysByFriendlyName(password, friendlyNames[i]);
                        final EncryptedPrivateKeyInfo[] shroudedKeysByFriendlyName = pfx.getShroudedKeysByFriendlyName(password, friendlyNames[i]);
                        final Certificate[] certificatesByFriendlyName = pfx.getCertificatesByFriendlyName(password, friendlyNames[i]);
                        if (certificatesByFriendlyName != null) {
                            for (int j = 0; j < certificatesByFriendlyName.length; ++j) {
                                namedCertificates.add(certificatesByFriendlyName[j]);
                            }
                        }
                        if (privateKeysByFriendlyName != null) {
                            for (int k = 0; k < privateKeysByFriendlyName.length; ++k) {
                                namedPrivateKeys.add(privateKeysByFriendlyName[k]);
                            }
                        }
                        if (shroudedKeysByFriendlyName != null) {
                            for (int l = 0; l < shroudedKeysByFriendlyName.length; ++l) {
                                namedShroudedKeys.add(shroudedKeysByFriendlyName[l]);
                            }
                        }
                        if (privateKeysByFriendlyName != null && privateKeysByFriendlyName.length != 0) {
                            // copyPrivateKey rebuilds the key through a KeyFactory for the trial
                            // signing, while the uncopied key is the one that gets wrapped.
                            final Certificate[] certChain = this.findCertChain(this.copyPrivateKey(privateKeysByFriendlyName[0]), certificates);
                            final NamedKeyEntry namedKeyEntry = new NamedKeyEntry(this);
                            // A named key with no matching certificate is still stored, just
                            // without a chain, unlike the unnamed passes below.
                            if (certChain != null) {
                                namedKeyEntry.chain = certChain.clone();
                                chainCertificates.add(namedKeyEntry.chain[0]);
                            }
                            namedKeyEntry.encryptedKey = new PbeKeyProtector(password).encryptKeyMd5(privateKeysByFriendlyName[0]);
                            this.entries.put(friendlyNames[i].toLowerCase(), namedKeyEntry);
                        }
                        else if (shroudedKeysByFriendlyName != null && shroudedKeysByFriendlyName.length != 0) {
                            // The shrouded key is decrypted with the store password, and the
                            // decrypted copy, not the encrypted form, is rewrapped by
                            // PbeKeyProtector.
                            final PrivateKey copy = this.copyPrivateKey(new PrivateKeyInfo(shroudedKeysByFriendlyName[0].decrypt(password)));
                            final Certificate[] certChain = this.findCertChain(copy, pfx.getCertificates(password));
                            final NamedKeyEntry namedKeyEntry = new NamedKeyEntry(this);
                            if (certChain != null) {
                                namedKeyEntry.chain = certChain.clone();
                                chainCertificates.add(namedKeyEntry.chain[0]);
                            }
                            namedKeyEntry.encryptedKey = new PbeKeyProtector(password).encryptKeyMd5(copy);
                            this.entries.put(friendlyNames[i].toLowerCase(), namedKeyEntry);
                        }
                        else if (certificatesByFriendlyName != null && certificatesByFriendlyName.length != 0) {
                            final TrustedCertEntry trustedCertEntry = new TrustedCertEntry(this);
                            // Only the last certificate under the name is kept.
                            trustedCertEntry.certificate = certificatesByFriendlyName[certificatesByFriendlyName.length - 1];
                            this.entries.put(friendlyNames[i].toLowerCase(), trustedCertEntry);
                        }
                    }
                }
                catch (final Exception ex) {
                    // Any failure in this pass aborts the load and leaves the entries added so far
                    // in place.
                    throw new IOException(PKCS12KeyStoreS.decodedStrings[23] + ex.getMessage());
                }
            }
            // With no named plain keys, every plain key is matched to a chain, and a key without a
            // matching certificate is skipped and gets no entry. The alias joins the leaf's serial
            // number, subject and issuer, lower-cased.
            if (privateKeys != null && privateKeys.length != 0 && namedPrivateKeys.size() == 0) {
                for (int i = 0; i < privateKeys.length; ++i) {
                    try {
                        final Certificate[] certChain = this.findCertChain(this.copyPrivateKey(privateKeys[i]), certificates);
                        final KeyEntry keyEntry = new KeyEntry(this);
                        if (certChain == null) {
                            continue;
                        }
                        keyEntry.chain = certChain.clone();
                        chainCertificates.add(keyEntry.chain[0]);
                        keyEntry.encryptedKey = new PbeKeyProtector(password).encryptKeyMd5(privateKeys[i]);
                        final String alias = ((X509Certificate)keyEntry.chain[0]).getSerialNumber().toString() + ((X509Certificate)keyEntry.chain[0]).getSubjectDN().toString() + ((X509Certificate)keyEntry.chain[0]).getIssuerDN().toString();
                        this.entries.put(alias.toLowerCase(), keyEntry);
                    }
                    catch (final Exception ex) {
                        throw new IOException(ex.getMessage());
                    }
                }
            }
            else if (privateKeys != null && privateKeys.length != 0 && namedPrivateKeys.size() < privateKeys.length) {
                // Only some plain keys were named: start from all of them and strike out each
                // named key by comparing encoded forms, so only the unnamed keys remain.
                final Vector unnamedKeys = new Vector();
                for (int i = 0; i < privateKeys.length; ++i) {
                    unnamedKeys.add(privateKeys[i]);
                }
                final Enumeration<PrivateKey> elements = namedPrivateKeys.elements();
                while (elements.hasMoreElements()) {
                    final PrivateKey privateKey = elements.nextElement();
                    // Drop only the first matching key
                    for (int j = 0; j < unnamedKeys.size(); ++j) {
                        if (this.bytesEqual(privateKey.getEncoded(), ((PrivateKey)unnamedKeys.elementAt(j)).getEncoded())) {
                            unnamedKeys.remove(j);
                            // Ending the scan here means one removal per named key. If the file
                            // holds the same key twice and only one copy is named, the other copy
                            // survives and becomes an unnamed entry.
                            j = unnamedKeys.size();
                        }
                    }
                }
                if (unnamedKeys.size() != 0) {
                    // Remaining keys get chain-based aliases as in the branch above; here the
                    // KeyFactory copy is the one that gets wrapped.
                    for (int j = 0; j < unnamedKeys.size(); ++j) {
                        try {
                            final PrivateKey copy = this.copyPrivateKey((PrivateKey)unnamedKeys.elementAt(j));
                            final Certificate[] certChain = this.findCertChain(copy, certificates);
                            final KeyEntry keyEntry = new KeyEntry(this);
                            if (certChain == null) {
                                continue;
                            }
                            keyEntry.chain = certChain.clone();
                            chainCertificates.add(keyEntry.chain[0]);
                            keyEntry.encryptedKey = new PbeKeyProtector(password).encryptKeyMd5(copy);
                            final String alias = ((X509Certificate)keyEntry.chain[0]).getSerialNumber().toString() + ((X509Certificate)keyEntry.chain[0]).getSubjectDN().toString() + ((X509Certificate)keyEntry.chain[0]).getIssuerDN().toString();
                            this.entries.put(alias.toLowerCase(), keyEntry);
                        }
                        catch (final Exception ex) {
                            throw new IOException(ex.getMessage());
                        }
                    }
                }
            }
            // Shrouded keys follow the same two cases as plain keys, and each is decrypted with
            // the store password before the chain search.
            if (shroudedKeys != null && shroudedKeys.length != 0 && namedShroudedKeys.size() == 0) {
                for (int i = 0; i < shroudedKeys.length; ++i) {
                    try {
                        final PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(shroudedKeys[i].decrypt(password));
                        final Certificate[] certChain = this.findCertChain(this.copyPrivateKey(privateKeyInfo), certificates);
                        final KeyEntry keyEntry = new KeyEntry(this);
                        if (certChain == null) {
                            continue;
                        }
                        keyEntry.chain = certChain.clone();
                        chainCertificates.add(keyEntry.chain[0]);
                        keyEntry.encryptedKey = new PbeKeyProtector(password).encryptKeyMd5(privateKeyInfo);
                        final String alias = ((X509Certificate)keyEntry.chain[0]).getSerialNumber().toString() + ((X509Certificate)keyEntry.chain[0]).getSubjectDN().toString() + ((X509Certificate)keyEntry.chain[0]).getIssuerDN().toString();
                        this.entries.put(alias.toLowerCase(), keyEntry);
                    }
                    catch (final Exception ex) {
                        throw new IOException(ex.getMessage());
                    }
                }
            }
            else if (shroudedKeys != null && shroudedKeys.length != 0 && namedShroudedKeys.size() < shroudedKeys.length) {
                // Named shrouded keys are struck out by comparing their encoded encrypted forms,
                // not the decrypted keys.
                final Vector unnamedShroudedKeys = new Vector();
                for (int i = 0; i < shroudedKeys.length; ++i) {
                    unnamedShroudedKeys.add(shroudedKeys[i]);
                }
                final Enumeration<EncryptedPrivateKeyInfo> elements = namedShroudedKeys.elements();
                while (elements.hasMoreElements()) {
                    final EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = elements.nextElement();
                    // Drop only the first matching key
                    for (int j = 0; j < unnamedShroudedKeys.size(); ++j) {
                        if (this.bytesEqual(encryptedPrivateKeyInfo.encode(), ((EncryptedPrivateKeyInfo)unnamedShroudedKeys.elementAt(j)).encode())) {
                            unnamedShroudedKeys.remove(j);
                            j = unnamedShroudedKeys.size();
                        }
                    }
                }
                if (unnamedShroudedKeys.size() != 0) {
                    for (int j = 0; j < unnamedShroudedKeys.size(); ++j) {
                        try {
                            final PrivateKey copy = this.copyPrivateKey(new PrivateKeyInfo(((EncryptedPrivateKeyInfo)unnamedShroudedKeys.elementAt(j)).decrypt(password)));
                            final Certificate[] certChain = this.findCertChain(copy, certificates);
                            final KeyEntry keyEntry = new KeyEntry(this);
                            if (certChain == null) {
                                continue;
                            }
                            keyEntry.chain = certChain.clone();
                            chainCertificates.add(keyEntry.chain[0]);
                            keyEntry.encryptedKey = new PbeKeyProtector(password).encryptKeyMd5(copy);
                            final String alias = ((X509Certificate)keyEntry.chain[0]).getSerialNumber().toString() + ((X509Certificate)keyEntry.chain[0]).getSubjectDN().toString() + ((X509Certificate)keyEntry.chain[0]).getIssuerDN().toString();
                            this.entries.put(alias.toLowerCase(), keyEntry);
                        }
                        catch (final Exception ex) {
                            throw new IOException(ex.getMessage());
                        }
                    }
                }
            }
            // When no certificate was named and no chain was built, every certificate becomes a
            // CertOnlyEntry aliased by serial number, subject and issuer.
            if (certificates != null && certificates.length != 0 && namedCertificates.size() == 0 && chainCertificates.size() == 0) {
                for (int i = 0; i < certificates.length; ++i) {
                    try {
                        final CertOnlyEntry certOnlyEntry = new CertOnlyEntry(this);
                        certOnlyEntry.certificate = certificates[i];
                        final String alias = ((X509Certificate)certOnlyEntry.certificate).getSerialNumber().toString() + ((X509Certificate)certOnlyEntry.certificate).getSubjectDN().toString() + ((X509Certificate)certOnlyEntry.certificate).getIssuerDN().toString();
                        this.entries.put(alias.toLowerCase(), certOnlyEntry);
                    }
                    catch (final Exception ex) {
                        throw new IOException(ex.getMessage());
                    }
                }
            }
            else if (certificates != null && certificates.length != 0 && namedCertificates.size() < certificates.length) {
                // Otherwise start from all certificates and strike out those that match a named
                // certificate or a chain head by both serial number and encoding.
                final Vector unnamedCertificates = new Vector();
                for (int i = 0; i < certificates.length; ++i) {
                    unnamedCertificates.add(certificates[i]);
                }
                final Enumeration<Certificate> elements = namedCertificates.elements();
                while (elements.hasMoreElements()) {
                    final Certificate certificate = elements.nextElement();
                    // size is refreshed after each removal so the loop stays within the shortened
                    // vector.
                    for (int size = unnamedCertificates.size(), j = 0; j < size; ++j) {
                        if (((X509Certificate)certificate).getSerialNumber().compareTo(((X509Certificate)unnamedCertificates.elementAt(j)).getSerialNumber()) == 0 && this.bytesEqual(certificate.getEncoded(), ((X509Certificate)unnamedCertificates.elementAt(j)).getEncoded())) {
                            unnamedCertificates.remove(j);
                            size = unnamedCertificates.size();
                        }
                    }
                }
                // Only chain heads were recorded, so the intermediate and root certificates of a
                // chain remain here and are stored as loose certificates as well.
                if (chainCertificates.size() != 0) {
                    final Enumeration<Certificate> chainElements = chainCertificates.elements();
                    while (chainElements.hasMoreElements()) {
                        final Certificate certificate = chainElements.nextElement();
                        for (int size = unnamedCertificates.size(), j = 0; j < size; ++j) {
                            if (((X509Certificate)certificate).getSerialNumber().compareTo(((X509Certificate)unnamedCertificates.elementAt(j)).getSerialNumber()) == 0 && this.bytesEqual(certificate.getEncoded(), ((X509Certificate)unnamedCertificates.elementAt(j)).getEncoded())) {
                                unnamedCertificates.remove(j);
                                size = unnamedCertificates.size();
                            }
                        }
                    }
                }
                if (unnamedCertificates.size() != 0) {
                    for (int j = 0; j < unnamedCertificates.size(); ++j) {
                        final CertOnlyEntry certOnlyEntry = new CertOnlyEntry(this);
                        certOnlyEntry.certificate = (Certificate)unnamedCertificates.elementAt(j);
                        // These aliases use only the serial number and issuer, without the subject
                        // that the other derived aliases include.
                        final String alias = ((X509Certificate)certOnlyEntry.certificate).getSerialNumber().toString() + ((X509Certificate)certOnlyEntry.certificate).getIssuerDN().toString();
                        this.entries.put(alias.toLowerCase(), certOnlyEntry);
                    }
                }
            }
        }
    }
    
    private PrivateKey copyPrivateKey(final PrivateKey privateKey) throws Exception {
        // Rebuilds the key from its PKCS#8 encoding with a KeyFactory for the same algorithm from
        // the provider named by string 17; any failure propagates to the caller.
        return KeyFactory.getInstance(privateKey.getAlgorithm(), PKCS12KeyStoreS.decodedStrings[17]).generatePrivate(new PKCS8EncodedKeySpec(privateKey.getEncoded()));
    }
    
    /**
     * Compares two arrays element by element after a length check; both must be non-null.
     */
    private boolean bytesEqual(final byte[] first, final byte[] second) {
        if (first.length != second.length) {
            return false;
        }
        for (int i = 0; i < first.length; ++i) {
            if (first[i] != second[i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns the chain that starts with the certificate matching the key, or null if none
     * matches. The leaf is then extended by issuer name through the same list until a self-signed
     * certificate is reached.
     */
    private Certificate[] findCertChain(final PrivateKey privateKey, final Certificate[] certificates) throws Exception {
        boolean found = false;
        Certificate certificate = null;
        final String algorithm = privateKey.getAlgorithm();
        Signature signature = null;
        // Find the certificate whose public key verifies a signature made with the private key
        for (int i = 0; i < certificates.length && !found; ++i) {
            // The Signature is chosen from the key's algorithm name, and names 13 and 9 both map
            // to signature 7 from provider 16; a new one is created on every iteration.
            if (algorithm.equalsIgnoreCase(PKCS12KeyStoreS.decodedStrings[13])) {
                signature = Signature.getInstance(PKCS12KeyStoreS.decodedStrings[7], PKCS12KeyStoreS.decodedStrings[16]);
            }
            else if (algorithm.equalsIgnoreCase(PKCS12KeyStoreS.decodedStrings[9])) {
                signature = Signature.getInstance(PKCS12KeyStoreS.decodedStrings[7], PKCS12KeyStoreS.decodedStrings[16]);
            }
            else if (algorithm.equalsIgnoreCase(PKCS12KeyStoreS.decodedStrings[12])) {
                signature = Signature.getInstance(PKCS12KeyStoreS.decodedStrings[8], PKCS12KeyStoreS.decodedStrings[11]);
            }
            else if (algorithm.equalsIgnoreCase(PKCS12KeyStoreS.decodedStrings[15])) {
                signature = Signature.getInstance(PKCS12KeyStoreS.decodedStrings[14], PKCS12KeyStoreS.decodedStrings[10]);
            }
            // Any exception here moves on to the next certificate, including the one thrown when
            // the algorithm matched none of the names above and no Signature exists.
            try {
                signature.initSign(privateKey);
                signature.update(PKCS12KeyStoreS.signatureSeed);
                final byte[] sign = signature.sign();
                signature.initVerify(certificates[i].getPublicKey());
                signature.update(PKCS12KeyStoreS.signatureSeed);
                // A verified signature shows that the certificate holds the public half of this
                // key; the first such certificate wins.
                if (signature.verify(sign)) {
                    found = true;
                    certificate = certificates[i];
                }
            }
            catch (final Exception ex) {}
        }
        if (!found) {
            return null;
        }
        try {
            // A certificate that verifies under its own public key is self-signed and forms a
            // one-element chain.
            certificate.verify(certificate.getPublicKey());
            return new Certificate[] { certificate };
        }
        catch (final Exception ex) {
            // Not self-signed: follow issuers until a self-signed certificate is reached
            boolean complete = false;
            int j = 0;
            Principal principal = null;
            final Vector<Certificate> vector = new Vector<Certificate>();
            vector.addElement(certificate);
            // Example: leaf L issued by B, B issued by root R, list [R, L, B]. Start with [L] and
            // look for subject B, found at index 2; it is appended, the target becomes R, and j is
            // reset so the scan restarts at 0. There R is found and appended, and since it is its
            // own issuer the walk ends with [L, B, R].
            for (principal = ((X509Certificate)certificate).getIssuerDN(); !complete && j < certificates.length; ++j) {
                final Principal subjectDN = ((X509Certificate)certificates[j]).getSubjectDN();
                if (subjectDN.equals(principal)) {
                    // Meeting a certificate already in the chain ends the walk, so an issuer cycle
                    // can't loop forever.
                    if (!vector.isEmpty() && vector.contains(certificates[j])) {
                        break;
                    }
                    vector.addElement(certificates[j]);
                    principal = ((X509Certificate)certificates[j]).getIssuerDN();
                    if (subjectDN.equals(principal)) {
                        complete = true;
                    }
                    j = -1;
                }
            }
            // If an issuer is missing from the list, the scan runs to the end and the partial
            // chain built so far is returned.
            final Certificate[] chain = new Certificate[vector.size()];
            for (int k = 0; k < chain.length; ++k) {
                chain[k] = vector.elementAt(k);
            }
            vector.removeAllElements();
            return chain;
        }
    }
    
    /**
     * Checks that each certificate's issuer equals the next one's subject and that no certificate
     * appears twice, using Certificate equality in a HashSet. Example: [A, B] with A issued by B
     * passes, while [A, A] fails the set-size test even if A is self-signed.
     */
    private boolean isValidChain(final Certificate[] chain) {
        for (int i = 0; i < chain.length - 1; ++i) {
            if (!((X509Certificate) chain[i]).getIssuerX500Principal().equals(((X509Certificate) chain[i + 1]).getSubjectX500Principal())) {
                return false;
            }
        }
        final Set<Certificate> set = new HashSet<Certificate>(Arrays.asList(chain));
        return set.size() == chain.length;
    }
    
    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception object itself is
        // thrown; the RuntimeException return type only lets callers write throw in front of the
        // call.
        throw (T) thrown;
    }
    
    /**
     * Starts empty and without a certificate factory; engineLoad or the setters fill it.
     */
    public PKCS12KeyStoreS() {
        super();
        this.entries = new Hashtable();
        this.certFactory = null;
    }
    
    // A private key held encrypted by PbeKeyProtector, with its chain, stored without a name
    private static class KeyEntry {
        byte[] encryptedKey;
        Certificate[] chain;

        KeyEntry(final PKCS12KeyStoreS keyStore) {
        }
    }

    // A private key held encrypted by PbeKeyProtector, with its chain, stored under its alias
    private static class NamedKeyEntry {
        byte[] encryptedKey;
        Certificate[] chain;

        NamedKeyEntry(final PKCS12KeyStoreS keyStore) {
        }
    }

    // A certificate stored under its alias
    private static class TrustedCertEntry {
        Certificate certificate;

        TrustedCertEntry(final PKCS12KeyStoreS keyStore) {
        }
    }

    // A certificate stored without a name
    private static class CertOnlyEntry {
        Certificate certificate;

        CertOnlyEntry(final PKCS12KeyStoreS keyStore) {
        }
    }

    // Strings are stored XOR-masked with a five-value key
    private static String decode(final String s) {
        final char[] charArray = s.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            // The mask value cycles with the position modulo 5, and masking the same text twice
            // restores it; the result is interned.
            charArray[i] ^= (char)((i % 5 == 0) ? 127 : ((i % 5 == 1) ? 80 : ((i % 5 == 2) ? 73 : ((i % 5 == 3) ? 122 : 112))));
        }
        return new String(charArray).intern();
    }
    
    static {
        // Each element passes through decode in order, so index i of decodedStrings is the
        // unmasked form of element i.
        final String[] encoded = new String[] {
            "", "", "", "", "", "", "N~{THK`gKALe}C^N~xH^N~z", ",\030\010HEI' \016\030-\003\010", ",\030\010K\007\026$!>#>", "N~{THK`gKALe}C^N~xTA",
            "6\022\00403:", "6\022\00403:", ";\003\010", "-\003\010", ",\030\010HEI' \016\030:\023\015)1", ":\023", ",%'(\003\036\003 \035\036", "6\022\00403:", "", "",
            "'~|JI", "N~}", "", "", ",\005\007", "", "\0251?\033^\0115;\011\031\020>"
        };
        final String[] decodedStrings2 = new String[encoded.length];
        for (int i = 0; i < encoded.length; ++i) {
            decodedStrings2[i] = decode(encoded[i]);
        }
        decodedStrings = decodedStrings2;
        // Time zero, which every alias reports as its creation date.
        creationDate = new Date(0L);
        // The signing seed comes from decode in the same way as the table.
        signatureSeed = decode("").getBytes();
        certClass = null;
        try {
            // If the class named here can't be loaded, certClass stays null and the certificate
            // getters return stored objects without re-parsing them.
            certClass = Class.forName(decode(""));
        }
        catch (Exception ex) {}
    }
}
