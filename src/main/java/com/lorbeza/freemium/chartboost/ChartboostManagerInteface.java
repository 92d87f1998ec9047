package com.lorbeza.freemium.chartboost;

import android.graphics.Bitmap;

/**
 * Implemented by the class that ChartboostManager loads from the secondary dex; results come back
 * through the listener.
 */
public interface ChartboostManagerInteface
{
	/**
	 * Results of the calls below arrive here rather than as return values; only
	 * hasCachedInterstitial and showInterstitial answer directly.
	 */
	public interface ChartboostManagerListener
	{
		public void didCacheInterstitial(boolean success, String error);
		public void didCacheInPlay(boolean success, String error);
		public void getInPlay(Bitmap bitmap, String url, String gamePath);
		public void interstitialClosed(boolean closed);
	}

	public void cacheInplay(String url);
	public void cacheInterstitial(String url);
	public void clickInPlay();
	public void closeInterstitial();
	public void getInPlay(String url);
	public boolean hasCachedInterstitial(String url);
	public boolean showInterstitial(String url);
	public void startSession(String appId, String appSignature);
}
