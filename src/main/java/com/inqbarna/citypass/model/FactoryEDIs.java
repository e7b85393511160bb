/*
 * Turns a point of interest's "EnhInfo" array into EDI cards. Each item is dispatched on its
 * EDIType. Image items are first grouped by EDIName in a map; each group then either merges into a
 * description card with the same EDIName or becomes an EDIImage placed at the front. Both static
 * fields are rebuilt on every createEDIs call and are read by the helpers during it.
 */
package com.inqbarna.citypass.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FactoryEDIs {
	
	private static List<EDI> mEDIs;
	private static HashMap<String,List<JSONObject>> listJSONImages;
	
	public static List<EDI> createEDIs (JSONObject poiType){	
		
		// These are reset here because initEDIType and getEDIDescriptionWithImage work on these
		// static fields rather than on parameters.
		listJSONImages = new HashMap<String, List<JSONObject>>();
		mEDIs = new ArrayList<EDI>();
		
		try {			
			JSONArray array = poiType.getJSONArray("EnhInfo");
			int tam = array.length();
			
			for(int i = 0;i<tam;i++){
				JSONObject item = array.getJSONObject(i);
				int type = item.getInt("EDIType");
				initEDIType (type,item);
			}
			
			// HashMap order is unspecified, and each new EDIImage is inserted at index 0, so image
			// cards come before all others in no fixed order.
			Iterator<String> myVeryOwnIterator = listJSONImages.keySet().iterator();
			while(myVeryOwnIterator.hasNext()) {
			    String key=myVeryOwnIterator.next();
			    if(getEDIDescriptionWithImage(key,listJSONImages.get(key))==null){
				    // Title, description and display name all come from the group's first item;
				    // the type is fixed at 4 and the group key becomes the EDIName.
				    mEDIs.add(0,new EDIImage(listJSONImages.get(key).get(0).getString("Name"), 4, listJSONImages.get(key).get(0).getString("desc"),listJSONImages.get(key).get(0).getString("Name"), listJSONImages.get(key),key));
			    }
			}
				 
			return mEDIs;
			
		} catch (JSONException e) {
			e.printStackTrace();
			return new ArrayList<EDI>();
		}catch (NullPointerException e) {
			
			// A null poiType also ends here, returning an empty list.
			return new ArrayList<EDI>();
		}
		
	}
	
	/**
	 * Every matching description receives the value, so two descriptions sharing a name both get
	 * it. Only the last value of the group's first item is used; a first item without values adds
	 * none.
	 */
	private static EDI getEDIDescriptionWithImage(String key,List<JSONObject> object){
		EDI edires = null;
		for(EDI edi : mEDIs){
			if(edi instanceof EDIDescription && edi.getEDIName().equals(key)){
				List<String> values = getValue(object);
				if(values!=null && values.size()>0) edi.getValues().add(values.get(values.size()-1));
				edires = edi;
			}
		}
		return edires;
	}
	
	/**
	 * Reads only the first item of the group; a missing "value" array yields null.
	 */
	private static List<String> getValue(List<JSONObject> object) {
		JSONObject object1 = object.get(0);
		List<String> list = null;
	
		try {
			JSONArray array = object1.getJSONArray("value");
			int tam = array.length();
			list = new ArrayList<String>();
			for(int i = 0;i<tam;i++){
					String l = array.getString(i);
					list.add(l);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
	}

	private static void initEDIType(int type, JSONObject item) {

		switch (type) {
			case 1:	//timeTable
				mEDIs.add(new EDIDescription(item));
				break;
			case 2:	//comment
				mEDIs.add(new EDIDescription(item));
				break;
			case 3: //telefon
				mEDIs.add(new EDIPhone(item));
				break;
			case 4://image joining by the name
				
				try {					
					String ediName = item.getString("EDIName");
					String desc = item.getString("desc");
					
					// Logo names or a "LogoHR" description make a logo card, which is not grouped.
					if(ediName.equals("Logo")||ediName.equals("logo")||desc.equals("LogoHR")||ediName.equals("logoHR")){
						mEDIs.add(new EDILogo(item));
					}else if(desc!=null&&!desc.contains("LR")){
						if(!listJSONImages.containsKey(ediName)){
							listJSONImages.put(ediName, new ArrayList<JSONObject>());
						}
					    listJSONImages.get(ediName).add(item);					
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
					
				break;
			case 5://boolean
				mEDIs.add(new EDIBoolean(item));
				break;
			case 6://weburl
				mEDIs.add(new EDIWeb(item));
				break;
			case 7://MailAdress
				mEDIs.add(new EDIMail(item));
				break;
			case 8://lat_lngProfile
				 mEDIs.add(new EDIAddress(item));
				break;
			// Unknown types add no card.
			default:
				break;
		}

	}

}
