// Stand-in for the other peers of a swarm: shares a folder (or one file) from 127.0.0.1, writes
// its .torrent beside it announcing the given tracker, and prints its magnet link.
// Start: java -cp <class path> stubs.Seeder <folder or file> <announce URL> [port]   (default 6891)
package stubs;

import bt.Bt;
import bt.data.file.FileSystemStorage;
import bt.metainfo.MetadataService;
import bt.metainfo.Torrent;
import bt.runtime.BtClient;
import bt.runtime.BtRuntime;
import bt.runtime.Config;
import bt.torrent.maker.TorrentBuilder;
import bt.tracker.http.HttpTrackerModule;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.file.Files;

public class Seeder {
	public final File torrentFile;
	public final String magnet;
	private final BtRuntime runtime;
	private final BtClient client;

	public Seeder(File shared, String announce, int port) throws IOException {
		File root = shared.getAbsoluteFile().getParentFile();
		byte[] torrent = new TorrentBuilder().rootPath(shared.isDirectory() ? shared.toPath().toAbsolutePath() : root.toPath()).addFile(shared.toPath().toAbsolutePath())
				.announce(announce).build();
		torrentFile = new File(root, shared.getName() + ".torrent");
		Files.write(torrentFile.toPath(), torrent);
		Torrent meta = new MetadataService().fromByteArray(torrent);
		magnet = "magnet:?xt=urn:btih:" + meta.getTorrentId() + "&dn=" + URLEncoder.encode(meta.getName(), "UTF-8")
				+ "&tr=" + URLEncoder.encode(announce, "UTF-8");

		Config config = new Config();
		config.setAcceptorAddress(InetAddress.getLoopbackAddress());
		config.setAcceptorPort(port);
		// This peer listens only on the loopback address and has local service discovery and peer
		// exchange switched off, so clients can find it only through the tracker it announces to.
		runtime = BtRuntime.builder(config).module(HttpTrackerModule.class).disableLocalServiceDiscovery()
				.disablePeerExchange().disableAutomaticShutdown().build();
		client = Bt.client(runtime).storage(new FileSystemStorage(root)).torrent(() -> meta).build();
		client.startAsync();
	}

	public void stop() {
		client.stop();
		runtime.shutdown();
	}

	public static void main(String[] args) throws IOException {
		Seeder seeder = new Seeder(new File(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 6891);
		System.out.println("torrent: " + seeder.torrentFile);
		System.out.println("magnet: " + seeder.magnet);
	}
}
