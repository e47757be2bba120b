/*
 * Validates server certificate chains and SSL session host names for the chat connection.
 * checkServerTrusted and getAcceptedIssuers delegate to the platform's default X509TrustManager,
 * which is created once and cached statically. When that manager rejects a server chain, the
 * LogEntry registered through setVerifier can still accept it. verifyHostname matches the
 * session's peer host against the certificate's IP or DNS alternative names, falling back to
 * subject common names, and isTrustedSocket combines that check with the registered verifier.
 */
package com.novell.chat;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for the chat server connection. It delegates to the default trust manager
 * and falls back to a registered verifier for certificates the user has accepted; it also
 * verifies the host name of an SSL session against the peer certificate.
 */
 class CertificateVerifier implements X509TrustManager
{
	/**
	 * Shared by all instances; null means only the default trust manager decides.
	 */
	private static LogEntry verifier = null;
	private static X509TrustManager defaultTrustManager;

	public static List<String> getCommonNames(final X509Certificate certificate)
	{
		final List<String> commonNames = new ArrayList<String>();
		String subjectName = certificate.getSubjectX500Principal().getName();
		// Splits the RFC 2253 subject name on commas not preceded by a backslash. Example:
		// "CN=chat.example.com,O=Org" gives ["chat.example.com"], while any part without "=" makes
		// the whole result null.
		String[] parts = subjectName.split("(?<!\\\\),");
		String delimiter = "=";
		for(String part: parts)
		{
			part = part.trim();
			int index = part.indexOf(delimiter);
			if(index == -1)
			{
				/*
				 * If we don't find what is expected, assume the certificate name is in an unsupported format
				 * and return null.
				 */
				return null;
			}
			else
			{
				String attributeType = part.substring(0, index).trim();
				if("CN".equalsIgnoreCase(attributeType))
				{
					/*
					 * the value will start at index + 1. This is because delimiter is used.
					 */
					commonNames.add(part.substring(index + 1, part.length()).trim());
				}
			}
		}
		return commonNames;
	}
	
	public static X509TrustManager getDefaultTrustManager()
	{
		// Cached after the first success; a null result is retried on the next call.
		if (defaultTrustManager == null)
		{
			defaultTrustManager = loadDefaultTrustManager();
		}
		return defaultTrustManager;
	}
	
	private static X509TrustManager loadDefaultTrustManager()
	{
		try
		{
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust anchors.
			trustManagerFactory.init((KeyStore)null);
			for(TrustManager trustManager : trustManagerFactory.getTrustManagers())
			{
				if(trustManager instanceof X509TrustManager)
				{
					return (X509TrustManager)trustManager;
				}
			}
		}
		catch(NoSuchAlgorithmException exception)
		{
			/*
			 * ignore
			 */
		}
		catch (KeyStoreException exception)
		{
			/*
			 * ignore
			 */
		}
		// Null when the factory offers no X509TrustManager or cannot be created.
		return null;
	}

	public static void setVerifier(LogEntry validator)
	{
		verifier = validator;
	}

	public static void verifyHostname(final SSLSession session) throws SSLPeerUnverifiedException
	{
		boolean throwUnverified = true;
		try
		{
			final String host = session.getPeerHost();
			final X509Certificate certificate = (X509Certificate)session.getPeerCertificates()[0];

			final Collection subAltNames = certificate.getSubjectAlternativeNames();
			if(isIpAddress(host))
			{
				if(subAltNames != null)
				{
					for(final Iterator iterator = subAltNames.iterator(); iterator.hasNext();)
					{
						final List entry = (List)iterator.next();
						// General name type 7 is iPAddress, and each entry is a two-element list
						// of type and value. An IP host is checked only against these entries,
						// never against common names.
						if((entry.size() == 2) && (((Integer)entry.get(0)).intValue() == 7))
						{
							String ipAddressInCert = (String)entry.get(1);
							if(host.equalsIgnoreCase(ipAddressInCert))
							{
								throwUnverified = false;
								break;
							}
						}
					}
				}
				if(throwUnverified)
				{
					throw new SSLPeerUnverifiedException("No IP address in the certificate matched the requested host name.");
				}
			}
			else
			{
				boolean doesNotMatchRequestedHostname = false;
				if(subAltNames != null)
				{
					for(final Iterator iterator = subAltNames.iterator(); iterator.hasNext();)
					{
						final List entry = (List)iterator.next();
						// Type 2 is dNSName; the loop stops at the first entry matching the host.
						if((entry.size() == 2) && (((Integer)entry.get(0)).intValue() == 2))
						{
							final String dsnNameInCert = (String)entry.get(1);
							if(!matchesHostName(host, dsnNameInCert))
							{
								doesNotMatchRequestedHostname = true;
							}
							else
							{
								throwUnverified = false;
								break;
							}
						}
					}
				}
				
				// The common names are only checked when no DNS name in the certificate was rejected.
				if(throwUnverified && !doesNotMatchRequestedHostname)
				{
					// Each dNSName entry either matches or sets the rejection flag, so common
					// names are reached only when the certificate has no dNSName entry.
					for(final String commonName : getCommonNames(certificate))
					{
						if(commonName != null)
						{
							if(matchesHostName(host, commonName))
							{
								throwUnverified = false;
								break;
							}
						}
					}
				}
			}
		}
		catch(CertificateParsingException certificateParsingException)
		{
			// Parse failures surface as the same exception type that isTrustedSocket catches.
			throw new SSLPeerUnverifiedException("Unable to parse the remote certificate to verify its host name: " + certificateParsingException.getMessage());
		}
		
		if(throwUnverified)
		{
			throw new SSLPeerUnverifiedException("No host name in the certificate matched the requested host name.");
		}
	}

	public static boolean isIpAddress(final String host)
	{
		final String[] ipAddressBlocks = host.split("\\.");
		if(ipAddressBlocks.length != 4)
		{
			return false;
		}
		for(final String ipAddressBlock : ipAddressBlocks)
		{

			try
			{
				int ipBlockValue = Integer.parseInt(ipAddressBlock);
				if((ipBlockValue < 0) || (ipBlockValue > 255))
				{
					return false;
				}
			}
			catch(final NumberFormatException numberFormatException)
			{
				return false;
			}
		}
		return true;
	}

	public static boolean matchesHostName(final String host, final String dsnNameInCert)
	{
		final boolean matches;
		if(host.equalsIgnoreCase(dsnNameInCert))
		{
			matches = true;
		}
		else
		{
			String[] certNameArray = dsnNameInCert.split("\\.");
			String[] hostNameArray = host.split("\\.");
			// Without an exact match, both names need the same label count. For example,
			// "*.example.com" against "a.chat.example.com" fails here, with 3 labels against 4.
			if ((certNameArray.length == 0) || (certNameArray.length != hostNameArray.length))
			{
				matches = false;
			}
			else
			{
				// Label 0 is left for the wildcard test below; every later label must match
				// case-insensitively, e.g. "example" and "com" for host "chat.example.com".
				for (int i = 1; i < certNameArray.length ; i++)
				{
					if(!hostNameArray[i].equalsIgnoreCase(certNameArray[i]))
					{
						return false;
					}
				}
				// A wildcard is only accepted in the first label of a name with at least three labels.
				matches = ("*".equals(certNameArray[0]) && (certNameArray.length >=3));
			}
		}

		return matches;
	}

	private static boolean isCustomTrusted(X509Certificate[] chain)
	{
		// Without a registered verifier, a chain rejected elsewhere stays rejected.
		return verifier != null && verifier.isTrusted(chain);
	}

	protected static X509Certificate[] getPeerCertificates(final SSLSocket socket)
	{
		try
		{
			return (X509Certificate[])socket.getSession().getPeerCertificates();
		}
		catch(final SSLPeerUnverifiedException sslPeerUnverifiedException)
		{
			// The verifier then receives null for a session with no verified peer.
			return null;
		}
	}

	public static boolean isTrustedSocket(SSLSocket socket)
	{
		try
		{
			// A matching host name is enough; on a mismatch the socket is still accepted if the
			// registered verifier trusts the peer chain.
			verifyHostname(socket.getSession());
			return true;
		}
		catch(final SSLPeerUnverifiedException sslPeerUnverifiedException)
		{
			return isCustomTrusted(getPeerCertificates(socket));
		}
	}

	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType)
	{
		try
		{
			getDefaultTrustManager().checkClientTrusted(chain, authType);
		}
		catch (CertificateException e)
		{
			/*
			 * ignore
			 */
		}
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateChainException
	{
		try
		{
			// The default trust anchors are tried first, and the verifier is consulted only after
			// they reject the chain.
			getDefaultTrustManager().checkServerTrusted(chain, authType);
		}
		catch (final CertificateException ex)
		{
			if (!isCustomTrusted(chain))
			{
				// Callers receive both the rejection cause and the offered chain.
				throw new CertificateChainException(ex, chain);
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		// Only the default anchors are listed; certificates accepted through the verifier are not
		// included.
		return getDefaultTrustManager().getAcceptedIssuers();
	}
}
