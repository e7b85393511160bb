/*
 * Schedules wake-up alarms for tickets, and notifies the user when one fires. addAlarm and
 * cancelAlarm build the same PendingIntent through getPendingIntent, so a cancel matches an alarm
 * set with the same ticket id and minutes. The pending alarms are also kept as a JSON array string
 * behind getPayByPhoneController().getAlarms()/setAlarms(). When an alarm arrives, onReceive reads
 * the extras written by getIntent and prunes that array through eraseFromShared.
 */
package com.inqbarna.citypass.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.inqbarna.citypass.CityPassApplication;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.SplashActivity;
import com.inqbarna.citypass.controllers.ModelController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
	
	public static PendingIntent getPendingIntent(Context context, String minutes, int ticketId, long dateMillis) {
		Intent intent = getIntent(context, minutes, ticketId, dateMillis);
	    // The request code is the hash of "ticketId_minutes": ticket 12 with "15" hashes "12_15".
	    // Extras are not part of PendingIntent matching, so dateMillis never changes which alarm
	    // is set or cancelled.
	    String code = ticketId+"_"+minutes;
		return PendingIntent.getBroadcast(context, code.hashCode(), intent, 0);
	}

	private static Intent getIntent( Context context, String minutes, int ticketId, long dateMillis) {
		Intent intent = new Intent("com.inqbarna.citypass.ACTION_ALARM");
	    intent.putExtra("minutes", minutes);
	    intent.putExtra("ticketID", ticketId);	    
	    intent.putExtra("millis", dateMillis);
	    return intent;
	}

	public static void addAlarm(Context context, long triggerTime, String minutes, int ticketId) {
		AlarmManager am = (AlarmManager) CityPassApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device. The same triggerTime
		// travels in the "millis" extra, which onReceive compares with the current time.
		am.set(AlarmManager.RTC_WAKEUP, triggerTime, getPendingIntent(context,minutes, ticketId,triggerTime));
	}
	

	public static void cancelAlarm(Context context, long triggerTime, String minutes, int ticketId) {
		AlarmManager am = (AlarmManager) CityPassApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		am.cancel(getPendingIntent(context,minutes, ticketId,triggerTime));
	} 
	
	/**
	 * Rewrites the stored array, keeping every entry except those whose date, minutesLeft and
	 * ticketID all match, so duplicates of a match all go. An empty stored string is left alone. A
	 * JSONException, including one from a missing key, skips setAlarms and leaves the stored value
	 * unchanged.
	 */
	public static void eraseFromShared(String minutes, int ticketId, long dateMillis) {
		if (!ModelController.initInstance().getPayByPhoneController().getAlarms().equals("")) {
			try {
				JSONArray json = new JSONArray(ModelController.initInstance().getPayByPhoneController().getAlarms());
				int tam = json.length();
				JSONArray jsonNew = new JSONArray();
	    		 for (int i=0; i<tam; i++) {
	    			 	JSONObject jsonTicket = json.getJSONObject(i);
	    				if (!((jsonTicket.getLong("date")== dateMillis) && (jsonTicket.getString("minutesLeft").equals(minutes)) && (jsonTicket.getInt("ticketID")== ticketId))) {
	    					jsonNew.put(jsonTicket);
	    				}
	    		 } 
	    		ModelController.initInstance().getPayByPhoneController().setAlarms(jsonNew.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Missing extras fall back to 0, and to null for minutes.
		long dateMillis = intent.getLongExtra("millis", 0);
		int ticketID = intent.getIntExtra("ticketID", 0);
		String minutes = intent.getStringExtra("minutes");
		
		// The entry is erased before the time check, so it is removed even when no notification is
		// shown.
		eraseFromShared(minutes,ticketID,dateMillis);
		
	   // A notification is shown only when the stored time has passed. An alarm delivered before
	   // dateMillis is dropped silently.
	   if (dateMillis<System.currentTimeMillis()) {
		   NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(context)
			        .setSmallIcon(R.drawable.logo_not)
			        .setAutoCancel(true)
			        .setDefaults(Notification.DEFAULT_SOUND)
			        .setLights(0xff008ade, 300, 2000)
			        .setContentTitle("CityPass")
			        .setContentText(String.format(context.getResources().getString(R.string.car_end), intent.getStringExtra("minutes")));
		
		    Intent resultIntent = new Intent(context, SplashActivity.class);
		    resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    resultIntent.setAction(Intent.ACTION_MAIN);
		    resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	
		    // Request code 0 and flags 0: every notification opens the launcher activity the same
		    // way.
		    PendingIntent resultPendingIntent =
		        PendingIntent.getActivity(
		                context,
		                0,
		                resultIntent,
		                0
		        );
		    
		    mBuilder.setContentIntent(resultPendingIntent);
		    // A fixed id means each new notification replaces the one shown before.
		    int mNotificationId = 0;
	
		    NotificationManager mNotificationManager = (NotificationManager) CityPassApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		    mNotificationManager.notify(mNotificationId, mBuilder.build());
	   }
	}
}
