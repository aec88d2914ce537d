/*
 * Parcelable creator that builds HistoryItem objects from a parcel and makes HistoryItem arrays of
 * the requested size.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Parcel;
import android.os.Parcelable;

final class HistoryItemCreator implements Parcelable.Creator {

	public final Object createFromParcel(Parcel parcel) {

		return new HistoryItem(parcel);
	}

	public final Object[] newArray(int size) {

		return new HistoryItem[size];
	}

	HistoryItemCreator() {
	}
}
