/*
 * The service binds to nothing and only reacts to starts. It returns START_STICKY, so the system
 * may restart it later with a null intent, which is treated like a start without a tip and posts
 * nothing.
 */
package com.org.sanguoqy02.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Reminder service: each start posts a notification with the app's name as its title and the
 * "tipInfo" extra as its text; it stays started until StopService stops it.
 */
public class ServicePetShop extends Service {
	private static final String CHANNEL_ID = "com.org.sanguoqy02.service";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String tipInfo = intent == null ? null : intent.getStringExtra("tipInfo");
		if (tipInfo != null) {
			CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification.Builder builder;
			// Android 8 and later need a channel; creating the same channel id again on every
			// start does not add a second channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName,
						NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(this, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(this);
			}
			// The fixed id 1 makes each new tip replace the last notification instead of stacking.
			nm.notify(1, builder.setSmallIcon(getApplicationInfo().icon)
					.setContentTitle(appName).setContentText(tipInfo).build());
		}
		return START_STICKY;
	}
}
