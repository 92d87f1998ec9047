/*
 * Adapts the achievement contract to an implementation loaded at run time from a secondary dex.
 * The constructor creates that implementation by reflection, and each overridden operation
 * forwards its call to it unchanged. A listener passed to the implementation relays its results
 * into the inherited native callbacks. The implementation must be created before any operation is
 * called.
 */
package com.lorbeza.gameengineaddons.achievement.google;

import android.util.Log;

import com.lorbeza.gameengine.GameActivity;
import com.lorbeza.gameengineaddons.GameEngineApplication;
import com.lorbeza.gameengineaddons.achievement.LudAchievement;

import java.lang.reflect.Constructor;

public class GoogleAchievement extends LudAchievement {

	private GoogleAchievementInterface m_impl;	
	
	public GoogleAchievement(GameActivity activity) {
		super(activity);	

		try {
			Class<?> implClass = GameEngineApplication.SECONDARY_DEX.loadClass("com.lorbeza.dex.achievement.GoogleAchievementImpl");

			// The constructor looked up must take exactly these two parameter types in this order,
			// matching the arguments passed on the next line.
			Constructor<?> constructor = implClass.getDeclaredConstructor(new Class[] { GameActivity.class, GoogleAchievementInterface.GoogleAchievementListener.class });

			// Field initializers run after super() and before the rest of the constructor body, so
			// m_listener is already set when it is handed over here.
			m_impl = (GoogleAchievementInterface) constructor.newInstance(activity, m_listener);

		} catch (Exception e) {
			// Any reflection failure is logged and swallowed, so construction itself never throws.
			Log.e("TEST", "Exception: " + e.toString());
			e.printStackTrace();
		}
	}

	private final GoogleAchievementInterface.GoogleAchievementListener m_listener = new GoogleAchievementInterface.GoogleAchievementListener() {
		@Override
		public void achievementLoaded(boolean bLoad, String id) {
			onAchievementLoaded(bLoad, id);
		}
		@Override
		public void achievementUpdated(String id, boolean bUpdated) {
			onAchievementUpdated(id, bUpdated);			
		}
		@Override
		public void authentificationComplete(boolean bLogin, String accountId) {
			onAuthentificationComplete(bLogin, accountId);			
		}
	};
	
	
	@Override
	public void authenticatePlayer() {
		m_impl.authenticatePlayer();
	}


	@Override
	public boolean isAPIAvailable() {		
		return m_impl.isAPIAvailable();
	}

	@Override
	public boolean isConnectedToSystem() {
		return m_impl.isConnectedToSystem();
	}

	@Override
	public void loadAchievements() {
		m_impl.loadAchievements();
	}

	@Override
	public void resetAchievements(String id) {
		m_impl.resetAchievements(id);
	}

	@Override
	public void showAchievements() {
		m_impl.showAchievements();
	}

	@Override
	public void updateAchievement(String id, int iCurrent, int iTotal, int iNb) {
		m_impl.updateAchievement(id, iCurrent, iTotal, iNb);
	}

}
