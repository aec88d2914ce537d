/*
 * Parcelable creator that reconstructs RemoteView objects from a parcel and makes RemoteView
 * arrays of the requested size.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Parcel;
import android.os.Parcelable;

final class RemoteViewCreator implements Parcelable.Creator
{

    RemoteViewCreator()
    {
    }

    public final Object[] newArray(int size)
    {
        return new RemoteView[size];
    }

    public final Object createFromParcel(Parcel parcel)
    {
        return new RemoteView(parcel);
    }
}
