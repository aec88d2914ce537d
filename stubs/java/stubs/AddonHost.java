/*
 * Stand-in for the addon host, the browser side of the com.uc addon Binder calls. It is a Binder
 * that reads each transaction a proxy sends (the interface token, then the arguments that the
 * transaction code carries for the interface it stands for), keeps what it read, and answers:
 * getApplicationInfo with the host's info, every call with the exception set by failWith, if any;
 * once it is dead, each call fails as a call to a host whose process is gone.
 */
package stubs;

import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddonHost extends Binder {
    /** The interface that a host Binder stands for; it decides how each code's arguments are read. */
    public enum Kind { ADDON, APP, BUTTON_CLICK, BANNER_CLICK, LONG_CLICK }

    /** One transaction as read: its code, the interface token and its arguments. */
    public static class Call {
        public final int code;
        public final String token;
        public final List<Object> args = new ArrayList<Object>();

        Call(int code, String token) {
            this.code = code;
            this.token = token;
        }
    }

    private final Kind kind;
    private final String[] applicationInfo;
    public final List<Call> calls = new ArrayList<Call>();
    private RuntimeException failure;
    private boolean dead;

    public AddonHost(Kind kind, String... applicationInfo) {
        this.kind = kind;
        this.applicationInfo = applicationInfo;
    }

    /** Every later call is answered with this exception written into the reply. */
    public void failWith(RuntimeException failure) {
        this.failure = failure;
    }

    /** The host's process is gone: calls fail before they are read. */
    public void die() {
        dead = true;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (dead) throw new DeadObjectException();
        // writeInterfaceToken's header as Robolectric's Parcel writes it: the strict-mode policy, then the token
        data.readInt();
        Call call = new Call(code, data.readString());
        readArguments(call, data);
        calls.add(call);
        if (failure != null) {
            reply.writeException(failure);
            return true;
        }
        reply.writeNoException();
        if (kind == Kind.APP && code == 2) reply.writeStringArray(applicationInfo);
        return true;
    }

    private void readArguments(Call call, Parcel data) {
        switch (kind) {
            case ADDON:
                if (call.code == 1) call.args.add(data.readStrongBinder());
                if (call.code == 3) readRequest(call, data);
                break;
            case APP:
                if (call.code == 1) readRequest(call, data);
                break;
            case BANNER_CLICK:
                if (call.code == 1) call.args.add(data.readInt());
                break;
            default:
                break;
        }
    }

    private static void readRequest(Call call, Parcel data) {
        call.args.add(data.readString());
        call.args.add(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
        call.args.add(data.readStrongBinder());
    }

    @Override
    public String toString() {
        return "AddonHost " + kind + " " + Arrays.toString(applicationInfo);
    }
}
