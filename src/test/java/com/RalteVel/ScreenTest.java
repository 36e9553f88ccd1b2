/*
 * Drives the main screen through AppHarness: the first-run dialogs, the download history, sorting
 * and how the chosen sort is kept, help and about, the settings screen and what returning from it
 * changes, and the add-torrent file browser. finishedInHistory writes history rows straight into
 * the database before the activity starts, so the history has content without a download. That
 * history fills after start-up, so tests wait for the adapter's count before they use it.
 */
package com.RalteVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;

import bt.torrent.maker.TorrentBuilder;

public class ScreenTest extends AppHarness {

	/**
	 * The title also serves as the file name, the URL path and the name under /x/, and the size is
	 * passed twice.
	 */
	void finishedInHistory(String id, String title, long size) {
		DownloadDbAdapter db = new DownloadDbAdapter(app);
		db.open();
		db.createDownloadedItem(id, title, title, size, size, "http://127.0.0.1:1/" + title, "/x/" + title,
				"01-01 10:00:00", 0, 4, "");
		db.close();
	}

	@Test
	public void firstStartShowsHelpHistoryAndTheDownloadedHistory() {
		// With the first-run key removed, this start counts as a first run and shows two dialogs,
		// the history one on top.
		prefs().edit().remove("pref_first_run_key_new").commit();
		finishedInHistory("id1", "old.mp4", 1000);
		start(new Intent(Intent.ACTION_MAIN));
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals(app.getString(R.string.history_title), shadowOf(alert()).getTitle());
		assertTrue(((TextView) activity.findViewById(R.id.daemon_status)).getText().toString()
				.startsWith(app.getString(R.string.downloading_view)));

		pump(() -> activity.mDownloadedListAdpater != null && activity.mDownloadedListAdpater.getCount() == 1, 5);
		// The downloaded tab swaps the list's adapter to the history adapter.
		activity.findViewById(R.id.title_downloaded).performClick();
		assertEquals(activity.mDownloadedListAdpater, list().getAdapter());
		assertEquals("/x/old.mp4", activity.mDownloadedListAdpater.getItem(0).getLocationDir());
	}

	@Test
	public void sortChoiceReordersTheListAndIsKeptForTheNextStart() {
		// Names and sizes are out of step: by name the order is a, b, c, and by size, largest
		// first, it is b, c, a.
		finishedInHistory("a", "b.mp4", 300);
		finishedInHistory("b", "a.mp4", 100);
		finishedInHistory("c", "c.mp4", 200);
		start(new Intent(Intent.ACTION_MAIN));
		pump(() -> activity.mDownloadedListAdpater != null && activity.mDownloadedListAdpater.getCount() == 3, 5);
		activity.findViewById(R.id.title_downloaded).performClick();

		// Menu item 5 opens the sort choice, and its first entry sorts by name.
		activity.onOptionsItemSelected(new RoboMenuItem(5));
		choose(0);
		assertEquals("a.mp4 b.mp4 c.mp4", names());
		// Tapping a row, then choosing 3 and then 9, gives size order with the largest first.
		shadowOf(list()).performItemClick(0);
		choose(3);
		choose(9);
		assertEquals("b.mp4 c.mp4 a.mp4", names());
		// The stored choice is polled for up to 5 seconds instead of read once: TotalSize, with
		// reversed set.
		pump(() -> prefs().getInt("pref_sort_type_key", 0) == TorrentsSortBy.TotalSize.getCode()
				&& prefs().getBoolean("pref_sort_reversed_key", false), 5);

		// A new activity must read both saved preferences back at start.
		RalteVel next = Robolectric.buildActivity(RalteVel.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertEquals(TorrentsSortBy.TotalSize, next.mPrefSortSetting);
		assertTrue(next.mPrefSortReversed);
	}

	String names() {
		StringBuilder sb = new StringBuilder();
		for (Torrent t : activity.mDownloadedListAdpater.getAllItems()) {
			// Joins the names in adapter order with single spaces, so the order can be compared as
			// one string.
			sb.append(sb.length() > 0 ? " " : "").append(t.getName());
		}
		return sb.toString();
	}

	@Test
	public void menuOpensHelpAndAbout() {
		start(new Intent(Intent.ACTION_MAIN));
		// Menu items 6 and 7 open the help and about dialogs.
		activity.onOptionsItemSelected(new RoboMenuItem(6));
		assertTrue(shadowOf(alert()).getTitle().toString().startsWith(app.getString(R.string.help)));
		activity.onOptionsItemSelected(new RoboMenuItem(7));
		assertEquals(app.getString(R.string.about_liobtorrent), shadowOf(alert()).getTitle());
	}

	@Test
	public void settingsScreenKeepsItsValuesAndTheThemeFollows() throws Exception {
		start(new Intent(Intent.ACTION_MAIN));
		activity.findViewById(R.id.title_setting).performClick();
		// The settings button starts SettingsActivity for a result. The same intent builds the
		// screen here and later carries its result back.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		for (String key : new String[] {"pref_default_download_path_key", "pref_search_engine_key", "pref_use_network_policy",
				"pref_ui_theme_key", "pref_select_filter_key", "pref_max_active_download_key", "pref_max_error_retry_key",
				"pref_error_retry_interval_key", "pref_seed_time_limit_key", "pref_max_seeding_key",
				"pref_notify_finished_open_key", "pref_enable_ip_filtering_key", "pref_ip_filtering_path_key",
				"pref_torrent_port_key", "pref_torrent_max_connection_key", "pref_encrypt_level_key"}) {
			assertNotNull(key, screen.findPreference(key));
		}
		// The screen sets RESULT_OK as soon as it is set up, before anything is changed.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		DialogPreference port = (DialogPreference) screen.findPreference("pref_torrent_port_key");
		// showDialog is not public, so it is called through reflection to open the port dialog.
		Method show = DialogPreference.class.getDeclaredMethod("showDialog", Bundle.class);
		show.setAccessible(true);
		show.invoke(port, (Bundle) null);
		com.RalteVel.uictrls.NumberPicker picker =
				(com.RalteVel.uictrls.NumberPicker) port.getDialog().findViewById(R.id.numberpicker_ctrl);
		// The port picker runs from 1024 to 65535 and starts at 6881.
		assertEquals(1024, picker.getMinValue());
		assertEquals(65535, picker.getMaxValue());
		assertEquals(6881, picker.getValue());
		picker.setValue(7000);
		((AlertDialog) port.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the click's work finish before the preference is read. The
		// port is stored as a string.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("7000", prefs().getString("pref_torrent_port_key", ""));

		prefs().edit().putString("pref_ui_theme_key", "3").putString("pref_max_active_download_key", "1").commit();
		// Handing RESULT_OK back applies the new values: the list background takes the orange
		// theme color, and the service's field holds 1.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(app.getColor(R.color.OrangeThemeBackgroundColor), ((ColorDrawable) list().getBackground()).getColor());
		assertEquals(1, (int) field(service, "mPrefMaxActiveDownloading"));
	}

	@Test
	public void addTorrentViewBrowsesFoldersAndHandsOnTorrentsAndMedia() throws Exception {
		// The folder holds an empty subfolder, a video, a text file, a binary file and a torrent
		// of that binary.
		File dir = new File(MyUtils.getExternalDir(false), "browse");
		new File(dir, "empty").mkdirs();
		Files.write(new File(dir, "clip.mp4").toPath(), new byte[10]);
		Files.write(new File(dir, "notes.txt").toPath(), new byte[10]);
		Files.write(new File(dir, "file.bin").toPath(), new byte[10]);
		Files.write(new File(dir, "one.torrent").toPath(), new TorrentBuilder().rootPath(dir.toPath())
				.addFile(new File(dir, "file.bin").toPath()).announce("http://127.0.0.1:1/announce").build());
		start(new Intent(Intent.ACTION_MAIN));

		activity.findViewById(R.id.title_add_torrent).performClick();
		pump(() -> titles().contains("browse"), 5);
		shadowOf(list()).performItemClick(titles().indexOf("browse"));
		// Only three entries show, so notes.txt and file.bin are left out and only the folder, the
		// video and the torrent remain.
		pump(() -> titles().size() == 3, 5);
		assertTrue(titles().contains("empty") && titles().contains("clip.mp4") && titles().contains("one.torrent"));

		shadowOf(list()).performItemClick(titles().indexOf("clip.mp4"));
		// A media file is handed to a viewer, with the MIME type of its extension.
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals("video/mp4", viewer.getType());

		// A torrent opens the file selection dialog, which is cancelled so nothing downloads.
		shadowOf(list()).performItemClick(titles().indexOf("one.torrent"));
		pump(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.select_tfiles_list_id) != null, 5);
		dialog().findViewById(R.id.select_tfiles_cancel_id).performClick();

		shadowOf(list()).performItemClick(titles().indexOf("empty"));
		// An empty folder is not opened, and a no_files toast is shown instead.
		pump(() -> app.getString(R.string.no_files).equals(toast()), 5);
	}

	java.util.List<String> titles() {
		java.util.List<String> titles = new java.util.ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			// Each entry of the browser's adapter is a HashMap whose "title" key holds the shown
			// name.
			titles.add(((HashMap<?, ?>) list().getAdapter().getItem(i)).get("title").toString());
		}
		return titles;
	}
}
