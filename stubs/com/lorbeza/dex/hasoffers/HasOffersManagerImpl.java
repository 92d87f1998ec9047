/*
 * Stand-in for the HasOffers (install tracking) implementation that HasOffersManager loads from
 * the secondary dex. It keeps what init and the setters give and logs each call; it sends nothing.
 */
package com.lorbeza.dex.hasoffers;

import android.app.Activity;
import android.util.Log;

import com.lorbeza.freemium.hasoffers.HasOffersManagerInteface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HasOffersManagerImpl implements HasOffersManagerInteface
{
	public static final String TAG = "HasOffers";

	private final Map<String, Object> m_settings = new HashMap<String, Object>();

	public HasOffersManagerImpl(Activity activity)
	{
	}

	private void keep(String name, Object... values)
	{
		m_settings.put(name, values);
		log(name, values);
	}

	private void log(String name, Object... values)
	{
		Log.i(TAG, name + " " + Arrays.toString(values));
	}

	@Override
	public void init(String advID, String advKey, boolean clickThroughEnabled) { keep("init", advID, advKey, clickThroughEnabled); }
	@Override
	public void setBool(int key, boolean value) { keep("setBool " + key, value); }
	@Override
	public void setGoogleAdvertisingId(String advertisingId, boolean isLAT) { keep("setGoogleAdvertisingId", advertisingId, isLAT); }
	@Override
	public void setInt(int key, int value) { keep("setInt " + key, value); }
	@Override
	public void setLocation(double latitude, double longitude, double altitude) { keep("setLocation", latitude, longitude, altitude); }
	@Override
	public void setString(int key, String value) { keep("setString " + key, value); }

	/**
	 * Sessions and actions are only logged here, whereas HasOffers' tracking SDK sends them to its
	 * servers, so no install or event measurement happens.
	 */
	@Override
	public void trackSession() { log("trackSession"); }
	@Override
	public void trackAction(String eventName, String value, double unitPrice, String currency) { log("trackAction", eventName, value, unitPrice, currency); }
	@Override
	public void trackActionWithItems(String eventName, String revenue, double unitPrice, String currency, String category, String items) { log("trackActionWithItems", eventName, revenue, unitPrice, currency, category, items); }
	@Override
	public void addMATEventItem(String itemName, int quantity, double PricePerUnit, double revenue, String attribute, String value, String attributeSub1, String EventItemAttribute1, String EventItemAttributeSub1) { log("addMATEventItem", itemName, quantity, PricePerUnit, revenue, attribute, value, attributeSub1, EventItemAttribute1, EventItemAttributeSub1); }
}
