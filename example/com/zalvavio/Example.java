/*
 * Sets up Robolectric so that android.security.KeyChain reaches an in-process KeyChainService,
 * launches the app's launcher activity, then tries each certificate file named in the "certs"
 * system property and fetches the "url" property over HTTPS, printing every outcome. host() must
 * run before start() and before any KeyChain call, because it registers the service binding and
 * the trust store folder. isInstalled() drives the main looper while a worker thread waits on
 * KeyChain. JavaSSLHelperTest reuses host(), start() and isInstalled().
 */
package com.zalvavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.security.IKeyChainService;
import android.security.KeyChain;

import com.android.keychain.KeyChainService;
import com.android.org.conscrypt.JSSEProvider;
import com.android.org.conscrypt.TrustedCertificateStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUserManager.UserState;

/*
 * The host's part, as the README starts it: Android opens the activity, the game's scripts call JavaSSLHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	/*
	 * Puts the stand-in for the device's credential storage into Robolectric, with AndroidCAStore on a new folder.
	 */
	public static KeyChainService host() throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application.getSystemService(UserManager.class)).setUserState(Process.myUserHandle(), UserState.STATE_RUNNING_UNLOCKED);

		// Registers a system-flagged service in package com.android.keychain as the answer to an
		// intent whose action is the IKeyChainService class name, so resolving that intent finds
		// keyChain's component.
		ResolveInfo resolveInfo = new ResolveInfo();
		ServiceInfo service = resolveInfo.serviceInfo = new ServiceInfo();
		service.packageName = "com.android.keychain";
		service.name = KeyChainService.class.getName();
		service.applicationInfo = new ApplicationInfo();
		service.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(IKeyChainService.class.getName()), resolveInfo);

		KeyChainService keyChain = new KeyChainService();
		// Binding to that component hands out keyChain's Binder, whose attached local interface is
		// the KeyChainService object itself.
		shadowOf(application).setComponentNameAndServiceForBindService(service.getComponentName(), keyChain.asBinder());

		Security.addProvider(new JSSEProvider());
		// Each call of host() points the user CA directory at a fresh temporary folder, so it
		// starts empty, and KeyChainService.install() writes certificates there.
		TrustedCertificateStore.setDefaultUserDirectory(Files.createTempDirectory("cacerts").toFile());
		return keyChain;
	}

	public static Activity start() throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		// launch is null when the package has no launch intent, and this line then fails; setup()
		// takes the activity through create, start and resume.
		return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
	}

	/*
	 * Calls IsCertificateInstalled off the main thread, as Unity does; KeyChain binds on the main looper.
	 */
	public static boolean isInstalled(String certTitle, Activity activity) throws Exception
	{
		// The call runs on its own thread because KeyChain's binding needs main looper callbacks;
		// waiting for it on the main thread would block those callbacks forever.
		FutureTask<Boolean> task = new FutureTask<Boolean>(() -> JavaSSLHelper.IsCertificateInstalled(certTitle, activity));
		Thread thread = new Thread(task);
		thread.start();
		while (thread.isAlive())
		{
			// Runs pending main looper work about every 10 ms until the worker ends; task.get()
			// then returns its answer or rethrows its failure wrapped in an ExecutionException.
			shadowOf(Looper.getMainLooper()).idle();
			thread.join(10);
		}
		return task.get();
	}

	@Test
	public void run() throws Exception
	{
		// host() comes first so the KeyChain binding exists before any helper call; the cast fails
		// if the launcher activity is not a UnityOverrideActivity.
		KeyChainService keyChain = host();
		UnityOverrideActivity activity = (UnityOverrideActivity)start();
		activity.onBackPressed();
		activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), activity.REQUEST_CODE_B);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
		System.out.println("Activity open: " + !activity.isFinishing());

		List<byte[]> certs = new ArrayList<byte[]>();
		// "certs" holds comma-separated file paths; if the property is unset, getProperty returns
		// null and split throws.
		for (String path : System.getProperty("certs").split(","))
		{
			// Drops only the last extension, e.g. "/tmp/testca.der" gives "testca" and "a.b.pem"
			// gives "a.b"; that name is passed as both the title and the second argument.
			String name = new File(path).getName().replaceFirst("\\.[^.]*$", "");
			try
			{
				byte[] cert = Files.readAllBytes(new File(path).toPath());
				certs.add(cert);
				System.out.println(name + ": installed " + isInstalled(name, activity));
				JavaSSLHelper.InstallCertificate(cert, name, name, activity);
				Intent dialog = shadowOf(activity).getNextStartedActivity();
				System.out.println(name + ": install dialog for " + (dialog == null ? null : dialog.getStringExtra(KeyChain.EXTRA_NAME)));
				if (dialog != null)
				{
					// Confirming the dialog stores the certificate under its EXTRA_NAME, so the
					// next isInstalled check can find it.
					keyChain.install(dialog);
				}
				System.out.println(name + ": installed " + isInstalled(name, activity));
				JavaSSLHelper.InstallCertificate(cert, name, name, activity);
				System.out.println(name + ": install dialog again " + (shadowOf(activity).getNextStartedActivity() != null));
			}
			catch (Exception e)
			{
				// A failure is caught per file, so one unreadable or rejected file does not stop
				// the rest.
				System.out.println(name + ": " + e);
			}
		}

		String url = System.getProperty("url");
		try
		{
			// Trusts every file whose bytes were read, even one whose install step failed later.
			JavaSSLHelper.TrustCertificates(certs.toArray(new byte[0][]));
			HttpsURLConnection connection = (HttpsURLConnection)new URL(url).openConnection();
			BufferedReader body = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// Prints only the status code and the first line of the body.
			System.out.println("GET " + url + ": " + connection.getResponseCode() + " " + body.readLine());
		}
		catch (Exception e)
		{
			System.out.println("GET " + url + ": " + e);
		}
	}
}
