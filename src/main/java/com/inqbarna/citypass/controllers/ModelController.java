/*
 * Wraps the APIController network requests behind one shared instance and keeps their parsed
 * results in memory for the rest of the app. Most request methods hand APIController an anonymous
 * DataReceived callback that reads one named JSON key, builds model objects from it, often stores
 * them in a field, and then reports to a listener interface declared at the bottom of the class.
 * The lookup and filter methods read those stored lists, so the matching fetch has to succeed
 * first; for example, getCategoryById needs getCategories to have run. Streets and public POIs are
 * also serialized to files in the app's files directory, with save times kept in the default
 * SharedPreferences, and reused for 30 days. Parking type choices are delegated to
 * ParkingTypeController and POI type switches to EzMoveController. initInstance must be called
 * once before any getInstance call.
 */
package com.inqbarna.citypass.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import android.preference.PreferenceManager;
import android.util.Pair;

import com.inqbarna.citypass.CityPassApplication;
import com.inqbarna.citypass.model.CPCity;
import com.inqbarna.citypass.model.CPPOI;
import com.inqbarna.citypass.model.CPParkingZone;
import com.inqbarna.citypass.model.CPStop;
import com.inqbarna.citypass.model.CPStreet;
import com.inqbarna.citypass.model.Category;
import com.inqbarna.citypass.model.Fee;
import com.inqbarna.citypass.model.FeeDetail;
import com.inqbarna.citypass.model.FeeTicket;
import com.inqbarna.citypass.model.Filter;
import com.inqbarna.citypass.model.Geolocation;
import com.inqbarna.citypass.model.Incident;
import com.inqbarna.citypass.model.Itinerary;
import com.inqbarna.citypass.model.POIType;
import com.inqbarna.citypass.model.ParkingType;
import com.inqbarna.citypass.model.Places;
import com.inqbarna.citypass.model.RoadState;
import com.inqbarna.citypass.model.Server;
import com.inqbarna.citypass.model.SubCategory;
import com.inqbarna.citypass.model.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cached lists are replaced with new list objects when a response is parsed. The one exception is
 * the network path for streets, which clears and refills the same list. A list a caller got
 * earlier can therefore go stale after a later fetch.
 */
public class ModelController {
	/**
	 * Exception thrown when the ModelController has not been initialized
	 */
	public static class MyException extends Exception{};
	
	
	/**
	 * Cleared by the constructor and by resetData. Nothing in this class sets it to true; only
	 * setBasicDataReceived does.
	 */
	private boolean basicDataReceived=false;
	public boolean isBasicDataReceived() {
		return basicDataReceived;
	}

	public void setBasicDataReceived(boolean basicDataReceived) {
		this.basicDataReceived = basicDataReceived;
	}

	/**
	 * Null until a getCategories request has been parsed, because the field has no initial value.
	 */
	public List<Category> getCategories() {
		return categories;
	}

	/**
	 * Stores which parking types the user has switched on. It is fetched again from its singleton
	 * in resetData.
	 */
	private ParkingTypeController parkingTypeController= ParkingTypeController.getInstance();

	/**
	 * Null until getParkingType succeeds, and null again after setParkingTypesNull or a parse
	 * failure. enableAllParkingTypes, parkingTypeEnabled and getParkingTypesAvailables loop over
	 * it without a null check.
	 */
	private List<ParkingType> parkingTypes;
	/**
	 * Null until getCities succeeds; getCityById loops over it without a null check.
	 */
	private List<CPCity> cities;
	
	/**
	 * Starts empty. The network path refills it in place; the disk path replaces it with the
	 * deserialized list. saveStreetsToDisk writes this exact list.
	 */
	private List<CPStreet> streets= new ArrayList<CPStreet>();
	/**
	 * Holds the result of whichever of the three parking location queries succeeded last. Each
	 * success replaces it.
	 */
	private List<CPParkingZone> locations;
	/**
	 * Latest POI list of any type, sorted by name in readJSONPOIs; it is also handed to the
	 * listener.
	 */
	private List<CPPOI> pointOfInterests = new ArrayList<CPPOI>();
	private List<CPStop> stops= new ArrayList<CPStop>();
	
	/**
	 * Set only when getItinerary parses successfully; callers read it afterwards through
	 * getItinerary().
	 */
	private Itinerary mItinerary;
	private APIController apiController=APIController.getInstance();
	/**
	 * Created by initInstance. getInstance only reads it.
	 */
	private static ModelController instance;
	
	// Public POIs, cached on disk
	private List<CPPOI> publicPlaces = new ArrayList<CPPOI>();
	
	// Tipos de POIs
	private List<POIType> POITypes = new ArrayList<POIType>();
	
	private IncidentsController incidentsController=IncidentsController.getInstance(); 
	
	private PayByPhoneController payByPhoneController=PayByPhoneController.getInstance();
	
	// Categorias
	private List<Category> categories;
	
	/**
	 * Only stored and returned here; no request in this class reads it.
	 */
	private int currentStreetId;
	
	/**
	 * Null until getIncidents succeeds, and set back to null when a response cannot be parsed.
	 * getIncidentsByCategory loops over it without a null check.
	 */
	private List<Incident> incidents;
	
	/**
	 * Returns the initialized instance
	 * @return the initialized instance.
	 * @throws MyException when Model controller has not been initialized
	 */
	synchronized public static ModelController getInstance() throws MyException{
		// Unlike initInstance, this never creates the instance, so calling it before initInstance
		// always throws.
		if(instance==null)
			throw new MyException();
		return instance;
	}
	
	/**
	 * Private, so the only way to create an instance is initInstance.
	 */
	private ModelController(){
		basicDataReceived=false;
	}
	
	/**
	 * Repeated calls return the same object. Because it is synchronized on the class together with
	 * getInstance, two threads cannot both see null and create two instances.
	 */
	synchronized public static ModelController initInstance(){
		if(instance==null){
			instance=new ModelController();
		}
		
		return instance;
	}
	
	/**
	 * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is larger than Integer.MAX_VALUE
	 * (2,147,483,647). The l suffixes make the multiplication run in long arithmetic; with ints it
	 * would overflow to a negative number.
	 */
	public static final Long DAYS_30_IN_MILLIS=30l* 24l * 60l * 60l * 1000l;
	
	public static final int RENTAL_SETTINGS=777;
	
	/**
	 * Callback type passed to APIController. The wrappers below implement it to parse the raw
	 * result and pass it on to their own listener type.
	 */
	public static interface DataReceived<T>{
		public void onError();
		public void onSuccess(T data);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Requests the URL's Host configuration
	 */
	public boolean getConfiguration(GetUrlsController.URLsReceived listener){
		return apiController.getConfiguration(listener);
	}
	
	/**
	 * 
	 * @return List of Servers
	 */
	public List<Server> getServers(){
		return GetUrlsController.getInstance().getServers();
	}
	
	/**
	 * Resets the cached data.
	 */
	public void resetData(){
		// Only the fields assigned here are reset. cities, parkingTypes, categories, incidents,
		// locations, the itinerary and currentStreetId keep their values. The disk caches and
		// their SharedPreferences timestamps are not touched either.
		parkingTypeController=ParkingTypeController.getInstance();

		pointOfInterests = new ArrayList<CPPOI>();
		stops= new ArrayList<CPStop>();
		
		streets= new ArrayList<CPStreet>();
		apiController=APIController.getInstance();
		
		publicPlaces = new ArrayList<CPPOI>();
		
		incidentsController=IncidentsController.getInstance();
		
		payByPhoneController=PayByPhoneController.getInstance();
		
		POITypes = new ArrayList<POIType>();
		
		basicDataReceived=false;
	}
	
	public IncidentsController getIncidentsController() {
		return incidentsController;
	}

	public PayByPhoneController getPayByPhoneController() {
		return payByPhoneController;
	}

	/**
	 * Needs parkingTypes to be loaded by getParkingType; if it is null the loop throws
	 * NullPointerException.
	 */
	public void enableAllParkingTypes(){
		for(ParkingType pt:parkingTypes){
			parkingTypeController.enableParkingType(pt, true);
		}
	}
	
	/**
	 * Returns a new list each call, keeping the server order of categories. categories must
	 * already be loaded.
	 */
	public List<Category> getPublicCategories(){
		List<Category> publicCats=new ArrayList<Category>();
		
		for(Category cat:categories){
			if(cat.isPublicCategory())
				publicCats.add(cat);
		}
		
		return publicCats;
	}
	
	/**
	 * Returns null when no category has this id; otherwise it returns whatever the first matching
	 * category gives from getPublicSubcategories.
	 */
	public List<SubCategory> getPublicSubCategoriesOfCategory(int categoryId){
		List<SubCategory> publicSubcategories=null;
		for(Category cat:categories){
			if(cat.getId()==categoryId){
				 publicSubcategories=cat.getPublicSubcategories();
				 break;
			}
		}
		return publicSubcategories;
	}
	
	public List<CPCity> getCities() {
		return cities;
	}
	
	/**
	 * Linear search that returns the first city with a matching id, or null. cities must be loaded
	 * first.
	 */
	public CPCity getCityById(int id) {
		CPCity city = null;
		for (CPCity cpCity : cities) {
			if (cpCity.getCityId() == id) {
				city = cpCity;
				break;
			}
		}
		return city;
	}

	public int getCurrentStreetId() {
		return currentStreetId;
	}

	public void setCurrentStreetId(int currentStreetId) {
		this.currentStreetId = currentStreetId;
	}

	public List<CPStreet> getStreets() {
		return streets;
	}

	public List<CPPOI> getPointOfInterests() {
		return pointOfInterests;
	}
	
	public List<CPPOI> getPublicPlaces() {
		return publicPlaces;
	}

	public List<CPStop> getStops() {
		return stops;
	}

	public Itinerary getItinerary() {
		return mItinerary;
	}
	
	/**
	 * setPOITypes can store null, so null is replaced with an empty list here. Methods that loop
	 * over POITypes directly do not get this protection.
	 */
	public List<POIType> getPOITypes() {
		if(POITypes==null)
			POITypes=new ArrayList<POIType>();
		
		return POITypes;
	}

	/**
	 * Stores the reference it is given, null included.
	 */
	public void setPOITypes(List<POIType> types) {
		POITypes=types;
	}
	
	public List<ParkingType> getParkingTypes() {
		return parkingTypes;
	}
	
	/**
	 * return whether the parkingType can be showed depending on the filters selected by the user. 
	 * @param type
	 * @return
	 */
	public boolean showParkingType(ParkingType type){
		return parkingTypeController.showParkingType(type);
	}
	
	/**
	 * Treats ids as bit flags. A loaded type matches when it shares at least one bit with typeId
	 * and the controller reports it enabled. Example: typeId 6 (binary 110) matches a type with id
	 * 2, because 6 & 2 = 2, but not one with id 1, because 6 & 1 = 0.
	 */
	public boolean parkingTypeEnabled(int typeId){
		for(ParkingType pt:parkingTypes){
			int res=typeId&pt.getId();
			if(res>0 && parkingTypeController.parkingTypeEnabled(pt)){ // the type belongs to one of the enabled parkingTypes.
				return true;
			}
		}
		return false;
	}
	
	public boolean isAutoRefreshEnabled(){
		return parkingTypeController.isAutoRefreshEnabled();
	}
	
	/**
	 * Reads the switch that EzMoveController keeps under a fixed POI type preference key; the next
	 * method works the same way with another key.
	 */
	public boolean isParkAndRideEnabled(){
		return EzMoveController.getInstance().isPOITypeEnabled("poi_type_3");
	}
	
	public boolean isParkingGarageEnabled(){
		return EzMoveController.getInstance().isPOITypeEnabled("poi_type_8");
	}
	
	public boolean isFilteredPOI(CPPOI l){
		return EzMoveController.getInstance().isFilteredPOI(l);
	}
	
	public void enableParkingType(ParkingType type, boolean enable){
		parkingTypeController.enableParkingType(type, enable);
	}
	
	/**
	 * Keeps the controller's parking types whose ids pass the bit-flag test in parkingTypeEnabled
	 * against the loaded and enabled types. getParkingTypesEnabled below returns the same
	 * controller list without this filter.
	 */
	public List<ParkingType> getParkingTypesAvailables(){
		List<ParkingType> parkingTypes=new ArrayList<ParkingType>();
		for(ParkingType pt : parkingTypeController.getParkingTypesAvaiables()){
			if(parkingTypeEnabled(pt.getId()))
				parkingTypes.add(pt);
		}
		
		return parkingTypes;
	}
	
	public List<ParkingType> getParkingTypesEnabled(){
		return parkingTypeController.getParkingTypesAvaiables();
	}
	
	/**
	 * Picks the loaded POI types whose category value is 2, in list order, whether enabled or not.
	 */
	public List<POIType> getParkingPOITypes(){
		List<POIType> types=new ArrayList<POIType>();
	
		for(POIType pt:POITypes){
			if(pt.getCategory()==2){
				types.add(pt);
			}
		}		
			
		return types;
	}
	
	/**
	 * Picks category 1 types that are switched on in EzMoveController. A type that has filters is
	 * added only if at least one of its filters with filterType 1 is also switched on.
	 * alreadyRental stops a second matching filter from adding the same type twice. A type with a
	 * non-null but empty filter list is never added.
	 */
	public List<POIType> getTransportPOITypesEnabled(){
		List<POIType> types=new ArrayList<POIType>();
		
		for(POIType pt:POITypes){
			if(pt.getCategory()==1){
				if(EzMoveController.getInstance().isPOITypeEnabled(pt.getPreferenceKey())){				
					if(pt.getFilters()!=null){
						boolean alreadyRental=false;
						for(Filter f:pt.getFilters()){
							if(!alreadyRental&&f.getFilterType()==1 && EzMoveController.getInstance().isPOITypeEnabled(f.getPreferenceKey()) ){								
								types.add(pt);
								alreadyRental=true;
							}
						}
					}else{
						types.add(pt);
					}
				}
			}
		}
		
		return types;
	}
	
	/**
	 * Picks every category 1 type regardless of its enabled state, unlike
	 * getTransportPOITypesEnabled.
	 */
	public List<POIType> getTransportPOITypes(){
		List<POIType> types=new ArrayList<POIType>();
		
		for(POIType pt:POITypes){
			if(pt.getCategory()==1){
				types.add(pt);					
			}
		}
		
		return types;
	}
	
	/**
	 * Linear search over POITypes that returns the first match or null.
	 */
	public POIType getPOITypeById(int id){
		POIType type=null;
		for(POIType poitype:POITypes){
			if(poitype.getId()==id){
				type=poitype;
				break;
			}
		}
		
		return type;
	}
	
	public int getFilterValue(){
		return parkingTypeController.getFilterValue();
	}
	public List<Incident> getIncidents() {
		return incidents;
	}
	
	/**
	 * Passing -1 copies every incident; any other id keeps only incidents with that category id.
	 * Either way a new list is returned, and incidents must be loaded first.
	 */
	public List<Incident> getIncidentsByCategory(int id) {
		List<Incident> incidentsCat= new ArrayList<Incident>();
		
		for(Incident in:incidents){
			if(in.getCategoryId()==id || id==-1)
				incidentsCat.add(in);
		}
		
		return incidentsCat;
	}
	
	public Category getCategoryById(int id){
		Category category=null;
		
		for(Category cat:categories){
			if(cat.getId()==id){
				category=cat;
				break;
			}
		}
		
		return category;
		
	}

	/**
	 * catId must belong to a loaded category, because the parent's subcategories are read without
	 * a null check. A null subCatId skips every iteration, so the result is null.
	 */
	public SubCategory getSubCategoryById(int catId,Integer subCatId) {
		SubCategory category=null;
		Category parentCategory=getCategoryById(catId);
		
		for(SubCategory cat:parentCategory.getSubcategories()){
			if(subCatId==null)
				continue;
			if(cat.getId()==subCatId.intValue()){
				category=cat;
				break;
			}
		}
		
		return category;
	}
	
	/**
	 * The returned object is whatever APIController.getPlaces returns. The listener gets one
	 * Places per element of GetPlacesResult, or null on a request error or any JSON failure.
	 * Nothing is stored in a field.
	 */
	public Object getPlaces(final OnGetPlaces listener,double latitude,double longitude,boolean extended){
		return apiController.getPlaces(new DataReceived<JSONObject>() {
			
			@Override
			public void onError() {
				listener.onPlacesReceived(null);
			}
			
			@Override
			public void onSuccess(JSONObject data) {
				List<Places> places= new ArrayList<Places>();
				
				try {
					JSONArray array= data.getJSONArray("GetPlacesResult");
					
					final int tam=array.length();
					JSONObject item;
					Places l;
					
					for(int i=0;i<tam;i++){
						item=array.getJSONObject(i);
						l=new Places(item);
						places.add(l);
					}
					
					listener.onPlacesReceived(places);
				} catch (JSONException e) {
					// Any places parsed before the failure are dropped; the listener gets null,
					// not a partial list.
					listener.onPlacesReceived(null);
					e.printStackTrace();
				}
			}
		},latitude,longitude,extended);
	}
	
	/**
	 * The listener gets 0 with a Fee on success, the server's ErrorCode with null when the server
	 * reports failure, and -300 when the request fails or the response cannot be parsed.
	 */
	public Object getParkingTarif(final OnGetParkingTarif listener,String parkinglot,String phone)
	{
		return apiController.getParkingTarif(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {
				try {
				
					// getJSONObject throws JSONException when the key is missing, so a response
					// without this key lands in the catch block and is reported as -300.
					JSONObject obj=data.getJSONObject("GetParkingTarifResult");
					
					if(obj!=null){
						// A nonzero ErrorCode is passed on unchanged with a null Fee. Only 0
						// builds a Fee, from the same result object.
						if(obj.getInt("ErrorCode")!=0){ // Operation failed
							listener.onParkingTarifReceived(obj.getInt("ErrorCode"), null);
						}else{
							Fee fee=new Fee(obj);
							
							listener.onParkingTarifReceived(0, fee);
						}
					}else{
						listener.onParkingTarifReceived(-300, null);
					}
				} catch (JSONException e) {
					listener.onParkingTarifReceived(-300, null);
					e.printStackTrace();
				}	
			}
			
			@Override
			public void onError() {
				listener.onParkingTarifReceived(-300, null);
			}
		}, parkinglot, phone);
	}
	
	/**
	 * The listener receives true when the request succeeds and false when it fails. The request's
	 * response body is not examined.
	 */
	public Object reportIncident(final OnIncidentReported incidentReportedListener,String comment, int CategoryID,
			int SubCategoryID, double lat, double lng,Uri uri, Context c){
		return apiController.reportIncident(new DataReceived<Void>() {
			
			@Override
			public void onSuccess(Void data) {
				incidentReportedListener.onIncidentReported(true);
			}
			
			@Override
			public void onError() {
				incidentReportedListener.onIncidentReported(false);
			}
		}, comment, CategoryID, SubCategoryID, lat, lng, uri, c);
	}
	
	/**
	 * The listener gets 0 with a null comment on success, or the server's ErrorCode together with
	 * its comment string. If the comment key is missing, getString throws and the listener gets
	 * -300 instead. A failed request also gives -300.
	 */
	public Object fastPreAuth(final FastPreAuth listener, String Phone, String PIN){
		return apiController.fastPreAuth(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {
				try{
					JSONObject obj= data.getJSONObject("FastPreAuthGETResult");
					
					if(obj!=null){
						if(obj.getInt("ErrorCode")==0)
							listener.onFastPreAuthDone(0,null);
						else{
							listener.onFastPreAuthDone(obj.getInt("ErrorCode"),obj.getString("comment"));
						}
					}
					else
						listener.onFastPreAuthDone(-300,null);
						
				} catch (JSONException e) {
					listener.onFastPreAuthDone(-300,null);
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError() {
				listener.onFastPreAuthDone(-300,null);
			}
		}, Phone, PIN);
	};
	
	/**
	 * Same code pattern as getParkingTarif: 0 with a UserInfo built from the result object, the
	 * server's nonzero ErrorCode with null, or -300 on a failed request or parse.
	 */
	public Object getUserInfo(final OnGetUserInfo listener, String Phone){
		return apiController.getUserInfo(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(final JSONObject data) {
				try{
					JSONObject obj= data.getJSONObject("GetUserInfoResult");
					
					if(obj!=null){
						if(obj.getInt("ErrorCode")!=0){ //Records error
							listener.onUserInfoReceived(obj.getInt("ErrorCode"),null);
						}
						else{
							UserInfo user=new UserInfo(obj);
							listener.onUserInfoReceived(0,user);
						}
					}
					else
						listener.onUserInfoReceived(-300,null);
						
				} catch (JSONException e) {
					listener.onUserInfoReceived(-300,null);
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError() {
				listener.onUserInfoReceived(-300,null);
			}
		}, Phone);
	}
	
	/*
	 * Call to APIController to get cities
	 */
	public Object getCities(final OnCitiesReceived citiesReceiver){
		// The listener gets false when the cities were parsed and true on failure. A failed
		// request leaves the previous cities list in place.
		return apiController.getCities(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject object) {
				// Replaced before parsing, so if an element fails to parse, cities keeps the
				// entries read before the failure.
				cities=new ArrayList<CPCity>();
				
				try {
					JSONArray array= object.getJSONArray("GetCitiesResult");
					
					final int tam=array.length();
					JSONObject item;
					CPCity l;
					
					for(int i=0;i<tam;i++){
						item=array.getJSONObject(i);
						l=new CPCity(item);
						cities.add(l);
					}
					
					citiesReceiver.onCitiesReceived(false);
					
				} catch (JSONException e) {
					e.printStackTrace();
					citiesReceiver.onCitiesReceived(true);
				}
				
			}
			
			@Override
			public void onError() {
				citiesReceiver.onCitiesReceived(true);
			}
		});
	}
	
	/*
	 * Get available parking locations by street and number
	 */
	public Object getLocationsByStreetAndNumber(final OnLocationsReceived locationReceiver,int streetId,String streetNumber, int range, int parkingType,int groupSupervisionArea){
		// Parking zones are built from GetParkingStateCTEResult. The listener gets the locations
		// field itself, or null on any failure.
		return apiController.getLocationsByStreetAndNumber(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {
				
				try {
					locations=new ArrayList<CPParkingZone>();
					
					JSONArray array= data.getJSONArray("GetParkingStateCTEResult");
					
					final int tam=array.length();
					JSONObject item;
					CPParkingZone l;
					
					for(int i=0;i<tam;i++){
						item=array.getJSONObject(i);
						l=new CPParkingZone(item);
						locations.add(l);
					}
					
					locationReceiver.onLocationsReceived(locations);
									
				} catch (JSONException e) {
					e.printStackTrace();
					locationReceiver.onLocationsReceived(null);
				}
			}
			
			@Override
			public void onError() {
				locationReceiver.onLocationsReceived(null);
			}
		}, streetId, streetNumber, range, parkingType, groupSupervisionArea);
	}
	
	/**
	 * The key is read before locations is replaced, so a response missing the key keeps the
	 * previous locations. The NullPointerException branch covers a null response or a constructor
	 * failure, and both give the listener null.
	 */
	public Object getLocationsByPOIs(final OnLocationsReceived locationReceiver, int POIID, int range, int ParkingType, int Group_SupervisionAreaID){
		return apiController.getLocationsByPOIs(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {				
				try {
					JSONArray array= data.getJSONArray("GetParkingStatePOIResult");
					
					final int tam=array.length();
					JSONObject item;
					CPParkingZone l;
					locations=new ArrayList<CPParkingZone>();
					
					for(int i=0;i<tam;i++){
						item=array.getJSONObject(i);
						l=new CPParkingZone(item);
						locations.add(l);
					}
					locationReceiver.onLocationsReceived(locations);
				} catch (JSONException e) {
					e.printStackTrace();
					locationReceiver.onLocationsReceived(null);
				}catch (NullPointerException e) {
					e.printStackTrace();
					locationReceiver.onLocationsReceived(null);
				}
			}
			
			@Override
			public void onError() {
				locationReceiver.onLocationsReceived(null);				
			}
		}, POIID, range, ParkingType, Group_SupervisionAreaID);
	}
	
	/**
	 * Same steps as getLocationsByPOIs but reads GetParkingStateXYResult.
	 */
	public Object getLocationsByMyLocation(final OnLocationsReceived locationReceiver,double latitude,double longitude,int range, int ParkingType, int Group_SupervisionAreaID){
		return apiController.getLocationsByMyLocation(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {				
				try {
					JSONArray array= data.getJSONArray("GetParkingStateXYResult");
					
					final int tam=array.length();
					JSONObject item;
					CPParkingZone l;
					locations=new ArrayList<CPParkingZone>();
					
					for(int i=0;i<tam;i++){
						item=array.getJSONObject(i);
						l=new CPParkingZone(item);
						locations.add(l);
					}
					locationReceiver.onLocationsReceived(locations);
				} catch (JSONException e) {
					e.printStackTrace();
					locationReceiver.onLocationsReceived(null);
				}catch (NullPointerException e) {
					e.printStackTrace();
					locationReceiver.onLocationsReceived(null);
				}
			}
			
			@Override
			public void onError() {
				locationReceiver.onLocationsReceived(null);				
			}
		}, longitude, latitude, range, ParkingType, Group_SupervisionAreaID);
	}
	
	/**
	 * Both disk caches, Streets.txt and POIs.txt, live in a CityPass folder inside the app's
	 * private files directory.
	 */
	private static File getStorageDirectory(){
		return new File(CityPassApplication.getInstance().getApplicationContext().getFilesDir(), "CityPass");
	}
	
	/**
	 * The time and city are committed before the file is written. If the write then fails,
	 * getStreets sees a fresh entry, fails to read the file, and falls back to the network.
	 */
	private void saveStreetsToDisk(int cityId){
			final File directoryName = getStorageDirectory();
			directoryName.mkdirs();
			
			final File outputFile=new File(directoryName,"Streets.txt");
			
			// save date
			SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(CityPassApplication.getInstance().getApplicationContext());
			SharedPreferences.Editor et=sp.edit();
			et.putLong("DATE_STREETS_SAVED", Calendar.getInstance().getTimeInMillis());
			et.putInt("CITY_STREETS_SAVED", cityId);
			// commit() writes synchronously, so the values are on disk before the file write
			// starts.
			et.commit();
			
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(outputFile);
				// Serializes the whole list. The list and every CPStreet must be Serializable;
				// NotSerializableException is an IOException and ends up in the catch below.
				ObjectOutputStream out = new ObjectOutputStream(fos);
		        out.writeObject(streets);
		        fos.flush();
		        fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) try { fos.close(); } catch (IOException e) { }
			}
	}
	
	/**
	 * On success the streets are parsed, sorted, given to the listener and then saved with this
	 * cityId. The listener receives the shared streets list itself, or null on any failure.
	 */
	private Object getStreetsFromNetwork(final OnStreetsReceived streetListener, int cityId){
		return apiController.getStreets(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {
				try {
					JSONArray array= data.getJSONArray("GetStreetsResult");
					
					final int tam=array.length();
					JSONObject item;
					CPStreet l;
					
					// The current streets list is refilled while holding a lock on that list
					// object. The whole list is then sorted by CPStreet's natural ordering.
					synchronized(streets){
						// Clearing in place means a list obtained earlier through getStreets()
						// sees the new contents instead of becoming stale.
						streets.clear();
						for(int i=0;i<tam;i++){
							item=array.getJSONObject(i);
							l=new CPStreet(item);
							streets.add(l);
						}
						
						// Uses CPStreet's own compareTo, so the street type must implement
						// Comparable.
						Collections.sort(streets);
					}
					streetListener.onStreetsReceived(streets);
					
					// Runs after the listener returns, so the listener is not held up by the disk
					// write. A parse failure above skips the save.
					saveStreetsToDisk(cityId);
					
				} catch (JSONException e) {
					e.printStackTrace();
					streetListener.onStreetsReceived(null);
				}catch (NullPointerException e) {
					e.printStackTrace();
					streetListener.onStreetsReceived(null);
				}
			}
			
			@Override
			public void onError() {
				streetListener.onStreetsReceived(null);
			}
		}, cityId);
	}
	
	/*
	 * Return the streets list. 
	 */
	public Object getStreets(final OnStreetsReceived streetListener, int cityId){
		// If the list saved on disk is still valid, read it from there; otherwise request it from the network.
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(CityPassApplication.getInstance().getApplicationContext());
		// Stays null when the disk branch runs, because the read happens on another thread.
		Object o= null;
		// The cache counts as fresh for 30 days after the timestamp written by saveStreetsToDisk,
		// for the city it was saved for (-1, all cities, when none was written).
		// The -1 default is never used because contains() is checked first. When the disk branch
		// runs, the listener is called on a background thread and this method returns null.
		if(sp.contains("DATE_STREETS_SAVED") && Calendar.getInstance().getTimeInMillis()-sp.getLong("DATE_STREETS_SAVED", -1)<DAYS_30_IN_MILLIS
				&& sp.getInt("CITY_STREETS_SAVED", -1)==cityId){
			
			// Reading and deserializing the file run off the calling thread; the listener is then
			// called on this new thread.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					final File directoryName = getStorageDirectory();
					directoryName.mkdirs();
					
					final File outputFile=new File(directoryName,"Streets.txt");
					
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(outputFile);
						ObjectInputStream ois=new ObjectInputStream(fis);
						// Unchecked cast of the stored object. It replaces the streets field with
						// a new list, so lists obtained earlier from getStreets() are not updated.
						streets=(List<CPStreet>) ois.readObject();
						streetListener.onStreetsReceived(streets);
						ois.close();
					} catch (FileNotFoundException e) {
						// Every read failure falls back to a network request, started from this
						// background thread with the same listener and city.
						getStreetsFromNetwork(streetListener, cityId);
						e.printStackTrace();
					} catch (StreamCorruptedException e) {
						getStreetsFromNetwork(streetListener, cityId);
						e.printStackTrace();
					} catch (IOException e) {
						getStreetsFromNetwork(streetListener, cityId);
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						getStreetsFromNetwork(streetListener, cityId);
						e.printStackTrace();
					} finally {
						if (fis != null) try { fis.close(); } catch (IOException e) { }
					}
				}
			}).start();
			
		}else
			o=getStreetsFromNetwork(streetListener, cityId); 
		
		return o;
	}
	
	/*
	 * Call APIController.getStreetNumbers and collect the numbers of the street
	 */
	public Object getStreetNumbers(final OnStreetsNumbersReceived numbersListener,int cityId, int streetId){
		// Flattens the Numbers array of every element into one list in server order, converting
		// each value with toString. A numeric 12 becomes "12" and a string "12B" stays as it is.
		return apiController.getStreetNumbers(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {
				try {
					JSONArray array= data.getJSONArray("GetStreetNumbersResult");
					
					final int tam=array.length();
					JSONObject item;
					JSONArray nums;
					final List<String> numbers= new ArrayList<String>();
					
					String number;
					int size;
					
					for(int i=0;i<tam;i++){
						item=array.getJSONObject(i);
						nums=item.getJSONArray("Numbers");
						size=nums.length();
						for(int j=0;j<size;j++){
							number=nums.get(j).toString();
							numbers.add(number);
						}
					}
					
					numbersListener.onStreetsNumbersReceived(numbers);
				} catch (JSONException e) {
					e.printStackTrace();
					numbersListener.onStreetsNumbersReceived(null);
				}catch (NullPointerException e) {
					e.printStackTrace();
					numbersListener.onStreetsNumbersReceived(null);
				}
			}
			
			@Override
			public void onError() {
				numbersListener.onStreetsNumbersReceived(null);
			}
		}, streetId, cityId);
	}
	
	/**
	 * The success path goes through readJSONPOIs, so public POIs fetched here are also written to
	 * disk.
	 */
	private Object getPOIsFromNetwork(final OnPOIsReceived poisListener, final int POItype){
		return apiController.getPOIs(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {
				readJSONPOIs(poisListener, data, POItype);
			}
			
			@Override
			public void onError() {
				poisListener.onPOIsReceived(null);				
			}
		},POItype);
	}
	
	/*
	 * Obtain the list of points of interest. If the list saved on disk is still valid it is read from disk,
	 * otherwise it is requested from the network.
	 * 
	 * POItype= type of POIs list
	 * poisListener=listener to call when the list has been obtained  
	 */
	public Object getPOIs(final OnPOIsReceived poisListener, final int POItype)
	{
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(CityPassApplication.getInstance().getApplicationContext());
		Object o=null;
		// This follows the same 30-day rule as getStreets, keyed on DATE_POIS_SAVED, for public POIs
		// (type 4) alone, the only ones saved to disk. When the disk branch runs, the listener is
		// called on a background thread and this method returns null.
		if(POItype==POIType.PUBLIC_PLACES && sp.contains("DATE_POIS_SAVED") && Calendar.getInstance().getTimeInMillis()-sp.getLong("DATE_POIS_SAVED", -1)<DAYS_30_IN_MILLIS){
			
			// Unlike the streets cache, this one is not tied to a city; only its age is checked.
			new Thread(new Runnable() {
								
				@Override
				public void run() {
					FileInputStream fis = null;
					try {
						final File directoryName = getStorageDirectory();
						directoryName.mkdirs();
						
						final File outputFile=new File(directoryName,"POIs.txt");
						
						fis = new FileInputStream(outputFile);
						ObjectInputStream ois=new ObjectInputStream(fis);
						// Only publicPlaces is replaced on this path; pointOfInterests keeps
						// whatever it held before.
						publicPlaces=(List<CPPOI>) ois.readObject();
						poisListener.onPOIsReceived(publicPlaces);
						ois.close();
					} catch (FileNotFoundException e) {
						// Any read failure falls back to a network request for the same type,
						// started from this thread.
						getPOIsFromNetwork(poisListener, POItype);
						e.printStackTrace();
					} catch (StreamCorruptedException e) {
						getPOIsFromNetwork(poisListener, POItype);
						e.printStackTrace();
					} catch (IOException e) {
						getPOIsFromNetwork(poisListener, POItype);
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						getPOIsFromNetwork(poisListener, POItype);
						e.printStackTrace();
					} finally {
						if (fis != null) try { fis.close(); } catch (IOException e) { }
					}
				}
			}).start();
	
		}
		else{
			o=getPOIsFromNetwork(poisListener, POItype);
		}
		
		return o;
	}
	
	/*
	 * Save the POIs to disk
	 */
	private void savePOIsToDisk(){
		// Writes to POIs.txt in the shared storage folder. As in saveStreetsToDisk, the timestamp
		// is committed before the file is written.
		final File directoryName = getStorageDirectory();
		directoryName.mkdirs();
		
		final File outputFile=new File(directoryName,"POIs.txt");
		
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(CityPassApplication.getInstance().getApplicationContext());
		SharedPreferences.Editor et=sp.edit();
		et.putLong("DATE_POIS_SAVED", Calendar.getInstance().getTimeInMillis());
		et.commit();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outputFile);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			// At this point publicPlaces is the same list object that readJSONPOIs has just stored
			// in pointOfInterests.
			out.writeObject(publicPlaces);
	        fos.flush();
	        fos.close();
        } catch (FileNotFoundException e) {
	        e.printStackTrace();
        } catch (IOException e) {
	        e.printStackTrace();
        } finally {
	        if (fos != null) try { fos.close(); } catch (IOException e) { }
        }
	}
	
	/*
	 * Process and read the JSON data and return a list of POIS
	 */
	private void readJSONPOIs(OnPOIsReceived poisListener, JSONObject data,int POItype){
		try {
			JSONArray array= data.getJSONArray("GetPOIsResult");
			
			final int tam=array.length();
			JSONObject item;
			CPPOI l;
			
			pointOfInterests= new ArrayList<CPPOI>();
			
			for(int i=0;i<tam;i++){
				item=array.getJSONObject(i);
				l=new CPPOI(item);
				pointOfInterests.add(l);
			}
			// The comparison ignores case: names "cafe", "Arc" and "bar" sort as "Arc", "bar",
			// "cafe". A POI with a null name throws NullPointerException here, which the catch
			// below reports as null.
			Collections.sort(pointOfInterests,new MyPOIsComparable());
			
			poisListener.onPOIsReceived(pointOfInterests);
			
			// If it is a list of public POIs, save it to disk
			if(POItype==POIType.PUBLIC_PLACES){
				// Both fields now point to one list. A later fetch of another type replaces
				// pointOfInterests with a new list, and publicPlaces keeps this one.
				publicPlaces=pointOfInterests;
				savePOIsToDisk();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			poisListener.onPOIsReceived(null);
		}
		catch (NullPointerException e) {
			e.printStackTrace();
			poisListener.onPOIsReceived(null);
		}
	}
	
	/**
	 * This location-based overload never checks the disk cache. readJSONPOIs still saves the
	 * result when the type is the public one, so the cache then holds whatever this location
	 * returned.
	 */
	public Object getPOIs(final OnPOIsReceived poisListener,final int POItype, double lat, double lon){
		return apiController.getPOIs(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {
				readJSONPOIs(poisListener, data, POItype);
			}
			
			@Override
			public void onError() {
				poisListener.onPOIsReceived(null);				
			}
		},POItype, lat, lon);
	}
	
	/**
	 * After this, the methods that loop over parkingTypes throw until getParkingType succeeds
	 * again.
	 */
	public void setParkingTypesNull(){
		parkingTypes=null;
	}
	
	/**
	 * The listener's flag is false on success and true on failure. A failed request leaves the
	 * previous parkingTypes list in place, while a parse failure sets it to null.
	 */
	public Object getParkingType(final OnGetParkingTypesReceived parkTypeListener,final boolean fullEDI){
		return apiController.getParkingType(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {
				try {
					 parkingTypes= new ArrayList<ParkingType>();
					
					JSONArray array= data.getJSONArray("GetParkingTypesResult");
					final int tam=array.length();
					JSONObject item;
					ParkingType l;
										
					for(int i=0;i<tam;i++){
						item=array.getJSONObject(i);
						l=new ParkingType(item);
						// Entries with id 0 are left out. They could never pass the bit-flag test
						// in parkingTypeEnabled anyway, since any value ANDed with 0 is 0.
						if(l.getId()!=0)
							parkingTypes.add(l);						
					}
					
					parkTypeListener.onGetParkingTypeReceived(false);
					
				} catch (JSONException e) {
					parkingTypes=null;
					e.printStackTrace();
					parkTypeListener.onGetParkingTypeReceived(true);
				}catch (NullPointerException e) {
					parkingTypes=null;
					e.printStackTrace();
					parkTypeListener.onGetParkingTypeReceived(true);
				}
			}
			
			@Override
			public void onError() {
				parkTypeListener.onGetParkingTypeReceived(true);
			}
		},fullEDI);
	}
	
	/*
	 * Call APIController.getPOITypes and store the received POI types
	 */
	public Object getPOITypes(final OnPOITypesReceived poiTypeListeners,final boolean fullEDI)
	{
		// A parse failure resets POITypes to an empty list rather than null, so the methods that
		// loop over it keep working. A failed request leaves the previous list, and an empty
		// response still counts as success.
		return apiController.getPOITypes(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data){
				try {
					POITypes= new ArrayList<POIType>();
					
					JSONArray array= data.getJSONArray("GetPOITypesResult");
					final int tam=array.length();
					JSONObject item;
					POIType l;
										
					for(int i=0;i<tam;i++){
						item=array.getJSONObject(i);
						l=new POIType(item);
						POITypes.add(l);						
					}
					
					poiTypeListeners.onPOITypeReceived(false);
				} catch (JSONException e) {
					e.printStackTrace();
					POITypes= new ArrayList<POIType>();
					poiTypeListeners.onPOITypeReceived(true);
				}catch (NullPointerException e) {
					e.printStackTrace();
					POITypes= new ArrayList<POIType>();
					poiTypeListeners.onPOITypeReceived(true);
				}
			}
			
			@Override
			public void onError() {
				poiTypeListeners.onPOITypeReceived(true);
			}
		},fullEDI);
	}
	

	public Object getItinerary(final OnItineraryReceived iteListener, String mode, double startlat, double startlong,double endlat, double endlong, 
			String opt, String unit,String destination, String filters,long options){
		// Once parsing succeeds the listener gets false and the result is read through
		// getItinerary(); on any failure the listener gets true.
		return apiController.getItinerary(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {
				try{
					// If the Itinerary constructor throws, the assignment never happens and the
					// previous itinerary stays in place.
					mItinerary= new Itinerary(data.getJSONObject("GetItineraryResult"));
					iteListener.onItineraryReceived(false);
				} catch (JSONException e) {
					iteListener.onItineraryReceived(true);
					e.printStackTrace();
				}catch (NullPointerException e) {
					iteListener.onItineraryReceived(true);
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError() {
				iteListener.onItineraryReceived(true);
			}
		},mode, startlat, startlong, endlat, endlong, opt, unit, destination, filters, options);
	}

	/**
	 * The listener gets the incidents field itself, or null on failure. A parse failure also sets
	 * incidents to null, which getIncidentsByCategory cannot handle. A failed request keeps the
	 * previous list.
	 */
	public Object getIncidents(final OnGetIncidentsReceived incidentsListener,double lat, double lng, int Category, int Range,boolean highRes){
		return apiController.getIncidents(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {
				try {
						incidents= new ArrayList<Incident>();
					
						JSONArray incidents_array= data.getJSONArray("GetIncidentsResult");
						final int tam=incidents_array.length();
						JSONObject item;
						Incident l;
											
						for(int i=0;i<tam;i++){
							item=incidents_array.getJSONObject(i);
							l=new Incident(item);
							incidents.add(l);						
						}
					
					incidentsListener.onIncidentsReceived(incidents);
					
				} catch (JSONException e) {
					incidents=null;
					e.printStackTrace();
					incidentsListener.onIncidentsReceived(null);
				}catch (NullPointerException e) {
					incidents=null;
					e.printStackTrace();
					incidentsListener.onIncidentsReceived(null);
				}
			}
			
			@Override
			public void onError() {
				incidentsListener.onIncidentsReceived(null);
			}
		}, lat, lng, Category, Range, highRes);
	}


	/**
	 * A nonzero ErrorCode is passed on with a null list. ErrorCode 0 builds one FeeDetail per
	 * element of feeDetails. A missing key or a bad element gives -300, as does a failed request.
	 */
	public Object ExtendTarif(final OnExtendTarif listener, String Phone,int FeeID){
		return apiController.ExtendTarif(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {
				try{
		
					JSONObject obj= data.getJSONObject("ExtendTarifResult");
		
					if(obj.getInt("ErrorCode")!=0){
						listener.onExtendTarif(obj.getInt("ErrorCode"),null);
					}else{
						List<FeeDetail> feeDetails=new ArrayList<FeeDetail>();
						FeeDetail fd;
						JSONArray array=obj.getJSONArray("feeDetails");
						for(int i=0;i<array.length();i++){
							fd=new FeeDetail(array.getJSONObject(i));
							feeDetails.add(fd);
						}
						listener.onExtendTarif(0,feeDetails);
					}
				} catch (JSONException e) {
					listener.onExtendTarif(-300,null);
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError() {
				listener.onExtendTarif(-300,null);
			}
		}, Phone, FeeID);
	}

    /**
     * The listener gets ErrorCode 0 with a FeeTicket built from the nested fee object, the
     * server's nonzero code with null, or -300 when the request or parsing fails.
     */
    public Object ExtendGET(final OnExtend listener,String Phone,int FeeID,int Duration, double Amount){

    	return apiController.ExtendGET(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {

    		try{
    			JSONObject obj= data.getJSONObject("ExtendGETResult");
    			if(obj.getInt("ErrorCode")!=0){
    				listener.onExtendTicket(obj.getInt("ErrorCode"),null);
    			}
    			else{
    				FeeTicket ticket=new FeeTicket(obj.getJSONObject("fee"));
    				listener.onExtendTicket(0,ticket);
    			}
    			
    		} catch (JSONException e) {
    			listener.onExtendTicket(-300,null);
    			e.printStackTrace();
    		}
			}
			
			@Override
			public void onError() {
				listener.onExtendTicket(-300,null);
			}
		}, Phone, FeeID, Duration, Amount);
	}
    
    /**
     * On every error path the fee id and amount are reported as 0, so callers must check errorCode
     * before using them.
     */
    public Object StopGETResult(final OnStop listener,String Phone,int FeeID){
    	return apiController.StopGETResult(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {
		 		try{
		 			JSONObject obj= data.getJSONObject("StopGETResult");
		 			if(obj.getInt("ErrorCode")!=0){
	    				listener.onStopTicket(obj.getInt("ErrorCode"),0,0);
	    			}
	    			else{
	    				listener.onStopTicket(0,obj.getInt("ParkingFeeID"),obj.getDouble("finalAmount"));
	    			}
		 			
		 		} catch (JSONException e) {
		 			listener.onStopTicket(-300,0,0);
		 			e.printStackTrace();
		 		}	
			}
			
			@Override
			public void onError() {
				listener.onStopTicket(-300,0,0);
			}
		}, Phone, FeeID);
	}
    
    
   /**
    * Uses the same code pattern as ExtendGET, reading CreateParkingFeeTicketGETResult and its
    * nested fee object.
    */
   public Object CreateParkingFeeTicketGET(final OnCreateParkingFeeTicket listener, String parkingLot,int duration, double amount, int parkingFeeTypeID, int parkingFeeTableID, String carPlate, String phone, String pin){
    	return apiController.CreateParkingFeeTicketGET(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {
				try{
	    			JSONObject obj= data.getJSONObject("CreateParkingFeeTicketGETResult");
	    			if(obj.getInt("ErrorCode")!=0){
	    				listener.onTicketCreated(obj.getInt("ErrorCode"),null);
	    			}
	    			else{
	    				FeeTicket ticket=new FeeTicket(obj.getJSONObject("fee"));
	    				listener.onTicketCreated(0,ticket);
	    			}
	    			
	    		} catch (JSONException e) {
	    			listener.onTicketCreated(-300,null);
	    			e.printStackTrace();
	    		}				
			}
			
			@Override
			public void onError() {
				listener.onTicketCreated(-300,null);
			}
		}, parkingLot, duration, amount, parkingFeeTypeID, parkingFeeTableID, carPlate, phone, pin);
    }
	
	/**
	 * The listener's flag is true for a failed request, a parse failure or an empty category list,
	 * and false only when at least one category was parsed. A parse failure leaves the categories
	 * read so far in the field.
	 */
	public Object getCategories(final OnGetCategoriesReceived categoriesListener, boolean highRes){
		return apiController.getCategories(new DataReceived<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject data) {
				try {
					categories= new ArrayList<Category>();
					
					JSONArray categories_array= data.getJSONArray("GetCategoriesResult");
					final int tam=categories_array.length();
					JSONObject item;
					Category l;
										
					for(int i=0;i<tam;i++){
						item=categories_array.getJSONObject(i);
						l=new Category(item);
						categories.add(l);						
					}
					
					if(categories.size()==0)
						categoriesListener.onCategoriesReceived(true);
					else{
				
							categoriesListener.onCategoriesReceived(false);
						
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					categoriesListener.onCategoriesReceived(true);
				}catch (NullPointerException e) {
					e.printStackTrace();
					categoriesListener.onCategoriesReceived(true);
				}
			}
			
			@Override
			public void onError() {
				categoriesListener.onCategoriesReceived(true);
			}
		}, highRes);
	}
	
	/**
	 * Returns whatever APIController.getDrawableFromUrl returns. On success the listener gets the
	 * drawable and its url; onError is empty, so the listener is never told about a failure.
	 */
	public Drawable getDrawableFromUrl(final OnDrawableReceived listener,String url, Activity c,Drawable defaultDrawable){
		return apiController.getDrawableFromUrl(new DataReceived<Pair<Drawable, String>>() {
			
			@Override
			public void onSuccess(Pair<Drawable, String> data) {
				listener.onDrawableReceived(data.first, data.second);
			}
			
			@Override
			public void onError() {}
		}, url, c, defaultDrawable);
	}
	
	/* LISTENERS USED TO COMMUNICATE THE MODEL CONTROLLER WITH THE VIEW */
	
	public static interface OnDrawableReceived{
		public void onDrawableReceived(Drawable d,String url);
	}
	
	public interface OnItineraryReceived{
		public void onItineraryReceived(boolean error);
	}
	
	public interface OnPOITypesReceived{
		public void onPOITypeReceived(boolean error);
	}
	
	public interface OnGetParkingTypesReceived{
		public void onGetParkingTypeReceived(boolean error);
	}
	
	public interface OnStreetsReceived{
		public void onStreetsReceived(List<CPStreet> streets);
	}
	
	public interface OnCitiesReceived{
		public void onCitiesReceived(boolean error);
	}
	
	public interface OnStreetsNumbersReceived{
		public void onStreetsNumbersReceived(List<String> numbers);
	}
	
	public interface OnLocationsReceived{
		public void onLocationsReceived(List<CPParkingZone> locations);
	}
	
	public interface OnPOIsReceived{
		public void onPOIsReceived(List<CPPOI> pois);
	}
	public interface OnCoordinatesReceived{
		public void onCoordinatesReceived(Geolocation l);
	}
	
	public interface OnGetRoadStateReceived{
		public void onRoadStateReceived(List<RoadState> result,boolean error);
	}
	public interface OnGetCategoriesReceived{
		public void onCategoriesReceived(boolean error);
	}
	
	public interface OnGetIncidentsReceived{
		public void onIncidentsReceived(List<Incident> incidents);
	}
	
	public interface OnIncidentReported{
		public void onIncidentReported(boolean error);
	}
	
	public interface OnGetPlaces{
		public void onPlacesReceived(List<Places> places);
	}
	
	public interface OnGetParkingTarif{
		/**
		 * errorCode 0 means success, -300 means the request or parsing failed, and any other value
		 * is the server's ErrorCode. The same convention applies to the ticket, stop, extend, user
		 * info and pre-auth listeners below.
		 */
		public void onParkingTarifReceived(int errorCode,Fee fee);	
	}
	
	public interface OnCreateParkingFeeTicket{
    	public void onTicketCreated(int errorCode, FeeTicket fee);
    }
	
	public interface OnStop{
    	public void onStopTicket(int errorCode,int ParkingFeeID,double finalAmount);
    }
	
	public interface OnExtend
    {
    	public void onExtendTicket(int errorCode, FeeTicket fee );
    }
	
	public interface OnExtendTarif{
		public void onExtendTarif(int errorCode,List<FeeDetail> fees);
	}
	
	public interface OnGetUserInfo{
		public void onUserInfoReceived(int errorcode,UserInfo user);
	}
	 
	public interface FastPreAuth{
		 public void onFastPreAuthDone(int errorCode, String comment);
	}
	
	/* END OF INTERFACES */
	
	public class MyPOIsComparable implements Comparator<CPPOI> {

		@Override
		public int compare(CPPOI object1, CPPOI object2) {
			// Compares names ignoring case. Because this is an inner class it needs an enclosing
			// instance, which readJSONPOIs provides when it creates one.
			return object1.getName().compareToIgnoreCase(object2.getName());
		}

	}
}
