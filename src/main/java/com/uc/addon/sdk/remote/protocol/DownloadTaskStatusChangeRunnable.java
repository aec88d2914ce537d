/*
 * Runnable that reports a download status change. When run, it passes the stored status and the
 * downloadTask field of the stored DownloadTaskArg to onStatusChange. The field is read at run
 * time, not at construction.
 */
package com.uc.addon.sdk.remote.protocol;

import com.uc.addon.sdk.remote.DownloadTaskArg;

class DownloadTaskStatusChangeRunnable implements Runnable {
	
	private DownloadTaskStatusChangeListener listener;
	private int status;
	private DownloadTaskArg arg;
	
	DownloadTaskStatusChangeRunnable(DownloadTaskStatusChangeListener listener, int status, DownloadTaskArg arg) {
		this.listener = listener;
		this.status = status;
		this.arg = arg;
	} 
	
	public void run() {
		listener.onStatusChange(status, arg.downloadTask);
	}
}
