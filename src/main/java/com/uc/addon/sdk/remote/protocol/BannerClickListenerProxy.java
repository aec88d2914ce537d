/*
 * Binder proxy that forwards banner events to a remote IBannerClickListener. A click is sent as
 * transaction 1 carrying the clicked index, and a dismissal as transaction 2 with no payload. Both
 * first write an interface token from decodeBannerToken, then check the reply with readException
 * and recycle both parcels in finally.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class BannerClickListenerProxy implements IBannerClickListener {

	private static final byte[] encodedTable = { 86, 24, 24, -61, 9, -5, -66, 68,
			-21, -56, 48, 0, -3, 8, -4, -67, 66, -18, 4, -64, 65, -16, 5,
			-1, 2, -18, -58, 63, -1, -6, 2, -8, -15, 9, -6, -65, 24,
			-10, 28, 10, -3, -12, 10, -50, 38, -6, -9, 5, -34, 26, 7, -2, -18, 6, -12, 10 };

	/**
	 * Fills 53 + step*2 bytes, the first being 99 + length*3. Each next byte adds 3 plus a table
	 * entry; the index starts at depth + 4 and is incremented before every read. Only the low 8
	 * bits of each value are stored.
	 */
	private static String decodeBannerToken(byte depth, short step, short length) {
		byte[] table = encodedTable;
		int steps = step;
        int size = 53 + steps * 2;
        byte[] token = new byte[size];
        int last = size - 1;
        int tableIndex = depth + 4 + 0;
        int value = 99 + length * 3;
        int pos = 0;
        do {
            tableIndex++;
            token[pos] = (byte)value;
            if (pos == last)
            {
            	return new String(token, 0);
            }
            byte delta = table[tableIndex];
            int next = pos + 1;
            value += 3 + delta;
            pos = next + 0;
        }
        while(true);
	}
	private IBinder remote;

	BannerClickListenerProxy(IBinder binder) {
		remote = binder;
	}

	public IBinder asBinder() {
		return remote;
	}

	public void onBannerClickRemote(int index) throws RemoteException {
		Parcel parcel;
		Parcel reply;
		parcel = Parcel.obtain();
		reply = Parcel.obtain();
		try {
			// Both methods seed the token with the same two table entries, so click and dismiss
			// carry an identical token.
			byte depthSeed = encodedTable[23];
			byte lengthSeed = encodedTable[11];
			parcel.writeInterfaceToken((decodeBannerToken(depthSeed, lengthSeed, lengthSeed)).intern());
			// The index is the sole payload, read as one int right after the token.
			parcel.writeInt(index);
			remote.transact(1, parcel, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			parcel.recycle();
		}
		return;
	}

	public void onBannerDismissRemote() throws RemoteException {
		Parcel parcel;
		Parcel reply;
		parcel = Parcel.obtain();
		reply = Parcel.obtain();
		try {
			byte depthSeed = encodedTable[23];
			byte lengthSeed = encodedTable[11];
			parcel.writeInterfaceToken((decodeBannerToken(depthSeed, lengthSeed, lengthSeed)).intern());

			remote.transact(2, parcel, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			parcel.recycle();
		}
		return;
	}
}
