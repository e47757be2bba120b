package com.novell.chat;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Certificate exception that carries the certificate chain
 * it was raised for.
 */
public class CertificateChainException extends CertificateException
{
  private X509Certificate[] m_certificateChain;
  /**
   * The chain array is stored as given, and getCertificateChain returns that same reference.
   */
  public CertificateChainException(Exception ex, X509Certificate[] certificateChain)
  {
    super(ex);
    this.m_certificateChain = certificateChain;
  }
  public X509Certificate[] getCertificateChain()
  {
    return m_certificateChain;
  }
}
