/*
 * Stand-in for the social traffic service (SocialTraffic v1): incident categories and the
 * incidents of stubs/server/data/traffic.json, new reports kept in memory with their uploaded
 * photos, and the placeholder icons of stubs/server/data/traffic. Not the real service.
 */
package standin;

import static standin.StandInServer.distance;
import static standin.StandInServer.inLanguage;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SocialTrafficService {

    /** ReportIncidentGET statuses: 0 is stored, any other is a refused report. */
    static final int STORED = 0;
    static final int UNKNOWN_CATEGORY = 1;
    static final int NOT_REPORTABLE = 2;
    static final int BAD_POSITION = 3;

    /** Creator bit of a subcategory that users may report (Category.USERS in the app). */
    private static final int USERS = 2;

    private static final String IMAGES = "/traffic/";
    private static final String PHOTOS = "/traffic/incident/";

    /** One incident, from the data or reported through the app. */
    private static class Incident {
        int id;
        int categoryId;
        Integer subCategoryId;
        double lat;
        double lng;
        String comment;
        JSONObject street;
        int number;
        long time;
        byte[] photo;
    }

    private final StandInServer server;
    private final JSONArray categories;
    private final List<JSONObject> streets = new ArrayList<JSONObject>();
    private final List<Incident> incidents = new ArrayList<Incident>();

    private SocialTrafficService(StandInServer server, JSONObject data) throws Exception {
        this.server = server;
        categories = data.getJSONArray("categories");
        JSONArray array = StandInServer.data("city.json").getJSONArray("streets");
        for (int i = 0; i < array.length(); i++) {
            streets.add(array.getJSONObject(i));
        }
        long now = System.currentTimeMillis();
        array = data.getJSONArray("incidents");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            Incident incident = add(item.getInt("categoryId"), item.isNull("subCategoryId") ? null : item.getInt("subCategoryId"),
                    item.getDouble("lat"), item.getDouble("lng"), item.getString("comment"), now - item.getLong("minutesAgo") * 60000L);
            if (!item.isNull("photo")) {
                incident.photo = Files.readAllBytes(StandInServer.DATA.resolve(item.getString("photo")));
            }
        }
    }

    /** Adds the social traffic operations, and the icons and incident photos, to the server. */
    public static void register(StandInServer server) throws Exception {
        SocialTrafficService service = new SocialTrafficService(server, StandInServer.data("traffic.json"));
        server.register("GetCategories", service::categories);
        server.register("GetIncidents", service::incidents);
        server.register("ReportIncidentGET", service::report);
        server.files(IMAGES);
        server.handle(PHOTOS, service::photo);
    }

    /** GetCategories (Language, Resolution): the categories with their subcategories, named in the language. */
    synchronized JSONArray categories(Map<String, String> params) throws JSONException {
        String language = params.get("Language");
        String resolution = "LR".equals(params.get("Resolution")) ? "lr" : "hr";
        JSONArray answer = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            JSONArray subCategories = new JSONArray();
            JSONArray subs = category.getJSONArray("subCategories");
            for (int j = 0; j < subs.length(); j++) {
                JSONObject sub = subs.getJSONObject(j);
                subCategories.put(new JSONObject()
                        .put("Name", inLanguage(sub.getJSONObject("names"), language))
                        .put("ID", sub.getInt("id"))
                        .put("Creator", sub.getInt("creator"))
                        .put("URL", imageUrl("icons", sub, resolution))
                        .put("pinURL", imageUrl("pins", sub, resolution)));
            }
            answer.put(new JSONObject()
                    .put("Name", inLanguage(category.getJSONObject("names"), language))
                    .put("ID", category.getInt("id"))
                    .put("SubCategories", subCategories)
                    .put("URL", imageUrl("icons", category, resolution))
                    .put("pinURL", imageUrl("pins", category, resolution)));
        }
        return answer;
    }

    /** GetIncidents (lat, lng, Category, Range, Resolution, Language): the incidents of the category within Range metres, nearest first. */
    synchronized JSONArray incidents(Map<String, String> params) throws JSONException {
        final double lat = Double.parseDouble(params.get("lat"));
        final double lng = Double.parseDouble(params.get("lng"));
        int category = Integer.parseInt(params.get("Category"));
        int range = Integer.parseInt(params.get("Range"));
        List<Incident> found = new ArrayList<Incident>();
        for (Incident incident : incidents) {
            if ((category == -1 || incident.categoryId == category)
                    && (range == -1 || distance(lat, lng, incident.lat, incident.lng) <= range)) {
                found.add(incident);
            }
        }
        found.sort(Comparator.comparingDouble(incident -> distance(lat, lng, incident.lat, incident.lng)));
        JSONArray answer = new JSONArray();
        for (Incident incident : found) {
            answer.put(new JSONObject()
                    .put("CategoryID", incident.categoryId)
                    .put("SubCategoryID", incident.subCategoryId == null ? JSONObject.NULL : incident.subCategoryId)
                    .put("coordinates", new JSONObject().put("lat", incident.lat).put("lng", incident.lng))
                    .put("Filename", incident.photo == null ? JSONObject.NULL : server.url(PHOTOS + incident.id))
                    .put("Comment", incident.comment)
                    .put("Address", new JSONArray().put(address(incident, params.get("Language"))))
                    // The app shows the distance with two decimals in a "km" field.
                    .put("Distance", Math.round(distance(lat, lng, incident.lat, incident.lng)) / 1000.0)
                    .put("Timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(incident.time))));
        }
        return answer;
    }

    /** ReportIncidentGET (comment, CategoryID, SubCategoryID, lat, lng[, File]): stores the incident now; its photo is PUT to UploadServer. */
    synchronized JSONObject report(Map<String, String> params) throws JSONException {
        JSONObject category = null;
        for (int i = 0; i < categories.length(); i++) {
            if (String.valueOf(categories.getJSONObject(i).getInt("id")).equals(params.get("CategoryID"))) {
                category = categories.getJSONObject(i);
            }
        }
        if (category == null) {
            return new JSONObject().put("Status", UNKNOWN_CATEGORY);
        }
        JSONObject sub = null;
        JSONArray subs = category.getJSONArray("subCategories");
        for (int i = 0; i < subs.length(); i++) {
            if (String.valueOf(subs.getJSONObject(i).getInt("id")).equals(params.get("SubCategoryID"))) {
                sub = subs.getJSONObject(i);
            }
        }
        if (sub == null || (sub.getInt("creator") & USERS) == 0) {
            return new JSONObject().put("Status", NOT_REPORTABLE);
        }
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(params.get("lat"));
            lng = Double.parseDouble(params.get("lng"));
        } catch (RuntimeException e) {
            return new JSONObject().put("Status", BAD_POSITION);
        }
        String comment = params.get("comment");
        Incident incident = add(category.getInt("id"), sub.getInt("id"), lat, lng, comment == null ? "" : comment, System.currentTimeMillis());
        return new JSONObject().put("Status", STORED).put("UploadServer", server.url(PHOTOS + incident.id));
    }

    /** An incident's photo: PUT stores it, GET sends it. */
    private void photo(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        synchronized (this) {
            Incident incident = null;
            for (Incident each : incidents) {
                if (path.equals(PHOTOS + each.id)) {
                    incident = each;
                }
            }
            if (incident != null && "PUT".equals(exchange.getRequestMethod())) {
                byte[] photo = StandInServer.read(exchange.getRequestBody());
                if (photo.length > 0) {
                    incident.photo = photo;
                    StandInServer.send(exchange, 201, "text/plain", new byte[0]);
                    return;
                }
                StandInServer.send(exchange, 400, "text/plain", "Empty photo".getBytes("UTF-8"));
                return;
            }
            if (incident != null) {
                body = incident.photo;
            }
        }
        if (body == null || !"GET".equals(exchange.getRequestMethod())) {
            StandInServer.notFound(exchange, "image " + path);
            return;
        }
        boolean png = body.length > 3 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G';
        StandInServer.send(exchange, 200, png ? "image/png" : "image/jpeg", body);
    }

    private Incident add(int categoryId, Integer subCategoryId, double lat, double lng, String comment, long time) throws JSONException {
        Incident incident = new Incident();
        incident.id = incidents.size() + 1;
        incident.categoryId = categoryId;
        incident.subCategoryId = subCategoryId;
        incident.lat = lat;
        incident.lng = lng;
        incident.comment = comment;
        incident.time = time;
        // The address is the nearest street of city.json, numbered by where along the street the
        // incident lies (numbers run from "from" to "to").
        double best = Double.MAX_VALUE;
        for (JSONObject street : streets) {
            JSONArray from = street.getJSONArray("from");
            JSONArray to = street.getJSONArray("to");
            // Flat x/y around the incident (degrees of latitude), enough within a city.
            double scale = Math.cos(Math.toRadians(lat));
            double ax = (from.getDouble(1) - lng) * scale;
            double ay = from.getDouble(0) - lat;
            double bx = (to.getDouble(1) - lng) * scale;
            double by = to.getDouble(0) - lat;
            double length = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, -(ax * (bx - ax) + ay * (by - ay)) / length));
            double x = ax + t * (bx - ax);
            double y = ay + t * (by - ay);
            if (x * x + y * y < best) {
                best = x * x + y * y;
                incident.street = street;
                incident.number = Math.max(1, (int) Math.round(t * street.getInt("numbers")));
            }
        }
        incidents.add(incident);
        return incident;
    }

    /** The incident's street and number, the street named in the language. */
    private static String address(Incident incident, String language) throws JSONException {
        if (incident.street == null) {
            return "";
        }
        return inLanguage(incident.street.getJSONObject("Name"), language) + " " + incident.number;
    }

    private String imageUrl(String kind, JSONObject item, String resolution) throws JSONException {
        return server.url(IMAGES + kind + "/" + item.getString("icon") + "_" + resolution + ".png");
    }
}
