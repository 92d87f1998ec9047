/*
 * Connects a Chartboost ad implementation, loaded from the secondary dex, to native code. The
 * constructor builds that implementation by reflection and passes it the anonymous listener. Calls
 * from the game are forwarded to the implementation. Its callbacks come back through the listener,
 * which logs failures and passes the results on to the native on* methods. The constructor must
 * succeed before any forwarding method is called, because each of them dereferences impl.
 */
package com.lorbeza.freemium.chartboost;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.lorbeza.gameengine.Application;
import com.lorbeza.gameengine.GameActivity;
import com.lorbeza.gameengineaddons.GameEngineApplication;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;

public class ChartboostManager
{

	/**
	 * Receives callbacks from the loaded implementation, and each callback ends in a call to one
	 * of the native methods below.
	 */
	private final ChartboostManagerInteface.ChartboostManagerListener listener = new ChartboostManagerInteface.ChartboostManagerListener() {

		@Override
		public void didCacheInterstitial(boolean success, String error) {
			// The error text is only logged, and native code receives just the success flag.
			if(!success)	{
				Application.trace("Chartboost: Fail to cache interstitial with error: " + error);
			}

			onDidCacheInterstitial(success);
		}

		@Override
		public void didCacheInPlay(boolean success, String error) {
			if(!success)	{
				Application.trace("Chartboost: Fail to cache in play with error: " + error);
			}

			onDidCacheInPlay(success);
		}

		@Override
		public void getInPlay(Bitmap bitmap, String url, String gamePath) {
			// A null bitmap means there is no in-play content, which is reported through
			// onGetInPlayVoid so that native code still gets a reply.
			if(bitmap != null)	{
				// Encode the bitmap as PNG bytes for the native side
				ByteArrayOutputStream bas = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 has no effect on the output
				// bytes.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bas);  

				byte[] bitmapData = bas.toByteArray();

				onGetInPlay(bitmapData, url, gamePath);
			}
			else	{
				onGetInPlayVoid();
			}
		}

		@Override
		public void interstitialClosed(boolean closed) {
			onInterstitialClosed(closed);
		}
	};

	private ChartboostManagerInteface impl;

	public ChartboostManager(Activity activity) {
		try {
			// The implementation is loaded by name from the secondary dex and built reflectively;
			// on failure the error is logged and impl stays null, so later forwarding calls throw
			// NullPointerException.
			Constructor<?> ctor = GameEngineApplication.SECONDARY_DEX.loadClass("com.lorbeza.dex.chartboost.ChartboostManagerImpl").getDeclaredConstructor(ChartboostManagerInteface.ChartboostManagerListener.class , GameActivity.class);
			// Instantiate
			impl = (ChartboostManagerInteface) ctor.newInstance(listener, (GameActivity) activity);
		} catch(Exception e) {
			Log.e("TEST", "Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void cacheInPlay(String url) {
		impl.cacheInplay(url);
	}

	public void cacheInterstitial(String url) {
		impl.cacheInterstitial(url);
	}

	public void clickInPlay() {
		impl.clickInPlay();
	}

	public void closeInterstitial() {
		impl.closeInterstitial();
	}

	public void getInPlay(String url) {
		impl.getInPlay(url);
	}

	public boolean hasCachedInterstitial(String url) {
		return impl.hasCachedInterstitial(url);
	}

	public void showInterstitial(String url) {
		// If the implementation says it did not show the interstitial, native code is told the
		// interstitial closed with false, so it gets a close event either way.
		boolean called = impl.showInterstitial(url);

		if(!called)	{
			onInterstitialClosed(false);
		}
	}

	public void startSession(String appId, String appSignature) {
		impl.startSession(appId, appSignature);
	}
	


	// JNI
	public native void onDidCacheInPlay(boolean success);
	public native void onDidCacheInterstitial(boolean success);
	public native void onGetInPlay(byte[] data, String url, String gamePath);
	public native void onGetInPlayVoid();
	public native void onInterstitialClosed(boolean closed);
}
