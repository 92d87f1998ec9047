package com.lorbeza.gameengineaddons.achievement.google;

/**
 * Implemented by the class that GoogleAchievement loads from the secondary dex; results come back
 * through the listener.
 */
public interface GoogleAchievementInterface {

	/**
	 * Answers to the calls below arrive here, not as return values; only isAPIAvailable and
	 * isConnectedToSystem answer directly.
	 */
	public interface GoogleAchievementListener {
		public void achievementLoaded(boolean bLoad, String id);
		public void achievementUpdated(String id, boolean bUpdated);
		public void authentificationComplete(boolean bLogin, String accountId);
	}

	public void authenticatePlayer();
	public boolean isAPIAvailable();
	public boolean isConnectedToSystem();
	public void loadAchievements();
	public void resetAchievements(String id);
	public void showAchievements();
	public void updateAchievement(String id, int iCurrent, int iTotal, int iNb);
}
