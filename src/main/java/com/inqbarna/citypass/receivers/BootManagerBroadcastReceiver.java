/*
 * Re-registers each alarm saved in the stored JSON array whenever this broadcast arrives, using
 * each entry's date, minutesLeft and ticketID. Entries whose date has already passed are delivered
 * right away by AlarmManager, and AlarmManagerBroadcastReceiver then erases them and notifies.
 */
package com.inqbarna.citypass.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.inqbarna.citypass.controllers.ModelController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BootManagerBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
 	  try {
		  if (!ModelController.initInstance().getPayByPhoneController().getAlarms().equals("")) {
			  JSONArray json = new JSONArray(ModelController.initInstance().getPayByPhoneController().getAlarms());
	  			int tam = json.length();
		 		for (int i=0; i<tam; i++) {
		 			JSONObject jsonTicket = json.getJSONObject(i);
		  			AlarmManagerBroadcastReceiver.addAlarm(context, jsonTicket.getLong("date"), jsonTicket.getString("minutesLeft"), jsonTicket.getInt("ticketID"));
		 		}
		 	} 
		} catch (JSONException e) {
			// A malformed entry ends the loop, but alarms already set for earlier entries stay
			// scheduled.
			e.printStackTrace();
		} 
	}
}
