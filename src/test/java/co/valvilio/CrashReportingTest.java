/*
 * Checks that the default uncaught-exception handler reports crashes coming from the SDK's own
 * code and passes every other crash on. The first test raises a real exception inside
 * RemoteSettings and feeds it to the installed handler. A security manager turns the handler's
 * final exit into an exception, and the test then looks for the crash as the cause of the last
 * entry in CaughtExceptionManager's handled list and for a counter of 1 in the "sdk_preferences"
 * store. The second test builds a SelectiveExceptionHandler for "co.valvilio" and checks which
 * handler each exception reaches, judged by the class names in its stack trace.
 */
package co.valvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SelectiveExceptionHandler;

import java.security.Permission;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    /** Lets everything but leaving the JVM, which the crash handler does last. */
    private static class NoExit extends SecurityManager {
        /**
         * Both permission checks are left empty so that installing this manager refuses nothing
         * the test or the handler does, except the exit.
         */
        @Override
        public void checkPermission(Permission perm) {}

        @Override
        public void checkPermission(Permission perm, Object context) {}

        @Override
        public void checkExit(int status) {
            // The status goes into the message so the test can assert the handler's exit code, for
            // example "exit 10".
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void aCrashInTheSdkIsCountedAndHandedToTheCaughtExceptionManager() {
        Context app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is whatever the application set as the default at startup; the test fails at
        // once if that is not a SelectiveExceptionHandler.
        assertTrue(handler instanceof SelectiveExceptionHandler);
        RuntimeException crash = null;
        try {
            // Reading a key from an empty JSONObject is expected to throw, which gives a real
            // crash whose stack trace passes through co.valvilio code.
            new RemoteSettings(new JSONObject()).getInteger("missing");
        } catch (RuntimeException e) {
            crash = e;
        }
        // The previous manager is kept and restored in the finally block, so refused exits never
        // outlast this test.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        String exit = null;
        try {
            // The handler runs synchronously on this thread; without NoExit its final exit would
            // stop the test JVM.
            handler.uncaughtException(Thread.currentThread(), crash);
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(previous);
        }
        // exit stays null if the handler returns without exiting, so this also proves the exit was
        // reached.
        assertEquals("exit 10", exit);
        List<Throwable> handled = CaughtExceptionManager.getHandledExceptions();
        // The last entry is read because earlier handled exceptions may already be in the list;
        // the stored entry wraps the crash as its cause.
        assertSame(crash, handled.get(handled.size() - 1).getCause());
        Map<String, ?> counters = app.getSharedPreferences("sdk_preferences", Context.MODE_PRIVATE).getAll();
        // Key names are not checked, only that some preference now holds 1; the map is printed if
        // the check fails.
        assertTrue(counters.toString(), counters.containsValue(1));
    }

    @Test
    public void anExceptionOutsideTheSelectedPackagesGoesToThePreviousHandler() {
        // Slot 0 records what the previous default handler receives and slot 1 what the handler
        // given to SelectiveExceptionHandler receives.
        final Throwable[] seen = new Throwable[2];
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before checkSelection builds its handler, so an exception that the selective
        // handler passes on lands in seen[0].
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
        try {
            checkSelection(seen);
        } finally {
            // Restoring the app's handler keeps the first test able to find the
            // SelectiveExceptionHandler it expects.
            Thread.setDefaultUncaughtExceptionHandler(appHandler);
        }
    }

    private static void checkSelection(final Throwable[] seen) {
        SelectiveExceptionHandler handler = new SelectiveExceptionHandler((t, e) -> seen[1] = e,
                Collections.singleton("co.valvilio"));
        IllegalStateException foreign = new IllegalStateException();
        // A single frame in org.example makes this exception foreign to the selected package.
        foreign.setStackTrace(new StackTraceElement[] {new StackTraceElement("org.example.App", "run", "App.java", 1)});
        handler.uncaughtException(Thread.currentThread(), foreign);
        assertSame(foreign, seen[0]);
        assertEquals(null, seen[1]);

        // own has the foreign exception as its cause but a co.valvilio top frame, so the check
        // shows that a foreign cause does not divert it.
        IllegalStateException own = new IllegalStateException(foreign);
        own.setStackTrace(new StackTraceElement[] {new StackTraceElement("co.valvilio.Skydive", "start", "Skydive.java", 1)});
        handler.uncaughtException(Thread.currentThread(), own);
        assertSame(own, seen[1]);
        // Confirms that own went only to the selective handler and not also to the previous one.
        assertFalse(seen[0] == own);
    }
}
