/*
 * Stand-in for the pay-by-phone service (PaymentInterface v1): it checks phones and PINs against
 * the accounts in stubs/server/data/payment.json, prices durations from that file's tariff
 * tables, and keeps the tickets it issues in memory, per phone. No money moves. Not the real
 * service.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PaymentService {

    /** Error codes; the app shows each through the strings PBP_ERR_<code> and PBP_ERR_TITLE_<code>. */
    static final int OK = 0;
    static final int UNKNOWN_PHONE = 301;
    static final int WRONG_PIN = 304;
    static final int UNKNOWN_PLACE = 310;
    static final int NOT_OFFERED = 311;
    static final int UNKNOWN_TICKET = 320;
    static final int CANNOT_EXTEND = 330;
    static final int CANNOT_STOP = 340;

    private static final long MINUTE = 60000L;

    /** One ticket issued to a phone. */
    private static class Ticket {
        int feeId;
        String placeName;
        String carPlate;
        JSONObject rate;
        JSONObject table;
        long start;
        long end;
        boolean stopped;
    }

    private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
    private final Map<Integer, JSONObject> rates = new HashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> tables = new HashMap<Integer, JSONObject>();
    private final Map<String, JSONObject> places = new LinkedHashMap<String, JSONObject>();
    private final Map<String, List<Ticket>> tickets = new HashMap<String, List<Ticket>>();
    private int nextFeeId;

    private PaymentService(JSONObject data) throws Exception {
        JSONArray array = data.getJSONArray("accounts");
        for (int i = 0; i < array.length(); i++) {
            accounts.put(array.getJSONObject(i).getString("phone"), array.getJSONObject(i));
        }
        array = data.getJSONArray("feeTypes");
        for (int i = 0; i < array.length(); i++) {
            rates.put(array.getJSONObject(i).getInt("id"), array.getJSONObject(i));
        }
        array = data.getJSONArray("tables");
        for (int i = 0; i < array.length(); i++) {
            tables.put(array.getJSONObject(i).getInt("id"), array.getJSONObject(i));
        }
        // The places are those of city.json (which GetPlaces lists), each priced by its entry here.
        JSONObject tariffs = data.getJSONObject("places");
        array = StandInServer.data("city.json").getJSONArray("places");
        for (int i = 0; i < array.length(); i++) {
            String code = array.getJSONObject(i).getString("code");
            if (tariffs.has(code)) {
                places.put(code, tariffs.getJSONObject(code).put("name", array.getJSONObject(i).getString("name")));
            }
        }
        nextFeeId = data.getInt("firstFeeId");
        long now = minute(System.currentTimeMillis());
        array = data.getJSONArray("tickets");
        for (int i = 0; i < array.length(); i++) {
            JSONObject t = array.getJSONObject(i);
            JSONObject rate = rates.get(t.getInt("feeType"));
            Ticket ticket = issue(t.getString("phone"), places.get(t.getString("place")).getString("name"), t.getString("carPlate"), rate, tables.get(t.getInt("table")));
            ticket.start = now - t.getInt("startedMinutesAgo") * MINUTE;
            ticket.end = ticket.start + t.getInt("duration") * MINUTE;
        }
    }

    /** Adds the payment operations to the server. */
    public static void register(StandInServer server) throws Exception {
        PaymentService service = new PaymentService(StandInServer.data("payment.json"));
        server.register("FastPreAuthGET", service::fastPreAuth);
        server.register("GetUserInfo", service::userInfo);
        server.register("GetParkingTarif", service::parkingTarif);
        server.register("CreateParkingFeeTicketGET", service::createTicket);
        server.register("ExtendTarif", service::extendTarif);
        server.register("ExtendGET", service::extend);
        server.register("StopGET", service::stop);
    }

    /** FastPreAuthGET (key, Phone, Amount, PIN): {ErrorCode, comment}. */
    synchronized JSONObject fastPreAuth(Map<String, String> params) throws JSONException {
        int code = checkPin(params.get("Phone"), params.get("PIN"));
        String comment = code == OK ? "" : code == WRONG_PIN ? "The PIN does not match this phone number." : "There is no pay-by-phone account for this phone number.";
        return error(code).put("comment", comment);
    }

    /** GetUserInfo (LangID, Key, Phone): {ErrorCode, CarPlates, Fees} with the phone's live tickets. */
    synchronized JSONObject userInfo(Map<String, String> params) throws JSONException {
        String phone = params.get("Phone");
        JSONObject account = accounts.get(phone);
        if (account == null) {
            return error(UNKNOWN_PHONE);
        }
        long now = System.currentTimeMillis();
        List<Ticket> live = new ArrayList<Ticket>();
        for (Ticket ticket : ticketsOf(phone)) {
            if (isLive(ticket, now)) {
                live.add(ticket);
            }
        }
        live.sort(Comparator.comparingLong(ticket -> ticket.end));
        JSONArray fees = new JSONArray();
        for (Ticket ticket : live) {
            fees.put(fee(ticket, params.get("LangID")));
        }
        return error(OK).put("CarPlates", new JSONArray(account.getJSONArray("carPlates").toString())).put("Fees", fees);
    }

    /** GetParkingTarif (languageID, parkinglot, phone): the rates of the place, each with its durations priced from now. */
    synchronized JSONObject parkingTarif(Map<String, String> params) throws JSONException {
        JSONObject account = accounts.get(params.get("phone"));
        if (account == null) {
            return error(UNKNOWN_PHONE);
        }
        JSONObject place = place(params.get("parkinglot"));
        if (place == null) {
            return error(UNKNOWN_PLACE);
        }
        long now = System.currentTimeMillis();
        JSONArray feeTypes = new JSONArray();
        JSONArray offered = place.getJSONArray("rates");
        for (int i = 0; i < offered.length(); i++) {
            JSONObject rate = rates.get(offered.getJSONObject(i).getInt("feeType"));
            JSONObject table = tables.get(offered.getJSONObject(i).getInt("table"));
            JSONArray details = new JSONArray();
            for (int duration : durations(table, 0, rate.getInt("maxDuration"))) {
                details.put(detail(amount(rate, table, duration), duration, now + duration * MINUTE));
            }
            feeTypes.put(new JSONObject()
                    .put("CanExtend", rate.getBoolean("canExtend"))
                    .put("CanStop", rate.getBoolean("canStop"))
                    .put("FreeTime", rate.getInt("freeTime"))
                    .put("MaxDuration", rate.getInt("maxDuration"))
                    .put("Name", name(rate, params.get("languageID")))
                    .put("ParkingFeeTableID", table.getInt("id"))
                    .put("ParkingFeeTypeID", rate.getInt("id"))
                    .put("feeDetails", details)
                    .put("preAuthAmount", preAuth(rate, table)));
        }
        return error(OK)
                .put("kioskID", place.getInt("kioskID"))
                .put("CarPlates", new JSONArray(account.getJSONArray("carPlates").toString()))
                .put("feeTypes", feeTypes);
    }

    /** CreateParkingFeeTicketGET: checks the PIN, the place, the rate and the price, then issues a ticket from now. */
    synchronized JSONObject createTicket(Map<String, String> params) throws JSONException {
        String phone = params.get("Phone");
        int code = checkPin(phone, params.get("PIN"));
        if (code != OK) {
            return error(code);
        }
        JSONObject place = place(params.get("ParkingLot"));
        if (place == null) {
            return error(UNKNOWN_PLACE);
        }
        JSONObject rate = null;
        JSONObject table = null;
        JSONArray offered = place.getJSONArray("rates");
        for (int i = 0; i < offered.length(); i++) {
            if (String.valueOf(offered.getJSONObject(i).getInt("feeType")).equals(params.get("ParkingFeeTypeID"))
                    && String.valueOf(offered.getJSONObject(i).getInt("table")).equals(params.get("ParkingFeeTableID"))) {
                rate = rates.get(offered.getJSONObject(i).getInt("feeType"));
                table = tables.get(offered.getJSONObject(i).getInt("table"));
            }
        }
        String carPlate = params.get("CarPlate");
        if (rate == null || carPlate == null || carPlate.trim().length() == 0) {
            return error(NOT_OFFERED);
        }
        int duration = integer(params.get("Duration"));
        if (!durations(table, 0, rate.getInt("maxDuration")).contains(duration)
                || !sameAmount(params.get("Amount"), amount(rate, table, duration))) {
            return error(NOT_OFFERED);
        }
        addPlate(accounts.get(phone).getJSONArray("carPlates"), carPlate);
        Ticket ticket = issue(phone, place.getString("name"), carPlate, rate, table);
        ticket.start = minute(System.currentTimeMillis());
        ticket.end = ticket.start + duration * MINUTE;
        return error(OK).put("fee", fee(ticket, null));
    }

    /** ExtendTarif (LangID, Key, Phone, FeeID): the extensions left under the rate's maximum, priced as extra amounts. */
    synchronized JSONObject extendTarif(Map<String, String> params) throws JSONException {
        JSONObject answer = new JSONObject();
        Ticket ticket = extendable(params, answer);
        if (ticket == null) {
            return answer;
        }
        int used = minutes(ticket);
        JSONArray details = new JSONArray();
        for (int extra : durations(ticket.table, used, ticket.rate.getInt("maxDuration"))) {
            details.put(detail(extraAmount(ticket, extra), extra, ticket.end + extra * MINUTE));
        }
        return answer.put("feeDetails", details);
    }

    /** ExtendGET (LangID, Key, Phone, FeeID, Duration, Amount): moves the ticket's end by one of the offered extensions. */
    synchronized JSONObject extend(Map<String, String> params) throws JSONException {
        JSONObject answer = new JSONObject();
        Ticket ticket = extendable(params, answer);
        if (ticket == null) {
            return answer;
        }
        int used = minutes(ticket);
        int extra = integer(params.get("Duration"));
        if (!durations(ticket.table, used, ticket.rate.getInt("maxDuration")).contains(extra)
                || !sameAmount(params.get("Amount"), extraAmount(ticket, extra))) {
            return error(NOT_OFFERED);
        }
        ticket.end += extra * MINUTE;
        return answer.put("fee", fee(ticket, params.get("LangID")));
    }

    /** StopGET (LangID, Key, Phone, FeeID): ends the ticket now; the final amount is the price of the minutes used. */
    synchronized JSONObject stop(Map<String, String> params) throws JSONException {
        if (!accounts.containsKey(params.get("Phone"))) {
            return error(UNKNOWN_PHONE);
        }
        Ticket ticket = ticket(params.get("Phone"), params.get("FeeID"));
        if (ticket == null) {
            return error(UNKNOWN_TICKET);
        }
        long now = System.currentTimeMillis();
        if (!ticket.rate.getBoolean("canStop") || !isLive(ticket, now)) {
            return error(CANNOT_STOP);
        }
        int used = (int) ((now - ticket.start + MINUTE - 1) / MINUTE);
        ticket.stopped = true;
        ticket.end = now;
        return error(OK).put("ParkingFeeID", ticket.feeId).put("finalAmount", amount(ticket.rate, ticket.table, used));
    }

    /** The live ticket named by Phone and FeeID if it may be extended; otherwise null with the error put in answer. */
    private Ticket extendable(Map<String, String> params, JSONObject answer) throws JSONException {
        int code = OK;
        Ticket ticket = null;
        if (!accounts.containsKey(params.get("Phone"))) {
            code = UNKNOWN_PHONE;
        } else if ((ticket = ticket(params.get("Phone"), params.get("FeeID"))) == null) {
            code = UNKNOWN_TICKET;
        } else if (!canExtend(ticket, System.currentTimeMillis())) {
            code = CANNOT_EXTEND;
        }
        answer.put("ErrorCode", code);
        return code == OK ? ticket : null;
    }

    private boolean canExtend(Ticket ticket, long now) throws JSONException {
        int used = minutes(ticket);
        return ticket.rate.getBoolean("canExtend") && isLive(ticket, now)
                && !durations(ticket.table, used, ticket.rate.getInt("maxDuration")).isEmpty();
    }

    /** How many minutes the ticket lasts from its start to its end. */
    private static int minutes(Ticket ticket) {
        return (int) ((ticket.end - ticket.start) / MINUTE);
    }

    private static boolean isLive(Ticket ticket, long now) {
        return !ticket.stopped && ticket.end > now;
    }

    private int checkPin(String phone, String pin) throws JSONException {
        JSONObject account = accounts.get(phone);
        if (account == null) {
            return UNKNOWN_PHONE;
        }
        return account.getString("pin").equals(pin) ? OK : WRONG_PIN;
    }

    /** Keeps a plate the user typed in the app with the account, as a new ticket registers it. */
    private static void addPlate(JSONArray plates, String carPlate) throws JSONException {
        for (int i = 0; i < plates.length(); i++) {
            if (plates.getString(i).equals(carPlate)) {
                return;
            }
        }
        plates.put(carPlate);
    }

    /** The place with that code, ignoring case (the app upper-cases typed codes). */
    private JSONObject place(String code) {
        for (Map.Entry<String, JSONObject> entry : places.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(code == null ? "" : code.trim())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private Ticket issue(String phone, String placeName, String carPlate, JSONObject rate, JSONObject table) {
        Ticket ticket = new Ticket();
        ticket.feeId = nextFeeId++;
        ticket.placeName = placeName;
        ticket.carPlate = carPlate;
        ticket.rate = rate;
        ticket.table = table;
        ticketsOf(phone).add(ticket);
        return ticket;
    }

    private List<Ticket> ticketsOf(String phone) {
        List<Ticket> list = tickets.get(phone);
        if (list == null) {
            list = new ArrayList<Ticket>();
            tickets.put(phone, list);
        }
        return list;
    }

    private Ticket ticket(String phone, String feeId) {
        for (Ticket ticket : ticketsOf(phone)) {
            if (String.valueOf(ticket.feeId).equals(feeId)) {
                return ticket;
            }
        }
        return null;
    }

    /** The durations (minutes) that can be added to a ticket already lasting used minutes: whole steps of the table, up to max in all. */
    private static List<Integer> durations(JSONObject table, int used, int max) throws JSONException {
        List<Integer> list = new ArrayList<Integer>();
        int step = table.getInt("step");
        for (int duration = step; used + duration <= max; duration += step) {
            list.add(duration);
        }
        return list;
    }

    /**
     * The price of parking the given minutes: the rate's free minutes cost nothing, the rest is
     * counted in whole steps of the table, each step priced by the band its last minute falls in.
     */
    private static double amount(JSONObject rate, JSONObject table, int minutes) throws JSONException {
        int step = table.getInt("step");
        int steps = (Math.max(0, minutes - rate.getInt("freeTime")) + step - 1) / step;
        JSONArray bands = table.getJSONArray("bands");
        double amount = 0;
        for (int k = 1; k <= steps; k++) {
            int band = 0;
            while (band < bands.length() - 1 && k * step > bands.getJSONObject(band).getInt("until")) {
                band++;
            }
            amount += bands.getJSONObject(band).getDouble("stepAmount");
        }
        return cents(amount);
    }

    private static double extraAmount(Ticket ticket, int extra) throws JSONException {
        int used = minutes(ticket);
        return cents(amount(ticket.rate, ticket.table, used + extra) - amount(ticket.rate, ticket.table, used));
    }

    /** What is held on the card for a ticket of this rate: the price of its longest stay. */
    private static double preAuth(JSONObject rate, JSONObject table) throws JSONException {
        return amount(rate, table, rate.getInt("maxDuration"));
    }

    private static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static boolean sameAmount(String sent, double amount) {
        try {
            return Math.abs(Double.parseDouble(sent) - amount) < 0.005;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static int integer(String value) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static JSONObject detail(double amount, int duration, long endTime) throws JSONException {
        String desc = duration < 60 ? duration + " min" : duration % 60 == 0 ? duration / 60 + " h" : duration / 60 + " h " + duration % 60 + " min";
        return new JSONObject()
                .put("amount", amount)
                .put("desc", desc)
                .put("duration", duration)
                .put("endTime", date(endTime));
    }

    /** A ticket as the app reads it (FeeTicket). */
    private JSONObject fee(Ticket ticket, String language) throws JSONException {
        return new JSONObject()
                .put("CarPlate", ticket.carPlate)
                .put("FeeID", ticket.feeId)
                .put("FeeTypeName", name(ticket.rate, language))
                .put("PlaceName", ticket.placeName)
                .put("PreAuth", String.format(Locale.US, "%.2f", preAuth(ticket.rate, ticket.table)))
                .put("isExtendable", canExtend(ticket, System.currentTimeMillis()))
                .put("isStoppable", ticket.rate.getBoolean("canStop"))
                .put("EndDate", date(ticket.end))
                .put("StartDate", date(ticket.start))
                .put("MaxDuration", ticket.rate.getInt("maxDuration"));
    }

    /** The rate's name in the language, else in English. */
    private static Object name(JSONObject rate, String language) throws JSONException {
        return StandInServer.inLanguage(rate.getJSONObject("names"), language);
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("ErrorCode", code);
    }

    private static long minute(long time) {
        return time - time % MINUTE;
    }

    /** The app's payment date format (Utils.string2Calendar), in the default time zone as the app reads it. */
    private static String date(long time) {
        return new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date(time));
    }
}
