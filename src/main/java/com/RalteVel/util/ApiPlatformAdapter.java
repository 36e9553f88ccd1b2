/*
 * Moves a service into the foreground under the given notification id and back out again; stopping
 * passes true, so the platform also removes that notification.
 */
package com.RalteVel.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

/**
 * Runs the download service in the foreground while it works.
 */
public class ApiPlatformAdapter {

	public void startForeground(Service service, NotificationManager manager, int id, Notification notification) {
		service.startForeground(id, notification);
	}

	public void stopForeground(Service service, NotificationManager manager, int id) {
		service.stopForeground(true);
	}
}
