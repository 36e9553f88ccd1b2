/*
 * Holds a flat list of slash-separated torrent file paths with their sizes and a per-file check
 * status, and lets a caller browse them as a directory tree. The browsing position lives in
 * mCurrent: enterDirectroy and upperDir move it, and getSelectStatus, selectFile, isDirectory and
 * both listFiles overloads read names relative to it. The three arrays line up by index, so entry
 * i of each describes the same file. Status entries start at 0 until initAutoSelectFiles or
 * selectFile writes one of the CHECK constants, and the counting and size methods read those
 * entries.
 */
package com.RalteVel;

import java.util.Vector;

class TorrentFilesTree {
	private String mCurrent = "";
	String[] mFiles = null;
	long[] mFileSizes = null;
	int[] mCheckStatus = null;
	static final int CHECK_CHECKED = 1;
	static final int CHECK_PARTTIAL_CHECKED = 2;
	static final int CHECK_UNCHECKED = 3;
	private String TAG = "TorrentFilesTree";
	
	public TorrentFilesTree(String[] fileNameList, long[] fileSizeList) {
		mFiles = fileNameList;
		mFileSizes = fileSizeList;
		// A fresh int array is all 0, which matches none of the CHECK constants, so every count of
		// checked files is 0 until statuses are written.
		mCheckStatus = new int[mFiles.length];
	}
	
	public int[] getSelectStatusList() {
		return mCheckStatus;
	}
	
	public int getSelectStatus(String sFile, boolean isDir) {
		int status = CHECK_UNCHECKED;
		String sFull;
		// Joins the name onto the current directory, so "b" inside "a" becomes "a/b".
		if (mCurrent.length() == 0) {
			sFull = sFile;
		} else {
			sFull = mCurrent + "/" + sFile;
		}
		if (isDir) {
			// The trailing slash makes folder "a" match "a/x" but not "ab/x".
			sFull = sFull + "/";
			boolean hasUnchecked = false;
			for (int i = 0; i < mFiles.length; i++) {
				if (mFiles[i].startsWith(sFull)) {
					// A folder is partial once checked and unchecked children both appear, in
					// either order. For children CHECKED then UNCHECKED, status becomes CHECKED
					// and the second child triggers partial. For UNCHECKED then CHECKED,
					// hasUnchecked triggers it. If every child is unchecked, or no file matches,
					// the result stays CHECK_UNCHECKED.
					if (((status == CHECK_CHECKED) && (mCheckStatus[i] == CHECK_UNCHECKED))
							|| (hasUnchecked && (mCheckStatus[i] == CHECK_CHECKED))) { // Should be partial checked
						status = CHECK_PARTTIAL_CHECKED;
						break;
					}
					if (mCheckStatus[i] == CHECK_CHECKED) {
						status = CHECK_CHECKED;
					} else if (mCheckStatus[i] == CHECK_UNCHECKED) {
						hasUnchecked = true;
					}
				}
			}
		} else {
			for (int i = 0; i < mFiles.length; i++) {
				if (mFiles[i].equals(sFull)) {
					status = mCheckStatus[i];
					break;
				}
			}
		} 
		return status;
	}
	
	public void enterDirectroy(String sFile) {
		if (mCurrent.length() == 0) {
			mCurrent = sFile;
		} else {
			mCurrent = mCurrent + "/" + sFile;
		}
	}
	
	/**
	 * Drops the last path segment, so "a/b" becomes "a" and "a" becomes "". It returns false only
	 * when already at the root.
	 */
	public boolean upperDir() {
		if (mCurrent.length() == 0) {
			return false;
		} else {
			if (mCurrent.contains("/")) {
				mCurrent = mCurrent.substring(0, mCurrent.lastIndexOf("/"));
			} else {
				mCurrent = "";
			}
			return true;
		}
	}
	
	public int getSelectedNumber() {
		int num = 0;
		for (int i = 0; i < mCheckStatus.length; i++) {
			if (mCheckStatus[i] == CHECK_CHECKED) {
				num++;
			}
		}
		
		return num;
	}
	
	public long getSelectedFilesSize() {
		long size = 0;
		for (int i = 0; i < mCheckStatus.length; i++) {
			if (mCheckStatus[i] == CHECK_CHECKED) {
				size += mFileSizes[i];
			}
		}
		
		return size;
	}
	
	public int getTotalNumber() {
		return mCheckStatus.length;
	}
	
	public long getTotalFilesSize() {
		long size = 0;
		for (int i = 0; i < mCheckStatus.length; i++) {
			size += mFileSizes[i];
		}
		
		return size;
	}

	/**
	 * sFilters is a comma-separated list of extensions to leave unchecked, and every other file is
	 * checked. With "txt,nfo", "x/readme.txt" yields "txt", and ",txt,nfo," contains ",txt,", so
	 * it is unchecked. The surrounding commas stop "mp" from matching "mp4". An empty filter, or a
	 * name with no dot or ending in a dot, leaves the file checked.
	 */
	public void initAutoSelectFiles(String sFilters) {
		int nIdex;
		String sExt;
		boolean isSelect;
		for (int i = 0; i < mFiles.length; i++) {
			isSelect = true;
			if (sFilters.length() > 0) {
				String sFileName = mFiles[i];
				nIdex = sFileName.lastIndexOf(".");
				if (nIdex >= 0 && nIdex < sFileName.length() - 1) {
					sExt = sFileName.substring(nIdex + 1, sFileName.length());
					if (("," + sFilters + ",").contains("," + sExt + ",")) {
						isSelect = false;
					}
				}
			}
			if (isSelect) {
				mCheckStatus[i] = CHECK_CHECKED;
			} else {
				mCheckStatus[i] = CHECK_UNCHECKED;
			}
		}
	}
	
	/**
	 * checkAction is stored as given, for every file under a folder or for the single exact match
	 * of a file.
	 */
	public void selectFile(String file, int checkAction, boolean isDirectory) {
		String sFull;
		if (mCurrent.length() == 0) {
			sFull = file;
		} else {
			sFull = mCurrent + "/" + file;
		}
		if (isDirectory) {
			sFull = sFull + "/";
		}

		if (isDirectory) {
			for (int i = 0; i < mFiles.length; i++) {
				if (mFiles[i].startsWith(sFull)) {
					mCheckStatus[i] = checkAction;
				}
			}
		} else {
			for (int i = 0; i < mFiles.length; i++) {
				if (mFiles[i].equals(sFull)) {
					mCheckStatus[i] = checkAction;
					break;
				}
			}
		}
	}
	
	/**
	 * Returns the immediate children of the current directory, each name once, in first-seen
	 * order. With mCurrent "a" and files "a/b/c" and "a/d", the result is "b" and "d".
	 */
	public Vector<String> listFiles() {
		Vector<String> list = new Vector<String>();
		String result = "";
		for (int i = 0; i < mFiles.length; i++) {
			if (mCurrent.length() == 0 || mFiles[i].startsWith(mCurrent + "/")) {
				if (mCurrent.length() == 0) {
					result = mFiles[i]; 
				} else {
					result = mFiles[i].substring(mCurrent.length() + 1, mFiles[i].length());
				}
				if (result.contains("/")) { // is sub folder
					result = result.substring(0, result.indexOf("/"));
				}

				if (!list.contains(result)) {
					list.add(result);
				}
			}
		}	
		
		return list;
	}
	
	public void listFiles(Vector<String> list, Vector<Long> sizeList) {
		String result = "";
		long fileSize = -1;
		for (int i = 0; i < mFiles.length; i++) {
			if (mCurrent.length() == 0 || mFiles[i].startsWith(mCurrent + "/")) {
				if (mCurrent.length() == 0) {
					result = mFiles[i]; 
				} else {
					result = mFiles[i].substring(mCurrent.length() + 1, mFiles[i].length());
				}
				if (result.contains("/")) { // is sub folder
					result = result.substring(0, result.indexOf("/"));
					// A folder's size is reported as -1. Only the first path that produces a name
					// is added, so sizeList stays aligned with list.
					fileSize = -1;
				} else {
					fileSize = mFileSizes[i];
				}

				if (!list.contains(result)) {
					list.add(result);
					sizeList.add(Long.valueOf(fileSize));
				}
			}
		}	
	}
	
	/**
	 * A name is a folder when some path continues past it with a "/".
	 */
	public boolean isDirectory(String file) {
		String sFull;
		if (mCurrent.length() == 0) {
			sFull = file;
		} else {
			sFull = mCurrent + "/" + file;
		}
		for (int i = 0; i < mFiles.length; i++) {
			if (mFiles[i].startsWith(sFull + "/") && mFiles[i].length() > sFull.length()) {
				return true;
			}
		}
		return false;
	}
}
