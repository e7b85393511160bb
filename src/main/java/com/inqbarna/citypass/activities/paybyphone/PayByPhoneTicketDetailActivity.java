/*
 * Shows one parking ticket and lets the user extend or stop it. The ticket arrives as a
 * Serializable extra and is written back in onSaveInstanceState, so after recreation it comes from
 * the saved bundle instead. The ticket's isCanExtend and isCanStop flags decide whether each
 * button gets a listener or is disabled. Extending asks ModelController for fee options and opens
 * PayByPhoneExtendActivity. Stopping asks for confirmation, calls the stop service, and on success
 * cancels three reminder alarms before showing the final amount. In both flows, error code -300
 * with no result shows a server error that closes the screen; other codes go to PopUpPBPError.
 */
package com.inqbarna.citypass.activities.paybyphone;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.FeeDetail;
import com.inqbarna.citypass.model.FeeTicket;
import com.inqbarna.citypass.receivers.AlarmManagerBroadcastReceiver;
import com.inqbarna.citypass.ui.AlertDialog;
import com.inqbarna.citypass.ui.PopUpPBPError;
import com.inqbarna.citypass.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PayByPhoneTicketDetailActivity extends SherlockFragmentActivity {
	
	/**
	 * One key serves both the launch intent and the saved-state bundle, so both branches in
	 * onCreate read it the same way.
	 */
	private static final String EXTRA_TICKET = "extraFee";
	
	/**
	 * Read once in onCreate and saved on state changes; this screen never reloads it from the
	 * server.
	 */
	private FeeTicket feeTicket;
	
	public static Intent getCallingIntent(Activity context, FeeTicket feeTicket) {
		final Intent intent = new Intent(context, PayByPhoneTicketDetailActivity.class);
		intent.putExtra(EXTRA_TICKET, feeTicket);
		return intent;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_by_phone_ticket_detail);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.parking_payment);
		actionBar.setIcon(R.drawable.logo2);
		// A null bundle means a fresh start, so the ticket comes from the intent; after recreation
		// it comes from the saved bundle.
		if (savedInstanceState == null){
			feeTicket = (FeeTicket) getIntent().getExtras().getSerializable(EXTRA_TICKET);
		} else {
			feeTicket = (FeeTicket) savedInstanceState.getSerializable(EXTRA_TICKET);
		}
		// A disabled button gets no listener at all.
		if (feeTicket.isCanExtend()) {
			findViewById(R.id.extend_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onExtendButtonClicked();
				}
			});
		} else {
			findViewById(R.id.extend_button).setEnabled(false);
		}
		if (feeTicket.isCanStop()) {
			findViewById(R.id.stop_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onStopButtonClicked();
				}
			});
		} else {
			findViewById(R.id.stop_button).setEnabled(false);
		}
		updateStaticTicketData();
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putSerializable(EXTRA_TICKET, feeTicket);
	}
	
	/**
	 * Both times use dd/MM/yyyy, then the localized "at" string, then HH:mm.
	 */
	private void updateStaticTicketData() {
		((TextView) findViewById(R.id.place_txt)).setText(feeTicket.getPlaceName());
		((TextView) findViewById(R.id.car_plate_txt)).setText(feeTicket.getCarPlate());
		((TextView) findViewById(R.id.started_txt)).setText(Utils.calendar2FormattedString(feeTicket.getStartTime(), "dd/MM/yyyy", getResources().getString(R.string.at), "HH:mm")); 
		((TextView) findViewById(R.id.rate_type_txt)).setText(feeTicket.getFeeTypeName());
		((TextView) findViewById(R.id.ending_txt)).setText(Utils.calendar2FormattedString(feeTicket.getEndTime(), "dd/MM/yyyy", getResources().getString(R.string.at), "HH:mm"));
	}
	
	private void onExtendButtonClicked() {
		// Not cancelable, so the user cannot send a second extend request while the first one is
		// pending.
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.loading_data));
		pd.setCancelable(false);
		pd.show();
		try {
			// The user id from PayByPhoneController and the ticket's fee id identify the request.
			// Evaluating these arguments calls getInstance again, which can also throw the
			// MyException caught below.
			ModelController.getInstance().ExtendTarif(new ModelController.OnExtendTarif() {
				
				@Override
				public void onExtendTarif(final int errorCode,	final List<FeeDetail> feeDetail) {
					pd.dismiss();
					// There are three outcomes. A null list with -300 shows a server error that
					// finishes the screen when dismissed. A null list with any other code shows
					// PopUpPBPError for that code. Any non-null list opens the extend screen.
					if (feeDetail == null && errorCode == -300) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								final AlertDialog alert = new AlertDialog(PayByPhoneTicketDetailActivity.this, R.string.server_error);
								alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
									
									@Override
									public void onDismiss(android.content.DialogInterface dialog) {
										finish();
									}
								});
								alert.show();
							}
						});
					} else if (feeDetail == null && errorCode != -300) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								PopUpPBPError pbpError = new PopUpPBPError(PayByPhoneTicketDetailActivity.this, errorCode);
								pbpError.show();
							}
						});
					} else {
						// The list is cast to ArrayList to fit the extra, so the controller must
						// deliver an ArrayList or this throws ClassCastException.
						PayByPhoneTicketDetailActivity.this.startActivity(PayByPhoneExtendActivity.getCallingIntent(PayByPhoneTicketDetailActivity.this, (ArrayList<FeeDetail>)feeDetail, feeTicket));
					}
				}
			}, ModelController.getInstance().getPayByPhoneController().getUserId(), feeTicket.getFeeId());
		} catch (ModelController.MyException e) {
			// If getInstance fails, the user returns to the main menu, clearing the activities
			// above it.
			Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for confirmation before stopping; the null negative listener just closes the dialog.
	 */
	private void onStopButtonClicked() {
		android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this);
		b.setTitle(getResources().getString(R.string.parking_payment));
		b.setMessage(getResources().getString(R.string.are_you_sure_stop_ticket));
		b.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stopTicket();
			}
		});
		b.setNegativeButton(getResources().getString(R.string.no), null);
		b.show();
	}
	
	private void stopTicket() {
		try {
			// Unlike the extend dialog, this progress dialog stays cancelable.
			final ProgressDialog pd = new ProgressDialog(this);;
			pd.setMessage(getResources().getString(R.string.loading_data));
			pd.show();
			ModelController.getInstance().StopGETResult(new ModelController.OnStop() {
				
				@Override
				public void onStopTicket(final int errorCode, final int feeID, final double finalAmount) {
					PayByPhoneTicketDetailActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							pd.dismiss();
							// Failure is signalled by feeID and finalAmount both being 0; any
							// other pair counts as success. The -300 split then works as in the
							// extend flow.
							if ( feeID == 0 && finalAmount == 0 && errorCode == -300) {
								final AlertDialog alert = new AlertDialog(PayByPhoneTicketDetailActivity.this, R.string.server_error);
								alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
									
									@Override
									public void onDismiss(android.content.DialogInterface dialog) {
										finish();
									}
								});
								alert.show();
							} else  if ( feeID == 0 && finalAmount == 0 && errorCode != -300) {
								PopUpPBPError pbpError = new PopUpPBPError(PayByPhoneTicketDetailActivity.this, errorCode);
								pbpError.show();
							} else {
								// Reminders set 15, 10 and 5 minutes before the end time are
								// cancelled, since the ticket no longer runs until then.
								cancelAlarm(feeTicket, "15", -15);
								cancelAlarm(feeTicket, "10", -10);
								cancelAlarm(feeTicket, "5", -5);
								final Dialog d = new Dialog(PayByPhoneTicketDetailActivity.this, R.style.MyDialog);
								d.setContentView(R.layout.pop_up_pay_by_phone);
								((TextView)d.findViewById(R.id.title)).setText(R.string.parking_ticket_stopped);
								((TextView)d.findViewById(R.id.text2)).setText(feeTicket.getPlaceName() + ": " + getResources().getString(R.string.end_at) + " " + Utils.calendar2FormattedString(feeTicket.getEndTime(), "dd/MM/yyyy", getResources().getString(R.string.at), "HH:mm") + ". " + getResources().getString(R.string.final_amount_paid) + " " + String.format("%.2f€", finalAmount));
								((TextView)d.findViewById(R.id.text2)).setText(getResources().getString(R.string.final_amount_paid) + " " +  finalAmount);
								// The settings button is hidden. Skip returns to the main menu
								// with CLEAR_TOP, which drops this screen and the ones above the
								// menu.
								d.findViewById(R.id.go_settings).setVisibility(View.GONE);
								d.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										d.dismiss();
										Intent i= new Intent(PayByPhoneTicketDetailActivity.this,MainMenuActivity.class);
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										PayByPhoneTicketDetailActivity.this.startActivity(i);
									}
								});
								d.show();
							}
						}
					});
				}
			}, ModelController.getInstance().getPayByPhoneController().getUserId(), feeTicket.getFeeId());
		} catch (ModelController.MyException e) {
			Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Method used to cancel an alarm (if exists) when we stop a fee
	 */
	private void cancelAlarm(FeeTicket ticket, String minutesLeft, int minutesRest) {
		// The end time is cloned so adding minutes leaves the ticket unchanged. For example, an
		// end of 12:00 with minutesRest -15 gives 11:45. That instant, the minutesLeft label and
		// the fee id identify both the stored entry and the scheduled alarm.
		Calendar timeAlert = (Calendar)ticket.getEndTime().clone();
		timeAlert.add(Calendar.MINUTE, minutesRest);
		AlarmManagerBroadcastReceiver.eraseFromShared(minutesLeft, ticket.getFeeId(), timeAlert.getTimeInMillis());
		AlarmManagerBroadcastReceiver.cancelAlarm(this, timeAlert.getTimeInMillis(), minutesLeft, ticket.getFeeId());
	}
}
