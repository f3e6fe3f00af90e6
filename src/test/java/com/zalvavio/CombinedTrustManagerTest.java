/*
 * Tests CombinedTrustManager through fake Delegate trust managers that count their checks and
 * accept or reject by a fixed flag. The tests expect checks to try delegates in the order they
 * were added and stop at the first one that accepts. They expect a CertificateException when every
 * delegate rejects or none was added. They also expect accepted issuers to be every delegate's
 * issuers joined in order.
 */
package com.zalvavio;

import static org.junit.Assert.*;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class CombinedTrustManagerTest
{
	private static class Delegate implements X509TrustManager
	{
		final boolean accepts;
		final X509Certificate[] issuers;
		int checks;

		Delegate(boolean accepts, X509Certificate... issuers)
		{
			this.accepts = accepts;
			this.issuers = issuers;
		}

		public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException
		{
			// Client checks go through the server check, so both kinds raise the same counter.
			checkServerTrusted(certificates, authType);
		}

		public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException
		{
			checks++;
			if (!accepts)
			{
				throw new CertificateException();
			}
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return issuers;
		}
	}

	private static CombinedTrustManager combine(Delegate... delegates)
	{
		CombinedTrustManager combined = new CombinedTrustManager();
		for (Delegate delegate : delegates)
		{
			combined.addTrustManager(delegate);
		}
		return combined;
	}

	@Test
	public void firstAcceptingDelegateEndsClientAndServerChecks() throws Exception
	{
		Delegate rejecting = new Delegate(false), accepting = new Delegate(true), last = new Delegate(true);
		CombinedTrustManager combined = combine(rejecting, accepting, last);

		combined.checkClientTrusted(null, "RSA");
		combined.checkServerTrusted(null, "RSA");

		// Each of the two calls tries rejecting, then ends at accepting, giving 2 and 2; last is
		// never reached, giving 0.
		assertEquals(2, rejecting.checks);
		assertEquals(2, accepting.checks);
		assertEquals(0, last.checks);
	}

	@Test
	public void checksThrowWhenEveryDelegateRejectsOrThereIsNone()
	{
		// Two cases: two rejecting delegates, and a manager with no delegates at all.
		for (CombinedTrustManager combined : new CombinedTrustManager[]{ combine(new Delegate(false), new Delegate(false)), combine() })
		{
			assertThrows(CertificateException.class, () -> combined.checkClientTrusted(null, "RSA"));
			assertThrows(CertificateException.class, () -> combined.checkServerTrusted(null, "RSA"));
		}
	}

	@Test
	public void acceptedIssuersAreTheUnionInDelegateOrderWithDuplicates() throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(getClass().getResourceAsStream("/server.p12"), "changeit".toCharArray());
		Certificate[] chain = keyStore.getCertificateChain("server");
		// The keystore's chain holds the leaf first and its issuer second.
		X509Certificate server = (X509Certificate)chain[0], ca = (X509Certificate)chain[1];

		CombinedTrustManager combined = combine(new Delegate(true, ca, server), new Delegate(true), new Delegate(true, ca));

		// ca appears twice because duplicates are kept, and the middle delegate's empty array adds
		// nothing.
		assertArrayEquals(new X509Certificate[]{ ca, server, ca }, combined.getAcceptedIssuers());
	}
}
