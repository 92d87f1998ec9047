package com.lorbeza.freemium.flurry;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.lorbeza.gameengine.Application;
import com.lorbeza.gameengine.GameActivity;

import java.util.HashMap;
import java.util.Map;

public class FlurryManager implements FlurryAdListener 
{
	private String m_apiKey;
	
	private GameActivity m_activity;
	private RelativeLayout m_adLayout;
	
	public FlurryManager(GameActivity _activity)
	{
		Application.trace("FlurryManager.<init>()");
		
		m_activity = _activity;
		
		m_adLayout = new RelativeLayout(m_activity);
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		m_adLayout.setLayoutParams(adParams);
		// The ad container is attached at the bottom of the activity and starts hidden; it only
		// becomes visible once an ad is received.
		m_activity.addView(m_adLayout);
		m_adLayout.setVisibility(View.INVISIBLE);
	}
	
	// JNI
    public static final native void onSpaceDidFailToReceiveAd();
    public static final native void onSpaceWillExpand();
    public static final native void onSpaceDidCollapse();
    public static final native void onSpaceShouldDisplay();
    public static final native void onSpaceDidDismiss();
    public static final native void onSpaceDidFailToRender();
	
	public void init(String apiKey)
	{
		Application.trace("FlurryManager - init( "+apiKey+" )");
		m_apiKey = apiKey;
		
		// Configure the Flurry framework 
		try {
			// The listener is registered before the session starts so callbacks from the start are
			// delivered here; an exception is logged and the session may stay unstarted.
			FlurryAds.setAdListener(this);
	    	FlurryAgent.setLogEnabled(true);
	    	FlurryAgent.setLogLevel(Log.VERBOSE);
	    	FlurryAgent.onStartSession(m_activity, m_apiKey);
		}
		catch (Exception e) {
			e.printStackTrace();
			Application.trace("FlurryManager - init Exception : "+e.getMessage());
		}
	}
	
	public void setUserAccountID(String accountID)
	{
		Application.trace("FlurryManager - setUserAccountID( "+accountID+" )");
		
		// Flurry allows setting of cookies for targeted ads
	    Map<String, String> userCookies = new HashMap<String, String>();
	    // Any earlier cookies set this way are replaced by a map holding only the account id.
	    userCookies.put("accountId", accountID);
	    FlurryAds.setUserCookies(userCookies);
   }
	
	public void showAd(String placeName, boolean force, boolean fullScreen)
	{
		// A ready ad is displayed at once; otherwise a fetch starts and display happens later in
		// spaceDidReceiveAd. The force argument is not used.
		if (FlurryAds.isAdReady(placeName))
		{
			Application.trace("FlurryManager - displayAd( "+placeName+" )");
			FlurryAds.displayAd(m_activity, placeName, m_adLayout);
		}
		else
		{
			Application.trace("FlurryManager - showAd( "+placeName+" )");
			// The fullScreen flag only chooses the size requested for a fetch, not how an already
			// ready ad is shown.
			FlurryAds.fetchAd(m_activity, placeName, m_adLayout, fullScreen ? FlurryAdSize.FULLSCREEN : FlurryAdSize.BANNER_BOTTOM);
		}
	}
	
	public void removeAd(String placeName)
	{
		Application.trace("FlurryManager - removeAd( "+placeName+" )");
		FlurryAds.removeAd(m_activity, placeName, m_adLayout);
		// Hiding the container after removal matches its hidden starting state, so the next ad
		// must arrive through spaceDidReceiveAd again.
		m_adLayout.setVisibility(View.INVISIBLE);
	}
	
	/** 
	 *  Flurry Listener - When an Ad has been successfully downloaded
	 */
	@Override
	public void spaceDidReceiveAd(String adSpace) 
	{
		Application.trace("FlurryManager - spaceDidReceiveAd( "+adSpace+" )");
		
		// When spaceDidReceiveAd() callback is received, display the ad
		m_adLayout.setVisibility(View.VISIBLE);
	    FlurryAds.displayAd(m_activity, adSpace, m_adLayout);
	}

	@Override
	public void spaceDidFailToReceiveAd(String adSpace) 
	{
		Application.trace("FlurryManager - spaceDidFailToReceiveAd( "+adSpace+" )");
		// Native callbacks are wrapped so an exception from the native bridge is only traced and
		// never reaches the Flurry SDK.
		try {
			onSpaceDidFailToReceiveAd();
		}
		catch (Exception e) {
			Application.trace("FlurryManager - spaceDidFailToReceiveAd Exception : "+e.getMessage());
		}
	}

	/** 
	 *  Flurry Listener - Called when an ad is clicked
	 */
	@Override
	public void onAdClicked(String adSpace) 
	{
		Application.trace("FlurryManager - onAdClicked( "+adSpace+" )");
	}

	/** 
	 *  Flurry Listener - Called when the ad is closed
	 */
	@Override
	public void onAdClosed(String adSpace) 
	{
		Application.trace("FlurryManager - onAdClosed( "+adSpace+" )");
		try {
			onSpaceDidDismiss();
		}
		catch (Exception e) {
			Application.trace("FlurryManager - onAdClosed Exception : "+e.getMessage());
		}
	}

	/** 
	 *  Flurry Listener - Called when an ad is opened
	 */
	@Override
	public void onAdOpened(String adSpace) 
	{
		Application.trace("FlurryManager - onAdOpened( "+adSpace+" )");
	}

	/** 
	 *  Flurry Listener - Called when the user leaves the application through an ad
	 */
	@Override
	public void onApplicationExit(String adSpace) 
	{
		Application.trace("FlurryManager - onApplicationExit( "+adSpace+" )");
	}

	/** 
	 *  Flurry Listener - Called when an ad is successfully rendered
	 */
	@Override
	public void onRendered(String adSpace) 
	{
		Application.trace("FlurryManager - onRendered( "+adSpace+" )");
	}

	/** 
	 *  Flurry Listener - Called when all video segments have completed for a video ad
	 */
	@Override
	public void onVideoCompleted(String adSpace) 
	{
		Application.trace("FlurryManager - onVideoCompleted( "+adSpace+" )");
	}

	/** 
	 *  Flurry Listener - Called before an ad is shown; always allows it
	 */
	@Override
	public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) 
	{
		Application.trace("FlurryManager - shouldDisplayAd( "+adSpace+", "+adType+" )");
		try {
			onSpaceShouldDisplay();
		}
		catch (Exception e) {
			Application.trace("FlurryManager - shouldDisplayAd Exception : "+e.getMessage());
		}
		// Display is never vetoed; the native side is only notified.
		return true;
	}

	/** 
	 *  Flurry Listener - Called when an ad fails to be rendered
	 */
	@Override
	public void onRenderFailed(String adSpace) 
	{
		Application.trace("FlurryManager - onRenderFailed( "+adSpace+" )");
		try {
			onSpaceDidFailToRender();
		}
		catch (Exception e) {
			Application.trace("FlurryManager - onRenderFailed Exception : "+e.getMessage());
		}
	}
}
