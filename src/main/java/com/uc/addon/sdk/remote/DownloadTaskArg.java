/*
 * Plain holder that passes the changed download task as an untyped object.
 */
package com.uc.addon.sdk.remote;

/**
 * A download task whose status changed.
 */
public class DownloadTaskArg {
    public Object downloadTask;
}
