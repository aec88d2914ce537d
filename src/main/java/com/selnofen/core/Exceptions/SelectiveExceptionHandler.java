/*
 * Installs itself as the global default handler when constructed and remembers the handler it
 * replaced. Each uncaught exception is routed by scanning the stack frames of the exception and of
 * every cause for one of the listed package prefixes. A match goes to the listener, and anything
 * else goes to the earlier handler.
 */
package com.selnofen.core.Exceptions;

import java.util.Set;

/**
 * Becomes the default uncaught-exception handler. An exception thrown from code in one of the
 * given packages (any frame of it or of its causes) goes to the listener; any other goes on to
 * the handler that was installed before.
 */
public class SelectiveExceptionHandler implements Thread.UncaughtExceptionHandler {

    public interface Listener {
        void traceUncaughtException(Thread thread, Throwable throwable);
    }

    private final Listener listener;
    private final Set<String> packages;
    private final Thread.UncaughtExceptionHandler previous;

    public SelectiveExceptionHandler(Listener listener, Set<String> packages) {
        this.listener = listener;
        this.packages = packages;
        // The previous handler has to be read before this handler replaces it; in the other order
        // it would forward to itself.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (selects(throwable)) {
            listener.traceUncaughtException(thread, throwable);
        } else if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    private boolean selects(Throwable throwable) {
        // The walk stops at null or at a throwable that is its own cause, so a self-referencing
        // cause does not loop forever.
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                for (String name : packages) {
                    // The trailing dot makes a prefix match whole package segments: with
                    // com.example, the class com.example.Foo matches but com.examples.Bar does
                    // not.
                    if (frame.getClassName().startsWith(name + ".")) return true;
                }
            }
        }
        return false;
    }
}
