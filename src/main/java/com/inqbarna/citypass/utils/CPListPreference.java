/*
 * List preference whose dialog lists the entry values, not the entry labels, through the app's
 * list_item row layout, with the preference itself receiving the item clicks.
 */
package com.inqbarna.citypass.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.inqbarna.citypass.R;

import java.util.Arrays;

public class CPListPreference extends ListPreference {

    private Context context;

    public CPListPreference(Context context) {
        this(context, null);
    }

    public CPListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        SharedPreferences sharedPrefs = getSharedPreferences();
        String value = sharedPrefs.getString(getKey(),"1");
        int index = findIndexOfValue(value);

        // Entry values must be set: Arrays.asList on a null array throws before the dialog is
        // built.
        ArrayAdapter<CharSequence> entries = new ArrayAdapter<CharSequence>(context, R.layout.list_item,  Arrays.asList( getEntryValues()));
        builder.setAdapter(entries, this);

        // Runs after the adapter is set, so ListPreference's own setup lands on the same builder.
        super.onPrepareDialogBuilder(builder);
    }

}
