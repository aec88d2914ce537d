/*
 * Parcelable tab change: the tab's id with a new URL and title.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A change to an open tab. It writes its fields to a Parcel and reads them back in the same order.
 */
public class TabUpdateProperties implements Parcelable {
    public static final Parcelable.Creator CREATOR = new TabUpdatePropertiesCreator();

    public int tabId;
    public String url;
    public String title;

    public TabUpdateProperties() {
    }

    /**
     * The order tabId, url, title must match writeToParcel. The byte argument is not read.
     */
    TabUpdateProperties(Parcel in, byte unused) {
        tabId = in.readInt();
        url = in.readString();
        title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(tabId);
        out.writeString(url);
        // A null url or title round-trips as null through writeString and readString.
        out.writeString(title);
    }
}
