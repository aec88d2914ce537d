/*
 * Runnable that calls onBannerDismiss on the listener given at construction when it runs.
 */
package com.uc.addon.sdk.remote.protocol;

class BannerDismissRunnable implements Runnable {

	BannerDismissRunnable(BannerClickListener listener) {
		this.listener = listener;
	}
	
	public void run() {
		listener.onBannerDismiss();
	}
	
	private BannerClickListener listener;
}
