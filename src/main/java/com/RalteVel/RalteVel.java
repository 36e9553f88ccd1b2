/*
 * Main screen of a torrent and HTTP downloader. One ListActivity list switches between four views:
 * online search results, active downloads, finished downloads and a browser of the storage
 * directory. A bound background service does the transfers. User actions and incoming intents
 * become messages on mHandler, which asks the service to parse a torrent and then shows a
 * file-selection dialog whose choices go back to the service as a queued download. The service
 * reports progress, completion, errors and parse results through mIaDwonloaderCbk, which updates
 * the Torrent records held by the downloading and downloaded adapters. The mSelectTorrent* fields
 * carry one pending selection between the handler, the dialogs and saved instance state, and the
 * static mThis lets helpers and background threads reach the activity.
 */
package com.RalteVel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.RalteVel.search.ISearchAdapter;
import com.RalteVel.search.ISearchCallback;
import com.RalteVel.search.SearchException;
import com.RalteVel.search.SearchFactory;
import com.RalteVel.search.SearchResult;
import com.RalteVel.search.SearchSettings;
import com.RalteVel.search.SiteSettings;
import com.RalteVel.util.ApiFeatures;
import com.RalteVel.util.SelectableArrayAdapter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.client.methods.HttpGet;

/**
 * Implements View.OnTouchListener only so that list touches can be routed to the gesture detector;
 * the search callback attaches this listener once results arrive.
 */
public class RalteVel extends ListActivity implements View.OnTouchListener {
	
	// Enumeration for theme colors 
	static public final int THEME_GREEN = 1;
	static public final int THEME_BLACK = 2;
	static public final int THEME_ORANGE = 3;
	
	/**
	 * Shown in the help dialog title and compared with the stored first-run flag, so changing this
	 * string makes the help and history dialogs appear once more on the next start.
	 */
	static private final String CURRENT_VERSION = "1.0.5.0";
	static private final String LOG_NAME = "aDownloader";
	static private final int REPORT_MSG = 1;
	
	// Temp dir for android app 
	static private final String TEMP_DIR_NAME = "aDownloaderTmp";  
	/**
	 * Request code for the settings screen; onActivityResult reloads preferences only for this
	 * code together with RESULT_OK.
	 */
	static private final int REQ_EDIT_PREFERENCE_ITEM = 1;
	/**
	 * The same value is matched as a menu item id in onOptionsItemSelected, where it calls
	 * shutdownApp.
	 */
	static private final int REQ_SHUTDOWN_ITEM = 2;
	
	// Menu item ids
	static private final int 	MENU_SHOW_DOWNLOADED = 3; 
	static private final int 	MENU_SETTINGS_ID = 4; 
	/**
	 * Only the sort, help and about items are added in onCreateOptionsMenu; the show-downloaded
	 * and settings ids are still matched in onOptionsItemSelected.
	 */
	static private final int 	MENU_SORT_TORRENT = 5;
	static private final int 	MENU_HELP = 6;
	static private final int 	MENU_ABOUT = 7;
	
	// Message type sent to UI thread
	public static final int MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG = 8;
	/**
	 * These message codes and the REPORT_MSG_* codes below all go through one switch in mHandler,
	 * and MSG_SAVE_SORT_TYPE_IN_THREAD through the background runnable. Across both groups each
	 * value from 1 to 12 is used exactly once, so a new code must pick an unused number or it will
	 * be handled by the wrong case.
	 */
	public static final int MSG_DOWNLOAD_TORRENT_SUCCEED = 9;
	public static final int MSG_NETWORK_STATUS_CHANGED = 7;
	public static final int MSG_POST_PARSE_TORRENT_REQ = 6;
	public static final int MSG_IP_FILTER_DATA_LOAD_PROGRESS_KEY = 12;
	public static final int MSG_LIST_FILES_FOR_LISTVIEW_FINISHED = 10;
	public static final int MSG_SAVE_SORT_TYPE_IN_THREAD = 11;
	
	// Message type or parameter keys
	public static String   MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";
	/**
	 * Bundle keys: a sender and the handler case that reads the bundle must use the same constant,
	 * as onParseTorrentReady and the REPORT_MSG_PARSE_TORRENT_READY case do.
	 */
	public static String   MSG_TORRENT_ID_KEY = "MSG_TORRENT_ID_KEY";
	public static String   MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";
	public static String   MSG_TORRENT_STATE_KEY = "MSG_TORRENT_STATE_KEY";
	public static String   MSG_TORRENT_TOTAL_SIZE_KEY = "MSG_TORRENT_TOTAL_SIZE_KEY";
	public static String   MSG_TORRENT_UPLOADED_KEY = "MSG_TORRENT_UPLOADED_KEY";
	public static String   MSG_TORRENT_PROGRESS_KEY = "MSG_TORRENT_PROGRESS_KEY";
	public static String   MSG_TORRENT_DOWN_RATE_KEY = "MSG_TORRENT_DOWN_RATE_KEY";
	public static String   MSG_TORRENT_UPLOAD_RATE_KEY = "MSG_TORRENT_UPLOAD_RATE_KEY";
	public static String   MSG_TORRENT_TOTAL_PEERS_KEY = "MSG_TORRENT_TOTAL_PEERS_KEY";
	public static String   MSG_TORRENT_CONNECT_PEERS_KEY = "MSG_TORRENT_CONNECT_PEERS_KEY";
	public static String   MSG_TORRENT_DESC_KEY = "MSG_TORRENT_DESC_KEY";
	public static String   MSG_TORRENT_FILE_NAME_LIST_KEY = "MSG_TORRENT_FILE_NAME_LIST_KEY";
	public static String   MSG_TORRENT_FILE_SIZE_LIST_KEY = "MSG_TORRENT_FILE_SIZE_LIST_KEY";
	public static String   MSG_TORRENT_URL_KEY = "MSG_TORRENT_URL_KEY";
	public static String 	MSG_FILES_DIR_LIST_KEY = "MSG_FILES_DIR_LIST_KEY";
	public static String   MSG_FILES_LIST_KEY = "MSG_FILES_LIST_KEY";
	public static String   MSG_SORT_TYPE_KEY = "MSG_SORT_TYPE_KEY";
	public static String   MSG_PROGRESS_KEY = "MSG_PROGRESS_KEY";
	public static String   MSG_TOTAL_SECTIONS_KEY = "MSG_TOTAL_SECTIONS_KEY";
	
	/**
	 * Set in onCreate. The static post* helpers, MyBackgroundRunnable, dialogs and toasts all
	 * dereference it, so they require an activity to have been created first.
	 */
	private static RalteVel   mThis = null;
	private EditText				mKeyWordsEdit   = null;
    LinearLayout 					mMainlayout 	= null;
    LinearLayout 					mToolbarLayout 	= null;
    
	String activeLabel;
	String failedTorrentUri;
	Map<String, List<Torrent>> labels;
	
	/**
	 * Values parsed from the "pref_use_network_policy" string preference; checkNetwork applies the
	 * wifi rule only for USE_WIFI_ONLY and treats any other value like USE_ALL_NETWORKS.
	 */
	private final int USE_WIFI_ONLY    = 1;
	private final int USE_ALL_NETWORKS = 2;
	private int						mPrefConnectionType = USE_ALL_NETWORKS;
	ConnectivityManager 			mConnectMgr = null;
	/**
	 * A THEME_* value loaded from preferences. Every themed method has one branch per theme and
	 * changes nothing for a value outside the three.
	 */
	public int						mPrefTheme = THEME_GREEN;
	
	/**
	 * Values of mCurrentListView (VIEW_SEARCH is 1 and declared further down). They are stored in
	 * saved instance state, so the numbers must stay the same for a restore to pick the right
	 * view.
	 */
	private final int  VIEW_TORRENT = 2;
	private final int  VIEW_FILE_LIST = 3;
	private final int  VIEW_DOWNLOADED = 4;
	String oldStatusText;
	
	private TextView  					mTitleBar;
	private ImageButton  				mTitleBrowseTorrent;
	private ImageButton  				mTitleShutdown;
	private ImageButton  				mTitleShowDownloading;
	private ImageButton  				mTitleShowDownloaded;
	private ProgressBar 				mTitleProgressbar;
	private ImageButton					mTitleSearch;
	public static final int 			REPORT_MSG_DOWNLOAD_ERROR = 2;
	public static final int 			REPORT_MSG_DOWNLOAD_PROGRESS = 3;
	public static final int 			REPORT_MSG_DOWNLOAD_FINISHED = 4;
	
	public static final int 			REPORT_MSG_PARSE_TORRENT_READY = 5;
	private TextView  					mDaemonStatus;
	private ImageButton  				mTitleSetting;
	private ListView 					mMainListView = null; 
	/**
	 * Which view the shared list shows; refreshes, clicks, callbacks and the status line all
	 * branch on this value.
	 */
	private int 						mCurrentListView = VIEW_TORRENT;
	private final int 					VIEW_SEARCH = 1;
	/**
	 * Overall transfer rates taken from onDownloadProcess calls with an empty item id;
	 * updateDirTip shows them in the downloading view.
	 */
	private int 						mStatusDownRate = 0;
	private int 						mStatusUpRate = 0;
	GestureDetector gestureDetector;
	List<Torrent>[] views = new List[4];
	
	/**
	 * Callback object registered with the service in registerServiceCbk. Each method finds a
	 * torrent by scanning the adapters for a matching unique id, so lookups cost time linear in
	 * the list length.
	 */
	private IaDownloaderCbk mIaDwonloaderCbk = new IaDownloaderCbk.Stub() {

        // Called by the download service
		public void onParseTorrentReady(String torrentPath, String itemId, String itemTitle, String itemDesc, String[] fileNameList, long[] fileSizeList)
				throws RemoteException {
			
			// A parse result without id, title or file names is reported as not being a torrent.
			// The progress count that tryParseTorrent raised is lowered here, because such a
			// result never reaches the handler.
			if(itemId == null || itemId.length() == 0 || itemTitle == null || itemTitle.length() == 0 || fileNameList == null || fileNameList.length == 0){
				setProgressBar(false);
				Toast.makeText(mThis, getString(R.string.not_torrent_format), Toast.LENGTH_SHORT).show();
				return;
			}
			
			for(int i = 0; i < fileNameList.length; i++){
			
			}
			
			// A valid result is packed into a bundle and handed to mHandler, so the selection
			// dialog is opened by the handler on the UI thread; the keys match those read in the
			// REPORT_MSG_PARSE_TORRENT_READY case.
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
			mHandler.sendMessage(msg);
		}
		
        // Called by the download service
		public void onUpdateDownloadProcessFinished() throws RemoteException {
			// onDownloadProcess changes Torrent values without redrawing; this notification after
			// a round of reports is the point where the downloading view and its status line are
			// refreshed.
			if(mCurrentListView == VIEW_TORRENT){
				invalidateListView();
				updateDirTip();
			} 
		}

        // Called by the download service
		public void onDownloadProcess(String itemId, String title, int state, long totalSize, long uploaded, float progress,  
				int dlrate, int uprate, int totalpeers, int connectedpeers) throws RemoteException {
			// An empty item id carries only the overall rates for the status line, not a torrent
			// row.
			if(itemId == null || itemId.length() == 0){
				mStatusDownRate = dlrate;
				mStatusUpRate = uprate;
				return;
			}
			
			if(mTorrentListAdpater != null){
				Torrent tExisted = null;
				for(int i = 0; i < mTorrentListAdpater.getCount(); i++){
					Torrent t = mTorrentListAdpater.getItem(i);
					if(t.getUniqueID().equals(itemId)){
						tExisted = t;
						break;
					}
				}
				String locationDir = "";
				int verifySpeed = -1;
				float available = 0;
				Date dateAdded = new Date();
				
				// Bytes done are derived from the fraction: totalSize 1,000,000 with progress 0.25
				// gives 250,000. The list is re-sorted only under status sorting and only when the
				// mapped status changed, so other sort keys keep the current order until an
				// explicit sort.
				if(tExisted != null){
					TorrentStatus origStatus = tExisted.getStatusCode();
					tExisted.updateValues(TorrentStatus.mapLibTorrentCode(state), dlrate, uprate, 0,
							connectedpeers, connectedpeers, totalpeers, 
							(long)(totalSize * progress), uploaded, totalSize, progress);
					if(mPrefSortSetting == TorrentsSortBy.Status && origStatus != TorrentStatus.mapLibTorrentCode(state)){
						sortTorrents(mTorrentListAdpater);
					}
				}
				else
				{
					// An id not yet listed becomes a new row, so the downloading list is built
					// from the service's reports rather than loaded up front.
					Torrent t = new Torrent(0, itemId, title, 
							TorrentStatus.mapLibTorrentCode(state), locationDir, dlrate, uprate, 
							0, connectedpeers, connectedpeers, totalpeers, verifySpeed, 
							(long)(totalSize * progress), uploaded, totalSize, progress, available, title, dateAdded);
					mTorrentListAdpater.add(t);
					if(mPrefSortSetting == TorrentsSortBy.Status){
						sortTorrents(mTorrentListAdpater);
					}
				}
			}
		}

        // Called by the download service
		public void onDownloadFinished(String itemId, String title,
				long itemSize, String savePath, String saveDate, boolean isHttp) throws RemoteException {
			
			// If not created yet 
			initDownloadedAdapter();
			
			String locationDir = savePath; 
			int verifySpeed = -1;
			float available = 0;
			Date dateAdded = new Date();
			Torrent tExisted = null;

			// Remove it from task list
			if(mTorrentListAdpater != null){
				for(int i = 0; i < mTorrentListAdpater.getCount(); i++){
					Torrent t = mTorrentListAdpater.getItem(i);
					if(t.getUniqueID().equals(itemId)){
						tExisted = t;
						break;
					}
				}
				// A task found in the downloading list is moved: it is removed there, given its
				// save path and date, and appended to the downloaded list unless a row with the
				// same id is already there.
				if(tExisted != null){
					tExisted.setStatusCode(TorrentStatus.mapLibTorrentCode(4));
					mTorrentListAdpater.remove(tExisted);
					
					// Add it into finished list
					if(mDownloadedListAdpater != null){
						boolean existInDownloaded = false;
						for(int i = 0; i < mDownloadedListAdpater.getCount(); i++){
							Torrent t = mDownloadedListAdpater.getItem(i);
							if(t.getUniqueID().equals(itemId)){
								existInDownloaded = true;
								break;
							}
						}
						if(!existInDownloaded){
							tExisted.updateValuesOnFinished(savePath, saveDate);
							mDownloadedListAdpater.add(tExisted);
						}
					}
					if(mCurrentListView == VIEW_TORRENT || mCurrentListView == VIEW_DOWNLOADED){
						invalidateListView();
					}
				}
			}
			
			// If still not found in task list
			if(tExisted == null && mDownloadedListAdpater != null)
			{
				// Check whether it is already in the downloaded list
				for(int i = 0; i < mDownloadedListAdpater.getCount(); i++){
					Torrent t = mDownloadedListAdpater.getItem(i);
					if(t.getUniqueID().equals(itemId)){
						tExisted = t;
						break;
					}
				}
				
				// Found in neither list: a finished record is built from the reported size with
				// progress 1.0, so an itemSize of 5,000 shows 5,000 of 5,000 bytes, then re-sorted
				// under status sorting.
				if(tExisted == null){
					Torrent t = new Torrent(0, itemId, title, 
							TorrentStatus.mapLibTorrentCode(4), locationDir, 0, 0, 
							0, 0, isHttp ? -1 : 0, 0, verifySpeed, 
							itemSize, 0, itemSize, (float)1.0, available, title, dateAdded);
					t.updateValuesOnFinished(savePath, saveDate);
					mDownloadedListAdpater.add(t);
	
					if(mPrefSortSetting == TorrentsSortBy.Status){
						sortTorrents(mDownloadedListAdpater);
					}
					if(mCurrentListView == VIEW_TORRENT || mCurrentListView == VIEW_DOWNLOADED){
						invalidateListView();					
					}
				}else{
					// Already in the downloaded list: only its save path and date are refreshed,
					// without a redraw.
					tExisted.updateValuesOnFinished(savePath, saveDate);					
				}
			}
		}

        // Called by the download service
		public void onDownloadError(String itemId, String title, boolean isHttp) throws RemoteException {
			// Errors only raise the retry counter of a listed downloading task; an error for an id
			// not in that list changes nothing.
			Torrent tExisted = null;
			if(mTorrentListAdpater != null){
				
				for(int i = 0; i < mTorrentListAdpater.getCount(); i++){
					Torrent t = mTorrentListAdpater.getItem(i);
					if(t.getUniqueID().equals(itemId)){
						tExisted = t;
						break;
					}
				}
				
				if(tExisted != null){
					tExisted.incErrorRetry();
				}
				if(mCurrentListView == VIEW_TORRENT){
					invalidateListView();					
				}
			}
		}

        // Called by the download service
		@Override
		public void onLoadIpFilterProgress(int progress, int totalSections)
				throws RemoteException {
			// Loading progress is passed on to mHandler, which creates, updates and closes the
			// progress dialog.
			Bundle data = new Bundle();
			data.putInt(MSG_PROGRESS_KEY, progress);
			data.putInt(MSG_TOTAL_SECTIONS_KEY, totalSections);
			Message msg = new Message();
			msg.what = MSG_IP_FILTER_DATA_LOAD_PROGRESS_KEY; 
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Creates the finished-downloads adapter on first need. Both onDownloadFinished and
	 * setDownloadedView call it, so the adapter exists whichever of the two happens first.
	 */
	private void initDownloadedAdapter() {
		if(mDownloadedListAdpater == null)
		{
			List<Torrent> torrents = new ArrayList<Torrent>();
			mDownloadedListAdpater = new TorrentListAdapter(mThis, torrents); 
		}
	}

	private boolean mLoadingIpFilterData = false;
	/**
	 * Created on the first progress report below 100 and cancelled and cleared at 100 or more, so
	 * one dialog covers a whole load.
	 */
	ProgressDialog mLoadIpFilterDataBusyDlg = null;
	/**
	 * Directory tree of the tree dialog. mCurrentListFiles and mCurrentListSizes hold the rows of
	 * the directory on screen, with adapter row i matching index i of both vectors and a negative
	 * size marking a directory.
	 */
	private TorrentFilesTree mSelectFilesTree = null;
	private Vector<String> mCurrentListFiles = new Vector<String>();
	private Vector<Long> mCurrentListSizes = new Vector<Long>();
	/**
	 * Set during bulk checks (auto, all, none) so the per-row listener skips the summary; each
	 * bulk action recomputes the summary once when it ends.
	 */
	private boolean mTempDisableRefreshSelectTotal = false;
	
	/**
	 * Both adapters are created on first use and kept for the life of the activity; switching
	 * views swaps which adapter the ListView uses.
	 */
	TorrentListAdapter mDownloadedListAdpater = null;
	TorrentListAdapter mTorrentListAdpater = null;
	
	/**
	 * Adapter of the flat selection dialog, kept in a field because its change listener is built
	 * before the adapter exists.
	 */
	private TfileListAdapter mFilesAdapterTmp = null;
	
	/**
	 * Created with the activity on the main thread, so messages posted from download threads,
	 * service callbacks and static helpers are all handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case REPORT_MSG_PARSE_TORRENT_READY:
			{
				// Remove progress anime, once per parse result (arg1 marks a re-post)
				if(msg.arg1 == 0)
					setProgressBar(false);
				
				// Select torrent files
				if(mThis != null && mSelectTorrentPath == null)
				{
					Bundle data = msg.getData();
					String torrentPath = data.getString(MSG_TORRENT_PATH_KEY);
					String itemId = data.getString(MSG_TORRENT_ID_KEY);
					String itemTitle = data.getString(MSG_TORRENT_NAME_KEY);
					String itemDesc = data.getString(MSG_TORRENT_DESC_KEY);
					String[] fileNameList = data.getStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY);
					long[] fileSizeList = data.getLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY);
					
					// This break leaves the whole switch without re-posting, so a result missing
					// an id or file names is dropped.
					if(itemId == null || fileNameList == null || fileNameList.length == 0){
						break;
					}
					// Five files or fewer use the flat dialog and more use the tree dialog: a
					// torrent with 3 files opens the flat list, one with 12 the tree. The removal
					// branch below chooses by the name array, so the size and name arrays are
					// expected to have the same length.
					if(fileSizeList.length <= 5){
						mSelectTorrentPath = torrentPath;
						mSelectTorrentId =  itemId;
						mSelectTorrentTitle =  itemTitle;
						mSelectTorrentDesc =  itemDesc; 
						mSelectTorrentFileList = fileNameList;
						mSelectTorrentSizeList = fileSizeList;
						try{
							// showDialog creates the dialog once per id through onCreateDialog and
							// fills it through onPrepareDialog on every show; a BadTokenException
							// when the window is gone is only logged.
							showDialog(DIALOG_SELECT_TORRENT_FILES_ID);
						}catch(WindowManager.BadTokenException e){
							e.printStackTrace();
						}
					}
					else
					{
						mSelectTorrentPath = torrentPath;
						mSelectTorrentId =  itemId;
						mSelectTorrentTitle =  itemTitle;
						mSelectTorrentDesc =  itemDesc; 
						mSelectTorrentFileList = fileNameList;
						mSelectTorrentSizeList = fileSizeList;
						try{
							showDialog(DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID);
						} catch(WindowManager.BadTokenException e){
							e.printStackTrace();
						}
					}
					break;
				}
				else if(mSelectTorrentFileList != null)
				{
					// A selection is still open: removing its dialog dismisses it, and the dismiss
					// listener clears mSelectTorrentPath, so the re-posted message can show the
					// new result.
					try{
						if(mSelectTorrentFileList.length > 5){
							removeDialog(DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID);
						}else{
							removeDialog(DIALOG_SELECT_TORRENT_FILES_ID);						
						}
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				// Post the same message again until the previous selection is closed
				Message msg1 = new Message();
				msg1.what = REPORT_MSG_PARSE_TORRENT_READY; 
				msg1.arg1 = 1;
				msg1.setData(msg.getData());
				mHandler.sendMessage(msg1);
				break;
			}

			case MSG_POST_PARSE_TORRENT_REQ:
			{
				// A new add request replaces any selection dialog still open; the dismiss listener
				// clears the pending selection.
				if(mSelectTorrentPath != null)
				{
					removeDialog(DIALOG_SELECT_TORRENT_FILES_ID);					
					removeDialog(DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID);
				}
				
				Bundle data = msg.getData();
				String torrentPath = data.getString(MSG_TORRENT_PATH_KEY);
				String torrentUrl = data.getString(MSG_TORRENT_URL_KEY);
				String itemTitle = data.getString(MSG_TORRENT_NAME_KEY);
				
				// Without a bound service the request is posted again through AddTorrentByFile or
				// AddTorrentByUrl, each with a 500 ms delay, so it repeats until
				// onServiceConnected sets mService.
				if(torrentPath != null && torrentPath.length() > 0)
				{
					if(mService != null){
						tryParseTorrent(torrentPath);						
					}else{
						AddTorrentByFile(torrentPath);
					}					
				}
				else if(torrentUrl != null && torrentUrl.length() > 0)
				{
					if(mService != null){
						// A URL without a title uses the URL itself as the name shown in the
						// download dialog.
						if(itemTitle == null){
							itemTitle = torrentUrl;
						}
						showHttpDownloadDlg(torrentUrl, itemTitle);
					}else{
						AddTorrentByUrl(itemTitle, torrentUrl);						
					}
				}
				
				break;
			}
			
			case MSG_DOWNLOAD_TORRENT_SUCCEED:
			{
				// The download thread sends this after both success and failure, so it is what
				// closes the busy dialog.
				removeDialog(DIALOG_DOWNLOAD_TORRENT_BUSY_ID);
				break;
			}
				
				
			case MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG:
			{
				Bundle data = msg.getData();
				String errText = data.getString(MSG_TORRENT_DESC_KEY);
				if(errText != null && errText.length() > 0){					
					Toast.makeText(mThis, getString(R.string.cannot_download_torrent)
							+ ":" + errText, Toast.LENGTH_SHORT).show();						
				}else{
					Toast.makeText(mThis, getString(R.string.cannot_download_torrent), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			
			case MSG_NETWORK_STATUS_CHANGED:
			{
				// When the network no longer fits the policy the downloading rows are cleared;
				// onDownloadProcess adds rows back as reports arrive.
				if(!checkNetwork(false)){
					if(mTorrentListAdpater != null){
						mTorrentListAdpater.clear();
					}
					invalidateListView();
				}
				break;
			}
			
			case MSG_LIST_FILES_FOR_LISTVIEW_FINISHED:
			{
				Bundle data = msg.getData();

				String[] FileNames = data.getStringArray(MSG_FILES_LIST_KEY);
				boolean[] isDirList = data.getBooleanArray(MSG_FILES_DIR_LIST_KEY);
				// A null list means the directory had no entries at all. An existing directory
				// with entries but no matching files gives empty arrays and an empty list instead
				// of this toast.
				if(FileNames == null)
				{
					Toast.makeText(mThis, getString(R.string.no_files), Toast.LENGTH_SHORT).show();
					break;
				}
				showFileListView(FileNames, isDirList);
				break;
			}
			
			case MSG_IP_FILTER_DATA_LOAD_PROGRESS_KEY:
			{
				Bundle data = msg.getData();
				int progress = data.getInt(MSG_PROGRESS_KEY);
				int count = data.getInt(MSG_TOTAL_SECTIONS_KEY);
				// A progress of 100 or more means loading finished; count is the number of
				// sections reported with it, shown in the toast.
				if(progress >= 100){
					if(mLoadIpFilterDataBusyDlg != null){
						mLoadIpFilterDataBusyDlg.cancel();
						mLoadIpFilterDataBusyDlg = null;
					}
					Toast.makeText(mThis, getString(R.string.ip_filtering_loaded, count), Toast.LENGTH_SHORT).show();
				}else{ 
					// The dialog cannot be cancelled by the user and is reused across reports
					// until loading finishes.
					if(mLoadIpFilterDataBusyDlg == null){
						mLoadIpFilterDataBusyDlg = new ProgressDialog(mThis);
						mLoadIpFilterDataBusyDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mLoadIpFilterDataBusyDlg.setMessage(getString(R.string.loading_ip_filter_data));
					    mLoadIpFilterDataBusyDlg.setCancelable(false);
						mLoadIpFilterDataBusyDlg.show();
					}
					mLoadIpFilterDataBusyDlg.setProgress(progress);
				}
				break;
			}
					 
			default: 
				break; 
			}
		}
	}; 
	
	// View list
	private void setThemeListViewBackground(ListView view) {
		// Gives the list view the theme's background. The cache colour hint is set to the same
		// colour so the list does not draw a different colour while scrolling. The black theme
		// uses a transparent background with a black hint.
		if(view != null){ 
			if(mPrefTheme == RalteVel.THEME_GREEN){
				int greenThemeColor = getResources().getColor(R.color.LightGreenBackgroundColor); 
				view.setBackgroundColor(greenThemeColor);
				view.setCacheColorHint(greenThemeColor);
				}
				else if(mPrefTheme == RalteVel.THEME_BLACK){
					view.setBackgroundColor(0);
					view.setCacheColorHint(Color.BLACK);
					}
				else if(mPrefTheme == RalteVel.THEME_ORANGE){
					int orangeThemeColor = getResources().getColor(R.color.OrangeThemeBackgroundColor);
					view.setBackgroundColor(orangeThemeColor);
					view.setCacheColorHint(orangeThemeColor);
					}	
				}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;
        
        // Initialize singleton
        ApiFeatures.getInstance();
  
        // requestWindowFeature must come before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main); 
	
        mConnectMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        
        // Initialize  
        initTitleControls();
        
		// The handlers are set up after initTitleControls has looked up the views. The
		// init*Handler methods skip a listener whose view was not found, except
		// initListViewClickHandler, which uses the list view directly.
		registerForContextMenu(this.getListView());
		this.getListView().setTextFilterEnabled(true);
		
        // Initialize 
        initBrowseTorrentHanlder();
        initSearchHandler();
        initShowDownloadingHanlder();
        initShowDownloadedHanlder();
        initTitleShutdownHandler();
        
		initTitleSettingHandler();
		initListViewClickHandler();		
		initKeyworkEditHandler();
		
		// The gesture detector is fed by onTouchEvent and by list touches; its listener never
		// consumes a fling.
		gestureDetector = new GestureDetector(new MainScreenGestureListener());
		
		// Initialize preferences
		loadPreferences();
		showOnFirstRun(); 
		
		// Handle user or system intents
        handleIntent(getIntent(), savedInstanceState);
    }
    // Restore status of last session
	private void handleIntent(Intent startIntent, Bundle savedInstanceState) { 
		// State saved by onSaveInstanceState is read first, so the view chosen below and any
		// pending file selection come back after recreation; onNewIntent passes null and keeps the
		// current state.
		if(savedInstanceState != null)
		{
			mDownloadTorrentName = savedInstanceState.getString(STATE_DOWNLOADING_TORRENT_NAME);
			mDownloadTorrentUrl = savedInstanceState.getString(STATE_DOWNLOADING_TORRENT_URL);
			mCurrentListView =savedInstanceState.getInt(STATE_CURRENT_VIEW);
			mCurrentSearchResults = savedInstanceState.getParcelableArrayList(STATE_CURRENT_SEARCH_RESULT);

			mSelectTorrentId = savedInstanceState.getString(STATE_SELECT_TORRENT_ID);
			mSelectTorrentPath = savedInstanceState.getString(STATE_SELECT_TORRENT_PATH);
			mSelectTorrentTitle = savedInstanceState.getString(STATE_SELECT_TORRENT_TITLE);
			mSelectTorrentDesc = savedInstanceState.getString(STATE_SELECT_TORRENT_DESC);
			mSelectTorrentFileList = savedInstanceState.getStringArray(STATE_SELECT_TORRENT_FILELIST);
			mSelectTorrentSizeList = savedInstanceState.getLongArray(STATE_SELECT_TORRENT_SIZELIST);
		}
		
		// The current view is set up even without saved state; mCurrentListView starts as
		// VIEW_TORRENT.
		if(mCurrentListView == VIEW_TORRENT){
			setDownloadingView();
		}else if(mCurrentListView == VIEW_SEARCH){
			setSearchListView();
		}else if(mCurrentListView == VIEW_FILE_LIST){
			setFileListView();
		}else if(mCurrentListView == VIEW_DOWNLOADED){
			setDownloadedView();
		}
		
		// Parse Android Intent
		if(startIntent != null){
			if(startIntent == null && startIntent.getAction() != null){
				startIntent.getAction().equals("INTENT_ADD_MULTIPLE");
			}
			
			// A custom action carries several URLs in a string array extra; each is queued through
			// AddTorrentByUrl with an empty title.
			if(startIntent.getAction() != null && 
					startIntent.getAction().equals("INTENT_ADD_MULTIPLE")){
				String[] urls = startIntent.getStringArrayExtra("INTENT_TORRENT_URLS");
				if(urls != null){
					for(String url:urls){
						AddTorrentByUrl("", url);
					}
				}
			}else{
				String sTitle =  startIntent.getStringExtra(Intent.EXTRA_SUBJECT);
				String sUrl =  startIntent.getStringExtra(Intent.EXTRA_TEXT);
				
				String dataString = startIntent.getDataString();
				// Only the exact schemes http, magnet and file are handled; a data URI with any
				// other scheme, https included, adds nothing.
				if (dataString != null) {
					if(startIntent.getData().getScheme().equals(SCHEME_HTTP)){
						String strTitle = Uri.decode(dataString);
						if(strTitle.lastIndexOf("/") < strTitle.length() - 1){
							strTitle = strTitle.substring(strTitle.lastIndexOf("/") + 1);
						}
						AddTorrentByUrl(strTitle, dataString);						
					}
					else if(startIntent.getData().getScheme().equals(SCHEME_MAGNET)){
						AddTorrentByMagnetUrl(dataString);
					}
					else if(startIntent.getData().getScheme().equals(SCHEME_FILE)){
						dataString = Uri.decode(dataString.replace("file://", ""));
						AddTorrentByFile(dataString);						
					}
				}else if(sUrl != null){
					// Shared text is treated as a URL, titled by EXTRA_SUBJECT or, when that is
					// empty, by the same last-segment rule as above.
					if(sTitle == null || sTitle.length() == 0){
			    		sTitle = Uri.decode(sUrl);
			    		if(sTitle.lastIndexOf("/") < sTitle.length() - 1){
			    			sTitle = sTitle.substring(sTitle.lastIndexOf("/") + 1);
			    		}
					}
					AddTorrentByUrl(sTitle, sUrl);
				}
			}
		}
	}
	
	@Override
	public void onNewIntent(Intent newIntent){
		// A new intent carries no saved state, so the current view is only set up again before the
		// intent is parsed.
		handleIntent(newIntent, null);
	}
 
	private void setDownloadedView() {
		initDownloadedAdapter();
		setListAdapter(mDownloadedListAdpater);
		// mCurrentListView is set before updateTabFocus and updateDirTip because both branch on
		// it.
		mCurrentListView = VIEW_DOWNLOADED;
		updateTabFocus();
		updateDirTip();
	}

	/**
	 * Clears the background of the other three buttons and gives the current view's button the
	 * theme's focus drawable; the search button has its own drawables. After a theme change this
	 * call is what replaces the focus background.
	 */
	private void updateTabFocus() {
		ImageButton focusButton = null;
		ImageButton focusSearchButton = null;
		
		if(mCurrentListView == VIEW_SEARCH){
			mTitleShowDownloading.setBackgroundColor(0x00000000);
			mTitleBrowseTorrent.setBackgroundColor(0x00000000);
			mTitleShowDownloaded.setBackgroundColor(0x00000000);
			focusSearchButton = mTitleSearch;
		}

		else if(mCurrentListView == VIEW_TORRENT){
			mTitleBrowseTorrent.setBackgroundColor(0x00000000);
			mTitleSearch.setBackgroundColor(0x00000000);
			mTitleShowDownloaded.setBackgroundColor(0x00000000);
			focusButton = mTitleShowDownloading;
		}
		else if(mCurrentListView == VIEW_FILE_LIST){
			mTitleShowDownloading.setBackgroundColor(0x00000000);
			mTitleSearch.setBackgroundColor(0x00000000);
			mTitleShowDownloaded.setBackgroundColor(0x00000000);
			focusButton = mTitleBrowseTorrent;
		}else if(mCurrentListView == VIEW_DOWNLOADED){
			mTitleShowDownloading.setBackgroundColor(0x00000000);
			mTitleSearch.setBackgroundColor(0x00000000);
			mTitleBrowseTorrent.setBackgroundColor(0x00000000);
			focusButton = mTitleShowDownloaded;
		}
		
		if(focusButton != null){
			if(mPrefTheme == RalteVel.THEME_GREEN){
				focusButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_focus_bg));
			}else if(mPrefTheme == RalteVel.THEME_ORANGE){
				focusButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_focus_bg));
			}else if(mPrefTheme == RalteVel.THEME_BLACK){
				focusButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_focus_bg));
			}
		}else if(focusSearchButton != null){
			if(mPrefTheme == RalteVel.THEME_GREEN){
				focusSearchButton.setBackgroundResource(R.drawable.green_search_bg);
			}else if(mPrefTheme == RalteVel.THEME_ORANGE){
				focusSearchButton.setBackgroundResource(R.drawable.orange_search_bg);
			}else if(mPrefTheme == RalteVel.THEME_BLACK){
				focusSearchButton.setBackgroundResource(R.drawable.black_search_bg);
			}
		}
	}

	private void setDownloadingView() {
		if(mTorrentListAdpater == null){
			List<Torrent> torrents = new ArrayList<Torrent>();
			mTorrentListAdpater = new TorrentListAdapter(mThis, torrents); 
		}
		setListAdapter(mTorrentListAdpater);
		mCurrentListView = VIEW_TORRENT;
		updateTabFocus();
		updateDirTip();
	} 	
	
	/**
	 * Keeps the scroll position across the refresh: with item 7 first visible and its top at -20
	 * px, setSelectionFromTop(7, -20) puts it back in the same place. Only the adapter of the
	 * current view is notified.
	 */
	void invalidateListView() {
		if(mMainListView != null){
			int index = mMainListView.getFirstVisiblePosition();
			View v = mMainListView.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();						
			
			if(mCurrentListView == VIEW_TORRENT && mTorrentListAdpater != null){
				mTorrentListAdpater.notifyDataSetChanged();
				mTorrentListAdpater.notifyDataSetInvalidated();
			}
			else if(mCurrentListView == VIEW_SEARCH && mSearchListAdapter != null){
				mSearchListAdapter.notifyDataSetChanged();
				mSearchListAdapter.notifyDataSetInvalidated();
			}else if(mCurrentListView == VIEW_FILE_LIST && mFileListAdapter != null){
				mFileListAdapter.notifyDataSetChanged();
				mFileListAdapter.notifyDataSetInvalidated();
			}else if(mCurrentListView == VIEW_DOWNLOADED && mDownloadedListAdpater != null){
				mDownloadedListAdpater.notifyDataSetChanged();
				mDownloadedListAdpater.notifyDataSetInvalidated();
			}
			mMainListView.invalidate();
			// Keep the previous scroll position
			mMainListView.setSelectionFromTop( index, top);
	    }
	}

	/**
	 * Sorts the adapter's items by the current key and direction and hands them back through
	 * replace; a null adapter is ignored.
	 */
	private void sortTorrents(TorrentListAdapter torrentListAdpater) {
		if( torrentListAdpater != null){
			List<Torrent> torrents = torrentListAdpater.getAllItems();
			Collections.sort(torrents, new TorrentsComparator(mPrefSortSetting, mPrefSortReversed));
			torrentListAdpater.replace(torrents);
		}
	}

	/**
	 * Deletes a torrent file only when its path lies under <download path>/aDownloaderTmp, where
	 * downloadTorrentEx saves fetched torrents. With path "/sdcard/dl/" the prefix is
	 * "/sdcard/dl/aDownloaderTmp", so files picked from elsewhere are left alone. The deletion
	 * runs on its own thread.
	 */
	private void removeTmpTorrentFile(String torrentPath){
		if(torrentPath == null || torrentPath.length() == 0){
			return;
		}
		 
		String tempDir = mPrefDefaultDownloadPath;
		if(!tempDir.endsWith("/")){
			tempDir += "/";
		}
		tempDir += TEMP_DIR_NAME;
		if(torrentPath.startsWith(tempDir)){
			final String deletePath = torrentPath;
			Thread deleteTrhead = new Thread(){
				public void run(){
					File file = new File(deletePath);
					if(file.exists()){
						file.delete();
					}
				}
			};
			deleteTrhead.start();
		}		
	}
	
	/**
	 * Rebuilds the rows from the tree's current directory, then copies each path's status in the
	 * tree onto the row checkmark; the size vector tells the tree whether a row is a directory.
	 */
	private void refreshtFileList(TfileListAdapter filesAdapter, ListView filesView) {
		List<TfileItem> fileList = getCurrentFileList();
		filesAdapter.replace(fileList);
		int checkStatus;
		String sFile;
		
		for(int i = 0; i < filesAdapter.getCount(); i++){
			sFile = mCurrentListFiles.get(i);
			boolean isFileDir = (mCurrentListSizes.get(i) < 0); 
			checkStatus = mSelectFilesTree.getSelectStatus(sFile, isFileDir);
			// A checked or partly checked status is shown as checked; any other value is shown unchecked.
			if(checkStatus == TorrentFilesTree.CHECK_CHECKED || checkStatus == TorrentFilesTree.CHECK_PARTTIAL_CHECKED){
				filesAdapter.checkItem(filesAdapter.getItem(i), true, false);
			}else{
				filesAdapter.checkItem(filesAdapter.getItem(i), false, false);
			}
		}
		filesView.invalidateViews();
	}
	
	/**
	 * Refills both parallel vectors from the tree before building the items, so row i equals
	 * vector index i; the row listeners depend on that order.
	 */
	private List<TfileItem> getCurrentFileList() {
		mCurrentListFiles.clear();
		mCurrentListSizes.clear();
		mSelectFilesTree.listFiles(mCurrentListFiles, mCurrentListSizes);
		List<TfileItem> fileList = new ArrayList<TfileItem>();
		for(int i = 0; i < mCurrentListFiles.size(); i++){
			TfileItem item = new TfileItem(mCurrentListFiles.get(i), mCurrentListSizes.get(i));
			fileList.add(item);
		}
		return fileList;
	}

	/**
	 * Drops the tree and nulls the vectors. The row listener checks for null, so callbacks
	 * arriving after OK or Cancel do nothing.
	 */
	private void clearSelectTorrentTree() {
		mSelectFilesTree = null;
		if(mCurrentListFiles != null){
			mCurrentListFiles.clear();
			mCurrentListFiles = null;
		}
		if(mCurrentListSizes != null){
			mCurrentListSizes.clear();
			mCurrentListSizes = null;
		}
	}
	
	/**
	 * Writes the summary "(selected/total,selectedSize/totalSize)": with 2 of 5 files checked it
	 * starts "(2/5," followed by the two formatted sizes. Counts and sizes come from the adapter's
	 * checked rows.
	 */
	private void refreshSelectSummary(long sizeTotalFinal, int totalNumberFiles,
			TfileListAdapter filesAdapter, TextView sizeView) {
		long sizeTotal = sizeTotalFinal;
		long selectedSizeTotal = 0;
		int totalNumber = totalNumberFiles;
		int selectedNumber;
		
		List<TfileItem> fileSelected = filesAdapter.getSelected();
		selectedNumber = fileSelected.size();
		for(int i = 0; i < selectedNumber; i++){
			selectedSizeTotal += fileSelected.get(i).getSize();
		}
		sizeView.setText("(" + selectedNumber + "/" + totalNumber + "," + MyUtils.fileSizeToString(selectedSizeTotal) + "/" + 
				MyUtils.fileSizeToString(sizeTotal) + ")");
	}
	
	/**
	 * Same format as refreshSelectSummary, but the counts and sizes come from the selection tree
	 * rather than from the rows on screen.
	 */
	private void refreshSelectSummaryEx(TextView sizeView) {
		long sizeTotal = 0;
		long selectedSizeTotal = 0;
		int totalNumber = 0;
		int selectedNumber;
		selectedSizeTotal = mSelectFilesTree.getSelectedFilesSize();
		sizeTotal = mSelectFilesTree.getTotalFilesSize();
		selectedNumber = mSelectFilesTree.getSelectedNumber();
		totalNumber = mSelectFilesTree.getTotalNumber();
		
		sizeView.setText("(" + selectedNumber + "/" + totalNumber + "," + MyUtils.fileSizeToString(selectedSizeTotal) + "/" + 
				MyUtils.fileSizeToString(sizeTotal) + ")");
	}

	/**
	 * Both selection dialogs share one layout, so this one routine themes either; for a theme
	 * value outside the three the layout keeps its own colours.
	 */
	private void setSelectDlgTheme(Dialog dialog) {
		
		TextView viewNameLabel = (TextView) dialog.findViewById(R.id.select_tfiles_name_label);
		TextView viewName = (TextView) dialog.findViewById(R.id.select_tfiles_name_id);
		TextView viewSizeLabel = (TextView) dialog.findViewById(R.id.select_tfiles_size_label);
		TextView viewSize = (TextView) dialog.findViewById(R.id.select_tfiles_size_id);
		TextView viewCommentLabel = (TextView) dialog.findViewById(R.id.select_tfiles_comment_label);
		TextView viewComment = (TextView) dialog.findViewById(R.id.select_tfiles_comment_id);

		ListView listView = (ListView) dialog.findViewById(R.id.select_tfiles_list_id);
		LinearLayout dlgMainView = (LinearLayout) dialog.findViewById(R.id.select_tfiles_main_view);
		LinearLayout toolbarView = (LinearLayout) dialog.findViewById(R.id.select_tfiles_tool_bar);
		LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.select_tfiles_size_bar);
		ImageButton retunButton = (ImageButton) dialog.findViewById(R.id.upper_folder_id);
		ImageButton allButton = (ImageButton) dialog.findViewById(R.id.select_all_id);
		ImageButton autoButton = (ImageButton) dialog.findViewById(R.id.select_auto_id);
		ImageButton noneButton = (ImageButton) dialog.findViewById(R.id.select_none_id);
		
		setSkinDetailsTextColor(viewNameLabel);
		setSkinTitleTextColor(viewName);
		setSkinDetailsTextColor(viewSizeLabel);
		setSkinTitleTextColor(viewSize);
		setSkinDetailsTextColor(viewSizeLabel);
		setSkinDetailsTextColor(viewCommentLabel);
		setSkinDetailsTextColor(viewComment);
		
		// Set theme colors 
		if(mPrefTheme == THEME_GREEN){
			int greenThemeColor = getResources().getColor(R.color.LightGreenBackgroundColor); 
			listView.setBackgroundColor(greenThemeColor);
			listView.setCacheColorHint(greenThemeColor);
			dlgMainView.setBackgroundColor(greenThemeColor);
			toolbarView.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_toolbar));
			retunButton.setBackgroundResource(R.drawable.green_title_button);
			allButton.setBackgroundResource(R.drawable.green_title_button);
			autoButton.setBackgroundResource(R.drawable.green_title_button);
			noneButton.setBackgroundResource(R.drawable.green_title_button);
		}
		else if(mPrefTheme == THEME_BLACK){
			listView.setBackgroundColor(0);
			listView.setCacheColorHint(Color.BLACK);
			dlgMainView.setBackgroundColor(0);
			toolbarView.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_toolbar));
			retunButton.setBackgroundResource(R.drawable.black_title_button);
			allButton.setBackgroundResource(R.drawable.black_title_button);
			autoButton.setBackgroundResource(R.drawable.black_title_button);
			noneButton.setBackgroundResource(R.drawable.black_title_button);

		}
		else if(mPrefTheme == THEME_ORANGE){
			int orangeThemeColor = getResources().getColor(R.color.OrangeThemeBackgroundColor);
			listView.setBackgroundColor(orangeThemeColor);
			listView.setCacheColorHint(orangeThemeColor);
			dlgMainView.setBackgroundColor(orangeThemeColor);
			toolbarView.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_toolbar));
			retunButton.setBackgroundResource(R.drawable.orange_title_button);
			allButton.setBackgroundResource(R.drawable.orange_title_button);
			autoButton.setBackgroundResource(R.drawable.orange_title_button);
			noneButton.setBackgroundResource(R.drawable.orange_title_button);
		}
	}
	
	/**
	 * Fills the tree dialog used for more than five files. It runs from onPrepareDialog on every
	 * show, so each show builds a new tree, adapter and listeners. The guard returns when no
	 * selection is pending and leaves the dialog as it was.
	 */
	private void prepareSelectTorrentDlgEx(Dialog dialog) {
		if(mThis == null || mSelectTorrentPath == null || mSelectTorrentPath.length() == 0 ||
		   mSelectTorrentId == null || mSelectTorrentId.length() == 0 || mSelectTorrentTitle == null 
		   || mSelectTorrentTitle.length() == 0 || mSelectTorrentFileList == null || mSelectTorrentFileList.length == 0){
			return;
		}
		
		setSelectDlgTheme(dialog);
		
		TextView nameView = (TextView) dialog.findViewById(R.id.select_tfiles_name_id);
		nameView.setText(mSelectTorrentTitle);
		
		final TextView sizeView = (TextView) dialog.findViewById(R.id.select_tfiles_size_id);
		TextView commentView = (TextView) dialog.findViewById(R.id.select_tfiles_comment_id);
		// The guard above does not check mSelectTorrentDesc, so it must be non-null here. Long
		// text is cut: 200 characters become the first 128 plus "...", 131 in all.
		if(mSelectTorrentDesc.length() > 128){
			mSelectTorrentDesc = mSelectTorrentDesc.substring(0, 128) + "...";
		}
		commentView.setText(mSelectTorrentDesc);

		// Create selection tree
		mSelectFilesTree = new TorrentFilesTree(mSelectTorrentFileList, mSelectTorrentSizeList);
		mCurrentListFiles = new Vector<String>();
		mCurrentListSizes = new Vector<Long>();
		// The initial selection applies the preference extension filter before any rows are built.
		mSelectFilesTree.initAutoSelectFiles(mPrefSelectFilter);
		
		long sizeTotalTmp = 0;
		for(int i = 0; i < mSelectTorrentSizeList.length; i++){
			sizeTotalTmp += mSelectTorrentSizeList[i];
		}
		List<TfileItem> fileList = getCurrentFileList();
		
		// Any dismissal, by OK, Cancel or removeDialog, clears the pending selection; the
		// parse-ready handler waits for this before showing the next one.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mSelectTorrentPath = null;
				mSelectTorrentId =  null;
				mSelectTorrentTitle =  null;
				mSelectTorrentDesc =  null;
				mSelectTorrentFileList = null;
				mSelectTorrentSizeList = null;   
			}
		});

		// Mirrors a row's check change into the tree by looking up the row's path and directory
		// flag in the parallel vectors at the same position.
		SelectableArrayAdapter.OnSelectedChangedListenerEx listener = new SelectableArrayAdapter.OnSelectedChangedListenerEx() {
			
			@Override
			public void onSelectedResultsChangedEx(int pos, boolean isChecked) { 
				if(mCurrentListFiles == null || mSelectFilesTree == null){
					return;
				}

				String sFile = mCurrentListFiles.get(pos);
				boolean isDir = (mCurrentListSizes.get(pos) < 0);
				// Checked maps to CHECK_CHECKED and unchecked to CHECK_UNCHECKED. isDir tells the tree whether
				// sFile names a directory.
				mSelectFilesTree.selectFile(sFile, isChecked ? TorrentFilesTree.CHECK_CHECKED : TorrentFilesTree.CHECK_UNCHECKED, isDir);
		
				// During bulk changes the summary is skipped here and recomputed once when the
				// bulk action ends.
				if(!mTempDisableRefreshSelectTotal){
					refreshSelectSummaryEx(sizeView);
				}
			}
		};
		
		final TfileListAdapter filesAdapter = new TfileListAdapter(mThis, fileList, listener); 
		final ListView filesView = (ListView) dialog.findViewById(R.id.select_tfiles_list_id);		
		filesView.setAdapter(filesAdapter);
		refreshtFileList(filesAdapter, filesView);
		refreshSelectSummaryEx(sizeView);
		filesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parentView, View childView, int pos, long id) { 
				// Only directory rows react to a tap, by entering the directory and rebuilding the
				// rows; a tap on a file does nothing here.
				String clickFile = mCurrentListFiles.get(pos);
				boolean isDir = (mSelectFilesTree.isDirectory(clickFile));
				if(isDir){
					mSelectFilesTree.enterDirectroy(clickFile);
					refreshtFileList(filesAdapter, filesView); 
				}
			}
		});
			
		ImageButton buttonBack = (ImageButton) dialog.findViewById(R.id.upper_folder_id);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// upperDir reports whether it moved, and the list is rebuilt only when it did.
				boolean back2Upper = mSelectFilesTree.upperDir();
				if(back2Upper){
					refreshtFileList(filesAdapter, filesView);
				}
			}
		});
		
		ImageButton buttonAuto = (ImageButton) dialog.findViewById(R.id.select_auto_id);
		buttonAuto.setOnClickListener(new View.OnClickListener() {
			// Recomputes the default selection for the rows on screen: directories keep their
			// status in the tree, and files are checked unless their extension is in the filter.
			public void onClick(View v) {
				int checkStatus;
				mTempDisableRefreshSelectTotal = true;
				String sFile;
				
				for(int i = 0; i < filesAdapter.getCount(); i++){
					sFile = mCurrentListFiles.get(i);
					boolean isDir = (mCurrentListSizes.get(i) < 0);
					
					// First check selected
					checkStatus = TorrentFilesTree.CHECK_CHECKED;
					if(isDir){
						checkStatus = mSelectFilesTree.getSelectStatus(sFile, isDir);
					}
					else 
					{
						// An empty filter leaves every file checked.
						if(mPrefSelectFilter.length() > 0)
						{
							String name = sFile;
							int nIdex = name.lastIndexOf(".");
							if(nIdex >= 0 && nIdex < name.length() - 1){
								String ext = name.substring(nIdex + 1, name.length());
								// The extension is matched against the comma-separated filter.
								// With "htm,html,txt", "txt" and "htm" match, "tm" does not.
								// A match leaves the file unselected (CHECK_UNCHECKED).
								// Names with no dot or a trailing dot stay selected.
								if(("," + mPrefSelectFilter + ",").contains("," + ext + ",")){
									checkStatus = TorrentFilesTree.CHECK_UNCHECKED;
								}
							}
						}
					}
					// Check UI
					if(checkStatus == TorrentFilesTree.CHECK_CHECKED || checkStatus == TorrentFilesTree.CHECK_PARTTIAL_CHECKED){
						if(isDir){
							filesAdapter.checkItem(filesAdapter.getItem(i), true, false);
						}else{
							filesAdapter.checkItem(filesAdapter.getItem(i), true, true);
						}
					}else{
						if(isDir){
							filesAdapter.checkItem(filesAdapter.getItem(i), false, false);
						}else{
							filesAdapter.checkItem(filesAdapter.getItem(i), false, true);
						}
					}
				}
				filesView.invalidateViews();
				mTempDisableRefreshSelectTotal = false;
				refreshSelectSummaryEx(sizeView);
			}
		});
		
		ImageButton buttonAll = (ImageButton) dialog.findViewById(R.id.select_all_id);
		buttonAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTempDisableRefreshSelectTotal = true;
				for(int i = 0; i < filesAdapter.getCount(); i++){
					filesAdapter.itemChecked(filesAdapter.getItem(i), true);
				}
				filesView.invalidateViews();
				mTempDisableRefreshSelectTotal = false;
				refreshSelectSummaryEx(sizeView);
			}
		});
			
		ImageButton buttonNone = (ImageButton) dialog.findViewById(R.id.select_none_id);
		buttonNone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTempDisableRefreshSelectTotal = true;
				for(int i = 0; i < filesAdapter.getCount(); i++){
					filesAdapter.itemChecked(filesAdapter.getItem(i), false);
				}
				filesView.invalidateViews();
				mTempDisableRefreshSelectTotal = false;
				refreshSelectSummaryEx(sizeView);
			}
		});
		
        Button buttonOk = (Button) dialog.findViewById(R.id.select_tfiles_download_id);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	// Checks the pending selection again, because the dismiss listener nulls it; a tap
            	// arriving after dismissal does nothing.
            	if(mSelectFilesTree == null || mSelectTorrentPath == null || mSelectTorrentPath.length() == 0 ||
            	   mSelectTorrentId == null || mSelectTorrentId.length() == 0 || mSelectTorrentTitle == null 
            	   || mSelectTorrentTitle.length() == 0 || mSelectTorrentFileList == null || mSelectTorrentFileList.length == 0){
            		return;
            	}
            	
        		// Statuses are indexed in the original file order, the same order as
        		// mSelectTorrentSizeList, which both loops below rely on.
        		int[] selectStatusList = mSelectFilesTree.getSelectStatusList();
            	
    			long nTotalSize = 0;
    			// 4 * 1024 * 1024 is 4,194,304 as an int, and multiplying by 1024L widens it to
    			// long, giving 4,294,967,296 bytes without int overflow.
    			long ANDROID_MAX_SUPPORT_FILE_SIZE = 4 * 1024 * 1024 * 1024L;
    			int nTotalSelected = 0;
    			for(int i = 0; i < mSelectTorrentSizeList.length; i++){
    				// Only CHECK_CHECKED counts as selected for download. A single selected file above
    				// the limit aborts the whole request.
    				if(selectStatusList[i] == TorrentFilesTree.CHECK_CHECKED){
    					if(mSelectTorrentSizeList[i] > ANDROID_MAX_SUPPORT_FILE_SIZE){
    						Toast.makeText(mThis, getString(R.string.file_size_too_large), Toast.LENGTH_SHORT).show();								
    						return;											    				
    					}
    					nTotalSize += mSelectTorrentSizeList[i];
    					nTotalSelected++;
    				}
    			}
    			
    			if(nTotalSelected == 0){						
    				Toast.makeText(mThis, getString(R.string.select_at_least_one_file), Toast.LENGTH_SHORT).show();
    	    		  return;
    	    	  }

    			// A positive free space smaller than the total aborts, for example 3 GB selected
    			// with 2 GB free. A negative value means the check failed and only warns. Exactly
    			// 0 passes both tests.
    			long freeSpace = MyUtils.getFreeSpace(mPrefDefaultDownloadPath);
				if(freeSpace > 0 &&  nTotalSize > freeSpace){
					Toast.makeText(mThis, getString(R.string.total_size_exceed_free_space), Toast.LENGTH_SHORT).show();
					return;
				}
				if(freeSpace < 0){
					Toast.makeText(mThis, getString(R.string.free_space_check_failed), Toast.LENGTH_SHORT).show();
				}
    			
    			// Collects the original indexes of fully checked files: statuses checked,
    			// unchecked, checked give {0, 2}.
    			int[] selectedIndex = new int[nTotalSelected];
    			int cnt = 0;
    			for(int i = 0; i < mSelectTorrentSizeList.length; i++){
    				if(selectStatusList[i] == TorrentFilesTree.CHECK_CHECKED){
    					selectedIndex[cnt++] = i;
    				}
    			}
					
    			// The tree is dropped and the dialog closed even when the network check fails or
    			// no service is bound, so in those cases nothing is queued.
    			if(checkNetwork(true)){					
    				if(mService != null){
    					try {
							mService.queueTorrentDownload(mSelectTorrentPath, mSelectTorrentId, mSelectTorrentTitle, selectedIndex);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
    				}
    			}
    			clearSelectTorrentTree();
        		removeDialog(DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID);						    				
            }
        });
        
        Button buttonCancel = (Button) dialog.findViewById(R.id.select_tfiles_cancel_id);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The temp torrent path is read before removeDialog, because the dismissal it
            	// causes nulls mSelectTorrentPath.
            	clearSelectTorrentTree();
            	removeTmpTorrentFile(mSelectTorrentPath);
        		removeDialog(DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID);						    				
            }
        });
        
	}
	
	/**
	 * Flat-list form of the auto rule, matching each row's title, which is the file's last path
	 * part. With filter "txt,nfo", "readme.txt" is unchecked and "movie.mkv" checked; a name with
	 * no dot or a trailing dot stays checked.
	 */
	private void autoCheckedList(TfileListAdapter filesAdapter, ListView filesView) {
		for(int i = 0; i < filesAdapter.getCount(); i++){
			TfileItem item = filesAdapter.getItem(i);

			// First check selected
			boolean shouldChecked = true;
			if(mPrefSelectFilter.length() > 0)
			{
				String name = item.getTitle();
				int nIdex = name.lastIndexOf(".");
				if(nIdex >= 0 && nIdex < name.length() - 1){
					String ext = name.substring(nIdex + 1, name.length());
					if(("," + mPrefSelectFilter + ",").contains("," + ext + ",")){
						shouldChecked = false;
					}
				}
			}
			filesAdapter.itemChecked(item, shouldChecked);
		}
		filesView.invalidateViews();
	}

	/**
	 * Returns null when no selection is pending. The same inflated layout backs both dialog ids,
	 * and all content is filled later in onPrepareDialog.
	 */
	private Dialog createSelectTorrentDlg() {
		if(mThis == null || mSelectTorrentPath == null || mSelectTorrentPath.length() == 0 ||
		   mSelectTorrentId == null || mSelectTorrentId.length() == 0 || mSelectTorrentTitle == null 
		   || mSelectTorrentTitle.length() == 0 || mSelectTorrentFileList == null || mSelectTorrentFileList.length == 0){
			return null;
		}

		Dialog dialog = new Dialog(mThis);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View inputView = inflater.inflate(R.layout.select_torrent_files_dlg, null);
	    dialog.setContentView(inputView);
	    return dialog;
	}
	
	/**
	 * Fills the flat dialog for up to five files with one row per file in the original order, so a
	 * row position equals the file index sent to the service.
	 */
	private void prepareSelectTorrentDlg(Dialog dialog) {
		if(mThis == null || mSelectTorrentPath == null || mSelectTorrentPath.length() == 0 ||
		   mSelectTorrentId == null || mSelectTorrentId.length() == 0 || mSelectTorrentTitle == null 
		   || mSelectTorrentTitle.length() == 0 || mSelectTorrentFileList == null || mSelectTorrentFileList.length == 0){
			return;
		}
		
		mFilesAdapterTmp = null;
		setSelectDlgTheme(dialog);
		
		TextView nameView = (TextView) dialog.findViewById(R.id.select_tfiles_name_id);
		nameView.setText(mSelectTorrentTitle);
		
		long sizeTotal = 0;
		for(int i = 0; i < mSelectTorrentFileList.length; i++){
			sizeTotal += mSelectTorrentSizeList[i];
		}
		final long sizeTotalFinal = sizeTotal;
		final int totalNumberFiles = mSelectTorrentSizeList.length;
		final TextView sizeView = (TextView) dialog.findViewById(R.id.select_tfiles_size_id);
		// Shows only the total until refreshSelectSummary below replaces it with the full summary.
		sizeView.setText("(" + MyUtils.fileSizeToString(sizeTotal) + ")");
		
		TextView commentView = (TextView) dialog.findViewById(R.id.select_tfiles_comment_id);
		if(mSelectTorrentDesc.length() > 128){
			mSelectTorrentDesc = mSelectTorrentDesc.substring(0, 128) + "...";
		}
		commentView.setText(mSelectTorrentDesc);
						
		List<TfileItem> fileList = new ArrayList<TfileItem>();
		for(int i = 0; i < mSelectTorrentFileList.length; i++){
			// Rows show only the last path part: "dir/sub/a.mkv" becomes "a.mkv", while a name
			// ending in "/" is kept whole.
			String name = mSelectTorrentFileList[i];
			
			// Get name last part
			if(name.contains("/") && name.lastIndexOf("/") < name.length() - 1){
				name = name.substring(name.lastIndexOf("/") + 1, name.length());
			}

			TfileItem item = new TfileItem(name, mSelectTorrentSizeList[i]);
			fileList.add(item);
		}
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mSelectTorrentPath = null;
				mSelectTorrentId =  null;
				mSelectTorrentTitle =  null;
				mSelectTorrentDesc =  null;
				mSelectTorrentFileList = null;
				mSelectTorrentSizeList = null;   
			}
		});

		SelectableArrayAdapter.OnSelectedChangedListenerEx listener = new SelectableArrayAdapter.OnSelectedChangedListenerEx() {
			
			@Override
			public void onSelectedResultsChangedEx(int pos, boolean isChecked) { 
				if(!mTempDisableRefreshSelectTotal || mFilesAdapterTmp != null){
					refreshSelectSummary(sizeTotalFinal, totalNumberFiles, mFilesAdapterTmp, sizeView);
				}
			}
		};
		
		final TfileListAdapter filesAdapter = new TfileListAdapter(mThis, fileList, listener); 
		// Stored before the rows are checked, so the listener built above can reach the adapter
		// during autoCheckedList.
		mFilesAdapterTmp = filesAdapter;
		
		final ListView filesView = (ListView) dialog.findViewById(R.id.select_tfiles_list_id);		
		filesView.setAdapter(filesAdapter);

		autoCheckedList(filesAdapter, filesView);
		refreshSelectSummary(sizeTotalFinal, totalNumberFiles, filesAdapter, sizeView);
		
		ImageButton buttonBack = (ImageButton) dialog.findViewById(R.id.upper_folder_id);
		// The flat list has no directories to leave, so the up button is hidden.
		buttonBack.setVisibility(View.GONE);
		
		ImageButton buttonAuto = (ImageButton) dialog.findViewById(R.id.select_auto_id);
		buttonAuto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTempDisableRefreshSelectTotal = true;
				autoCheckedList(filesAdapter, filesView);
				mTempDisableRefreshSelectTotal = false;
				refreshSelectSummary(sizeTotalFinal, totalNumberFiles, filesAdapter, sizeView);
			}
		});
		
		ImageButton buttonAll = (ImageButton) dialog.findViewById(R.id.select_all_id);
		buttonAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTempDisableRefreshSelectTotal = true;
				for(int i = 0; i < filesAdapter.getCount(); i++){
					filesAdapter.itemChecked(filesAdapter.getItem(i), true);
				}
				filesView.invalidateViews();
				mTempDisableRefreshSelectTotal = false;
				refreshSelectSummary(sizeTotalFinal, totalNumberFiles, filesAdapter, sizeView);
			}
		});
			
		ImageButton buttonNone = (ImageButton) dialog.findViewById(R.id.select_none_id);
		buttonNone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTempDisableRefreshSelectTotal = true;
				for(int i = 0; i < filesAdapter.getCount(); i++){
					filesAdapter.itemChecked(filesAdapter.getItem(i), false);
				}
				filesView.invalidateViews();
				mTempDisableRefreshSelectTotal = false;
				refreshSelectSummary(sizeTotalFinal, totalNumberFiles, filesAdapter, sizeView);
			}
		});
		
        Button buttonOk = (Button) dialog.findViewById(R.id.select_tfiles_download_id);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	if(mSelectTorrentPath == null || mSelectTorrentPath.length() == 0 ||
                	   mSelectTorrentId == null || mSelectTorrentId.length() == 0 || mSelectTorrentTitle == null 
                	   || mSelectTorrentTitle.length() == 0 || mSelectTorrentFileList == null || mSelectTorrentFileList.length == 0){
                		return;
                }
				// The selected items come from the checked rows. One item over 4 GiB aborts the
				// request, and the free-space rules match those of the tree dialog.
				List<TfileItem> fileSelected = filesAdapter.getSelected();
				if(fileSelected.size() == 0){						
					Toast.makeText(mThis, getString(R.string.select_at_least_one_file), Toast.LENGTH_SHORT).show();
    	    		  return;
    	    	  }else{
    	    		  long nTotalSize = 0;
    	    		  long ANDROID_MAX_SUPPORT_FILE_SIZE = 4 * 1024 * 1024 * 1024L;
    	    		  for(int i = 0; i < fileSelected.size(); i++){
    	    			  if(fileSelected.get(i).getSize() > ANDROID_MAX_SUPPORT_FILE_SIZE){
    	    				Toast.makeText(mThis, getString(R.string.file_size_too_large), Toast.LENGTH_SHORT).show();								
    	    				return;
    	    			  }
    					nTotalSize += fileSelected.get(i).getSize();
    	    		  }
    	    		  
    	    		  long freeSpace = MyUtils.getFreeSpace(mPrefDefaultDownloadPath); 
	    	    	  if(freeSpace > 0 && nTotalSize > freeSpace){
	    	    		  Toast.makeText(mThis, getString(R.string.total_size_exceed_free_space), Toast.LENGTH_SHORT).show();
	    	    		  return;
	    	    	  }
	    	    	  if(freeSpace < 0){
	    	    		  Toast.makeText(mThis, getString(R.string.free_space_check_failed), Toast.LENGTH_SHORT).show();
	    	    	  }
	    	    	  
	    	    	  // Row positions are the file indexes, so rows 1 and 3 checked give {1, 3}.
	    	    	  int[] selectedIndex = new int[fileSelected.size()];
	    	    	  int cnt = 0;
	    			  for(int i = 0; i < filesAdapter.getCount(); i++){
	    				if(filesAdapter.isItemChecked(filesAdapter.getItem(i))){
	    					selectedIndex[cnt++] = i;
	    				}
	    			  }
	    					
	    			  if(checkNetwork(true)){					
	    				if(mService != null){
	    					try {
								mService.queueTorrentDownload(mSelectTorrentPath, mSelectTorrentId, mSelectTorrentTitle, selectedIndex);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
	    				}	
	    			}
	    			mFilesAdapterTmp = null;
	        		removeDialog(DIALOG_SELECT_TORRENT_FILES_ID);
    	    	  }
            }
        });
        
        Button buttonCancel = (Button) dialog.findViewById(R.id.select_tfiles_cancel_id);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// mFilesAdapterTmp is cleared so its listener stops refreshing, and the temp path
            	// is read before removeDialog's dismissal clears it.
            	mFilesAdapterTmp = null;
            	removeTmpTorrentFile(mSelectTorrentPath);
        		removeDialog(DIALOG_SELECT_TORRENT_FILES_ID);
            }
        });
        
	}

	/**
	 * Each tab handler first hides the search box and the keyboard so they do not stay open over
	 * another view.
	 */
	private void initShowDownloadingHanlder() {
		if(mTitleShowDownloading != null){
			mTitleShowDownloading.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(mKeyWordsEdit.isShown()){
						showSoftKeyboard(false);
						mKeyWordsEdit.setVisibility(View.GONE);
					}
					setDownloadingView();
				}
			});
		}
	}
	
	private void initShowDownloadedHanlder() {
		if(mTitleShowDownloaded != null){
			mTitleShowDownloaded.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(mKeyWordsEdit.isShown()){
						showSoftKeyboard(false);
						mKeyWordsEdit.setVisibility(View.GONE);
					}
					setDownloadedView();
				}
			});
		}
	}
	
	/**
	 * Needs a focused view: handleSearchClick requests focus on the search box before showing the
	 * keyboard. With nothing focused the call does nothing.
	 */
	private void showSoftKeyboard(boolean bShow){
		// Check if no view has focus:
		View focusView = this.getCurrentFocus();
	    if (focusView != null) {
	        InputMethodManager inputManager = (InputMethodManager)
	                      getSystemService(Context.INPUT_METHOD_SERVICE);
	        if(bShow){
	        	inputManager.showSoftInput(focusView, 0);
	        }
	        else
	        {
	        	inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        }
	    }
	}
	
	/**
	 * Returns true only when the active network fits the policy. Wifi-only accepts a Wi-Fi network
	 * even when it is not yet connected; any other policy needs a connected network of any type.
	 * showTip controls the toasts, except the not-connected Wi-Fi notice, which shows either way.
	 */
	private boolean checkNetwork(boolean showTip) {
		boolean result = false;
		if(mConnectMgr == null){
			if(showTip){
				Toast.makeText(mThis, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			}
		}
    	else
    	{
    		NetworkInfo netInfo = mConnectMgr.getActiveNetworkInfo();
    		if(netInfo == null){
    			if(showTip){
    				Toast.makeText(mThis, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
    			}
    		}
    		else
    		{
				int netType = netInfo.getType();
				int netSubtype = netInfo.getSubtype();
		       	if(mPrefConnectionType == USE_WIFI_ONLY){
		       		if(netType != ConnectivityManager.TYPE_WIFI){
		       			result = false;
						if(showTip){
							Toast.makeText(mThis, getString(R.string.wifi_not_connected), Toast.LENGTH_SHORT).show();
						}
		       		}
		    		else{
			    		if(!netInfo.isConnected()){
							Toast.makeText(mThis, getString(R.string.wifi_not_connected), Toast.LENGTH_SHORT).show();
						}
						// Try to download even when not connected yet
						result = true;	
					}
		       	}
		    	else
		    	{
		    		if(netInfo.isConnected()){
		    			result = true;	
					}
		    		else
		    		{
						if(showTip){
							Toast.makeText(mThis, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
						}
		    		}
		    	}
    		}
    	}
		
		return result;
	}

	/**
	 * The shutdown button asks for confirmation first; only the positive button reaches
	 * shutdownApp.
	 */
	private void initTitleShutdownHandler() {
		if(mTitleShutdown != null){
			mTitleShutdown.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// Confirm to shutdown
					AlertDialog.Builder confirmDlg = new AlertDialog.Builder(mThis); 
					confirmDlg.setIcon(R.drawable.icon_shutdown);
					confirmDlg.setTitle(getString(R.string.shutdown));
					confirmDlg.setMessage(R.string.confirm_shutdown);
					confirmDlg.setPositiveButton(R.string.shutdown, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					        shutdownApp();
					    }
					});
					confirmDlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					       dialog.cancel();
					    }
					});
					confirmDlg.show();
				}
			});
		}
	}

	/**
	 * Returns the most recently created instance, or null before the first onCreate.
	 */
	public static RalteVel getInstance(){
		return mThis;
	}
	
	/**
	 * Opened with startActivityForResult so that onActivityResult can reload preferences when the
	 * settings screen returns RESULT_OK.
	 */
	private void initTitleSettingHandler() {
		if(mTitleSetting != null){ 
			mTitleSetting.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
		            Intent settingIntent = new Intent();
		            settingIntent.setClass(mThis, SettingsActivity.class);
		            startActivityForResult(settingIntent, REQ_EDIT_PREFERENCE_ITEM);
				}
			});
		}
	}
	
	/**
	 * The IME Done and Search actions and a hardware Enter key press all run the same step as the
	 * search button.
	 */
	private void initKeyworkEditHandler() {
		if(mKeyWordsEdit != null){
			mKeyWordsEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			mKeyWordsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        boolean handled = false;
			        if (actionId == EditorInfo.IME_ACTION_SEARCH
			        		|| actionId == EditorInfo.IME_ACTION_DONE
			        		|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) {
			            handleSearchClick();
						handled = true;
			        }
			        return handled;
				}
			});
		}
	}

	/**
	 * Works in two steps. The first press switches to the search view and opens the keyword box
	 * with the keyboard. A press while the box is shown runs the search if the network check
	 * passes and the trimmed text is not empty. The box is closed in every case of the second
	 * step.
	 */
	private void handleSearchClick() {
		setSearchListView();
		if(!mKeyWordsEdit.isShown()){
			mKeyWordsEdit.setVisibility(View.VISIBLE);
			mKeyWordsEdit.requestFocus();
			showSoftKeyboard(true);
		}
		else
		{
			if(!checkNetwork(true)){
				showSoftKeyboard(false);
				mKeyWordsEdit.setVisibility(View.GONE);
			}
			else
			{
				String keyWords = mKeyWordsEdit.getText().toString().trim();
				if(keyWords == null || keyWords == "" || keyWords.length() == 0 ){ 
					showSoftKeyboard(false);
					mKeyWordsEdit.setVisibility(View.GONE);
				}
				else
				{
					// The keywords are kept so updateDirTip can show them in the status line of
					// the search view.
					DoSearch(keyWords);
					mLastSearchKeyWords = keyWords;
					updateDirTip();
					showSoftKeyboard(false);
					mKeyWordsEdit.setVisibility(View.GONE);								
				}
			}
		}
	}

	// Listen to user click online search button
	private void initSearchHandler() {
		// The disclaimer must be accepted once. Acceptance is stored under
		// "pref_accept_disclaimer_key" and the same click is then carried out; Cancel leaves
		// everything unchanged.
		if(mTitleSearch != null){
			mTitleSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// Check for disclaimer accept preference
					SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					if(!myPrefs.getBoolean("pref_accept_disclaimer_key", false)){
						
						// Disclaimer accept alert
						AlertDialog.Builder alert = new AlertDialog.Builder(mThis); 
						alert.setTitle(getString(R.string.disclaimer));
						alert.setMessage(getString(R.string.disclaim_liability));
						alert.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() 
						{
		           					public void onClick(DialogInterface dialog, int whichButton) {
		           						SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		           						SharedPreferences.Editor editor = myPrefs.edit();
		           						editor.putBoolean("pref_accept_disclaimer_key",true);
		           						editor.commit();
		           						handleSearchClick();
								}
		        		  });
						
						alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
						{
		           					public void onClick(DialogInterface dialog, int whichButton) {
		           						//Do nothing
								}
		        		  });
						   alert.show();
						   
					}
					else
					{
						handleSearchClick();
					}
				}
			});
		}		
	}
	@Override
	protected void onResume() {
		// Binding on every resume lets a service lost through onServiceDisconnected be bound
		// again; bind2DownloadService does nothing while mService is set.
		super.onResume();
		bind2DownloadService();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// The callback is unregistered and the service unbound before super.onDestroy, so the
		// service stops calling into this activity.
		unbindDownloadService();
	    super.onDestroy();
	}
	
	/**
	 * Reads versionName from the package manager and returns "?" when the package is not found.
	 */
	public static String getVersionNumber(Context context) {
        String version = "?";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_NAME, "Package name not found to retrieve version number", e);
        }
        return version;
    }
	
	
	/**
	 * Bundle keys shared by onSaveInstanceState and the restore in handleIntent.
	 */
	private String STATE_DOWNLOADING_TORRENT_NAME = "STATE_DOWNLOADING_TORRENT_NAME";
	private String STATE_DOWNLOADING_TORRENT_URL = "STATE_DOWNLOADING_TORRENT_URL";
	private String STATE_CURRENT_VIEW = "STATE_CURRENT_VIEW";
	private String STATE_CURRENT_SEARCH_RESULT = "STATE_CURRENT_SEARCH_RESULT";
	private String STATE_SELECT_TORRENT_ID = "STATE_SELECT_TORRENT_ID";
	private String STATE_SELECT_TORRENT_PATH = "STATE_SELECT_TORRENT_PATH";
	private String STATE_SELECT_TORRENT_TITLE = "STATE_SELECT_TORRENT_TITLE";
	private String STATE_SELECT_TORRENT_DESC = "STATE_SELECT_TORRENT_DESC";
	private String STATE_SELECT_TORRENT_FILELIST = "STATE_SELECT_TORRENT_FILELIST";
	private String STATE_SELECT_TORRENT_SIZELIST = "STATE_SELECT_TORRENT_SIZELIST";

	/**
	 * Search rows are saved from the adapter when it exists, skipping null items; otherwise
	 * results still waiting to be shown are passed on. A pending file selection is saved in full
	 * only when its id is set, so handleIntent can restore it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(STATE_DOWNLOADING_TORRENT_NAME, mDownloadTorrentName);
		outState.putString(STATE_DOWNLOADING_TORRENT_URL, mDownloadTorrentUrl);
		outState.putInt(STATE_CURRENT_VIEW, mCurrentListView);
		
		if(mSearchListAdapter != null){
			ArrayList<SearchResult> resultList = new ArrayList<SearchResult>();
			int nTotal = mSearchListAdapter.getCount(); 
			for(int i = 0; i < nTotal; i++){
				SearchResult result = mSearchListAdapter.getItem(i);
				if(result != null){
					resultList.add(result);
				}
			}
			outState.putParcelableArrayList(STATE_CURRENT_SEARCH_RESULT, resultList);			
		}
		else if(mCurrentSearchResults != null){
			outState.putParcelableArrayList(STATE_CURRENT_SEARCH_RESULT, mCurrentSearchResults);
		}
		
		if(mSelectTorrentId != null){
			outState.putString(STATE_SELECT_TORRENT_ID, mSelectTorrentId);
			outState.putString(STATE_SELECT_TORRENT_PATH, mSelectTorrentPath);
			outState.putString(STATE_SELECT_TORRENT_TITLE, mSelectTorrentTitle);
			outState.putString(STATE_SELECT_TORRENT_DESC, mSelectTorrentDesc);
			outState.putStringArray(STATE_SELECT_TORRENT_FILELIST, mSelectTorrentFileList);
			outState.putLongArray(STATE_SELECT_TORRENT_SIZELIST, mSelectTorrentSizeList);
		}
	}

	private class torrentFiles{
		private String[] mFileList;
		private String mCurrentDir;
		
		torrentFiles(String[] files){
			mFileList = files;
		}
		
		public void enterDir(String dir) {
			mCurrentDir += dir;
		}
		
		public String[] listFiles(){
			return null;
		}
		
	}
	
	/**
	 * Static runnable that reaches the activity through mThis and returns when there is none; it
	 * writes the sort preferences off the UI thread.
	 */
	private static class MyBackgroundRunnable implements Runnable {
		Message mMsg = null;
		
		public MyBackgroundRunnable(Message msg){
			mMsg = msg;
		}
		
		public void run() {
			
			if(mThis == null){
				return;
			}
			
		    switch(mMsg.what){

		    case MSG_SAVE_SORT_TYPE_IN_THREAD:
		    {
		    	Bundle data = mMsg.getData();
		    	int sortType = data.getInt(MSG_SORT_TYPE_KEY);
		    	mThis.saveSortPreferences();
		    	break;
		    }
		    }
		  }
	}
	/**
	 * Stores the sort key code and the direction that loadPreferences reads back.
	 */
	private void saveSortPreferences() {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mThis);
    	SharedPreferences.Editor editor = sharedPref.edit();
    	editor.putInt("pref_sort_type_key", mPrefSortSetting.getCode());
    	editor.commit();

    	editor.putBoolean("pref_sort_reversed_key", mPrefSortReversed);
    	editor.commit();
	}
	
	/**
	 * Default download directory, which loadPreferences makes end with "/"; download, temp and
	 * status-line paths are built from it.
	 */
	private String 			mPrefDefaultDownloadPath = "";

	// User preferences
    TorrentsSortBy 			mPrefSortSetting = TorrentsSortBy.Status;
    /**
     * Comma-separated extensions that the auto selection leaves unchecked.
     */
    private String 			mPrefSelectFilter = "";
    boolean 				mPrefSortReversed = true;

	/**
	 * Reads all settings and applies them. An empty download path is replaced by MyUtils' default
	 * and written back, so later reads find it. Numeric settings are stored as strings and parsed
	 * with Integer: the defaults "2" give USE_ALL_NETWORKS and THEME_BLACK, and a non-numeric
	 * value would throw NumberFormatException.
	 */
	private void loadPreferences() {
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	mPrefDefaultDownloadPath = sharedPref.getString("pref_default_download_path_key", "");
    	if(mPrefDefaultDownloadPath.length() == 0){
    		mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
    		SharedPreferences.Editor editor = sharedPref.edit();
	    	editor.putString("pref_default_download_path_key", mPrefDefaultDownloadPath);
	    	editor.commit();
    	}
    	if(! mPrefDefaultDownloadPath.endsWith("/")){
    		mPrefDefaultDownloadPath += "/";
    	}
    	
    	mPrefSelectFilter = sharedPref.getString("pref_select_filter_key", "htm,html,mht,url,txt,doc,jpg,png,bmp,nfo,db");
    	// Code 2 is the sort default when none is saved; TorrentsSortBy.getStatus maps the stored
    	// code to a sort key.
    	mPrefSortSetting = TorrentsSortBy.getStatus(sharedPref.getInt("pref_sort_type_key", 2));
    	mPrefSortReversed = sharedPref.getBoolean("pref_sort_reversed_key", true);
    	mPrefConnectionType = new Integer(sharedPref.getString("pref_use_network_policy", "2"));
    	mPrefTheme = new Integer(sharedPref.getString("pref_ui_theme_key", "2"));
    	mPrefSearchEngine = sharedPref.getString("pref_search_engine_key", "site_btjunkie");

        // The site is rebuilt only when the engine key changed. Its display name is the entry at
        // the key's index in the two parallel resource arrays; an unknown key takes entry 0's name
        // but keeps the stored key.
        if(mDefaultSite == null || !mDefaultSite.getKey().equals(mPrefSearchEngine)){
        	String[] prefValues = getResources().getStringArray(R.array.pref_search_engine_values);
        	String[] prefEntries = getResources().getStringArray(R.array.pref_search_engine_entries);
        	int i;
        	for(i = 0; i < prefValues.length; i++){
        		if(prefValues[i].equals(mPrefSearchEngine)){
        			break;
        		}
        	}
        	if(i >= prefValues.length){
        		i = 0;
        	}
  	        mDefaultSite = new SiteSettings(mPrefSearchEngine, prefEntries[i]);
        }

		// setTheme touches the title views and the list, so this method must run after
		// initTitleControls.
		setTheme();
		
		// A bound service is told to re-read its preferences; while unbound, only the activity
		// side is updated here.
		if(mService != null){
			try {
				mService.reloadPreferences();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    }

	public void setSkinTitleTextColor(TextView view){
        if(view != null){
	        if(mPrefTheme == RalteVel.THEME_GREEN){
	        	view.setTextColor(getResources().getColor(R.color.GreenThemeTitleTextColor));
	        }
	        else if(mPrefTheme == RalteVel.THEME_BLACK){
	        	view.setTextColor(getResources().getColor(R.color.BlackThemeTitleTextColor));
			}
			else if(mPrefTheme == RalteVel.THEME_ORANGE){
	        	view.setTextColor(getResources().getColor(R.color.OrangeThemeTitleTextColor));
			}
        }        
   }
   public void setSkinDetailsTextColor(TextView view){
        if(view != null){
	        if(mPrefTheme == RalteVel.THEME_GREEN){
	        	view.setTextColor(getResources().getColor(R.color.GreenThemeDetailsTextColor));
	        }
			else if(mPrefTheme == RalteVel.THEME_BLACK){
	        	view.setTextColor(getResources().getColor(R.color.BlackThemeDetailsTextColor));
			}
			else if(mPrefTheme == RalteVel.THEME_ORANGE){
	        	view.setTextColor(getResources().getColor(R.color.OrangeThemeDetailsTextColor));
			}
        }      
   }
	/**
	 * Applies the theme to the title bar buttons, status line, list and layout backgrounds, then
	 * refreshes tab focus and the list so the current view picks up the new colours.
	 */
	private void setTheme() {
       // Set theme colors 
        if(mPrefTheme == RalteVel.THEME_GREEN){
        	mTitleBar.setTextColor(Color.BLACK);
        	mTitleShutdown.setBackgroundResource(R.drawable.green_title_button);
        	mTitleSetting.setBackgroundResource(R.drawable.green_title_button);
        	mDaemonStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_statusar));
        	mDaemonStatus.setTextColor(getResources().getColor(R.color.WhiteTitleTextColor));
        	int greenThemeColor = getResources().getColor(R.color.LightGreenBackgroundColor); 
        	mMainListView.setBackgroundColor(greenThemeColor);
        	mMainListView.setCacheColorHint(greenThemeColor);
        	mMainlayout.setBackgroundColor(greenThemeColor);
        	mToolbarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_toolbar));
        }
		else if(mPrefTheme == RalteVel.THEME_BLACK){
        	mTitleBar.setTextColor(Color.WHITE);
			mTitleShutdown.setBackgroundResource(R.drawable.black_title_button);
        	mTitleSetting.setBackgroundResource(R.drawable.black_title_button);
        	mDaemonStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_statusbar));
        	mDaemonStatus.setTextColor(getResources().getColor(R.color.WhiteTitleTextColor));
        	mMainListView.setBackgroundColor(0);
        	mMainListView.setCacheColorHint(Color.BLACK);
        	mMainlayout.setBackgroundColor(0);
        	mToolbarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_toolbar));
        }
		else if(mPrefTheme == THEME_ORANGE){
        	mTitleBar.setTextColor(Color.BLACK);
			mTitleShutdown.setBackgroundResource(R.drawable.orange_title_button);
        	mTitleSetting.setBackgroundResource(R.drawable.orange_title_button);
        	mDaemonStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_statusar));
        	mDaemonStatus.setTextColor(getResources().getColor(R.color.WhiteTitleTextColor));
        	int orangeThemeColor = getResources().getColor(R.color.OrangeThemeBackgroundColor);
        	mMainListView.setBackgroundColor(orangeThemeColor);
        	mMainListView.setCacheColorHint(orangeThemeColor);
        	mMainlayout.setBackgroundColor(orangeThemeColor);
        	mToolbarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_toolbar));
        }		
		updateTabFocus();
		invalidateListView();
	}
	
	/**
	 * Asks the service to stop, unbinds and finishes. onDestroy then unbinds again, and the
	 * IllegalArgumentException this raises is caught in unbindDownloadService.
	 */
	public void shutdownApp() {
		if(mService != null)
			try {
				mService.shutdown();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		unbindDownloadService();
        finish();
	}
	
	/**
	 * Offers ten entries: 0 to 4 are the five keys ascending and 5 to 9 the same keys reversed, so
	 * an entry is the key's index plus 5 when reversed; Status reversed is 6. A key matching none
	 * of the five preselects entry 4.
	 */
	public void SelectSortType(){
		
		String[] string = new String[10];
		string[0] = getString(R.string.sort_by_alpha);
		string[1] = getString(R.string.sort_by_status);
		string[2] = getString(R.string.sort_by_speed);
		string[3] = getString(R.string.sort_by_progress);
		string[4] = getString(R.string.sort_by_size);
		string[5] = getString(R.string.sort_by_alpha) + getString(R.string.reverse_sort);
		string[6] = getString(R.string.sort_by_status) + getString(R.string.reverse_sort);
		string[7] = getString(R.string.sort_by_speed) + getString(R.string.reverse_sort);
		string[8] = getString(R.string.sort_by_progress) + getString(R.string.reverse_sort);
		string[9] = getString(R.string.sort_by_size) + getString(R.string.reverse_sort);
		
		AlertDialog.Builder selDlg = new AlertDialog.Builder(this); 
		selDlg.setIcon(R.drawable.smal_logo);
		selDlg.setTitle(getString(R.string.sort_torrents));
		int defaultSelect = 4;
		if(!mPrefSortReversed){
			if(mPrefSortSetting == TorrentsSortBy.Alphanumeric){
				defaultSelect = 0;
			}
			else if(mPrefSortSetting == TorrentsSortBy.Status){
				defaultSelect = 1;
			}
			else if(mPrefSortSetting == TorrentsSortBy.DownloadSpeed){
				defaultSelect = 2;
			}
			else if(mPrefSortSetting == TorrentsSortBy.PartDone){
				defaultSelect = 3;
			}
			else if(mPrefSortSetting == TorrentsSortBy.TotalSize){
				defaultSelect = 4;
			}
		}else{
			if(mPrefSortSetting == TorrentsSortBy.Alphanumeric){
				defaultSelect = 5;
			}
			else if(mPrefSortSetting == TorrentsSortBy.Status){
				defaultSelect = 6;
			}
			else if(mPrefSortSetting == TorrentsSortBy.DownloadSpeed){
				defaultSelect = 7;
			}
			else if(mPrefSortSetting == TorrentsSortBy.PartDone){
				defaultSelect = 8;
			}
			else if(mPrefSortSetting == TorrentsSortBy.TotalSize){
				defaultSelect = 9;
			}
		}
		selDlg.setSingleChoiceItems(string, defaultSelect, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
    			TorrentsSortBy oldSortType = mPrefSortSetting;
    			boolean isReversed = mPrefSortReversed;
    			
			    if(whichButton == 0){
			    	mPrefSortSetting = TorrentsSortBy.Alphanumeric;
			    	mPrefSortReversed = false;
			    }
			    else if(whichButton == 1){
			    	mPrefSortSetting = TorrentsSortBy.Status;
			    	mPrefSortReversed = false;
			    }
			    else if(whichButton == 2){
			    	mPrefSortSetting = TorrentsSortBy.DownloadSpeed;
			    	mPrefSortReversed = false;
			    }
			    else if(whichButton == 3){
			    	mPrefSortSetting = TorrentsSortBy.PartDone;
			    	mPrefSortReversed = false;
			    }
			    else if(whichButton == 4){
			    	mPrefSortSetting = TorrentsSortBy.TotalSize;
			    	mPrefSortReversed = false;
			    }
			    else if(whichButton == 5){
			    	mPrefSortSetting = TorrentsSortBy.Alphanumeric;
			    	mPrefSortReversed = true;
			    }
  			    else if(whichButton == 6){
			    	mPrefSortSetting = TorrentsSortBy.Status;
			    	mPrefSortReversed = true;
			    }
  			    else if(whichButton == 7){
			    	mPrefSortSetting = TorrentsSortBy.DownloadSpeed;
			    	mPrefSortReversed = true;
			    }
  			    else if(whichButton == 8){
			    	mPrefSortSetting = TorrentsSortBy.PartDone;
			    	mPrefSortReversed = true;
			    }
  			    else if(whichButton == 9){
			    	mPrefSortSetting = TorrentsSortBy.TotalSize;
			    	mPrefSortReversed = true;
			    }
			    
			    // Only the list on screen is re-sorted here.
			    if(mCurrentListView == VIEW_TORRENT){
			    	sortTorrents(mTorrentListAdpater);
			    } else if(mCurrentListView == VIEW_DOWNLOADED){
			    	sortTorrents(mDownloadedListAdpater);
			    }
			    
			    invalidateListView();
            	// Preferences are written on a background thread, and only when the key or the
            	// direction changed.
            	if(oldSortType != mPrefSortSetting || isReversed != mPrefSortReversed){
            		postThreadSaveSortType(0);
            	}
            	
			    dialog.dismiss();
		    }
		});
		
		selDlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        dialog.dismiss();
		    }
		});  
		
		selDlg.show();    	
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * The help text is HTML; LinkMovementMethod makes its links clickable inside the dialog.
	 */
	private void showHelp() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.help) + " - " + getString(R.string.app_name) + " " + CURRENT_VERSION);
		
		TextView message = new TextView(this);
		message.setText(Html.fromHtml(getString(R.string.help_details_html)));
		message.setMovementMethod(LinkMovementMethod.getInstance());
		alert.setView(message);

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
		return;
	}

	private void showLibtorrentAbout() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.about_liobtorrent));
		alert.setMessage(getString(R.string.libtorrent_copying));
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}
	
	/**
	 * Adds the sort, help and about items with icons; the ids are matched in
	 * onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		
		MenuItem sortItem = menu.add(0, MENU_SORT_TORRENT, 0, getString(R.string.sort_torrents));
		MenuItem helpItem = menu.add(0, MENU_HELP, 0, getString(R.string.help));
		MenuItem aboutItem = menu.add(0, MENU_ABOUT, 0, getString(R.string.about_liobtorrent));

		sortItem.setIcon(R.drawable.sort_torrents);
		helpItem.setIcon(R.drawable.help);
		aboutItem.setIcon(R.drawable.about);
		return result;
	}
	
    /**
     * The about case shows its dialog but falls through to return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case MENU_SHOW_DOWNLOADED:
            	setDownloadedView();
            	invalidateListView();
            	return true;
		case MENU_SETTINGS_ID:
            {
	            Intent settingIntent = new Intent();
	            settingIntent.setClass(this, SettingsActivity.class);
	            startActivityForResult(settingIntent, REQ_EDIT_PREFERENCE_ITEM);
	            return true;
            }
		case REQ_SHUTDOWN_ITEM:
			shutdownApp();
			return true;
		case MENU_SORT_TORRENT:
			SelectSortType();
			return true;
		case MENU_HELP:
			showHelp();
			return true;
		case MENU_ABOUT:
			showLibtorrentAbout();    
		}
    	return false;
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    
	    return super.onContextItemSelected(item);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    return super.onMenuItemSelected(featureId, item);
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		return ;
    }
	
	// 0 - Downloading torrent from URL 
	static final int DIALOG_DOWNLOAD_TORRENT_BUSY_ID = 0;
	/**
	 * Both selection dialog ids share one layout; the id chooses the prepare method that fills it,
	 * so a dialog must be removed with the same id it was shown with.
	 */
	static final int DIALOG_SELECT_TORRENT_FILES_ID = 1;
	static final int DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID = 2;
	private ProgressDialog mDownloadTorrentBusyDlg = null; 
	
    /**
     * The busy dialog cannot be cancelled and is stored in a field so onPrepareDialog can set its
     * message; the selection ids return null when no selection is pending.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch(id) { 
			case DIALOG_DOWNLOAD_TORRENT_BUSY_ID:
				mDownloadTorrentBusyDlg = new ProgressDialog(mThis);
			    mDownloadTorrentBusyDlg.setCancelable(false);
		        dialog = mDownloadTorrentBusyDlg;
		        break;
		        
			case DIALOG_SELECT_TORRENT_FILES_ID:
			{	
				dialog = createSelectTorrentDlg();
				break;
			}
				
			case DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID:
			{	
				dialog = createSelectTorrentDlg();
				break;
			}
			
        	default:
                dialog = super.onCreateDialog(id);
                break;  
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, so the busy text and the selection content reflect the fields at
     * the moment of showing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        	
		case DIALOG_DOWNLOAD_TORRENT_BUSY_ID:
			mDownloadTorrentBusyDlg.setMessage(getString(R.string.downloading_torrent) + "\n" + mDownloadTorrentName);
			break;
			
        case DIALOG_SELECT_TORRENT_FILES_ID:
            prepareSelectTorrentDlg(dialog);
			break;
			
		case DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID:
            prepareSelectTorrentDlgEx(dialog);
			break;
			
    	default:
    		break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) { 
        // Only the settings request is handled, and only a RESULT_OK return reloads preferences.
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
	        case REQ_EDIT_PREFERENCE_ITEM:
		        {
		        	if(resultCode == Activity.RESULT_OK){
		        		loadPreferences();
		        	}
		        	break;
		        }
        }
    	
    }
	
	/**
	 * Queues the add as MSG_POST_PARSE_TORRENT_REQ after 500 ms; the handler repeats the same
	 * delay until the service is bound.
	 */
	private void AddTorrentByUrl(String title, String url) {

		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_URL_KEY, url);
		data.putString(MSG_TORRENT_NAME_KEY, title);
		Message msg = new Message();
		msg.what = MSG_POST_PARSE_TORRENT_REQ; 
		msg.setData(data);

		mHandler.sendMessageDelayed(msg, 500);
	}

	private void AddTorrentByMagnetUrl(String url) {
		// The service's parse fetches the metadata from the swarm into a .torrent file
		AddTorrentByFile(url);
	}
	
	// From local file
	private void AddTorrentByFile(final String fileUri) { 
		// Only posts to mHandler, which makes it usable from the download thread to hand over a
		// fetched torrent.
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_PATH_KEY, fileUri);
		Message msg = new Message();
		msg.what = MSG_POST_PARSE_TORRENT_REQ; 
		msg.setData(data);
		mHandler.sendMessageDelayed(msg, 500);
	}

	/**
	 * Static entry points for other components; each posts to mThis's handler, so they require a
	 * created activity.
	 */
	public static void postNetworkStatusChange() {
		Message msg = new Message();
		msg.what = MSG_NETWORK_STATUS_CHANGED; 
		mThis.mHandler.sendMessage(msg);
	}

	public static void postShowDownloadTorrentFailToast(String errText) {
		
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_DESC_KEY, errText);
		Message msg = new Message();
		msg.what = MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG; 
		msg.setData(data);
		mThis.mHandler.sendMessage(msg);
	}

	public static void postShowDownloadTorrentSucceed() {
		Message msg = new Message();
		msg.what = MSG_DOWNLOAD_TORRENT_SUCCEED; 
		mThis.mHandler.sendMessage(msg);
	}
	
	Torrent selectedTorrent; 
	boolean selectedRemoveData; 

	/**
	 * Screen and list touches both go to the gesture detector; its listener consumes no fling, so
	 * its result decides little here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return gestureDetector.onTouchEvent(me);
	}

	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	  /**
	   * True when at least one activity resolves the intent with default-category matching.
	   */
	  public static boolean isIntentAvailable(Context context, Intent intent) {
	    final PackageManager packageManager = context.getPackageManager();
	    final List<ResolveInfo> list =
	      packageManager.queryIntentActivities(intent,
	          PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	  }
	  
	  // TitleBar controls
	  private void initTitleControls() {
		// Looks up every title and layout view once; the theme, handlers and status line all use
		// these fields.
		mTitleProgressbar     = (ProgressBar) findViewById(R.id.title_progress);
		mTitleShowDownloading = (ImageButton) findViewById(R.id.title_downloading);
		mTitleBrowseTorrent   = (ImageButton) findViewById(R.id.title_add_torrent);
		mTitleShowDownloaded  = (ImageButton) findViewById(R.id.title_downloaded);
		mTitleShutdown        = (ImageButton) findViewById(R.id.title_shutdown);
		mTitleSearch          = (ImageButton) findViewById(R.id.search);
		mTitleSetting         = (ImageButton) findViewById(R.id.title_setting);
		mDaemonStatus         = (TextView) findViewById(R.id.daemon_status);
		mTitleBar             = (TextView) findViewById(R.id.title_bar);
		mKeyWordsEdit         = (EditText) findViewById(R.id.search_keywords_id);
		mMainListView         = getListView();
		mMainlayout           = (LinearLayout) findViewById(R.id.main_layout);
		mToolbarLayout        = (LinearLayout) findViewById(R.id.toolbar_layout);
	  }

	  protected void setNewTitle(String newTitle) {
		if(mDaemonStatus != null){
			mDaemonStatus.setText(newTitle);
		}
	  }

	  private int mTipRefCount = 0;
	  /**
	   * Counts overlapping users of the spinner: two searches started give a count of 2, the first
	   * finishing leaves 1 and keeps it visible, and the second hides it at 0. Every call also
	   * refreshes the status line.
	   */
	  protected void setProgressBar(boolean enabled) {
		  mTitleProgressbar.setEnabled(enabled);
		  if(enabled){
			  mTipRefCount++;
			  mTitleProgressbar.setVisibility(View.VISIBLE);
		  }
		  else
		  {
			  mTipRefCount--;
			  if(mTipRefCount <= 0){
				mTitleProgressbar.setVisibility(View.INVISIBLE);
			  }
		  }
		  updateDirTip();
	  }

	  private SearchListAdapter mSearchListAdapter = null;

	  /**
	   * Used by the search callback. Unlike the no-argument variant it does not update tab focus
	   * or the status line; setProgressBar, called right after, refreshes the status line.
	   */
	  private void setSearchListView(List<SearchResult> results) {
	    mCurrentListView = VIEW_SEARCH;
	    
	    if(mSearchListAdapter == null){
	    	mSearchListAdapter = new SearchListAdapter(mThis, results);
	    }else{
	    	mSearchListAdapter.replace(results);
	    }
		setListAdapter(mSearchListAdapter);
	  }

	  /**
	   * Results restored from saved state are shown once and then dropped, so later switches keep
	   * the adapter's contents.
	   */
	  private void setSearchListView() {
		if(mSearchListAdapter == null){
			List<SearchResult> results = new ArrayList<SearchResult>();
			mSearchListAdapter = new SearchListAdapter(mThis, results);
		}
		setListAdapter(mSearchListAdapter);
		mCurrentListView = VIEW_SEARCH;
		
		if(mCurrentSearchResults != null){
			mSearchListAdapter.replace(mCurrentSearchResults);
			mCurrentSearchResults = null;
		}
		
		updateTabFocus();
		updateDirTip();		
	  }

	  private String mLastSearchKeyWords = "";
	  /**
	   * Raises the progress count that the callback lowers on results or error, and clears old
	   * rows first. Each search gets a new adapter, which the callback compares by identity to
	   * recognise the current search.
	   */
	  private void DoSearch(String query)
	  {
		setProgressBar(true);
		if(mSearchListAdapter != null)
			mSearchListAdapter.clear();
	    // The second argument to search is passed as 1.
	    mCurrentSearchAdapter = SearchFactory.CreateAdapterFromSettings(mISearchCallback, mDefaultSite, mSearchSettings);
	    mCurrentSearchAdapter.search(query, 1);
	  }
 
	  // Search
	  private SearchSettings mSearchSettings = new SearchSettings(100, true);
	  private SiteSettings   mDefaultSite = new SiteSettings("site_btjunkie", "Btjunkie");
	  private ISearchAdapter mCurrentSearchAdapter = null;
	  private ArrayList<SearchResult> mCurrentSearchResults = null;
	  private ISearchCallback mISearchCallback = new ISearchCallback() {

		@Override
		public void onResultsRetrieved(ISearchAdapter site,
				List<SearchResult> results) {
	        // make sure the results belong to the current search and the selected search site
			if(site == mCurrentSearchAdapter && SearchFactory.GetKeyFromAdapter(mCurrentSearchAdapter).equals(mDefaultSite.getKey())){
		        setSearchListView(results);
		        // focus on the results
		        mMainListView.requestFocus();
		        // Touches on the result list now reach onTouch and the gesture detector.
		        mMainListView.setOnTouchListener(mThis);
			}
	        // stop progress indicator: every search's answer, an older one's too, ends its count
	        setProgressBar(false);
		}
		  	    
		@Override
		public void onSearchError(ISearchAdapter site, SearchException e) {
	        // stop progress indicator
	        setProgressBar(false);

	        // popup error toast
	        if (e != null) {
	          Toast.makeText(mThis, e.toString()+"\n"+getString(R.string.try_switch_search_engine), Toast.LENGTH_SHORT).show();
	        } else {
	          Toast.makeText(mThis, "Unkown search error!\n"+getString(R.string.try_switch_search_engine), Toast.LENGTH_SHORT).show();
	        }
		}
     	  
	  };
	  
	  private int mPrefMaxSearchNum = 100;  
	  private String mPrefSearchEngine = "site_btjunkie";
	  //==================================================
	  private void initListViewClickHandler(){
			// Long presses act only in the search view, opening the download or details choice;
			// other views let the press through.
			mMainListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView parentView,
						View childView, int pos, long id) {
					if(mCurrentListView == VIEW_SEARCH){
				        if(mSearchListAdapter == null){
				        	return false;
				        }
				        SearchResult searchResult = mSearchListAdapter.getItem(pos);
				        if(searchResult == null){ 
				        	return false;
				        }
				        selectSearchResultOperationsEx(searchResult);
				        return true;
					}
					return false;
				}
	        });	
			
			// A tap dispatches on the current view: search rows download, torrent rows open their
			// action menus, and file rows open, parse or enter a folder.
			mMainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView parentView, View childView,	int pos, long id) {
					if(mCurrentListView == VIEW_SEARCH){
				        if(mSearchListAdapter == null){
				        	return;
				        }
				        SearchResult result = mSearchListAdapter.getItem(pos);
				        if(result != null){
					        selectSearchResultOperations(result);
				        }
					}else if(mCurrentListView == VIEW_TORRENT){
						if(mTorrentListAdpater != null){
							Torrent t = mTorrentListAdpater.getItem(pos);							
							if(t != null){
								selectDownloadingOperations(t);
							}
						}
					}else if(mCurrentListView == VIEW_DOWNLOADED){
						if(mDownloadedListAdpater != null){
							Torrent t = mDownloadedListAdpater.getItem(pos);
							if(t != null){
								selectDownloadedOperations(t);
							}
						}
					}else if(mCurrentListView == VIEW_FILE_LIST)
					{
						if(pos < 0){
							return;
						}
						// File rows keep their icon as "preview=<resource id>", and a folder is
						// recognised by comparing that id with R.drawable.folder.
						String name = mFileListDataMaps.get(pos).get("title");
						String previewString = mFileListDataMaps.get(pos).get("preview");
						boolean isFolder = false;
						if(previewString.startsWith("preview=")){
							if((new Integer(previewString.substring("preview=".length()))).intValue() == R.drawable.folder){
								isFolder = true;
							}
						}
						// The root is joined without a second slash: "/" and "a" give "/a", while
						// "/sdcard" and "a" give "/sdcard/a".
						String filePath = mCurrentDir + "/" + name;
						if(mCurrentDir.equals("/")){
							filePath = mCurrentDir + name;
						}else{
							filePath = mCurrentDir + "/" + name;
						}
						
						// .torrent files are sent to the service for parsing, other files open in
						// a viewer app, and folders are listed in the background.
						if(!isFolder){
					    	if(filePath.endsWith(".torrent")){						
					    		tryParseTorrent(filePath);
					    	}else{
					    		tryPlayMedia(filePath);
					    	}
						}else if(isFolder){
							// Enter sub dir
							refreshFilesViewInThread(filePath);
						}
					}
				}

	        });
	  }
	  
	// =======================================================
	// Library service interface

	  // Service communication
	  private IaDownloaderService mService = null;
	  /**
	   * Registers the callback object so the service can report progress and parse results; a
	   * RemoteException is only logged.
	   */
	  private void registerServiceCbk() {
		if(mService != null){
			try {
				mService.registerCallback(mIaDwonloaderCbk);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	  }

	  private class DroidDownloaderServiceConnection implements ServiceConnection
      {
            // Called when the connection with the service is established
            public void onServiceConnected(ComponentName className, IBinder boundService )
            {
    			// The binder is wrapped as the service interface, and the callback is registered
    			// at once so no report is missed after connecting.
    			mService = IaDownloaderService.Stub.asInterface(boundService);
    			registerServiceCbk();
    		}

            // Called when the connection with the service disconnects unexpectedly
            public void onServiceDisconnected(ComponentName className)
            {
            	mService = null;
            }
      };

	  DroidDownloaderServiceConnection mServiceConnect = new DroidDownloaderServiceConnection();

	  /**
	   * Starts the service as well as binding, so it keeps running after the activity unbinds.
	   * Returns true whatever the outcome of the bind.
	   */
	  public boolean bind2DownloadService()
	  {
		if(mService == null) {
	 		Intent myIntent = new Intent();
	        myIntent.setClassName("com.RalteVel", "com.RalteVel.RalteVelService");
	        startService(myIntent);
		    bindService(myIntent, mServiceConnect, Context.BIND_AUTO_CREATE); // mServiceConnect is an object implementing ServiceConnection
		}
		return true;
	 }
	  
	 /**
	  * Unregisters the callback, then unbinds. Unbinding a connection that is not bound throws
	  * IllegalArgumentException, which is only logged.
	  */
	 public boolean unbindDownloadService()
	 {
		try {
	    	// Unregister callback
	    	if(mService != null){
	    		try{
	    			mService.unregisterCallback(mIaDwonloaderCbk);
	    		}catch(RemoteException e){
	    			e.printStackTrace();
	    		}
	    	}
	    	unbindService(mServiceConnect); // mServiceConnect is an object implementing ServiceConnection
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return true;
	 }

	private String mDownloadTorrentUrl = null;
	private String mDownloadTorrentName = null;
	/**
	 * Fetches a .torrent over HTTP on its own thread while a busy dialog shows, then hands the
	 * saved file to AddTorrentByFile. URLs that MyUtils.isHttpURL rejects do nothing. Name and URL
	 * go into fields so onPrepareDialog can show the name.
	 */
	private void downloadTorrentEx(final String torrentName, final String torrentUrl) {

		if(torrentUrl != null && MyUtils.isHttpURL(torrentUrl))
		{
			mDownloadTorrentUrl = torrentUrl;
			mDownloadTorrentName = torrentName;
			Thread downloadThread = new Thread("dt"){	
				@Override
				public void run() {
					Http mHttp = new Http(mThis);
					URL url = null;
					try {
						String urlStr = mDownloadTorrentUrl;
						url = new URL(urlStr);
						
						HttpGet get = null;
						try{
							get = new HttpGet(url.toString());
						}
						catch(IllegalArgumentException e)
						{
							e.printStackTrace();
							e.toString();
						}
						
						// Encode the file name part when the URL is rejected
						if(get == null)
						{
							String urlName = null;
							String urlNameEncoded = null;
			                if(urlStr.lastIndexOf("/") < urlStr.length() - 1)
			                {
			                	urlName = urlStr.substring(urlStr.lastIndexOf("/") + 1);
			                }
		                	if(urlName != null){
		                		urlNameEncoded = URLEncoder.encode(urlName, "UTF-8");
		                	}
		                	if(urlNameEncoded != null){
		                		url = new URL(urlStr.substring(0, urlStr.lastIndexOf("/") + 1) + urlNameEncoded);
		                	}
						}
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						e.toString();
					} 
					catch (MalformedURLException e) {
						e.printStackTrace();
						e.toString();
					}
					
					if(url != null){
		                // Download it to temp dir
		                String saveName = MyUtils.cleanFileName(mDownloadTorrentName, "");
		                final String extention = ".torrent";
		                
		                String tempDir = mPrefDefaultDownloadPath;
		                if(!tempDir.endsWith("/")){
		                	tempDir += "/";
		                }

		                tempDir += TEMP_DIR_NAME;
		                if(!tempDir.endsWith("/")){
		                	tempDir += "/";
		                }
		                
		                // With download path "/sdcard/dl/" and name "Foo", the file is
		                // "/sdcard/dl/aDownloaderTmp/Foo.torrent", inside the directory whose
		                // files removeTmpTorrentFile may delete.
		                String saveToPath = tempDir + saveName + extention;
		                
						mHttp.setConvertFormat(false, "", extention, false);
		                // A return of 0 counts as success, and the file is still checked on disk
		                // before it is parsed.
		                if(mHttp.download(url, tempDir, saveName, false, false) == 0)
		                {
		                  if(new File(saveToPath).exists()) {                                                                        
		                    AddTorrentByFile(saveToPath);
		                  }else {
		                	  postShowDownloadTorrentFailToast("File not found:" + saveToPath);
		                  }
		                }else {
		                	postShowDownloadTorrentFailToast(mHttp.getLastErrorText());
		                }
					}
					else {
						postShowDownloadTorrentFailToast(mDownloadTorrentUrl);
					}
	                // Sent whatever the outcome, since it only closes the busy dialog.
	                postShowDownloadTorrentSucceed();
				}
			};
			
		    // The dialog is shown before the thread starts, so the closing message always finds
		    // it.
		    showDialog(DIALOG_DOWNLOAD_TORRENT_BUSY_ID);
			downloadThread.start();
		}
	}

	private void selectSearchResultOperations(SearchResult result) {
		downloadTorrentEx(result.getTitle(), result.getTorrentUrl());
	}
	
	/**
	 * Lets the user rename an HTTP download before it is queued with the service. Long strings
	 * keep their last 128 characters both in the link label and in the name field.
	 */
	private void showHttpDownloadDlg(String http_link, String initName){
		final String http_link_text = http_link;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.create();
	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View inputView = inflater.inflate(R.layout.http_download_dlg, null);
	    dialog.setView(inputView);
	    
	    TextView linkView = (TextView) inputView.findViewById(R.id.http_link_id);
	    String link_name = http_link_text;
	    if(link_name.length() > 128){
	    	link_name = link_name.substring(link_name.length() - 128);
	    }
	    linkView.setText(link_name);
	    
	    final EditText nameView = (EditText) inputView.findViewById(R.id.http_rename_edit_id);
	    nameView.setText(initName.length() > 128 ? initName.substring(initName.length() - 128) : initName);
		   
	    final AlertDialog dialogf = dialog;
	    Button buttonOk = (Button) inputView.findViewById(R.id.http_download_id);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	if(!checkNetwork(true)){
	        	  return;
            	}
            	
        		Editable value = nameView.getText();
        		String finalName = value.toString();
        		// An empty name closes the dialog with a toast instead of keeping it open for
        		// correction.
        		if(finalName == null || finalName.length() == 0){
        			Toast.makeText(mThis, getString(R.string.name_cannot_empty), Toast.LENGTH_SHORT).show();
        	    	dialogf.dismiss();
        	    	return;
        	    } 
        		
        		if(mService != null){
        			int nRet = -1;
        			try {
						nRet = mService.QueueDownload(http_link_text, finalName);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
        			// A non-negative return means the service accepted the download.
        			if(nRet >= 0){
    	        		Toast.makeText(mThis, getString(R.string.download_is_queued), Toast.LENGTH_SHORT).show();
    	        	}					
				}else{
					Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();				
				}
        		
        		try{
        			dialogf.dismiss();
        		}catch(IllegalArgumentException e){
        			e.printStackTrace();
        		}
		    	dialogf.dismiss();
            }
        });	
        
        Button buttonCancel = (Button) inputView.findViewById(R.id.http_cancel_id);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
		    	dialogf.dismiss();
            }
        });
        
		   try{
			   dialog.show();
		   }catch(WindowManager.BadTokenException e){
			   e.printStackTrace();
		   }
	}
	
	/**
	 * Long-press menu for a search result: entry 0 downloads its torrent and entry 1 opens the
	 * details page in a browser.
	 */
	private void selectSearchResultOperationsEx(SearchResult result) {
		 final SearchResult targetItem = result;
		 String[] string = new String[2];
		 string[0] = getString(R.string.download_torrent);
		 string[1] = getString(R.string.view_torrent_details);
		
		 AlertDialog.Builder selDlg = new AlertDialog.Builder(this);
		 selDlg.setTitle(result.getTitle());
		 selDlg.setSingleChoiceItems(string, 0, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int whichButton) {
	         	   			     
			     if(whichButton == 0){				    	
					downloadTorrentEx(targetItem.getTitle(), targetItem.getTorrentUrl());
			     }
			     else if(whichButton == 1){
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetItem.getDetailsUrl()));
					startActivity(browserIntent);
			     }
			     dialog.dismiss();
			     }
			});
		 	
		 selDlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int whichButton) {
			 try{
		         dialog.dismiss();
			 }catch(IllegalArgumentException e){
			 	e.printStackTrace();
			 }
		     }
			 });  
			 
		selDlg.show();    	
	}
	
	/**
	 * removefiles 0 removes only the task and 1 also its files; the value is passed on to
	 * CancelDownload. Rows leave both lists only after the service returns a non-negative result.
	 */
	private void confirm2Delete(final Torrent t, int removefiles) {
		final Torrent targetItem = t;
		final String targetId = t.getUniqueID();
		final int remove_file = removefiles;
		if(targetId != null && targetId.length() > 0){
			final String task_name = t.getLabelName();
			AlertDialog.Builder confirmDlg = new AlertDialog.Builder(mThis); 
			confirmDlg.setIcon(R.drawable.smal_logo);
			confirmDlg.setTitle(getString(R.string.confirm_delete));
			if(remove_file == 0){
				confirmDlg.setMessage(task_name + ":\n" + getString(R.string.confirm_delete_task));
			}
			else
			{
				confirmDlg.setMessage(task_name + ":\n" + getString(R.string.confirm_delete_task_and_files));
			}
				confirmDlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					if(mService != null){
	        			int nRet = -1;
	        			try {
							nRet = mService.CancelDownload(targetId, remove_file);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
	        			if(nRet >= 0){
	        				if(mDownloadedListAdpater != null)
	        					mDownloadedListAdpater.remove(targetItem);
	        				if(mTorrentListAdpater != null)
	        					mTorrentListAdpater.remove(targetItem);
	      	                if(mCurrentListView == VIEW_TORRENT){
	      	                	sortTorrents(mTorrentListAdpater);
	      	                } else if(mCurrentListView == VIEW_DOWNLOADED){
	      	                	sortTorrents(mDownloadedListAdpater);
	      	                }
	      	                invalidateListView();
	        				Toast.makeText(mThis, getString(R.string.task_removed), Toast.LENGTH_SHORT).show();
	        			}
					}else{
						Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();				
					}
				dialog.dismiss();
				}
			});
			confirmDlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				   dialog.cancel();
				}
			});
			confirmDlg.show();
		}
	}

	/**
	 * Cancels the task with removefiles 0, keeping its files, and drops the row from both lists;
	 * selectDownloadingOperations offers it for complete tasks.
	 */
	private void transfer2Downloaded(final Torrent t) {
		
		if(mService != null){
			int nRet = -1;
			try {
				nRet = mService.CancelDownload(t.getUniqueID(), 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if(nRet >= 0){
				if(mDownloadedListAdpater != null){
					mDownloadedListAdpater.remove(t);
				}
				if(mTorrentListAdpater != null){
					mTorrentListAdpater.remove(t);
				}
		  		if(mCurrentListView == VIEW_TORRENT){
		  			sortTorrents(mTorrentListAdpater);
		  		} else if(mCurrentListView == VIEW_DOWNLOADED){
		  			sortTorrents(mDownloadedListAdpater);
		  		}
		  		invalidateListView();
			}
		}else{
			Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();				
		}
	}

	/**
	 * Menu for a finished download: entry 0 opens the saved file, 1 and 2 remove the task without
	 * or with its files, and 3 opens the sort dialog.
	 */
	private void selectDownloadedOperations(final Torrent t) {
		final Torrent targetItem = t;
		String[] string = new String[4];
		string[0] = getString(R.string.open_file);
		string[1] = getString(R.string.remove_task);
		string[2] = getString(R.string.remove_task_files);
		string[3] = getString(R.string.sort_torrents);

		final int row = string.length;
		AlertDialog.Builder selDlg = new AlertDialog.Builder(this);
		selDlg.setTitle(t.getLabelName());
		selDlg.setSingleChoiceItems(string, 0, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		       
		       if(whichButton == 0){
					String filePath = targetItem.getLocationDir();
					if(filePath == null || filePath.length() <= 0){
						dialog.dismiss();
						Toast.makeText(mThis, getString(R.string.save_path_missing), Toast.LENGTH_SHORT).show();
				    	return;
					}
					else
					{
						Intent viewIntent = new Intent();
					    viewIntent.setAction(android.content.Intent.ACTION_VIEW);
					    String mimeType = "*/*";
					    int extPos = filePath.lastIndexOf(".");
					    if(extPos > 0 && extPos < filePath.length() - 1){
							String ext = filePath.substring(extPos + 1);
							mimeType = MyUtils.getMimeTypeForExt(ext);							
						}
						viewIntent.setDataAndType(Uri.fromFile(new File(filePath)), mimeType);
					    dialog.dismiss();
				        try{
							startActivity(viewIntent);
				        }catch(ActivityNotFoundException e){
							e.printStackTrace();
							Toast.makeText(mThis, getString(R.string.need_app_to_open_type, mimeType), Toast.LENGTH_SHORT).show();
				        }
						return;
					}
				}
				else if(whichButton == 1 || whichButton == 2){
					// Entry 1 maps to removefiles 0 and entry 2 to removefiles 1.
					confirm2Delete(targetItem, whichButton == 1 ? 0 : 1);
					dialog.dismiss();
			    	return;}
				else if(whichButton == 3){
					dialog.dismiss();
					SelectSortType();
				}
		    }
		});

		selDlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        dialog.dismiss();
		    }
		});  
		selDlg.show();    	
	}
	
	/**
	 * Menu for an active download; the third entry reads resume or pause depending on the current
	 * status.
	 */
	private void selectDownloadingOperations(final Torrent t) {
		final Torrent targetItem = t;
		String[] string = new String[4];
		string[0] = getString(R.string.remove_task);
		string[1] = getString(R.string.remove_task_files);
		if(t.getStatusCode() == TorrentStatus.Paused)
			string[2] = getString(R.string.resume_torrent);
		else
			string[2] = getString(R.string.pause_torrent);
		string[3] = getString(R.string.sort_torrents);

		AlertDialog.Builder selDlg = new AlertDialog.Builder(this);
		selDlg.setTitle(t.getLabelName());
		selDlg.setSingleChoiceItems(string, 0, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		       if(whichButton == 0 || whichButton == 1){
					// A task counts as complete when seeding or when progress truncated to percent
					// is 100, so 0.999 gives 99 and is incomplete. For a complete task, remove
					// moves it out without a prompt and keeps its files; otherwise both choices
					// ask first.
					if(t.getStatusCode() == TorrentStatus.Seeding || (int) (t.getPartDone() * 100) == 100){
						if(whichButton == 0){
							transfer2Downloaded(targetItem);
						}
						else
						{
							confirm2Delete(targetItem, 1);
						}
					}
					else
					{
						if(whichButton == 0){
							confirm2Delete(targetItem, 0);
						}
						else
						{
							confirm2Delete(targetItem, 1);
						}
					}
					dialog.dismiss();
			    	return;
		       }
		       else if(whichButton == 2){
		    	   if(mService != null){
		    		int nRet = -1;
		    		// The local status changes at once, before the service result is known, and
		    		// the list is re-sorted so a status sort reflects it.
		    		boolean paused = (targetItem.getStatusCode() == TorrentStatus.Paused);
		  			try {
		  				if(paused){
		  					nRet = mService.resumeTorrent(targetItem.getUniqueID());
		  					targetItem.setStatusCode(TorrentStatus.Waiting);
			                if(mCurrentListView == VIEW_TORRENT){
			                	sortTorrents(mTorrentListAdpater);
			                } else if(mCurrentListView == VIEW_DOWNLOADED){
			                	sortTorrents(mDownloadedListAdpater);
			                }
			                invalidateListView();		  					
		  				}else{
		  					nRet = mService.pauseTorrent(targetItem.getUniqueID());
		  					targetItem.setStatusCode(TorrentStatus.Paused);
			                if(mCurrentListView == VIEW_TORRENT){
			                	sortTorrents(mTorrentListAdpater);
			                } else if(mCurrentListView == VIEW_DOWNLOADED){
			                	sortTorrents(mDownloadedListAdpater);
			                }
			                invalidateListView();		  					
		  				}
		  			} catch (RemoteException e) {
		  				e.printStackTrace();
		  			}
		  			if(nRet >= 0){
		  				if(paused){
		  					Toast.makeText(mThis, getString(R.string.task_resumed), Toast.LENGTH_SHORT).show();
		  				}else{
		  					Toast.makeText(mThis, getString(R.string.task_paused), Toast.LENGTH_SHORT).show();
		  				}
		  			}
		  		}
		    	   else
		    	   {
		    		   Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();				
		    	   }
		    	   dialog.dismiss();
		    	   return;
		       }	
		       else if(whichButton == 3){
	       		   dialog.dismiss();
	       		   SelectSortType();
		       }
		    }
		});
		
		selDlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int whichButton) {
		        dialog.dismiss();
		    }
		});  
		
		selDlg.show();    	
	}
	
	/**
	 * Blocks the calling thread, polling every 100 ms up to 30 times, and returns whether a
	 * service is bound.
	 */
	private boolean wait4ServiceReady() {
		int nTry = 0; 
		while(mService == null && nTry++ < 30) //Try 3 seconds
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 	
		}
		return mService != null;
	}

	/**
	 * The progress count goes up only when the service accepted the request; it comes down in the
	 * parse-ready handler or in the failure path of onParseTorrentReady.
	 */
	private void tryParseTorrent(String result){

		if(mService != null){
			int nRet = -1;
			try {
				nRet = mService.parseTorrent(result);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if(nRet >= 0){
				setProgressBar(true);
			}
		}else{
			Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();				
		}
	}
	
	private void tryPlayMedia(String result) {
		
		if(result == null || result.length() <= 0){
			return;
		}
		
		Intent viewIntent = new Intent();
	    viewIntent.setAction(android.content.Intent.ACTION_VIEW);
	    
		String mimeType = "*/*";
	    int extPos = result.lastIndexOf(".");
	    if(extPos > 0 && extPos < result.length() - 1){
			String ext = result.substring(extPos + 1);
			mimeType = MyUtils.getMimeTypeForExt(ext);
		}
		viewIntent.setDataAndType(Uri.fromFile(new File(result)), mimeType);
	    try{
			startActivity(viewIntent);
	    }catch(ActivityNotFoundException e){
			e.printStackTrace();
			Toast.makeText(mThis, getString(R.string.need_app_to_open_type, mimeType), Toast.LENGTH_SHORT).show();
	    }
	}

	/**
	 * Builds the status line for the current view: site and keywords for search, download path or
	 * transfer rates for downloads, the browsed directory for the file list, and the download path
	 * for finished items.
	 */
	private void updateDirTip() {
		String sDir = "";
		if(mCurrentListView == VIEW_SEARCH){
			sDir =  mDefaultSite.getName() + " " + getString(R.string.online_search_view) + mLastSearchKeyWords;  
		}
		else if(mCurrentListView == VIEW_TORRENT){
			if(mDownloadingInfoTogle){
				sDir = getString(R.string.downloading_view) + "(" + mPrefDefaultDownloadPath + ")";
			}else{
				sDir = getString(R.string.downloading_view) + getString(R.string.status_bar_info2, 
						MyUtils.fileSizeToString(mStatusDownRate), MyUtils.fileSizeToString(mStatusUpRate));
			}
		}
		else if(mCurrentListView == VIEW_FILE_LIST){
			sDir = getString(R.string.add_torrent_view) + mCurrentDir;
		}else if(mCurrentListView == VIEW_DOWNLOADED){
			sDir = getString(R.string.downloaded_view) + "(" + mPrefDefaultDownloadPath + ")";
		}
		
		setNewTitle(sDir);
	}
	private void initBrowseTorrentHanlder() {
		if(mTitleBrowseTorrent != null){
			mTitleBrowseTorrent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(mKeyWordsEdit.isShown()){
						showSoftKeyboard(false);
						mKeyWordsEdit.setVisibility(View.GONE);
					}
					setFileListView();
				}
			});

		}
	}
	
	FileListAdapter mFileListAdapter = null;
	List<HashMap<String,String>> mFileListDataMaps = null;
	
	/**
	 * The four keys map in order onto the row's id, icon, title and description views.
	 * mFileListDataMaps is the adapter's backing list, so showFileListView refills it in place.
	 */
	void setFileListView() {

		if(mFileListAdapter == null)
		{
			String[] from = new String[] { "rowid", "preview", "title", "description" };
			mFileListDataMaps = new ArrayList<HashMap<String,String>>();
			 
			mFileListAdapter 
				= new FileListAdapter(this, mFileListDataMaps, // Data source
					R.layout.file_list, from,     
					new int[] {R.id.file_id, R.id.file_icon_id, R.id.file_title, R.id.file_desc});
		}
        mMainListView.setAdapter(mFileListAdapter);
		mCurrentListView = VIEW_FILE_LIST;
		updateTabFocus();
		updateDirTip();
		refreshFilesViewInThread(mCurrentDir);
	}

	/**
	 * The sort type is packed into the message, and MyBackgroundRunnable then saves the current
	 * preference fields on a new thread.
	 */
	private void postThreadSaveSortType(int sortType){
		Bundle data = new Bundle();
		data.putInt(MSG_SORT_TYPE_KEY, sortType);
		Message msg = new Message();
		msg.what = MSG_SAVE_SORT_TYPE_IN_THREAD; 
		msg.setData(data);
		
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg); 
		Thread mBackgroundThread = new Thread(r);
		mBackgroundThread.start();
	}
	
	private void postShowFileListView(String[] fileList, boolean[] isDir){
		Bundle data = new Bundle();
		data.putStringArray(MSG_FILES_LIST_KEY, fileList);
		data.putBooleanArray(MSG_FILES_DIR_LIST_KEY, isDir);
		Message msg = new Message();
		msg.what = MSG_LIST_FILES_FOR_LISTVIEW_FINISHED; 
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	Thread mListFilesThread = null;  
	/**
	 * Only one listing runs at a time; a request while one is running shows a busy toast and is
	 * dropped.
	 */
	private void refreshFilesViewInThread(final String dirPath){

		if(mListFilesThread != null && mListFilesThread.isAlive()){
			Toast.makeText(this, getString(R.string.busy_list_files), Toast.LENGTH_SHORT).show();
		} 
		else
		{
			mListFilesThread = new Thread("listfile")
			{
				public void run() {
					String currentDir = dirPath;
					File fileDir = new File(dirPath);
					if(fileDir.exists() && fileDir.isDirectory())
					{
						File[] fileList = fileDir.listFiles();
						if(fileList == null || fileList.length <= 0){
							postShowFileListView(null, null);
							return; 
						}
						int nTotal = 0;

						// Two passes over the entries: the first counts folders, .torrent files
						// and media files to size the arrays, the second fills them in the same
						// order.
						for(int i = 0; i < fileList.length; i++)
						{
							if(fileList[i].isDirectory() || fileList[i].getName().endsWith(".torrent") ||
									MyUtils.isMediaFiles(fileList[i].getName())){
								nTotal++;
							}
						}
						
						boolean isDirList[] = new boolean[nTotal];
						String fileNames[] = new String[nTotal];
						int cnt = 0;
						for(int i = 0; i < fileList.length; i++)
						{
							if(fileList[i].isDirectory() || fileList[i].getName().endsWith(".torrent") ||
									MyUtils.isMediaFiles(fileList[i].getName())){
								fileNames[cnt] = fileList[i].getName();
								isDirList[cnt] = fileList[i].isDirectory();
								cnt++;
								}
							}
						// mCurrentDir changes only when the directory exists and has entries, so a
						// failed listing keeps the previous location.
						mCurrentDir = currentDir;
						postShowFileListView(fileNames, isDirList);
					}
				}
			};
			mListFilesThread.start();
		}
	}
	
	/**
	 * Rebuilds the row maps on the UI thread: folders get the folder icon, .torrent files the
	 * torrent icon and everything else the media icon.
	 */
	private void showFileListView(String FileNames[], boolean isDirList[]) {
		updateDirTip();
		mFileListDataMaps.clear();
		int imgId;
		for(int i = 0; i < FileNames.length; i++)
		{
			 imgId = R.drawable.fmt_bt;
			 if(isDirList[i]){
				 imgId = R.drawable.folder;
			 }else{
				 if(FileNames[i].endsWith(".torrent")){
					 imgId = R.drawable.fmt_bt;
				 }else{
					 imgId = R.drawable.fmt_media;
				 }
			 }

			 HashMap<String,String> map = new HashMap<String,String>();
			    map.put("rowid", new Integer(i).toString());
			    map.put("preview", "preview=" + new Integer(imgId).toString());
			    map.put("title", FileNames[i]);
			    map.put("description", "");
			    mFileListDataMaps.add(map);
			}
		invalidateListView();
	}
	
	/**
	 * Synchronous listing on the calling thread that keeps only folders and .torrent files. rowid
	 * holds the index in the full directory listing, so it has gaps where entries were skipped.
	 */
	void initFileListViewDataNoUse(String dirPath) {

		String currentDir = dirPath;
		File fileDir = new File(currentDir);
		if(fileDir.exists() && fileDir.isDirectory())
		{
			File[] fileList = fileDir.listFiles();
			if(fileList == null || fileList.length <= 0){
				Toast.makeText(this, getString(R.string.no_files), Toast.LENGTH_LONG).show();
				return; 
			}
			
			mCurrentDir = dirPath;
			updateDirTip();
			mFileListDataMaps.clear();
			for(int i = 0; i < fileList.length; i++)
			{		
				String fileName = fileList[i].getName();
				int imgId = -1;
				if(fileList[i].isDirectory()){
					imgId = R.drawable.folder;
				}else{
					if(fileName.endsWith(".torrent")){
						imgId = R.drawable.fmt_bt;
					}
				}

				if(imgId != -1){
					HashMap<String,String> map = new HashMap<String,String>();
				    map.put("rowid", new Integer(i).toString());
				    map.put("preview", "preview=" + new Integer(imgId).toString());
				    map.put("title", fileName);
				    map.put("description", "");
				    mFileListDataMaps.add(map);
				}
			}
		}
	}

	/**
	 * Refreshes the file-list adapter and redraws the list without keeping the scroll position.
	 */
	void invalidateCategoryView() {
		mFileListAdapter.notifyDataSetChanged();
		mFileListAdapter.notifyDataSetInvalidated();
		mMainListView.invalidate();
	}

	/**
	 * Limits in pixels and pixels per second for judging a horizontal swipe.
	 */
	class MainScreenGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if(e1 != null && e2 != null){
				// A fling drifting more than 250 px vertically is rejected; every fling returns
				// false, so no gesture is consumed.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				
				// Swipe switching is turned off
				int mode = 1;
				if (mode == 0) {
					if (!(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
							&& e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
						Math.abs(velocityX);
					}
				}
			}
			return false;
		}
	}
	
	boolean mDownloadingInfoTogle = true;
	
	/**
	 * Shows help and release history once per CURRENT_VERSION: the stored flag is compared with
	 * the version string and written before the dialogs appear.
	 */
	private void showOnFirstRun(){
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		final String fistRunMsgFlag = "pref_first_run_key_new";
		if(myPrefs.getString(fistRunMsgFlag, "").compareTo(CURRENT_VERSION) != 0){
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putString(fistRunMsgFlag, CURRENT_VERSION);
			editor.commit();
		
			showHelp();
			
			 AlertDialog.Builder alert = new AlertDialog.Builder(this); 
				alert.setTitle(getString(R.string.history_title));
				alert.setMessage(getString(R.string.history_txt));
				alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
				{
        					public void onClick(DialogInterface dialog, int whichButton) {

							}
       		  });
				   alert.show();
		}
	}

	public static final String SCHEME_FILE = "file";
	public static final String SCHEME_MAGNET = "magnet";
	public static final String SCHEME_HTTP = "http";
    
    /**
     * The pending parse result awaiting the user's file choice. The handler sets it, the dialogs
     * and saved state read it, and dismissal of the selection dialog clears it.
     */
    private String mSelectTorrentPath = null;
    private String mSelectTorrentId = null;
    private String mSelectTorrentTitle = null;
    private String mSelectTorrentDesc = null;
    private String[] mSelectTorrentFileList = null;
    private long[] mSelectTorrentSizeList = null;

    /**
     * The file browser starts in the external storage directory given by MyUtils and then follows
     * the folders the user opens.
     */
    private String mDefaultSdRoot = MyUtils.getExternalDir(false);
    private String mCurrentDir = mDefaultSdRoot;

	public static final String BITTORRENT_MIME = "application/x-bittorrent";
	public static final int ANDROID_MARKET_VERSION = 0;
	public static final int CONNECTION_TIMEOUT = 10000;
}
