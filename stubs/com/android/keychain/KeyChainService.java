/*
 * Stand-in for the device's credential storage, which Robolectric lacks: the KeyChain service that
 * android.security.KeyChain binds, and what the certificate installer does when the user confirms the dialog of
 * KeyChain.createInstallIntent(). Every answer comes from the certificates installed through it.
 */
package com.android.keychain;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.security.IKeyChainService;
import android.security.KeyChain;

import com.android.org.conscrypt.TrustedCertificateStore;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class KeyChainService extends IKeyChainService.Default
{
	private final Map<String, byte[]> certificates = new HashMap<String, byte[]>();
	private final Binder binder = new Binder();

	public KeyChainService()
	{
		binder.attachInterface(this, IKeyChainService.Stub.DESCRIPTOR);
	}

	@Override
	public IBinder asBinder()
	{
		return binder;
	}

	/*
	 * Confirms the install dialog: keeps the certificate under its name and adds it to the user's CA certificates.
	 */
	public void install(Intent installIntent) throws Exception
	{
		X509Certificate certificate = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(installIntent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE)));
		new TrustedCertificateStore().installCertificate(certificate);
		certificates.put(installIntent.getStringExtra(KeyChain.EXTRA_NAME), certificate.getEncoded());
	}

	@Override
	public byte[] getCertificate(String alias)
	{
		return certificates.get(alias);
	}

	/*
	 * An installed CA certificate is the whole chain of its alias.
	 */
	@Override
	public byte[] getCaCertificates(String alias)
	{
		return certificates.get(alias);
	}
}
