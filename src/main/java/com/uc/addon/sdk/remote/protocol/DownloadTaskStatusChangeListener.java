/*
 * Callback that receives a download's new status and the task as an untyped object.
 */
package com.uc.addon.sdk.remote.protocol;

public interface DownloadTaskStatusChangeListener {
    void onStatusChange(int status, Object downloadTask);
}
