/*
 * Lets an Android app use extra CA certificates in two ways: by offering them to the system
 * through the KeyChain install dialog, and by trusting them inside the process for
 * HttpsURLConnection. TrustCertificates adds parsed certificates to a static in-memory key store
 * that only grows. Each call then rebuilds a CombinedTrustManager, with the system defaults first
 * and that store second, and sets it as the default HTTPS socket factory. IsCertificateInstalled
 * and InstallCertificate look for a certificate by different means: a KeyChain alias and an
 * issuer-name substring.
 */
package com.zalvavio;

import android.app.Activity;
import android.content.Intent;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class JavaSSLHelper
{
	/**
	 * Shared by every TrustCertificates call. It is created empty on first use and never cleared,
	 * so certificates from earlier calls stay trusted.
	 */
	private static KeyStore sKeyStore;
	
	/*
	 * Checks to see if a certificate is installed based on the title.
	 * Intended use is to prevent multiple installs of the same cert.
	 */
	public static boolean IsCertificateInstalled(String certTitle, Activity activity) throws KeyChainException,
	InterruptedException, KeyStoreException, CertificateException,
	NoSuchAlgorithmException, IOException
	{
		// A non-null chain means KeyChain knows an alias equal to certTitle. The lookup blocks,
		// which is why InterruptedException is declared.
		return KeyChain.getCertificateChain(activity.getApplicationContext(), certTitle) != null;
	}
	
	/*
	 * This code will attempt to see if the certificate is installed.
	 * If it isn't: The security dialog will appear to install the certificate.
	 */
	public static void InstallCertificate(byte[] cert, String certName, String certTitle, Activity activity)
	{
		try
		{
			// AndroidCAStore lists the CA certificates the device trusts, both system and
			// user-installed.
			KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");

			Log.d("AndroidHttps","Checking if certificate is installed.");
			Log.d("AndroidHttps","Looking for: "+certTitle);
			if(keyStore !=null)
			{
				// A KeyStore must be loaded before aliases() can be read; null arguments suit this
				// platform-backed store.
				keyStore.load(null,null);
				Enumeration<String> e = keyStore.aliases();

				while(e.hasMoreElements())
				{
					String alias = e.nextElement();

					X509Certificate certificate = (X509Certificate)keyStore.getCertificate(alias);

					// Matching is a substring test on the issuer DN. A certTitle of "Example"
					// matches any issuer containing it, and the first match returns before the
					// dialog is shown.
					Log.d("AndroidHttps","Certificate: " + certificate.getIssuerX500Principal().getName());

					// Check if the certificate is the one we're looking for.
					if(certificate.getIssuerX500Principal().getName().contains(certTitle))
					{
						Log.d("AndroidHttps","Certificate Found!");
						return; //Cert already installed, we do not want to install it again.
					}
				}
			}
		}
		catch (IOException e)
		{e.printStackTrace();}
		catch (KeyStoreException e) 
		{e.printStackTrace();}
		catch (NoSuchAlgorithmException e) 
		{e.printStackTrace();}
		catch (CertificateException e) 
		{e.printStackTrace();}

		// Reached when no issuer matched, or when the store lookup failed; those exceptions are
		// only printed.
		Intent installIntent = KeyChain.createInstallIntent();
		installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, cert);
		installIntent.putExtra(KeyChain.EXTRA_NAME, certName);
		// Opens the system install dialog. The user may cancel, and no result is read back here.
		activity.startActivity(installIntent);
	}
	
	public static void TrustCertificate(byte[] bytes)
	{
		TrustCertificates(new byte[][]{ bytes });
	}
	
	public static void TrustCertificates(byte[][] certs)
	{
		try
		{
			if (sKeyStore == null)
			{
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				keyStore.load(null, null);

				sKeyStore = keyStore;
			}

			for (int i = 0; i < certs.length; i++)
			{
				Certificate certificate = readCertificate(certs[i]);

				// The alias comes from the current size, so an empty store gets "ca0", then "ca1".
				// Adding the same bytes twice stores two entries.
				sKeyStore.setCertificateEntry("ca" + sKeyStore.size(), certificate);
			}

			// Default trust managers of the system.
			TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trusted CAs.
			defaultTmf.init((KeyStore)null);

			// Trust managers which trust the CAs inside our keystore.
			TrustManagerFactory ownTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			ownTmf.init(sKeyStore);

			TrustManager[] defaultTrustManagers = defaultTmf.getTrustManagers();
			TrustManager[] ownTrustManagers = ownTmf.getTrustManagers();

			// Delegates are tried in insertion order and the first one to accept wins. If none
			// accepts, a CertificateException is thrown.
			CombinedTrustManager combinedTrustManager = new CombinedTrustManager();

			// Add all default trust managers first... 
			for (TrustManager tm : defaultTrustManagers)
			{
				if (tm instanceof X509TrustManager)
				{
					combinedTrustManager.addTrustManager((X509TrustManager)tm);
				}
			}

			// then add our trust managers as well.
			for (TrustManager tm : ownTrustManagers)
			{
				if (tm instanceof X509TrustManager)
				{
					combinedTrustManager.addTrustManager((X509TrustManager)tm);
				}
			}

			SSLContext sslContext = SSLContext.getInstance("TLS");

			// Null key managers mean no client certificate is offered; a null SecureRandom selects
			// the default source.
			sslContext.init(null, new TrustManager[]{ combinedTrustManager }, null);

			// Applies only to HttpsURLConnections opened after this. Each call replaces the
			// previous factory, which is harmless because the store keeps all earlier
			// certificates.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

			Log.d("AndroidHttps", "Default SSL Socket set.");
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every checked failure is rethrown unchecked, since the method declares no
			// exceptions.
			throw new RuntimeException(e);
		}
		catch (KeyManagementException e)
		{
			throw new RuntimeException(e);
		}
		catch (KeyStoreException e)
		{
			throw new RuntimeException(e);
		}
		catch (CertificateException e)
		{
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * CertificateFactory accepts a single DER or PEM X.509 certificate. Parse errors propagate as
	 * CertificateException, and a failure to close the in-memory stream is ignored.
	 */
	private static Certificate readCertificate(byte[] bytes) throws CertificateException
	{
		InputStream caInput = new BufferedInputStream(new ByteArrayInputStream(bytes));

		Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(caInput);

		try
		{
			caInput.close();
		}
		catch (IOException e)
		{
		}

		return certificate;
	}
}
