/*
 * A singleton torrent engine over the bt library. createInstance must come first, because
 * reloadPreferences and every call rely on the instance. AddTorrentDownload parses a .torrent into
 * Parsed and wraps it in a Task with the chosen files. It then builds a BtClient on one shared
 * runtime that writes into the download folder. A progress thread polls each Task's latest session
 * state every second and converts it into codes, rates and peers for RalteVelService. Pause,
 * resume and shutdown stop clients and rebuild them later. Magnet links are fetched on a separate
 * runtime into a temp folder, saved as .torrent files and reported like parsed files. An IP filter
 * wraps peer connections.
 */
package com.RalteVel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import bt.Bt;
import bt.bencoding.model.BEObject;
import bt.bencoding.serializers.BEParser;
import bt.bencoding.types.BEString;
import bt.data.file.FileSystemStorage;
import bt.event.EventSource;
import bt.magnet.MagnetUriParser;
import bt.metainfo.MetadataService;
import bt.metainfo.TorrentFile;
import bt.metainfo.TorrentId;
import bt.module.BitTorrentProtocol;
import bt.module.PeerConnectionSelector;
import bt.net.ConnectionResult;
import bt.net.DataReceiver;
import bt.net.IConnectionHandlerFactory;
import bt.net.IPeerConnectionFactory;
import bt.net.Peer;
import bt.net.PeerConnectionFactory;
import bt.net.SharedSelector;
import bt.net.buffer.IBufferManager;
import bt.net.pipeline.IChannelPipelineFactory;
import bt.protocol.Message;
import bt.protocol.crypto.EncryptionPolicy;
import bt.protocol.handler.MessageHandler;
import bt.runtime.BtClient;
import bt.runtime.BtRuntime;
import bt.runtime.Config;
import bt.torrent.TorrentRegistry;
import bt.torrent.TorrentSessionState;
import bt.torrent.fileselector.FilePriority;
import bt.tracker.http.HttpTrackerModule;

/**
 * The torrent engine of the service, over the pure-Java bt library. Torrents download into the
 * download folder; an update thread reports each one's progress to RalteVelService every second.
 * Engine state codes: 0 waiting, 3 downloading, 5 seeding, 8 paused.
 */
public class libTorrent {
	private static final String TEMP_DIR_NAME = "aDownloaderTmp";
	/**
	 * Assigned once by createInstance under the class lock.
	 */
	private static libTorrent sInstance = null;
	// Loaded IP filter ranges, IPv4 as unsigned numbers: {start, end}
	private static final List<long[]> sIpRanges = new CopyOnWriteArrayList<long[]>();

	/**
	 * Static settings that newRuntime and start read; a change reaches a running engine only when
	 * the runtime or client is rebuilt.
	 */
	private static String sDownloadPath = MyUtils.getDefaultSavePath();
	private static int sPort = 6881;
	private static int sMaxConnections = 50;
	private static EncryptionPolicy sEncryption = EncryptionPolicy.PREFER_PLAINTEXT;

	private final Context mContext;
	private BtRuntime mRuntime = null;
	/**
	 * Copy-on-write, so the progress thread can iterate while the service adds or removes tasks,
	 * without a ConcurrentModificationException.
	 */
	private final List<Task> mTasks = new CopyOnWriteArrayList<Task>();
	/**
	 * The thread keeps running only while this field refers to it; setting the field to null stops
	 * it after its current sleep.
	 */
	private volatile Thread mUpdateThread = null;
	private volatile boolean mShutdownInProgress = false;

	/** A parsed .torrent: its metadata, comment and file names relative to the download folder. */
	static class Parsed {
		bt.metainfo.Torrent meta;
		String comment = "";
		String[] names;
		long[] sizes;
	}

	/** One torrent in the engine. */
	private class Task {
		final VideoItem item;
		final Parsed parsed;
		/**
		 * Indexes into parsed.names and parsed.sizes.
		 */
		final Set<Integer> selected = new HashSet<Integer>();
		long selectedSize = 0;
		BtClient client = null;
		/**
		 * Written by the bt state callback thread and read by the progress thread, hence volatile.
		 */
		volatile TorrentSessionState state = null;
		/**
		 * paused marks a stopped task. held also marks one stopped by a global pause, so that
		 * resumeTorrent(null) restarts only those and leaves individually paused tasks alone.
		 */
		boolean paused = false;
		boolean held = false;
		/**
		 * Cumulative byte totals at the last report, used to turn totals into per-second rates.
		 */
		long lastDown = 0, lastUp = 0;

		Task(VideoItem item, Parsed parsed) {
			this.item = item;
			this.parsed = parsed;
			int[] chosen = item.getTorrentSelectedFiles();
			for (int i = 0; i < parsed.sizes.length; i++) {
				// A null selection takes every file. With sizes {100, 200, 300} and chosen {0, 2},
				// selected becomes {0, 2} and selectedSize 400.
				if (chosen == null || contains(chosen, i)) {
					selected.add(i);
					selectedSize += parsed.sizes[i];
				}
			}
		}
	}

	private libTorrent(Context context) {
		mContext = context;
	}

	/**
	 * With lazyStart the engine starts with the first download, else at once.
	 */
	public static synchronized void createInstance(Context context, boolean lazyStart) {
		if (sInstance == null) {
			sInstance = new libTorrent(context);
			// Runs after sInstance is assigned, because reloadPreferences returns early while it
			// is null.
			reloadPreferences();
			if (!lazyStart) {
				sInstance.runtime();
			}
		}
	}

	public static libTorrent getInstance() {
		return sInstance;
	}

	/**
	 * Reads the engine's settings; a running engine takes them at its next start.
	 */
	public static void reloadPreferences() {
		if (sInstance == null) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sInstance.mContext);
		String path = prefs.getString("pref_default_download_path_key", "");
		// Ensures one trailing slash: "/sdcard/Dl" becomes "/sdcard/Dl/", and an empty setting
		// uses the default folder.
		sDownloadPath = path.length() == 0 ? MyUtils.getDefaultSavePath() : (path.endsWith("/") ? path : path + "/");
		sPort = Integer.parseInt(prefs.getString("pref_torrent_port_key", "6881"));
		sMaxConnections = Integer.parseInt(prefs.getString("pref_torrent_max_connection_key", "50"));
		// The stored value is a position in EncryptionPolicy's declaration order, with a default
		// of "1".
		sEncryption = EncryptionPolicy.values()[Integer.parseInt(prefs.getString("pref_encrypt_level_key", "1"))];
	}

	/**
	 * Synchronized, so concurrent starts create and share a single runtime.
	 */
	private synchronized BtRuntime runtime() {
		if (mRuntime == null) {
			mRuntime = newRuntime(sPort);
		}
		return mRuntime;
	}

	private static BtRuntime newRuntime(int port) {
		Config config = new Config();
		config.setAcceptorAddress(anyAddress());
		config.setAcceptorPort(port);
		config.setMaxPeerConnections(sMaxConnections);
		config.setEncryptionPolicy(sEncryption);
		// A paused torrent resumes with a new client: its old connections must not linger
		config.setPeerConnectionInactivityThreshold(Duration.ofSeconds(10));
		// Automatic shutdown is off because the runtime outlives its clients: tasks stop and start
		// on it, and only shutdown() closes it. Local discovery and peer exchange are disabled.
		return BtRuntime.builder(config).module(HttpTrackerModule.class).module(new IpFilterModule())
				.disableLocalServiceDiscovery().disablePeerExchange().disableAutomaticShutdown().build();
	}

	private static InetAddress anyAddress() {
		try {
			// Four zero bytes form the IPv4 wildcard address, so peers are accepted on every
			// interface.
			return InetAddress.getByAddress(new byte[4]);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- parsing

	static Parsed parse(byte[] bytes) throws IOException {
		Parsed p = new Parsed();
		// bt supplies the metadata, but the raw bencode is read again for the comment and for
		// whether info has a "files" list.
		p.meta = new MetadataService().fromByteArray(bytes);
		boolean multiFile;
		try (BEParser parser = new BEParser(bytes)) {
			Map<String, BEObject<?>> root = parser.readMap().getValue();
			if (root.get("comment") instanceof BEString) {
				p.comment = ((BEString) root.get("comment")).getValueAsString();
			}
			// A multi-file torrent stores its files under a folder named after the torrent, which
			// is why the name is prefixed below.
			multiFile = ((Map<?, ?>) root.get("info").getValue()).containsKey("files");
		}
		List<TorrentFile> files = p.meta.getFiles();
		p.names = new String[files.size()];
		p.sizes = new long[files.size()];
		for (int i = 0; i < files.size(); i++) {
			// Path parts are joined with "/": name "Show" with ["S1", "e1.mkv"] gives
			// "Show/S1/e1.mkv", while a single-file torrent keeps its bare name.
			String name = String.join("/", files.get(i).getPathElements());
			p.names[i] = multiFile ? p.meta.getName() + "/" + name : name;
			p.sizes[i] = files.get(i).getSize();
		}
		return p;
	}

	private static Parsed parseFile(String torrentPath) throws IOException {
		return parse(Files.readAllBytes(new File(torrentPath).toPath()));
	}

	/**
	 * Parses on the caller's thread and reports through onSyncParseTorrentReady. Any failure
	 * returns -1 without a report.
	 */
	public int SyncParseTorrent(String torrentPath) {
		try {
			Parsed p = parseFile(torrentPath);
			RalteVelService.onSyncParseTorrentReady(torrentPath, p.meta.getName(), p.meta.getTorrentId().toString(),
					p.comment, p.names, p.sizes);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Parses a .torrent file, or fetches a magnet link's metadata into aDownloaderTmp first, and
	 * reports through RalteVelService.onParseTorrentReady; a failure reports an empty id.
	 */
	public int AsyncParseTorrent(final String torrentPath) {
		if (torrentPath == null) {
			return -1;
		}
		// A magnet link is resolved in the background, so 0 here means only that the fetch has
		// started.
		if (torrentPath.startsWith(RalteVel.SCHEME_MAGNET + ":")) {
			fetchMagnet(torrentPath);
			return 0;
		}
		// A missing path returns -1 without a report; otherwise parsing runs on its own thread, so
		// the caller is not blocked.
		if (!new File(torrentPath).isFile()) {
			return -1;
		}
		new Thread("parse") {
			public void run() {
				reportParsed(torrentPath);
			}
		}.start();
		return 0;
	}

	private void reportParsed(String torrentPath) {
		try {
			Parsed p = parseFile(torrentPath);
			RalteVelService.onParseTorrentReady(torrentPath, p.meta.getName(), p.meta.getTorrentId().toString(),
					p.comment, p.names, p.sizes);
		} catch (Exception e) {
			e.printStackTrace();
			// A failure is reported with empty strings and null arrays, so the listener always
			// hears back for this path.
			RalteVelService.onParseTorrentReady(torrentPath, "", "", "", null, null);
		}
	}

	private void fetchMagnet(final String magnet) {
		final File tmpDir = new File(sDownloadPath + TEMP_DIR_NAME);
		tmpDir.mkdirs();
		// Trackers come from the magnet link itself, because the metadata from the swarm holds
		// only the info dictionary.
		final Collection<String> trackers = MagnetUriParser.lenientParser().parse(magnet).getTrackerUrls();
		// A one-element holder, so the callback built before the client exists can still reach it
		// to stop it.
		final BtClient[] fetcher = new BtClient[1];
		// getAndSet makes sure the .torrent is written and reported once, even if the callback
		// fires again.
		final AtomicBoolean fetched = new AtomicBoolean(false);
		// A runtime of its own: the download that follows must not meet the fetch's torrent
		final BtRuntime fetchRuntime = newRuntime(sPort + 1);
		// Every file is skipped, so only the metadata is fetched.
		fetcher[0] = Bt.client(fetchRuntime).magnet(magnet).storage(new FileSystemStorage(tmpDir))
				.fileSelector(file -> FilePriority.SKIP)
				.afterTorrentFetched(torrent -> {
					if (fetched.getAndSet(true)) {
						return;
					}
					tmpDir.mkdirs();
					File out = new File(tmpDir, torrent.getTorrentId().toString() + ".torrent");
					try (FileOutputStream fos = new FileOutputStream(out)) {
						fos.write(toTorrentFile(trackers, torrent.getSource().getExchangedMetadata()));
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Stopping runs on a new thread, so the callback goes on to reportParsed
					// without waiting for the client and runtime to shut down.
					new Thread("magnet-stop") {
						public void run() {
							fetcher[0].stop();
							fetchRuntime.shutdown();
						}
					}.start();
					reportParsed(out.getPath());
				}).build();
		fetcher[0].startAsync();
	}

	/**
	 * A .torrent file from the info dictionary that the swarm sent: d8:announce..4:info..e
	 */
	static byte[] toTorrentFile(Collection<String> trackers, byte[] info) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('d');
		if (!trackers.isEmpty()) {
			byte[] url = trackers.iterator().next().getBytes("UTF-8");
			out.write(("8:announce" + url.length + ":").getBytes("UTF-8"));
			out.write(url);
		}
		out.write("4:info".getBytes("UTF-8"));
		out.write(info);
		out.write('e');
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- downloads

	/**
	 * Downloads the item's selected files; a torrent already in the engine starts again.
	 */
	public int AddTorrentDownload(VideoItem item, String torrentPath) {
		// A known task is reused with the file selection from its first add; the item's current
		// selection is not read again.
		Task task = find(item.getHashId());
		if (task == null) {
			try {
				task = new Task(item, parseFile(torrentPath));
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			mTasks.add(task);
		}
		// Both flags are cleared, so progress reports show it as active and a later global resume
		// does not start it twice.
		task.paused = false;
		task.held = false;
		start(task);
		startUpdateThread();
		return 0;
	}

	private synchronized void start(final Task task) {
		// Any earlier client is stopped first, so a task never has two clients writing the same
		// files.
		stop(task);
		new File(sDownloadPath).mkdirs();
		final List<TorrentFile> files = task.parsed.meta.getFiles();
		// Reset because the new client's cumulative totals are measured against these values.
		task.lastDown = 0;
		task.lastUp = 0;
		// The torrent is supplied from the already parsed metadata. The file selector finds each
		// file's index by indexOf in the metadata's file list and skips files that are not
		// selected.
		task.client = Bt.client(runtime()).storage(new FileSystemStorage(new File(sDownloadPath)))
				.torrent(() -> task.parsed.meta)
				.fileSelector(file -> task.selected.contains(files.indexOf(file)) ? FilePriority.NORMAL_PRIORITY : FilePriority.SKIP)
				.build();
		// bt calls back about once every 1000 ms with the newest state, which is kept for the
		// progress thread.
		task.client.startAsync(state -> task.state = state, 1000);
	}

	private void stop(Task task) {
		if (task.client != null) {
			task.client.stop();
			task.client = null;
			// Clearing the state makes reportProgress show the task as waiting or paused with zero
			// rates.
			task.state = null;
		}
	}

	private Task find(String id) {
		for (Task task : mTasks) {
			if (task.item.getHashId().equals(id)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * A null item pauses every running torrent until resumeTorrent(null).
	 */
	public void pauseTorrent(VideoItem item) {
		for (Task task : mTasks) {
			// With a null item, only tasks that have a running client are paused and marked held.
			// A named item pauses the matching task and clears held.
			if (item == null ? (task.client != null) : task.item.getHashId().equals(item.getHashId())) {
				stop(task);
				task.paused = true;
				task.held = (item == null);
			}
		}
	}

	public void resumeTorrent(VideoItem item) {
		for (Task task : mTasks) {
			// A null item restarts only held tasks; a named item restarts the task only if it is
			// paused.
			if (item == null ? task.held : (task.paused && task.item.getHashId().equals(item.getHashId()))) {
				task.paused = false;
				task.held = false;
				start(task);
			}
		}
	}

	/**
	 * Takes the torrent out of the engine; with removeFiles 1 its downloaded files go too.
	 */
	public void removeTorrent(VideoItem item, int removeFiles) {
		Task task = find(item.getHashId());
		if (task == null) {
			return;
		}
		stop(task);
		mTasks.remove(task);
		if (removeFiles == 1) {
			String[] names = task.parsed.names;
			// If the first name has a folder, the whole top folder is removed: "Show/S1/e1.mkv"
			// deletes sDownloadPath + "Show". Otherwise each listed file is deleted.
			String top = names[0].contains("/") ? names[0].substring(0, names[0].indexOf("/")) : null;
			if (top != null) {
				MyUtils.DeleteRecursive(sDownloadPath + top);
			} else {
				for (String name : names) {
					new File(sDownloadPath + name).delete();
				}
			}
		}
	}

	public boolean isTorrentInList(VideoItem item) {
		return find(item.getHashId()) != null;
	}

	public int getTotalDownloads() {
		return mTasks.size();
	}

	// ---------------------------------------------------------------- progress

	public boolean updateProgressRunning() {
		// True from startUpdateThread until shutdown clears the reference.
		return mUpdateThread != null;
	}

	public synchronized void startUpdateThread() {
		if (mUpdateThread != null) {
			return;
		}
		mUpdateThread = new Thread("torrent-progress") {
			public void run() {
				// The loop ends once mUpdateThread no longer refers to this thread, after at most
				// one more sleep and report.
				while (mUpdateThread == this) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
					reportProgress();
				}
			}
		};
		mUpdateThread.start();
	}

	private void reportProgress() {
		int totalDown = 0, totalUp = 0;
		for (Task task : mTasks) {
			TorrentSessionState state = task.state;
			// A task with no state yet reports 0 (waiting); a paused task reports 8.
			int code = task.paused ? 8 : 0;
			float progress = 0;
			int down = 0, up = 0, peers = 0;
			long uploaded = 0;
			if (state != null && !task.paused) {
				int wanted = state.getPiecesNotSkipped();
				// Progress counts only pieces not skipped: 200 wanted with 50 remaining gives
				// 0.75. None remaining reports 5 (seeding); otherwise 3.
				progress = wanted > 0 ? (float) (wanted - state.getPiecesRemaining()) / wanted : 0;
				code = (wanted > 0 && state.getPiecesRemaining() == 0) ? 5 : 3;
				// Totals 5,000,000 then 5,400,000 one second apart give 400000 bytes per second.
				// The result never goes below 0.
				down = (int) Math.max(0, state.getDownloaded() - task.lastDown);
				up = (int) Math.max(0, state.getUploaded() - task.lastUp);
				task.lastDown = state.getDownloaded();
				task.lastUp = state.getUploaded();
				uploaded = state.getUploaded();
				peers = state.getConnectedPeers().size();
			}
			totalDown += down;
			totalUp += up;
			// The connected peer count is sent for both peer figures.
			RalteVelService.reportDownloadProgress(task.item.getHashId(), task.item.getDisplayTitle(), code,
					task.selectedSize, uploaded, progress, down, up, peers, peers);
		}
		// A final report with an empty id carries the rates summed over all tasks.
		RalteVelService.reportDownloadProgress("", "", 0, 0, 0, 0, totalDown, totalUp, 0, 0);
		RalteVelService.onUpdateTorrentProgressFinished();
	}

	/**
	 * Mode 0 pauses the engine: every torrent stops and the engine sleeps until the next
	 * download. Mode 1 stops it for the service's shutdown.
	 */
	public void shutdown(int mode) {
		// True only during a mode 1 shutdown, and reset at the end, so isShutdownInProgress is
		// true only while the call runs.
		mShutdownInProgress = (mode == 1);
		// Clearing the reference ends the progress thread's loop.
		mUpdateThread = null;
		for (Task task : mTasks) {
			stop(task);
		}
		// The task list is emptied, so downloads must be added again. runtime() builds a new
		// runtime on the next start.
		mTasks.clear();
		synchronized (this) {
			if (mRuntime != null) {
				mRuntime.shutdown();
				mRuntime = null;
			}
		}
		mShutdownInProgress = false;
	}

	public boolean isShutdownInProgress() {
		return mShutdownInProgress;
	}

	// ---------------------------------------------------------------- IP filter

	public void importIpFilter(String startIp, String endIp) {
		try {
			sIpRanges.add(new long[] {ipToLong(InetAddress.getByName(startIp.trim())),
					ipToLong(InetAddress.getByName(endIp.trim()))});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static long ipToLong(InetAddress address) {
		long value = 0;
		for (byte b : address.getAddress()) {
			// Big-endian accumulation; "& 0xff" keeps bytes above 127 from turning negative.
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

	static boolean isBlocked(InetAddress address) {
		// Only IPv4 addresses are compared; all other addresses pass.
		if (!(address instanceof Inet4Address)) {
			return false;
		}
		long ip = ipToLong(address);
		for (long[] range : sIpRanges) {
			// Both bounds are inclusive; a range whose start is above its end matches nothing.
			if (ip >= range[0] && ip <= range[1]) {
				return true;
			}
		}
		return false;
	}

	/** Puts every peer connection of the engine through the IP filter. */
	static class IpFilterModule implements Module {
		@Override
		public void configure(Binder binder) {
			// Replaces the connection factory that bt injects, once per runtime, so that both
			// outgoing and incoming peers pass through isBlocked.
			binder.bind(IPeerConnectionFactory.class).to(FilteringConnectionFactory.class).in(Singleton.class);
		}
	}

	static class FilteringConnectionFactory implements IPeerConnectionFactory {
		private final PeerConnectionFactory mFactory;

		@Inject
		FilteringConnectionFactory(@PeerConnectionSelector SharedSelector selector, IConnectionHandlerFactory handlers,
				@BitTorrentProtocol MessageHandler<Message> protocol, TorrentRegistry registry,
				IChannelPipelineFactory pipelines, IBufferManager buffers, DataReceiver receiver,
				EventSource events, Config config) {
			// A plain PeerConnectionFactory built from the same injected parts does the real work
			// after the filter check.
			mFactory = new PeerConnectionFactory(selector, handlers, pipelines, protocol, registry, buffers, receiver,
					events, config);
		}

		@Override
		public ConnectionResult createOutgoingConnection(Peer peer, TorrentId torrentId) {
			// Blocked peers get a failure result before any socket is opened.
			if (isBlocked(peer.getInetAddress())) {
				return ConnectionResult.failure("refused by the IP filter");
			}
			return mFactory.createOutgoingConnection(peer, torrentId);
		}

		@Override
		public ConnectionResult createIncomingConnection(Peer peer, SocketChannel channel) {
			if (isBlocked(peer.getInetAddress())) {
				try {
					// The incoming socket is already open, so it is closed here before the
					// connection is refused.
					channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return ConnectionResult.failure("refused by the IP filter");
			}
			return mFactory.createIncomingConnection(peer, channel);
		}
	}

	private static boolean contains(int[] values, int value) {
		for (int v : values) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}
}
