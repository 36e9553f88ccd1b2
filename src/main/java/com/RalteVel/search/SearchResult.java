/*
 * Immutable search hit passed between components as a Parcelable. writeToParcel and CREATOR must
 * handle the fields in the same order. The date travels as epoch milliseconds.
 */
package com.RalteVel.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One search hit. Seeds and leechers are negative when the site does not tell them.
 */
public class SearchResult implements Parcelable {
	private final String mTitle;
	private final String mSize;
	private final int mSeeds;
	private final int mLeechers;
	private final Date mAddedDate;
	private final String mTorrentUrl;
	private final String mDetailsUrl;

	public SearchResult(String title, String size, int seeds, int leechers, Date addedDate, String torrentUrl,
			String detailsUrl) {
		mTitle = title;
		mSize = size;
		mSeeds = seeds;
		mLeechers = leechers;
		mAddedDate = addedDate;
		mTorrentUrl = torrentUrl;
		mDetailsUrl = detailsUrl;
	}

	public String getTitle() { return mTitle; }
	public String getSize() { return mSize; }
	public int getSeeds() { return mSeeds; }
	public int getLeechers() { return mLeechers; }
	public Date getAddedDate() { return mAddedDate; }
	public String getTorrentUrl() { return mTorrentUrl; }
	public String getDetailsUrl() { return mDetailsUrl; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mTitle);
		out.writeString(mSize);
		out.writeInt(mSeeds);
		out.writeInt(mLeechers);
		// A null date is written as -1, and reading treats any negative time as null.
		out.writeLong(mAddedDate == null ? -1 : mAddedDate.getTime());
		out.writeString(mTorrentUrl);
		out.writeString(mDetailsUrl);
	}

	public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
		public SearchResult createFromParcel(Parcel in) {
			String title = in.readString();
			String size = in.readString();
			int seeds = in.readInt();
			int leechers = in.readInt();
			long date = in.readLong();
			// Java evaluates constructor arguments left to right, so the two readString calls take
			// the torrent URL before the details URL, matching the write order.
			return new SearchResult(title, size, seeds, leechers, date < 0 ? null : new Date(date), in.readString(),
					in.readString());
		}

		public SearchResult[] newArray(int size) {
			return new SearchResult[size];
		}
	};
}
