/*
 * Service that, when created, cancels the app's notification with id 666 if it is still showing,
 * then stops itself. It is sticky when started, and binding returns a LocalBinder that exposes the
 * service instance.
 */
package com.calnedex.fresher;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

public class KillNotificationService extends Service {
	public static class LocalBinder extends Binder {
		public final KillNotificationService service;

		public LocalBinder(KillNotificationService service) {
			super();

			this.service = service;
		}
	}

	public final LocalBinder binder = new LocalBinder(this);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if its process is killed, which
		// runs onCreate() and the cleanup again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Cancel the leftover notification, if it is still shown
		boolean foundNotification = false;
		// getActiveNotifications() lists only this app's own posted notifications.
		for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
			if (notification.getId() == 666) {
				foundNotification = true;
			}
		}

		if (foundNotification) {
			notificationManager.cancel(666);

			// The service stops itself only when the notification was found; otherwise it keeps
			// running.
			stopSelf();
		}
	}
}
