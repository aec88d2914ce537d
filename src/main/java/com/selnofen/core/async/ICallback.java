/*
 * Single-method callback that delivers one finished result of type T.
 */
package com.selnofen.core.async;

/**
 * A single result handed back once some work has finished.
 */
public interface ICallback<T> {
    void onFinished(T result);
}
