/*
 * Stand-in for the Flurry SDK's ads (an ad service that is not rebuilt here). After the agent's
 * session starts, fetchAd makes the space's ad ready and reports it received on the main looper
 * (before it, a failed fetch). displayAd of a ready ad asks shouldDisplayAd, adds a placeholder
 * view (a solid colour with the word "Ad") to the container and reports it rendered; of one not
 * ready it reports a failed render. removeAd removes the placeholder and reports the ad closed.
 * With no listener set, it reports nothing (and nothing vetoes a display).
 */
package com.flurry.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FlurryAds
{
	private static FlurryAdListener s_listener;
	private static Map<String, String> s_userCookies = new HashMap<String, String>();
	private static final Map<String, FlurryAdSize> s_readyAds = new HashMap<String, FlurryAdSize>();
	private static final Map<String, View> s_shownAds = new HashMap<String, View>();
	private static final Handler s_handler = new Handler(Looper.getMainLooper());

	public static void setAdListener(FlurryAdListener listener)
	{
		s_listener = listener;
	}

	public static void setUserCookies(Map<String, String> cookies)
	{
		// Kept but never sent, whereas the SDK passes them with its ad requests.
		s_userCookies = cookies;
	}

	public static boolean isAdReady(String adSpace)
	{
		return s_readyAds.containsKey(adSpace);
	}

	public static void fetchAd(Context context, final String adSpace, ViewGroup container, FlurryAdSize size)
	{
		final boolean received = FlurryAgent.s_sessionStarted;
		if (received)
		{
			s_readyAds.put(adSpace, size);
		}
		s_handler.post(new Runnable() {
			@Override
			public void run()
			{
				if (s_listener == null)
					return;
				if (received)
					s_listener.spaceDidReceiveAd(adSpace);
				else
					s_listener.spaceDidFailToReceiveAd(adSpace);
			}
		});
	}

	public static void displayAd(Context context, String adSpace, ViewGroup container)
	{
		FlurryAdSize size = s_readyAds.remove(adSpace);
		if (size == null)
		{
			if (s_listener != null)
				s_listener.onRenderFailed(adSpace);
			return;
		}
		FlurryAdType type = (size == FlurryAdSize.FULLSCREEN) ? FlurryAdType.WEB_TAKEOVER : FlurryAdType.WEB_BANNER;
		if (s_listener == null || s_listener.shouldDisplayAd(adSpace, type))
		{
			TextView ad = new TextView(context);
			ad.setText("Ad");
			ad.setGravity(Gravity.CENTER);
			ad.setTextColor(Color.WHITE);
			ad.setBackgroundColor(Color.rgb(0, 90, 160));
			container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			s_shownAds.put(adSpace, ad);
			if (s_listener != null)
				s_listener.onRendered(adSpace);
		}
	}

	public static void removeAd(Context context, String adSpace, ViewGroup container)
	{
		View ad = s_shownAds.remove(adSpace);
		if (ad != null)
		{
			container.removeView(ad);
			if (s_listener != null)
				s_listener.onAdClosed(adSpace);
		}
	}
}
