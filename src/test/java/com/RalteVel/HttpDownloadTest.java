/*
 * End-to-end tests of HTTP downloads. A temporary directory served by a local SearchSite holds a
 * 300 KiB clip, and intents sent to the main screen queue downloads from it. The tests drive the
 * screen's dialogs and menus, then pump until the adapters, the service's queue or the download
 * database reach the expected state. A second server built by slowServer() sends 1 KiB and holds
 * the rest on a latch, so a download can be paused, cut off by a network change or carried over a
 * shutdown while still incomplete.
 */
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import stubs.SearchSite;

public class HttpDownloadTest extends AppHarness {
	File served;
	SearchSite site;
	HttpServer slow;
	/**
	 * At 300 KiB, the slow server's first 1024 bytes are far short of the whole file.
	 */
	byte[] clip = new byte[300 * 1024];

	@Before
	public void serve() throws Exception {
		served = Files.createTempDirectory("served").toFile();
		// Seed 1 makes the bytes the same on every run, and random content makes any truncated or
		// shifted copy fail assertArrayEquals.
		new Random(1).nextBytes(clip);
		Files.write(new File(served, "clip.mp4").toPath(), clip);
		site = new SearchSite(served, 0);
	}

	@After
	public void stopServing() {
		// Both servers stop after each test; slow exists only in tests that called
		// startSlowDownload.
		site.stop();
		if (slow != null) {
			slow.stop(0);
		}
	}

	Dialog downloadDialog() {
		// Waits up to 5 s for the latest dialog to be showing with the rename field, which tells
		// the download dialog apart from other dialogs.
		pump(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.http_rename_edit_id) != null, 5);
		return dialog();
	}

	Cursor dbRow(String id) {
		DownloadDbAdapter db = new DownloadDbAdapter(app);
		db.open();
		// Yields null when no row exists, which the removal test waits for.
		return db.fetchDownloaded(id);
	}

	@Test
	public void httpLinkIsSavedAndMovesToDownloaded() throws Exception {
		String url = site.url() + "/clip.mp4";
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		Dialog dialog = downloadDialog();
		// The name is prefilled from the URL's last path segment.
		assertEquals("clip.mp4", ((EditText) dialog.findViewById(R.id.http_rename_edit_id)).getText().toString());
		// another client that dies at its first callback does not cut this screen off
		IaDownloaderService remote = IaDownloaderService.Stub.asInterface(service.onBind(new Intent()));
		// Registered before the click, so the download's callbacks reach it.
		remote.registerCallback(deadClient(remote));
		click(dialog, R.id.http_download_id);

		// Up to 10 s for the finished item to move to the downloaded list.
		pump(() -> activity.mDownloadedListAdpater != null && activity.mDownloadedListAdpater.getCount() == 1, 10);
		assertArrayEquals(clip, Files.readAllBytes(new File(downloadDir() + "clip.mp4").toPath()));
		// Nothing stays in the active list once the item has moved.
		assertEquals(0, activity.mTorrentListAdpater.getCount());
		assertEquals(downloadDir() + "clip.mp4", activity.mDownloadedListAdpater.getItem(0).getLocationDir());
		assertEquals(app.getString(R.string.download_finished), toast());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The finished-download notification is read under id 19; its tap intent must open the
		// saved file.
		Notification done = shadowOf(nm).getNotification(19);
		assertTrue(done.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("downloaded"));
		assertEquals(Uri.fromFile(new File(downloadDir() + "clip.mp4")), shadowOf(done.contentIntent).getSavedIntent().getData());
		// The database row, keyed by the URL's MD5, is polled until its column 9 holds 4, since it
		// may be written after the screen updates.
		pump(() -> {
			Cursor row = dbRow(MyUtils.toMd5(url));
			return row != null && row.getInt(9) == 4;
		}, 5);
	}

	/** A client whose process ends at the first callback: it is dropped, as its death tells the service. */
	static IaDownloaderCbk deadClient(IaDownloaderService remote) {
		return new IaDownloaderCbk.Stub() {
			// Removes itself from the service first and then throws DeadObjectException, so the
			// service sees both the removal and a failed call.
			void die() throws RemoteException {
				remote.unregisterCallback(this);
				throw new DeadObjectException();
			}

			public void onParseTorrentReady(String p, String i, String t, String d, String[] n, long[] s) throws RemoteException {
				die();
			}

			public void onUpdateDownloadProcessFinished() throws RemoteException {
				die();
			}

			public void onDownloadProcess(String i, String t, int s, long z, long u, float p, int d, int up, int tp, int cp)
					throws RemoteException {
				die();
			}

			public void onDownloadFinished(String i, String t, long z, String p, String d, boolean h) throws RemoteException {
				die();
			}

			public void onDownloadError(String i, String t, boolean h) throws RemoteException {
				die();
			}

			public void onLoadIpFilterProgress(int p, int t) throws RemoteException {
				die();
			}
		};
	}

	@Test
	public void sendAndMultipleIntentsOpenTheDialogAndAnEmptyNameIsRefused() {
		// ACTION_SEND carries the URL as extra text rather than as the intent's data.
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, site.url() + "/clip.mp4");
		start(send);
		Dialog dialog = downloadDialog();
		((EditText) dialog.findViewById(R.id.http_rename_edit_id)).setText("");
		click(dialog, R.id.http_download_id);
		// The empty name is refused at the dialog with an immediate toast; the 1 s idle then shows
		// nothing was queued.
		assertEquals(app.getString(R.string.name_cannot_empty), toast());
		idle(1000);
		assertEquals(0, activity.mTorrentListAdpater.getCount());

		// INTENT_ADD_MULTIPLE passes the URLs as a string array; the paths need not exist, since
		// only the dialogs are counted.
		activity.onNewIntent(new Intent("INTENT_ADD_MULTIPLE").putExtra("INTENT_TORRENT_URLS",
				new String[] {site.url() + "/a", site.url() + "/b"}));
		idle(1500);
		// Shown dialogs count from the test's start: the first dialog plus one per URL makes 3.
		assertEquals(3, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aFailingLinkIsRetriedThenLeftStopped() {
		// Allows at most two retries with a retry interval setting of "1". After the count reaches
		// 2, the following 2.5 s must bring no third retry.
		prefs().edit().putString("pref_max_error_retry_key", "2").putString("pref_error_retry_interval_key", "1").commit();
		String url = site.url() + "/missing.mp4";
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		click(downloadDialog(), R.id.http_download_id);
		// Waits until the item is listed with its retry count at 2.
		pump(() -> activity.mTorrentListAdpater.getCount() == 1
				&& activity.mTorrentListAdpater.getItem(0).getErrorRetry() == 2, 10);
		idle(2500);
		assertEquals(2, activity.mTorrentListAdpater.getItem(0).getErrorRetry());
		// After the retries run out, the item stays in the service's queue in state 12.
		assertEquals(12, queued(MyUtils.toMd5(url)).getVideoState());

		// a link that is no URL at all fails before any request, and is retried the same way
		String bad = "http://127.0.0.1:port/x";
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(bad)));
		click(downloadDialog(), R.id.http_download_id);
		// Passes once the malformed link also reaches state 12 in the queue.
		pump(() -> queued(MyUtils.toMd5(bad)) != null && queued(MyUtils.toMd5(bad)).getVideoState() == 12, 10);
	}

	/** A server that sends the first part of a file and holds the rest until released. */
	HttpServer slowServer(byte[] data, CountDownLatch release) throws Exception {
		// Port 0 lets the system pick a free loopback port, which is read back through
		// getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The full length is announced up front, so the client expects every byte even while
			// the handler is blocked.
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data, 0, 1024);
				out.flush();
				// Blocks this request's thread until the test counts release down; the remaining
				// bytes then follow at once.
				release.await();
				out.write(data, 1024, data.length - 1024);
			} catch (Exception e) {
				// Any failure, such as the client dropping the connection while the rest is held,
				// only closes the exchange.
				exchange.close();
			}
		});
		// A cached pool gives each request its own thread, so a request blocked on the latch does
		// not hold up a later one, such as after a resume or a restart.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/** Queues a download from a server that holds most of the file until release; returns its URL. */
	String startSlowDownload(CountDownLatch release) throws Exception {
		slow = slowServer(clip, release);
		// The server answers every path the same way, so the path only sets the saved file name,
		// slow.mp4.
		String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp4";
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		click(downloadDialog(), R.id.http_download_id);
		// Returns once the row is listed and the service holds the item in state 3, while the
		// transfer is held after its first 1024 bytes.
		pump(() -> row() != null && queued(MyUtils.toMd5(url)) != null && queued(MyUtils.toMd5(url)).getVideoState() == 3, 5);
		return url;
	}

	Torrent row() {
		// The first active row, or null while the active list is empty.
		return activity.mTorrentListAdpater.getCount() == 0 ? null : activity.mTorrentListAdpater.getItem(0);
	}

	@Test
	public void downloadingMenuPausesAndResumesWhileTheNotificationShowsTheTasks() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		String url = startSlowDownload(release);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 18 shows the status text formatted from 1 and two "0B" values while the
		// transfer is held.
		assertEquals(app.getString(R.string.status_bar_info, 1, "0B", "0B"),
				shadowOf(nm).getNotification(18).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		shadowOf(list()).performItemClick(0);
		// Item 2 of row 0's menu toggles between pause and resume, as the two toasts show.
		choose(2);
		assertEquals(app.getString(R.string.task_paused), toast());
		// A pause shows both in the row's status and as state 12 in the service's queue.
		pump(() -> row().getStatusCode() == TorrentStatus.Paused && queued(MyUtils.toMd5(url)).getVideoState() == 12, 5);

		shadowOf(list()).performItemClick(0);
		choose(2);
		assertEquals(app.getString(R.string.task_resumed), toast());
		pump(() -> queued(MyUtils.toMd5(url)).getVideoState() == 3, 5);
		// Release comes only after the resume, so the file can complete only through the resumed
		// transfer.
		release.countDown();
		pump(() -> activity.mDownloadedListAdpater != null && activity.mDownloadedListAdpater.getCount() == 1, 10);
		assertArrayEquals(clip, Files.readAllBytes(new File(downloadDir() + "slow.mp4").toPath()));
		// Notification 18 is cancelled once the download has finished.
		assertNull(shadowOf(nm).getNotification(18));
	}

	@Test
	public void losingTheNetworkStopsDownloadsAndItsReturnBringsThemBack() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		String url = startSlowDownload(release);
		// Gives the transfer half a second to write its first bytes before the network is cut.
		idle(500);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// A null active network, followed by the same broadcast the system would send, models
		// losing connectivity.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Losing the network removes the item from both the screen and the service's queue, rather
		// than only pausing it.
		pump(() -> activity.mTorrentListAdpater.getCount() == 0 && queued(MyUtils.toMd5(url)) == null, 5);
		// The partial file is kept, and it is shorter than the clip because the rest is still
		// held.
		assertTrue(new File(downloadDir() + "slow.mp4").length() < clip.length);

		// Restoring the saved NetworkInfo and broadcasting again puts the item back in the queue.
		shadowOf(cm).setActiveNetworkInfo(connected);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		pump(() -> row() != null && queued(MyUtils.toMd5(url)) != null, 5);
		release.countDown();
		pump(() -> activity.mDownloadedListAdpater != null && activity.mDownloadedListAdpater.getCount() == 1, 10);
	}

	@Test
	public void shutdownSavesTheQueueAndTheNextStartBringsItBack() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		String url = startSlowDownload(release);

		activity.findViewById(R.id.title_shutdown).performClick();
		// The button is pressed directly instead of through confirm(), which would idle the whole
		// main looper.
		alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Only as far as the screen closes: the process's end must not run here
		while (!activity.isFinishing()) {
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		}
		// Kept because service is cleared below, yet the stopped instance is still inspected.
		RalteVelService stopped = service;
		// The service saves on its own thread, then asks the main thread to end the process: the
		// main looper must not run that request here
		for (int i = 0; i < 100 && (int) field(stopped, "mShutdwonState") != 3; i++) {
			Thread.sleep(100);
		}
		// A further 300 ms leaves time for the exit request to be posted before it is removed.
		Thread.sleep(300);
		((android.os.Handler) field(stopped, "mMainHandler")).removeMessages(RalteVelService.MSG_COMPLETE_EXIT_PROCESS);
		// Fails here if the wait ran out before state 3.
		assertEquals(3, (int) field(stopped, "mShutdwonState"));

		// Cleared so start() creates a new service, which must restore the saved queue.
		service = null;
		start(new Intent(Intent.ACTION_MAIN));
		// The restored row is matched by its unique ID, the MD5 of the URL.
		pump(() -> row() != null && row().getUniqueID().equals(MyUtils.toMd5(url)), 5);
		release.countDown();
		pump(() -> activity.mDownloadedListAdpater != null && activity.mDownloadedListAdpater.getCount() == 1, 10);
	}

	@Test
	public void downloadedMenuOpensTheFileAndRemovesItWithItsFile() {
		String url = site.url() + "/clip.mp4";
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		click(downloadDialog(), R.id.http_download_id);
		pump(() -> activity.mDownloadedListAdpater != null && activity.mDownloadedListAdpater.getCount() == 1, 10);
		// Switches the screen's list to the downloaded items.
		activity.findViewById(R.id.title_downloaded).performClick();

		shadowOf(list()).performItemClick(0);
		// Menu item 0 starts a viewer for the saved file with the video/mp4 type.
		choose(0);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(downloadDir() + "clip.mp4")), viewer.getData());
		assertEquals("video/mp4", viewer.getType());

		shadowOf(list()).performItemClick(0);
		// Item 2 asks for confirmation before it removes the entry.
		choose(2);
		confirm();
		assertEquals(app.getString(R.string.task_removed), toast());
		assertEquals(0, activity.mDownloadedListAdpater.getCount());
		// The file and the database row are deleted asynchronously, so both are polled.
		pump(() -> !new File(downloadDir() + "clip.mp4").exists() && dbRow(MyUtils.toMd5(url)) == null, 5);
	}

	@Test
	public void wifiOnlyPolicyRefusesOtherNetworks() {
		start(new Intent(Intent.ACTION_MAIN));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's default active network is not Wi-Fi, which is the network the policy must
		// refuse.
		assertTrue(cm.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI);
		// Value "1" is the policy this test treats as Wi-Fi only.
		prefs().edit().putString("pref_use_network_policy", "1").commit();
		activity.findViewById(R.id.title_setting).performClick();
		// Delivering RESULT_OK for the settings screen it launched makes the main screen act as it
		// would after the user leaves settings.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				android.app.Activity.RESULT_OK, null);

		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(site.url() + "/clip.mp4")));
		click(downloadDialog(), R.id.http_download_id);
		// The refusal comes as a toast at the dialog, and the idle then confirms nothing was
		// queued.
		assertEquals(app.getString(R.string.wifi_not_connected), toast());
		idle(1000);
		assertEquals(0, activity.mTorrentListAdpater.getCount());
	}
}
