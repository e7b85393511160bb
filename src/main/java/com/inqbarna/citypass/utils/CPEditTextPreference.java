/*
 * Preference row drawn from a custom layout; every constructor funnels into the three-argument
 * one, which reads an input type from the CPEditTextStyle attributes before the layout is set.
 */
package com.inqbarna.citypass.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.inqbarna.citypass.R;

public class CPEditTextPreference extends Preference {

    private int inputType;
    private EditText et;
    private Context context;

    public CPEditTextPreference(Context context) {
        this(context, null);
    }

    public CPEditTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CPEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CPEditTextStyle);
        // Index 0 is the first attribute in the CPEditTextStyle styleable; if the XML does not set
        // it, plain text input is used.
        inputType = a.getInt(0, InputType.TYPE_CLASS_TEXT);

        setLayoutResource(R.layout.edit_text_pref);

        this.context = context;

        // Recycled only after the last read, since a recycled TypedArray must not be touched
        // again.
        a.recycle();
    }

    @Override
    protected void onBindView(View view) {
        LinearLayout widgetView = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        super.onBindView(view);

    }


}
