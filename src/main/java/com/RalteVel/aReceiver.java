/*
 * Forwards each broadcast it receives to whichever of RalteVelService and RalteVel currently has
 * an instance.
 */
package com.RalteVel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands connectivity changes to the service and to the main screen.
 */
public class aReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each side is told only while its instance exists; otherwise the broadcast is dropped for
		// that side.
		if (RalteVelService.getInstance() != null) {
			RalteVelService.postNetworkStatusChange();
		}
		if (RalteVel.getInstance() != null) {
			RalteVel.postNetworkStatusChange();
		}
	}
}
