/*
 * Describes one backend server read from JSON: its name, its short name, a server type derived
 * from the short name, and a map from URL kind to base URL. Each "URLS" entry is a two-element
 * array holding a kind label and a URL.
 */
package com.inqbarna.citypass.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Server {

	private String name;
	private String shortName;
	private Map<URLType, String> urls;
	private ServerType serverType;

	/**
	 * Each URL kind carries a version number; only baseURLCityService has 2, and all others have
	 * 1.
	 */
	public enum URLType { 
		baseURLCityService (2), 
		baseURLCityGuide (1), 
		baseURLPBP (1), 
		baseURLSocialTraffic (1), 
		baseURLFile (1), 
		unknow (1);
		private int version;
		private URLType(int version){
			this.version = version;
		}

		public int getVersion() {
			return version;
		}
	}

	public enum ServerType {Production, Preproduction, Test}

	@Override
	public String toString() {
		return name;
	}

	public Server(JSONObject jServ){
		name = jServ.optString("Name");		
		shortName = jServ.optString("ShortName");	

		// Only "PROD" and "TEST" are recognised; any other short name falls to Preproduction.
		if (shortName.equals("PROD"))
			serverType = ServerType.Production;
		else if (shortName.equals("TEST"))
			serverType = ServerType.Test;
		else 
			serverType = ServerType.Preproduction;
		
		urls = new HashMap<Server.URLType, String>();
		JSONArray arrayURL = jServ.optJSONArray("URLS");
		int tamS = arrayURL.length();
		for(int a = 0; a< tamS; a++){
			JSONArray jArrayURL = arrayURL.optJSONArray(a);
			// All unrecognised labels map to unknow, so later ones overwrite earlier ones in the
			// map; likewise a repeated label keeps the last URL.
			urls.put(getURLType(jArrayURL), getURL(jArrayURL));
		}
	}

	private URLType getURLType(JSONArray jArrayURL){
		String typeServer = jArrayURL.optString(0);
		// For example, ["FileServ", url] yields baseURLFile, and getURL returns url from index 1.
		return typeServer.equals("Publication") ? URLType.baseURLCityService : 
					typeServer.equals("FileServ") ? URLType.baseURLFile :
						typeServer.equals("PaymentInterface") ? URLType.baseURLPBP:
							typeServer.equals("CityGuide") ? URLType.baseURLCityGuide:
								typeServer.equals("SocialTraffic") ? URLType.baseURLSocialTraffic:URLType.unknow;
	}
	
	private String getURL(JSONArray jArrayURL){
		return jArrayURL.optString(1);
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}
	
	public Map<URLType, String> getUrls() {
		return urls;
	}

	public ServerType getServerType() {
		return serverType;
	}
}
