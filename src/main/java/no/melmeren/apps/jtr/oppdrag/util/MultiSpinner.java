/*
 * Spinner that opens a multi-choice dialog over a list of strings when tapped, instead of a
 * drop-down. The selection is kept in a boolean array parallel to items. setItems must be called
 * first, because it sets both arrays and every other method reads them. Checkbox clicks in the
 * dialog write straight into that array. Closing the dialog rebuilds the one-entry adapter that
 * shows getDisplayText and reports getValueText to the listener. Values go in and come out as
 * comma-separated text.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner that lets the user select multiple items in a dialog.
 *
 * getDisplayText() shows abbreviations in the spinner view when more than one item is selected.
 */
public class MultiSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

    private List<String> items;
    /**
     * Same length as items; index i is true when items.get(i) is selected.
     */
    private boolean[] selected;

    public interface MultiSpinnerListener {
        void onItemsSelected(String value);
    }

    private MultiSpinnerListener listener;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the item's index in the dialog, the same index used in selected.
        selected[which] = isChecked;
    }

    /**
     * OK is wired to dialog.cancel(), so OK, Back and tapping outside all end here. All three keep
     * the changes onClick has already made.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // refresh text on spinner
        final List<String> selectedStrings = new ArrayList<>();
        for(int i = 0; i < items.size(); i++) {
            if(selected[i] == true) {
                selectedStrings.add(items.get(i));
            }
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, new String[] { getDisplayText() });
        // The adapter holds a single entry, the summary text, so the spinner shows that text
        // instead of a list to choose from.
        setAdapter(adapter);

        if(listener != null) {
            listener.onItemsSelected(getValueText());
        }
    }

    @Override
    public boolean performClick() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog gets the live selected array, so it opens with the current choices already
        // checked.
        builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> dialog.cancel());
        builder.setOnCancelListener(this);
        builder.show();
        return true;
    }

    public void setItems(List<String> items, String value, MultiSpinnerListener listener) {
        this.items = items;
        this.listener = listener;

        // selection is taken from the given value
        selected = new boolean[items.size()];
        updateValue(value);

        // show the selection on the spinner
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, new String[] { getDisplayText() });
        setAdapter(adapter);
    }

    public void updateValue(String value) {
        if(value != null) {
            // Splits on runs of whitespace or commas, so "Mo, Tu We" gives Mo, Tu and We. Matching
            // is exact and case-sensitive, and values not found in items are ignored. A null value
            // leaves the current selection unchanged.
            final String[] values = value.trim().split("[\\s,]+");
            for (int i = 0; i < items.size(); i++) {
                selected[i] = false;
                for(String one : values) {
                    if(items.get(i).equals(one)) {
                        selected[i] = true;
                        break;
                    }
                }
            }
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, new String[] { getDisplayText() });
        setAdapter(adapter);
    }

    public String getDisplayText() {
        final List<String> selectedStrings = getSelectedStrings();

        final String buffer;
        // With several items selected, each is cut to its first two characters, so Monday and
        // Tuesday show as "Mo, Tu". A single item shows in full, and no selection shows "-".
        if (selectedStrings.size() > 1) {
            final StringBuilder spinnerBuffer = new StringBuilder();
            for (String item : selectedStrings) {
                if (spinnerBuffer.length() > 0) {
                    spinnerBuffer.append(", ");
                }

                if(item.length() > 2) {
                    item = item.substring(0, 2);
                }
                spinnerBuffer.append(item);
            }
            buffer = spinnerBuffer.toString();
        } else if (selectedStrings.size() == 1) {
            buffer = selectedStrings.get(0);
        } else {
            buffer = "-";
        }
        return buffer;
    }

    private List<String> getSelectedStrings() {
        final List<String> selectedStrings = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (selected[i] == true) {
                selectedStrings.add(items.get(i));
            }
        }
        return selectedStrings;
    }

    /**
     * Unlike getDisplayText, this joins the full item names, for example "Monday, Tuesday". It
     * returns an empty string when nothing is selected, and updateValue can parse its output back.
     */
    public String getValueText() {
        final StringBuilder buffer = new StringBuilder();
        for (final String item : getSelectedStrings()) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(item);
        }
        return buffer.toString();
    }
}
