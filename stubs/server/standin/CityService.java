/*
 * Stand-in for the city service (Publication v2: parking types, POI types, cities, streets, POIs,
 * parking state, pay-by-phone places) and the city guide (CityGuide v1: itineraries), answering
 * from the request and the made-up city of stubs/server/data/city.json. Not the real service.
 */
package standin;

import static standin.StandInServer.distance;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CityService {

    /** The range in metres used when a parking-state request sends -1, and for GetPOIs without one. */
    private static final int DEFAULT_RANGE = 500;

    /** GetPlaces distance bands in metres; extendedRange adds the last one. */
    private static final int[] PLACE_BANDS = {100, 250, 500, 1000};
    private static final int PLACE_BANDS_NORMAL = 3;

    /** With four legs (a vehicle between two others), the share of the first line before it and of the last line after it. */
    private static final double ACCESS_SHARE = 0.2;

    private final StandInServer server;
    private final JSONObject city;

    private CityService(StandInServer server, JSONObject city) {
        this.server = server;
        this.city = city;
    }

    /** Adds the city service and city guide operations to the server. */
    public static void register(StandInServer server) throws Exception {
        CityService service = new CityService(server, StandInServer.data("city.json"));
        server.register("GetParkingTypes", params -> service.list("parkingTypes", params));
        server.register("GetPOITypes", params -> service.list("poiTypes", params));
        server.register("GetCities", params -> service.list("cities", params));
        server.register("GetStreets", service::streets);
        server.register("GetPOIs", service::pois);
        server.register("GetParkingStateXY", params -> service.zones(number(params, "Y"), number(params, "X"), params));
        server.register("GetParkingStateCTE", service::zonesByStreet);
        server.register("GetParkingStatePOI", service::zonesByPOI);
        server.register("GetPlaces", service::places);
        server.register("GetItinerary", service::itinerary);
    }

    /** GetParkingTypes, GetPOITypes, GetCities (FullEDI, Lng): the data list in the language. */
    private JSONArray list(String key, Map<String, String> params) throws JSONException {
        JSONArray items = city.getJSONArray(key);
        JSONArray answer = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            answer.put(item(items.getJSONObject(i), params));
        }
        return answer;
    }

    /** GetStreets (CityID, -1 for all; Lng): each street at its middle point. */
    private JSONArray streets(Map<String, String> params) throws JSONException {
        int cityId = params.containsKey("CityID") ? Integer.parseInt(params.get("CityID")) : -1;
        JSONArray streets = city.getJSONArray("streets");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < streets.length(); i++) {
            JSONObject street = streets.getJSONObject(i);
            if (cityId == -1 || street.getInt("City_ID") == cityId) {
                double[] middle = along(street, 0.5);
                answer.put(new JSONObject()
                        .put("City_ID", street.getInt("City_ID"))
                        .put("ID", street.getInt("ID"))
                        .put("Name", local(street.get("Name"), params.get("Lng")))
                        .put("Y", middle[0])
                        .put("X", middle[1]));
            }
        }
        return answer;
    }

    /** GetPOIs (POIType, FullEDI, Lng[, Latitude, Longitude, range]): the type's POIs, within range of the point if one is given. */
    private JSONArray pois(Map<String, String> params) throws JSONException {
        int type = Integer.parseInt(params.get("POIType"));
        boolean near = params.containsKey("Latitude") && params.containsKey("Longitude");
        JSONArray pois = city.getJSONArray("pois");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < pois.length(); i++) {
            JSONObject poi = pois.getJSONObject(i);
            if (poi.getInt("POIType") == type && (!near || distance(number(params, "Latitude"), number(params, "Longitude"),
                    poi.getDouble("Y"), poi.getDouble("X")) <= range(params))) {
                answer.put(item(poi, params));
            }
        }
        return answer;
    }

    /** GetParkingStateCTE (CityElementID = street id, StreetNumber): the zones around that number of the street. */
    private JSONArray zonesByStreet(Map<String, String> params) throws JSONException {
        JSONObject street = find("streets", Integer.parseInt(params.get("CityElementID")));
        if (street == null) {
            return new JSONArray();
        }
        String digits = String.valueOf(params.get("StreetNumber")).replaceFirst("^\\D*(\\d*).*$", "$1");
        int last = street.getInt("numbers");
        int number = digits.isEmpty() ? 1 : Math.max(1, Math.min(last, Integer.parseInt(digits)));
        double[] point = along(street, last == 1 ? 0 : (number - 1) / (double) (last - 1));
        return zones(point[0], point[1], params);
    }

    /** GetParkingStatePOI (POIID): the zones around the POI. */
    private JSONArray zonesByPOI(Map<String, String> params) throws JSONException {
        JSONObject poi = find("pois", Integer.parseInt(params.get("POIID")));
        return poi == null ? new JSONArray() : zones(poi.getDouble("Y"), poi.getDouble("X"), params);
    }

    /** The parking zones within range of the point whose type shares a flag with ParkingType, nearest first. */
    private JSONArray zones(final double lat, final double lng, Map<String, String> params) throws JSONException {
        int flags = Integer.parseInt(params.get("ParkingType"));
        double range = range(params);
        JSONArray zones = city.getJSONArray("zones");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < zones.length(); i++) {
            JSONObject zone = zones.getJSONObject(i);
            if ((zone.getInt("ParkingType") & flags) != 0 && distance(lat, lng, zone.getDouble("Y"), zone.getDouble("X")) <= range) {
                found.add(zone);
            }
        }
        found.sort(Comparator.comparingDouble(zone -> distance(lat, lng, zone.optDouble("Y"), zone.optDouble("X"))));
        JSONArray answer = new JSONArray();
        for (JSONObject zone : found) {
            answer.put(new JSONObject()
                    .put("Y", zone.getDouble("Y"))
                    .put("X", zone.getDouble("X"))
                    .put("FreePlaces", zone.getInt("FreePlaces"))
                    .put("PlacesCount", zone.getInt("PlacesCount"))
                    .put("ParkingType", zone.getInt("ParkingType"))
                    .put("Name", local(zone.get("Name"), params.get("Lng"))));
        }
        return answer;
    }

    /** GetPlaces (Latitude, Longitude, extendedRange): place codes by distance band, nearest first; empty bands left out. */
    private JSONArray places(Map<String, String> params) throws JSONException {
        final double lat = number(params, "Latitude");
        final double lng = number(params, "Longitude");
        int bands = Boolean.parseBoolean(params.get("extendedRange")) ? PLACE_BANDS.length : PLACE_BANDS_NORMAL;
        JSONArray places = city.getJSONArray("places");
        List<JSONObject> sorted = new ArrayList<JSONObject>();
        for (int i = 0; i < places.length(); i++) {
            sorted.add(places.getJSONObject(i));
        }
        sorted.sort(Comparator.comparingDouble(place -> distance(lat, lng, place.optDouble("lat"), place.optDouble("lng"))));
        JSONArray answer = new JSONArray();
        int next = 0;
        for (int band = 0; band < bands; band++) {
            JSONArray codes = new JSONArray();
            while (next < sorted.size() && distance(lat, lng, sorted.get(next).getDouble("lat"), sorted.get(next).getDouble("lng")) <= PLACE_BANDS[band]) {
                codes.put(sorted.get(next++).getString("code"));
            }
            if (codes.length() > 0) {
                answer.put(new JSONObject().put("Places", codes).put("range", PLACE_BANDS[band]));
            }
        }
        return answer;
    }

    /**
     * GetItinerary (mode, startlat, startlong, endlat, endlong, culture, ...): a route along the
     * start's latitude to the end's longitude, then to the end, with the mode's transports
     * (guide.modes of city.json: walk, Drive/drive, Ride = park and ride, PublicTransport,
     * PublicCarRenting, PublicBikeRenting), or those given for the mode with its option opt
     * ("PublicTransport/time": the fastest, "PublicTransport/LessChanges": the fewest changes);
     * each leg is timed at its transport's speed.
     */
    private JSONObject itinerary(Map<String, String> params) throws JSONException {
        JSONObject guide = (JSONObject) local(city.getJSONObject("guide"), params.get("culture"));
        JSONArray kinds = guide.getJSONObject("modes").optJSONArray(params.get("mode") + "/" + params.get("opt"));
        if (kinds == null) {
            kinds = guide.getJSONObject("modes").optJSONArray(params.get("mode"));
        }
        if (kinds == null) {
            throw new IllegalArgumentException("Unknown mode " + params.get("mode"));
        }
        double[] start = {number(params, "startlat"), number(params, "startlong")};
        double[] end = {number(params, "endlat"), number(params, "endlong")};
        double[] corner = {start[0], end[1]};
        List<double[]> points = new ArrayList<double[]>();
        points.add(start);
        if (kinds.length() > 2) {
            points.add(between(start, corner, ACCESS_SHARE));
            points.add(corner);
            points.add(between(corner, end, 1 - ACCESS_SHARE));
        } else {
            points.add(corner);
        }
        points.add(end);

        JSONObject transports = guide.getJSONObject("transports");
        JSONArray path = new JSONArray().put(point(start).put("color", transports.getJSONObject(kinds.getString(0)).getString("color")));
        JSONArray segments = new JSONArray();
        String previous = null;
        double previousBearing = 0;
        for (int i = 0; i < kinds.length(); i++) {
            double[] from = points.get(i);
            double[] to = points.get(i + 1);
            JSONObject transport = transports.getJSONObject(kinds.getString(i));
            path.put(point(to).put("color", transport.getString("color")));
            long metres = Math.round(distance(from[0], from[1], to[0], to[1]));
            if (metres < 1) {
                continue;
            }
            double bearing = bearing(from, to);
            String comment;
            if (kinds.getString(i).equals(previous)) {
                boolean right = (bearing - previousBearing + 540) % 360 - 180 > 0;
                comment = guide.getString("turn").replace("{side}", guide.getJSONArray("sides").getString(right ? 1 : 0));
            } else {
                comment = guide.getString("head").replace("{dir}", guide.getJSONArray("directions").getString((int) Math.round(bearing / 45) % 8));
            }
            segments.put(new JSONObject()
                    .put("Compass", (int) Math.round(bearing) % 360)
                    .put("Location", point(from))
                    .put("Comment", comment + transport.getString("text").replace("{m}", String.valueOf(metres)))
                    .put("Distance", metres / 1000.0)
                    .put("Time", Math.round(metres / transport.getDouble("speed")))
                    .put("TransportFile", transport.getString("file"))
                    .put("PubTrans", transport.get("line"))
                    .put("CompanyFile", transport.get("company")));
            previous = kinds.getString(i);
            previousBearing = bearing;
        }
        return new JSONObject()
                .put("startPoint", point(start))
                .put("endPoint", point(end))
                .put("StartPinFile", guide.getString("StartPinFile"))
                .put("EndPinFile", guide.getString("EndPinFile"))
                .put("drawingPath", path)
                .put("FileBaseURL", server.url(StandInServer.IMAGES))
                .put("segments", segments);
    }

    /** A data item in the language; with FullEDI false its EnhInfo keeps only the images (logos and pins). */
    private JSONObject item(JSONObject data, Map<String, String> params) throws JSONException {
        JSONObject item = (JSONObject) local(data, params.get("Lng"));
        if ("false".equals(params.get("FullEDI")) && item.has("EnhInfo")) {
            JSONArray all = item.getJSONArray("EnhInfo");
            JSONArray images = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getInt("EDIType") == 4) {
                    images.put(all.getJSONObject(i));
                }
            }
            item.put("EnhInfo", images);
        }
        return item;
    }

    /**
     * A copy of data for an answer: a text given per language ({"en": ..., "es": ...}) becomes
     * the one in the language, else English, and "images/..." paths become URLs of this server.
     */
    private Object local(Object data, String language) throws JSONException {
        if (data instanceof JSONObject) {
            JSONObject object = (JSONObject) data;
            if (object.has("en")) {
                return local(StandInServer.inLanguage(object, language), language);
            }
            JSONObject copy = new JSONObject();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, local(object.get(key), language));
            }
            return copy;
        }
        if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            JSONArray copy = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                copy.put(local(array.get(i), language));
            }
            return copy;
        }
        if (data instanceof String && ((String) data).startsWith("images/")) {
            return server.url(StandInServer.IMAGES + ((String) data).substring("images/".length()));
        }
        return data;
    }

    private JSONObject find(String key, int id) throws JSONException {
        JSONArray items = city.getJSONArray(key);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("ID") == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** The point at the given share of the way from the street's "from" end to its "to" end. */
    private static double[] along(JSONObject street, double share) throws JSONException {
        JSONArray from = street.getJSONArray("from");
        JSONArray to = street.getJSONArray("to");
        return between(new double[]{from.getDouble(0), from.getDouble(1)}, new double[]{to.getDouble(0), to.getDouble(1)}, share);
    }

    /** The point at the given share of the way from a to b, to the microdegree. */
    private static double[] between(double[] a, double[] b, double share) {
        return new double[]{Math.round((a[0] + (b[0] - a[0]) * share) * 1E6) / 1E6, Math.round((a[1] + (b[1] - a[1]) * share) * 1E6) / 1E6};
    }

    private static JSONObject point(double[] point) throws JSONException {
        return new JSONObject().put("lat", point[0]).put("lng", point[1]);
    }

    private static double range(Map<String, String> params) {
        int range = params.containsKey("range") ? Integer.parseInt(params.get("range")) : -1;
        return range < 0 ? DEFAULT_RANGE : range;
    }

    private static double number(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Missing " + name);
        }
        return Double.parseDouble(value);
    }

    /** Initial compass bearing in degrees (0 north, 90 east) from a to b. */
    private static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
