/*
 * Checks that the tabbed Main activity opens on its start tab and that each menu button switches
 * the tab host to the matching child activity and marks itself selected. The helper writes the
 * skin preference before Main is built, so each call lays out one theme. Both themes run in one
 * test, and the controller is torn down at the end so the second call starts fresh.
 */
package testinternet.speedtest.internetspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private void opensAndSwitchesTabs(String skin, int startLayoutRoot) {
        // commit rather than apply, so the value is stored before Main reads it while it is
        // created.
        RuntimeEnvironment.getApplication().getSharedPreferences(Main.MY_PREFS, Context.MODE_PRIVATE)
                .edit().putString("skin", skin).commit();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, main.getTabHost().getCurrentTab());
        assertTrue(main.getCurrentActivity() instanceof MainActivity);
        assertTrue(main.getCurrentActivity().findViewById(R.id.startButton) != null);

        // Buttons and expected tab classes are parallel arrays. The list ends on the start button,
        // so returning to a tab that was already created is checked too.
        int[] buttons = {R.id.wynikiMenuBtn, R.id.ustawieniaMenuBtn, R.id.startMenuBtn};
        Class<?>[] tabs = {ResultsActivity.class, PreferencesActivity.class, MainActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            Button button = (Button) main.findViewById(buttons[i]);
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(tabs[i].isInstance(main.getCurrentActivity()));
            assertTrue(button.isSelected());
        }
        // Destroying Main also destroys the tab children through the shadow LocalActivityManager,
        // so nothing carries over into the next call.
        controller.pause().stop().destroy();
    }

    @Test
    public void opensOnStartTabAndSwitchesTabsInBothThemes() {
        opensAndSwitchesTabs("1", R.layout.start_layout);
        opensAndSwitchesTabs("0", R.layout.start_layout_classic);
    }
}
