/*
 * Captures a dialog state and code at construction, and when run hands both, in that order, to the
 * listener's onDialogStateChanged.
 */
package com.uc.addon.sdk.remote.protocol;

class DialogStateRunnable implements Runnable {

	private DialogStateListener listener;
	private int state, code;

	DialogStateRunnable(DialogStateListener listener, int state, int code)
	{
		this.listener = listener;
        this.state = state;
        this.code = code;
    }
	
	public void run() {
		listener.onDialogStateChanged(state, code);
	}
}
