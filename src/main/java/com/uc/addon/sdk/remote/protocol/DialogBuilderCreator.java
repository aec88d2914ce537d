/*
 * Parcelable creator that rebuilds DialogBuilder objects from a parcel and allocates DialogBuilder
 * arrays of the requested size.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Parcel;
import android.os.Parcelable;

final class DialogBuilderCreator
    implements Parcelable.Creator
{

    DialogBuilderCreator()
    {
    }

    public final Object[] newArray(int size)
    {
        return new DialogBuilder[size];
    }

    public final Object createFromParcel(Parcel parcel)
    {
        return new DialogBuilder(parcel, (byte) 0);
    }
}
