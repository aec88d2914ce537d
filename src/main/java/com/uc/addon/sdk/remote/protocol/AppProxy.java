/*
 * Client-side binder proxy for IApp. getApplicationInfo sends transaction 2 and reads a string
 * array back. request sends transaction 1 with an action, an optional bundle and an optional
 * callback binder. Both calls first write an interface token from decodeAppToken, then check the
 * reply with readException and recycle both parcels in finally.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class AppProxy implements IApp {

	private static final byte[] encodedTable = { 31, -56, 43, -120, 9, -5, -66, 68, -21, -56, 48, 0, -3, 8, -4,
			-67, 66, -18, 4, -64, 65, -16, 5, -1, 2, -18, -58, 63, -1, -6, 2, -8, -15, 9,
			-6, -65, 24, -11, 44, -3 };
	
	private static int decodeDepth = 0;
	private static int decodeStep = 1;
	
	/**
	 * Builds the token as 37 - step*3 bytes starting at 99 - depth*2, with each later byte adding
	 * the next table entry plus 3. The index starts at 3 - length*4 and the entry read is always
	 * the one just after it, so the first delta used is one past that start.
	 */
	private static String decodeAppToken(byte depth, int step, byte length) 
	{
		int size = 37 - step * 3;
		byte[] table = encodedTable;
		byte[] token = new byte[size];
        int last = size - 1;
        int value = 99 - depth * 2;
        int tableIndex = (3 - length * 4) - 0;
        int pos = 0;
        do
        {
            int nextIndex = tableIndex + 1; 
            token[pos] = (byte)value;
            if(pos == last)
            {
            	return new String(token, 0);
            }
            byte delta = table[nextIndex];
            pos++;
            
			int tmp = decodeStep + 45;
			decodeDepth = tmp % 128;
			
			if(tmp % 2 != 0)
			{
				value = (value + delta) + 3;
			} 
			else
			{
				value = value + delta + 3;
			}
			tableIndex = nextIndex + 0;
        } 
        while(true);
	}

	private IBinder remote;

	AppProxy(IBinder binder) {
		remote = binder;
	}

	public IBinder asBinder() {
		return remote;
	}

	public String[] getApplicationInfo() throws RemoteException {
		Parcel parcel = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		// createStringArray can also leave this null when the remote side wrote a null array; if
		// readException throws, the exception propagates instead.
		String result[] = null;
		try {
			byte seed = encodedTable[11];
			parcel.writeInterfaceToken((decodeAppToken(seed, seed, seed)).intern());
			remote.transact(2, parcel, reply, 0);
			reply.readException();
			result = reply.createStringArray();
		} finally {
			reply.recycle();
			parcel.recycle();
		}
		return result;
	}

	public void request(String action, Bundle bundle, IValueCallback callback)
			throws RemoteException {
		Parcel parcel;
		Parcel reply;
		parcel = Parcel.obtain();
		reply = Parcel.obtain();
		try {
			IBinder binder;
			byte seed = encodedTable[11];
			parcel.writeInterfaceToken((decodeAppToken(seed, seed, seed)).intern());
			parcel.writeString(action);
			
			// Writing flag 1 plus the bundle, or only 0, lets the remote side tell a null bundle
			// from an empty one.
			if(bundle != null)
			{
				int tmp = decodeStep + 73;
				decodeDepth = tmp % 128;
				if(tmp % 2 == 0)
				{
					//do nothing
				}
				parcel.writeInt(1);
				bundle.writeToParcel(parcel, 0);
				int tmp4 = decodeDepth + 75;
				decodeStep = tmp4 % 128;
				if(tmp4 % 2 == 0)
				{
					//do nothing
				}
			} 
			else
			{
				parcel.writeInt(0);
				int tmp1 = decodeStep + 3;
				decodeDepth = tmp1 % 128;
				if(tmp1 % 2 == 0)
				{
					//do nothing
				}
			}
			
			if(callback != null)
			{
				int tmp2 = decodeDepth + 27;
				decodeStep = tmp2 % 128;
				if(tmp2 % 2 == 0)
				{
					//do nothing
				}
				binder = callback.asBinder();
			} 
			else
			{
				int tmp3 = decodeDepth + 119;
				decodeStep = tmp3 % 128;
				if(tmp3 % 2 == 0)
				{
					//do nothing
				}
				binder = null;
			}
			
			// A null callback goes out as a null binder, which the remote side reads back as null.
			parcel.writeStrongBinder(binder);
			remote.transact(1, parcel, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			parcel.recycle();
		}
		return;
	}
}
