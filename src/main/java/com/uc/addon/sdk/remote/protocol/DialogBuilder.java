/*
 * Parcelable dialog request that carries a title, a message and the texts of its positive and
 * negative buttons as four strings.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A dialog that an addon asks the host to show. It writes its fields to a Parcel and reads them back in the same order.
 */
public class DialogBuilder implements Parcelable {
    public static final Parcelable.Creator CREATOR = new DialogBuilderCreator();

    public String title;
    public String message;
    public String positiveText;
    public String negativeText;

    public DialogBuilder() {
    }

    /**
     * Fields are read in the order writeToParcel writes them, and reordering either side shifts
     * every later field. The byte argument is not read.
     */
    DialogBuilder(Parcel in, byte unused) {
        title = in.readString();
        message = in.readString();
        positiveText = in.readString();
        negativeText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Null strings survive the round trip, because writeString records null and readString
        // returns it.
        out.writeString(title);
        out.writeString(message);
        out.writeString(positiveText);
        out.writeString(negativeText);
    }
}
