package com.lorbeza.gameengine;

import android.content.Intent;

/**
 * Receives the activity results that GameActivity routes by request code.
 */
public interface IActivityResultCallback
{
	/**
	 * requestCode is the code this callback was registered under.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
