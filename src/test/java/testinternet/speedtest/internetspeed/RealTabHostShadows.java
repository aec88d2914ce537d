/*
 * Groups Robolectric shadows: four that add nothing, and ControllerActivityManager, which takes
 * the place of LocalActivityManager. The manager keeps one ActivityController per tab id in
 * insertion order, a resumed flag per id, the current id and whether the parent is resumed.
 * startActivity pauses the outgoing tab and creates or reuses the incoming one. The dispatch
 * methods, called from the framework's ActivityGroup, then carry every child through resume,
 * pause, stop and destroy.
 */
package testinternet.speedtest.internetspeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's tab host under Robolectric. Robolectric fakes TabHost (it keeps tab specs and
 * starts no activity), so the shadows here that implement nothing let the framework's own
 * TabActivity, ActivityGroup and TabHost run. The one part Robolectric cannot run, the
 * LocalActivityManager's launch through ActivityThread, is done with ActivityControllers: each
 * tab's activity is created with Main as its parent, and follows Main's resume, pause, stop and
 * destroy as the framework's manager does. Registered in robolectric.properties.
 */
public class RealTabHostShadows {
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {}

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {}

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    @Implements(LocalActivityManager.class)
    public static class ControllerActivityManager {
        /**
         * The activity given to the constructor. Every child is handed it as its parent.
         */
        private Activity parent;
        private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
        /**
         * Keyed like children. pause and resume check it, so a child never gets two resumes or two
         * pauses in a row.
         */
        private final Map<String, Boolean> resumed = new LinkedHashMap<>();
        private String currentId;
        /**
         * Set by dispatchResume and cleared by dispatchPause. A tab started while the parent is
         * not resumed is only created and started, and dispatchResume resumes it later.
         */
        private boolean parentResumed;

        @Implementation
        protected void __constructor__(Activity parent, boolean singleMode) {
            this.parent = parent;
        }

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            // Switching tabs pauses the outgoing child. Starting the same id again leaves it
            // running.
            if (currentId != null && !currentId.equals(id)) pause(currentId);
            ActivityController<? extends Activity> child = children.get(id);
            // First start of an id builds the class named in the intent's component with that
            // intent, so the child sees the intent its tab gave. A class that is not an Activity
            // makes asSubclass throw ClassCastException.
            if (child == null) {
                try {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    child = Robolectric.buildActivity(type, intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
                // The parent is set before create, so the child's onCreate already sees Main from
                // getParent().
                shadowOf(child.get()).setParent(parent);
                child.create().start();
                children.put(id, child);
                resumed.put(id, false);
            }
            currentId = id;
            if (parentResumed) resume(id);
            // A reused child returns the same window, so its views and state survive tab switches.
            return child.get().getWindow();
        }

        private void resume(String id) {
            if (!resumed.get(id)) {
                children.get(id).resume().postResume();
                resumed.put(id, true);
            }
        }

        private void pause(String id) {
            if (resumed.get(id)) {
                children.get(id).pause();
                resumed.put(id, false);
            }
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // Null before the first startActivity and again after dispatchDestroy.
            return currentId == null ? null : children.get(currentId).get();
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> child = children.get(id);
            return child == null ? null : child.get();
        }

        /**
         * Children are created lazily in startActivity, so there is nothing to dispatch here. No
         * child state is saved either, so saveInstanceState returns null.
         */
        @Implementation
        protected void dispatchCreate(Bundle state) {}

        @Implementation
        protected Bundle saveInstanceState() {
            return null;
        }

        @Implementation
        protected void dispatchResume() {
            parentResumed = true;
            if (currentId != null) resume(currentId);
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            parentResumed = false;
            if (currentId != null) pause(currentId);
        }

        @Implementation
        protected void dispatchStop() {
            // Every child created so far is stopped, not only the current one.
            for (ActivityController<? extends Activity> child : children.values()) child.stop();
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends Activity> child : children.values()) {
                // a finishing parent's children finish with it, as the framework marks them
                if (finishing) ReflectionHelpers.setField(child.get(), "mFinished", true);
                child.destroy();
            }
            // Clearing all state makes the manager reusable, so a later startActivity builds fresh
            // children.
            children.clear();
            resumed.clear();
            currentId = null;
        }
    }
}
