/*
 * Stand-in for the Unity engine's activity, which is not served here: a plain Activity that draws nothing.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
