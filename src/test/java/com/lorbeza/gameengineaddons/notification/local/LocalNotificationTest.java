/*
 * Tests local notifications through LocalNotificationManager and NotificationBackupManager on a
 * GameActivity. Scheduling sets an RTC alarm and stores the notification in a backup under its id
 * as a string. Firing alarms through ShadowAlarmManager posts the notification, then drops
 * one-shot entries and advances repeating ones. Cancelling removes alarms and backup entries by id
 * or by kind, settings persist across manager instances, and restoring re-schedules what the
 * backup holds.
 */
package com.lorbeza.gameengineaddons.notification.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.lorbeza.gameengine.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Local notifications: the engine schedules them, the alarm fires AlarmReceiver as the manifest
 * registers it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	private GameActivity m_activity;
	private LocalNotificationManager m_manager;
	private ShadowAlarmManager m_alarms;
	private ShadowNotificationManager m_shown;

	@Before
	public void start() {
		m_activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		m_manager = new LocalNotificationManager(m_activity);
		m_alarms = shadowOf((AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE));
		m_shown = shadowOf((NotificationManager) m_activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Fires every scheduled alarm, then idles the main looper so the receiver's work finishes
	 * before the assertions.
	 */
	private void fireAll() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : m_alarms.getScheduledAlarms()) {
			m_alarms.fireAlarm(alarm);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Set<String> backup() {
		// A sorted copy of the backed-up ids, compared against expected sets.
		return new TreeSet<String>(NotificationBackupManager.getAlarmIdsInBackup(m_activity));
	}

	@Test
	public void scheduledNotificationFiresAndLeavesTheBackup() {
		long before = System.currentTimeMillis();
		// The delay is in seconds: 60 puts the trigger between before + 60000 and now + 60000 ms.
		// The final 0 means the alarm does not repeat.
		m_manager.scheduleNotification("Your lives are full", "Lives!", 7, true, "default", 60, 0);
		ShadowAlarmManager.ScheduledAlarm alarm = m_alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
		assertEquals(Set.of("7"), backup());

		fireAll();
		Notification notification = m_shown.getNotification(LocalNotificationManager.NOTIFICATION_ID);
		// The title is "Game Engine", not taken from any argument. The text and ticker come from
		// the first two arguments.
		assertEquals("Game Engine", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your lives are full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Lives!", notification.tickerText.toString());
		// The small icon is the app's drawable resource named "icon".
		int icon = m_activity.getResources().getIdentifier("icon", "drawable", m_activity.getPackageName());
		assertEquals(icon, notification.getSmallIcon().getResId());
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
		// A one-shot notification leaves the backup once it fires.
		assertTrue(backup().isEmpty());
	}

	@Test
	public void repeatingNotificationMovesToItsNextRepeat() {
		// A delay of -30 s puts the first fire in the past. The 60 s repeat becomes a 60000 ms
		// alarm interval.
		m_manager.scheduleNotification("Daily gift", "Gift", 3, false, null, -30, 60);
		ShadowAlarmManager.ScheduledAlarm alarm = m_alarms.peekNextScheduledAlarm();
		assertEquals(60000, alarm.interval);
		long fireTime = NotificationBackupManager.getNotificationFromBackup(m_activity, "3").fireTime;

		fireAll();
		assertEquals(1, m_shown.size());
		NotificationData data = NotificationBackupManager.getNotificationFromBackup(m_activity, "3");
		// Firing moves the stored time forward by exactly one interval. Started at now - 30000,
		// the next time is now + 30000, in the future.
		assertEquals(fireTime + 60000, data.fireTime);
		assertTrue(data.fireTime > System.currentTimeMillis());
	}

	@Test
	public void cancelByIdByTypeAndStatusBar() {
		// Ids 1 and 4 fire once; ids 2 and 3 repeat every 60 s.
		m_manager.scheduleNotification("a", "a", 1, false, null, 60, 0);
		m_manager.scheduleNotification("b", "b", 2, false, null, 60, 60);
		m_manager.scheduleNotification("c", "c", 3, false, null, 60, 60);
		m_manager.scheduleNotification("d", "d", 4, false, null, 60, 0);

		m_manager.cancelNotification(4);
		assertEquals(Set.of("1", "2", "3"), backup());
		assertEquals(3, m_alarms.getScheduledAlarms().size());
		// Kind 1 removes nothing here, kind 2 removes the repeating ids 2 and 3, and kind 0
		// removes everything.
		m_manager.cancelAllNotifications(1);
		assertEquals(3, m_alarms.getScheduledAlarms().size());
		m_manager.cancelAllNotifications(2);
		assertEquals(Set.of("1"), backup());
		assertEquals(0, m_alarms.peekNextScheduledAlarm().interval);
		assertEquals(1, m_alarms.getScheduledAlarms().size());
		m_manager.cancelAllNotifications(0);
		assertTrue(backup().isEmpty());
		assertTrue(m_alarms.getScheduledAlarms().isEmpty());

		m_manager.scheduleNotification("e", "e", 5, false, null, 0, 0);
		fireAll();
		assertEquals(1, m_shown.size());
		// Clears notifications already shown in the status bar.
		m_manager.cleanNotificationInStatusbar();
		assertEquals(0, m_shown.size());
	}

	@Test
	public void settingsPersistAndShapeTheNotification() {
		// These settings are stored, not kept in the instance: a new manager below still shows
		// nothing.
		m_manager.setNotificationEnabled(false);
		m_manager.setSoundEnabled(false);
		m_manager.setVibrationEnabled(false);
		m_manager.scheduleNotification("x", "x", 1, true, "default", 0, 0);
		fireAll();
		assertNull(m_shown.getNotification(LocalNotificationManager.NOTIFICATION_ID));

		LocalNotificationManager next = new LocalNotificationManager(m_activity);
		next.scheduleNotification("y", "y", 2, true, "default", 0, 0);
		fireAll();
		assertEquals(0, m_shown.size());
		next.setNotificationEnabled(true);
		next.scheduleNotification("z", "z", 3, true, "default", 0, 0);
		fireAll();
		// With notifications re-enabled but sound and vibration still off, only DEFAULT_LIGHTS
		// remains of the three defaults.
		assertEquals(Notification.DEFAULT_LIGHTS, m_shown.getNotification(LocalNotificationManager.NOTIFICATION_ID).defaults);
	}

	@Test
	public void restoreSchedulesTheBackupAgain() {
		NotificationData future = new NotificationData();
		future.alarmId = 5;
		future.subTitle = "later";
		future.fireTime = System.currentTimeMillis() + 60000;
		NotificationData past = new NotificationData();
		past.alarmId = 6;
		past.subTitle = "missed";
		past.fireTime = System.currentTimeMillis() - 60000;
		NotificationBackupManager.persistNotification(m_activity, future);
		NotificationBackupManager.persistNotification(m_activity, past);
		// A malformed entry written straight into the backup preferences, under an id with no
		// alarm.
		m_activity.getSharedPreferences("NOTIF_BACKUP", Context.MODE_PRIVATE).edit().putString("9", "not json").commit();

		NotificationBackupManager.restoreNotificationsFromBackup(m_activity);
		List<ShadowAlarmManager.ScheduledAlarm> alarms = m_alarms.getScheduledAlarms();
		// The malformed entry is skipped without stopping the restore and stays in the backup. The
		// two valid entries get one alarm each.
		assertEquals(2, alarms.size());
		ShadowAlarmManager.ScheduledAlarm due = m_alarms.peekNextScheduledAlarm();
		// A past time is scheduled as stored, not moved, so it is the earliest alarm.
		assertEquals(past.fireTime, due.triggerAtTime);
		m_alarms.fireAlarm(due);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("missed", m_shown.getNotification(LocalNotificationManager.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The missed one-shot leaves the backup after firing. The future entry and the malformed
		// one remain.
		assertEquals(Set.of("5", "9"), backup());
	}
}
