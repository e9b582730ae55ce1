package com.ibm.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the certificate chain of a certificate from a list of candidate
 * certificates: it follows the issuer names, verifies each signature and
 * ends at a self-signed certificate.
 */
class CertChainBuilder {

	private List intermediates = new ArrayList();
	private X509Certificate root;

	/**
	 * Builds the chain of <code>leaf</code>; throws a CertificateException
	 * where no chain reaches a self-signed certificate.
	 */
	void build(X509Certificate leaf, List candidates) throws GeneralSecurityException {
		intermediates = new ArrayList();
		root = null;
		X509Certificate current = leaf;
		for (int n = 0; n <= candidates.size(); n++) {
			if (current.getSubjectX500Principal().equals(current.getIssuerX500Principal())
					&& verifies(current, current)) {
				root = current;
				return;
			}
			intermediates.add(current);
			X509Certificate issuer = null;
			Iterator it = candidates.iterator();
			while (issuer == null && it.hasNext()) {
				X509Certificate candidate = (X509Certificate) it.next();
				if (candidate.getSubjectX500Principal().equals(current.getIssuerX500Principal())
						&& verifies(current, candidate)) {
					issuer = candidate;
				}
			}
			if (issuer == null) {
				throw new CertificateException("No issuer found for " + current.getSubjectX500Principal());
			}
			current = issuer;
		}
		throw new CertificateException("No self-signed certificate ends the chain of " + leaf.getSubjectX500Principal());
	}

	private static boolean verifies(X509Certificate cert, X509Certificate issuer) {
		try {
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The leaf first, then each issuer up to the root, without the root.
	 */
	List getIntermediates() {
		return intermediates;
	}

	/**
	 * The self-signed certificate that ends the chain.
	 */
	X509Certificate getRoot() {
		return root;
	}
}
