/*
 * Robolectric shadow, registered through AppHarness's @Config, that makes removeDialog dismiss a
 * showing dialog before the base shadow forgets it.
 */
package com.RalteVel;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Robolectric's removeDialog forgets the dialog without dismissing it, as Android does. */
@Implements(Activity.class)
public class DismissingActivityShadow extends ShadowActivity {

	@Implementation
	@Override
	protected void removeDialog(int id) {
		// Ids with no created dialog give null and are only forwarded.
		Dialog dialog = getDialogById(id);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.removeDialog(id);
	}
}
