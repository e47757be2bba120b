/*
 * CertificateChainException subtype taking the same cause and certificate chain, adding no state
 * of its own.
 */
package com.novell.chat;

import java.security.cert.X509Certificate;

public class SslVerificationException extends CertificateChainException {
	public SslVerificationException(Exception ex, X509Certificate[] certificates) {
		super(ex, certificates);
	}
}
