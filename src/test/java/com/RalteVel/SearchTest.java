/*
 * Runs the search screen against a local SearchSite that serves two .torrent files, each built
 * from a file of zeros, with the site_btjunkie URL pointed at it. serve and stopServing bracket
 * every test, so each test gets a fresh site. search types the keywords and fires the keyboard's
 * Done action, which starts the search.
 */
package com.RalteVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.RalteVel.search.SearchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import bt.torrent.maker.TorrentBuilder;
import stubs.SearchSite;

public class SearchTest extends AppHarness {
	File served;
	SearchSite site;

	/**
	 * The data file goes under data/, and its .torrent sits at the site's root, named after the
	 * file.
	 */
	void torrent(String name, int size) throws Exception {
		File data = new File(served, "data/" + name);
		data.getParentFile().mkdirs();
		Files.write(data.toPath(), new byte[size]);
		Files.write(new File(served, name + ".torrent").toPath(), new TorrentBuilder()
				.rootPath(data.getParentFile().toPath()).addFile(data.toPath()).announce("http://127.0.0.1:1/announce").build());
	}

	@Before
	public void serve() throws Exception {
		served = Files.createTempDirectory("site").toFile();
		// These sizes feed the size column: 3000 bytes must read 2.9KB.
		torrent("Ubuntu Desktop.iso", 3000);
		torrent("Debian Netinst.iso", 2000);
		site = new SearchSite(served, 0);
		System.setProperty("site_btjunkie.url", site.url());
	}

	@After
	public void stopServing() {
		site.stop();
		System.clearProperty("site_btjunkie.url");
	}

	EditText keywords() {
		return (EditText) activity.findViewById(R.id.search_keywords_id);
	}

	void search(String words) {
		keywords().setText(words);
		keywords().onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void searchListsTheSiteResultsAndATapOpensTheTorrent() {
		start(new Intent(Intent.ACTION_MAIN));
		activity.findViewById(R.id.search).performClick();
		// The first use asks for the disclaimer, and confirming it shows the keyword field.
		assertEquals(app.getString(R.string.disclaimer), shadowOf(alert()).getTitle());
		confirm();
		assertEquals(View.VISIBLE, keywords().getVisibility());

		search("ubuntu");
		pump(() -> list().getAdapter().getCount() == 1, 10);
		// Once results arrive, the keyword field is hidden again.
		assertEquals(View.GONE, keywords().getVisibility());
		SearchResult result = (SearchResult) list().getAdapter().getItem(0);
		assertEquals("Ubuntu Desktop.iso", result.getTitle());
		View row = list().getAdapter().getView(0, null, list());
		// 3000 / 1024 is about 2.93, shown as 2.9KB. The seeds field stays empty for these
		// results.
		assertEquals("2.9KB", ((TextView) row.findViewById(R.id.result_size)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.result_seeds)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.result_date)).getText().length() > 0);

		// the disclaimer is asked once
		activity.findViewById(R.id.search).performClick();
		// No confirm is needed now, and "iso" matches both torrents.
		search("iso");
		pump(() -> list().getAdapter().getCount() == 2, 10);
		activity.findViewById(R.id.search).performClick();
		assertEquals(View.VISIBLE, keywords().getVisibility());
		// An empty search only hides the field.
		search("");
		assertEquals(View.GONE, keywords().getVisibility());

		shadowOf(list()).performItemClick(0);
		pump(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.select_tfiles_list_id) != null, 10);
		// Tapping a result saves its .torrent into aDownloaderTmp before the file selection dialog
		// opens, and exactly one file is expected there.
		assertTrue(new File(downloadDir() + "aDownloaderTmp").list().length == 1);
	}

	@Test
	public void longPressOffersDetailsAndASiteErrorGivesAToast() {
		// Accepting the disclaimer in advance skips its dialog.
		prefs().edit().putBoolean("pref_accept_disclaimer_key", true).commit();
		start(new Intent(Intent.ACTION_MAIN));
		activity.findViewById(R.id.search).performClick();
		search("debian");
		pump(() -> list().getAdapter().getCount() == 1, 10);

		list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
		// The second entry of the long-press menu opens the result's details URL in a browser.
		choose(1);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(((SearchResult) list().getAdapter().getItem(0)).getDetailsUrl(), browser.getDataString());

		// a result whose link is no URL ends its busy dialog with a toast
		((SearchListAdapter) list().getAdapter()).add(new SearchResult("Bad", "1KB", 1, 1, new java.util.Date(),
				"http://127.0.0.1:port/bad.torrent", null));
		// The added row sits at position 1, after the single debian result. Its port is not a
		// number, so the download cannot start.
		shadowOf(list()).performItemClick(1);
		pump(() -> toast() != null && toast().startsWith(app.getString(R.string.cannot_download_torrent)) && !dialog().isShowing(), 5);

		// With the site stopped, a search ends in a toast that suggests switching the search
		// engine.
		site.stop();
		activity.findViewById(R.id.search).performClick();
		search("debian");
		pump(() -> toast() != null && toast().endsWith(app.getString(R.string.try_switch_search_engine)), 10);
	}
}
