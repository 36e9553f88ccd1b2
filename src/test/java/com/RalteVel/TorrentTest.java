/*
 * Runs whole downloads against a local Tracker and Seeder. Each test writes data under a temporary
 * root, seeds it, and opens the torrent or magnet link in the main screen. It then works the file
 * selection dialog and checks the resulting files byte for byte. swarm creates the root and
 * tracker before each test, and stopSwarm stops them after it. The seeder is made inside a test,
 * so it may be null at stop. files must be called again after every folder change so that the
 * list's rows are filled.
 */
package com.RalteVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import stubs.Seeder;
import stubs.Tracker;

public class TorrentTest extends AppHarness {
	File root;
	Tracker tracker;
	Seeder seeder;

	@Before
	public void swarm() throws Exception {
		root = Files.createTempDirectory("swarm").toFile();
		tracker = new Tracker(0);
	}

	@After
	public void stopSwarm() {
		if (seeder != null) {
			seeder.stop();
		}
		tracker.stop();
	}

	File write(String path, int size) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		byte[] data = new byte[size];
		// Seeding with the path's hash makes the content repeat on every run and differ between
		// paths.
		new Random(path.hashCode()).nextBytes(data);
		Files.write(file.toPath(), data);
		return file;
	}

	Dialog selectDialog() {
		// Waits up to 20 seconds for the dialog that holds the file list to be showing.
		pump(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.select_tfiles_list_id) != null, 20);
		return dialog();
	}

	static String summary(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.select_tfiles_size_id)).getText().toString();
	}

	static ListView files(Dialog dialog) {
		ListView list = (ListView) dialog.findViewById(R.id.select_tfiles_list_id);
		// populateItems lays out the rows so that the list reflects the current folder.
		shadowOf(list).populateItems();
		return list;
	}

	static String title(ListView list, int i) {
		return ((TfileItem) list.getAdapter().getItem(i)).getTitle();
	}

	static int indexOf(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			if (title(list, i).equals(title)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void torrentFileOfManyFilesDownloadsTheAutoSelection() throws Exception {
		// Sizes run from 40000 to 45000 bytes, 1000 more for each file.
		String[] names = {"album/a/1.txt", "album/a/2.mp3", "album/b/3.mp3", "album/b/c/4.mp3", "album/5.nfo", "album/6.mp3"};
		for (int i = 0; i < names.length; i++) {
			write(names[i], 40000 + i * 1000);
		}
		seeder = new Seeder(new File(root, "album"), tracker.announceUrl(), 6891);
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(seeder.torrentFile)));

		Dialog dialog = selectDialog();
		ListView list = files(dialog);
		// The dialog opens at the torrent's root, the single album folder, with 4 of the 6 files
		// selected by default.
		assertEquals(1, list.getCount());
		assertEquals("album", title(list, 0));
		assertTrue(summary(dialog), summary(dialog).startsWith("(4/6,"));
		// Opening album shows four entries: folders a and b, 5.nfo and 6.mp3.
		shadowOf(list).performItemClick(0);
		files(dialog);
		assertEquals(4, list.getCount());
		click(dialog, R.id.select_none_id);
		assertTrue(summary(dialog).startsWith("(0/6,"));
		// Downloading with nothing selected is refused with a toast.
		click(dialog, R.id.select_tfiles_download_id);
		assertEquals(app.getString(R.string.select_at_least_one_file), toast());
		// Auto selection then leaves 1 of 6 selected, and select all gives 6 of 6.
		click(dialog, R.id.select_auto_id);
		assertTrue(summary(dialog).startsWith("(1/6,"));
		click(dialog, R.id.select_all_id);
		assertTrue(summary(dialog).startsWith("(6/6,"));
		// Entering b and selecting none there unchecks 3.mp3 and c/4.mp3. Back in album, 4 of 6
		// remain: 1.txt, 2.mp3, 5.nfo and 6.mp3.
		shadowOf(list).performItemClick(indexOf(list, "b"));
		files(dialog);
		click(dialog, R.id.select_none_id);
		click(dialog, R.id.upper_folder_id);
		files(dialog);
		assertEquals(4, list.getCount());
		assertTrue(summary(dialog).startsWith("(4/6,"));
		click(dialog, R.id.select_tfiles_download_id);

		// Waits up to 60 seconds for the finished task to leave the torrent list and appear in the
		// history.
		pump(() -> activity.mDownloadedListAdpater != null && activity.mDownloadedListAdpater.getCount() == 1, 60);
		assertEquals(0, activity.mTorrentListAdpater.getCount());
		for (String name : new String[] {"album/a/1.txt", "album/a/2.mp3", "album/5.nfo", "album/6.mp3"}) {
			assertArrayEquals(name, Files.readAllBytes(new File(root, name).toPath()),
					Files.readAllBytes(new File(downloadDir() + name).toPath()));
		}
		// 3.mp3 is polled until it is gone, while 4.mp3 must be absent at once.
		pump(() -> !new File(downloadDir() + "album/b/3.mp3").exists(), 5);
		assertFalse(new File(downloadDir() + "album/b/c/4.mp3").exists());
		// The history row's location is the path of 6.mp3, not the album folder.
		assertEquals(downloadDir() + "album/6.mp3", activity.mDownloadedListAdpater.getItem(0).getLocationDir());
	}

	@Test
	public void magnetLinkReachesTheFlatDialogAndDownloads() throws Exception {
		File movie = write("movie.mp4", 150000);
		seeder = new Seeder(movie, tracker.announceUrl(), 6891);
		// A magnet link carries no file list, so the dialog opens only after the metadata comes
		// from the seeder.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(seeder.magnet)));

		Dialog dialog = selectDialog();
		ListView list = files(dialog);
		assertEquals(1, list.getCount());
		assertEquals("movie.mp4", title(list, 0));
		// The task id held by the activity names the metadata file saved in aDownloaderTmp.
		String id = (String) field(activity, "mSelectTorrentId");
		assertTrue(new File(downloadDir() + "aDownloaderTmp/" + id + ".torrent").exists());
		click(dialog, R.id.select_tfiles_download_id);
		pump(() -> activity.mDownloadedListAdpater != null && activity.mDownloadedListAdpater.getCount() == 1, 60);
		assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(new File(downloadDir() + "movie.mp4").toPath()));
		// After the download, the metadata is in aDownloaderData and gone from aDownloaderTmp.
		assertTrue(new File(downloadDir() + "aDownloaderData/" + id + ".torrent").exists());
		assertFalse(new File(downloadDir() + "aDownloaderTmp/" + id + ".torrent").exists());
	}

	@Test
	public void cancelDeletesATemporaryTorrentOnly() throws Exception {
		File movie = write("movie.mp4", 1000);
		seeder = new Seeder(movie, tracker.announceUrl(), 6891);
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(seeder.torrentFile)));
		// Cancelling a torrent opened from its own folder leaves that file in place. idle allows
		// time for any deletion before the check.
		click(selectDialog(), R.id.select_tfiles_cancel_id);
		idle(500);
		assertTrue(seeder.torrentFile.exists());

		File tmp = new File(downloadDir() + "aDownloaderTmp/movie.torrent");
		tmp.getParentFile().mkdirs();
		// A copy under aDownloaderTmp counts as temporary, so cancelling it must delete the file.
		Files.copy(seeder.torrentFile.toPath(), tmp.toPath());
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(tmp)));
		click(selectDialog(), R.id.select_tfiles_cancel_id);
		pump(() -> !tmp.exists(), 5);
	}

	@Test
	public void ipFilterRefusesPeersInItsRanges() throws Exception {
		File filter = write("filter.txt", 0);
		Files.write(filter.toPath(), "loopback peers:127.0.0.0-127.255.255.255\n".getBytes());
		File movie = write("movie.mp4", 150000);
		seeder = new Seeder(movie, tracker.announceUrl(), 6891);
		start(new Intent(Intent.ACTION_MAIN));
		prefs().edit().putBoolean("pref_enable_ip_filtering_key", true)
				.putString("pref_ip_filtering_path_key", filter.getPath()).commit();
		// back from the settings screen with filtering switched on
		activity.findViewById(R.id.title_setting).performClick();
		// Delivering RESULT_OK, as on return from settings, loads the filter, and the toast must
		// report 1 range.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				android.app.Activity.RESULT_OK, null);
		pump(() -> app.getString(R.string.ip_filtering_loaded, 1).equals(toast()), 10);
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(seeder.torrentFile)));

		click(selectDialog(), R.id.select_tfiles_download_id);
		pump(() -> activity.mTorrentListAdpater.getCount() == 1
				&& activity.mTorrentListAdpater.getItem(0).getStatusCode() == TorrentStatus.Downloading, 10);
		// Eight seconds with every peer blocked must leave progress at 0, with no non-empty
		// movie.mp4.
		idle(8000);
		assertEquals(0f, activity.mTorrentListAdpater.getItem(0).getPartDone(), 0f);
		assertFalse(new File(downloadDir() + "movie.mp4").exists() && new File(downloadDir() + "movie.mp4").length() > 0);
	}

	@Test
	public void seedingTorrentPausesResumesAndIsRemovedWithItsFiles() throws Exception {
		// At most one task may seed, and the seed time limit is "0".
		prefs().edit().putString("pref_max_seeding_key", "1").putString("pref_seed_time_limit_key", "0").commit();
		File movie = write("movie.mp4", 150000);
		seeder = new Seeder(movie, tracker.announceUrl(), 6891);
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(seeder.torrentFile)));
		click(selectDialog(), R.id.select_tfiles_download_id);
		pump(() -> activity.mTorrentListAdpater.getCount() == 1
				&& activity.mTorrentListAdpater.getItem(0).getStatusCode() == TorrentStatus.Seeding, 30);
		File saved = new File(downloadDir() + "movie.mp4");
		assertEquals(150000, saved.length());
		android.view.View row = list().getAdapter().getView(0, null, list());
		// 150000 / 1024 is about 146.48, shown as 146.5KB for both the done and total sizes.
		assertEquals("146.5KB/146.5KB", ((TextView) row.findViewById(R.id.progress_size)).getText().toString());
		assertEquals(app.getString(R.string.seeding) + " 100%", ((TextView) row.findViewById(R.id.progress_eta_ratio)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.progress_peers)).getText().toString().startsWith("Peers: "));

		shadowOf(list()).performItemClick(0);
		// The third entry of the row's menu pauses the task. Two seconds later it must still be
		// Paused, and the same entry then resumes it to Seeding.
		choose(2);
		pump(() -> activity.mTorrentListAdpater.getItem(0).getStatusCode() == TorrentStatus.Paused, 5);
		idle(2000);
		assertEquals(TorrentStatus.Paused, activity.mTorrentListAdpater.getItem(0).getStatusCode());
		shadowOf(list()).performItemClick(0);
		choose(2);
		pump(() -> activity.mTorrentListAdpater.getItem(0).getStatusCode() == TorrentStatus.Seeding, 10);

		shadowOf(list()).performItemClick(0);
		// The second entry removes the task after confirmation, and its downloaded file is deleted
		// with it.
		choose(1);
		confirm();
		assertEquals(0, activity.mTorrentListAdpater.getCount());
		pump(() -> !saved.exists(), 5);
	}
}
