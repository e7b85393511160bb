/*
 * Parses one fee option with amount, description, duration and end time, and passes it between
 * Android components as a Parcelable.
 */
package com.inqbarna.citypass.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.inqbarna.citypass.utils.Utils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FeeDetail implements Parcelable{
	
	private double amount;
	private String desc;
	private int duration;
	private Calendar endTime;
	
	/**
	 * On a JSON error the later fields keep their defaults; an unparsable endTime stays null,
	 * while the other fields are already set.
	 */
	public FeeDetail(JSONObject obj){
		
		try {
			
			this.amount = obj.getDouble("amount");
			this.desc = obj.getString("desc");
			this.duration = obj.getInt("duration");  
			this.endTime = Utils.string2Calendar(obj.getString("endTime"));
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	
	}
	
	public FeeDetail(Parcel in){
		readFromParcel(in);
	}
	
	/**
	 * Builds a detail in code with the end time set to now.
	 */
	public FeeDetail(double amount,String desc,int duration){
		this.amount = amount;
		this.desc = desc;
		this.duration = duration;
		this.endTime = Calendar.getInstance();
	}

	public double getAmount() {
		return amount;
	}

	public String getDesc() {
		return desc;
	}

	public int getDuration() {
		return duration;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	@Override
	public String toString() {
		return desc;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(amount);
		dest.writeString(desc);
		dest.writeInt(duration);
		dest.writeSerializable(endTime.getTime());
	}
   
	private void readFromParcel(Parcel in){
		amount = in.readDouble();
		desc = in.readString();
		duration = in.readInt();
		// The Calendar is rebuilt from the Date and takes the default time zone of the reading
		// side.
		endTime = Calendar.getInstance();
		endTime.setTime((Date)in.readSerializable());
	}
	
	/**
	 * Android looks up this static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public FeeDetail createFromParcel(Parcel in) {
			return new FeeDetail(in); 
		}
		public FeeDetail[] newArray(int size) {
			return new FeeDetail[size];
		} 
	};
}
