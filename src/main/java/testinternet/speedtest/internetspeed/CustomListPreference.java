/*
 * Replaces ListPreference's stock dialog with a translucent Dialog that holds a title and a
 * single-choice list of the entries. showDialog lets the superclass run its own setup, dismisses
 * the dialog that setup created, and then builds and shows its own. A tap on a row stores its
 * index, commits through onDialogClosed(true) and dismisses the dialog, so no confirm button is
 * needed. A positive button text of "classic" switches both the dialog layout and the row layout
 * to their classic variants.
 */
package testinternet.speedtest.internetspeed;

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

public class CustomListPreference extends ListPreference implements AdapterView.OnItemClickListener {
    public static final String TAG = "CustomListPreference";
    /**
     * Index into getEntryValues of the chosen entry. It is set from the current value in
     * onPrepareDialogBuilder and from the tapped row in onItemClick, and read in onDialogClosed.
     */
    private int selectedIndex;
    private Dialog currentDialog;
    private CharSequence titleText;

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreference(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // Only the custom dialog below stays on screen; the superclass dialog is opened just so
        // its setup runs.
        this.getDialog().dismiss();
        // A repeated call while the custom dialog is still showing does nothing, so two copies
        // never stack.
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
            // findIndexOfValue gives the position of the stored value among the entry values; that
            // row starts out checked.
            listView.setItemChecked(findIndexOfValue(getValue()), true);
            listView.setOnItemClickListener(this);

            currentDialog.setContentView(view);

            onBindDialogView(view);
            if (state != null)
                currentDialog.onRestoreInstanceState(state);

            // The preference itself is the dismiss listener, because DialogPreference implements
            // OnDismissListener.
            currentDialog.setOnDismissListener(this);
            currentDialog.setCancelable(true);
            currentDialog.setCanceledOnTouchOutside(true);

            currentDialog.show();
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

        // Commits with a positive result before the dialog is dismissed, so one tap both saves and
        // closes.
        onDialogClosed(true);
        currentDialog.dismiss();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // A negative selectedIndex or missing entry values save nothing. callChangeListener can
        // also veto the new value before setValue stores it.
        if (positiveResult && selectedIndex >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[selectedIndex].toString();
            if (callChangeListener(value))
                setValue(value);
        }
    }

}
