/*
 * Builds the same translucent single-choice dialog as CustomListPreference, but the list depends
 * on a server test that may still be running. showDialog therefore starts a polling thread instead
 * of showing the dialog itself. The thread watches SpeedTestApp.settingsUserServersTest,
 * rebuilding the list on the UI thread from the current entries, and shows the dialog when the
 * test reports 1. Picking a row commits the value through onDialogClosed(true) and dismisses the
 * dialog, as in the plain list preference.
 */
package testinternet.speedtest.internetspeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class CustomListServerPreference extends ListPreference implements AdapterView.OnItemClickListener {
    public static final String TAG = "CustomListServerPreference";
    /**
     * Index into getEntryValues of the chosen entry, written by onPrepareDialogBuilder and
     * onItemClick and read by onDialogClosed.
     */
    private int selectedIndex;
    private Dialog currentDialog;
    private CharSequence titleText;
    /**
     * Kept between calls so a reopen while polling is still alive starts no second thread.
     */
    private Thread refreshThread;

    public CustomListServerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListServerPreference(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // Only the custom dialog is meant to be seen; the superclass dialog is opened just for its
        // setup.
        this.getDialog().dismiss();
        // Returns without rebuilding while the custom dialog is already showing.
        if (currentDialog == null || !currentDialog.isShowing()) {
            Context context = getContext();
            currentDialog = new Dialog(getContext(), R.style.Theme_Dialog_Translucent);
            currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            CharSequence positiveButtonText = getPositiveButtonText();

            int layout = (positiveButtonText != null && positiveButtonText.equals("classic")) ? R.layout.custom_list_dialog_classic : R.layout.custom_list_dialog;
            View view = LayoutInflater.from(context).inflate(layout, null);

            titleText = getDialogTitle();
            if (titleText == null)
                titleText = getTitle();

            TextView title = (TextView) view.findViewById(R.id.customListTitle);
            title.setText(titleText);

            layout = (positiveButtonText != null && positiveButtonText.equals("classic")) ? R.layout.radio_btn_classic : R.layout.radio_btn;

            ListView listView = (ListView) view.findViewById(android.R.id.list);
            listView.setAdapter(new ArrayAdapter<CharSequence>(getContext(), layout, getEntries()));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Checks the row that holds the currently stored value.
            listView.setItemChecked(findIndexOfValue(getValue()), true);
            listView.setOnItemClickListener(this);

            currentDialog.setContentView(view);

            onBindDialogView(view);
            if (state != null)
                currentDialog.onRestoreInstanceState(state);

            // The preference itself listens for dismissal, as DialogPreference implements
            // OnDismissListener.
            currentDialog.setOnDismissListener(this);
            currentDialog.setCancelable(true);
            // showDialog never shows this dialog directly; only the polling thread shows it, once
            // the test value reads 1. If the value is not -1 when this runs, the thread posts one
            // update and ends.
            currentDialog.setCanceledOnTouchOutside(true);
            {
                // Polls until the server list test has finished, refreshing the list on the UI thread
                final Runnable refreshProgressRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // The cast requires the preference to live in an Activity context;
                        // isFinishing and runOnUiThread both come from it.
                        Activity activity = (Activity) getContext();
                        // While the value stays -1, the adapter is rebuilt from getEntries every
                        // 100 ms, so entries added meanwhile appear. The value is read before each
                        // pause, so one more update follows its change and can show the dialog.
                        // The thread ends then, or once the activity is finishing.
                        boolean polling = true;
                        while (polling && !activity.isFinishing()) {
                            polling = SpeedTestApp.settingsUserServersTest == -1;
                            try {
                                // An interrupt is only printed and the loop goes on, so
                                // interrupting the thread does not stop it.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Posts are not awaited, so several refreshes can be queued on the UI
                            // thread at once.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CharSequence positiveButtonText = getPositiveButtonText();

                                    int layout = (positiveButtonText != null && positiveButtonText.equals("classic")) ? R.layout.radio_btn_classic : R.layout.radio_btn;

                                    // setAdapter is given a fresh adapter each time, and the
                                    // checked row is set again against it because the entries may
                                    // have changed.
                                    ListView listView = (ListView) currentDialog.findViewById(android.R.id.list);
                                    listView.setAdapter(new ArrayAdapter<CharSequence>(getContext(), layout, getEntries()));
                                    listView.setItemChecked(findIndexOfValue(getValue()), true);

                                    // This reads the value at the time it runs on the UI thread.
                                    if (!currentDialog.isShowing() && SpeedTestApp.settingsUserServersTest == 1) {
                                        currentDialog.show();
                                    }
                                }
                            });
                        }
                    }
                };
                // One polling thread at a time; it refreshes whichever dialog is current.
                if (refreshThread == null || !refreshThread.isAlive()) {
                    // Started only after currentDialog has its content, since the posted updates
                    // look up the list inside it.
                    refreshThread = new Thread(refreshProgressRunnable);
                    refreshThread.start();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (getEntries() == null || getEntryValues() == null) {
            super.onPrepareDialogBuilder(builder);
        } else {
            selectedIndex = findIndexOfValue(getValue());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;

        // Commits with a positive result before dismissing, so a single tap saves and closes.
        onDialogClosed(true);
        currentDialog.dismiss();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Nothing is saved for a negative index or missing entry values. callChangeListener may
        // also reject the value before setValue stores it.
        if (positiveResult && selectedIndex >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[selectedIndex].toString();
            if (callChangeListener(value))
                setValue(value);
        }
    }

}
