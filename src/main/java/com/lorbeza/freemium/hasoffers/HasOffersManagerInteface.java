/*
 * Lists the calls a tracker must take: setup with advertiser id, key and a click-through flag;
 * keyed int, bool and string settings; location and advertising id; then session, action and
 * itemized tracking.
 */
package com.lorbeza.freemium.hasoffers;

/**
 * Implemented by the tracker class that HasOffersManager loads from the secondary dex.
 */
public interface HasOffersManagerInteface
{
	public void addMATEventItem(String itemName, int quantity, double PricePerUnit, double revenue, String attribute, String value, String attributeSub1, String EventItemAttribute1, String EventItemAttributeSub1);
	public void init(String advID, String advKey, boolean clickThroughEnabled);
	/**
	 * setBool, setInt and setString each pair an int key with a value of their own type.
	 */
	public void setBool(int key, boolean value);
	public void setGoogleAdvertisingId(String advertisingId, boolean isLAT);
	public void setInt(int key, int value);
	public void setLocation(double latitude, double longitude, double altitude);
	public void setString(int key, String value);
	public void trackAction(String eventName, String value, double unitPrice, String currency);
	public void trackActionWithItems(String eventName, String revenue, double unitPrice, String currency, String category, String items);
	public void trackSession();
}
