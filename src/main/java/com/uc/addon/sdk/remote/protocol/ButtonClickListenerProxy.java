/*
 * Binder proxy that forwards a button click to a remote IButtonClickListener as transaction 1,
 * with no payload after the interface token from decodeButtonToken. The reply is checked with
 * readException. Both parcels are recycled in finally, even when transact throws.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ButtonClickListenerProxy implements IButtonClickListener {
	
	private static final byte[] encodedTable = { 97, 22, -24, -55, -9, 5, 66, -68, 21, 56, -48, 0, 3, -8, 4, 67, -66, 18, -4, 64, -65, 16, -5, 
		1, -2, 18, 58, -63, 1, 6, -2, 8, 15, -9, 6, 65, -24, 10, -48, 4, 3, 8, 4, 46, -38, 6, 9, -5, 34, -26, -7, 2, 18, -6, 12, -10 };
  
  private static int decodeDepth = 1;

	private IBinder remote;
	
	/**
	 * Produces 53 + depth*4 bytes, starting at 99 + step*3 and reading the table from index 4 -
	 * step*2. Each next byte is the previous value minus the entry plus 3, and only the low 8 bits
	 * are kept.
	 */
	private static String decodeButtonToken(byte depth, byte step, byte length) 
	{
		 int tableIndex = ((4 - step * 2) - 0);
		 int value = step * 3 + 99;
		 byte[] table = encodedTable;
	     byte[] token = new byte[53 + depth * 4];
	     int last = token.length - 1;
	     int pos = 0;
	 
	     do
	     {
	       int next = pos + 1; 
	       token[pos] = (byte)value;
	       if (pos == last)
	       {
	    	  return new String(token, 0);
	       }
	        byte delta = table[tableIndex];
	        int tmp = decodeDepth + 57;
	        if(tmp % 2 != 0)
	        {
	          //do nothing
	        }
	        tableIndex++;
	        value = value - delta + 3;
	        pos = next + 0;
	     }
	     while (true);
	}

	ButtonClickListenerProxy(IBinder binder) {
		remote = binder;
	}
	
	public IBinder asBinder() {
		return remote;
	}

	public void onClickRemote() throws RemoteException {
		Parcel parcel;
		Parcel reply;
		parcel = Parcel.obtain();
		reply = Parcel.obtain();
		try {
			byte seed = encodedTable[11];
			parcel.writeInterfaceToken((decodeButtonToken(seed, seed, seed)).intern());
			remote.transact(1, parcel, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			parcel.recycle();
		}
		return;
	}
}
