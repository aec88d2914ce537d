/*
 * Callback that reports a dialog's new state together with a code.
 */
package com.uc.addon.sdk.remote.protocol;

public interface DialogStateListener {
    void onDialogStateChanged(int state, int code);
}
