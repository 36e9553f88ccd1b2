/*
 * Runs a site's RSS search on a worker thread and turns each feed item into a SearchResult. Either
 * the list or a SearchException is posted back to the callback on the main thread. search() only
 * starts the thread. fetch() does the blocking HTTP request, the XML parse, the per-item field
 * reads, and the optional seed sort and cap taken from SearchSettings. text() reads an item's
 * first child element with a given tag, so a missing tag reads as empty instead of failing.
 */
package com.RalteVel.search;

import android.os.Handler;
import android.os.Looper;

import com.RalteVel.MyUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Btjunkie's RSS search feed: an item a torrent, its .torrent as the enclosure, its page as the
 * link, seeds and leechers in the description. The site's address is the system property
 * site_btjunkie.url, by default the site itself.
 */
public class BtjunkieAdapter implements ISearchAdapter {
	public static final String KEY = "site_btjunkie";
	/**
	 * Captures both counts from a description such as "Seeds: 12 Leechers: 3", giving 12 and 3; a
	 * leading minus is accepted, and when nothing matches both stay -1.
	 */
	private static final Pattern PEERS = Pattern.compile("Seeds:\\s*(-?\\d+)\\s*Leechers:\\s*(-?\\d+)");

	private final ISearchCallback mCallback;
	private final SearchSettings mSettings;
	/**
	 * Bound to the main looper, so the callbacks run on the UI thread whichever thread posts them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public BtjunkieAdapter(ISearchCallback callback, SearchSettings settings) {
		mCallback = callback;
		mSettings = settings;
	}

	@Override
	public void search(final String query, final int page) {
		// Each call starts a new thread, and that thread posts its results or its SearchException
		// through mHandler.
		new Thread("search") {
			public void run() {
				try {
					final List<SearchResult> results = fetch(query, page);
					mHandler.post(new Runnable() {
						public void run() {
							mCallback.onResultsRetrieved(BtjunkieAdapter.this, results);
						}
					});
				} catch (final SearchException e) {
					mHandler.post(new Runnable() {
						public void run() {
							mCallback.onSearchError(BtjunkieAdapter.this, e);
						}
					});
				}
			}
		}.start();
	}

	List<SearchResult> fetch(String query, int page) throws SearchException {
		Document doc;
		try {
			// The base address can be overridden by the system property named KEY plus ".url"; the
			// path is appended directly, so a trailing slash in it would give a double slash.
			String site = System.getProperty(KEY + ".url", "http://btjunkie.org");
			// The query is URL-encoded as UTF-8, so "a b" becomes "a+b"; the page number goes in
			// as given.
			URL url = new URL(site + "/rss.xml?query=" + URLEncoder.encode(query, "UTF-8") + "&page=" + page);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Any status but 200 fails the whole search, with the code in the message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new SearchException("HTTP error " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream()) {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
		} catch (SearchException e) {
			// Rethrown unchanged so the HTTP status message is not wrapped by the generic catch
			// below.
			throw e;
		} catch (Exception e) {
			// Every other failure, such as running past either 10 s timeout or malformed XML,
			// becomes a SearchException carrying the original exception's text.
			throw new SearchException("Error while retrieving the RSS feed: " + e);
		}

		List<SearchResult> results = new ArrayList<SearchResult>();
		NodeList items = doc.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			NodeList enclosures = item.getElementsByTagName("enclosure");
			// A single item without an enclosure aborts the whole result list instead of skipping
			// that item.
			if (enclosures.getLength() == 0) {
				throw new SearchException("No URL enclosure found in the RSS item");
			}
			Element enclosure = (Element) enclosures.item(0);
			int seeds = -1;
			int leechers = -1;
			Matcher m = PEERS.matcher(text(item, "description"));
			if (m.find()) {
				seeds = Integer.parseInt(m.group(1));
				leechers = Integer.parseInt(m.group(2));
			}
			// A missing or unparseable pubDate leaves the date null; a missing tag gives text() an
			// empty string, which fails to parse.
			Date date = null;
			try {
				// Locale.US keeps English day and month names parseable on devices set to other
				// languages.
				date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text(item, "pubDate"));
			} catch (java.text.ParseException e) {
				// no date shown
			}
			// An absent length attribute reads as an empty string, which is mapped to 0 bytes
			// before formatting.
			long length = Long.parseLong(enclosure.getAttribute("length").isEmpty() ? "0" : enclosure.getAttribute("length"));
			results.add(new SearchResult(text(item, "title"), MyUtils.fileSizeToString(length), seeds, leechers,
					date, enclosure.getAttribute("url"), text(item, "link")));
		}
		// The sort comes before the cap. With a cap of 2 and seeds 1, 9 and 5, the kept results
		// are 9 and 5; unsorted, the feed's first two are kept.
		if (mSettings.isSortBySeeds()) {
			Collections.sort(results, new Comparator<SearchResult>() {
				public int compare(SearchResult a, SearchResult b) {
					// The arguments are reversed for descending order, so results without counts
					// (-1) sink to the end.
					return Integer.compare(b.getSeeds(), a.getSeeds());
				}
			});
		}
		// subList returns a view backed by the full list, not a copy.
		return results.size() > mSettings.getMaxResults() ? results.subList(0, mSettings.getMaxResults()) : results;
	}

	/**
	 * Only the first element with this tag under the item counts, trimmed of surrounding
	 * whitespace.
	 */
	private static String text(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}
}
