/*
 * Stand-in for the Google Play Games implementation that GoogleAchievement loads from the
 * secondary dex (a sign-in service that is not rebuilt here). The API is available; signing in
 * makes an account id; achievements are kept here while signed in.
 */
package com.lorbeza.dex.achievement;

import android.util.Log;

import com.lorbeza.gameengine.GameActivity;
import com.lorbeza.gameengineaddons.achievement.google.GoogleAchievementInterface;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleAchievementImpl implements GoogleAchievementInterface {

	private final GoogleAchievementListener m_listener;
	private final Map<String, Integer> m_progress = new LinkedHashMap<String, Integer>();
	private String m_accountId;

	public GoogleAchievementImpl(GameActivity activity, GoogleAchievementListener listener) {
		m_listener = listener;
	}

	@Override
	public void authenticatePlayer() {
		m_accountId = "player-" + UUID.randomUUID();
		m_listener.authentificationComplete(true, m_accountId);
	}

	@Override
	public boolean isAPIAvailable() {
		return true;
	}

	@Override
	public boolean isConnectedToSystem() {
		return m_accountId != null;
	}

	@Override
	public void loadAchievements() {
		for (String id : m_progress.keySet()) {
			m_listener.achievementLoaded(true, id);
		}
	}

	@Override
	public void resetAchievements(String id) {
		m_progress.remove(id);
	}

	@Override
	public void showAchievements() {
		for (Map.Entry<String, Integer> achievement : m_progress.entrySet()) {
			Log.i("GoogleAchievement", achievement.getKey() + ": " + achievement.getValue());
		}
	}

	@Override
	public void updateAchievement(String id, int iCurrent, int iTotal, int iNb) {
		if (isConnectedToSystem()) {
			m_progress.put(id, iCurrent);
		}
		m_listener.achievementUpdated(id, isConnectedToSystem());
	}
}
