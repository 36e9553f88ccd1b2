/*
 * Boots the app as the device would and reports what it shows. The service is created first and
 * its binder is registered, so the activity's bindService is answered with it. The loop then
 * advances both simulated and wall time, so that background work moves on. Only after the loop
 * ends are the screenshot, texts, open dialogs and notifications collected.
 */
package com.RalteVel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start under Robolectric, which stands in for the device: creates the service as Android
 * would, hands its binder to bindService, sends the connectivity broadcast, starts the main
 * screen with -Dstart.intent (none, an http URL, a .torrent path or a magnet link), runs the
 * main looper for -Dstart.seconds, writes target/start.png and prints what the window shows.
 * Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<RalteVelService> service = Robolectric.buildService(RalteVelService.class).create();
		// Without this registration, bindService from the activity would not reach the service
		// built here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RalteVelService.class),
				service.get().onBind(new Intent()));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		// A value with a colon is parsed as a URI, which covers http URLs and magnet links.
		// Anything else, such as /sdcard/a.torrent, becomes a file URI.
		String given = System.getProperty("start.intent", "");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (given.length() > 0) {
			intent = new Intent(Intent.ACTION_VIEW,
					given.contains(":") ? Uri.parse(given) : Uri.fromFile(new File(given)));
		}
		Activity activity = Robolectric.buildActivity(RalteVel.class, intent).setup().get();

		String lastToast = null;
		// start.seconds defaults to 5, so the loop runs for 5000 milliseconds of wall time.
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("start.seconds", "5"));
		while (System.currentTimeMillis() < end) {
			// Each pass advances the main looper by 100 milliseconds of simulated time. It also
			// sleeps 100 real milliseconds, so threads outside the looper make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			String toast = ShadowToast.getTextOfLatestToast();
			// A toast is printed only when its text differs from the last one printed. This keeps
			// one toast from repeating on every pass, but a later toast with the same text is not
			// printed again.
			if (toast != null && !toast.equals(lastToast)) {
				System.out.println("toast: " + toast);
				lastToast = toast;
			}
		}

		View window = activity.getWindow().getDecorView();
		// NATIVE graphics mode makes draw produce real pixels, and the bitmap takes the decor
		// view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/start.png");
		System.out.println("main screen:");
		printTexts(window, "  ");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Dialogs that were shown and then dismissed are skipped.
			if (dialog.isShowing()) {
				System.out.println("dialog:");
				printTexts(dialog.getWindow().getDecorView(), "  ");
			}
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	private static void printTexts(View view, String indent) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Children keep the same indent, so the output is flat at every depth.
				printTexts(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
