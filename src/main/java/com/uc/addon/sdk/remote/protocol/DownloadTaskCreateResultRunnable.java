/*
 * Runnable that, when run, reads the result and taskID fields of the stored DownloadSimpleArg and
 * passes them to onCreateTaskCallback.
 */
package com.uc.addon.sdk.remote.protocol;

class DownloadTaskCreateResultRunnable implements Runnable {
	
	private DownloadTaskCreateResultListener listener;
	private DownloadSimpleArg arg;
	
	DownloadTaskCreateResultRunnable(DownloadTaskCreateResultListener listener, DownloadSimpleArg arg) {
		this.listener = listener;
		this.arg = arg;
	}
	
	public void run() {
		listener.onCreateTaskCallback(arg.result, arg.taskID);
	}
}
