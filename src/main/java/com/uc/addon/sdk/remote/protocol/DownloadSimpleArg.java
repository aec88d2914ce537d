/*
 * Plain holder for the result code and task id of a created download.
 */
package com.uc.addon.sdk.remote.protocol;

/**
 * The outcome of creating a download task.
 */
public class DownloadSimpleArg {
    public int result;
    public int taskID;
}
