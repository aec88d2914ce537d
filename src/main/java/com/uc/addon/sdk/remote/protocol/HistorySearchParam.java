/*
 * Parcelable history query made of a keyword, a time range and a result limit.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A search of the host's browsing history. It writes its fields to a Parcel and reads them back in the same order.
 */
public class HistorySearchParam implements Parcelable {
    public static final Parcelable.Creator CREATOR = new HistorySearchParamCreator();

    public String keyword;
    public long startTime;
    public long endTime;
    public int maxResults;

    public HistorySearchParam() {
    }

    /**
     * Reads keyword, startTime, endTime and maxResults in the exact order writeToParcel writes
     * them; changing one side alone misreads every later field.
     */
    HistorySearchParam(Parcel in) {
        keyword = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        maxResults = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order defines the layout shared with the other process and must stay in step
        // with the reading constructor.
        out.writeString(keyword);
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeInt(maxResults);
    }
}
