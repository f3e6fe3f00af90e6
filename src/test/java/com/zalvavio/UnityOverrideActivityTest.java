/*
 * Checks that the launcher activity stays open after a back press and after results for
 * REQUEST_CODE_B and for another request code. It also checks that the package declares its
 * C2D_MESSAGE permission with signature protection.
 */
package com.zalvavio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PermissionInfo;

import com.zalvavio.worldwaronline.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityOverrideActivityTest
{
	@Test
	public void launchIntentOpensActivityThatBackAndResultsLeaveOpen() throws Exception
	{
		UnityOverrideActivity activity = (UnityOverrideActivity)Example.start();

		activity.onBackPressed();
		for (int requestCode : new int[]{ activity.REQUEST_CODE_B, 11 })
		{
			activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), requestCode);
			// The intent just started is answered with RESULT_OK and null data, which reaches the
			// activity's onActivityResult.
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
		}

		assertFalse(activity.isFinishing());
	}

	@Test
	public void packageDeclaresC2dMessagePermissionAtSignatureLevel() throws Exception
	{
		PermissionInfo permission = RuntimeEnvironment.getApplication().getPackageManager()
				.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);

		// The permission must belong to the app's own package.
		assertEquals("com.zalvavio.worldwaronline", permission.packageName);
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.getProtection());
	}
}
