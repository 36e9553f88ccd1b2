// Stand-in for a BitTorrent HTTP tracker (no served package gives one): answers announce on
// 127.0.0.1 with a bencoded compact list of the peers that announced the same info hash.
// Start: java -cp <class path> stubs.Tracker [port]   (default 6969; announce URL /announce)
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Tracker {
	private final HttpServer server;
	// info hash -> "ip:port" -> compact 6 bytes
	private final Map<String, Map<String, byte[]>> swarms = new ConcurrentHashMap<>();

	public Tracker(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/announce", exchange -> {
			String hash = "";
			int peerPort = 0;
			boolean stopped = false;
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String key = pair.contains("=") ? pair.substring(0, pair.indexOf('=')) : pair;
				// values come percent-encoded, digits too; the hash as its raw bytes
				String value = URLDecoder.decode(pair.substring(key.length()).replaceFirst("^=", ""), "ISO-8859-1");
				if (key.equals("info_hash")) hash = value;
				if (key.equals("port")) peerPort = Integer.parseInt(value);
				if (key.equals("event") && value.equals("stopped")) stopped = true;
			}
			byte[] ip = exchange.getRemoteAddress().getAddress().getAddress();
			String self = exchange.getRemoteAddress().getAddress().getHostAddress() + ":" + peerPort;
			Map<String, byte[]> swarm = swarms.computeIfAbsent(hash, h -> new LinkedHashMap<>());
			ByteArrayOutputStream peers = new ByteArrayOutputStream();
			synchronized (swarm) {
				for (Map.Entry<String, byte[]> peer : swarm.entrySet()) {
					if (!peer.getKey().equals(self)) peers.write(peer.getValue());
				}
				if (stopped) {
					swarm.remove(self);
				} else {
					swarm.put(self, new byte[] {ip[0], ip[1], ip[2], ip[3], (byte) (peerPort >> 8), (byte) peerPort});
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The reply always uses the compact peer form with IPv4 addresses only and a fixed
			// five-second interval. It carries no complete or incomplete counts and never a
			// failure reason, unlike a full tracker, which can also send the dictionary peer list
			// when compact=0 is asked for.
			body.write(("d8:intervali5e5:peers" + peers.size() + ":").getBytes());
			body.write(peers.toByteArray());
			body.write('e');
			exchange.sendResponseHeaders(200, body.size());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body.toByteArray());
			}
		});
		server.start();
	}

	public String announceUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/announce";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Tracker tracker = new Tracker(args.length > 0 ? Integer.parseInt(args[0]) : 6969);
		System.out.println("tracker: " + tracker.announceUrl());
	}
}
