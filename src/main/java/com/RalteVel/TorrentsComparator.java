/*
 * Orders Torrent objects by the field chosen in TorrentsSortBy, either ascending or with every
 * case's sign flipped when reversed is set.
 */
package com.RalteVel;

import java.util.Comparator;

public class TorrentsComparator implements Comparator<Torrent> {
	TorrentsSortBy sortBy;
	boolean reversed;

	public TorrentsComparator(TorrentsSortBy by, boolean isReversed) {
		sortBy = by;
		reversed = isReversed;
	}

	@Override
	public int compare(Torrent o1, Torrent o2) {
		int result = 0;
		
		// This branch is the ascending order.
		if (reversed == false) {
			switch (sortBy) {
			// Sizes are compared by hand, giving -1, 0 or 1. Equal sizes keep result at 0.
			case TotalSize:
				if (o1.getTotalSize() > o2.getTotalSize())
					result = 1;
				else if (o1.getTotalSize() < o2.getTotalSize())
					result = -1;
				break;
			case PartDone:
				if (o1.getPartDone() > o2.getPartDone())
					result = 1;
				else if (o1.getPartDone() < o2.getPartDone())
					result = -1;
				break;
			case DownloadSpeed:
				result = (new Integer(o1.getRateDownload()))
						.compareTo(new Integer(o2.getRateDownload()));
				break;
			case Ratio:
				result = (new Double(o1.getRatio())).compareTo(new Double(o2
						.getRatio()));
				break;
			case Status:
				result = o1.getStatusCode().compareStatusCodeTo(
						o2.getStatusCode());
				break;
			case DateAdded:
				result = o1.getDateAdded().compareTo(o2.getDateAdded());
				break;
			case DateDone:
				result = o1.getDateDone().compareTo(o2.getDateDone());
				break;
			// Any sortBy value not listed above falls back to a case-insensitive name order, done
			// by lowercasing both names.
			default:
				result = o1.getName().toLowerCase()
						.compareTo(o2.getName().toLowerCase());
				break;
			}
		} else { // reversed = true
			// Each case here mirrors the ascending branch with the sign flipped. Sizes 10 and 20
			// give 1 instead of -1, so the larger torrent comes first.
			switch (sortBy) {
			case TotalSize:
				if (o1.getTotalSize() > o2.getTotalSize())
					result = -1;
				else if (o1.getTotalSize() < o2.getTotalSize())
					result = 1;
				break;
			case PartDone:
				if (o1.getPartDone() > o2.getPartDone())
					result = -1;
				else if (o1.getPartDone() < o2.getPartDone())
					result = 1;
				break;
			case DownloadSpeed:
				// Subtracting from 0 negates the ascending comparison.
				result = 0 - (new Integer(o1.getRateDownload()))
						.compareTo(new Integer(o2.getRateDownload()));
				break;
			case Ratio:
				result = 0 - (new Double(o1.getRatio())).compareTo(new Double(o2
						.getRatio()));
				break;
			case Status:
				result = 0 - o1.getStatusCode().compareStatusCodeTo(
						o2.getStatusCode());
				break;
			case DateAdded:
				result = 0 - o1.getDateAdded().compareTo(o2.getDateAdded());
				break;
			case DateDone:
				result = 0 - o1.getDateDone().compareTo(o2.getDateDone());
				break;
			default:
				result = 0 - o1.getName().toLowerCase()
						.compareTo(o2.getName().toLowerCase());
				break;
			}
		}
		
		return result;
	}

}
