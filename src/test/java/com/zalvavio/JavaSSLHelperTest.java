/*
 * Robolectric tests for JavaSSLHelper. A local HTTPS server shows that trusting a DER certificate
 * makes its server reachable and that a later trust call keeps it. Bytes that are not a
 * certificate must leave the default socket factory untouched. The install flow runs through
 * Example.host() and Example.start(), with KeyChainService.install() playing the user confirming
 * the dialog.
 */
package com.zalvavio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.security.KeyChain;

import com.android.keychain.KeyChainService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaSSLHelperTest
{
	private static byte[] resource(String name) throws IOException
	{
		return JavaSSLHelperTest.class.getResourceAsStream(name).readAllBytes();
	}

	/*
	 * Serves HTTPS on localhost with a certificate that testca.der issued; answers the port.
	 */
	private static int serve() throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(JavaSSLHelperTest.class.getResourceAsStream("/server.p12"), "changeit".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port; binding to loopback keeps the server local,
		// with a backlog of 5.
		ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (true)
			{
				try (Socket socket = server.accept())
				{
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// Skips request headers up to the blank line; if the client closes first,
					// readLine returns null, and the resulting exception is swallowed below.
					while (!request.readLine().isEmpty())
					{
					}
					// A bare status line with no body; closing the socket ends the response.
					socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
				}
				catch (Exception e)
				{
				}
			}
		});
		// A daemon thread, so its endless accept loop does not keep the JVM running after the
		// tests.
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	private static int get(int port) throws IOException
	{
		// A failed TLS handshake reaches the caller as an IOException from getResponseCode.
		return ((HttpsURLConnection)new URL("https://localhost:" + port + "/").openConnection()).getResponseCode();
	}

	@Test
	public void trustedCaMakesItsServerReachableAndStaysTrustedAfterLaterCalls() throws Exception
	{
		int port = serve();

		// Before the call, the default trust does not accept this server's chain.
		assertThrows(IOException.class, () -> get(port));
		JavaSSLHelper.TrustCertificate(resource("/testca.der"));
		assertEquals(200, get(port));
		// Trusting a different certificate later must not drop the trust already given to
		// testca.der.
		JavaSSLHelper.TrustCertificates(new byte[][]{ resource("/other.der") });
		assertEquals(200, get(port));
	}

	@Test
	public void bytesThatAreNoCertificateThrowAndKeepTheSocketFactory()
	{
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();

		// Three bytes that cannot parse as a certificate; the same factory object must remain the
		// default afterwards.
		assertThrows(RuntimeException.class, () -> JavaSSLHelper.TrustCertificates(new byte[][]{ { 1, 2, 3 } }));
		assertSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	@Test
	public void installDialogOpensUntilItsCertificateIsInstalledWithAnIssuerHoldingTheTitle() throws Exception
	{
		KeyChainService keyChain = Example.host();
		Activity activity = Example.start();
		byte[] ca = resource("/testca.der");

		// The title "Test CA" differs from the second argument "testca"; the dialog must carry the
		// title as EXTRA_NAME.
		assertFalse(Example.isInstalled("Test CA", activity));
		JavaSSLHelper.InstallCertificate(ca, "Test CA", "testca", activity);
		Intent dialog = shadowOf(activity).getNextStartedActivity();
		assertArrayEquals(ca, dialog.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));
		assertEquals("Test CA", dialog.getStringExtra(KeyChain.EXTRA_NAME));

		keyChain.install(dialog);
		assertTrue(Example.isInstalled("Test CA", activity));
		JavaSSLHelper.InstallCertificate(ca, "Test CA", "testca", activity);
		// Once installed, the same title opens no dialog.
		assertNull(shadowOf(activity).getNextStartedActivity());
		JavaSSLHelper.InstallCertificate(ca, "Other", "other", activity);
		// The same bytes under a new title still open a dialog, so the installed check follows the
		// title, not the bytes.
		assertNotNull(shadowOf(activity).getNextStartedActivity());
	}
}
