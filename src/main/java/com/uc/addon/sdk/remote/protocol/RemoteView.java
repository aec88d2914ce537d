/*
 * Parcelable view description: a layout id plus lists of click and long-click actions, each tying
 * a view id to a listener Binder. writeToParcel writes each list as a count followed by its
 * entries. The Parcel constructor reads the counts back and wraps every non-null Binder in a
 * proxy, so the reading side can call the listeners across processes.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A view that an addon describes for the host to show: its layout and the click and long-click
 * actions set on its views, whose listeners are Binders back to the addon. It writes them to a
 * Parcel and reads them back in the same order.
 */
public class RemoteView implements Parcelable {
    public static final Parcelable.Creator CREATOR = new RemoteViewCreator();

    public int layoutId;
    /**
     * Both lists start empty rather than null, so writeToParcel can take their sizes without a
     * check.
     */
    public ArrayList<ActionSetOnClick> clickActions = new ArrayList<ActionSetOnClick>();
    public ArrayList<ActionSetOnLongClick> longClickActions = new ArrayList<ActionSetOnLongClick>();

    /** A click on the view with viewId goes to the remote listener. */
    public static class ActionSetOnClick {
        public int viewId;
        public IButtonClickListener remoteListener;

        public ActionSetOnClick(int viewId, IButtonClickListener remoteListener) {
            this.viewId = viewId;
            this.remoteListener = remoteListener;
        }
    }

    /** A long click on the view with viewId goes to the remote listener; handled is what the view reports. */
    public static class ActionSetOnLongClick {
        public int viewId;
        public ILongClickListener remoteListener;
        public boolean handled;

        public ActionSetOnLongClick(int viewId, ILongClickListener remoteListener, boolean handled) {
            this.viewId = viewId;
            this.remoteListener = remoteListener;
            this.handled = handled;
        }
    }

    public RemoteView() {
    }

    /**
     * Layout: layoutId; the click count, then a viewId and Binder per click; the long-click count,
     * then a viewId, handled flag and Binder per long click. One click on view 7 and no long
     * clicks gives layoutId, 1, 7, binder, 0.
     */
    RemoteView(Parcel in) {
        layoutId = in.readInt();
        // The count is read once and counted down, and a count of 0 or less reads no entries.
        for (int i = in.readInt(); i > 0; i--) {
            int viewId = in.readInt();
            IBinder binder = in.readStrongBinder();
            // A null Binder stays a null listener, and any other Binder is wrapped in a proxy.
            clickActions.add(new ActionSetOnClick(viewId, binder == null ? null : new ButtonClickListenerProxy(binder)));
        }
        for (int i = in.readInt(); i > 0; i--) {
            int viewId = in.readInt();
            // In long-click entries, handled sits between viewId and the Binder, matching the
            // write order. It travels as an int, and any nonzero value reads as true.
            boolean handled = in.readInt() != 0;
            IBinder binder = in.readStrongBinder();
            longClickActions.add(new ActionSetOnLongClick(viewId, binder == null ? null : new LongClickListenerProxy(binder), handled));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(layoutId);
        out.writeInt(clickActions.size());
        for (ActionSetOnClick action : clickActions) {
            out.writeInt(action.viewId);
            // A null listener is written as a null Binder, so every entry keeps its slot and the
            // count read back stays correct.
            out.writeStrongBinder(action.remoteListener == null ? null : action.remoteListener.asBinder());
        }
        out.writeInt(longClickActions.size());
        for (ActionSetOnLongClick action : longClickActions) {
            out.writeInt(action.viewId);
            // Written before the Binder, which is the order the reading constructor expects.
            out.writeInt(action.handled ? 1 : 0);
            out.writeStrongBinder(action.remoteListener == null ? null : action.remoteListener.asBinder());
        }
    }
}
