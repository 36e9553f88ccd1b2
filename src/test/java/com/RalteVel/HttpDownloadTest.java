package com.RalteVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import stubs.SearchSite;

public class HttpDownloadTest extends AppHarness {
	File served;
	SearchSite site;
	byte[] clip = new byte[300 * 1024];

	@Before
	public void serve() throws Exception {
		served = Files.createTempDirectory("served").toFile();
		new Random(1).nextBytes(clip);
		Files.write(new File(served, "clip.mp4").toPath(), clip);
		site = new SearchSite(served, 0);
	}

	@After
	public void stopServing() {
		site.stop();
	}

	Dialog downloadDialog() {
		pump(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.http_rename_edit_id) != null, 5);
		return dialog();
	}

	Cursor dbRow(String id) {
		DownloadDbAdapter db = new DownloadDbAdapter(app);
		db.open();
		return db.fetchDownloaded(id);
	}

	@Test
	public void httpLinkIsSavedAndMovesToDownloaded() throws Exception {
		String url = site.url() + "/clip.mp4";
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		Dialog dialog = downloadDialog();
		assertEquals("clip.mp4", ((EditText) dialog.findViewById(R.id.http_rename_edit_id)).getText().toString());
		click(dialog, R.id.http_download_id);

		pump(() -> activity.mDownloadedListAdpater != null && activity.mDownloadedListAdpater.getCount() == 1, 10);
		assertArrayEquals(clip, Files.readAllBytes(new File(downloadDir() + "clip.mp4").toPath()));
		assertEquals(0, activity.mTorrentListAdpater.getCount());
		assertEquals(downloadDir() + "clip.mp4", activity.mDownloadedListAdpater.getItem(0).getLocationDir());
		assertEquals(app.getString(R.string.download_finished), toast());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(nm).getNotification(19);
		assertTrue(done.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("downloaded"));
		assertEquals(Uri.fromFile(new File(downloadDir() + "clip.mp4")), shadowOf(done.contentIntent).getSavedIntent().getData());
		pump(() -> {
			Cursor row = dbRow(MyUtils.toMd5(url));
			return row != null && row.getInt(9) == 4;
		}, 5);
	}

	@Test
	public void sendAndMultipleIntentsOpenTheDialogAndAnEmptyNameIsRefused() {
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, site.url() + "/clip.mp4");
		start(send);
		Dialog dialog = downloadDialog();
		((EditText) dialog.findViewById(R.id.http_rename_edit_id)).setText("");
		click(dialog, R.id.http_download_id);
		assertEquals(app.getString(R.string.name_cannot_empty), toast());
		idle(1000);
		assertEquals(0, activity.mTorrentListAdpater.getCount());

		activity.onNewIntent(new Intent("INTENT_ADD_MULTIPLE").putExtra("INTENT_TORRENT_URLS",
				new String[] {site.url() + "/a", site.url() + "/b"}));
		idle(1500);
		assertEquals(3, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aFailingLinkIsRetriedThenLeftStopped() {
		prefs().edit().putString("pref_max_error_retry_key", "2").putString("pref_error_retry_interval_key", "1").commit();
		String url = site.url() + "/missing.mp4";
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		click(downloadDialog(), R.id.http_download_id);
		pump(() -> activity.mTorrentListAdpater.getCount() == 1
				&& activity.mTorrentListAdpater.getItem(0).getErrorRetry() == 2, 10);
		idle(2500);
		assertEquals(2, activity.mTorrentListAdpater.getItem(0).getErrorRetry());
		assertEquals(12, queued(MyUtils.toMd5(url)).getVideoState());
	}
}
