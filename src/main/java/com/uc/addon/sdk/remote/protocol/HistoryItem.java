/*
 * Parcelable history entry holding two strings and a long timestamp.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the host's browsing history. It writes its fields to a Parcel and reads them back in the same order.
 */
public class HistoryItem implements Parcelable {
    public static final Parcelable.Creator CREATOR = new HistoryItemCreator();

    public String title;
    public String url;
    public long visitTime;

    public HistoryItem() {
    }

    /**
     * Unlike most classes here, this constructor takes only the Parcel. Reads must mirror
     * writeToParcel: title, url, visitTime.
     */
    HistoryItem(Parcel in) {
        title = in.readString();
        url = in.readString();
        visitTime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
        // The long is written last, so a reader must consume both strings first.
        out.writeLong(visitTime);
    }
}
