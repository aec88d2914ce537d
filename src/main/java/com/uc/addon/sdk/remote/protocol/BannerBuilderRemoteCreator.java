/*
 * Parcelable creator that rebuilds BannerBuilderRemote objects from a parcel and allocates typed
 * BannerBuilderRemote arrays of the requested size.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Parcel;
import android.os.Parcelable;

final class BannerBuilderRemoteCreator implements Parcelable.Creator
{

    BannerBuilderRemoteCreator()
    {
    }

    public final Object[] newArray(int size)
    {
        return new BannerBuilderRemote[size];
    }

    public final Object createFromParcel(Parcel parcel)
    {
        return new BannerBuilderRemote(parcel, (byte) 0);
    }
}
