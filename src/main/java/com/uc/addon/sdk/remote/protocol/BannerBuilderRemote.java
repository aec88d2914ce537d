/*
 * Parcelable banner request whose click listener crosses processes as a Binder and is rebuilt as a
 * proxy on the reading side.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.IBinder;

/**
 * A banner that an addon asks the host to show; its clicks come back through the listener. It writes its fields to a Parcel and reads them back in the same order.
 */
public class BannerBuilderRemote implements Parcelable {
    /**
     * CREATOR is the static field Android looks up to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new BannerBuilderRemoteCreator();

    public String title;
    public String message;
    public String[] buttons;
    public IBannerClickListener listener;

    public BannerBuilderRemote() {
    }

    /**
     * The byte argument is not read. Reads must follow writeToParcel exactly: title, message,
     * buttons, then the listener's Binder.
     */
    BannerBuilderRemote(Parcel in, byte unused) {
        title = in.readString();
        message = in.readString();
        // createStringArray reads back the length and strings that writeStringArray wrote, and a
        // null array returns as null.
        buttons = in.createStringArray();
        IBinder binder = in.readStrongBinder();
        listener = binder == null ? null : new BannerClickListenerProxy(binder);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(message);
        out.writeStringArray(buttons);
        // A null listener is written as a null Binder, and the reading constructor turns that back
        // into a null listener.
        out.writeStrongBinder(listener == null ? null : listener.asBinder());
    }
}
