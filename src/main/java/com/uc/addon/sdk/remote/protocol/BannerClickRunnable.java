/*
 * Runnable that, when run, delivers a banner click with the index captured at construction to a
 * BannerClickListener.
 */
package com.uc.addon.sdk.remote.protocol;

class BannerClickRunnable implements Runnable {

	private BannerClickListener listener;
	private int index;

	BannerClickRunnable(BannerClickListener listener, int index) {
		this.listener = listener;
		this.index = index;
	}

	public void run() {
		listener.onBannerClick(index);
	}
}
