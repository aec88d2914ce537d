/*
 * Parcelable request to open a tab: a URL and whether the tab is selected, written and read in the
 * same order.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tab that an addon asks the host to open. It writes its fields to a Parcel and reads them back in the same order.
 */
public class TabProperties implements Parcelable {
    public static final Parcelable.Creator CREATOR = new TabPropertiesCreator();

    public String url;
    public boolean selected;

    public TabProperties() {
    }

    /**
     * The byte argument is not read, and the url is read before the flag as in writeToParcel.
     */
    TabProperties(Parcel in, byte unused) {
        url = in.readString();
        // selected travels as an int, 1 for true and 0 for false, and any nonzero value reads back
        // as true.
        selected = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeInt(selected ? 1 : 0);
    }
}
