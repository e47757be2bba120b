/*
 * Trust check that CertificateVerifier consults for chains its default manager rejects.
 */
package com.novell.chat;

import java.security.cert.X509Certificate;

public interface LogEntry
{
	boolean isTrusted(X509Certificate[] x509Certificates);
}
