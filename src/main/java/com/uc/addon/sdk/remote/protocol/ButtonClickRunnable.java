/*
 * Runnable that calls onClick, with no arguments, on the ButtonClickListener given at
 * construction.
 */
package com.uc.addon.sdk.remote.protocol;

class ButtonClickRunnable implements Runnable {

	ButtonClickRunnable(ButtonClickListener listener) {
		this.listener = listener;
	}
	
	public void run() {
		listener.onClick();
	}
	
	private ButtonClickListener listener;
}
