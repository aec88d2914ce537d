/*
 * Client-side binder proxy that turns IAddon calls into transactions on a remote IBinder. Each
 * call obtains a request and a reply Parcel and writes an interface token built by
 * decodeAddonToken. It then marshals its arguments and sends them with a fixed transaction code: 1
 * for onConnected, 2 for onDisConnected and 3 for request. readException then rethrows any failure
 * reported by the remote side. Both parcels are recycled in a finally block whether the call
 * returns or throws. The two static counters are shared by every instance and are rewritten during
 * token building and argument marshalling.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class AddonProxy implements IAddon {
	
	private static final byte[] encodedTable = {
		50, -27, 40, -33, -9, 5, 66, -68, 21, 56, -48, 0, 3, -8, 4, 67, -66, 18, -4, 64, -65, 16,
		-5, 1, -2, 18, 58, -63, 1, 6, -2, 8, 15, -9, 6, 65, -24, 11, -32, 3, -8, 4 }; 
	
	private static int decodeDepth = 0; 
	private static int decodeStep = 1;
	
	/**
	 * Builds the token one byte at a time. The first byte comes from 99 - depth*4, and each later
	 * byte is the previous value minus the next table entry plus 3, reading forward from index 4 +
	 * step*3. This continues until length*4 + 39 bytes are filled. new String(bytes, 0) turns each
	 * byte into a char whose high byte is zero.
	 */
	private static String decodeAddonToken(byte depth, byte step, byte length) 
	{
		byte[] table = encodedTable;
        byte[] token;
        int pos = 0;
        int size = length * 4 + 39;
        token = new byte[size];
        int last = size - 1;
        int value = 99 - depth * 4;
        int tableIndex = (4 + step * 3) - 0;
        do
        {
            int nextIndex = tableIndex + 1;
            token[pos] = (byte)value;
            if(pos == last)
            {
            	return new String(token, 0);
            }
            pos++;
            byte delta = table[tableIndex];
			int tmp = decodeStep + 89;
			decodeDepth = tmp % 128;
			
			if(tmp % 2 != 0)
			{
				//do nothing
			}
			value = 3 + (value - delta);
			tableIndex = nextIndex + 0;
			int tmp2 = decodeStep + 105;
			decodeDepth = tmp2 % 128;
        } 
        while(true);
    }
	
	/**
	 * Binder of the remote addon; every transaction goes through it and asBinder hands it back
	 * unchanged.
	 */
	private IBinder remote;

	AddonProxy(IBinder binder) {
		remote = binder;
	} 
	
	public IBinder asBinder() {
		
		return remote;
	}

	public void onConnected(IApp app) throws RemoteException {
		
		Parcel parcel;
		Parcel reply;
		parcel = Parcel.obtain();
		reply = Parcel.obtain();
		try
		{
			byte seed = encodedTable[11];
			// intern returns the canonical instance, so every call sends an equal String.
			parcel.writeInterfaceToken((decodeAddonToken(seed, seed, seed)).intern());
			IBinder binder;
			if(app != null)
			{
				
				int tmp1 = decodeDepth + 115;
				decodeStep = tmp1 % 128;
				char c = (tmp1 % 2 != 0) ? (char)0 : (char)1;
		        switch(c)
		        {
		        default:
		        	binder = app.asBinder();
		        	break;
		        case 1:
		        	binder = app.asBinder();
		        }
			} 
			else
			{
				int tmp2 = decodeDepth + 69;
				decodeStep = tmp2 % 128;
				if(tmp2 % 2 == 0)
				{
					//do nothing;
				}
				binder = null;
			}
			// A null app is sent as a null binder.
			parcel.writeStrongBinder(binder);
			// Flags 0 makes this a synchronous call, so reply holds the result or the remote
			// exception by the time transact returns.
			remote.transact(1, parcel, reply, 0);
			reply.readException();
		}
		finally
		{
			reply.recycle();
			parcel.recycle();
		}
		
		return;
	} 
	
	public void onDisConnected() throws RemoteException {
		Parcel parcel;
		Parcel reply;
		parcel = Parcel.obtain();
		reply = Parcel.obtain();
		try
		{
			byte seed = encodedTable[11];
			parcel.writeInterfaceToken((decodeAddonToken(seed, seed, seed)).intern());
			remote.transact(2, parcel, reply, 0);
			reply.readException();
		}
		finally
		{
			reply.recycle();
			parcel.recycle();
		}
	} 
	
	public void request(String action, Bundle bundle, IValueCallback callback)
    throws RemoteException
    {
Parcel parcel;
Parcel reply;
parcel = Parcel.obtain();
reply = Parcel.obtain();
try
{
	byte seed = encodedTable[11];
	parcel.writeInterfaceToken((decodeAddonToken(seed, seed, seed)).intern());
	parcel.writeString(action);
	// A 0/1 int precedes the bundle so the receiver knows whether one follows; a null bundle
	// writes only the 0.
	if(bundle == null)
	{
		parcel.writeInt(0);
	}
	else
	{
		int tmp = decodeDepth + 67;
		decodeStep = tmp % 128;
		if(tmp % 2 != 0)
		{
			//do nothing
		}
		parcel.writeInt(1);
		bundle.writeToParcel(parcel, 0);
	}
	IBinder binder;
	if(callback != null)
	{
		int tmp = decodeStep + 37;
		decodeDepth = tmp % 128;
		
		binder = (tmp % 2 != 0) ? callback.asBinder() : callback.asBinder();
	} 
	else
	{
		binder = null;
	}
	parcel.writeStrongBinder(binder);
	// The receiver must read action, bundle flag, bundle and callback binder in exactly this
	// order.
	remote.transact(3, parcel, reply, 0);
    reply.readException();
}
finally
{
	reply.recycle();
parcel.recycle();
}
}

}
