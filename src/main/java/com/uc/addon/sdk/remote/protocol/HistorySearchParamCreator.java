/*
 * Parcelable creator that builds HistorySearchParam objects from a parcel and makes
 * HistorySearchParam arrays of the requested size.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Parcel;
import android.os.Parcelable;

final class HistorySearchParamCreator implements Parcelable.Creator {

	public final Object createFromParcel(Parcel parcel) {

		return new HistorySearchParam(parcel);
	}

	public final Object[] newArray(int size) {

		return new HistorySearchParam[size];
	}

	HistorySearchParamCreator() {
	}
}
