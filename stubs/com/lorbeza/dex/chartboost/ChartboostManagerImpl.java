/*
 * Stand-in for the Chartboost implementation that ChartboostManager loads from the secondary dex
 * (an ad service that is not rebuilt here). After startSession, locations cache at once; a cached
 * interstitial shows as a placeholder view, and a cached in-play url gives a small solid bitmap.
 */
package com.lorbeza.dex.chartboost;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.lorbeza.freemium.chartboost.ChartboostManagerInteface;
import com.lorbeza.gameengine.GameActivity;

import java.util.HashSet;
import java.util.Set;

public class ChartboostManagerImpl implements ChartboostManagerInteface
{
	private static final String NO_SESSION = "session not started";

	private final ChartboostManagerListener m_listener;
	private final GameActivity m_activity;
	private final Set<String> m_interstitials = new HashSet<String>();
	private final Set<String> m_inPlays = new HashSet<String>();
	private boolean m_started;
	private TextView m_shown;

	public ChartboostManagerImpl(ChartboostManagerListener listener, GameActivity activity)
	{
		m_listener = listener;
		m_activity = activity;
	}

	@Override
	public void startSession(String appId, String appSignature)
	{
		// The app id and signature are ignored, and the session counts as started at once, whereas
		// the Chartboost SDK starts its session with Chartboost's servers using them.
		m_started = true;
	}

	@Override
	public void cacheInterstitial(String url)
	{
		// Caching succeeds at once and reports synchronously with nothing downloaded, whereas the
		// Chartboost SDK fetches the ad over the network and reports later.
		if (m_started)
			m_interstitials.add(url);
		m_listener.didCacheInterstitial(m_started, m_started ? null : NO_SESSION);
	}

	@Override
	public void cacheInplay(String url)
	{
		if (m_started)
			m_inPlays.add(url);
		m_listener.didCacheInPlay(m_started, m_started ? null : NO_SESSION);
	}

	@Override
	public boolean hasCachedInterstitial(String url)
	{
		return m_interstitials.contains(url);
	}

	@Override
	public boolean showInterstitial(String url)
	{
		if (!m_interstitials.contains(url))
			return false;
		m_shown = new TextView(m_activity);
		m_shown.setText("Ad");
		m_shown.setGravity(Gravity.CENTER);
		m_shown.setTextColor(Color.BLACK);
		m_shown.setBackgroundColor(Color.rgb(255, 200, 0));
		m_activity.addCenteredView(m_shown, -1, -1);
		return true;
	}

	@Override
	public void closeInterstitial()
	{
		if (m_shown != null)
		{
			m_activity.removeView(m_shown);
			m_shown = null;
			m_listener.interstitialClosed(true);
		}
	}

	@Override
	public void getInPlay(String url)
	{
		if (!m_inPlays.contains(url))
		{
			m_listener.getInPlay(null, url, null);
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(255, 200, 0));
		m_listener.getInPlay(bitmap, url, m_activity.getPackageName());
	}

	@Override
	public void clickInPlay()
	{
		Log.i("Chartboost", "in-play clicked");
	}
}
