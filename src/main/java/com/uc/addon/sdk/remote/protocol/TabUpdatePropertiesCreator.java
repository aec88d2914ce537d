/*
 * Parcelable creator that rebuilds TabUpdateProperties from a parcel through its constructor
 * taking a parcel and a byte.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Parcel;
import android.os.Parcelable;

final class TabUpdatePropertiesCreator implements Parcelable.Creator
{

    TabUpdatePropertiesCreator()
    {
    }

    public final Object createFromParcel(Parcel parcel)
    {
        return new TabUpdateProperties(parcel, (byte) 0);
    }

    public final Object[] newArray(int size)
    {
        return null;
    }
}
