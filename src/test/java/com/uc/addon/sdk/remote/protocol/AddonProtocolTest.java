/*
 * Tests the add-on protocol's binder proxies, parcelable types, runnables and click listeners
 * against AddonHost, a stub binder that records each transaction's code, arguments and interface
 * token and can be made to fail or to die. Proxies are checked by transaction code and argument
 * order. Parcelables are checked by writing them to a Parcel and reading them back through their
 * CREATOR. Runnables are checked by the strings their listener calls append to one list. Fields
 * that carry binders are checked by identity, since the tests expect the same IBinder object back
 * out of the Parcel.
 */
package com.uc.addon.sdk.remote.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.uc.addon.sdk.remote.DownloadTaskArg;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AddonHost;
import stubs.AddonHost.Kind;

@RunWith(RobolectricTestRunner.class)
public class AddonProtocolTest {

    /**
     * A shared callback whose binder is an ADDON stub; only its identity is used, which
     * checkRequest compares against.
     */
    private static final IValueCallback CALLBACK = new IValueCallback() {
        private final IBinder binder = new AddonHost(Kind.ADDON);

        public IBinder asBinder() {
            return binder;
        }
    };

    /**
     * A fresh Bundle is built for each call, so no request sees another's changes.
     */
    private static Bundle bundle() {
        Bundle args = new Bundle();
        args.putString("url", "http://example.com/");
        return args;
    }

    /**
     * A request transaction carries name, bundle and callback binder in that order; only the code
     * differs by interface, 3 on the add-on proxy and 1 on the app proxy.
     */
    private static void checkRequest(AddonHost.Call call, int code) {
        assertEquals(code, call.code);
        assertEquals("open", call.args.get(0));
        assertEquals("http://example.com/", ((Bundle) call.args.get(1)).getString("url"));
        assertSame(CALLBACK.asBinder(), call.args.get(2));
    }

    @Test
    public void eachProxyCallReachesTheHostWithItsArguments() throws Exception {
        AddonHost addonHost = new AddonHost(Kind.ADDON);
        // The app host is given the two strings that getApplicationInfo must return.
        AddonHost appHost = new AddonHost(Kind.APP, "browser", "12.0");
        AddonProxy addon = new AddonProxy(addonHost);
        AppProxy app = new AppProxy(appHost);

        // The call order sets the recorded indices and codes: connect is 1, disconnect is 2 and
        // request is 3.
        addon.onConnected(app);
        addon.onDisConnected();
        addon.request("open", bundle(), CALLBACK);
        assertEquals(3, addonHost.calls.size());
        assertEquals(1, addonHost.calls.get(0).code);
        // onConnected writes the app proxy's binder, so the host receives appHost itself.
        assertSame(appHost, addonHost.calls.get(0).args.get(0));
        assertEquals(2, addonHost.calls.get(1).code);
        checkRequest(addonHost.calls.get(2), 3);
        // Each transaction carries a non-empty interface token, and the same token for every call
        // on one proxy.
        assertFalse(addonHost.calls.get(0).token.isEmpty());
        assertEquals(addonHost.calls.get(0).token, addonHost.calls.get(2).token);

        assertArrayEquals(new String[] {"browser", "12.0"}, app.getApplicationInfo());
        app.request("open", bundle(), CALLBACK);
        // Index 1 is used because the getApplicationInfo call above was recorded at index 0.
        checkRequest(appHost.calls.get(1), 1);

        AddonHost buttonHost = new AddonHost(Kind.BUTTON_CLICK);
        new ButtonClickListenerProxy(buttonHost).onClickRemote();
        assertEquals(1, buttonHost.calls.get(0).code);

        AddonHost bannerHost = new AddonHost(Kind.BANNER_CLICK);
        BannerClickListenerProxy banner = new BannerClickListenerProxy(bannerHost);
        // The banner index travels as the first argument, and dismiss goes out as code 2.
        banner.onBannerClickRemote(2);
        banner.onBannerDismissRemote();
        assertEquals(2, bannerHost.calls.get(0).args.get(0));
        assertEquals(2, bannerHost.calls.get(1).code);
    }

    @Test
    public void aRemoteExceptionInTheReplyComesBackToTheCaller() throws Exception {
        AddonHost appHost = new AddonHost(Kind.APP);
        // failWith makes the host write this exception into the reply, and the proxy is expected
        // to rethrow it with the same type and message.
        appHost.failWith(new IllegalStateException("host busy"));
        try {
            new AppProxy(appHost).getApplicationInfo();
            // Reached only if no exception came back.
            fail();
        } catch (IllegalStateException e) {
            assertEquals("host busy", e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Rewinding is needed because writing leaves the position at the end, where reading
            // would find no data.
            parcel.setDataPosition(0);
            return (T) creator.createFromParcel(parcel);
        } finally {
            // The parcel goes back to the pool even if the creator throws.
            parcel.recycle();
        }
    }

    @Test
    public void eachCreatorRebuildsWhatWasWritten() {
        ToastBuilder toast = new ToastBuilder();
        toast.text = "saved";
        toast.duration = 1;
        ToastBuilder toastBack = roundTrip(toast, ToastBuilder.CREATOR);
        assertEquals("saved", toastBack.text);
        assertEquals(1, toastBack.duration);

        DialogBuilder dialog = new DialogBuilder();
        dialog.title = "t";
        dialog.message = "m";
        dialog.positiveText = "yes";
        dialog.negativeText = "no";
        DialogBuilder dialogBack = roundTrip(dialog, DialogBuilder.CREATOR);
        // Joining the fields checks all four values and their order in one assertion.
        assertEquals("t m yes no", dialogBack.title + " " + dialogBack.message + " " + dialogBack.positiveText + " " + dialogBack.negativeText);

        HistoryItem item = new HistoryItem();
        item.title = "Home";
        item.url = "http://example.com/";
        item.visitTime = 42L;
        HistoryItem itemBack = roundTrip(item, HistoryItem.CREATOR);
        assertEquals("Home http://example.com/ 42", itemBack.title + " " + itemBack.url + " " + itemBack.visitTime);

        HistorySearchParam search = new HistorySearchParam();
        search.keyword = "news";
        search.startTime = 1;
        search.endTime = 2;
        search.maxResults = 10;
        HistorySearchParam searchBack = roundTrip(search, HistorySearchParam.CREATOR);
        assertEquals("news 1 2 10", searchBack.keyword + " " + searchBack.startTime + " " + searchBack.endTime + " " + searchBack.maxResults);

        TabProperties tab = new TabProperties();
        tab.url = "http://example.com/";
        tab.selected = true;
        TabProperties tabBack = roundTrip(tab, TabProperties.CREATOR);
        assertTrue(tabBack.selected);
        assertEquals(tab.url, tabBack.url);

        TabUpdateProperties update = new TabUpdateProperties();
        update.tabId = 3;
        update.url = "u";
        update.title = "t";
        TabUpdateProperties updateBack = roundTrip(update, TabUpdateProperties.CREATOR);
        assertEquals("3 u t", updateBack.tabId + " " + updateBack.url + " " + updateBack.title);

        AddonHost bannerHost = new AddonHost(Kind.BANNER_CLICK);
        BannerBuilderRemote banner = new BannerBuilderRemote();
        banner.title = "Update";
        banner.message = "ready";
        banner.buttons = new String[] {"Later", "Now"};
        banner.listener = new BannerClickListenerProxy(bannerHost);
        BannerBuilderRemote bannerBack = roundTrip(banner, BannerBuilderRemote.CREATOR);
        assertEquals("Update ready", bannerBack.title + " " + bannerBack.message);
        assertArrayEquals(banner.buttons, bannerBack.buttons);
        // The listener is written as a binder and read back as a proxy around the same host
        // object.
        assertSame(bannerHost, bannerBack.listener.asBinder());

        AddonHost clickHost = new AddonHost(Kind.BUTTON_CLICK);
        AddonHost longClickHost = new AddonHost(Kind.LONG_CLICK);
        // Click and long-click actions are kept in separate lists; each entry holds a view id and
        // a listener proxy, and a long-click entry also holds the handled flag.
        RemoteView view = new RemoteView();
        view.layoutId = 7;
        view.clickActions.add(new RemoteView.ActionSetOnClick(11, new ButtonClickListenerProxy(clickHost)));
        view.longClickActions.add(new RemoteView.ActionSetOnLongClick(12, new LongClickListenerProxy(longClickHost), true));
        RemoteView viewBack = roundTrip(view, RemoteView.CREATOR);
        assertEquals(7, viewBack.layoutId);
        assertEquals(11, viewBack.clickActions.get(0).viewId);
        assertSame(clickHost, viewBack.clickActions.get(0).remoteListener.asBinder());
        assertEquals(12, viewBack.longClickActions.get(0).viewId);
        assertTrue(viewBack.longClickActions.get(0).handled);
        assertSame(longClickHost, viewBack.longClickActions.get(0).remoteListener.asBinder());
    }

    @Test
    public void eachRunnableCallsItsListenerWithWhatItCaptured() {
        // Every listener appends one string, so the final comparison checks both the arguments and
        // the order of calls.
        final List<String> heard = new ArrayList<String>();
        BannerClickListener banner = new BannerClickListener() {
            public void onBannerClick(int index) {
                heard.add("banner " + index);
            }

            public void onBannerDismiss() {
                heard.add("dismiss");
            }
        };
        // Each runnable keeps the listener and values given to its constructor and passes them on
        // when run.
        new BannerClickRunnable(banner, 4).run();
        new BannerDismissRunnable(banner).run();
        new ButtonClickRunnable(() -> heard.add("click")).run();
        new DialogStateRunnable((state, code) -> heard.add("dialog " + state + " " + code), 1, 2).run();
        DownloadSimpleArg created = new DownloadSimpleArg();
        created.result = 0;
        created.taskID = 9;
        // The listener gets result and taskID taken from the arg's fields.
        new DownloadTaskCreateResultRunnable((result, taskID) -> heard.add("created " + result + " " + taskID), created).run();
        DownloadTaskArg changed = new DownloadTaskArg();
        changed.downloadTask = "task-9";
        // The status 5 is passed through, and the task arrives as the arg's downloadTask string.
        new DownloadTaskStatusChangeRunnable((status, task) -> heard.add("status " + status + " " + task), 5, changed).run();
        assertEquals("[banner 4, dismiss, click, dialog 1 2, created 0 9, status 5 task-9]", heard.toString());
    }

    @Test
    public void clicksReachTheRemoteListenerAndALongClickKeepsItsFlagWhenTheHostIsGone() {
        AddonHost clickHost = new AddonHost(Kind.BUTTON_CLICK);
        // The view passed is null; the click becomes one transaction on the click host.
        new SetOnClickListener(new RemoteView.ActionSetOnClick(1, new ButtonClickListenerProxy(clickHost))).onClick(null);
        assertEquals(1, clickHost.calls.size());

        AddonHost longClickHost = new AddonHost(Kind.LONG_CLICK);
        SetOnLongClickListener longClick = new SetOnLongClickListener(
                new RemoteView.ActionSetOnLongClick(2, new LongClickListenerProxy(longClickHost), true));
        // The listener returns the handled flag given to the action.
        assertTrue(longClick.onLongClick(null));
        assertEquals(1, longClickHost.calls.size());
        // After die the host records no more calls, yet the listener must still return true.
        longClickHost.die();
        assertTrue(longClick.onLongClick(null));
        assertEquals(1, longClickHost.calls.size());
        assertNull(new TabPropertiesCreator().newArray(1));
    }
}
