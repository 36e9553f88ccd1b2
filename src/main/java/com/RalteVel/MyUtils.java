/*
 * Static helpers for hashing, URL and file-name checks, size formatting, storage paths, media
 * typing, copying and recursive deletion. MEDIA_TYPES is built once in the static block. Both the
 * media-type lookup (getMimeTypeForExt) and the media-file test (isMediaFiles) use it, so adding a
 * pair there makes the browser list that extension and gives viewer intents its type.
 */
package com.RalteVel;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File, URL and formatting helpers shared by the activity, the service and the download items.
 */
public class MyUtils {

	// Media types that the file browser lists and that viewer intents are typed with
	private static final Map<String, String> MEDIA_TYPES = new HashMap<String, String>();
	static {
		String[] pairs = {"mp4", "video/mp4", "3gp", "video/3gpp", "avi", "video/x-msvideo", "mkv", "video/x-matroska",
				"wmv", "video/x-ms-wmv", "flv", "video/x-flv", "mov", "video/quicktime", "mpg", "video/mpeg",
				"mp3", "audio/mpeg", "ogg", "audio/ogg", "wav", "audio/x-wav", "aac", "audio/aac", "flac", "audio/flac",
				"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif"};
		// The array alternates extension and type, so it is read in steps of two.
		for (int i = 0; i < pairs.length; i += 2) {
			MEDIA_TYPES.put(pairs[i], pairs[i + 1]);
		}
	}

	public static String toMd5(String text) {
		try {
			// A checked UnsupportedEncodingException would arrive as an IOException; neither it
			// nor a missing algorithm is expected, so both become unchecked.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// "& 0xff" stops negative bytes from sign-extending, so each byte gives exactly
				// two lowercase hex digits, 32 characters in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isHttpURL(String url) {
		if (url == null) {
			return false;
		}
		// Locale.US keeps case folding independent of the device language.
		String lower = url.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public static boolean isTorrentFile(String path) {
		return path != null && path.toLowerCase(Locale.US).endsWith(".torrent");
	}

	/**
	 * Replaces the characters that a file name cannot hold with replacement.
	 */
	public static String cleanFileName(String name, String replacement) {
		// Removes backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe
		// and control characters, then trims the ends.
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", replacement).trim();
	}

	public static String fileSizeToString(long size) {
		if (size < 1024) {
			return size + "B";
		}
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = size;
		int unit = -1;
		// Divides until the value is below 1024 or the units run out: 1536 gives "1.5KB", 1024
		// gives "1.0KB", and anything at or above 1024 TB stays in TB.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f%s", value, units[unit]);
	}

	public static String getExternalDir(boolean withSlash) {
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
		return withSlash ? dir + "/" : dir;
	}

	public static String getDefaultSavePath() {
		return getExternalDir(true) + "aDownloader/";
	}

	/**
	 * Usable bytes on the volume of path (or of its nearest existing parent); -1 when that
	 * cannot be told.
	 */
	public static long getFreeSpace(String path) {
		File file = (path == null) ? null : new File(path);
		// Walks up to the nearest existing ancestor: for a missing "/sdcard/a/b", /sdcard/a is
		// tried, then /sdcard.
		while (file != null && !file.exists()) {
			file = file.getParentFile();
		}
		if (file == null) {
			return -1;
		}
		return file.getUsableSpace();
	}

	public static String getMimeTypeForExt(String ext) {
		// ext must not be null; an unknown extension gets the wildcard type.
		String type = MEDIA_TYPES.get(ext.toLowerCase(Locale.US));
		return type == null ? "*/*" : type;
	}

	public static boolean isMediaFiles(String name) {
		// Only the text after the last dot counts: "a.tar.MP4" matches mp4, while "file." (empty
		// extension) and a name without a dot do not match.
		int dot = name.lastIndexOf(".");
		return dot >= 0 && MEDIA_TYPES.containsKey(name.substring(dot + 1).toLowerCase(Locale.US));
	}

	public static boolean copyFile(File src, String target) {
		File targetFile = new File(target);
		// A bare file name has no parent, so there is no folder to create.
		if (targetFile.getParentFile() != null) {
			targetFile.getParentFile().mkdirs();
		}
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(targetFile)) {
			byte[] buf = new byte[8192];
			int n;
			// The target is created or truncated, so an existing file is overwritten.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void DeleteRecursive(String path) {
		File file = new File(path);
		// listFiles returns null for a plain file or an unreadable folder, which ends the
		// recursion. Children are deleted first because a folder that is not empty cannot be
		// deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				DeleteRecursive(child.getPath());
			}
		}
		file.delete();
	}
}
