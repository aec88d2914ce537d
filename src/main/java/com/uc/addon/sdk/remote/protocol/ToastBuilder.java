/*
 * Parcelable toast request that holds its text and an int duration.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A toast that an addon asks the host to show. It writes its fields to a Parcel and reads them back in the same order.
 */
public class ToastBuilder implements Parcelable {
    public static final Parcelable.Creator CREATOR = new ToastBuilderCreator();

    public String text;
    public int duration;

    public ToastBuilder() {
    }

    /**
     * Reads the text, then the duration, as writeToParcel writes them. The byte argument is not
     * read.
     */
    ToastBuilder(Parcel in, byte unused) {
        text = in.readString();
        duration = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(text);
        // The duration passes through unchanged, and neither side checks its range.
        out.writeInt(duration);
    }
}
