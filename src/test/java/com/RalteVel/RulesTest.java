/*
 * Checks the rules the app's helpers rest on, without any screen: file names and sizes, auto file
 * selection, status mapping and sort order, list selection callbacks, torrent file names, the IP
 * filter, search feed answers, HTTP download resume and the history table. The IP filter test
 * creates the shared torrent engine, so tearDown resets it after every test. The feed and HTTP
 * tests each start a local SearchSite and stop it before they end.
 */
package com.RalteVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.RalteVel.search.ISearchAdapter;
import com.RalteVel.search.ISearchCallback;
import com.RalteVel.search.SearchFactory;
import com.RalteVel.search.SearchResult;
import com.RalteVel.search.SearchException;
import com.RalteVel.search.SearchSettings;
import com.RalteVel.util.SelectableArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import bt.torrent.maker.TorrentBuilder;
import stubs.SearchSite;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void fileNamesSizesAndLinks() {
		// Every one of / \ : * ? " < > | is dropped when the replacement is empty, and the outer
		// spaces go too, so " a/b\:*?\"<>|.mp4 " ends as "ab.mp4".
		assertEquals("ab.mp4", MyUtils.cleanFileName(" a/b\\:*?\"<>|.mp4 ", ""));
		assertEquals("a_b", MyUtils.cleanFileName("a/b", "_"));
		// 1023 stays in bytes, and 1024 is the first value shown in KB, with one decimal. 1536 *
		// 1024 bytes is 1.5 times 1024 KB, so it reads 1.5MB.
		assertEquals("1023B", MyUtils.fileSizeToString(1023));
		assertEquals("1.0KB", MyUtils.fileSizeToString(1024));
		assertEquals("1.5MB", MyUtils.fileSizeToString(1536 * 1024));
		// The scheme is matched in any case, and null gives false rather than an exception.
		assertTrue(MyUtils.isHttpURL("HTTPS://x/y") && !MyUtils.isHttpURL("magnet:?xt=1") && !MyUtils.isHttpURL(null));
		// Only the final extension counts, in any case: ".TORRENT" matches, but ".torrent.txt"
		// does not.
		assertTrue(MyUtils.isTorrentFile("/a/B.TORRENT") && !MyUtils.isTorrentFile("/a/b.torrent.txt"));
		// The extension is given without a dot, in any case, and an unknown one falls back to the
		// wildcard type.
		assertEquals("video/mp4", MyUtils.getMimeTypeForExt("MP4"));
		assertEquals("*/*", MyUtils.getMimeTypeForExt("xyz"));
		// A bare "mp3" has no dot before it, so it is not taken as a media file name.
		assertTrue(MyUtils.isMediaFiles("x.Mp3") && !MyUtils.isMediaFiles("x.txt") && !MyUtils.isMediaFiles("mp3"));
		// The expected value is the lowercase hex MD5 digest of the text.
		assertEquals("5d41402abc4b2a76b9719d911017c592", MyUtils.toMd5("hello"));
		// The path need not exist yet, and the call must still report positive free space for it.
		assertTrue(MyUtils.getFreeSpace("/tmp/not/yet/made") > 0);
	}

	/**
	 * Only the name, status and size vary. The name also fills the other text fields, and the rest
	 * are zeros, empty text, one -1 and the current date.
	 */
	Torrent task(String name, TorrentStatus status, long size) {
		return new Torrent(0, name, name, status, "", 0, 0, 0, 0, 0, 0, -1, 0, 0, size, 0, 0, name, new Date());
	}

	@Test
	public void autoSelectionUnchecksListedExtensionsOnly() {
		TorrentFilesTree tree = new TorrentFilesTree(new String[] {"a/x.txt", "a/y.xt", "a/z.nfo"}, new long[] {1, 2, 3});
		// The listed extensions are unchecked, so with "txt,nfo" only y.xt stays selected, because
		// "xt" is not "txt".
		tree.initAutoSelectFiles("txt,nfo");
		assertEquals(1, tree.getSelectedNumber());
		// A second call starts over instead of building on the first, so z.nfo is selected again
		// and the count is 2.
		tree.initAutoSelectFiles("txt");
		assertEquals(2, tree.getSelectedNumber());
	}

	@Test
	public void statusesMapAndSortActiveFirst() {
		assertEquals(TorrentStatus.Waiting, TorrentStatus.mapLibTorrentCode(0));
		assertEquals(TorrentStatus.Downloading, TorrentStatus.mapLibTorrentCode(3));
		assertEquals(TorrentStatus.Finished, TorrentStatus.mapLibTorrentCode(4));
		assertEquals(TorrentStatus.Seeding, TorrentStatus.mapLibTorrentCode(5));
		assertEquals(TorrentStatus.Paused, TorrentStatus.mapLibTorrentCode(8));
		List<Torrent> list = new ArrayList<Torrent>(Arrays.asList(task("p", TorrentStatus.Paused, 1),
				task("w", TorrentStatus.Waiting, 2), task("d", TorrentStatus.Downloading, 3)));
		// Sorting by Status, not reversed, puts Downloading first and Paused last, whatever the
		// input order.
		Collections.sort(list, new TorrentsComparator(TorrentsSortBy.Status, false));
		assertEquals("d", list.get(0).getName());
		assertEquals("p", list.get(2).getName());
		// An unknown code falls back to Status, and a known code maps back to its own value.
		assertEquals(TorrentsSortBy.Status, TorrentsSortBy.getStatus(99));
		assertEquals(TorrentsSortBy.TotalSize, TorrentsSortBy.getStatus(TorrentsSortBy.TotalSize.getCode()));
	}

	@Test
	public void selectionTellsTheListenerOnlyWhenAsked() {
		List<Integer> told = new ArrayList<Integer>();
		TfileItem a = new TfileItem("a", 1), b = new TfileItem("b", 2);
		SelectableArrayAdapter<TfileItem> adapter = new TfileListAdapter(RuntimeEnvironment.getApplication(),
				Arrays.asList(a, b), (pos, checked) -> told.add(checked ? pos : -pos - 1));
		adapter.itemChecked(b, true);
		// With a false last argument the check changes without telling the listener, so only the
		// entry from itemChecked is recorded.
		adapter.checkItem(a, true, false);
		assertEquals(Arrays.asList(1), told);
		// The selection comes back in list order, not in the order the items were checked.
		assertEquals(Arrays.asList(a, b), adapter.getSelected());
		adapter.checkItem(b, false, true);
		assertEquals(Arrays.asList(1, -2), told);
		// Replacing the items clears the checks, even for an item that is in the new list.
		adapter.replace(Arrays.asList(a));
		assertFalse(adapter.isItemChecked(a));
	}

	@Test
	public void torrentNamesAreRelativeToTheDownloadFolder() throws Exception {
		File root = Files.createTempDirectory("t").toFile();
		File album = new File(root, "album");
		new File(album, "sub").mkdirs();
		Files.write(new File(album, "sub/x.bin").toPath(), new byte[5]);
		Files.write(new File(album, "y.bin").toPath(), new byte[7]);
		// A torrent built from a folder prefixes each name with that folder's name. The sizes of 5
		// and 7 bytes add up to 12.
		libTorrent.Parsed multi = libTorrent.parse(new TorrentBuilder().rootPath(album.toPath()).addFile(album.toPath())
				.announce("http://127.0.0.1:1/announce").build());
		List<String> names = Arrays.asList(multi.names);
		assertTrue(names.toString(), names.contains("album/sub/x.bin") && names.contains("album/y.bin"));
		assertEquals(12, multi.sizes[0] + multi.sizes[1]);

		// A torrent of a single file keeps just the file name, with no folder.
		libTorrent.Parsed single = libTorrent.parse(new TorrentBuilder().rootPath(album.toPath())
				.addFile(new File(album, "y.bin").toPath()).announce("http://127.0.0.1:1/announce").build());
		assertArrayEquals(new String[] {"y.bin"}, single.names);

		// A bencoded single-file info dictionary: name y.bin, length 7, piece length 16384 and one
		// 20-byte piece hash. ISO-8859-1 keeps each character as one byte.
		byte[] info = "d6:lengthi7e4:name5:y.bin12:piece lengthi16384e6:pieces20:aaaaaaaaaaaaaaaaaaaae".getBytes("ISO-8859-1");
		// toTorrentFile wraps the raw info dictionary with the given trackers. Parsing the result
		// gives back the name, and the first tracker as the announce URL.
		libTorrent.Parsed rebuilt = libTorrent.parse(libTorrent.toTorrentFile(Arrays.asList("http://127.0.0.1:1/a"), info));
		assertEquals("y.bin", rebuilt.meta.getName());
		assertEquals("http://127.0.0.1:1/a", rebuilt.meta.getAnnounceKey().get().getTrackerUrl());
	}

	/**
	 * Runs after every test, so an engine created by one test does not carry into the next.
	 */
	@org.junit.After
	public void tearDown() throws Exception {
		AppHarness.resetEngine();
	}

	@Test
	public void ipFilterRangesAreInclusive() throws Exception {
		libTorrent.createInstance(RuntimeEnvironment.getApplication(), true);
		// Spaces around either end are trimmed, and both ends fall inside the blocked range.
		libTorrent.getInstance().importIpFilter(" 10.0.0.5", "10.0.0.9 ");
		assertTrue(libTorrent.isBlocked(InetAddress.getByName("10.0.0.5")));
		assertTrue(libTorrent.isBlocked(InetAddress.getByName("10.0.0.9")));
		// One address past the end is not blocked, and neither is an IPv6 address.
		assertFalse(libTorrent.isBlocked(InetAddress.getByName("10.0.0.10")));
		assertFalse(libTorrent.isBlocked(InetAddress.getByName("::1")));
	}

	@Test
	public void searchFeedErrorsReachTheCallback() throws Exception {
		// Serves an empty temporary folder, and the property points the site_btjunkie URL at it
		// until the finally block.
		SearchSite site = new SearchSite(Files.createTempDirectory("feed").toFile(), 0);
		System.setProperty("site_btjunkie.url", site.url());
		List<Object> answers = new ArrayList<Object>();
		ISearchCallback callback = new ISearchCallback() {
			public void onResultsRetrieved(ISearchAdapter s, List<SearchResult> results) {
				answers.add(results);
			}

			public void onSearchError(ISearchAdapter s, SearchException e) {
				answers.add(e);
			}
		};
		try {
			ISearchAdapter adapter = SearchFactory.CreateAdapterFromSettings(callback, null, new SearchSettings(1, true));
			adapter.search("nothing", 1);
			// The callback comes later, so the test waits up to 5 seconds for the first answer.
			AppHarness.pump(() -> answers.size() == 1, 5);
			// A search with no matches answers with an empty list, not an error.
			assertEquals(Collections.emptyList(), answers.get(0));
			site.stop();
			adapter.search("x", 1);
			AppHarness.pump(() -> answers.size() == 2, 5);
			// Once the site is stopped, the next search must end in onSearchError with a message
			// that names RSS.
			assertTrue(answers.get(1).toString().contains("RSS"));
		} finally {
			System.clearProperty("site_btjunkie.url");
		}
	}

	@Test
	public void httpResumesAPartialFileAndReportsFailures() throws Exception {
		File folder = Files.createTempDirectory("http").toFile();
		byte[] data = new byte[100000];
		new Random(2).nextBytes(data);
		Files.write(new File(folder, "f.bin").toPath(), data);
		SearchSite site = new SearchSite(folder, 0);
		try {
			File out = Files.createTempDirectory("out").toFile();
			Files.write(new File(out, "f.bin").toPath(), Arrays.copyOf(data, 30000));
			Http http = new Http(RuntimeEnvironment.getApplication());
			// With the last flag true, the 30000-byte prefix already on disk ends as the full
			// 100000 bytes, and 0 means success.
			assertEquals(0, http.download(new URL(site.url() + "/f.bin"), out + "/", "f.bin", false, true));
			assertArrayEquals(data, Files.readAllBytes(new File(out, "f.bin").toPath()));
			// This 10-byte file is not a prefix of the data. With the last flag false the download
			// still ends with exactly the served bytes.
			Files.write(new File(out, "f.bin").toPath(), new byte[10]);
			assertEquals(0, http.download(new URL(site.url() + "/f.bin"), out + "/", "f.bin", false, false));
			assertArrayEquals(data, Files.readAllBytes(new File(out, "f.bin").toPath()));
			// A missing file gives a non-zero result, and the error text records the status code.
			assertNotEquals(0, http.download(new URL(site.url() + "/none"), out + "/", "none", false, false));
			assertEquals("HTTP 404", http.getLastErrorText());
		} finally {
			site.stop();
		}
	}

	@Test
	public void historyKeepsOneRowPerItem() {
		DownloadDbAdapter db = new DownloadDbAdapter(RuntimeEnvironment.getApplication());
		assertTrue(db.open());
		assertTrue(db.createDownloadedItem("id", "a", "a", 1, 0, "u", "p", "t", 0, 0, "") > 0);
		// A second insert with the same id returns 0 and leaves the first row untouched, so column
		// 1 still holds "a".
		assertEquals(0, db.createDownloadedItem("id", "b", "b", 1, 0, "u", "p", "t", 0, 0, ""));
		assertEquals("a", db.fetchDownloaded("id").getString(1));
		db.close();
	}
}
