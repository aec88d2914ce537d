/*
 * Callback that receives the result code and task id of a created download.
 */
package com.uc.addon.sdk.remote.protocol;

public interface DownloadTaskCreateResultListener {
    void onCreateTaskCallback(int result, int taskID);
}
