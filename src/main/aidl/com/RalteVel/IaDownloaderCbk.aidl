package com.RalteVel;

interface IaDownloaderCbk {
	void onParseTorrentReady(String torrentPath, String itemId, String itemTitle, String itemDesc, in String[] fileNameList, in long[] fileSizeList);
	void onUpdateDownloadProcessFinished();
	void onDownloadProcess(String itemId, String title, int state, long totalSize, long uploaded, float progress, int dlrate, int uprate, int totalpeers, int connectedpeers);
	void onDownloadFinished(String itemId, String title, long itemSize, String savePath, String saveDate, boolean isHttp);
	void onDownloadError(String itemId, String title, boolean isHttp);
	void onLoadIpFilterProgress(int progress, int totalSections);
}
