// Stand-in for the search site (Btjunkie, which can't be had here): on 127.0.0.1 it answers
// /rss.xml?query=... from the .torrent files of a folder (title from the torrent's name, size
// from its files, date from its creation date, seeds and leechers unknown, so -1), and serves
// every file of that folder at /<name>, with byte ranges. Point the app at it with
// -Dsite_btjunkie.url=http://127.0.0.1:<port>.
// Start: java -cp <class path> stubs.SearchSite <folder> [port]   (default 8080)
package stubs;

import bt.metainfo.MetadataService;
import bt.metainfo.Torrent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SearchSite {
	private final HttpServer server;
	private final File folder;

	public SearchSite(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/rss.xml", this::search);
		server.createContext("/", this::serve);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void search(HttpExchange exchange) throws IOException {
		String query = "";
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			if (pair.startsWith("query=")) query = URLDecoder.decode(pair.substring(6), "UTF-8").toLowerCase(Locale.US);
		}
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>search</title>");
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".torrent"));
		for (File file : files == null ? new File[0] : files) {
			Torrent torrent = new MetadataService().fromByteArray(Files.readAllBytes(file.toPath()));
			boolean match = true;
			for (String word : query.split("\\s+")) {
				match &= torrent.getName().toLowerCase(Locale.US).contains(word);
			}
			if (!match) continue;
			String link = url() + "/" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
			Date date = new Date(torrent.getCreationDate().map(i -> i.toEpochMilli()).orElse(file.lastModified()));
			rss.append("<item><title>").append(escape(torrent.getName())).append("</title>")
					.append("<link>").append(link).append(".html</link>")
					.append("<pubDate>").append(rfc822.format(date)).append("</pubDate>")
					.append("<description>Seeds: -1 Leechers: -1</description>")
					.append("<enclosure url=\"").append(link).append("\" length=\"").append(torrent.getSize())
					.append("\" type=\"application/x-bittorrent\"/></item>");
		}
		rss.append("</channel></rss>");
		byte[] body = rss.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		File file = new File(folder, URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), "UTF-8"));
		if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		// Only the start of a Range header is read and the end is ignored, so a request for
		// bytes=100-199 gets everything from byte 100 to the end of the file as a 206. An HTTP
		// server that honours ranges sends only the span that was asked for, and it also answers a
		// satisfied range starting at 0 with 206 rather than 200.
		long start = range != null && range.startsWith("bytes=") ? Long.parseLong(range.substring(6, range.indexOf('-'))) : 0;
		long length = file.length() - start;
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (start > 0) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
		}
		exchange.sendResponseHeaders(start > 0 ? 206 : 200, length);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(start);
			byte[] buf = new byte[16 * 1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		SearchSite site = new SearchSite(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("search site: " + site.url());
	}
}
