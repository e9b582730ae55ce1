package com.ibm.crypto.provider;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

/**
 * A Cipher made directly from a CipherSpi, its provider and its transformation, with
 * which PbeKeyProtector seals and unseals keys.
 */
final class CipherForKeyProtector extends Cipher {

    CipherForKeyProtector(CipherSpi cipherSpi, Provider provider, String transformation) {
        super(cipherSpi, provider, transformation);
    }
}
