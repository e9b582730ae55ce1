package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * Helpers shared by this provider's engines.
 */
final class JCAUtil {

    private static SecureRandom secureRandom;

    private JCAUtil() {
    }

    /**
     * Returns the one SecureRandom that engines use when the caller gives none.
     */
    static synchronized SecureRandom getSecureRandom() {
        if (secureRandom == null) {
            secureRandom = new SecureRandom();
        }
        return secureRandom;
    }
}
