package testinternet.speedtest.internetspeed.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testinternet.speedtest.internetspeed.Main;
import testinternet.speedtest.internetspeed.MainActivity;

/**
 * The phone's part only: starts the launcher activity, passes the taps named in -Dtaps (view id
 * names, comma separated) to the screen in front, and prints what each screen shows. A tap that
 * starts an activity brings that activity to the front, as the phone would.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void run() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity front = Robolectric.buildActivity(Main.class, launcher).setup().get();
        settle();
        print(front);
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.trim().isEmpty()) continue;
            Activity screen = front instanceof ActivityGroup ? ((ActivityGroup) front).getCurrentActivity() : front;
            int id = front.getResources().getIdentifier(tap.trim(), "id", front.getPackageName());
            View view = screen.findViewById(id) != null ? screen.findViewById(id) : front.findViewById(id);
            System.out.println("> tap " + tap.trim());
            view.performClick();
            settle();
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                front = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get();
                settle();
            }
            print(front);
        }
    }

    private static void settle() throws InterruptedException {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        } while (MainActivity.testRunning);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), activity);
    }

    private static void print(View view, Activity activity) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println("  [" + name + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), activity);
        }
    }
}
