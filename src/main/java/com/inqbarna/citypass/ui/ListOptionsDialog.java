/*
 * Shows a list of strings. Tapping one reports that string to the OnDialogCloseListener and
 * dismisses the dialog. The back key reports null instead.
 */
package com.inqbarna.citypass.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.interfaces.OnDialogCloseListener;

import java.util.List;

public class ListOptionsDialog extends Dialog implements AdapterView.OnItemClickListener{
	private final Activity activity;
	private List<String> values;
	/**
	 * Must be set before the user picks an item or presses back, or those paths throw a
	 * NullPointerException.
	 */
	private OnDialogCloseListener mCloseListener;

    public ListOptionsDialog(final Activity act, List<String> list) {
        super(act,R.style.MyDialog);
        this.activity = act;
        values=list;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pop_up_list_options);

		ListView lv=(ListView) findViewById(R.id.listOptions);

		// Each row uses dialog_button, with the string placed in its android.R.id.button1 view.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.dialog_button, android.R.id.button1, values);
		
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}
	
	public void setOnDialogCloseListener(OnDialogCloseListener listener){
		mCloseListener = listener;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed cancels the dialog first. null then tells the listener that nothing
		// was chosen.
		mCloseListener.onDialogClosed(null);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// pos indexes values directly because the adapter was built on this same list.
		mCloseListener.onDialogClosed(values.get(pos));
		dismiss();
	}

}
