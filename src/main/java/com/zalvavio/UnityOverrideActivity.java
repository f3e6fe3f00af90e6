/*
 * Unity player activity that keeps default creation, ignores the back button and ignores activity
 * results.
 */
package com.zalvavio;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class UnityOverrideActivity extends UnityPlayerActivity
{
	/**
	 * Matched in onActivityResult, whose only branch does nothing.
	 */
	public final int REQUEST_CODE_B = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    }


    @Override
    public void onBackPressed() 
    {
    	//For now, do nothing.
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch(requestCode)
    	{
    	case REQUEST_CODE_B:
    		break;
    	}
    	
    }
}
