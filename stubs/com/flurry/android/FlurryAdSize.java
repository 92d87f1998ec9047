/*
 * Stand-in for the Flurry SDK (an ad service that is not rebuilt here), members as FlurryManager
 * calls them. See FlurryAds.java for the behaviour.
 */
package com.flurry.android;

public enum FlurryAdSize
{
	/**
	 * The SDK also has BANNER_TOP.
	 */
	BANNER_BOTTOM, FULLSCREEN
}
