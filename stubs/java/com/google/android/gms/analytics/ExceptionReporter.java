/*
 * Stand-in for Google Analytics' ExceptionReporter: an uncaught exception is sent to the tracker
 * as an exception hit, then passed on to the handler that was there before.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler previous;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // toString as description, no fatal flag; the library's reporter parses the trace and
        // marks the hit fatal.
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(String.valueOf(throwable)).build());
        if (previous != null) previous.uncaughtException(thread, throwable);
    }
}
