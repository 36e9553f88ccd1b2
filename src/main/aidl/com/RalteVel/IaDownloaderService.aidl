package com.RalteVel;

import com.RalteVel.IaDownloaderCbk;

interface IaDownloaderService {
	void registerCallback(IaDownloaderCbk cb);
	void unregisterCallback(IaDownloaderCbk cb);
	int QueueDownload(String initUrl, String title);
	void shutdown();
	void loadHistory();
	void reloadPreferences();
	int CancelDownload(String itemId, int bRemoveFiles);
	int parseTorrent(String torrentPath);
	int queueTorrentDownload(String torrentPath, String torrentId, String torrentTitle, in int[] selectedList);
	int pauseTorrent(String itemId);
	int resumeTorrent(String itemId);
}
