/*
 * startDownload spawns a worker thread. For an http URL, the thread fetches the file through Http
 * into the preferred save folder; for a non-http torrent file path, it passes the path to the
 * libTorrent singleton. Progress is kept as numeric states on videoItem, and outcomes go to
 * RalteVelService. pauseDownload and cancelDownload stop a running HTTP transfer through the
 * shared mHttp, and mUserPaused tells the worker whether that stop was a pause or a failure.
 */
package com.RalteVel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;

/**
 * Runs an HTTP download on its own thread, or hands a local .torrent file to libTorrent. Results
 * are reported through videoItem state and RalteVelService.
 */
public class DownloadItemHttp extends DownloadItem {

	private final String TAG = "DownloadItemHttp";
	Http mHttp;
	
	Context mContext;
	
	public DownloadItemHttp(Context context, VideoItem video) {
		
		mHttp = null;
		mContext = null;
		
		mThread = null;
		mUserPaused = false;
		
		// Fallback path; loadPreferences replaces it with the saved preference, if one exists,
		// before each start.
		mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
		
		mContext = context;
		videoItem = video;
	}
	
	@Override
	public boolean isDownloading() {
		// True while the HTTP worker thread is alive, or while the torrent engine exists and the
		// item is a torrent that reports itself as downloading.
		return (mThread != null && mThread.isAlive()) || (libTorrent.getInstance() != null && videoItem.isTorrent() && videoItem.isDownloading());
	}
	
	// states: 4 = finished, 10 = failed, 12 = paused
	@Override
	public boolean isWaiting4Download() {
		// Any other state, such as 0 set by resumeDownload or 3 left from an earlier start, counts
		// as waiting once nothing is running.
		return isDownloading()==false && videoItem.getVideoState()!=4 && videoItem.getVideoState()!=10 && videoItem.getVideoState()!=12;
	}
	
	@Override
	public boolean isPaused() {
		return videoItem.getVideoState()==12;
	}
	
	/**
	 * Set by pauseDownload before it cancels mHttp, so the worker reports the stopped transfer as
	 * paused rather than failed; each start clears it.
	 */
	boolean mUserPaused;

	Thread mThread;
	@Override
	public int startDownload() {
		
		int nRetVal = 0;
		// Returns 23 and does nothing if a transfer is already running; otherwise it returns 0 at
		// once. The real outcome arrives later through the videoItem state and RalteVelService.
		if( isDownloading() == true ) {
			nRetVal = 23;
		}	
		else {			
			// Read before the thread starts, so the save path already ends in a slash.
			loadPreferences();
			mUserPaused = false;
			videoItem.setState( 3 );	// downloading
			mThread = new Thread() {
				public void run() {
					if( MyUtils.isHttpURL(videoItem.getURL()) == true ) { 
						if( mHttp == null )
							mHttp = new Http( mContext );	// kept as a class member so the connection can be cancelled
						
						String urlStr;
						URL url = null;
						
						try {
							urlStr = videoItem.getURL();
							url = new URL(urlStr);
							
							HttpGet request = null;
							try {
								request = new HttpGet(url.toString());
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							
							// the request could not be built, most likely because the file name
							// contains characters that are not allowed in a URL; encode the file name
							if( request == null ) {
								String actualURL = urlStr;
								String fileName = null;
								String encodedFileName = null;
								String encodedURL = null;
								if( actualURL.lastIndexOf("/") < actualURL.length() - 1 ) {
									fileName = actualURL.substring( actualURL.lastIndexOf("/") + 1 );
								}
								if( fileName != null)
									encodedFileName = URLEncoder.encode(fileName, "UTF-8");							
								if( encodedFileName != null )					
									encodedURL = actualURL.substring(0,actualURL.lastIndexOf("/")+1) + encodedFileName;
								if( encodedURL != null )
									url = new URL(encodedURL);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
						
						// url is null only when the original URL itself was malformed; a failed
						// re-encoding leaves the original url in place.
						if( url == null ) {
							videoItem.setState(10);
							RalteVelService.reportDownloadError(videoItem.getHashId());
						}
						else {
							String saveName = MyUtils.cleanFileName( videoItem.getDisplayTitle(), "" );	
							String extention = "";
							// The file name comes from the cleaned display title, with an empty
							// extension appended.
							videoItem.setVideoFileSavedTo(mPrefDefaultDownloadPath + saveName + extention);
							String savedTo = mPrefDefaultDownloadPath + saveName + extention;
							
							int nDownloadResult = 22;		// Generic, but better then wrong.
							if( MyUtils.isHttpURL(videoItem.getURL()) == true ) {
								mHttp.setConvertFormat( false, videoItem.getHashId(), extention, true );
								nDownloadResult = mHttp.download( url, mPrefDefaultDownloadPath, saveName, false, videoItem.canResumable() );
							}
							// Only a result of 0 counts as success. Any other value is treated as
							// a pause if mUserPaused was set, and as a failure otherwise.
							if( nDownloadResult == 0 ) {
								videoItem.setState(4);		// change state to finished
								RalteVelService.reportDownloadFinished(videoItem.getHashId(), videoItem.getDisplayTitle(), videoItem.getDownloadedSize(), null, null, true);
							}
							else {
								if( mUserPaused == true ) {
									videoItem.setState(12);
									RalteVelService.reportHttpDownloadProgress( videoItem.getHashId(), videoItem.getDisplayTitle(), videoItem.getVideoSize(), videoItem.getDownloadedSize(), 0, videoItem.getVideoState());
								}
								else {
									videoItem.setState(10);
									RalteVelService.reportHttpDownloadError( videoItem.getHashId(), "" );											
								}
							}
						}
					} else { //	For bittorrent
						String saveToPath = videoItem.getURL();
						if( MyUtils.isTorrentFile(saveToPath) == true ) {
							videoItem.setTorrentFlag(true);
							if( libTorrent.getInstance() != null ){
								int nWaitTry = 0;
								// Polls up to 50 times, 200 ms apart (about 10 seconds), for a
								// torrent engine shutdown to finish before the torrent is added.
								while( libTorrent.getInstance().isShutdownInProgress() == true && nWaitTry < 50 ) {
									try {
										Thread.sleep(200);
									}
									catch (InterruptedException e) {
										e.printStackTrace();
									}
									nWaitTry++;
								}
								if( libTorrent.getInstance().isShutdownInProgress() == false ) {
									videoItem.setState(3);
									libTorrent.getInstance().AddTorrentDownload( videoItem, saveToPath );
								}
								else {
									videoItem.setState(10);
									RalteVelService.reportDownloadError( videoItem.getHashId() );
								}
							}
							else {
								videoItem.setState(10);
								RalteVelService.reportDownloadError( videoItem.getHashId() );
							}
						}
					}
				}
			};
			mThread.start();
		}
		
		return nRetVal;
	}
	
	private String mPrefDefaultDownloadPath;
	void loadPreferences() {
		if( mContext != null ) {
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			// For example, a stored "/sdcard/Video" becomes "/sdcard/Video/". When the key is
			// unset, the previous path is used as the default.
			mPrefDefaultDownloadPath = myPrefs.getString("pref_default_download_path_key", mPrefDefaultDownloadPath);
			if( mPrefDefaultDownloadPath.endsWith("/") == false )
				mPrefDefaultDownloadPath = mPrefDefaultDownloadPath + "/";
		}
	}

	@Override
	public void pauseDownload() {
		mUserPaused = true;
		if( isDownloading() == true ) {
			// Cancelling mHttp ends Http.download in the worker thread, which then sees
			// mUserPaused and marks the item paused.
			if( mThread != null && mThread.isAlive() && mHttp!=null ) {
				mHttp.cancel();
				videoItem.setState(12);
			}
			else if( libTorrent.getInstance() != null && videoItem.isTorrent() && videoItem.isDownloading() ) {
				libTorrent.getInstance().pauseTorrent(videoItem);
				videoItem.setState(12);
			}
		}
	}

	@Override
	public void resumeDownload() {
		// Does not start a transfer; startDownload must be called for that.
		videoItem.setState(0);	// waiting
	}

	@Override
	public void cancelDownload(int nRemoveFile) {
		// For HTTP, this cancels the transfer, and the worker then marks the item failed because
		// each start clears mUserPaused; no file is removed here. Torrent removal runs on its own
		// thread and passes nRemoveFile to libTorrent.
		if( isDownloading() == true || isPaused() == true) {
			if( videoItem.isTorrent() == false ) {
				if( mThread != null && mThread.isAlive() && mHttp!=null ) {
					mHttp.cancel();
				}
			}
			else {
				if( libTorrent.getInstance() != null && videoItem.isTorrent() && (videoItem.isDownloading() || videoItem.isPaused()) ) {
					final int deleteRemoveFiles = nRemoveFile;
					Thread deleteTrhead = new Thread() {
						public void run() {	
							libTorrent.getInstance().removeTorrent(videoItem, deleteRemoveFiles);	
						}
					};
					deleteTrhead.start();
				}
			}
		}		
	}

	@Override
	public int getDownloadSpeed() {
		// Speed, time remaining and file size are not tracked here and always read as 0.
		return 0;
	}

	@Override
	public int getTimeRemaining() {
		return 0;
	}

	@Override
	public int getFileSize() {
		return 0;
	}

	void updateConfiguration() {
		
	}
}
