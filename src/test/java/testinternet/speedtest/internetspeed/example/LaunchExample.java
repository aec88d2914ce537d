/*
 * Drives the app from the launcher, applies taps given as a system property one by one, and writes
 * each front screen's visible text to standard output. A stack of covered activities stands in for
 * the task's back stack: a started activity is built and pushed on top, a finishing one is popped.
 * After each step settle() runs the main looper until MainActivity.testRunning is false, so the
 * printed text reflects finished work.
 */
package testinternet.speedtest.internetspeed.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testinternet.speedtest.internetspeed.Main;
import testinternet.speedtest.internetspeed.MainActivity;
import testinternet.speedtest.internetspeed.MainLooper;

/**
 * The phone's part only: starts the launcher activity, passes the taps named in -Dtaps (view id
 * names, comma separated) to the screen in front (to what lies at a view's centre when the view
 * has no click listener of its own), and prints what each screen shows. A tap that
 * starts an activity brings that activity to the front, and one that finishes the front activity
 * goes back to the screen beneath it, as the phone would.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void run() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Built with the launcher intent, as the home screen would start it.
        Activity front = Robolectric.buildActivity(Main.class, launcher).setup().get();
        // Activities covered by the front one, nearest first.
        Deque<Activity> beneath = new ArrayDeque<>();
        settle();
        print(front);
        // An unset or empty property splits into one empty token, which is skipped, so only the
        // launch screen is printed.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.trim().isEmpty()) continue;
            // For an activity group the tap goes to its current child, whose views are searched
            // first; the group's own views are the fallback.
            Activity screen = front instanceof ActivityGroup ? ((ActivityGroup) front).getCurrentActivity() : front;
            int id = front.getResources().getIdentifier(tap.trim(), "id", front.getPackageName());
            View view = screen.findViewById(id) != null ? screen.findViewById(id) : front.findViewById(id);
            System.out.println("> tap " + tap.trim());
            // performClick returns false when the view has no click listener, and the touch then
            // goes to whatever lies at its centre.
            if (!view.performClick()) tapCentre(view);
            settle();
            // Only the activity that took the tap is asked for a started activity.
            Intent started = shadowOf(screen).getNextStartedActivity();
            // Intents without a component are not followed; the front screen stays as it is.
            if (started != null && started.getComponent() != null) {
                beneath.push(front);
                // The started class is loaded by name and built through create, start and resume
                // with that intent, as the system would.
                front = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get();
                settle();
            }
            while (front.isFinishing() && !beneath.isEmpty()) front = beneath.pop();
            print(front);
        }
    }

    /** A view with no click listener of its own: the touch goes to what lies at its centre. */
    private static void tapCentre(View view) {
        // Window coordinates match the root view the events go to: a view at (40, 100) sized 200 x
        // 50 is touched at (140, 125).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up share one time stamp, so the pair is a tap and not a long press.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void settle() {
        // Idles once so freshly posted work runs, waits with no round limit while the flag is set,
        // then idles once more for anything that work posted.
        MainLooper.idle(1);
        MainLooper.idleUntil(() -> !MainActivity.testRunning, Integer.MAX_VALUE);
        MainLooper.idle(1);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), activity);
    }

    private static void print(View view, Activity activity) {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id print with empty brackets.
            String name = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println("  [" + name + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), activity);
        }
    }
}
