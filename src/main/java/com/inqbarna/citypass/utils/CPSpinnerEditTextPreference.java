/*
 * Phone-number preference whose dialog, with its own OK and Cancel buttons, offers a country
 * spinner filled from an asset file, a number field and a PIN field. OK joins the spinner entry's
 * digits with the typed number's digits and, if number and PIN are both filled, shows a progress
 * dialog and sends them to ModelController.fastPreAuth. The callback's result is posted to the
 * handler, which stores the number or clears the text, then sends the handler a message whose arg1
 * (1, 2 or 3) picks the toast or summary and closes the progress dialog; the comment field carries
 * the server's message between them.
 */
package com.inqbarna.citypass.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.controllers.ModelController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CPSpinnerEditTextPreference extends EditTextPreference {

    private Context context;
    private ProgressDialog pd;
    /**
     * Error text from the last failed pre-authorization, written before the arg1 2 message is sent
     * and read by handleMessage.
     */
    private String comment = "";

    public CPSpinnerEditTextPreference(Context context) {
        this(context, null);
    }

    public CPSpinnerEditTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CPSpinnerEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Persisted, so setText stores the number, or the empty string, under the preference key
        // in shared preferences.
        setPersistent(true);
        setDialogLayoutResource(R.layout.pop_up_edittext_pref);

        this.context = context;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(R.string.introduce_mobile_number);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onBindDialogView(View view) {
        final EditText et = (EditText) view.findViewById(R.id.number);
        final EditText etPIN = (EditText) view.findViewById(R.id.pin);
        final Spinner sp = (Spinner) view.findViewById(R.id.country);
        List<String> list = readCountries();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(dataAdapter);
        // Preselects the first entry containing "France", or entry 0 when none does.
        sp.setSelection(getFrancePos(list));

        Button cancelBut = (Button) view.findViewById(R.id.cancel);
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without calling setText, so the stored number stays as
                // it was.
                getDialog().dismiss();
            }
        });

        Button okBut = (Button) view.findViewById(R.id.ok);
        okBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-digits are dropped, then leading zeros except a lone final "0"; for spinner
                // entry "- X - 34" and typed "06 12" this gives "34" and "612", so number is
                // "34612".
                String number = ((String) sp.getSelectedItem()).replaceAll("\\D+", "").replaceFirst("^0+(?!$)", "");
                String ettext = et.getText().toString().replaceAll("\\D+", "").replaceFirst("^0+(?!$)", "");
                number += ettext;
                String pin = etPIN.getText().toString();
                // Only the typed number and the PIN are checked for emptiness; the PIN is sent as
                // typed, without digit filtering.
                if (ettext.length() > 0 && pin.length() > 0) {
                    pd = new ProgressDialog(getContext());
                    pd.setMessage(getContext().getResources().getString(R.string.validating));
                    pd.show();
                    validate(number, pin);
                } else {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.fields_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The superclass fills its own EditText with the stored text and passes it to
        // onAddEditTextToDialogView below.
        super.onBindDialogView(view);
    }

    /**
     * The layout has no edittext_container; the preference's own EditText is kept in it hidden,
     * as showDialog asks the window to show the keyboard for it.
     */
    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        editText.setVisibility(View.GONE);
        ((ViewGroup) dialogView).addView(editText);
    }

    private void validate(final String number, String pin) {
        ModelController.initInstance().fastPreAuth(new ModelController.FastPreAuth() {
            @Override
            public void onFastPreAuthDone(final int errorCode, final String comment) {
                // The answer comes on a background thread; setText and the dialog touch views, so
                // all of it runs on the handler's thread.
                handler.post(new Runnable() { @Override public void run() {
                // Code -300 gets the generic server_error toast, any other nonzero code shows the
                // callback's comment, and 0 counts as success.
                if (errorCode == -300) {
                    // sendMessage queues behind this running Runnable, so setText below has run
                    // before handleMessage reads getText for the summary.
                    Message msg = handler.obtainMessage();
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                    setText("");
                } else if (errorCode != 0) {
                    Message msg = handler.obtainMessage();
                    msg.arg1 = 2;
                    CPSpinnerEditTextPreference.this.comment = comment;
                    handler.sendMessage(msg);
                    setText("");
                } else {
                    // success
                    Message msg = handler.obtainMessage();
                    msg.arg1 = 3;
                    handler.sendMessage(msg);
                    setText(number);
                    // Only success closes the input dialog; on failure it stays open for another
                    // try.
                    getDialog().dismiss();
                }
                }});
            }


        }, number, pin);
    }


    private int getFrancePos(List<String> list) {
        int pos = 0;
        for (String country : list) {
            if (country.contains("France")) {
                pos = list.indexOf(country);
                break;
            }
        }
        return pos;
    }

    /**
     * Each asset line is split on commas and its first two fields become "- first - second"; a
     * line without a comma makes res[1] throw an uncaught ArrayIndexOutOfBoundsException, while an
     * IOException yields null instead of a list.
     */
    private List<String> readCountries() {
        BufferedReader r = null;
        List<String> list = null;
        try {
            AssetManager.AssetInputStream is = (AssetManager.AssetInputStream) context.getAssets().open("country_codes.txt");
            r = new BufferedReader(new InputStreamReader(is));
            list = new ArrayList<String>();
            String line;
            while ((line = r.readLine()) != null) {
                String[] res = line.split(",");
                line = "- "+res[0]+" - "+res[1];
                list.add(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
            list = null;
        } finally {
            // Closing the reader closes the asset stream too.
            if (r != null) try { r.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        return list;
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that created
     * this preference; arg1 1 and 2 clear the summary after a toast, anything else shows the
     * stored text.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                Toast.makeText(getContext(), R.string.server_error, Toast.LENGTH_LONG).show();
                setSummary("");
            }else if (msg.arg1 == 2) {
                Toast.makeText(getContext(), comment, Toast.LENGTH_LONG).show();
                setSummary("");
            }else {
                setSummary(getText());
            }
            // pd is the progress dialog opened by the OK click that started this validation.
            pd.dismiss();
        }
    };

}
