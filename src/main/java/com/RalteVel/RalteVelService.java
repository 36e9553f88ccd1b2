/*
 * Runs a background download service that keeps a queue of HTTP and torrent items, stores each
 * item in a download database, and reports progress, errors and finished items to bound clients
 * through a list of remote callbacks. Client requests arrive through the binder stub and mostly
 * become messages. Download and libTorrent code report through the static report and post methods,
 * which all route into mMainHandler; there the queue, seeding limits, retries and the status bar
 * are updated. Database, settings and file work runs on short-lived threads through
 * MyBackgroundRunnable. mThis, set in onCreate, must exist before any static helper runs, and
 * mShutdwonState gates every handler.
 */
package com.RalteVel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.widget.Toast;

import com.RalteVel.util.ApiFeatures;
import com.RalteVel.util.ApiPlatformAdapter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class RalteVelService extends Service {
	/**
	 * Used as the tag of both the wake lock and the Wi-Fi lock created in onCreate.
	 */
	private static String TAG = "RalteVelService";
	/**
	 * Single live instance, set in onCreate; every static report and post method dereferences it,
	 * so none of them may be called before the service is created.
	 */
	private static RalteVelService mThis = null;
	
	/**
	 * Folder names created under the default download path. backupTorrent2DataDir copies torrent
	 * files into the data folder, and deletes a source that lies inside the temp folder once the
	 * copy succeeds.
	 */
	private static final String DATA_DIR_NAME = "aDownloaderData";
	private static final String TEMP_DIR_NAME = "aDownloaderTmp";

	/**
	 * Notification ids: the progress one is the ongoing foreground notification refreshed by
	 * updateStatusBar, the finished one is replaced for each completed file by
	 * notifyOpenVideoFile.
	 */
	private static final int GETVIDEOSERVICE_NOTIFICATION_PGS_ID = 18;
	private static final int GETVIDEOSERVICE_NOTIFICATION_FINISHED_ID = 19; //notification id
	
	/**
	 * Selectors for the infoIndex argument of _GetDownloadItemInfo; any other value gets an empty
	 * string back.
	 */
	public static final int DOWNLOAD_INFO_TITLE = 1;
	public static final int DOWNLOAD_INFO_VEDIO_ID = 2;
	public static final int DOWNLOAD_INFO_PROGRESS = 3;
	public static final int DOWNLOAD_INFO_VIDEOSIZE = 4;
	public static final int CUSTOM_STATUS_BAR_FTR = 0;

	/**
	 * Ongoing notification built lazily by initNotification and reused for every status update,
	 * together with the pending intent that opens the main activity.
	 */
	private Notification 				mNotification = null;
	private PendingIntent				mNotifyPendingItent = null;
	private NotificationManager			mNotificationMgr = null;
	private Notification                mNotificationFinished = null;
    /**
     * Set by PrepareCompat; while it is null the foreground start and stop helpers skip the
     * adapter.
     */
    private ApiPlatformAdapter apiPlatformAdapter = null;

	/**
	 * Live download queue, created in onCreate. Order matters: getFirstWaitingDownloadItem and
	 * getFirstErrorDownloadItem take the earliest match, so items start and retry in the order
	 * they were queued. Ids are unique because _QueueDownloadEx rejects an id already present.
	 */
	private Vector<DownloadItem> mDownloadQueue = null;
	libTorrent mLibTorrentInstance = null;
	DownloadDbAdapter mdbAdapter = null;
	MediaScannerNotifier mMediaScanner = null;
	/**
	 * Bound clients. Every broadcast must pair beginBroadcast with finishBroadcast, which is why
	 * each RemoteException catch below still calls finishBroadcast.
	 */
	final RemoteCallbackList<IaDownloaderCbk> mCallbacks = new RemoteCallbackList<IaDownloaderCbk>();

	/**
	 * Held while downloads run. mFullPowerHeld makes acquireFullPower and releaseFullPower
	 * idempotent, so the locks are taken and released once per busy period, and
	 * mOrigWifiSleepPolicy keeps the policy to put back.
	 */
	private WakeLock mWakeLock;
	private WifiLock mWifiLock;
	private int mOrigWifiSleepPolicy;
	private boolean mFullPowerHeld = false;


	/**
	 * Values of the pref_use_network_policy preference; checkNetwork treats any value other than
	 * USE_WIFI_ONLY as permission to use every network type.
	 */
	private final int USE_WIFI_ONLY = 1;
	private final int USE_ALL_NETWORKS = 2;
	private int mPrefConnectionType = USE_ALL_NETWORKS; 
	ConnectivityManager mConnectMgr = null;
	/**
	 * True once checkNetwork has passed and a history load was started; it keeps repeated
	 * connectivity broadcasts from loading the database history again while the network stays up.
	 */
	private boolean mInDownloadNetowrk = false;
	private int mCurrentDownloadRate;
	/**
	 * Figures shown in the status bar: the task count is refreshed by
	 * tryStartQueuedWaitingDownload and the two rates by the progress handlers, all by plain
	 * assignment.
	 */
	private int mStatusTaskNum = 0;  //number of tasks for status bar
	private int mStatusDownRate = 0;
	private int mStatusUpRate = 0;


	/**
	 * Scratch slots filled by onSyncParseTorrentReady and read right after SyncParseTorrent
	 * returns. preparetoFinishTorrent and removeFrom2Db both read and then null them while holding
	 * the service lock, so one parse result is not picked up by the other.
	 */
	private String mSyncParseTorrent_torrentId = null;
    private String mSyncParseTorrent_torrentTitle = null;
    private String mSyncParseTorrent_torrentDesc = null;
    private String[] mSyncParseTorrent_fileNameList = null;
	private long[] mSyncParseTorrent_fileSizeList = null;
	
	//preferences
	private String mPrefDefaultDownloadPath = "";
	/**
	 * These defaults only hold until onCreate calls loadPreferences, which overwrites them from
	 * stored strings with their own defaults, e.g. 3 active downloads and a 10-second retry
	 * interval.
	 */
	private int mPrefMaxActiveDownloading = 2;
	private int mPrefMaxErrorRetry = 10;
	private int mPrefErrorRetryInterval = 2; //seconds
	private int mPrefSeedTimeLimit = 60 * 60; //seconds
	private int mPrefMaxSeeding = 1;
	private boolean mPrefEnableIpFiter = false;
	private String mPrefIpFilterDataFile = "";
	private boolean mPrefNotifyOpen = true;
	
	/**
	 * Guards for loadIpFilterData: Loading stops a second thread from starting while one runs, and
	 * Loaded stays false unless at least one range was imported, so a later preference reload
	 * tries again.
	 */
	private boolean mIpFilterDataLoaded = false;
	private boolean mIpFilterDataLoading = false;

	// Timeouts
	public static final int MSG_TORRENT_SEEDING_TIMEOUT = 18;
	public static final int MSG_START_NEXT_WAITING_TASK = 19;

	/**
	 * Package-level access to the same instance as mThis; null before onCreate.
	 */
	static RalteVelService getInstance() {
		return mThis;
	}

	public void PrepareCompat() {
        // Must run before startForegroundCompat or stopForegroundCompat can reach the platform
        // adapter; onCreate calls it early.
        apiPlatformAdapter = ApiFeatures.getInstance().getApiPlatformAdapter();
    }

    void startForegroundCompat(int id, Notification notification) {
        // Does nothing until onCreate has fetched the notification manager and PrepareCompat has
        // set the adapter.
        if (mNotificationMgr != null && apiPlatformAdapter != null) {
            apiPlatformAdapter.startForeground(this, mNotificationMgr, id, notification);
        }
    }

    void stopForegroundCompat(int id) {
        if (mNotificationMgr != null && apiPlatformAdapter != null) {
            apiPlatformAdapter.stopForeground(this, mNotificationMgr, id);
        }
        // The notification is cancelled by id even when no adapter is set, so the progress
        // notification is removed in either case.
        if (mNotificationMgr != null) {
            mNotificationMgr.cancel(id);
        }
    }

	public static boolean isSdPresent() {
		// True only when external storage is mounted read-write; any other state, including
		// read-only mounting, gives false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	private void tryRestoreOrigWifiSleepPolicy() {
		// Runs at start-up on a background thread. If an earlier process stored the original Wi-Fi
		// sleep policy and it differs from the current one, the stored value is written back. -1
		// means both nothing stored and current value unreadable, and either case leaves the
		// setting untouched.
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int currentPolicy = -1;
		try {
			currentPolicy = Settings.System.getInt(getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		int storedPolicy = myPrefs.getInt("pref_orig_wifi_sleep_policy", -1);
		if(storedPolicy != -1 && currentPolicy != -1 && storedPolicy != currentPolicy) {
			Settings.System.putInt(getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY, storedPolicy);
		}
	}
	
	private void enableWifiSleepPolicyNever() {
		// The field keeps the policy to restore within this process and falls back to the platform
		// default when the setting cannot be read; disableWifiSleepPolicyNever writes it back.
		mOrigWifiSleepPolicy = Settings.System.WIFI_SLEEP_POLICY_DEFAULT;
		try {
			mOrigWifiSleepPolicy = Settings.System.getInt(getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// A second read with -1 as fallback decides whether to persist: only a policy that was
		// actually read goes to preferences, so tryRestoreOrigWifiSleepPolicy can put it back if
		// the process dies while the policy is changed.
		int currentPolicy = -1;
		try {
			currentPolicy = Settings.System.getInt(getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		if(currentPolicy != -1) {
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putInt("pref_orig_wifi_sleep_policy", currentPolicy);
			editor.commit();
		}
		// Changed only after the original is saved, so the value to restore is already stored when
		// the setting switches.
		Settings.System.putInt(getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY, android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER);
	}
	
	private void disableWifiSleepPolicyNever() {
		// Restores the value saved by enableWifiSleepPolicyNever in this process and resets the
		// stored copy to -1, so the next start-up does not restore it again.
		Settings.System.putInt(getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY, mOrigWifiSleepPolicy);
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = myPrefs.edit();
		editor.putInt("pref_orig_wifi_sleep_policy", -1);
		editor.commit();
	}
	
	private void acquireFullPower() {
		// Only the first call of a busy period takes the locks; later calls return at once until
		// releaseFullPower clears the flag.
		if(mFullPowerHeld == false) {
			mFullPowerHeld = true;
			if(mWakeLock != null && mWakeLock.isHeld() == false) {
				mWakeLock.acquire();
			}
			if(mWifiLock != null && mWifiLock.isHeld() == false) {
				mWifiLock.acquire();
			}
			
			// The system setting is changed on a background thread through MyBackgroundRunnable,
			// which skips it while shutdown is ongoing.
			postThreadEnableWifiSleepNever();
		}
	}
	
	private void releaseFullPower() {
		// Counterpart of acquireFullPower; it is also reached from onDestroy and the shutdown
		// thread, and the flag turns those repeated calls into no-ops.
		if(mFullPowerHeld) {
			mFullPowerHeld = false;
			if(mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			if(mWifiLock != null && mWifiLock.isHeld()) {
				mWifiLock.release();
			}
			
			postThreadDisableWifiSleepNever();
		}
	}
	
	
	/**
	 * Set-up order matters: mThis and the queue come first because the static post helpers and
	 * libTorrent.createInstance use them; the libTorrent instance must exist before
	 * loadPreferences, whose IP filter loader calls getInstance() without a null check;
	 * connectivity monitoring starts last, after all state is ready.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		mThis = this;
		mDownloadQueue = new Vector<DownloadItem>();
		
		mNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		//restore Wifi sleep policy if it was left changed last time
		postThreadTryRestoreWifiSleepPolicy();
		
        PrepareCompat();
   	 
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU running with the screen off and the full Wi-Fi lock
		// keeps the radio up; both are only acquired in acquireFullPower.
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		mConnectMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		
		libTorrent.createInstance(mThis, true);
		
		loadPreferences();
		
		startMonitoringConnection();
	}


	private boolean checkNetwork() {
		// Returns true only for a connected active network of an allowed type and toasts the
		// reason otherwise. Example: with USE_WIFI_ONLY and mobile data active, the type check
		// fails and wifi_not_connected is shown; with USE_ALL_NETWORKS the same network passes if
		// connected. A missing ConnectivityManager counts as no network.
		boolean bRet = true;
		if(mConnectMgr != null) {
			NetworkInfo info = mConnectMgr.getActiveNetworkInfo();
			if(info == null) {
				Toast.makeText(mThis, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				bRet = false;
			}
			else {
				int ntype = info.getType();
				info.getSubtype();
				if (mPrefConnectionType == USE_WIFI_ONLY) {
					if (ntype != ConnectivityManager.TYPE_WIFI ) {
						Toast.makeText(mThis, getString(R.string.wifi_not_connected), Toast.LENGTH_SHORT).show();
						bRet = false;
					}
					else {
						if(info.isConnected() == false) {
							Toast.makeText(mThis, getString(R.string.wifi_not_connected), Toast.LENGTH_SHORT).show();
							bRet = false;
						}
					}
				}
				else {
					if(info.isConnected() == false) {
						Toast.makeText(mThis, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
						bRet = false;
					}
				}
			}
		}
		else {
			Toast.makeText(mThis, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			bRet = false;
		}

		return bRet;
	}
	

	
	/******************************************************************/
	public void handleNeworkStatusChanged() {
		// Runs on mMainHandler for MSG_NETWORK_STATUS_CHANGED. Only the change to a usable network
		// loads the database history, on a background thread; losing the network stops HTTP items
		// and empties the queue through unloadDownloadList, so the next reconnection queues the
		// unfinished items again from the database.
		if(checkNetwork()) {
			if(mInDownloadNetowrk == false) {
				mInDownloadNetowrk = true;
				
				//load history downloads
				postThreadHandleNetworkAvailable();
			}
		}
		else {
			//connection is lost
			unloadDownloadList("");
			mInDownloadNetowrk = false;
		}
	}
	
	
	/******************************************************************/
	void initNotification() {
		// Built once with ongoing and no-clear flags so it cannot be swiped away while downloads
		// run, and alert-once so later text updates stay silent.
		if(mNotification == null) {
			mNotification = new Notification(R.drawable.app_icon, getString(R.string.app_name), System.currentTimeMillis());
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			mNotification.flags |= Notification.FLAG_NO_CLEAR;
			mNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		}

		if(mNotifyPendingItent == null) {
			Intent notifyIntent = new Intent(this, RalteVel.class);
			// FLAG_UPDATE_CURRENT reuses one pending intent for the main activity instead of
			// creating another.
			mNotifyPendingItent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		setLatestEventInfo(mNotification, this, getString(R.string.app_name), "RalteVel service is running", mNotifyPendingItent);
	}

	// What the platform's removed Notification.setLatestEventInfo did: title, text and intent
	private static void setLatestEventInfo(Notification n, Context context, CharSequence title, CharSequence text, PendingIntent intent) {
		n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		n.contentIntent = intent;
	}

	private void notifyDownloadingInit() {
		// Shows the first progress text, counting active items; updateStatusBar replaces it with
		// rates as progress arrives. initNotification must have run first because mNotification is
		// used directly.
		String sTitle = getString(R.string.app_name);
		String sDownloadInfo = "";

		int nActiveDownload = getActiveDownloading();

		sDownloadInfo += "Active Downloading: " + nActiveDownload;

		setLatestEventInfo(mNotification, this, sTitle, sDownloadInfo, mNotifyPendingItent);
		mNotificationMgr.notify(GETVIDEOSERVICE_NOTIFICATION_PGS_ID, mNotification);
	}
	
	public void updateStatusBar() {
		// Only runs before shutdown starts, so the notification removed by stopForegroundCompat
		// during shutdown is not posted again.
		if(mShutdwonState == SHUTDOWN_NOT_STARTED && mNotification != null && mNotificationMgr != null) {
			String sTitle = getString(R.string.app_name);
			
			// The status_bar_info format receives the task count, then download and upload rates,
			// each passed through MyUtils.fileSizeToString.
			String sDownloadInfo = getString(R.string.status_bar_info,
					mStatusTaskNum, 
					MyUtils.fileSizeToString(mStatusDownRate),
					MyUtils.fileSizeToString(mStatusUpRate));

			setLatestEventInfo(mNotification, this, sTitle, sDownloadInfo, mNotifyPendingItent);
			mNotificationMgr.notify(GETVIDEOSERVICE_NOTIFICATION_PGS_ID, mNotification);
		}
	}

	private void notifyOpenVideoFile(String title, String filePath) {
        // A null or empty path, or no notification manager, means no finished notification is
        // shown.
        if (filePath != null && filePath.length() != 0 && mNotificationMgr != null) {
            mNotificationFinished = new Notification(R.drawable.app_icon, getString(R.string.app_name),
                    System.currentTimeMillis());
            Intent viewIntent = new Intent();
            viewIntent.setAction(android.content.Intent.ACTION_VIEW);
            File file = new File(filePath);
            String mimeType = "*/*";
            int extPos = filePath.lastIndexOf(".");
            if (extPos > 0 && extPos < filePath.length() - 1) {
                mimeType = MyUtils.getMimeTypeForExt(filePath.substring(extPos + 1));
            }
            viewIntent.setDataAndType(Uri.fromFile(file), mimeType);

            // Auto-cancel removes the notification once it is tapped.
            mNotificationFinished.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotificationFinished.flags |= Notification.FLAG_SHOW_LIGHTS;
            PendingIntent pending = PendingIntent.getActivity(this, 0, viewIntent,
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK);

            // A missing title falls back to the file path; titles over 16 characters keep 13
            // characters plus '...', so a 20-character title shows as 16 characters before the
            // downloaded_click_watch text.
            if (title == null) {
                title = filePath;
            }
            String s = null;
            if (title.length() > 16) {
                s = title.substring(0, 13);
                s += "...";
            }
            else {
                s = title;
            }
            setLatestEventInfo(mNotificationFinished, this,
                    getString(R.string.app_name),
                    (s + getString(R.string.downloaded_click_watch)),
                    pending);
            mNotificationMgr.notify(GETVIDEOSERVICE_NOTIFICATION_FINISHED_ID, mNotificationFinished);
        }
    }
	/******************************************************************/
	//database
	
	private synchronized boolean openDownloadDb() {
		// Opens the shared adapter on first use and reuses it afterwards. A failed open leaves
		// mdbAdapter null and returns false, so every caller checks the result before touching
		// mdbAdapter. Synchronized together with closeDownloadDb so open and close from different
		// threads do not interleave.
		boolean ret = true;
		
		if(mdbAdapter == null) {
			mdbAdapter = new DownloadDbAdapter(getApplicationContext());
			ret = mdbAdapter.open();
			if(ret == false) {
				mdbAdapter = null;
			}
		}
		
		return ret;
	}

	private synchronized void closeDownloadDb() {
		if(mdbAdapter != null) {
			mdbAdapter.close();
		}
		// Cleared even when already null, so the next openDownloadDb creates a fresh adapter.
		mdbAdapter = null;
	}

	
	private void insertDownloaded2Db(String itemId) {
		// Looks the item up by id when the background thread runs; if it has left the queue by
		// then, nothing is written.
		VideoItem item = getVideoItemById(itemId);

		if(item != null) {
			if(openDownloadDb()) {
				// The timestamp holds month, day and time of day without a year.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss"); 
				String currentDateTimeString = dateFormat.format(new Date());
				
				// The extra column packs selected torrent file indexes, each followed by a comma,
				// then 'CanResume' when the download can resume. Example: files {0, 2} and
				// resumable give '0,2,CanResume'; loadDbHistory and preparetoFinishTorrent parse
				// it back.
				String extra = "";
				int[] selected = item.getTorrentSelectedFiles();
				if(selected != null) {
					for(int i=0; i<selected.length; i++) {
						extra = extra + selected[i];
						extra = extra + ",";
					}
				}
				if(item.canResumable()) {
					extra = extra + "CanResume";
				}
				
				mdbAdapter.createDownloadedItem(item.getHashId(),
						item.getDisplayTitle(),
						item.getDisplayTitle(),
						item.getVideoSize(),
						item.getDownloadedSize(),
						item.getURL(),
						item.getVideoFileSavedTo(),
						currentDateTimeString,
						item.isTorrent() ? 1 : 0,
						item.getVideoState(),
						extra);
			}
		}
	}

	private void updateDownloaded2Db(VideoItem item) {
		// Synchronous write used by the shutdown thread, where posted background runnables would
		// be skipped. It stamps the item with the current save date before writing.
		if(item != null) {
			if(openDownloadDb()) {
				item.setSaveDate(new Date());
				
				String extra = "";
				int[] selected = item.getTorrentSelectedFiles();
				if(selected != null) {
					for(int i=0; i<selected.length; i++) {
						extra = extra + selected[i];
						extra = extra + ",";
					}
				}
				if(item.canResumable()) {
					extra = extra + "CanResume";
				}
				
				mdbAdapter.updateDownloadedItem(item.getHashId(),
						item.getDisplayTitle(),
						item.getDisplayTitle(),
						item.getVideoSize(),
						item.getDownloadedSize(),
						item.getURL(),
						item.getVideoFileSavedTo(),
						item.getSaveDateString(),
						item.isTorrent() ? 1 : 0,
						item.getVideoState(),
						extra);
			}
		}
	}


	/**
	 * Runs on a background thread with values copied into a bundle by
	 * postThreadUpdateDownloaded2Db, so it writes the item as it was when posted, not as it is
	 * now.
	 */
	private void updateDownloaded2Db(
			String itemId, String itemTitle, String itemDesc, long totalSize, long downloadedSize, String url,
			String savePath, String saveDate, int isTorrent, int itemState,
			String extra) {
		if(openDownloadDb()) {
			mdbAdapter.updateDownloadedItem(
					itemId, itemTitle, itemTitle, totalSize, downloadedSize, url,
					savePath, saveDate, isTorrent, itemState, extra);
		}
	}

	private void updateDownloadedProgress2Db() {
		// Clears the needUpdateProgress2Db flag on every queued item that has it set; the HTTP
		// progress handler checks that flag before calling this.
		int size = mDownloadQueue.size();
		for (int i=0; i<size; i++){
            DownloadItem di = mDownloadQueue.get(i);
            VideoItem vi = di.getVideoItem();
            if(vi != null) {
	            if(vi.needUpdateProgress2Db()) {
	            	vi.clearUpdateProgress2DbFlag();
	            }
            }
		}
	}

	private void removeFrom2Db(VideoItem item) {
		// Uses its own adapter rather than mdbAdapter and closes it straight away.
		DownloadDbAdapter dbAdapter = new DownloadDbAdapter(getApplicationContext());
		dbAdapter.open();
		dbAdapter.deleteDownloadedItem(item.getHashId());
		dbAdapter.close();
	}
	
	/**
	 * True only when path, after canonicalization of '..' and links, lies strictly below baseDir.
	 * The appended separator keeps siblings out: with base '/sd/dl', '/sd/dl2/x' fails, '/sd/dl'
	 * itself fails the length check, and '/sd/dl/../x' resolves to '/sd/x' and fails. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if(!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return target.startsWith(base) && target.length() > base.length();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Deletes the listed files on a new thread and returns at once. Null entries are skipped, so
	 * callers may pass arrays with unfilled slots. With prependFolder each entry is relative to
	 * the default download path and is dropped unless isInsideFolder confirms it stays inside;
	 * without it entries are used as given.
	 */
	private void deleteFilesAsync(String[] sPathArray, boolean prependFolder) {
		class DeleteFilesThread implements Runnable {
			String[] msPathArray = null;
			boolean mPrependDefaultFolder = false;
		    public DeleteFilesThread(String[] pathArray, boolean prependFolder) {
		    	msPathArray = pathArray;
		    	mPrependDefaultFolder = prependFolder;
		    }
		    public void run() {
		    	if(msPathArray != null) {
		    		// The folder is read when the thread runs, and a trailing slash is added so
		    		// 'dir' plus 'a.mkv' becomes 'dir/a.mkv'.
		    		String defaultDownloadPath = mPrefDefaultDownloadPath;
		    		if(defaultDownloadPath.endsWith("/") == false) {
		    			defaultDownloadPath += "/";
		    		}
		    		for(int i=0; i<msPathArray.length; i++) {
		    			if(msPathArray[i] == null) {
		    				continue;
		    			}
		    			File file = null;
		    			if(mPrependDefaultFolder) {
		    				if(!isInsideFolder(defaultDownloadPath, defaultDownloadPath + msPathArray[i])) {
		    					continue;
		    				}
		    				file = new File(defaultDownloadPath + msPathArray[i]);
		    			}
		    			else {
		    				file = new File(msPathArray[i]);
		    			}
		    			// Missing files are skipped, and the result of delete is not checked.
		    			if (file.exists()) {
		    				file.delete();
		    			}
		    		}
		    	}
		    }
		 }

		 Runnable r = new DeleteFilesThread(sPathArray, prependFolder);
		 new Thread(r).start();
	}

	/**
	 * Recursively deletes one folder on a new thread, but only a non-empty path strictly inside
	 * the default download path, so the download root itself is not removed.
	 */
	private void deleteFolderAsync(String sFolderPath) {
		class DeleteFolderThread implements Runnable {
			String mTopFolder = null;
		    public DeleteFolderThread(Object parameter) {
		    	mTopFolder = (String)parameter;
		    }
		    public void run() {
		    	if(mTopFolder == null || mTopFolder.length() == 0) {
		    		return;
		    	}
		    	if(!isInsideFolder(mPrefDefaultDownloadPath, mTopFolder)) {
		    		return;
		    	}
		    	MyUtils.DeleteRecursive(mTopFolder);
		    }
		 }

		 Runnable r = new DeleteFolderThread(sFolderPath);
		 new Thread(r).start();
	}
	
	/**
	 * Deletes a history row; with removeFiles == 1 it first schedules deletion of the item's
	 * files. For a torrent it parses the file synchronously to find what was written: if the first
	 * listed file sits in a folder, that folder is removed, otherwise each listed file is removed
	 * relative to the download path. In that branch the torrent file and the saved path are
	 * deleted too. Synchronized because the parse result passes through the shared scratch fields.
	 */
	private synchronized void removeFrom2Db(String itemId, int removeFiles) {
		if(openDownloadDb()) {
			if(removeFiles == 1) {
				//remove downloaded temp folder and files first
				Cursor cur = mdbAdapter.fetchDownloaded(itemId);
				if(cur != null) {
					// Columns are read by position, 5 for the URL or torrent path and 6 for the
					// save path, the same order as the arguments of createDownloadedItem.
					String itemUrl = cur.getString(5);
					String savePath = cur.getString(6);
					cur.close();
					
					if(libTorrent.getInstance() != null && MyUtils.isTorrentFile(itemUrl)) {
						String[] torrentFiles = null;
						//parse the torrent file
						int ret = libTorrent.getInstance().SyncParseTorrent(itemUrl);
						if(ret == 0) {
							// The parsed file list is taken only on success; the scratch fields
							// are cleared either way so a later parse cannot see this result.
							torrentFiles = mSyncParseTorrent_fileNameList;
						}
						mSyncParseTorrent_torrentId = null;
						mSyncParseTorrent_torrentTitle = null;
						mSyncParseTorrent_torrentDesc = null;
						mSyncParseTorrent_fileNameList = null;
						mSyncParseTorrent_fileSizeList = null;
						
			    		if(torrentFiles != null && torrentFiles.length > 0) {
				    		String defaultDownloadPath = mPrefDefaultDownloadPath;
				    		if(defaultDownloadPath.endsWith("/") == false) {
				    			defaultDownloadPath += "/";
				    		}
				    		// Example: 'Movie/part1.mkv' cuts at index 5 to 'Movie' and the folder
				    		// 'Movie' under the download path is removed; 'single.mkv' has no
				    		// slash, and '/x' or 'Movie/' give an unusable index, so those fall
				    		// back to deleting the listed files one by one.
				    		String sTopFolder = torrentFiles[0];
				    		
			    			if(sTopFolder != null && sTopFolder.contains("/")) {
				    			int index = sTopFolder.indexOf("/");
				    			if(index > 0 && index < sTopFolder.length()-1) {
				    				sTopFolder = sTopFolder.substring(0, index);
				    			}
				    			else {
				    				sTopFolder = null;
				    			}
				    		}
			    			else {
				    			sTopFolder = null;
				    		}
			    			
			    			if(sTopFolder != null) {
			    				deleteFolderAsync(defaultDownloadPath + sTopFolder);
			    			}
			    			else {
			    				deleteFilesAsync(torrentFiles, true);
			    			}
						}
			    		
					}
					//delete the torrent file
	    			String[] pathArray = new String[]{itemUrl, savePath};
					// prependFolder is false because both paths are already absolute.
					deleteFilesAsync(pathArray, false);
				}
			}
			
			// The row is removed even when the file step found nothing to delete.
			mdbAdapter.deleteDownloadedItem(itemId);
		}
	}

	
	/******************************************************************/
	private void tryStartQueuedWaitingDownload() {
		// Called after every queue change. Starts at most one waiting item per call and only while
		// fewer than mPrefMaxActiveDownloading are active: with a limit of 2 and one active, the
		// first waiting item starts; with two active, none. Going from zero active items to one
		// shows the foreground notification and takes full power. It then refreshes the status
		// bar, pauses libTorrent when it holds no downloads, and drops foreground and power once
		// the queue is empty.
		int nActiveDownloading = getActiveDownloading();
		if(nActiveDownloading < mPrefMaxActiveDownloading) {
			DownloadItem firstWaitingItem = getFirstWaitingDownloadItem();
			if(firstWaitingItem != null) {
				firstWaitingItem.startDownload();
				firstWaitingItem.getVideoItem().setState(3);
				
				if(nActiveDownloading == 0) {
					initNotification();
					notifyDownloadingInit();
					startForegroundCompat(GETVIDEOSERVICE_NOTIFICATION_PGS_ID, mNotification);
					
					acquireFullPower();
				}
			}
		}
		
		// Rates are zeroed when nothing is active so the status bar does not keep showing the last
		// reported rate.
		mStatusTaskNum = getActiveDownloading();
		if(mStatusTaskNum == 0) {
			mStatusDownRate = 0;
			mStatusUpRate = 0;
		}
		updateStatusBar();

		if(getLibTorrentCacheDownloads() == 0) {
			pauseLibTorrent();
		}
		
		if(mDownloadQueue.size() == 0) {
			stopForegroundCompat(GETVIDEOSERVICE_NOTIFICATION_PGS_ID);
			releaseFullPower();
		}
	}
	
	/**
	 * Runs on mMainHandler for REPORT_MSG_DOWNLOAD_FINISHED. Order matters: preparetoFinishTorrent
	 * may point the item at its largest selected file, and postThreadUpdateDownloaded2Db copies
	 * the item's fields at once, so the database update is posted only after that change. The item
	 * then leaves the queue, a finished .torrent file is sent for parsing, other files get a toast
	 * and notification when enabled, and the next waiting item is tried.
	 */
	public void handleDownloadVideoFinished(String videoID) {
		if(mShutdwonState != SHUTDOWN_ONGOING) {
			VideoItem item = getVideoItemById(videoID);
			if(item != null) {
				item.setState(4);
				
				if(item.isTorrent()) {
					//Torrent
					preparetoFinishTorrent(item);
				}
				else {
					// HTTP files go to the media scanner directly; torrent files are scanned one
					// by one inside preparetoFinishTorrent.
					postScanDownloadedMedias(item.getVideoFileSavedTo());
				}
				
				postThreadUpdateDownloaded2Db(item);
			
				for(int i =0; i < mDownloadQueue.size(); i++) {
					if(mDownloadQueue.get(i).getVideoItem().getHashId().equals(videoID)) {
						mDownloadQueue.remove(i);
						break;
					}

				}

				// A downloaded file that is itself a torrent is handed to MSG_PARSE_TORRENT_REQ
				// instead of getting an open-file notification.
				if(MyUtils.isTorrentFile(item.getVideoFileSavedTo())) {
					postParseTorrent(item.getVideoFileSavedTo());
				}
				else {
					if(mPrefNotifyOpen) {
						Toast.makeText(mThis, getString(R.string.download_finished), Toast.LENGTH_SHORT).show();
						notifyOpenVideoFile(item.getDisplayTitle(), item.getVideoFileSavedTo());
					}
				}
				
				tryStartQueuedWaitingDownload();
			}
		}
	}
	


	private void scanDownloadedMedias(String path) {
		// Empty paths are ignored and a null path would throw, so callers must pass a string. The
		// scanner is created on first use and then reused.
		if(path.length() > 0) {
			if(mMediaScanner == null) {
				mMediaScanner = new MediaScannerNotifier(this);
			}
			mMediaScanner.queueScanPath(path);
		}
	}

	/**
	 * Counts the failure on the matching queue item. Below mPrefMaxErrorRetry the item gets state
	 * 10 and a retry is scheduled mPrefErrorRetryInterval seconds later, e.g. 10 seconds gives a
	 * 10000 ms delay; at the limit it gets state 12 and is not retried. The retry message carries
	 * no id, and its handler restarts the first state-10 item still under the limit, which need
	 * not be this one.
	 */
	public void handleDownloadVideoError(String videoID) {
		if(mShutdwonState != SHUTDOWN_ONGOING) {
			Toast.makeText(mThis, getString(R.string.download_error), Toast.LENGTH_SHORT).show();
			
			int nError = 0;
			for(int i =0; i < mDownloadQueue.size(); i++) {
				DownloadItem errItem = mDownloadQueue.get(i);
				if(errItem.getVideoItem().getHashId().equals(videoID)) {
					nError = errItem.incDownloadError();
					if(nError < mPrefMaxErrorRetry) {
						//mark as error and schedule a retry
						errItem.getVideoItem().setState(10);
						
						Bundle data = new Bundle();
						Message msg = new Message();
						msg.what = MSG_SCEDULE_ERROR_DOWNLOAD_RETRY;
						msg.setData(data);
						mThis.mMainHandler.sendMessageDelayed(msg, mPrefErrorRetryInterval * 1000);
					}
					else {
						errItem.getVideoItem().setState(12);
					}
					break;
				}
			}
			
			tryStartQueuedWaitingDownload();
		}
	}
	
	
	/******************************************************************/
	//public function
	
	public int _QueueDownload(String initUrl, String title) {
		// The id is the MD5 of the URL, so queuing the same URL twice is rejected by the duplicate
		// check in _QueueDownloadEx. Returns 0 when queued and -1 when rejected.
		return _QueueDownloadEx(
				MyUtils.toMd5(initUrl),
				"",
				title,
				"",
				0,
				initUrl,
				null,
				0,
				0,
				0,
				false);
	}
	
	/**
	 * Counts items whose isDownloading reports true; this is the number that
	 * mPrefMaxActiveDownloading limits.
	 */
	private int getActiveDownloading() {
		int ret = 0;
		for(int i=0; i<mDownloadQueue.size(); i++) {
			if(mDownloadQueue.get(i).isDownloading()) {
				ret ++;
			}
		}
		
		return ret;
	}

	/**
	 * Number of downloads libTorrent itself holds, 0 when there is no instance;
	 * tryStartQueuedWaitingDownload pauses libTorrent once this is 0.
	 */
	private int getLibTorrentCacheDownloads() {
		int ret = 0;
		if(libTorrent.getInstance() != null) {
			ret = libTorrent.getInstance().getTotalDownloads();
		}
		return ret;
	}

	/**
	 * Sum of getDownloadSpeed over HTTP items that are downloading; the torrent share arrives
	 * separately in libTorrent's aggregate progress report.
	 */
	private int getAllHttpDownloadRate() {
		int result = 0;
		for(int i=0; i<mDownloadQueue.size(); i++) {
			VideoItem item = mDownloadQueue.get(i).getVideoItem();
			if(item.isTorrent() == false &&
					item.isDownloading()
				) {
				result += item.getDownloadSpeed();
			}
		}

		return result;
	}

	/**
	 * Earliest waiting item in queue order, or null.
	 */
	private DownloadItem getFirstWaitingDownloadItem() {
		for(int i=0; i<mDownloadQueue.size(); i++) {
			if(mDownloadQueue.get(i).isWaiting4Download()) {
				return mDownloadQueue.get(i);
			}
		}

		return null;
	}

	/**
	 * Counts items in state 16, the state set when seeding starts; compared with mPrefMaxSeeding
	 * before another item may seed.
	 */
	private int getTotalSeedingItems() {
		int ret = 0;
		
		for(int i=0; i<mDownloadQueue.size(); i++) {
			if(mDownloadQueue.get(i).getVideoItem().videoState == 16) {
				ret ++;
			}
		}

		return ret;
	}

	/**
	 * Earliest item in error state 10 that still has retries left; an item whose count reached
	 * mPrefMaxErrorRetry is not chosen.
	 */
	private DownloadItem getFirstErrorDownloadItem() {
		for(int i=0; i<mDownloadQueue.size(); i++) {
			if(mDownloadQueue.get(i).getVideoItem().getVideoState() == 10 &&
			   mDownloadQueue.get(i).getDownloadErrorCount() < mPrefMaxErrorRetry) {
				return mDownloadQueue.get(i);
			}
		}

		return null;
	}

	
	/**
	 * Shared entry for all queue requests. A known id is rejected with a toast and -1. A null URL
	 * queues nothing but still returns 0 after trying waiting items. A URL that is neither HTTP
	 * nor a torrent file gets error code 22 and -1 without entering the queue. Otherwise the item
	 * is wrapped, appended, inserted into the database in the background and reported to clients.
	 */
	private int _QueueDownloadEx(
			String video_id,
			String video_preview,
			String video_title,
			String video_desc,
			int video_duration,
			String video_init_url,
			int[] selectedFiles,
			long totalSize,
			long downloadedSize,
			int downloadState,
			boolean canResume
			) {
		//check if already in queue 
		VideoItem existItem = getVideoItemById(video_id);
		if (existItem !=null){
			Toast.makeText(mThis, getString(R.string.download_already_queued), Toast.LENGTH_SHORT).show();
			return -1;
		}
		
		if(video_init_url != null) {
			VideoItem videoItem = new VideoItem(video_init_url, video_title);
			videoItem.setHashId(video_id);
			videoItem.setVideoSize(totalSize);
			videoItem.setDownloadedSize(downloadedSize);
			videoItem.setCanDownloadResume(canResume);
			videoItem.setState(downloadState);
			if(MyUtils.isTorrentFile(video_init_url)) {
				videoItem.setTorrentFlag(true);
			}
			if(selectedFiles != null) {
				videoItem.setTorrentSelectedFiles(selectedFiles);
			}
			
			if(!canStartDownload()) {
		    	videoItem.setCustomPreState(0);
		    	return -1;
		    }
			
	    	boolean bIsHttp = MyUtils.isHttpURL(videoItem.getURL());
	    	boolean bIsTorrent = MyUtils.isTorrentFile(videoItem.getURL());
	    	if(bIsHttp || bIsTorrent) {
				//create new download item
				mDownloadQueue.add(new DownloadItemHttp(this, videoItem));
				//update database
				postThreadInsertDownloaded2Db(videoItem.getHashId());

				// Reported state is 8 when the passed state is 12, else 0. Progress comes from the
				// stored sizes, e.g. 250 of 1000 bytes gives 0.25; a size of 0 reports 0 instead
				// of dividing. HTTP items report -1 for both peer counts, torrents 0.
				int state = 0;
				if(downloadState == 12) {
					state = 8;
				}
				float progress = 0;
				if(totalSize > 0) {
					progress = (float) ((double) downloadedSize / totalSize);
				}
				reportDownloadProgress(
						videoItem.getHashId(),
						videoItem.getDisplayTitle(), //title
						state,      //state 
						videoItem.getVideoSize(),//size 
						0, //uploaded
						progress,   //downloaded percentage
						0,   //download speed
						0,   //upload speed
						bIsHttp ? -1 : 0, //total peers
						bIsHttp ? -1 : 0 //connected peers
						);
	    	}
	    	else {
				videoItem.setErrorCode(22, null);
				videoItem.setAsError(null);
				return -1;
			}
		}

		//start download ASAP
		tryStartQueuedWaitingDownload();

		return 0;
	}

	/**
	 * An empty id cancels every item. For each match libTorrent is asked whether the torrent is
	 * active before cancelDownload runs; if so removeFiles becomes 0. That variable is shared, so
	 * it stays 0 for later items and for postThreadRemoveFromDb. Matching items leave the queue,
	 * the row and files are removed in the background, and the next waiting item is tried.
	 */
	public int _CancelDownload(String videoId, int removeFiles) {
		for (int i=0; i<mDownloadQueue.size(); i++){
			DownloadItem item = mDownloadQueue.get(i);

			if(videoId.length() == 0 ||
					item.getVideoItem().getHashId().equals(videoId)) {
				boolean isTorrentActive = false;
				if(item.getVideoItem().isTorrent() && libTorrent.getInstance() != null) {
					isTorrentActive = libTorrent.getInstance().isTorrentInList(item.getVideoItem());
				}
				
				item.cancelDownload(removeFiles);
				
				//files of an active torrent are not removed here
				if(isTorrentActive) {
					removeFiles = 0;
				}
			}
		}

		if(videoId.length() == 0) {
			for (int i=0; i<mDownloadQueue.size(); i++){
				DownloadItem item = mDownloadQueue.get(i);
				if(item.getVideoItem().getHashId().equals(videoId)) {
				}
			}
			mDownloadQueue.clear();
		}
		else {
			for(int i = 0; i < mDownloadQueue.size(); i++) {
				DownloadItem item = mDownloadQueue.get(i);
				if(item.getVideoItem().getHashId().equals(videoId)) {
					mDownloadQueue.remove(i);
					break;
				}
			}
		}
		
		//update database
		postThreadRemoveFromDb(videoId, removeFiles);

		//start other download ASAP
		tryStartQueuedWaitingDownload();

		return 0;
	}
	
	/**
	 * Only stores the result in mThis's scratch fields and does no other work; the two synchronous
	 * parse users read them right after SyncParseTorrent returns.
	 */
	public static void onSyncParseTorrentReady(
			String torrentPath,
			String itemTitle,
			String itemId,
			String itemDesc,
			String[] fileNameList,
			long[] fileSizeList
			) {
	    mThis.mSyncParseTorrent_torrentId = itemId;
	    mThis.mSyncParseTorrent_torrentTitle = itemTitle;
	    mThis.mSyncParseTorrent_torrentDesc = itemDesc;
	    mThis.mSyncParseTorrent_fileNameList = fileNameList;
		mThis.mSyncParseTorrent_fileSizeList = fileSizeList;
	}
	
	/**
	 * Cleans up a finished torrent: reads its history row, parses the torrent file synchronously,
	 * schedules deletion of files that were not selected, queues selected files for media scanning
	 * and points the item at the largest selected file. Nothing changes unless the row exists, the
	 * parse succeeds and the parsed id equals the item's hash id. Always returns 0.
	 */
	public synchronized int preparetoFinishTorrent(VideoItem item) {
		if(item != null) {
			String videoId = item.getHashId();
			if(openDownloadDb()) {
				Cursor cur = mdbAdapter.fetchDownloaded(videoId);
				if(cur != null) {
					String itemUrl = cur.getString(5);
					int isTorrent = cur.getInt(8);
					// Columns by position as in removeFrom2Db: 5 torrent path, 8 torrent flag, 10
					// extra.
					String extra = cur.getString(10);
					cur.close();
					if(extra != null) {
						// Parsing the extra column: '0,2,CanResume' becomes '0,2,', which split
						// turns into '0' and '2' because trailing empty pieces are dropped. Fewer
						// than two characters means no selection, and a piece that is not a number
						// throws NumberFormatException.
						extra = extra.replace("CanResume", "");
					}
					int[] selectedFiles = null;
					if(isTorrent == 1 && extra != null && extra.length() > 1) {
						//extract selected file indexes
						String[] selected = extra.split(",");
						for(int i=0; i<selected.length; i++) {
						}
						selectedFiles = new int[selected.length];
						for(int i=0; i<selected.length; i++) {
							selectedFiles[i] = new Integer(selected[i]).intValue();
						}
					}
					
					String[] pathArray = null;
					String saveToPath = null;
					long saveToPathSize = 0;
					if(libTorrent.getInstance() != null) {
						//parse the torrent file
						int ret = libTorrent.getInstance().SyncParseTorrent(itemUrl);
						if(ret == 0) {
							// The result is copied to locals and the fields cleared before use, so
							// the next parse starts from empty slots.
							String torrentId = mSyncParseTorrent_torrentId;
							String mSyncParseTorrent_torrentTitle = this.mSyncParseTorrent_torrentTitle;
							String mSyncParseTorrent_torrentDesc = this.mSyncParseTorrent_torrentDesc;
							String[] fileNameList = mSyncParseTorrent_fileNameList;
							long[] fileSizeList = mSyncParseTorrent_fileSizeList;
							
							mSyncParseTorrent_torrentId = null;
						    this.mSyncParseTorrent_torrentTitle = null;
						    this.mSyncParseTorrent_torrentDesc = null;
						    mSyncParseTorrent_fileNameList = null;
							mSyncParseTorrent_fileSizeList = null;
							
							if(torrentId != null && torrentId.equals(videoId)) {
							    //found the torrent
								if(fileNameList != null && selectedFiles != null) {
									int to_del_cnt = 0;
									// Example: 5 files with selection {0, 3} give 3 to delete,
									// indexes 1, 2 and 4; files 0 and 3 are scanned and the larger
									// becomes the saved path. When the selection covers every
									// file, to_del_total is 0 and every file counts as selected.
									int to_del_total = fileNameList.length - selectedFiles.length;
									if(to_del_total > 0) {
										pathArray = new String[to_del_total];
									}
									
									for(int i=0; i<fileNameList.length; i++) {
									    //search if not selected, need to delete
										int isIn = 0;
										if(to_del_total > 0) {
											for(int j=0; j<selectedFiles.length; j++) {
												if(i == selectedFiles[j]) {
													isIn = 1;
													break;
												}
											}
											
											if(isIn == 0) {
												//need delete
												String delPath = null;
												if(mPrefDefaultDownloadPath.endsWith("/")) {
													delPath = mPrefDefaultDownloadPath + fileNameList[i];
												}
												else {
													delPath = mPrefDefaultDownloadPath + "/" + fileNameList[i];
												}
												// Paths that resolve outside the download folder are
												// not recorded, leaving null slots that
												// deleteFilesAsync skips.
												if(to_del_cnt < to_del_total && isInsideFolder(mPrefDefaultDownloadPath, delPath)) {
													pathArray[to_del_cnt++] = delPath;
												}
				    						}
										}
										else {
											isIn = 1;
										}
										
										if(isIn == 1) {
											//need scan
											String scanPath = null;
											if(mPrefDefaultDownloadPath.endsWith("/")) {
												scanPath = mPrefDefaultDownloadPath + fileNameList[i];
											}
											else {
												scanPath = mPrefDefaultDownloadPath + "/" + fileNameList[i];
											}
											postScanDownloadedMedias(scanPath);
				    					}
										
										// fileSizeList is indexed alongside fileNameList; the
										// first selected file sets the baseline and larger ones
										// replace it.
										if(isIn == 1 && (saveToPath == null || fileSizeList[i] > saveToPathSize)) {
											//find the biggest size file
											saveToPathSize = fileSizeList[i];
											
											if(mPrefDefaultDownloadPath.endsWith("/")) {
												saveToPath = mPrefDefaultDownloadPath + fileNameList[i];
											}
											else {
												saveToPath = mPrefDefaultDownloadPath + "/" + fileNameList[i];
											}
				    					}
									}
								}
								
								if(saveToPath != null) {
									item.setVideoFileSavedTo(saveToPath);
								}
								
								if(pathArray != null) {
									//schedule to delete extra files
	    							deleteFilesAsync(pathArray, false);
								}
							}
						}
					}
				}
			}
		}
		return 0;
	}
	

	/**
	 * Ends a torrent that is downloading or paused without deleting its files, then reports it
	 * finished, so REPORT_MSG_DOWNLOAD_FINISHED drops it from the queue and stores it as finished.
	 * Serves seeding timeouts and CancelDownload when files are kept; non-torrent items and
	 * unknown ids are ignored.
	 */
	public int ForceFinishedSeedingTorrent(String videoId) {
		for(int i=0; i<mDownloadQueue.size(); i++) {
			DownloadItem item = mDownloadQueue.get(i);
			
			if((item.isDownloading() || item.isPaused()) &&
					item.getVideoItem().getHashId().equals(videoId) &&
					item.getVideoItem().isTorrent()) {
				item.cancelDownload(0);
				
				reportDownloadFinished(
						videoId,
						item.getVideoItem().getDisplayTitle(),
						item.getVideoItem().getVideoSize(),
						null,
						null,
						true);
				break;
			}
		}
		
		return 0;
	}
	
	/**
	 * Used when the network is lost: stops matching HTTP items without deleting files or history
	 * rows, leaves torrents to the libTorrent pause below, and removes matching items from the
	 * queue so loadDbHistory can queue them again on reconnection.
	 */
	public int unloadDownloadList(String videoId) {
		//not cancel but only stop the non-torrent items in queue
		for(int i=0; i<mDownloadQueue.size(); i++) {
			DownloadItem item = mDownloadQueue.get(i);
			boolean isTorrent = item.getVideoItem().isTorrent();
			
			if((videoId == "" ||
					item.getVideoItem().getHashId().equals(videoId)) &&
					!isTorrent) {
				item.cancelDownload(0);
			}
		}
		
		if(videoId == "") {
			for(int i=0; i<mDownloadQueue.size(); i++) {
				DownloadItem item = mDownloadQueue.get(i);
				if(item.getVideoItem().getHashId().equals(videoId)) {
				}
			}
			mDownloadQueue.clear();
		}
		else {
			for(int i = 0; i < mDownloadQueue.size(); i++) {
				DownloadItem item = mDownloadQueue.get(i);
				if(item.getVideoItem().getHashId().equals(videoId)) {
					mDownloadQueue.remove(i);
					break;
				}
			}
		}

		pauseLibTorrent();
		
		//start other download ASAP
		tryStartQueuedWaitingDownload();

		return 0;
	}
	
	/**
	 * Unknown ids are ignored, and waiting items are tried either way so a slot freed by the pause
	 * can be used at once.
	 */
	public int _PauseDownload(String videoId) {
		DownloadItem item = getDownloadItemById(videoId);
		if(item != null) {
			item.pauseDownload();
		}
		
		tryStartQueuedWaitingDownload();
		return 0;
	}
	
	public int _ResumeDownload(String videoId) {
		DownloadItem item = getDownloadItemById(videoId);
		if(item != null) {
			item.resumeDownload();
		}
		
		tryStartQueuedWaitingDownload();
		return 0;
	}
	
	
	public int _GetQueueDownloadCount() {
		return mDownloadQueue.size();
	}

	/**
	 * Linear search by hash id, null when not queued; ids are unique, so the first match is the
	 * only one.
	 */
	private VideoItem getVideoItemById(String itemId) {
		int size = mDownloadQueue.size();
		for (int i=0; i<size; i++){
			VideoItem item = mDownloadQueue.get(i).getVideoItem();
			if(item.getHashId().equals(itemId)) {
				return item;
			}
		}

		return null;
	}
	
	private DownloadItem getDownloadItemById(String itemId) {
		int size = mDownloadQueue.size();
		for (int i=0; i<size; i++){
			DownloadItem item = mDownloadQueue.get(i);
			if(item.getVideoItem().getHashId().equals(itemId)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Returns an empty string for an index at or past the queue size or for an unknown infoIndex.
	 * Progress comes back as a fraction such as '0.25' and size as a decimal string.
	 */
	public String _GetDownloadItemInfo(int itemIndex, int infoIndex) {
		String result = "";

		if (itemIndex >= mDownloadQueue.size())
			return result;

		if (DOWNLOAD_INFO_TITLE == infoIndex) {
			return mDownloadQueue.get(itemIndex).getVideoItem().getDisplayTitle();
		}
		else if (DOWNLOAD_INFO_VEDIO_ID == infoIndex) {
			return mDownloadQueue.get(itemIndex).getVideoItem().getHashId();
		}
		else if (DOWNLOAD_INFO_PROGRESS == infoIndex) {
			return new Float(mDownloadQueue.get(itemIndex).getVideoItem().getProgress()).toString();
		}
		else if (DOWNLOAD_INFO_VIDEOSIZE == infoIndex) {
			return new Long(mDownloadQueue.get(itemIndex).getVideoItem().getVideoSize()).toString();
		}		

		return result;
	}
	
	
	boolean canStartDownload() {
        return true;
    }
	
	/**
	 * True whenever the id is queued at all, whatever its state.
	 */
	private boolean isDownloading(String videoId) {
		for(int i=0; i<mDownloadQueue.size(); i++) {
			if(mDownloadQueue.get(i).getVideoItem().getHashId().equals(videoId)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when any queued item reports downloading.
	 */
	boolean isDownloading() {
		for(int i=0; i<mDownloadQueue.size(); i++) {
			if(mDownloadQueue.get(i).isDownloading()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Numeric preferences are stored as strings and parsed, so a non-numeric value throws
	 * NumberFormatException. An empty download path is replaced by MyUtils.getDefaultSavePath and
	 * saved, and the path always ends with '/' afterwards, which the path joins elsewhere build
	 * on. libTorrent reloads its own settings, and IP filtering starts loading when enabled.
	 */
	public void loadPreferences() {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mPrefDefaultDownloadPath = myPrefs.getString("pref_default_download_path_key", "");
		mPrefMaxActiveDownloading = (new Integer(myPrefs.getString("pref_max_active_download_key", "3"))).intValue();
		mPrefMaxErrorRetry = (new Integer(myPrefs.getString("pref_max_error_retry_key", "10"))).intValue();
		mPrefErrorRetryInterval = (new Integer(myPrefs.getString("pref_error_retry_interval_key", "10"))).intValue();
		if(mPrefDefaultDownloadPath.length() == 0) {
			mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putString("pref_default_download_path_key", mPrefDefaultDownloadPath);
			editor.commit();
		}
		if(mPrefDefaultDownloadPath.endsWith("/") == false) {
			mPrefDefaultDownloadPath += "/";
		}
		
		mPrefConnectionType = (new Integer(myPrefs.getString("pref_use_network_policy", "2"))).intValue();
		mPrefSeedTimeLimit = (new Integer(myPrefs.getString("pref_seed_time_limit_key", "3600"))).intValue();
		mPrefMaxSeeding = (new Integer(myPrefs.getString("pref_max_seeding_key", "1"))).intValue();
		
		mPrefNotifyOpen = myPrefs.getBoolean("pref_notify_finished_open_key", true);
		
		mPrefEnableIpFiter = myPrefs.getBoolean("pref_enable_ip_filtering_key", false);
		mPrefIpFilterDataFile = myPrefs.getString("pref_ip_filtering_path_key", "");
		
		libTorrent.reloadPreferences();

		if(mPrefEnableIpFiter) {
			loadIpFilterData();
		}
	}


	/**
	 * Imports an IP filter file once, on its own thread. All torrents are paused for the import
	 * and resumed afterwards, even if the file is missing. A line counts only if it is longer than
	 * 16 characters, does not start with '#', and has the form description:start-end with exactly
	 * one ':' and one '-'; a description containing ':' makes the line skipped.
	 */
	private void loadIpFilterData() {
		if(mIpFilterDataLoading == false && mIpFilterDataLoaded == false) {
			mIpFilterDataLoading = true;
			
			Thread loadThread = new Thread() {
		    	public void run() {
		    		int count = 0; //count of imported lines
		    		
		    		//pause all torrents before load
		    		if(libTorrent.getInstance() != null) {
		    			libTorrent.getInstance().pauseTorrent(null);
		    		}
		    		
		    		File fileIn = new File(mPrefIpFilterDataFile);
		    		FileInputStream inStream;
					try {
						inStream = new FileInputStream(fileIn);
			    		DataInputStream dataIn = new DataInputStream(inStream);
			    		long totalSize = fileIn.length();
			    		long readSize = 0;
			    		int last_progress = 0;
			    		for(String line = dataIn.readLine(); line != null; line = dataIn.readLine()) {
			    			line = line.trim();
			    			
			    			if(line.length() > 16 && line.startsWith("#") == false) {
		    					//line format: description:startIP-endIP
				    			String[] elements = line.split(":");
				    			if(elements != null && elements.length == 2) {
					    			String[] IPs = elements[1].split("-");
					    			if(IPs != null && IPs.length == 2) {
					    				libTorrent.getInstance().importIpFilter(IPs[0], IPs[1]);
					    				count ++;
					    			}
				    			}
			    			}
			    			
			    			// Progress is estimated from trimmed characters plus one per line
			    			// against the file length, e.g. 500 characters of a 2000-byte file
			    			// gives 25; clients are only called when the whole percentage grows.
			    			readSize += line.length() + 1;
			    			int progress = (int) (100 * readSize / totalSize);
			    			if(progress > last_progress) {
			    				last_progress = progress;
			    				try {
                                    int N = mCallbacks.beginBroadcast();
                                    for (int i=0; i<N; i++) {
                                    	mCallbacks.getBroadcastItem(i).onLoadIpFilterProgress(progress, count);
                                    }
                                    mCallbacks.finishBroadcast();
			    				} catch (RemoteException e) {
			                    mCallbacks.finishBroadcast();
			                    // The RemoteCallbackList will take care of removing the dead object for us.
			                    } catch (IllegalStateException e) {
			                        e.printStackTrace();
			                    }
			    			}
			    		}
			    		dataIn.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// A final 100 is sent with the count so clients see completion even after a
					// read error.
					try {
						//notify progress 100
		                int N = mCallbacks.beginBroadcast();
		                for (int i=0; i<N; i++) {
		                	mCallbacks.getBroadcastItem(i).onLoadIpFilterProgress(100, count);
		                }
		                mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
					    mCallbacks.finishBroadcast();
					    // The RemoteCallbackList will take care of removing the dead object for us.
		            } catch (IllegalStateException e) {
		                e.printStackTrace();
		            }
		            
		            // Only an import of at least one range marks the data loaded; otherwise a
		            // later loadPreferences may try again.
		            if(count > 0) {
		    			mIpFilterDataLoaded = true;
		    		}
		            mIpFilterDataLoading = false;
		            
		    		if(libTorrent.getInstance() != null) {
		    			libTorrent.getInstance().resumeTorrent(null);
		    		}
		    	}
		    };
			loadThread.start();
		}
	}

	/**
	 * Runs on mMainHandler for MSG_QUEUE_TORRENT_DOWNLOAD, both for new torrents and for rows
	 * restored by loadDbHistory, which may be HTTP URLs as well.
	 */
	private int handleQueueTorrentDownload(
			String torrentPath,
			String torrentId,
			String torrentTitle,
			int[] selectedList,
			String torrentDesc,
			long totalSize,
			long downloadedSize,
			int downloadState,
			boolean canResume) {
		
		return _QueueDownloadEx(
				torrentId,
				"",
				torrentTitle,
				torrentDesc,
				0,
				torrentPath,
				selectedList,
				totalSize,
				downloadedSize,
				downloadState,
				canResume);
	}
	
	
	/********************************************************************************/
	//thread handlers
	public static final int MSG_NETWORK_STATUS_CHANGED = 13;
	public static final int REPORT_MSG_UPDATE_TORRENT_PGS_FINISHED = 14;
	public static final int REPORT_MSG_INSERT_DOWNLOADED2DB = 15;
	public static final int MSG_RESUME_TORRENT_REQ = 16;
	public static final int MSG_PAUSE_TORRENT_REQ = 17;
	public static final int MSG_QUEUE_TORRENT_DOWNLOAD = 23;

	/**
	 * These codes, plus REPORT_MSG_INSERT_DOWNLOADED2DB, are handled by MyBackgroundRunnable on a
	 * new thread; the other codes go to mMainHandler. Codes within each switch must stay distinct.
	 */
	public static final int MSG_UPDATE_DOWNLOADED2DB = 24;
	public static final int MSG_REMOVE_FROM_DB = 25;
	public static final int MSG_THREAD_LOAD_PREFRENCES = 26;
	public static final int MSG_BACKUP_TORRENT2QUEUE_TORRENT_DOWNLOAD = 27;
	public static final int MSG_HANDLE_NETWORK_AVAILABLE_IN_THREAD = 28;
	public static final int MSG_SHOW_HISTRORY_IN_THREAD = 29;
	public static final int MSG_TRY_RESTORY_WIFI_SLEEP_POLICY_IN_THREAD = 30;
	public static final int MSG_ENABLE_WIFI_SLEEP_NEVER_IN_THREAD = 31;
	public static final int MSG_DISABLE_WIFI_SLEEP_NEVER_IN_THREAD = 32;

        public static final int MSG_COMPLETE_EXIT_PROCESS = 21;
        public static final int MSG_SCAN_MDEDIA_FILE = 22;
    
	//torrent parsing
	public static final int MSG_START_UPDATE_THREAD_REQ = 7;
	public static final int MSG_PARSE_TORRENT_REQ = 6;
	// for report return data
	public static String MSG_TORRENT_ID_KEY = "MSG_TORRENT_ID_KEY";
	/**
	 * Bundle keys shared by the post methods and their handlers; a key the sender did not put
	 * reads back as null, 0, false or the default given to the getter.
	 */
	public static String MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";
	public static String MSG_TORRENT_STATE_KEY = "MSG_TORRENT_STATE_KEY";
	public static String MSG_TORRENT_TOTAL_SIZE_KEY = "MSG_TORRENT_TOTAL_SIZE_KEY";
	public static String MSG_TORRENT_DOWNLOADED_SIZE_KEY = "MSG_TORRENT_DOWNLOADED_SIZE_KEY";
	public static String MSG_TORRENT_UPLOADED_KEY = "MSG_TORRENT_UPLOADED_KEY";
	public static String MSG_TORRENT_PROGRESS_KEY = "MSG_TORRENT_PROGRESS_KEY";
	public static String MSG_TORRENT_DOWN_RATE_KEY = "MSG_TORRENT_DOWN_RATE_KEY";
	public static String MSG_TORRENT_UPLOAD_RATE_KEY = "MSG_TORRENT_UPLOAD_RATE_KEY";
	
	public static String MSG_TORRENT_TOTAL_PEERS_KEY = "MSG_TORRENT_TOTAL_PEERS_KEY";
	public static String MSG_TORRENT_CONNECT_PEERS_KEY = "MSG_TORRENT_CONNECT_PEERS_KEY";
	
	public static String MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";
	public static String MSG_TORRENT_DESC_KEY = "MSG_TORRENT_DESC_KEY";
	public static String MSG_TORRENT_FILE_NAME_LIST_KEY = "MSG_TORRENT_FILE_NAME_LIST_KEY";
	public static String MSG_TORRENT_FILE_SIZE_LIST_KEY = "MSG_TORRENT_FILE_SIZE_LIST_KEY";
	
	/**
	 * Under this key the database update bundle carries the packed extra string, while the resume
	 * and queue messages carry a boolean.
	 */
	public static String MSG_TORRENT_RESUAMBLEKEY = "MSG_TORRENT_RESUAMBLEKEY";
	
	public static String MSG_IS_TORRENT_KEY = "MSG_IS_TORRENT_KEY";
	public static String MSG_SAVE_PATH_KEY = "MSG_SAVE_PATH_KEY";
	public static String MSG_SAVE_DATE_KEY = "MSG_SAVE_DATE_KEY";
	public static String MSG_TORRENT_SELECTED_LIST_KEY = "MSG_TORRENT_SELECTED_LIST_KEY";
	public static String MSG_TORRENT_REMOVE_FILES_KEY = "MSG_TORRENT_REMOVE_FILES_KEY";
	
	public static void postThreadInsertDownloaded2Db(String torrentId) {
		// Each postThread method starts a new thread for one MyBackgroundRunnable, so there is no
		// ordering between them: an insert and a later update for the same item may run in either
		// order.
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		Message msg = new Message();
		msg.what = REPORT_MSG_INSERT_DOWNLOADED2DB;
		msg.setData(data);

		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	public static void postThreadUpdateDownloaded2Db(VideoItem item) {
		if(item != null) {
			// The save date is stamped and every field copied into the bundle now, so later
			// changes to the item are not part of this update.
			item.setSaveDate(new Date());
			
			String extra = "";
			int[] selected = item.getTorrentSelectedFiles();
			if(selected != null) {
				for(int i=0; i<selected.length; i++) {
					extra = extra + selected[i];
					extra = extra + ",";
				}
			}
			if(item.canResumable()) {
				extra = extra + "CanResume";
			}

			Bundle data = new Bundle();
			data.putString(MSG_TORRENT_ID_KEY, item.getHashId());
			data.putString(MSG_TORRENT_NAME_KEY, item.getDisplayTitle());
			data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, item.getVideoSize());
			data.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, item.getDownloadedSize());
			data.putString(MSG_TORRENT_PATH_KEY, item.getURL());
			data.putString(MSG_SAVE_PATH_KEY, item.getVideoFileSavedTo());
			data.putString(MSG_SAVE_DATE_KEY, item.getSaveDateString());
			data.putInt(MSG_IS_TORRENT_KEY, item.isTorrent() ? 1 : 0);
			data.putInt(MSG_TORRENT_STATE_KEY, item.getVideoState());
			data.putString(MSG_TORRENT_RESUAMBLEKEY, extra);
			
			Message msg = new Message();
			msg.what = MSG_UPDATE_DOWNLOADED2DB;
			msg.setData(data);
	
			MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
			new Thread(r).start();
		}
		
	}
	
	public static void postThreadRemoveFromDb(String torrentId, int removeFiles) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putInt(MSG_TORRENT_REMOVE_FILES_KEY, removeFiles);
		Message msg = new Message();
		msg.what = MSG_REMOVE_FROM_DB;
		msg.setData(data);

		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	public static void postThreadLoadPrefrences() {
		Message msg = new Message();
		msg.what = MSG_THREAD_LOAD_PREFRENCES;
		
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	public static void postThreadBackupTorrent2QueueTorrentDownload(
			String torrentPath,
			String torrentId,
			String torrentTitle,
			int[] selectedList) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putString(MSG_TORRENT_PATH_KEY, torrentPath);
		data.putString(MSG_TORRENT_NAME_KEY, torrentTitle);
		data.putIntArray(MSG_TORRENT_SELECTED_LIST_KEY, selectedList);
		
		Message msg = new Message();
		msg.what = MSG_BACKUP_TORRENT2QUEUE_TORRENT_DOWNLOAD;
		msg.setData(data);

		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	public static void postThreadHandleNetworkAvailable() {
		Message msg = new Message();
		msg.what = MSG_HANDLE_NETWORK_AVAILABLE_IN_THREAD;
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	public static void postThreadCallbackShowHistory() {
		Message msg = new Message();
		msg.what = MSG_SHOW_HISTRORY_IN_THREAD;
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	public static void postThreadTryRestoreWifiSleepPolicy() {
		Message msg = new Message();
		msg.what = MSG_TRY_RESTORY_WIFI_SLEEP_POLICY_IN_THREAD;
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	public static void postThreadEnableWifiSleepNever() {
		Message msg = new Message();
		msg.what = MSG_ENABLE_WIFI_SLEEP_NEVER_IN_THREAD;
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}

	public static void postThreadDisableWifiSleepNever() {
		Message msg = new Message();
		msg.what = MSG_DISABLE_WIFI_SLEEP_NEVER_IN_THREAD;
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}

	/**
	 * Runs one message off the main thread for blocking work such as database access, system
	 * settings and file copies. Everything is skipped while the service is gone or shutdown is
	 * ongoing, which is why the shutdown thread writes the database directly.
	 */
	private static class MyBackgroundRunnable implements Runnable {
	    Message mMsg = null;
	    public MyBackgroundRunnable(Message msg) {
	    	mMsg = msg;
	    }
	    public void run() {
	    	if(mThis != null && mThis.mShutdwonState != mThis.SHUTDOWN_ONGOING) {
		        switch (mMsg.what) {
	                case REPORT_MSG_INSERT_DOWNLOADED2DB: {
	    	    		Bundle data = mMsg.getData();
	    	    		String itemId = data.getString(MSG_TORRENT_ID_KEY);
	    	    		
	    	    		mThis.insertDownloaded2Db(itemId);
	                }
	                break;
	                
	                case MSG_UPDATE_DOWNLOADED2DB: {
	                	Bundle data = mMsg.getData();
	    	    		String itemId = data.getString(MSG_TORRENT_ID_KEY);
	    	    		String title = data.getString(MSG_TORRENT_NAME_KEY);
	    	    		long totalSize = data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY);
	    	    		long downloadedSize = data.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY);
	    	    		String url = data.getString(MSG_TORRENT_PATH_KEY);
	    	    		String savePath = data.getString(MSG_SAVE_PATH_KEY);
	    	    		String saveDate = data.getString(MSG_SAVE_DATE_KEY);
	    	    		int isTorrent = data.getInt(MSG_IS_TORRENT_KEY);
	    	    		int itemState = data.getInt(MSG_TORRENT_STATE_KEY);
	    	    		String extra = data.getString(MSG_TORRENT_RESUAMBLEKEY);
	    	    		
	    	    		mThis.updateDownloaded2Db(
	    	    				itemId,
	    	    				title,
	    	    				title,
	    	    				totalSize,
	    	    				downloadedSize,
	    	    				url,
	    	    				savePath,
	    	    				saveDate,
	    	    				isTorrent,
	    	    				itemState,
	    	    				extra
	    	    				);
	                }
	                break;
	                
		        	case MSG_REMOVE_FROM_DB: {
	    	    		Bundle data = mMsg.getData();
	    	    		String itemId = data.getString(MSG_TORRENT_ID_KEY);
	    	    		int removeFiles = data.getInt(MSG_TORRENT_REMOVE_FILES_KEY);
	    	    		
	    	    		mThis.removeFrom2Db(itemId, removeFiles);
		        	}
		        	break;
		        	
		        	case MSG_BACKUP_TORRENT2QUEUE_TORRENT_DOWNLOAD: {
	                	Bundle data = mMsg.getData();
	    	    		String torrentId = data.getString(MSG_TORRENT_ID_KEY);
	    	    		String torrentPath = data.getString(MSG_TORRENT_PATH_KEY);
	    	    		String torrentTitle = data.getString(MSG_TORRENT_NAME_KEY);
	    	    		int[] selected = data.getIntArray(MSG_TORRENT_SELECTED_LIST_KEY);
	    	    		
	    	    		//backup file
	    	    		String targetPath = mThis.backupTorrent2DataDir(torrentPath, torrentId);
	    	    		
						// Queuing goes back to mMainHandler so the queue change and any toast
						// happen on the handler's thread; the backup copy, or the original path if
						// copying failed, becomes the download source.
						postQueueTorrentDownload(
								targetPath,
								torrentId,
								torrentTitle,
								selected,
								"",
								0,
								0,
								0,
								false);
		        	}
		        	break;
		        	
		        	case MSG_HANDLE_NETWORK_AVAILABLE_IN_THREAD: {
		        		// load the history, blocking need to thread only
		        		mThis.loadDbHistory();
		        		
		        		//callback show history
						mThis.callbackShowHistory();
		        	}
		        	break;
		        	
		        	case MSG_SHOW_HISTRORY_IN_THREAD: {
						mThis.callbackShowHistory();
		        	}
		        	break;
		        	
		        	case MSG_TRY_RESTORY_WIFI_SLEEP_POLICY_IN_THREAD: {
		        		mThis.tryRestoreOrigWifiSleepPolicy();
		        	}
		        	break;
		        	
		        	case MSG_ENABLE_WIFI_SLEEP_NEVER_IN_THREAD: {
		        		mThis.enableWifiSleepPolicyNever();
		        	}
		        	break;
		        	
		        	case MSG_DISABLE_WIFI_SLEEP_NEVER_IN_THREAD: {
		        		mThis.disableWifiSleepPolicyNever();
		        	}
		        	break;
		        	
	    	    	default: {
	    	    	}
	    	    	break;
		        }
    	    }
	    }
	 }
	
	/**
	 * report download error 
	 * @param id the item's id
	 */
	public static void reportDownloadError(String id) {
		// The report methods only package their arguments and send them to mMainHandler, so
		// callers on any thread are handled on the handler's thread. This one carries no name, so
		// the error broadcast passes a null name.
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, id);
		
		Message msg = new Message();
		msg.what = REPORT_MSG_DOWNLOAD_ERROR;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}

	/**
	 * report a finished download
	 * @param torrentId
	 * @param torrentName
	 * @param itemSize
	 * @param savePath
	 * @param date
	 * @param istorrent
	 */
	public static void reportDownloadFinished(
			String torrentId,
			String torrentName,
			long itemSize,
			String savePath,
			String date,
			boolean istorrent
			) {
		// savePath and date may be null; the handler fills them from the queued item.
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putString(MSG_TORRENT_NAME_KEY, torrentName);
		data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, itemSize);
		data.putString(MSG_SAVE_PATH_KEY, savePath);
		data.putString(MSG_SAVE_DATE_KEY, date);
		data.putBoolean(MSG_IS_TORRENT_KEY, istorrent);
		
		Message msg = new Message();
		msg.what = REPORT_MSG_DOWNLOAD_FINISHED;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}

	/**
	 * call back pass download progress 
	 * @param torrentId
	 * @param torrentName
	 * @param state
	 * @param totalSize
	 * @param uploaded
	 * @param progress
	 * @param dlrate
	 * @param uprate
	 * @param totalpeers
	 * @param connectedpeers
	 */
	public static void reportDownloadProgress(
			String torrentId,
			String torrentName,
			int state,
			long totalSize,
			long uploaded,
			float progress,
			int dlrate,
			int uprate,
			int totalpeers,
			int connectedpeers
			) {
		// An empty torrentId marks an aggregate report whose rates feed the status bar instead of
		// a single item.
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putString(MSG_TORRENT_NAME_KEY, torrentName);
		data.putInt(MSG_TORRENT_STATE_KEY, state);
		data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, totalSize);
		data.putLong(MSG_TORRENT_UPLOADED_KEY, uploaded);
		data.putFloat(MSG_TORRENT_PROGRESS_KEY, progress);
		data.putInt(MSG_TORRENT_DOWN_RATE_KEY, dlrate);
		data.putInt(MSG_TORRENT_UPLOAD_RATE_KEY, uprate);
		
		data.putInt(MSG_TORRENT_TOTAL_PEERS_KEY, totalpeers);
		data.putInt(MSG_TORRENT_CONNECT_PEERS_KEY, connectedpeers);
		
		Message msg = new Message();
		msg.what = REPORT_MSG_DOWNLOAD_PROGRESS;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * report http download progress
	 */
	public static void reportHttpDownloadProgress(
			String torrentId, //torrent id
			String torrentName,
			long totalSize,
			long downloadedSize,
			int dlrate,
			int state
			) {
		// Carries byte counts instead of a fraction; the handler computes the fraction itself.
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putString(MSG_TORRENT_NAME_KEY, torrentName);
		data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, totalSize);
		data.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, downloadedSize);
		data.putInt(MSG_TORRENT_DOWN_RATE_KEY, dlrate);
		data.putInt(MSG_TORRENT_STATE_KEY, state);

		Message msg = new Message();
		msg.what = REPORT_MSG_HTTP_DOWNLOAD_PROGRESS;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	public static void reportHttpResumable(
			String torrentId, //torrent id
			boolean canResume
			) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putBoolean(MSG_TORRENT_RESUAMBLEKEY, canResume);

		Message msg = new Message();
		msg.what = REPORT_MSG_HTTP_RESUME_CAPABILITY;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	public static void reportHttpDownloadError(
			String torrentId, //torrent id
			String torrentName
			) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putString(MSG_TORRENT_NAME_KEY, torrentName);

		Message msg = new Message();
		msg.what = REPORT_MSG_HTTP_DOWNLOAD_ERROR;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * torrent parsing is done
	 * @param torrentPath
	 * @param fileNameList
	 */
	public static void onParseTorrentReady(
			String torrentPath,
			String itemTitle,
			String itemId,
			String itemDesc,
			String[] fileNameList,
			long[] fileSizeList
			) {
        // Passed to clients unchanged through REPORT_MSG_PARSE_TORRENT_READY.
        Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, itemId);
		data.putString(MSG_TORRENT_NAME_KEY, itemTitle);
		data.putString(MSG_TORRENT_PATH_KEY, torrentPath);
		data.putString(MSG_TORRENT_DESC_KEY, itemDesc);
		data.putStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY, fileNameList);
		data.putLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY, fileSizeList);
		
		Message msg = new Message();
		msg.what = REPORT_MSG_PARSE_TORRENT_READY;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * the progress update of torrent finished
	 */
	public static void onUpdateTorrentProgressFinished() {
        Message msg = new Message();
		msg.what = REPORT_MSG_UPDATE_TORRENT_PGS_FINISHED;
		mThis.mMainHandler.sendMessage(msg);
	}
	
	public static void postMsgManualRemoveRequired(String itemName) {
		// Shows the manual_remove_required toast for the item name on the handler's thread.
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_NAME_KEY, itemName);
		Message msg = new Message();
		msg.what = MSG_MANUALL_REMOVE_REQUIRED;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}

	/**
	 * Lets callers on any thread feed the media scanner, which is only created and used on the
	 * handler's thread.
	 */
	public static void postScanDownloadedMedias(String path) {
		Bundle data = new Bundle();
		data.putString(MSG_SAVE_PATH_KEY, path);
		Message msg = new Message();
		msg.what = MSG_SCAN_MDEDIA_FILE;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * Client pause and resume requests reach _ResumeDownload and _PauseDownload through
	 * mMainHandler.
	 */
	public static void postResumeTorrent(String itemId) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, itemId);
		Message msg = new Message();
		msg.what = MSG_RESUME_TORRENT_REQ;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void postPauseTorrent(String itemId) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, itemId);
		Message msg = new Message();
		msg.what = MSG_PAUSE_TORRENT_REQ;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void postQueueTorrentDownload(
			String torrentPath,
			String torrentId,
			String torrentTitle,
			int[] selectedList,
			String torrentDesc,
			long totalSize,
			long downloadeSize,
			int downloadState,
			boolean canResume
			) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putString(MSG_TORRENT_PATH_KEY, torrentPath);
		data.putString(MSG_TORRENT_NAME_KEY, torrentTitle);
		data.putIntArray(MSG_TORRENT_SELECTED_LIST_KEY, selectedList);
		data.putString(MSG_TORRENT_DESC_KEY, torrentDesc);
		data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, totalSize);
		data.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, downloadeSize);
		data.putInt(MSG_TORRENT_STATE_KEY, downloadState);
		data.putBoolean(MSG_TORRENT_RESUAMBLEKEY, canResume);
		
		Message msg = new Message();
		msg.what = MSG_QUEUE_TORRENT_DOWNLOAD;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * timeout is in milliseconds; 0 handles the message on the next pass of the handler's queue,
	 * which is how CancelDownload and the seeding limit end an item at once.
	 */
	public static void postTorrentSeedingTimeout(String itemId, int timeout) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, itemId);

		Message msg = new Message();
		msg.what = MSG_TORRENT_SEEDING_TIMEOUT;
		msg.setData(data);
		mThis.mMainHandler.sendMessageDelayed(msg, timeout);
	}

    /**
     * Sent by the shutdown thread after it sets SHUTDOWN_FINISHED; the handler drops messages
     * while shutdown is ongoing, so the state must change first.
     */
    public static void postExitProcess() {
        Message msg = new Message();
        msg.what = MSG_COMPLETE_EXIT_PROCESS;
        mThis.mMainHandler.sendMessage(msg);
    }

	public static void postParseTorrent(String torrentPath) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_PATH_KEY, torrentPath);
		Message msg = new Message();
		msg.what = MSG_PARSE_TORRENT_REQ;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	public static void postStartUpdateThread() {
		Message msg = new Message();
		msg.what = MSG_START_UPDATE_THREAD_REQ;
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void postNetworkStatusChange() {
		Message msg = new Message();
		msg.what = MSG_NETWORK_STATUS_CHANGED;
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void postStartNextWaitingTask() {
		Bundle data = new Bundle();
		Message msg = new Message();
		msg.what = MSG_START_NEXT_WAITING_TASK;
		mThis.mMainHandler.sendMessage(msg);
	}

	/**
	 * Created with the service, so it handles messages on the thread that constructed the service,
	 * the main thread for an Android service. Messages fall through to the default handling while
	 * shutdown is ongoing or mThis is null.
	 */
	private final Handler mMainHandler = new Handler() {
	    /** @see android.os.Handler#handleMessage(android.os.Message) */
	    public void handleMessage(Message msg) {
	    	if(mThis!= null && mShutdwonState != SHUTDOWN_ONGOING) {
		        switch (msg.what) {
		        
		        	case MSG_MANUALL_REMOVE_REQUIRED: {
		        		Bundle data = msg.getData();
	    	    		String itemName = data.getString(MSG_TORRENT_NAME_KEY);
	    	    		Toast.makeText(mThis, getString(R.string.manual_remove_required, itemName), Toast.LENGTH_SHORT).show();
		        	}
		        	break;
		        	
		        	case MSG_COMPLETE_EXIT_PROCESS: {
		        		// stopSelf uses the id from the latest onStart; System.exit then ends the
		        		// process regardless of bound clients.
		        		stopSelf(mServiceStartId);
		        		System.exit(0);
		        	}
		        	break;
		        	
		        	case MSG_SCAN_MDEDIA_FILE: {
		        		Bundle data = msg.getData();
		        		String path = data.getString(MSG_SAVE_PATH_KEY);
		        		scanDownloadedMedias(path);
		        	}
		        	break;
		        	
		        	case MSG_QUEUE_TORRENT_DOWNLOAD: {
	                	Bundle data = msg.getData();
	    	    		String torrentId = data.getString(MSG_TORRENT_ID_KEY);
	    	    		String torrentPath = data.getString(MSG_TORRENT_PATH_KEY);
	    	    		String torrentTitle = data.getString(MSG_TORRENT_NAME_KEY);
	    	    		int[] selected = data.getIntArray(MSG_TORRENT_SELECTED_LIST_KEY);
	    	    		
	    	    		String torrentDesc = data.getString(MSG_TORRENT_DESC_KEY);
						long totalSize = data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY);
						long downloadeSize = data.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY);
						int downloadState = data.getInt(MSG_TORRENT_STATE_KEY);
						boolean canResume = data.getBoolean(MSG_TORRENT_RESUAMBLEKEY);
						
	    	    		handleQueueTorrentDownload(
	    	    				torrentPath,
	    	    				torrentId,
	    	    				torrentTitle,
	    	    				selected,
	    	    				torrentDesc,
	    	    				totalSize,
	    	    				downloadeSize,
	    	    				downloadState,
	    	    				canResume
	    	    				);
		        	}
		        	break;
		        	
		        	// Retries the first error item still under the limit, not a particular one, by
		        	// resetting its state to 0 and trying waiting items.
		        	case MSG_SCEDULE_ERROR_DOWNLOAD_RETRY: {
		        		DownloadItem errItem = getFirstErrorDownloadItem();
		        		if(errItem != null) {
		        			errItem.getVideoItem().setState(0);
		        		}
		        		tryStartQueuedWaitingDownload();
		        	}
		        	break;

		        	case MSG_NETWORK_STATUS_CHANGED: {
		        		handleNeworkStatusChanged();
		        	}
		        	break;
		        	
		        	case REPORT_MSG_UPDATE_TORRENT_PGS_FINISHED: {
        	    		// Clears the per-item update flags, tells clients one progress round is
        	    		// complete and refreshes the status bar.
        	    		updateDownloadedProgress2Db();
        	    		
        	    		// notification to update torrent progress bar
        		        try {
        		            int N = mCallbacks.beginBroadcast();
        		            for (int i=0; i<N; i++) {
        		            	mCallbacks.getBroadcastItem(i).onUpdateDownloadProcessFinished();
        		            }
        		            mCallbacks.finishBroadcast();
        		        } catch (RemoteException e) {
        		            mCallbacks.finishBroadcast();
        		            // The RemoteCallbackList will take care of removing the dead object for us.
        		        } catch (IllegalStateException e) {
        		            e.printStackTrace();
        		        }

	    	    		//also update status bar
	    	    		updateStatusBar();
		        	}
		        	break;
		        	
		        	case MSG_START_NEXT_WAITING_TASK: {
	    	    		tryStartQueuedWaitingDownload();
		        	}
		        	break;
		        	
		        	case MSG_TORRENT_SEEDING_TIMEOUT: {
	    	    		Bundle data = msg.getData();
	    	    		String itemId = data.getString(MSG_TORRENT_ID_KEY);
	    	    		ForceFinishedSeedingTorrent(itemId);
		        	}
		        	break;

		        	case MSG_RESUME_TORRENT_REQ: {
	    	    		Bundle data = msg.getData();
	    	    		String itemId = data.getString(MSG_TORRENT_ID_KEY);
	    	    		_ResumeDownload(itemId);
		        	}
		        	break;

		        	case MSG_PAUSE_TORRENT_REQ: {
	    	    		Bundle data = msg.getData();
	    	    		String itemId = data.getString(MSG_TORRENT_ID_KEY);
	    	    		_PauseDownload(itemId);
		        	}
		        	break;

	                // AsyncParseTorrent signals failure with a negative return, and only then does
	                // this case broadcast an empty result. The bundle from postParseTorrent
	                // carries only the path, so the name and size lists read here are null.
	                case MSG_PARSE_TORRENT_REQ: {
	    	    		Bundle data = msg.getData();
	    	    		String torrentPath = data.getString(MSG_TORRENT_PATH_KEY);
	    	    		if(libTorrent.getInstance() != null) {
	    	    			int nRet = libTorrent.getInstance().AsyncParseTorrent(torrentPath);
	    	    			
                            if (nRet < 0) {
                                //report the failed parse with an empty result
                                String itemId = "";
                                String itemTitle = "";
                                String itemDesc = "";
                                String[] fileNameList = data.getStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY);
        						long[] fileSizeList = data.getLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY);
                                
                                //notify
                                try {
                                    int N = mCallbacks.beginBroadcast();
                                    for (int i=0; i<N; i++) {
                                        mCallbacks.getBroadcastItem(i).onParseTorrentReady(
                                                torrentPath,
                                                itemId,
                                                itemTitle,
                                                itemDesc,
                                                fileNameList,
                                                fileSizeList
                                                );
                                    }
                                    mCallbacks.finishBroadcast();
                                } catch (RemoteException e) {
                                    mCallbacks.finishBroadcast();
                                    // The RemoteCallbackList will take care of removing the dead object for us.
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
	    	    		}
	                }
	                break;

                    case MSG_START_UPDATE_THREAD_REQ: {
                        if(libTorrent.getInstance() != null) {
                            libTorrent.getInstance().startUpdateThread();
                        }
                    }
                    break;

                    case REPORT_MSG_HTTP_DOWNLOAD_ERROR: {
	    	    		Bundle data = msg.getData();
	    	    		String itemId = data.getString(MSG_TORRENT_ID_KEY);
	    	    		String itemName = data.getString(MSG_TORRENT_NAME_KEY);
	    	    		
						// State 10 is set and saved only on the first error report, so repeats do
						// not rewrite the row; retry counting in handleDownloadVideoError runs
						// every time.
						VideoItem item = getVideoItemById(itemId);
						if(item != null) {
							if(item.getVideoState() != 10) {
								item.setState(10);
								//update database
								postThreadUpdateDownloaded2Db(item);
							}

							handleDownloadVideoError(itemId);
						
							try {
								int N = mCallbacks.beginBroadcast();
								for (int i=0; i<N; i++) {
									mCallbacks.getBroadcastItem(i).onDownloadError(itemId, itemName, true);
								}
								mCallbacks.finishBroadcast();
							} catch (RemoteException e) {
							    mCallbacks.finishBroadcast();
							    // The RemoteCallbackList will take care of removing the dead object for us.
							} catch (IllegalStateException e) {
							    e.printStackTrace();
							}
						}
	                }
	                break;

                    case REPORT_MSG_HTTP_RESUME_CAPABILITY: {
	    	    		Bundle data = msg.getData();
	    	    		String itemId = data.getString(MSG_TORRENT_ID_KEY);
	    	    		boolean canResume = data.getBoolean(MSG_TORRENT_RESUAMBLEKEY);
	    	    		
	    	    		VideoItem item = getVideoItemById(itemId);
	    	    		// The row is rewritten only when the resume capability actually changes.
	    	    		if(item != null && item.canResumable() != canResume) {
	    	    			item.setCanDownloadResume(canResume);
	    	    			//update database
	    	    			postThreadUpdateDownloaded2Db(item);
	    	    		}
                    }
                    break;
                    
	                case REPORT_MSG_HTTP_DOWNLOAD_PROGRESS: {
	    	    		Bundle data = msg.getData();
	    	    		String itemId = data.getString(MSG_TORRENT_ID_KEY);
	    	    		String itemName = data.getString(MSG_TORRENT_NAME_KEY);
	    	    		long totlaSize = data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY, 0);
	    	    		long downloadedSize = data.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, 0);
	    	    		int dlrate = data.getInt(MSG_TORRENT_DOWN_RATE_KEY, 0);
	    	    		int state = data.getInt(MSG_TORRENT_STATE_KEY, 3);
	    	    		// Example: 300 of 1200 bytes gives 0.25; a size of 0 gives 0.
	    	    		float progress = totlaSize > 0 ? (float)downloadedSize / (float)totlaSize : 0;
	    	    		
	    	    		VideoItem item = getVideoItemById(itemId);
	    	    		if(item != null) {
	    					item.setDownloadedSize(downloadedSize);
	    					item.setVideoSize(totlaSize);
	    					item.setDownloadSpeed(dlrate);
	    				
                            //report the overall rate at most every 2 seconds while libTorrent is not reporting
                            if((libTorrent.getInstance() == null || libTorrent.getInstance().updateProgressRunning() == false) &&
                            		(System.currentTimeMillis() - mLastReportHttpStatusTime) > 2 * 1000) {
                                // mLastReportHttpStatusTime limits the overall rate to one report
                                // per 2000 ms; while libTorrent's updater runs, its aggregate
                                // report, which adds the HTTP rate, drives the status bar instead.
                                mLastReportHttpStatusTime = System.currentTimeMillis();
                                
        		        		mStatusDownRate = getAllHttpDownloadRate();
        		        		mStatusUpRate = 0;
        		    			updateStatusBar();
        		    			
                                //report to main interface
                                try {
                                    int N = mCallbacks.beginBroadcast();
                                    for (int i=0; i<N; i++) {
        		        				//overall download speed only
                                    	mCallbacks.getBroadcastItem(i).onDownloadProcess("", "", 0, 0, 0, 0, mStatusDownRate, 0, -1, -1);
                                    	mCallbacks.getBroadcastItem(i).onUpdateDownloadProcessFinished();
                                    }
                                    mCallbacks.finishBroadcast();
                                } catch (RemoteException e) {
                                    mCallbacks.finishBroadcast();
                                    // The RemoteCallbackList will take care of removing the dead object for us.
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
        			    	}
	    				
	    					// A per-item broadcast happens only when the item flags a database
	    					// update or the state is 12, which clients see as 8; otherwise clients
	    					// get just the throttled overall rate. The round-finished callback is
	    					// added only when libTorrent's updater is not running to send its own.
	    					if(item.needUpdateProgress2Db()
	    						|| state == 12
	    						) {
	    	    				updateDownloadedProgress2Db();
	    		        		int libtorrent_state = 3;
				        		if(state == 12) {
				        			libtorrent_state = 8;
				        		}

				        		// report to main interface
			                	try {
			                    	int N = mCallbacks.beginBroadcast();
			                    	for (int i=0; i<N; i++) {
			                    		mCallbacks.getBroadcastItem(i).onDownloadProcess(itemId, itemName, libtorrent_state, totlaSize, 0, progress, dlrate, 0, -1, -1);
	                                	if(libTorrent.getInstance() == null || libTorrent.getInstance().updateProgressRunning() == false) {
	                                		mCallbacks.getBroadcastItem(i).onUpdateDownloadProcessFinished();
	                                	}
			                    	}
			                    	mCallbacks.finishBroadcast();
			                	} catch (RemoteException e) {
    	                        	mCallbacks.finishBroadcast();
    	                        	// The RemoteCallbackList will take care of removing the dead object for us.
    	                    	} catch (IllegalStateException e) {
    	                        	e.printStackTrace();
    	                    	}
	    					}
	    				}
	                }
	                break;
	                
	                case REPORT_MSG_DOWNLOAD_PROGRESS: {
	    	    		Bundle data = msg.getData();
	    	    		String itemId = data.getString(MSG_TORRENT_ID_KEY);
	    	    		String itemName = data.getString(MSG_TORRENT_NAME_KEY);
	    	    		int state = data.getInt(MSG_TORRENT_STATE_KEY, 0);
	    	    		long totlaSize = data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY, 0);
	    	    		long uploaded = data.getLong(MSG_TORRENT_UPLOADED_KEY, 0);
	    	    		float progress = data.getFloat(MSG_TORRENT_PROGRESS_KEY);
	    	    		int dlrate = data.getInt(MSG_TORRENT_DOWN_RATE_KEY, 0);
	    	    		int uprate = data.getInt(MSG_TORRENT_UPLOAD_RATE_KEY, 0);
	    	    		
	    	    		int totalpeers = data.getInt(MSG_TORRENT_TOTAL_PEERS_KEY, 0);
	    	    		int connectedpeers = data.getInt(MSG_TORRENT_CONNECT_PEERS_KEY, 0);
	    	    		
	    	    		VideoItem item = null;
	    	    		
	    	    		//an empty id carries the total rate reported by libTorrent
	    	    		if(itemId.length() == 0) {
	    	    			// The libTorrent rate is added to the HTTP rate so clients and the
	    	    			// status bar see one total, e.g. 40 from HTTP plus 60 from libTorrent
	    	    			// reports 100.
	    	    			mStatusDownRate = getAllHttpDownloadRate() + dlrate;
	    	    			mStatusUpRate = uprate;
	    	    			dlrate = mStatusDownRate;
	    	    		}
	    	    		else {
	    	    			item = getVideoItemById(itemId);
	    	    		}
	    	    			
	    	    		if(item == null) {
	    	    		}
	    	    		else {
	    					// Downloaded bytes are derived from the fraction: 1000 bytes at 0.25
	    					// gives 250.
	    					item.setDownloadedSize((long) (totlaSize * progress));
	    					item.setVideoSize(totlaSize);
	    	    				
	    					// State mapping before the broadcast: 8 is reported as 0 while the
	    					// item itself is still 0, and 4 becomes 5, which triggers the seeding
	    					// rules below.
	    					if(state == 8 && item.getVideoState() == 0) {
	    						state = 0;
	    					}
	    					if(state == 4) {
	    						state = 5;
	    					}
	    					
	    					// A newly completed torrent seeds only while fewer than
	    					// mPrefMaxSeeding items are in state 16; otherwise a zero-delay
	    					// timeout finishes it at once. Seeding ends after mPrefSeedTimeLimit
	    					// seconds, e.g. 3600 gives 3600000 ms, and a limit of 0 sets no
	    					// timeout. The product is an int, so limits up to 2147483 seconds fit.
	    					if(5 == state &&
	    							item.getVideoState() != 16) {
	    						if(getTotalSeedingItems() >= mPrefMaxSeeding) {
	    							postTorrentSeedingTimeout(itemId, 0);
	            				}
	            				else {
		        					//start seeding
		        					item.setState(16);
		        					
		        					if(mPrefSeedTimeLimit > 0) {
		        						//schedule to seeding time out
		        						postTorrentSeedingTimeout(itemId, mPrefSeedTimeLimit * 1000);
		        					}
	            				}
	    					}
	    	    		}
	    	    		
			        	// report to main interface
		                try {
		                    int N = mCallbacks.beginBroadcast();
		                    for (int i=0; i<N; i++) {
		                    	mCallbacks.getBroadcastItem(i).onDownloadProcess(itemId, itemName, state, totlaSize, uploaded, progress, dlrate, uprate, totalpeers, connectedpeers);
		                    }
		                    mCallbacks.finishBroadcast();
		                } catch (RemoteException e) {
                            mCallbacks.finishBroadcast();
                            // The RemoteCallbackList will take care of removing the dead object for us.
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
	                }
	                break;

	                case REPORT_MSG_DOWNLOAD_ERROR: {
	    	    		Bundle data = msg.getData();
	    	    		String itemId = data.getString(MSG_TORRENT_ID_KEY);
	    	    		String itemName = data.getString(MSG_TORRENT_NAME_KEY);
	    	    		
	    	    		// Retry bookkeeping runs before the broadcast. The name is null because
	    	    		// reportDownloadError sends none, and isHttp stays false when the item is
	    	    		// not found.
	    	    		handleDownloadVideoError(itemId);
	    	    		
	    	    		boolean isHttp = false;
	    	    		VideoItem vItem = getVideoItemById(itemId);
	    	    		if(vItem != null && MyUtils.isHttpURL(vItem.getURL())) {
	    	    			isHttp = true;
	    	    		}

		                try {
		                    int N = mCallbacks.beginBroadcast();
		                    for (int i=0; i<N; i++) {
		                    	mCallbacks.getBroadcastItem(i).onDownloadError(itemId, itemName, isHttp);
		                    }
		                    mCallbacks.finishBroadcast();
		                } catch (RemoteException e) {
                            mCallbacks.finishBroadcast();
                            // The RemoteCallbackList will take care of removing the dead object for us.
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
	                }
	                break;
	                
                    case REPORT_MSG_PARSE_TORRENT_READY: {
	    	    		Bundle data = msg.getData();
	    	    		String torrentPath = data.getString(MSG_TORRENT_PATH_KEY);
	    	    		String itemId = data.getString(MSG_TORRENT_ID_KEY);
	    	    		String itemTitle = data.getString(MSG_TORRENT_NAME_KEY);
	    	    		String itemDesc = data.getString(MSG_TORRENT_DESC_KEY);
	    	    		String[] fileNameList = data.getStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY);
						long[] fileSizeList = data.getLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY);
						
				        try {
				            int N = mCallbacks.beginBroadcast();
				            for (int i=0; i<N; i++) {
				            	mCallbacks.getBroadcastItem(i).onParseTorrentReady(torrentPath, itemId, itemTitle, itemDesc, fileNameList, fileSizeList);
				            }
				            mCallbacks.finishBroadcast();
				        } catch (RemoteException e) {
				            mCallbacks.finishBroadcast();
				            // The RemoteCallbackList will take care of removing the dead object for us.
				        } catch (IllegalStateException e) {
				            e.printStackTrace();
				        }
	                }
	                break;
	                
                    case REPORT_MSG_DOWNLOAD_FINISHED: {
	    	    		Bundle data = msg.getData();
	    	    		String itemId = data.getString(MSG_TORRENT_ID_KEY);
	    	    		String itemName = data.getString(MSG_TORRENT_NAME_KEY);
	    	    		long itemSize = data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY);
	    	    		String savePath = data.getString(MSG_SAVE_PATH_KEY);
	    	    		String saveDate = data.getString(MSG_SAVE_DATE_KEY);
	    	    		boolean isTorrent = data.getBoolean(MSG_IS_TORRENT_KEY);
	    	    		
	    	    		// saveDate is filled before handleDownloadVideoFinished and savePath after
	    	    		// it, because preparetoFinishTorrent may point the item at its largest
	    	    		// file; the item reference stays usable after it leaves the queue.
	    	    		VideoItem item = getVideoItemById(itemId);
	    	    		
	    	    		if(saveDate == null && item != null) {
	    	    			saveDate = item.getSaveDateString();
	    	    		}
	    	    		
	    	    		//start the next task
	    	    		handleDownloadVideoFinished(itemId);
	    	    		
	    				if(savePath == null && item != null) {
	    					savePath = item.getVideoFileSavedTo();
	    				}
	    				
				        try {
				            int N = mCallbacks.beginBroadcast();
				            for (int i=0; i<N; i++) {
				            	// The last argument is the inverse of the torrent flag.
				            	mCallbacks.getBroadcastItem(i).onDownloadFinished(itemId, itemName, itemSize, savePath, saveDate, !isTorrent);
				            }
				            mCallbacks.finishBroadcast();
				        } catch (RemoteException e) {
                            mCallbacks.finishBroadcast();
                            // The RemoteCallbackList will take care of removing the dead object for us.
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

	                }
	                break;

                    default:
                        super.handleMessage(msg);
		        }
    	    }
	    	else {
	    		super.handleMessage(msg);
	    	}
	    }
	};
	
	
	/********************************************************************************/
	final private int SHUTDOWN_NOT_STARTED = 1;
	final private int SHUTDOWN_ONGOING = 2;
	final private int SHUTDOWN_FINISHED = 3;
	/**
	 * Moves only forward: NOT_STARTED until saveAndShutdown, ONGOING while the shutdown thread
	 * works, FINISHED just before the exit message. Handlers and background runnables skip work
	 * during ONGOING, and updateStatusBar only runs in NOT_STARTED.
	 */
	private int mShutdwonState= SHUTDOWN_NOT_STARTED;

	/**
	 * Binder entry points; they run on binder threads and mostly hand work to mMainHandler or a
	 * background thread through the post methods.
	 */
	private IaDownloaderService.Stub myRemoteServiceStub =
        new IaDownloaderService.Stub() {        
		/** {@inheritDoc} */
		@Override
		public void registerCallback(IaDownloaderCbk cb) {
		    // A new client gets the history and the current queue replayed through
		    // postThreadCallbackShowHistory; null callbacks are ignored.
		    if (cb != null) {
                mCallbacks.register(cb);
                //trigger the call back of history
                postThreadCallbackShowHistory();
            }
		}

		/** {@inheritDoc} */
		public void unregisterCallback(IaDownloaderCbk cb) {
		    if (cb != null) {	
		        mCallbacks.unregister(cb);
		    }
        }
		
		public int QueueDownload(String initUrl, String title) throws RemoteException
		{
			return _QueueDownload(initUrl, title);
		}
		
		public void shutdown() throws RemoteException {
		    saveAndShutdown();
		}
		
		public void loadHistory() throws RemoteException {
		    loadDbHistory();
		}
		
		public void reloadPreferences() throws RemoteException {
		    loadPreferences();
		}
		
		public int CancelDownload(String itemId, int bRemoveFiles) throws RemoteException
		{
			// Seeding or finished items cancelled while keeping files are ended through the
			// seeding timeout, so they move to history as finished; any other request goes to
			// _CancelDownload, whose result is returned.
			VideoItem vItem = getVideoItemById(itemId);
			if(vItem != null && (vItem.getVideoState() == 16 ||
					vItem.downloadFinished()) && bRemoveFiles == 0) {
				//finish the seeding item instead of cancelling it
				postTorrentSeedingTimeout(itemId, 0);
			}
			else {
				return _CancelDownload(itemId, bRemoveFiles);
			}
			
			return 0;
        }

		/**
		 * add async parse task to internal queue
		 */
		public int parseTorrent(String torrentPath) throws RemoteException {
			postParseTorrent(torrentPath);
			return 0;
		}
		
		/**
		 * back up the torrent file and queue it for download
		 */
		public int queueTorrentDownload(String torrentPath, String torrentId, String torrentTitle, int[] selectedList) throws RemoteException {
    		// The copy into the data folder blocks, so it runs on a background thread; queuing
    		// then follows through mMainHandler.
    		postThreadBackupTorrent2QueueTorrentDownload(torrentPath, torrentId, torrentTitle, selectedList);
    		return 0;
		}

		public int pauseTorrent(String itemId) throws RemoteException {
			postPauseTorrent(itemId);
			return 0;
		}
		
		public int resumeTorrent(String itemId) throws RemoteException {
			postResumeTorrent(itemId);
			return 0;
		}
	};
	
	/**
	 * Latest start id from onStart, passed to stopSelf before the process exits; -1 until the
	 * service is started.
	 */
	private int mServiceStartId = -1;
	private static final int REPORT_MSG = 1;
	/**
	 * More mMainHandler codes; their values must not collide with the ones declared earlier.
	 */
	public static final int REPORT_MSG_DOWNLOAD_ERROR  = 2;
	public static final int REPORT_MSG_DOWNLOAD_PROGRESS = 3;
	public static final int REPORT_MSG_DOWNLOAD_FINISHED = 4;
	public static final int REPORT_MSG_PARSE_TORRENT_READY = 5;
	public static final int REPORT_MSG_HTTP_DOWNLOAD_PROGRESS = 8;
	public static final int REPORT_MSG_HTTP_DOWNLOAD_ERROR = 9;
	public static final int REPORT_MSG_HTTP_RESUME_CAPABILITY = 10;
	public static final int REPORT_MSG_SHOW_HISTORY = 11;
	public static final int MSG_SCEDULE_ERROR_DOWNLOAD_RETRY = 12;
	public static final int MSG_MANUALL_REMOVE_REQUIRED = 20;
	/**
	 * Time of the last overall HTTP rate report, used to throttle it to one per 2 seconds.
	 */
	private long mLastReportHttpStatusTime = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		// The stub is returned even during shutdown; the toast only warns the client.
		if(mShutdwonState != SHUTDOWN_NOT_STARTED) {
			Toast.makeText(mThis, getString(R.string.shutdown_in_progress), Toast.LENGTH_SHORT).show();
		}
		return myRemoteServiceStub;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind for later clients instead of onBind.
		return true;
	}
	
	@Override
	public void onDestroy() {
		// Unregisters the connectivity receiver from onCreate and gives back the locks and Wi-Fi
		// policy if still held.
		stopMonitoringConnection();
		releaseFullPower();
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		mServiceStartId = startId;
	}
	
	/**
	 * report finished items from history and the items in queue to gui
	 */
	private void callbackShowHistory() {
		// Replays state to clients: history rows in state 4 that are not queued are reported as
		// finished, then each queued item is reported with its current progress. For finished rows
		// a total size of 0 or less is replaced by the downloaded size, and the torrent flag is
		// derived from the URL, so anything not HTTP counts as a torrent. Queued items in state 3
		// or 16 are reported as 3, state 12 as 8, all others as 0.
		if(openDownloadDb()) {
	    	Cursor cur = mdbAdapter.fetchDownloaded();
	    	if(cur != null) {
	    		if(cur.moveToFirst()) {
		    		do {
		    			String itemId = cur.getString(0);
		    			String itemTitle = cur.getString(1);
						String itemDesc = cur.getString(2);
						long totalSize = cur.getLong(3);
						long ownloadedSize = cur.getLong(4);
						String downloadTime = cur.getString(7);
						String savePath = cur.getString(6);
						String itmeUrl = cur.getString(5);
						
						int isTorrent;
						if(MyUtils.isHttpURL(itmeUrl)) {
							isTorrent = 0;
						}
						else {
							isTorrent = 1;
						}
						int downloadState = cur.getInt(9);
						String extra = cur.getString(10);
		    			
		    			VideoItem queueItem = getVideoItemById(itemId);
		    			if(queueItem == null && downloadState == 4) {
	    	            	if(totalSize <= 0) {
	    	            		totalSize = ownloadedSize;
	    	            	}
		    	            reportDownloadFinished(
		    	            		itemId,
		    			    		itemTitle,
		    			    		totalSize,
		    						savePath,
		    						downloadTime,
		    						isTorrent == 1
		    						);
		    			}
		    		} while (cur.moveToNext());
	    		}
	    		cur.close();
	    	}
	    	

	    	// report history of downloading items
	    	for (int i = 0; i < mDownloadQueue.size(); i++) {
	            VideoItem queueItem = mDownloadQueue.get(i).getVideoItem();
	            int status = 0;
	            if(queueItem.getVideoState() == 3
	            		|| queueItem.getVideoState() == 16) {
	            	status = 3;
	            }
	            if(queueItem.getVideoState() == 12) {
	            	status = 8;
	            }
	            
	            float progress = 0;
	            if(queueItem.getVideoSize() > 0) {
	            	progress = (float) ((double) queueItem.getDownloadedSize() / queueItem.getVideoSize());
	            }

	            boolean isHttp = MyUtils.isHttpURL(queueItem.getURL());
	            reportDownloadProgress(queueItem.getHashId(), queueItem.getDisplayTitle(),
	            		status,
	            		queueItem.getVideoSize(), 0,
	            		progress,  0, 0,
	            		isHttp ? -1 : 0, isHttp ? -1 : 0
	            		);
	        }
		}
	}

	
	
	
	/**
	 * load downloaded history, added the unfinished items in queue 
	 */
	private void loadDbHistory() {
		// Queues every unfinished history row again through mMainHandler. The torrent flag is
		// derived from the URL rather than the stored column, and the extra column yields the
		// resume flag and selected files as in preparetoFinishTorrent. States other than 12 and 4
		// are reset to 0, rows in state 4 stay history only, rows with an empty id are skipped,
		// and _QueueDownloadEx rejects ids already queued.
		if(openDownloadDb()) {
	    	Cursor cur = mdbAdapter.fetchDownloaded();
	    	if(cur != null) {
	    		if(cur.moveToFirst()) {
		    		do {
		    			String itemId = cur.getString(0);
		    			String itemTitle = cur.getString(1);
						String itemDesc = cur.getString(2);
						long totalSize = cur.getLong(3);
						long downloadedSize = cur.getLong(4);
						float progress = 0;
						if(totalSize > 0) {
							progress = (float) ((double) downloadedSize / totalSize);
						}
						String savePath = cur.getString(6);
						String itmeUrl = cur.getString(5);
						Date saveDate = new Date();
						
						int isTorrent  = cur.getInt(8);
						if(MyUtils.isTorrentFile(itmeUrl)) {
							isTorrent = 1;
						}
						else {
							isTorrent = 0;
						}
						int downloadState = cur.getInt(9);
						String extra = cur.getString(10);
						boolean canResume = false;
						if(extra != null && extra.contains("CanResume")) {
							canResume = true;
							extra = extra.replace("CanResume", "");
						}
						int[] selectedFiles = null;
						if(isTorrent == 1 && extra != null && extra.length() > 1) {
							//extract selected file indexes
							String[] selected = extra.split(",");
							for(int i=0; i<selected.length; i++) {
							}
							selectedFiles = new int[selected.length];
							for(int i=0; i<selected.length; i++) {
								selectedFiles[i] = new Integer(selected[i]).intValue();
							}
						}
						
						if(downloadState == 12 ||
								downloadState == 4) {
							//keep the state
						}
						else {
							downloadState = 0;
						}

						// queue the unfinished items for download
						if(itemId.length() > 0 && downloadState != 4) {
							postQueueTorrentDownload(itmeUrl, itemId, itemTitle, selectedFiles, "", totalSize, downloadedSize, downloadState, canResume);
						}

					} while (cur.moveToNext());
		    		
		    	}
	    		cur.close();
		   	}
		}
	}
	
	
	/**
	 * Shuts libTorrent down with argument 0 on its own thread, but only while its progress updater
	 * runs; otherwise it is treated as already stopped.
	 */
	private void pauseLibTorrent() {
		if(libTorrent.getInstance() != null) {
			if(!libTorrent.getInstance().updateProgressRunning()) {
				//already shutdown
			}
			else {
				Thread shutdownLibTorrentThread = new Thread() {
			    	public void run() {
			    		if(libTorrent.getInstance() != null) {
			    			libTorrent.getInstance().shutdown(0);
			    		}
			    	}
			    };
			    shutdownLibTorrentThread.start();
			}
		}
	}
	
	/**
	 * Sets ONGOING first so handlers and background runnables stop taking work, removes the
	 * notification, then finishes on a thread: libTorrent shutdown(1) is polled up to 150 times at
	 * 200 ms, 30 seconds in all; running HTTP items are cancelled with files kept; every item is
	 * written synchronously; the queue is cleared, the database closed and power released.
	 * FINISHED is set before postExitProcess so the exit message is not dropped.
	 */
	private void saveAndShutdown() {
		mShutdwonState = SHUTDOWN_ONGOING;
		
		stopForegroundCompat(GETVIDEOSERVICE_NOTIFICATION_PGS_ID);
		
		Thread shutdownThread = new Thread() {
	    	public void run() {
	    		if(libTorrent.getInstance() != null) {
	    			libTorrent.getInstance().shutdown(1);
	    			
	    			//wait up to 30 seconds for libTorrent to shut down
	    			int nWaitTry = 0;
	    			while(libTorrent.getInstance().isShutdownInProgress() && nWaitTry < 30 * 5) {
		    			try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	    				nWaitTry ++;
	    			}
	    		}
	    		
	    		for (int i=0; i<mDownloadQueue.size(); i++){
					DownloadItem ditem = mDownloadQueue.get(i);
					if(ditem.getVideoItem().isTorrent() == false && ditem.isDownloading()) {
						ditem.cancelDownload(0);
					}
					updateDownloaded2Db(ditem.getVideoItem());
				}
				mDownloadQueue.clear();
				
				closeDownloadDb();
				
				//clear notification
				stopForegroundCompat(GETVIDEOSERVICE_NOTIFICATION_PGS_ID);
	    		releaseFullPower();

	    		mShutdwonState = SHUTDOWN_FINISHED;
	    		postExitProcess();
	    	}
		};
	    shutdownThread.start();
	}
	
	
	/**
	 * Copies a torrent file to aDownloaderData/<id>.torrent under the download path and returns
	 * that path, e.g. id 'abc' with '/sd/dl/' gives '/sd/dl/aDownloaderData/abc.torrent'. A failed
	 * folder creation, a file in the folder's place or a failed copy returns the source path so
	 * queuing still proceeds. A source already at the target is not copied, and a source under
	 * aDownloaderTmp is deleted after copying.
	 */
	private String backupTorrent2DataDir(String pathSrc, String torrentId) {
		String dataDir = mPrefDefaultDownloadPath;
		if(dataDir.endsWith("/") == false) {
			dataDir += "/";
		}
		String tempDir = dataDir;
		dataDir += DATA_DIR_NAME;
		tempDir += TEMP_DIR_NAME;
		File file = new File(dataDir);
		
		if(!file.exists()) {
			if(!file.mkdirs()) {
				return pathSrc;
			}
		}
		else if(!file.isDirectory()) {
			return pathSrc;
		}
		
		String target = dataDir;
		if(target.endsWith("/") == false) {
			target += "/";
		}
		target += torrentId;
		target += ".torrent";
		File fileSrc = new File(pathSrc);
		
		if (target.equals(pathSrc) == false) {
			if(MyUtils.copyFile(fileSrc, target)) {
				//if it is from temp folder, then delete it
				if(pathSrc.startsWith(tempDir)) {
					fileSrc.delete();
				}
			}
			else {
				return pathSrc;
			}
		}
		
		return target;
	}
	
	// receives connectivity changes
	aReceiver	mConnectionReceiver = new aReceiver();
	/**
	 * Registers the receiver for connectivity change broadcasts; onCreate calls this and onDestroy
	 * calls the unregister below, so the two must stay paired.
	 */
	private synchronized void startMonitoringConnection() {
		IntentFilter aFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mConnectionReceiver, aFilter);
	}
	private synchronized void stopMonitoringConnection() {
		unregisterReceiver(mConnectionReceiver);
	}
}
