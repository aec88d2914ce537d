/*
 * Parcelable creator that rebuilds TabProperties from a parcel through the TabProperties
 * constructor taking a parcel and a byte.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Parcel;
import android.os.Parcelable;

final class TabPropertiesCreator
    implements Parcelable.Creator
{

    TabPropertiesCreator()
    {
    }

    public final Object createFromParcel(Parcel parcel)
    {
        return new TabProperties(parcel, (byte) 0);
    }

    public final Object[] newArray(int size)
    {
        return null;
    }
}
