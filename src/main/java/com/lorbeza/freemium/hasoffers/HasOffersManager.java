/*
 * Forwards tracking calls to a HasOffers implementation that is loaded by class name from the
 * secondary dex and constructed by reflection with the activity. Every public method passes its
 * arguments unchanged to that implementation and returns nothing. If loading or construction
 * throws, the exception is logged under the tag TEST and m_impl stays null, so each later call
 * throws NullPointerException.
 */
package com.lorbeza.freemium.hasoffers;

import android.app.Activity;
import android.util.Log;

import com.lorbeza.gameengineaddons.GameEngineApplication;

import java.lang.reflect.Constructor;

public class HasOffersManager 
{
	/**
	 * Set only in the constructor and never checked for null before use.
	 */
	private HasOffersManagerInteface m_impl;

	public HasOffersManager(Activity activity) {
		try {
			Constructor<?> ctor = GameEngineApplication.SECONDARY_DEX.loadClass("com.lorbeza.dex.hasoffers.HasOffersManagerImpl").getDeclaredConstructor(Activity.class);
			// Instantiate
			m_impl = (HasOffersManagerInteface) ctor.newInstance(activity);
		} catch(Exception e) {
			// The catch covers the checked reflection failures, and also a ClassCastException if
			// the loaded class does not implement HasOffersManagerInteface.
			Log.e("TEST", "Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void addMATEventItem(String itemName, int quantity, double PricePerUnit, double revenue, String attribute, String value, String attributeSub1, String EventItemAttribute1, String EventItemAttributeSub1)	{
		m_impl.addMATEventItem( itemName,  quantity,  PricePerUnit,  revenue,  attribute,  value,  attributeSub1,  EventItemAttribute1,  EventItemAttributeSub1);
	}

	/**
	 * Initialize the tracker implementation
	 * @param advID
	 * @param advKey
	 * @param clickThroughEnabled
	 */
	public void init(String advID, String advKey, boolean clickThroughEnabled) {
		m_impl.init(advID, advKey, clickThroughEnabled);
	}

	/**
	 * setBool, setInt and setString take an integer key whose meaning is defined by the
	 * implementation, not by this class.
	 */
	public void setBool(int key, boolean value) {
		m_impl.setBool(key, value);
	}

	/**
	 * Forwards the Google advertising ID and its limit-ad-tracking flag
	 */
	public void setGoogleAdvertisingId(String advertisingId, boolean isLAT) {
		m_impl.setGoogleAdvertisingId(advertisingId, isLAT);
	}

	public void setInt(int key, int value) {
		m_impl.setInt(key, value);
	}

	public void setLocation(double latitude, double longitude, double altitude) {
		m_impl.setLocation(latitude, longitude, altitude);
	}

	public void setString(int key, String value) {
		m_impl.setString(key, value);
	}

	public void trackAction(String eventName, String value, double unitPrice, String currency)	{
		m_impl.trackAction( eventName,  value,  unitPrice,  currency);
	}

	/**
	 * Tracks a custom event together with a list of items
	 */
	public void trackActionWithItems(String eventName, String revenue, double unitPrice, String currency, String category, String items) {
		m_impl.trackActionWithItems(eventName, revenue, unitPrice, currency, category, items);
	}

	public void trackSession() {
		m_impl.trackSession();
	}

}
