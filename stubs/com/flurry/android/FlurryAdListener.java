/*
 * Stand-in for the Flurry SDK (an ad service that is not rebuilt here), members as FlurryManager
 * calls them. See FlurryAds.java for the behaviour.
 */
package com.flurry.android;

public interface FlurryAdListener
{
	public void spaceDidReceiveAd(String adSpace);
	public void spaceDidFailToReceiveAd(String adSpace);
	public void onAdClicked(String adSpace);
	public void onAdClosed(String adSpace);
	public void onAdOpened(String adSpace);
	public void onApplicationExit(String adSpace);
	public void onRendered(String adSpace);
	public void onVideoCompleted(String adSpace);
	public boolean shouldDisplayAd(String adSpace, FlurryAdType adType);
	public void onRenderFailed(String adSpace);
}
