/*
 * Parcelable creator that rebuilds ToastBuilder objects from a parcel and allocates ToastBuilder
 * arrays of the requested size.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Parcel;
import android.os.Parcelable;

final class ToastBuilderCreator
    implements Parcelable.Creator
{

    ToastBuilderCreator()
    {
    }

    public final Object[] newArray(int size)
    {
        return new ToastBuilder[size];
    }

    public final Object createFromParcel(Parcel parcel)
    {
        return new ToastBuilder(parcel, (byte) 0);
    }
}
