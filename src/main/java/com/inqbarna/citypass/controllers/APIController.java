/*
 * Client-side gateway to the remote city, parking-payment, route and traffic-report services, plus
 * image loading for views. Most request methods pack their arguments into an ordered list of
 * name/value pairs, build a GET request against a URL taken from the APIOperations enum, hand it
 * to the shared DataSource and return the ticket that call yields; the parsed JSON reply goes to a
 * DataReceived listener's onSuccess, while transport errors and JSON parse failures both go to
 * onError. APIOperations holds one static server choice that decides every operation's base URL,
 * read from GetUrlsController, and its key, so setServer affects every request built after it.
 * Images go through one shared IQMemoryCache keyed by URL, and incident reports add a second step
 * that uploads a rescaled photo by HTTP PUT to a URL the server returns.
 */
package com.inqbarna.citypass.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;

import com.inqbarna.citypass.CityPassApplication;
import com.inqbarna.citypass.model.POIType;
import com.inqbarna.citypass.model.Server;
import com.inqbarna.citypass.utils.Utils;
import com.inqbarna.datasource.DataSource;
import com.inqbarna.datasource.FutureData;
import com.inqbarna.datasource.FutureRequestHelper;
import com.inqbarna.datasource.HttpListener;
import com.inqbarna.datasource.Request;
import com.inqbarna.datasource.Response;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class APIController {

    /**
     * Created lazily by getInstance; with the constructor private, this single instance owns the
     * shared memory cache and request helper for the whole process.
     */
    private static APIController instance;
    /**
     * Used only by makeGenericRequest; the other request methods call DataSource.getInstance()
     * directly.
     */
    private FutureRequestHelper mRequestHelper = null;

    /**
     * Sent as the key parameter by the payment methods while the selected server is Production.
     */
    private static final String ProductionKey = "YOUR_PRODUCTION_KEY";
    /**
     * Sent instead of ProductionKey whenever the selected server is any other server type.
     */
    private static final String TestKey = "YOUR_TEST_KEY";

    private APIController(){
        // Wraps the DataSource singleton so makeGenericRequest can return a FutureData rather than
        // reporting through a listener.
        mRequestHelper = new FutureRequestHelper(DataSource.getInstance());
    }

    /**
     * Synchronized so two threads calling this for the first time at once cannot each build an
     * instance.
     */
    public static synchronized APIController getInstance() {
        if (instance == null) instance = new APIController();
        return instance;
    }

    /**
     * One cache filled by both getDrawableFromUrlToImageView and getDrawableFromUrl, and handed
     * out by getMemoryCache.
     */
    private IQMemoryCache memoryCache = new IQMemoryCache();

    /**
     * Forwards to APIOperations, whose static server field is read on every getURL and getKey
     * call; the change applies to requests built afterwards, not to ones already built.
     */
    public static void setServer(Server.ServerType server) {
        APIOperations.setServer(server);
    }

    /**
     * Each constant pairs a remote method name with the URL group that serves it. The constant
     * name and the method string can differ: FastPreAuth calls FastPreAuthGET, GetLocationsByPOI
     * calls GetParkingStatePOI, ReportIncident calls ReportIncidentGET.
     */
    private static enum APIOperations {



        /**
         * City-service group; the methods that call these send the device language under the name
         * Lng.
         */
        GetLocationsByPOI("GetParkingStatePOI", Server.URLType.baseURLCityService),
        GetLocationsByStreetAndNumber("GetParkingStateCTE", Server.URLType.baseURLCityService),
        GetPOITypes("GetPOITypes", Server.URLType.baseURLCityService),
        GetStreets("GetStreets", Server.URLType.baseURLCityService),
        GetStreetNumbers("GetStreetNumbers", Server.URLType.baseURLCityService),
        GetParkingTypes("GetParkingTypes", Server.URLType.baseURLCityService),
        GetPOIs("GetPOIs", Server.URLType.baseURLCityService),
        GetLocationsByMyLocation("GetParkingStateXY",Server.URLType.baseURLCityService),
        GetCities("GetCities", Server.URLType.baseURLCityService),
        GetPlaces("GetPlaces", Server.URLType.baseURLCityService),

        /**
         * Payment group; the methods that call these send a key from getKey, except
         * getParkingTarif, which sends none.
         */
        FastPreAuth("FastPreAuthGET",Server.URLType.baseURLPBP),
        GetUserInfo("GetUserInfo",Server.URLType.baseURLPBP),
        GetParkingTarif("GetParkingTarif",Server.URLType.baseURLPBP),
        CreateParkingFeeTicketGET("CreateParkingFeeTicketGET",Server.URLType.baseURLPBP),
        ExtendGET("ExtendGET",Server.URLType.baseURLPBP),
        ExtendTarif("ExtendTarif",Server.URLType.baseURLPBP),
        StopGET("StopGET",Server.URLType.baseURLPBP),

        GetGeocode("GetGeocode",Server.URLType.baseURLCityGuide),
        GetItinerary("GetItinerary",Server.URLType.baseURLCityGuide),

        /**
         * Traffic-report group; getIncidents and getCategories send the language under the name
         * Language, and reportIncident sends no language at all.
         */
        GetCategories("GetCategories",Server.URLType.baseURLSocialTraffic),
        GetIncidents("GetIncidents",Server.URLType.baseURLSocialTraffic),
        ReportIncident("ReportIncidentGET",Server.URLType.baseURLSocialTraffic);

        /**
         * Remote method name appended last to the URL; type chooses the base URL and the version
         * segment.
         */
        private String method;
        private Server.URLType type;
        /**
         * Static, so a single value is shared by all constants; it stays Production until
         * setServer is called.
         */
        private static Server.ServerType server = Server.ServerType.Production;

        APIOperations(String m, Server.URLType type) {
            this.method = m;
            this.type = type;
        }

        /**
         * Read at the moment a request's parameters are built, so it follows the server selected
         * at that time.
         */
        public String getKey() {
            return server == Server.ServerType.Production ? ProductionKey : TestKey;
        }

        /**
         * Built anew on each call from the base URL GetUrlsController holds for this group and the
         * current server, then the group's version, a slash and the method name, joined as-is. For
         * GetStreets that is base + version + "/GetStreets"; no separator is added between base
         * and version.
         */
        public String getURL() {
            String baseUrl = GetUrlsController.getInstance().getURL(this.type, server);
            return baseUrl + this.type.getVersion() + "/" + this.method + "";
        }

        public static void setServer(Server.ServerType server) {
            APIOperations.server = server;
        }

    }

    /**
     * Streets of one city. Like the other JSON methods, it returns the object executeRequest
     * yields and reports through l: onSuccess with the parsed body, onError when the transport
     * fails or the body is not valid JSON.
     */
    public Object getStreets(final ModelController.DataReceived<JSONObject> l, int cityId) {
        final List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();
        data.add(new Pair<String, Object>("CityID", cityId));

        // Language code of the device's default locale, such as "en" or "es", read when the
        // request is built.
        data.add(new Pair<String, Object>("Lng", Locale.getDefault().getLanguage()));
        MyDebugRequest request = new MyDebugRequest(APIOperations.GetStreets.getURL(), data, Request.RequestMethod.GET);
        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    // A parse failure is reported the same way as a transport failure, through
                    // onError, after its stack trace is printed.
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                // The exception is dropped here; l learns only that the request failed, not why.
                l.onError();
            }
        });
    }

    /**
     * Returns true when GetUrlsController already has saved URLs; getURLs is then called with no
     * listener, so this caller gets no callback and may go on at once. Returns false otherwise;
     * listener is then passed to getURLs, and the caller should wait for it before building
     * requests, since every getURL reads those URLs.
     */
    public boolean getConfiguration(GetUrlsController.URLsReceived listener) {
        boolean urlsSaved;
        if (GetUrlsController.getInstance().areURLsSaved()) {
            GetUrlsController.getInstance().getURLs(null);
            urlsSaved = true;
        } else {
            GetUrlsController.getInstance().getURLs(listener);
            urlsSaved = false;
        }
        return urlsSaved;
    }

    /**
     * POIs of one type with no location filter. FullEDI is false only for POIType.PUBLIC_PLACES
     * and true for every other type.
     */
    public Object getPOIs(final ModelController.DataReceived<JSONObject> l, int POItype) {
        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();
        data.add(new Pair<String, Object>("POIType", POItype));

        if (POItype == POIType.PUBLIC_PLACES) {
            data.add(new Pair<String, Object>("FullEDI", false));
        } else {
            data.add(new Pair<String, Object>("FullEDI", true));
        }
        data.add(new Pair<String, Object>("Lng", Locale.getDefault().getLanguage()));
        MyDebugRequest request = new MyDebugRequest(APIOperations.GetPOIs.getURL(), data, Request.RequestMethod.GET);
        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }
        });
    }


    /**
     * Same operation narrowed to a point: FullEDI is always true here and the range is fixed at
     * 500, whatever the type.
     */
    public Object getPOIs(final ModelController.DataReceived<JSONObject> l, int POItype, double lat, double lon) {
        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();
        data.add(new Pair<String, Object>("POIType", POItype));
        data.add(new Pair<String, Object>("FullEDI", true));
        data.add(new Pair<String, Object>("Latitude", lat));
        data.add(new Pair<String, Object>("Longitude", lon));
        data.add(new Pair<String, Object>("range", 500));
        data.add(new Pair<String, Object>("Lng", Locale.getDefault().getLanguage()));
        MyDebugRequest request = new MyDebugRequest(APIOperations.GetPOIs.getURL(), data, Request.RequestMethod.GET);
        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }
        });
    }

    /**
     * Parking types; the FullEDI value sent always equals the fullEDI argument, the two branches
     * differing only in the literal they write.
     */
    public Object getParkingType(final ModelController.DataReceived<JSONObject> l, boolean fullEDI) {
        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();
        if (true == fullEDI) {
            data.add(new Pair<String, Object>("FullEDI", true));
        } else {
            data.add(new Pair<String, Object>("FullEDI", false));
        }
        data.add(new Pair<String, Object>("Lng", Locale.getDefault().getLanguage()));

        MyDebugRequest request = new MyDebugRequest(APIOperations.GetParkingTypes.getURL(), data, Request.RequestMethod.GET);


        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }
        });
    }

    /**
     * Numbers along one street, scoped by both the street ID and the city ID.
     */
    public Object getStreetNumbers(final ModelController.DataReceived<JSONObject> l, int streetID, int cityID) {
        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();
        data.add(new Pair<String, Object>("StreetID", streetID));
        data.add(new Pair<String, Object>("CityID", cityID));
        data.add(new Pair<String, Object>("Lng", Locale.getDefault().getLanguage()));

        MyDebugRequest request = new MyDebugRequest(APIOperations.GetStreetNumbers.getURL(), data, Request.RequestMethod.GET);

        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }
        });
    }

    /**
     * Parking state near a street address. streetId is sent under the name CityElementID, and
     * streetNumber stays a String, so it goes out as text rather than a number.
     */
    public Object getLocationsByStreetAndNumber(final ModelController.DataReceived<JSONObject> l, int streetId, String streetNumber, int range
            , int parkingType, int groupSupervisionArea) {
        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();


        data.add(new Pair<String, Object>("CityElementID", streetId));
        data.add(new Pair<String, Object>("StreetNumber", streetNumber));
        data.add(new Pair<String, Object>("range", range));
        data.add(new Pair<String, Object>("ParkingType", parkingType));
        data.add(new Pair<String, Object>("Group_SupervisionAreaID", groupSupervisionArea));
        data.add(new Pair<String, Object>("Lng", Locale.getDefault().getLanguage()));

        MyDebugRequest request = new MyDebugRequest(APIOperations.GetLocationsByStreetAndNumber.getURL(), data, Request.RequestMethod.GET);


        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }
        });
    }

    /**
     * Parking state near a coordinate pair sent as X and Y, followed by the same range, parking
     * type and supervision-area filters as the address lookup.
     */
    public Object getLocationsByMyLocation(final ModelController.DataReceived<JSONObject> l, double X, double Y, int range, int ParkingType, int Group_SupervisionAreaID) {
        final List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();
        data.add(new Pair<String, Object>("X", X));
        data.add(new Pair<String, Object>("Y", Y));
        data.add(new Pair<String, Object>("range", range));
        data.add(new Pair<String, Object>("ParkingType", ParkingType));
        data.add(new Pair<String, Object>("Group_SupervisionAreaID", Group_SupervisionAreaID));
        data.add(new Pair<String, Object>("Lng", Locale.getDefault().getLanguage()));

        MyDebugRequest request = new MyDebugRequest(APIOperations.GetLocationsByMyLocation.getURL(), data, Request.RequestMethod.GET);


        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }
        });
    }

    /**
     * Parking state near one point of interest, chosen by pOIID, with the same range and filter
     * parameters as the other location lookups.
     */
    public Object getLocationsByPOIs(final ModelController.DataReceived<JSONObject> l, int pOIID, int range, int parkingType, int group_SupervisionAreaID) {
        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();

        data.add(new Pair<String, Object>("POIID", pOIID));
        data.add(new Pair<String, Object>("range", range));
        data.add(new Pair<String, Object>("ParkingType", parkingType));
        data.add(new Pair<String, Object>("Group_SupervisionAreaID", group_SupervisionAreaID));
        data.add(new Pair<String, Object>("Lng", Locale.getDefault().getLanguage()));

        MyDebugRequest request = new MyDebugRequest(APIOperations.GetLocationsByPOI.getURL(), data, Request.RequestMethod.GET);


        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }
        });
    }

    /**
     * POI types; fullEDI is passed through unchanged, then the language.
     */
    public Object getPOITypes(final ModelController.DataReceived<JSONObject> l, boolean fullEDI) {

        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();

        data.add(new Pair<String, Object>("FullEDI", fullEDI));
        data.add(new Pair<String, Object>("Lng", Locale.getDefault().getLanguage()));

        MyDebugRequest request = new MyDebugRequest(APIOperations.GetPOITypes.getURL(), data, Request.RequestMethod.GET);

        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }
        });
    }

    /**
     * Incidents around a point from the traffic-report service. Resolution is HR when highRes is
     * true and LR otherwise; the language goes out as Language, not Lng.
     */
    public Object getIncidents(final ModelController.DataReceived<JSONObject> l, double lat, double lng, int categoryId, int range, boolean highRes) {
        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();

        data.add(new Pair<String, Object>("lat", lat));
        data.add(new Pair<String, Object>("lng", lng));
        data.add(new Pair<String, Object>("Category", categoryId));
        data.add(new Pair<String, Object>("Range", range));
        if (highRes) {
            data.add(new Pair<String, Object>("Resolution", "HR"));
        } else {
            data.add(new Pair<String, Object>("Resolution", "LR"));
        }

        data.add(new Pair<String, Object>("Language", Locale.getDefault().getLanguage()));

        MyDebugRequest request = new MyDebugRequest(APIOperations.GetIncidents.getURL(), data, Request.RequestMethod.GET);


        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }
        });
    }

    public void getGeoCode(ModelController l, String address) {
        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();

        data.add(new Pair<String, Object>("Address", address));
    }

    /**
     * Places near a point; extendedRange is sent as a boolean flag instead of a numeric range.
     */
    public Object getPlaces(final ModelController.DataReceived<JSONObject> l, double lat, double lon, boolean extendedRange) {
        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();

        data.add(new Pair<String, Object>("Latitude", lat));
        data.add(new Pair<String, Object>("Longitude", lon));
        data.add(new Pair<String, Object>("extendedRange", extendedRange));
        data.add(new Pair<String, Object>("Lng", Locale.getDefault().getLanguage()));

        MyDebugRequest request = new MyDebugRequest(APIOperations.GetPlaces.getURL(), data, Request.RequestMethod.GET);

        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }
        });

    }

    /**
     * Reports an incident in two steps: a GET that records it and, when the reply's Status is 0, a
     * PUT of the photo to the upload URL the reply names. l carries no payload, so success arrives
     * as onSuccess(null).
     */
    public Object reportIncident(final ModelController.DataReceived<Void> l, String comment,
                                 int CategoryID, int SubCategoryID, double lat, double lng,
                                 final Uri uri, final Context c) {

        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();
        data.add(new Pair<String, Object>("comment", comment));
        data.add(new Pair<String, Object>("CategoryID", CategoryID));
        data.add(new Pair<String, Object>("SubCategoryID", SubCategoryID));
        data.add(new Pair<String, Object>("lat", lat));
        data.add(new Pair<String, Object>("lng", lng));
        if (uri != null) {
            // Only a file name goes with the report; the image bytes travel in the later PUT.
            data.add(new Pair<String, Object>("File", "photo.jpg"));
        }

        MyDebugRequest request = new MyDebugRequest(APIOperations.ReportIncident.getURL(), data, Request.RequestMethod.GET);

        return DataSource.getInstance().executeRequest(request, new HttpListener() {

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }

            @Override
            public void onDataReceived(Object ticket, Response response) {

                try {
                    // The reply nests its fields under ReportIncidentGETResult; a missing key or
                    // wrong type there throws JSONException and ends in onError.
                    JSONObject jsonObjectResponse = response.getJSON().getJSONObject("ReportIncidentGETResult");

                    // Any Status other than 0 is a failure; the upload is skipped and UploadServer
                    // is never read.
                    if (jsonObjectResponse.getInt("Status") != 0) {
                        l.onError();
                    } else {

                        String url = jsonObjectResponse.getString("UploadServer");
                        // A direct call, so it runs on the thread delivering this callback and
                        // blocks it until the PUT finishes, fails or times out. Upload errors are
                        // caught and logged inside it rather than passed to l.
                        uploadPhotoPut(uri, url, c);

                        // Reached once uploadPhotoPut returns, whether or not the PUT succeeded.
                        l.onSuccess(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }
        });
    }


    /**
     * Shared listener wiring used by fastPreAuth and getUserInfo: parsed JSON goes to onSuccess, a
     * transport or parse failure to onError.
     */
    private Object returnDataReceived(final ModelController.DataReceived<JSONObject> l, MyDebugRequest request) {
        return DataSource.getInstance().executeRequest(request, new HttpListener() {

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }

            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }
        });
    }

    /**
     * Pre-authorizes a phone with its PIN. Amount is fixed at 1 and the key follows the server
     * selected at build time.
     */
    public Object fastPreAuth(final ModelController.DataReceived<JSONObject> l, String Phone, String PIN) {

        List<Pair<String, Object>> data = new ArrayList<>();
        data.add(new Pair<String, Object>("key", APIOperations.FastPreAuth.getKey()));
        data.add(new Pair<String, Object>("Phone", Phone));
        data.add(new Pair<String, Object>("Amount", 1));
        data.add(new Pair<String, Object>("PIN", PIN));

        MyDebugRequest request = new MyDebugRequest(APIOperations.FastPreAuth.getURL(), data, Request.RequestMethod.GET);

        return returnDataReceived(l, request);
    }

    /**
     * User info for a phone; the language is sent as LangID and the key as Key, capitalized unlike
     * the key name fastPreAuth uses.
     */
    public Object getUserInfo(final ModelController.DataReceived<JSONObject> l, String Phone) {
        List<Pair<String, Object>> data = new ArrayList<>();
        data.add(new Pair<String, Object>("LangID", Locale.getDefault().getLanguage()));
        data.add(new Pair<String, Object>("Key", APIOperations.GetUserInfo.getKey()));
        data.add(new Pair<String, Object>("Phone", Phone));

        MyDebugRequest request = new MyDebugRequest(APIOperations.GetUserInfo.getURL(), data, Request.RequestMethod.GET);

        return returnDataReceived(l, request);
    }

    /**
     * Cities list; the language is the only parameter.
     */
    public Object getCities(final ModelController.DataReceived<JSONObject> l) {
        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();
        data.add(new Pair<String, Object>("Lng", Locale.getDefault().getLanguage()));
        MyDebugRequest request = new MyDebugRequest(APIOperations.GetCities.getURL(), data, Request.RequestMethod.GET);
        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }
        });
    }

    /**
     * Route between two points. The language goes out as culture; filters is left out when null,
     * while the other String arguments are added to the list even when null.
     */
    public Object getItinerary(final ModelController.DataReceived<JSONObject> l, String mode,
                               double startlat, double startlong, double endlat, double endlong,
                               String opt, String unit, String destination, String filters,
                               long options) {

        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();

        data.add(new Pair<String, Object>("mode", mode));
        data.add(new Pair<String, Object>("startlat", startlat));
        data.add(new Pair<String, Object>("startlong", startlong));
        data.add(new Pair<String, Object>("endlat", endlat));
        data.add(new Pair<String, Object>("endlong", endlong));
        data.add(new Pair<String, Object>("culture", Locale.getDefault().getLanguage()));
        data.add(new Pair<String, Object>("opt", opt));
        data.add(new Pair<String, Object>("unit", unit));
        data.add(new Pair<String, Object>("destination", destination));
        if (filters != null) {
            data.add(new Pair<String, Object>("filters", filters));
        }
        data.add(new Pair<String, Object>("options", options));

        MyDebugRequest request = new MyDebugRequest(APIOperations.GetItinerary.getURL(), data, Request.RequestMethod.GET);

        return DataSource.getInstance().executeRequest(request, new HttpListener() {

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }

            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }
        });
    }


    /**
     * Creates a parking fee ticket. The key comes first, then lot, duration, amount, fee type and
     * table IDs, car plate, phone and PIN, each sent as given.
     */
    public Object CreateParkingFeeTicketGET(final ModelController.DataReceived<JSONObject> l, String parkingLot,
                                            int duration, double amount, int parkingFeeTypeID,
                                            int parkingFeeTableID, String carPlate, String phone, String pin) {

        List<Pair<String, Object>> data = new ArrayList<>();
        data.add(new Pair<String, Object>("Key", APIOperations.CreateParkingFeeTicketGET.getKey()));
        data.add(new Pair<String, Object>("ParkingLot", parkingLot));
        data.add(new Pair<String, Object>("Duration", duration));
        data.add(new Pair<String, Object>("Amount", amount));
        data.add(new Pair<String, Object>("ParkingFeeTypeID", parkingFeeTypeID));
        data.add(new Pair<String, Object>("ParkingFeeTableID", parkingFeeTableID));
        data.add(new Pair<String, Object>("CarPlate", carPlate));
        data.add(new Pair<String, Object>("Phone", phone));
        data.add(new Pair<String, Object>("PIN", pin));

        MyDebugRequest request = new MyDebugRequest(APIOperations.CreateParkingFeeTicketGET.getURL(), data, Request.RequestMethod.GET);

        return DataSource.getInstance().executeRequest(request, new HttpListener() {

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }

            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }


            }
        });
    }

    /**
     * Incident categories, using the same Language name and HR/LR Resolution choice as
     * getIncidents.
     */
    public Object getCategories(final ModelController.DataReceived<JSONObject> l, boolean highRes) {
        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();

        data.add(new Pair<String, Object>("Language", Locale.getDefault().getLanguage()));
        if (highRes) {
            data.add(new Pair<String, Object>("Resolution", "HR"));
        } else {
            data.add(new Pair<String, Object>("Resolution", "LR"));
        }

        MyDebugRequest request = new MyDebugRequest(APIOperations.GetCategories.getURL(), data, Request.RequestMethod.GET);


        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }
        });
    }

    /**
     * Rescales the image at uri to a JPEG in a temporary cache file, reads it back and PUTs the
     * bytes to sUrl with a client made for this call alone. It blocks the calling thread and
     * returns nothing; failures end in the catch below and are only logged.
     */
    private void uploadPhotoPut(Uri uri, String sUrl, Context c) {
        URI url = URI.create(sUrl);
        HttpClient client = new DefaultHttpClient();
        HttpPut p = new HttpPut(url);
        File file = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        InputStream targetFile = null;
        try {
            // The current time in milliseconds names the temporary file, which the finally block
            // deletes.
            file = new File(CityPassApplication.getInstance().getCacheDir(), System.currentTimeMillis() + ".jpg");
            file.createNewFile();

            inputStream = CityPassApplication.getInstance().getContentResolver().openInputStream(uri);
            // If the stream is not a decodable image, b is null and the exception from getWidth
            // lands in the catch below, so no request is sent.
            Bitmap b = BitmapFactory.decodeStream(inputStream);

            // Scale so that the longer side is 1024 px, keeping the aspect ratio
            int width = b.getWidth();
            int height = b.getHeight();
            // Examples: 3000x2000 takes the first branch and becomes 1024 by round(1024 * 0.6667)
            // = 683; 2000x3000 becomes 683 by 1024. A square takes the else branch and becomes
            // 1024x1024, and smaller images are enlarged, so 800x600 becomes 1024x768.
            int bounding = 1024;
            if (width > height) {
                width = bounding;
                height = Math.round(width * (b.getHeight() / (float) b.getWidth()));
            } else {
                height = bounding;
                width = Math.round(height * (b.getWidth() / (float) b.getHeight()));
            }
            // With filter false no bilinear filtering is applied; b is recycled right after, since
            // only img is used from here on.
            Bitmap img = Bitmap.createScaledBitmap(b, width, height, false);
            b.recycle();

            // JPEG quality 80 on the scaled bitmap. The bytes are then read back from the file
            // and sent as one in-memory entity.
            outputStream = new FileOutputStream(file);
            img.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            img.recycle();

            targetFile = new FileInputStream(file);
            byte[] data = IOUtils.toByteArray(targetFile);
            ByteArrayEntity requestEntity = new ByteArrayEntity(data);

            HttpParams params = client.getParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            // Both the connect timeout and the socket read timeout are 15000 ms, so a connection
            // that cannot be made or a read that stays silent gives up after 15 seconds.
            params.setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(15000));
            params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(15000));
            p.setHeader("Content-Type", "binary/octect-stream");
            p.setEntity(requestEntity);
            // Sends the body at once instead of first waiting for a 100 Continue reply from the
            // server.
            p.getParams().setBooleanParameter("http.protocol.expect-continue", false);

            Log.i("M", "execute");
            HttpResponse r = client.execute(p);
            StatusLine s = r.getStatusLine();
            Log.i("M", "complete: " + s);
            // Any status outside 200 to 299 becomes an exception so it is logged like a transport
            // failure.
            if (s.getStatusCode() < 200 || s.getStatusCode() >= 300) {
                throw new Exception("Failed upload");
            }
        } catch (Exception e) {
            // The target URL is logged with the exception; nothing is rethrown, so the caller
            // cannot tell success from failure.
            Log.e("M", "exception: " + sUrl, e);
        } finally {
            // Whether or not the upload succeeded, the streams are closed, the JPEG leaves the
            // cache and the client's connections are shut down.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(targetFile);
            if (file != null) file.delete();
            // The client belongs to this call alone, so shutting down its connection manager
            // releases all of its connections.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Returns the same cache instance both image loaders read and fill.
     */
    public IQMemoryCache getMemoryCache() {
        return memoryCache;
    }

    /**
     * Shows the image at url in iv. On a cache hit the drawable is set on the calling thread and
     * null is returned; otherwise a download starts, its ticket is returned and iv is updated
     * later on ac's UI thread.
     */
    public Object getDrawableFromUrlToImageView(final String url, final Activity ac, final ImageView iv, final int defaultDrawable) {
        Drawable d = memoryCache.get(url);
        if (d == null) {

            MyDebugRequest request = new MyDebugRequest(url, null, Request.RequestMethod.GET);

            return DataSource.getInstance().executeRequest(request, new HttpListener() {
                @Override
                public void onDataReceived(Object ticket, Response response) {
                    Drawable d;
                    // The value passed to getDrawable is 320 when Utils.isHighResolution says the
                    // screen is high resolution and 160 otherwise.
                    if (Utils.isHighResolution(ac))
                        d = response.getDrawable(ac.getResources(), 320);
                    else
                        d = response.getDrawable(ac.getResources(), 160);
                    final Drawable drawable = d;
                    // Views may be touched only on the UI thread, while this callback can arrive
                    // on another one, so the update is posted to ac.
                    ac.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null drawable shows defaultDrawable and is not cached, so a later
                            // call for the same URL downloads again; a real one is shown and
                            // cached under url.
                            if (drawable == null)
                                iv.setImageResource(defaultDrawable);
                            else {
                                iv.setImageDrawable(drawable);
                                memoryCache.put(url, drawable);
                            }
                        }
                    });
                }

                // On failure iv keeps whatever it showed; no default image is set. No in-flight
                // record is kept either, so two calls before the first finishes each start a
                // download.
                @Override
                public void onErrorOccurred(Object ticket, Exception exception) {
                }
            });
        } else {
            iv.setImageDrawable(d);
        }
        return null;
    }

    /**
     * Sends LangID, the server's key, Phone and FeeID to ExtendTarif, reporting through l like the
     * other JSON calls.
     */
    public Object ExtendTarif(final ModelController.DataReceived<JSONObject> l, String Phone, int FeeID) {
        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();

        data.add(new Pair<String, Object>("LangID", Locale.getDefault().getLanguage()));
        data.add(new Pair<String, Object>("Key", APIOperations.ExtendTarif.getKey()));
        data.add(new Pair<String, Object>("Phone", Phone));
        data.add(new Pair<String, Object>("FeeID", FeeID));

        MyDebugRequest request = new MyDebugRequest(APIOperations.ExtendTarif.getURL(), data, Request.RequestMethod.GET);


        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }
        });
    }
    /**
     * Same parameters as ExtendTarif in the same order, followed by Duration and Amount, sent to
     * ExtendGET.
     */
    public Object ExtendGET(final ModelController.DataReceived<JSONObject> l, String Phone, int FeeID, int Duration, double Amount) {
        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();

        data.add(new Pair<String, Object>("LangID", Locale.getDefault().getLanguage()));
        data.add(new Pair<String, Object>("Key", APIOperations.ExtendGET.getKey()));
        data.add(new Pair<String, Object>("Phone", Phone));
        data.add(new Pair<String, Object>("FeeID", FeeID));
        data.add(new Pair<String, Object>("Duration", Duration));
        data.add(new Pair<String, Object>("Amount", Amount));
        MyDebugRequest request = new MyDebugRequest(APIOperations.ExtendGET.getURL(), data, Request.RequestMethod.GET);
        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }
        });
    }

    /**
     * Calls the StopGET operation with the same LangID, Key, Phone and FeeID set as ExtendTarif;
     * the listener handling matches the other JSON calls.
     */
    public Object StopGETResult(final ModelController.DataReceived<JSONObject> l, String Phone, int FeeID) {
        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();

        data.add(new Pair<String, Object>("LangID", Locale.getDefault().getLanguage()));
        data.add(new Pair<String, Object>("Key", APIOperations.StopGET.getKey()));
        data.add(new Pair<String, Object>("Phone", Phone));
        data.add(new Pair<String, Object>("FeeID", FeeID));

        MyDebugRequest request = new MyDebugRequest(APIOperations.StopGET.getURL(), data, Request.RequestMethod.GET);

        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }
        });
    }

    /**
     * Map from URL to drawable whose two methods are synchronized on the cache instance, since the
     * loaders call them from worker threads. It has no removal method, so entries stay as long as
     * this instance does.
     */
    public class IQMemoryCache {
        private HashMap<String, Drawable> cache = new HashMap<String, Drawable>();

        public synchronized Drawable get(String id) {
            // Yields the stored drawable, or null when the key is absent; a stored null also comes
            // back as null.
            return (cache.get(id) == null) ? null : cache.get(id);
        }

        public synchronized void put(String id, Drawable d) {
            cache.put(id, d);
        }
    }

    /**
     * Fetches url with a plain Request through mRequestHelper; the processor returns the Response
     * unchanged, so the FutureData yields the raw reply.
     */
    public FutureData<Response> makeGenericRequest(String url){
        Request req = new Request(url, null, Request.RequestMethod.GET);
        return mRequestHelper.makeRequest(req, new FutureData.DataProcessor<Response>() {
            @Override
            public Response ProcessResult(Response r) throws Exception {
                return r;
            }
        }, null);
    }

    /**
     * URLs added when getDrawableFromUrl starts a download. A URL leaves only after a failed
     * download; after a success it stays, and later calls are answered by the cache check first.
     */
    private List<String> urlDrawables = new ArrayList<String>();

    /**
     * Returns the cached drawable at once. Otherwise it returns null and the result comes later
     * through l. Each URL is recorded in urlDrawables before its download starts, so repeated
     * calls for the same URL start at most one download at a time; after a failed one, a later
     * call starts another.
     */
    public Drawable getDrawableFromUrl(final ModelController.DataReceived<Pair<Drawable, String>> l, final String url, final Activity ac, final Drawable defaultDrawable) {
        Drawable d = memoryCache.get(url);

        // Example: the first call for a URL finds neither a cache entry nor a list entry, starts a
        // thread and returns null; a second call before that thread ends also returns null, starts
        // nothing and gets no callback of its own.
        if (d == null && !urlDrawables.contains(url)) {
            urlDrawables.add(url);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Picasso's get() loads synchronously and blocks, which is why it runs on
                        // its own thread rather than on the caller's.
                        Bitmap b = Picasso.with(ac).load(url).get();
                        Drawable d = new BitmapDrawable(ac.getResources(), b);
                        memoryCache.put(url, d);
                        // l is called on this worker thread, not on the UI thread, both here and
                        // in the failure path below.
                        l.onSuccess(new Pair<Drawable, String>(d, url));
                    } catch (IOException e) {
                        // A failed load still goes to onSuccess, carrying defaultDrawable, which
                        // is not cached.
                        l.onSuccess(new Pair<Drawable, String>(defaultDrawable,url));
                        e.printStackTrace();
                        // The URL leaves the list on the callers' thread, once the work under
                        // way there is done, so a later call downloads it again.
                        ac.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                urlDrawables.remove(url);
                            }
                        });
                    }
                }
            }).start();

            return null;
        } else {
            return d;
        }
    }

    /**
     * Tariff for a parking lot and phone. Its parameter names are lower-case (languageID,
     * parkinglot, phone) and, unlike the other payment calls, no key is sent.
     */
    public Object getParkingTarif(final ModelController.DataReceived<JSONObject> l, String parkinglot, String phone) {
        List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();

        data.add(new Pair<String, Object>("languageID", Locale.getDefault().getLanguage()));
        data.add(new Pair<String, Object>("parkinglot", parkinglot));
        data.add(new Pair<String, Object>("phone", phone));

        MyDebugRequest request = new MyDebugRequest(APIOperations.GetParkingTarif.getURL(), data, Request.RequestMethod.GET);


        return DataSource.getInstance().executeRequest(request, new HttpListener() {
            @Override
            public void onDataReceived(Object ticket, Response response) {
                try {
                    l.onSuccess(response.getJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    l.onError();
                }
            }

            @Override
            public void onErrorOccurred(Object ticket, Exception exception) {
                l.onError();
            }
        });
    }
}
