/*
 * View click listener that forwards each click to the remote listener held by a
 * RemoteView.ActionSetOnClick. A RemoteException from that binder call is printed, not rethrown.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.RemoteException;
import android.view.View;

class SetOnClickListener implements android.view.View.OnClickListener
{

    private RemoteView.ActionSetOnClick action;

    SetOnClickListener(RemoteView.ActionSetOnClick action)
    {
        this.action = action;
    }

    public void onClick(View view)
    {
        try
        {
            action.remoteListener.onClickRemote();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }
}
