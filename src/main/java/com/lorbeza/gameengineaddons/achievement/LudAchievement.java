/*
 * Defines the achievement contract a platform back end must fulfil: subclasses implement the
 * abstract queries and actions, and report asynchronous load, update and sign-in results through
 * the native callbacks, whose bodies live in native code reached through JNI.
 */
package com.lorbeza.gameengineaddons.achievement;

import com.lorbeza.gameengine.GameActivity;

public abstract class LudAchievement
{	
	protected GameActivity m_activity;

	public LudAchievement(GameActivity activity) {
		m_activity = activity;
	}
	
	public native void onAchievementLoaded(boolean bLoad, String id);
	public native void onAchievementUpdated(String id, boolean bUpdated);
	public native void onAuthentificationComplete(boolean bLogin, String accountId);
		
	public abstract boolean isAPIAvailable();
	public abstract boolean isConnectedToSystem();
	
	public abstract void resetAchievements(String id);
	
	public abstract void authenticatePlayer();
	
	public abstract void showAchievements();
	
	public abstract void loadAchievements();
	
	public abstract void updateAchievement(String id, int iCurrent, int iTotal, int iNb);
}
