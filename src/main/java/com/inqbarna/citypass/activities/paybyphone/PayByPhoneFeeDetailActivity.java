/*
 * Shows the parking fee for one named place, lets the user pick a car plate, rate and duration,
 * and pays it with a PIN. onCreate asks ModelController for the place's tariff; its callback fills
 * the spinners and panels through updateFeeSpinners, updateFeeTypeData and
 * updateFeeDurationAndAmountData, then wires the OK button to a PIN dialog. A non-empty PIN goes
 * to sendInfoToServer, first through showDialogEmptyCarPlate when the plate spinner still shows
 * the add-plate entry. A created ticket is shown in a dialog whose dismissal returns to the main
 * menu and stores and schedules each enabled reminder through setAlarm. The fields carPlates, pd
 * and feeName are shared by these steps.
 */
package com.inqbarna.citypass.activities.paybyphone;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.adapters.DurationAdapter;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.controllers.ModelController.MyException;
import com.inqbarna.citypass.model.Fee;
import com.inqbarna.citypass.model.FeeDetail;
import com.inqbarna.citypass.model.FeeTicket;
import com.inqbarna.citypass.model.FeeType;
import com.inqbarna.citypass.receivers.AlarmManagerBroadcastReceiver;
import com.inqbarna.citypass.ui.AlertDialog;
import com.inqbarna.citypass.ui.PopUpPBPError;
import com.inqbarna.citypass.utils.Utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayByPhoneFeeDetailActivity extends SherlockFragmentActivity {
	/**
	 * One key serves both the launching intent extra and the saved-instance bundle, so feeName is
	 * read the same way on first launch and on recreation.
	 */
	private static final String EXTRA_FEE = "extraFee";

	/**
	 * Backs the plate spinner and is set in updateFeeSpinners. Its last element is always the
	 * add-plate label, and new plates are inserted just before it, so position size-1 means "add a
	 * plate".
	 */
	private List<String> carPlates;
	/**
	 * Progress dialog shown before each server request and dismissed and nulled in that request's
	 * callback, so it must be assigned before any call to sendInfoToServer.
	 */
	private ProgressDialog pd;
	/**
	 * Place or fee name; shown on screen, sent with both server requests and used in the receipt
	 * text.
	 */
	private String feeName ;
	
	/**
	 * Builds the intent that starts this screen, carrying the fee name under EXTRA_FEE for
	 * onCreate.
	 */
	public static Intent getCallingIntent(Activity activity,String fee) {
		Intent intent = new Intent(activity, PayByPhoneFeeDetailActivity.class);
		intent.putExtra(EXTRA_FEE, fee);
		return intent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_by_phone_fee_detail);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.parking_payment);
		actionBar.setIcon(R.drawable.logo2);
		
		// Without a saved state the name comes from the launching intent's extras; after
		// recreation it comes from the bundle written in onSaveInstanceState.
		if (savedInstanceState == null) {
			feeName = getIntent().getExtras().getString(EXTRA_FEE);
		}
		else {
			feeName = savedInstanceState.getString(EXTRA_FEE);
		}
		
		// A MyException thrown while fetching the controller or user id skips the load and sends
		// the user to the main menu.
		try {
			pd = new ProgressDialog(PayByPhoneFeeDetailActivity.this);
			pd.setMessage(getResources().getString(R.string.loading_data));
			pd.setCancelable(false);
			pd.show();
			ModelController model = ModelController.getInstance();
			model.getParkingTarif(new ModelController.OnGetParkingTarif() {
				@Override
				public void onParkingTarifReceived(final int errorCode, final Fee fee) {
					// The loading dialog is closed as soon as any answer arrives, whether it holds
					// a fee or an error.
					pd.dismiss();
					pd = null;
					
					// View updates are posted through runOnUiThread so they run on the main thread
					// whichever thread delivers the callback.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (fee != null) {
								// The first type fills the screen; picking another rate fills the
								// duration spinner with that rate's durations.
								final FeeType type = fee.getFeeTypes().get(0);

								((TextView)findViewById(R.id.place_txt)).setText(feeName);
								// updateFeeSpinners runs first because it assigns carPlates, which
								// the plate spinner listener and the PIN dialog rely on.
								updateFeeSpinners(fee, type);
								updateFeeTypeData(type);
								FeeDetail duration = type.getDuration().get(0);
								// The end-time and amount panels are filled only when the first
								// duration entry is not null.
								if (duration != null) {
									updateFeeDurationAndAmountData(duration);
								}
								
								// The OK button opens a PIN dialog; payment starts only from that
								// dialog's accept button.
								findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										final Dialog d = new Dialog(PayByPhoneFeeDetailActivity.this, R.style.MyDialog);
										d.setContentView(R.layout.pop_up_write_number);
										((TextView)d.findViewById(R.id.description)).setText(R.string.pin_number);
										((TextView)d.findViewById(R.id.title)).setText(R.string.pay_by_phone);
										EditText e = (EditText)d.findViewById(R.id.number);
										// Numeric keyboard with masked characters, because the
										// field holds the PIN.
										e.setInputType(InputType.TYPE_CLASS_NUMBER);
										e.setTransformationMethod(PasswordTransformationMethod.getInstance());
										
										((Button)d.findViewById(R.id.close)).setText(getResources().getString(R.string.accept));
										d.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// An empty PIN just closes the dialog; a non-empty
												// one moves on to the plate check.
												if (((EditText)d.findViewById(R.id.number)).getText().toString().length() > 0) {
													String carPlate = ((Spinner)findViewById(R.id.car_plate_spinner)).getSelectedItem().toString();
													// When the add-plate label is still selected, no
													// real plate exists yet, so showDialogEmptyCarPlate
													// asks for one and sends the payment itself;
													// otherwise the payment is sent at once.
													if (!carPlate.equals(getResources().getString(R.string.add_car_plate))) {
														// pd is created here because sendInfoToServer's
														// callback dismisses it.
														pd = new ProgressDialog(PayByPhoneFeeDetailActivity.this);
														pd.setMessage(getResources().getString(R.string.loading_data));
														pd.setCancelable(false);
														pd.show();
														
														sendInfoToServer(((EditText)d.findViewById(R.id.number)).getText().toString());
													}
													else{
														showDialogEmptyCarPlate(((EditText)d.findViewById(R.id.number)).getText().toString()); 
													}
												}
												else d.dismiss();
											}
										});
										d.show();
									}
								});
							}
							else{
								// Handling errors.
								if (errorCode != -300) {
									PopUpPBPError pbpError;
									pbpError = new PopUpPBPError(PayByPhoneFeeDetailActivity.this, errorCode);
									pbpError.setCloseListener(new PopUpPBPError.CloseClick() {
										@Override
										public void onCloseClicked() {
											finish();
										}
									});
									pbpError.show();
								}
								else {
									// This AlertDialog is the app's own ui class, built from a
									// string resource id.
									AlertDialog alert = new AlertDialog(PayByPhoneFeeDetailActivity.this, R.string.server_error);;
									alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											finish();
										}
									});
									alert.show();
								}
							}
						}
					});
				}
			}, feeName, ModelController.getInstance().getPayByPhoneController().getUserId());
		}
		catch (MyException e) {
			// Returns to the main menu, clearing activities above it in the task, when the model
			// is not available.
			Intent pushToMain = new Intent(getApplicationContext(), MainMenuActivity.class);
			pushToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(pushToMain);
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps feeName across recreation so the tariff can be asked for again with the same name.
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putString(EXTRA_FEE, feeName);
	}
	
	/**
	 * Asks for a new plate when the add-plate entry is picked. On dismissal, non-empty text is
	 * inserted before the label, the adapter is rebuilt and the new plate selected; e.g. [A, Add]
	 * becomes [A, B, Add] and position size-2 = 1 selects B. Empty text selects position 0.
	 */
	private void showDialogAddCarPlate(final Spinner spinner){
		final Dialog d = new Dialog(PayByPhoneFeeDetailActivity.this, R.style.MyDialog);
		d.setContentView(R.layout.pop_up_write_number);
		((TextView)d.findViewById(R.id.title)).setText(R.string.parking_payment);
		EditText e = (EditText)d.findViewById(R.id.number);
		
		// Plain text keyboard, unlike the numeric PIN dialog.
		e.setInputType(InputType.TYPE_CLASS_TEXT);
		
		((TextView)d.findViewById(R.id.description)).setText(R.string.introduce_car_plate);
		// The close button only dismisses; the plate is read in the dismiss listener, so any way
		// of dismissing the dialog applies the typed text.
		d.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {d.dismiss();}
		});
		
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String carPlateNumber = ((EditText)d.findViewById(R.id.number)).getText().toString();
				// Moving the selection off the add-plate entry on empty input lets that entry be
				// picked again, since the spinner reports only changes of selection.
				if (!carPlateNumber.equals("")) {
					carPlates.add(carPlates.size()-1, carPlateNumber);
					ArrayAdapter<String> carPlatesAdapter = new ArrayAdapter<String>(PayByPhoneFeeDetailActivity.this, R.layout.list_item, carPlates);
					spinner.setAdapter(carPlatesAdapter);
					spinner.setSelection(carPlates.size() - 2);
				}
				else spinner.setSelection(0);
				d.dismiss();
			}
		});
		d.show();
	}
	
	/**
	 * Same plate prompt as showDialogAddCarPlate, used when payment was requested with no real
	 * plate. After a non-empty plate is inserted and selected, it shows the progress dialog and
	 * sends the payment with the PIN given here; empty input selects position 0 and sends nothing.
	 */
	private void showDialogEmptyCarPlate(final String PIN){
		final Spinner spinner =(Spinner)findViewById(R.id.car_plate_spinner);
		
		final Dialog d = new Dialog(PayByPhoneFeeDetailActivity.this, R.style.MyDialog);
		d.setContentView(R.layout.pop_up_write_number);
		((TextView)d.findViewById(R.id.title)).setText(R.string.parking_payment);
		EditText e = (EditText)d.findViewById(R.id.number);
		
		e.setInputType(InputType.TYPE_CLASS_TEXT);
		
		((TextView)d.findViewById(R.id.description)).setText(R.string.introduce_car_plate);
		d.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {d.dismiss();    }
		});
		
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String carPlateNumber = ((EditText)d.findViewById(R.id.number)).getText().toString();
				
				if (!carPlateNumber.equals("")) {
					carPlates.add(carPlates.size()-1, carPlateNumber);
					ArrayAdapter<String> carPlatesAdapter = new ArrayAdapter<String>(PayByPhoneFeeDetailActivity.this, R.layout.list_item, carPlates);
					spinner.setAdapter(carPlatesAdapter);
					spinner.setSelection(carPlates.size() - 2);
					
					// The plate must be selected before sendInfoToServer, which reads it from the
					// spinner.
					pd = new ProgressDialog(PayByPhoneFeeDetailActivity.this);
					pd.setMessage(getResources().getString(R.string.loading_data));
					pd.setCancelable(false);
					pd.show();
					sendInfoToServer(PIN);
				}
				else spinner.setSelection(0);
				d.dismiss();
			}
		});
		d.show();
	}
	
	/**
	 * Updates the information about the fee spinners: car plate, type, and duration spinners.
	 * @param fee Fee data.
	 * @param type Fee type.
	 */
	private void updateFeeSpinners(final Fee fee, final FeeType type) {
		// Plates from the fee come first, then the stored plates when their stored string is not
		// empty, then the add-plate label, which must stay last for the size-1 checks.
		carPlates = fee.getCarPlates();
		if (!ModelController.initInstance().getPayByPhoneController().getStringCarPlates().equals(""))
			carPlates.addAll(Arrays.asList(ModelController.initInstance().getPayByPhoneController().getCarPlates()));

		carPlates.add(getResources().getString(R.string.add_car_plate));

		//Adapter for the car plate spinner.
		ArrayAdapter<String> carPlatesAdapter = new ArrayAdapter<String>(this, R.layout.list_item, carPlates);
		carPlatesAdapter.setDropDownViewResource(R.layout.list_item);

		
		
		//Car plate spinner setting.
		final Spinner carPlatesSpinner = (Spinner)this.findViewById(R.id.car_plate_spinner);
		carPlatesSpinner.setAdapter(carPlatesAdapter);


		carPlatesSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,  int position, long arg3) {
				// The last position is the add-plate label, so picking it opens the plate prompt.
				if (position == carPlates.size()-1)
					showDialogAddCarPlate(carPlatesSpinner);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		//Type spinner setting.
		final Spinner typeSpinner = (Spinner)this.findViewById(R.id.rate_spinner);
		typeSpinner.setAdapter(new TypeAdapter(this, R.layout.list_item, fee.getFeeTypes()));

		// Picking a rate refreshes the max-time panel and replaces the duration spinner's adapter
		// with that rate's durations.
		typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	updateFeeTypeData(fee.getFeeTypes().get(position));
            	((Spinner) findViewById(R.id.duration_spinner)).setAdapter(new DurationAdapter(PayByPhoneFeeDetailActivity.this,
            			R.layout.list_item, fee.getFeeTypes().get(position).getDuration()));
            }

            @Override
			public void onNothingSelected(AdapterView<?> arg0) {}
            
        });

		//Duration spinner setting.
		final Spinner durationSpinner = (Spinner)this.findViewById(R.id.duration_spinner);
		durationSpinner.setAdapter(new DurationAdapter(this, R.layout.list_item, type.getDuration()));

		durationSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// Items come from DurationAdapter, so each is a FeeDetail whose end time and
            	// amount fill the panels.
            	updateFeeDurationAndAmountData((FeeDetail) parent.getItemAtPosition(position));
            }

            @Override
			public void onNothingSelected(AdapterView<?> arg0) {}
        });
	}

	/** 
	 * Sets the maximum time in minutes for the fee.
	 * @param type Rate type.
	 */
	private void updateFeeTypeData(FeeType type)
	{
		((TextView)findViewById(R.id.max_time_txt)).setText(Integer.toString(type.getMaxTime()) + " min");
	}

	/** 
	 * Sets the panel final quantity and panel date ending to the panel labels.
	 * @param detail Fee data.
	 */
	private void updateFeeDurationAndAmountData(FeeDetail detail)
	{
		((TextView)findViewById(R.id.end_txt)).setText(Utils.calendar2FormattedString(detail.
				getEndTime(),
				"dd/MM/yyyy",
				getResources().getString(R.string.at),
				"HH:mm"));

		((TextView)findViewById(R.id.quantity_txt)).setText(Double.toString(detail.getAmount()));
	}



	/** 
	 * Calls to the createParkingFeeTicket web service to pay the rate and displays the alert dialog with the
	 * necessary data.
	 * @param PIN Pay by phone's PIN. 
	 */
	private void sendInfoToServer(String PIN) {
		//Reading the ticket parameters from the spinners.
		final Spinner carPlatesSpinner = (Spinner)findViewById(R.id.car_plate_spinner);
		final Spinner typeSpinner = (Spinner)findViewById(R.id.rate_spinner);
		final Spinner durationSpinner = (Spinner)findViewById(R.id.duration_spinner);
		
		FeeType type = (FeeType) typeSpinner.getSelectedItem();
		
		try {
			// The amount is kept final so the same value is sent to the server and shown in the
			// receipt.
			final double amount = ((FeeDetail) durationSpinner.getSelectedItem()).getAmount();
			
			ModelController.getInstance().CreateParkingFeeTicketGET(new ModelController.OnCreateParkingFeeTicket() {
				@Override
				public void onTicketCreated(final int errorCode, final FeeTicket ticket) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Closes the dialog that each caller opened just before calling this
							// method.
							pd.dismiss();
							pd = null;
							
							// Checks whether the ticket has been correctly created; if not, an error message is displayed.
							if (ticket == null && errorCode == -300) {
								AlertDialog alert = new AlertDialog(PayByPhoneFeeDetailActivity.this, R.string.server_error);;
								alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										finish();
									}
								});
								alert.show();
							}
							else if (ticket == null && errorCode != -300) {
								// Unlike the server-error branch, this popup does not finish the
								// activity, so the user stays on the screen and can try again.
								PopUpPBPError pbpError = new PopUpPBPError(PayByPhoneFeeDetailActivity.this, errorCode);
								pbpError.show();
							}
							else {
								final Dialog d = new Dialog(PayByPhoneFeeDetailActivity.this, R.style.MyDialog);
								d.setContentView(R.layout.pop_up_pay_by_phone);
								((TextView)d.findViewById(R.id.title)).setText(R.string.parking_ticket_created);

								//Message to be displayed in the dialog.
								((TextView)d.findViewById(R.id.text2)).setText(feeName + ": "
										+ getResources().getString(R.string.end_at)
										+ " " + Utils.calendar2FormattedString(ticket.getEndTime(),
												"dd/MM/yyyy",
												getResources().getString(R.string.at),
												"HH:mm")
												+ ". "
												+ getResources().getString(R.string.final_amount_paid)
												+ " " + String.format("%.2f€", amount));

								// The settings button of this shared layout is hidden; only skip
								// is offered.
								d.findViewById(R.id.go_settings).setVisibility(View.GONE);
								d.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {d.dismiss();}
								});

								d.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										//Switched back to the main menu.
										Intent pushToMain = new Intent(PayByPhoneFeeDetailActivity.this, MainMenuActivity.class);
										pushToMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(pushToMain);

										// Each enabled reminder schedules an alarm that many
										// minutes before the ticket's end; e.g. an end of 18:30
										// with alert10 on gives an alarm at 18:20 labelled "10".
										if (ModelController.initInstance().getPayByPhoneController().alert10())
											setAlarm(ticket,"10",-10);
										if (ModelController.initInstance().getPayByPhoneController().alert15())
											setAlarm(ticket,"15",-15);
										if (ModelController.initInstance().getPayByPhoneController().alert5())
											setAlarm(ticket,"5",-5);
									}
								});

								d.show();
							}
						}
					});
				}
			}, feeName,((FeeDetail) durationSpinner.getSelectedItem()).getDuration() , amount
			, type.getParkingFeeTypeID(), type.getParkingFeeTableID(), carPlatesSpinner.getSelectedItem().toString(),
			ModelController.getInstance().getPayByPhoneController().getUserId(), PIN);
		}
		catch (MyException e) {
			Intent pushToMain = new Intent(getApplicationContext(), MainMenuActivity.class);
			pushToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(pushToMain);
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends one reminder record, holding the time in milliseconds, the minutes label and the
	 * ticket id, to the JSON array text stored by the pay-by-phone controller. An empty stored
	 * string starts a new array. A JSONException is only printed, so that reminder is not stored.
	 */
	private void addAlarmToSharedPrefs(Calendar timeAlert, int ticketID, String minutesLeft)
	{
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("date", timeAlert.getTimeInMillis());
			obj.put("minutesLeft",minutesLeft);
			obj.put("ticketID",ticketID);
			
			JSONArray array;
			
			if (ModelController.getInstance().getPayByPhoneController().getAlarms().equals(""))
				array = new JSONArray();
			else
				array = new JSONArray(ModelController.getInstance().getPayByPhoneController().getAlarms());
			
			array.put(obj);
		
			ModelController.getInstance().getPayByPhoneController().setAlarms(array.toString());
			
			} catch (JSONException e) {
			e.printStackTrace();
		} catch (MyException e) {
			Intent pushToMain = new Intent(getApplicationContext(), MainMenuActivity.class);
			pushToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(pushToMain);
			e.printStackTrace();
		}
	}
	
	private void setAlarm(FeeTicket ticket, String minutesLeft, int minutesRest) {
		// The end time is cloned so that adding minutes does not move the ticket's own end time.
		Calendar timeAlert = (Calendar)ticket.getEndTime().clone();
		// minutesRest is negative, so the alert falls before the end; e.g. -15 from 18:30 gives
		// 18:15.
		timeAlert.add(Calendar.MINUTE, minutesRest);
		addAlarmToSharedPrefs(timeAlert, ticket.getFeeId(), minutesLeft);
		// The stored record and the system alarm get the same time and ticket id.
		AlarmManagerBroadcastReceiver.addAlarm(PayByPhoneFeeDetailActivity.this, timeAlert.getTimeInMillis(), minutesLeft, ticket.getFeeId());
	}
	
	//Adapter for the rate spinner.
	public class TypeAdapter extends ArrayAdapter<FeeType> {
		public TypeAdapter(Context context, int textViewResourceId, List<FeeType> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		public View getCustomView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call instead of reusing convertView; the name goes
			// into the row's telf text view.
			View row = getLayoutInflater().inflate(R.layout.list_item, parent, false);
			TextView tv = (TextView)row.findViewById(R.id.telf);
			tv.setText(getItem(position).getTarifName());

			return row;
		}
	}
}
