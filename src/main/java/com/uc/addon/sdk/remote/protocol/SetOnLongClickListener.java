/*
 * Long-click listener that calls the remote listener held by a RemoteView.ActionSetOnLongClick. It
 * returns the action's handled flag, even when the remote call throws RemoteException.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.RemoteException;
import android.view.View;

class SetOnLongClickListener implements android.view.View.OnLongClickListener
{

    private RemoteView.ActionSetOnLongClick action;

    SetOnLongClickListener(RemoteView.ActionSetOnLongClick action)
    {
        this.action = action;
    }

    public boolean onLongClick(View view)
    {
        try
        {
            action.remoteListener.onLongClickRemote();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return action.handled;
    }
}
