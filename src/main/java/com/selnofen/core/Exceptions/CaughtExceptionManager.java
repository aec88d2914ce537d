/*
 * Keeps a bounded, synchronized list of exceptions that SDK code swallowed, and callers read it as
 * a copy.
 */
package com.selnofen.core.Exceptions;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the SDK puts the exceptions it catches in its own code, so that they never reach the
 * host app: each one is logged and kept, the newest last, up to a bound.
 */
public final class CaughtExceptionManager {
    /**
     * Once 20 are kept, each new one pushes out the oldest: the 21st removes index 0 before it is
     * added.
     */
    private static final int MAX_KEPT = 20;
    private static final List<Throwable> handled = new ArrayList<Throwable>();

    private CaughtExceptionManager() {}

    public static synchronized void handleException(Throwable throwable) {
        // A null exception is ignored and never stored.
        if (throwable == null) return;
        Log.w("SDK", "caught", throwable);
        if (handled.size() == MAX_KEPT) handled.remove(0);
        handled.add(throwable);
    }

    public static synchronized List<Throwable> getHandledExceptions() {
        // Returns a copy, so callers can iterate it without holding the lock while handleException
        // keeps changing the list.
        return new ArrayList<Throwable>(handled);
    }
}
