/*
 * Stand-in for android.support.v4.app.NotificationCompat (Android support library), which Maven
 * Central does not serve with a Builder that builds. It builds through android.app.Notification.Builder,
 * with the setters that AlarmReceiver calls.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat
{
	public static class Builder
	{
		private final Notification.Builder m_builder;

		public Builder(Context context)
		{
			m_builder = new Notification.Builder(context);
		}

		public Builder setLargeIcon(Bitmap icon) { m_builder.setLargeIcon(icon); return this; }
		public Builder setSmallIcon(int icon) { m_builder.setSmallIcon(icon); return this; }
		public Builder setContentTitle(CharSequence title) { m_builder.setContentTitle(title); return this; }
		public Builder setContentText(CharSequence text) { m_builder.setContentText(text); return this; }
		public Builder setTicker(CharSequence ticker) { m_builder.setTicker(ticker); return this; }
		public Builder setWhen(long when) { m_builder.setWhen(when); return this; }
		public Builder setContentIntent(PendingIntent intent) { m_builder.setContentIntent(intent); return this; }
		public Builder setOnlyAlertOnce(boolean onlyAlertOnce) { m_builder.setOnlyAlertOnce(onlyAlertOnce); return this; }
		public Builder setAutoCancel(boolean autoCancel) { m_builder.setAutoCancel(autoCancel); return this; }
		public Builder setSound(Uri sound) { m_builder.setSound(sound); return this; }
		public Builder setDefaults(int defaults) { m_builder.setDefaults(defaults); return this; }

		public Notification build()
		{
			// Notification.Builder.build() exists only from API level 16, so this fails on older
			// Android, unlike the support library's builder, which builds there too.
			return m_builder.build();
		}
	}
}
