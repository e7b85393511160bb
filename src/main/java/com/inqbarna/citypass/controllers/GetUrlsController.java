/*
 * Fetches the project's server configuration from a manager endpoint. On success it stores the
 * Info array as a JSON string in SecurePreferences under configurationPrefs. getURL and getServers
 * rebuild Server objects from that stored string on every call, so they depend on an earlier
 * successful getURLs. areURLsSaved tells callers whether that string exists yet.
 */
package com.inqbarna.citypass.controllers;

import android.util.Pair;

import com.inqbarna.citypass.CityPassApplication;
import com.inqbarna.citypass.model.Server;
import com.inqbarna.citypass.utils.SecurePreferences;
import com.inqbarna.datasource.DataSource;
import com.inqbarna.datasource.HttpListener;
import com.inqbarna.datasource.Request;
import com.inqbarna.datasource.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUrlsController {


    public interface URLsReceived {
        void urlsReceived();
        void urlsError();
    }

    private static GetUrlsController instance = null;

    private final String PRODUCT = "PRODUCT_KEY_PLACEHOLDER";
    private final String COMPANY = "COMPANY_KEY_PLACEHOLDER";
    private final String PROJECT = "PROJECT_KEY_PLACEHOLDER";

    /**
     * Every SecurePreferences built here gets the same PREF name and KEY_PREF. A read finds only
     * data written under the same pair, so changing either value hides the saved configuration.
     */
    private final String KEY_PREF = "PREFERENCES_KEY_PLACEHOLDER";
    private final String PREF = "MyPrefs";

    public static synchronized GetUrlsController getInstance() {
        if (instance == null) {
            instance = new GetUrlsController();
        }
        return instance;
    }

    /**
     * Returns the DataSource ticket for the request. The listener may be null; then results are
     * saved but nobody is told.
     */
    public Object getURLs(final URLsReceived listener) {
        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();

        data.add(new Pair<String, Object>("Product", PRODUCT));
        data.add(new Pair<String, Object>("Company", COMPANY));
        data.add(new Pair<String, Object>("Project", PROJECT));
        data.add(new Pair<String, Object>("Mode", 329));
        Request.RequestMethod method = Request.RequestMethod.GET;
        // The endpoint can be overridden through the citypass.manager.url system property;
        // otherwise the built-in default is used.
        Request request = new MyDebugRequest(System.getProperty("citypass.manager.url", "https://manager.example:8099/ProjectManager/JSON/1/GetProjectInfo"), data, method);
        return DataSource.getInstance().executeRequest(request, new HttpListener() {

            @Override
            public void onDataReceived(Object ticket, Response response) {

                JSONObject object = null;
                try {
                    object = response.getJSON().getJSONObject("GetProjectInfoResult");
                    // A nonzero ErrorCode reports an error and saves nothing, so any earlier
                    // configuration stays.
                    if (object.getInt("ErrorCode") == 0) {
                        // Save JSON
                        SecurePreferences settings = new SecurePreferences(CityPassApplication.getInstance(), PREF, KEY_PREF, true);
                        // Overwrites any previous configuration with the raw JSON text of the Info
                        // array.
                        settings.put("configurationPrefs", object.getJSONArray("Info").toString());

                        if (listener != null) listener.urlsReceived();
                    } else {
                        if (listener != null) listener.urlsError();
                    }
                } catch (JSONException e) {
                    // Also covers a missing GetProjectInfoResult, ErrorCode or Info field, which
                    // the getters above throw on.
                    if (listener != null) listener.urlsError();
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {

                if (listener != null) listener.urlsError();
            }
        });
    }

    public boolean areURLsSaved() {
        SecurePreferences settings = new SecurePreferences(CityPassApplication.getInstance(), PREF, KEY_PREF, true);
        // Checks only that the key exists, not that the stored JSON parses.
        return settings.containsKey("configurationPrefs");
    }

    /**
     * Returns null when the saved JSON cannot be parsed or lists no server of that type.
     */
    public String getURL(Server.URLType urlType, Server.ServerType serverType) {
        String url = null;

        try {
            SecurePreferences settings = new SecurePreferences(CityPassApplication.getInstance(), PREF, KEY_PREF, true);
            JSONArray jsonServers = new JSONArray(settings.getString("configurationPrefs"));
            Map<Server.ServerType, Server> servers = new HashMap<Server.ServerType, Server>();
            // When two entries share a server type, the later one replaces the earlier in the map.
            // For entries A then B of the same type, B's URLs are used.
            for (int i = 0, tam = jsonServers.length(); i < tam; i++) {
                Server s = new Server(jsonServers.getJSONObject(i));
                servers.put(s.getServerType(), s);
            }

            // Stays null when the server type is absent or its URL map has no entry for urlType.
            if (servers.get(serverType) != null) url = servers.get(serverType).getUrls().get(urlType);

        } catch (JSONException e) {
            e.printStackTrace();
            url = null;
        }

        return url;
    }

    public List<Server> getServers() {
        // Unlike getURL, this keeps every entry in stored order, duplicates included.
        List<Server> servers = null;

        try {
            SecurePreferences settings = new SecurePreferences(CityPassApplication.getInstance(), PREF, KEY_PREF, true);
            JSONArray jsonServers = new JSONArray(settings.getString("configurationPrefs"));
            servers = new ArrayList<Server>();
            for (int i = 0, tam = jsonServers.length(); i < tam; i++) {
                Server s = new Server(jsonServers.getJSONObject(i));
                servers.add(s);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Null means the stored text did not parse. An empty stored array gives an empty list
            // instead.
            servers = null;
        }

        return servers;
    }
}
