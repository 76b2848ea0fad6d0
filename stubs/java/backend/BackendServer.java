/*
 * Stand-in for the fleet backend, which is not part of this project and can't be had here.
 * A small working server on 127.0.0.1 (the JDK's HTTP server): every request is a POST of a JSON
 * object {cmd, version, session, myId, ...}; every answer is a JSON object whose cmd echoes the
 * command, or is "error" with errorMsg. Answers are computed from its own data file
 * (backend/data.json: account, taxis, drivers, shifts with trips and GPS points, messages), with
 * dates laid relative to today; edits are kept in memory.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    private static final String FORMAT = "yyyyMMddHHmmss";

    private final HttpServer server;
    private final JSONObject account;
    private final JSONArray taxis, drivers, shifts, messages;
    private String session;

    /** Starts the server on a free loopback port with the data file shipped beside this class. */
    public static BackendServer start() throws IOException, JSONException {
        try (InputStream in = BackendServer.class.getResourceAsStream("data.json")) {
            return new BackendServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    BackendServer(JSONObject data) throws IOException, JSONException {
        account = data.getJSONObject("account");
        taxis = data.getJSONArray("taxis");
        drivers = data.getJSONArray("drivers");
        shifts = data.getJSONArray("shifts");
        messages = data.getJSONArray("messages");
        layDates();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server address, as the app's ServerUrl setting takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/smartAPI/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored account, taxis and shifts (with their trips), for a test to read or change as the fleet would. */
    public JSONObject account() {
        return account;
    }

    public JSONObject taxi(String taxiID) throws JSONException {
        for (int i = 0; i < taxis.length(); i++) {
            if (taxis.getJSONObject(i).getString("taxiID").equals(taxiID)) return taxis.getJSONObject(i);
        }
        return null;
    }

    public JSONObject shift(long shiftID) throws JSONException {
        for (int i = 0; i < shifts.length(); i++) {
            if (shifts.getJSONObject(i).getLong("shiftID") == shiftID) return shifts.getJSONObject(i);
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer;
        try {
            answer = answer(body.isEmpty() ? new JSONObject() : new JSONObject(body));
        } catch (JSONException e) {
            answer = error("Bad request: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized JSONObject answer(JSONObject request) throws JSONException {
        String cmd = request.optString("cmd");
        if (cmd.equals("Login")) {
            return login(request);
        }
        if (session == null || !session.equals(request.optString("session"))
                || request.optInt("myId", -1) != account.getInt("myId")) {
            return error("Session expired, please sign in again");
        }
        switch (cmd) {
            case "MyInfoUpdate": return reply(cmd).put("stat", stat());
            case "TaxiStatusBrief": return reply(cmd).put("items", taxiItems(false));
            case "TaxiStatusDetailed": return reply(cmd).put("items", taxiItems(true));
            case "TaximeterShifts": return reply(cmd).put("items", shiftItems("taxiID", request.optString("taxiID")));
            case "TaximeterDriverShifts": return reply(cmd).put("items", shiftItems("driverID", request.optString("driverID")));
            case "TaximeterTrips": return trips(request);
            case "TripMap": return tripMap(request);
            case "MyDrivers": return reply(cmd).put("items", drivers);
            case "MyDriverEdit": return editDriver(request);
            case "EditManualBreak": return editTrip(request, "Break");
            case "EditFlatTrip": return editTrip(request, "Trip");
            case "DriverStats": return driverStats(request);
            case "DriverMonitoring": return monitoring(request);
            case "MyIncome": return income(request);
            case "ReadAllMessages": return readAllMessages();
            case "ReadMessage": return readMessage(request);
            case "SendMessage": return sendMessage(request);
            case "UpdateInfo": return updateInfo(request);
            default: return error("Unknown command " + cmd);
        }
    }

    private JSONObject reply(String cmd) throws JSONException {
        return new JSONObject().put("cmd", cmd).put("myId", account.getInt("myId"));
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("cmd", "error").put("errorMsg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- sign-in and profile

    private JSONObject login(JSONObject request) throws JSONException {
        boolean owner = account.getString("username").equals(request.optString("username"))
                && account.getString("password").equals(request.optString("password"));
        boolean demo = account.getString("demoUsername").equals(request.optString("username"))
                && account.getString("demoPassword").equals(request.optString("password"));
        if (!owner && !demo) {
            return error("Wrong user name or password");
        }
        session = UUID.randomUUID().toString();
        JSONObject answer = reply("Login").put("session", session).put("stat", stat());
        for (String key : new String[]{"firstname", "lastname", "email", "phone", "address", "currency",
                "decimals", "utc", "language", "photo", "myCars"}) {
            answer.put(key, account.get(key));
        }
        return answer;
    }

    private JSONObject updateInfo(JSONObject request) throws JSONException {
        String newPassword = request.optString("newPassword");
        if (!newPassword.isEmpty() && !newPassword.equals("{demo}")) {
            if (!account.getString("password").equals(request.optString("oldPassword"))) {
                return error("Wrong password");
            }
            account.put("password", newPassword);
        }
        for (String key : new String[]{"firstname", "lastname", "email", "phone", "address", "currency",
                "language", "photo"}) {
            if (request.has(key)) account.put(key, request.getString(key));
        }
        for (String key : new String[]{"decimals", "utc"}) {
            if (request.has(key)) account.put(key, request.getInt(key));
        }
        return reply("UpdateInfo");
    }

    // ---- taxis, drivers, shifts, trips

    private JSONObject driver(String driverID) throws JSONException {
        for (int i = 0; i < drivers.length(); i++) {
            if (drivers.getJSONObject(i).getString("driverID").equals(driverID)) return drivers.getJSONObject(i);
        }
        return null;
    }

    private JSONArray taxiItems(boolean detailed) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < taxis.length(); i++) {
            JSONObject taxi = taxis.getJSONObject(i);
            JSONObject driver = driver(taxi.getString("driverID"));
            JSONObject gps = new JSONObject().put("valid", taxi.getBoolean("validFix"))
                    .put("utcDate", taxi.getString("fixDate")).put("lat", taxi.getDouble("lat")).put("lon", taxi.getDouble("lon"));
            JSONObject item = new JSONObject().put("taxiID", taxi.getString("taxiID")).put("carID", taxi.getString("carID"))
                    .put("serialNo", taxi.getString("serialNo")).put("status", taxi.getString("status"))
                    .put("driverID", taxi.getString("driverID")).put("driverKey", driver == null ? "" : driver.getString("driverKey"))
                    .put("myGps", gps.toString());
            if (detailed) {
                long[] sums = new long[5];
                JSONObject last = null;
                for (JSONObject shift : shiftsWhere("taxiID", taxi.getString("taxiID"))) last = shift;
                if (last != null) sums = sums(last.getJSONArray("trips"), null, null);
                item.put("fare", sums[0]).put("supplements", sums[1]).put("totalKm", sums[2])
                        .put("totalOccKm", sums[3]).put("trips", sums[4]).put("timCard", taxi.getString("timCard"));
            }
            items.put(item);
        }
        return items;
    }

    private List<JSONObject> shiftsWhere(String key, String value) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < shifts.length(); i++) {
            if (shifts.getJSONObject(i).getString(key).equals(value)) found.add(shifts.getJSONObject(i));
        }
        return found;
    }

    /** fare, supplements, km, occupied km and paid trips of the trips that start inside [from, to]. */
    private static long[] sums(JSONArray trips, Date from, Date to) throws JSONException {
        long[] sums = new long[5];
        for (int i = 0; i < trips.length(); i++) {
            JSONObject trip = trips.getJSONObject(i);
            Date start = parse(trip.getString("startDate"));
            if ((from != null && start.before(from)) || (to != null && start.after(to))) continue;
            sums[0] += trip.optLong("fare");
            sums[1] += trip.optLong("supplements");
            sums[2] += trip.optLong("totalKm");
            sums[3] += trip.optLong("occKm");
            if (isPaidTrip(trip)) sums[4]++;
        }
        return sums;
    }

    private static boolean isPaidTrip(JSONObject trip) {
        String type = trip.optString("tripType");
        return type.equals("Trip") || type.equals("CustomTrip");
    }

    private JSONArray shiftItems(String key, String value) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject shift : shiftsWhere(key, value)) {
            long[] sums = sums(shift.getJSONArray("trips"), null, null);
            items.put(new JSONObject().put("taxiID", shift.getString("taxiID")).put("shiftID", shift.getLong("shiftID"))
                    .put("driverID", shift.getString("driverID")).put("startDate", shift.getString("startDate"))
                    .put("endDate", shift.getString("endDate")).put("totalFare", sums[0]).put("totalSupplements", sums[1])
                    .put("totalDistance", sums[2]).put("totalOccKm", sums[3]).put("totalTrips", sums[4])
                    .put("freeKmBetweenShifts", shift.optLong("freeKmBetweenShifts")));
        }
        return items;
    }

    private JSONObject shift(JSONObject request) throws JSONException {
        for (JSONObject shift : shiftsWhere("taxiID", request.optString("taxiID"))) {
            if (shift.getLong("shiftID") == request.optLong("shiftID")) return shift;
        }
        return null;
    }

    private JSONObject trips(JSONObject request) throws JSONException {
        JSONObject shift = shift(request);
        if (shift == null) return error("No such shift");
        JSONArray trips = shift.getJSONArray("trips");
        long specialKm = 0, waitCost = 0, distanceCost = 0, initialFees = 0;
        for (int i = 0; i < trips.length(); i++) {
            JSONObject trip = trips.getJSONObject(i);
            if (trip.getString("tripType").equals("SpecialTrip")) specialKm += trip.optLong("totalKm");
            waitCost += trip.optLong("waitTimeCost");
            distanceCost += trip.optLong("distanceCharged");
            initialFees += trip.optLong("initialFee");
        }
        JSONObject taxi = null;
        for (int i = 0; i < taxis.length(); i++) {
            if (taxis.getJSONObject(i).getString("taxiID").equals(shift.getString("taxiID"))) taxi = taxis.getJSONObject(i);
        }
        return reply("TaximeterTrips").put("driverId", shift.getString("driverID"))
                .put("taxiSerial", taxi == null ? "" : taxi.getString("serialNo")).put("totalSpecialTripsKm", specialKm)
                .put("totalWaitTimeCost", waitCost).put("totalDistanceCost", distanceCost).put("totalInitialFees", initialFees)
                .put("items", trips);
    }

    private JSONObject findTrip(String taxiID, String startDate) throws JSONException {
        for (JSONObject shift : shiftsWhere("taxiID", taxiID)) {
            JSONArray trips = shift.getJSONArray("trips");
            for (int i = 0; i < trips.length(); i++) {
                if (trips.getJSONObject(i).getString("startDate").equals(startDate)) return trips.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject tripMap(JSONObject request) throws JSONException {
        JSONObject trip = findTrip(request.optString("taxiID"), request.optString("startDate"));
        if (trip == null) return error("No such trip");
        JSONArray items = new JSONArray();
        JSONArray route = trip.optJSONArray("route");
        for (int i = 0; route != null && i < route.length(); i++) {
            items.put(new JSONObject().put("lat", route.getJSONArray(i).getDouble(0)).put("lon", route.getJSONArray(i).getDouble(1)));
        }
        return reply("TripMap").put("items", items);
    }

    private JSONObject editTrip(JSONObject request, String kind) throws JSONException {
        JSONObject trip = findTrip(request.optString("taxiID"), request.optString("startDate"));
        if (trip == null) return error("No such trip");
        if (kind.equals("Break")) {
            trip.put("breakComment", request.optString("breakComment"));
            trip.put("breakApproved", request.optInt("breakApproved"));
            return reply("EditManualBreak");
        }
        if (trip.optInt("payedFareLocked") == 1) return error("The payment is locked");
        // The app sends the amount as decimal text in the currency ("24.50"); trips keep it in cents, as they are shown.
        double amount;
        try {
            amount = Double.parseDouble(request.optString("payedFareAmount"));
        } catch (NumberFormatException e) {
            return error("Wrong amount");
        }
        trip.put("payedFareAmount", String.valueOf(Math.round(amount * Math.pow(10, account.getInt("decimals")))));
        trip.put("payedFareComments", request.optString("payedFareComments"));
        return reply("EditFlatTrip");
    }

    private JSONObject editDriver(JSONObject request) throws JSONException {
        JSONObject driver = driver(request.optString("driverID"));
        if (driver == null) return error("No such driver");
        for (String key : new String[]{"firstname", "lastname", "username", "email", "mobile", "address", "currency", "language"}) {
            if (request.has(key)) driver.put(key, request.getString(key));
        }
        for (String key : new String[]{"decimals", "utc", "ownerKey", "ignoreOwnerCode"}) {
            if (request.has(key)) driver.put(key, request.getInt(key));
        }
        return reply("MyDriverEdit");
    }

    // ---- statistics, monitoring, incomes

    private JSONObject driverStats(JSONObject request) throws JSONException {
        Date from = parse(request.getString("startDate")), to = parse(request.getString("endDate"));
        JSONArray items = new JSONArray();
        for (int d = 0; d < drivers.length(); d++) {
            String driverID = drivers.getJSONObject(d).getString("driverID");
            long fare = 0, totalKm = 0, occKm = 0, freeKm = 0, seconds = 0;
            boolean any = false;
            for (JSONObject shift : shiftsWhere("driverID", driverID)) {
                JSONArray trips = shift.getJSONArray("trips");
                for (int i = 0; i < trips.length(); i++) {
                    JSONObject trip = trips.getJSONObject(i);
                    Date start = parse(trip.getString("startDate"));
                    if (start.before(from) || start.after(to)) continue;
                    any = true;
                    fare += trip.optLong("fare");
                    totalKm += trip.optLong("totalKm");
                    occKm += trip.optLong("occKm");
                    freeKm += trip.optLong("totalKm") - trip.optLong("occKm");
                    seconds += (parse(trip.getString("endDate")).getTime() - start.getTime()) / 1000;
                }
            }
            if (any) {
                items.put(new JSONObject().put("driverID", driverID).put("fare", fare).put("totalKm", totalKm)
                        .put("occKm", occKm).put("freeKm", freeKm).put("duration", seconds));
            }
        }
        return reply("DriverStats").put("items", items);
    }

    private JSONObject monitoring(JSONObject request) throws JSONException {
        Date from = parse(request.getString("startDate")), to = parse(request.getString("endDate"));
        String who = request.optString("driverID");
        JSONArray items = new JSONArray();
        for (int s = 0; s < shifts.length(); s++) {
            JSONObject shift = shifts.getJSONObject(s);
            JSONObject driver = driver(shift.getString("driverID"));
            if (!who.equals(shift.getString("driverID")) && (driver == null || !who.equals(driver.getString("driverKey")))) continue;
            Date start = parse(shift.getString("startDate")), end = parse(shift.getString("endDate"));
            if (end.before(from) || start.after(to)) continue;
            // A shift's start entry has an empty endDate: the app takes it from the shift's end entry.
            items.put(new JSONObject().put("eventType", "shifts").put("ShiftStart", true)
                    .put("startDate", shift.getString("startDate")).put("endDate", ""));
            JSONArray trips = shift.getJSONArray("trips");
            for (int i = 0; i < trips.length(); i++) {
                JSONObject trip = trips.getJSONObject(i);
                items.put(new JSONObject().put("eventType", trip.getString("tripType"))
                        .put("startDate", trip.getString("startDate")).put("endDate", trip.getString("endDate")));
            }
            items.put(new JSONObject().put("eventType", "shifts").put("ShiftStart", false)
                    .put("startDate", shift.getString("endDate")).put("endDate", shift.getString("endDate")));
        }
        return reply("DriverMonitoring").put("items", items);
    }

    /** groupBy 0: the hours of a day, 2: the months of a year, otherwise the days of the range. */
    private JSONObject income(JSONObject request) throws JSONException {
        Date from = parse(request.getString("fromDate")), to = parse(request.getString("ToDate"));
        int groupBy = request.optInt("groupBy");
        int field = groupBy == 0 ? Calendar.HOUR_OF_DAY : groupBy == 2 ? Calendar.MONTH : Calendar.DAY_OF_YEAR;
        int slots = groupBy == 0 ? 24 : groupBy == 2 ? 12 : (int) ((to.getTime() - from.getTime()) / 86400000L) + 1;
        long[] fare = new long[slots], km = new long[slots];
        Calendar first = Calendar.getInstance();
        first.setTime(from);
        for (int s = 0; s < shifts.length(); s++) {
            JSONArray trips = shifts.getJSONObject(s).getJSONArray("trips");
            for (int i = 0; i < trips.length(); i++) {
                JSONObject trip = trips.getJSONObject(i);
                Date start = parse(trip.getString("startDate"));
                if (start.before(from) || start.after(to)) continue;
                Calendar at = Calendar.getInstance();
                at.setTime(start);
                int slot = field == Calendar.DAY_OF_YEAR
                        ? (int) ((at.getTimeInMillis() - first.getTimeInMillis()) / 86400000L) : at.get(field);
                if (slot < 0 || slot >= slots) continue;
                fare[slot] += trip.optLong("fare");
                km[slot] += trip.optLong("totalKm");
            }
        }
        JSONArray fares = new JSONArray(), kms = new JSONArray();
        for (int i = 0; i < slots; i++) {
            fares.put(fare[i]);
            kms.put(km[i]);
        }
        return reply("MyIncome").put("fare", fares).put("totalKm", kms);
    }

    /** The overview figures: taxis per state, incomes of today, this month and this year, best drivers. */
    private JSONObject stat() throws JSONException {
        JSONObject stat = new JSONObject();
        int hired = 0, free = 0, closed = 0;
        for (int i = 0; i < taxis.length(); i++) {
            String status = taxis.getJSONObject(i).getString("status");
            if (status.equals("HIRED")) hired++;
            else if (status.equals("FREE")) free++;
            else closed++;
        }
        stat.put("hired", hired).put("forHire", free).put("closed", closed);
        String[] periods = {"day", "month", "year"};
        int[] fields = {Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR};
        for (int p = 0; p < periods.length; p++) {
            long[] total = new long[5];
            for (int s = 0; s < shifts.length(); s++) {
                long[] sums = sums(shifts.getJSONObject(s).getJSONArray("trips"), startOf(fields[p]), null);
                for (int k = 0; k < 5; k++) total[k] += sums[k];
            }
            stat.put(periods[p] + "Income", total[0]).put(periods[p] + "Km", total[2]).put(periods[p] + "Trips", total[4]);
        }
        String[] names = {"Week", "Month", "Year"};
        int[] bestFields = {Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};
        for (int p = 0; p < names.length; p++) {
            JSONObject best = null;
            long[] bestSums = new long[5];
            for (int d = 0; d < drivers.length(); d++) {
                long[] total = new long[5];
                for (JSONObject shift : shiftsWhere("driverID", drivers.getJSONObject(d).getString("driverID"))) {
                    long[] sums = sums(shift.getJSONArray("trips"), startOf(bestFields[p]), null);
                    for (int k = 0; k < 5; k++) total[k] += sums[k];
                }
                if (best == null || total[0] > bestSums[0]) {
                    best = drivers.getJSONObject(d);
                    bestSums = total;
                }
            }
            String prefix = "bestDriver" + names[p];
            stat.put(prefix + "Name", best.getString("firstname") + " " + best.getString("lastname"))
                    .put(prefix + "Id", best.getString("driverID")).put(prefix + "Income", bestSums[0])
                    .put(prefix + "TotKm", bestSums[2]).put(prefix + "Trips", bestSums[4]).put(prefix + "Photo", best.optString("photo"));
        }
        return stat;
    }

    private static Date startOf(int field) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (field == Calendar.WEEK_OF_YEAR) c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        if (field == Calendar.MONTH || field == Calendar.YEAR) c.set(Calendar.DAY_OF_MONTH, 1);
        if (field == Calendar.YEAR) c.set(Calendar.MONTH, Calendar.JANUARY);
        return c.getTime();
    }

    // ---- messages: the text travels as the protocol's Base64 fields, kept as the app sends them

    private JSONObject conversation(String driverID, String msgType, int callSequence) throws JSONException {
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (m.getString("driverID").equals(driverID) && m.getString("msgType").equals(msgType)
                    && m.getInt("callSequence") == callSequence) return m;
        }
        return null;
    }

    private JSONObject readAllMessages() throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            JSONArray lines = m.getJSONArray("message");
            JSONObject driver = driver(m.getString("driverID"));
            items.put(new JSONObject().put("datetime", lines.getJSONObject(lines.length() - 1).getString("datetime"))
                    .put("read", m.getBoolean("read")).put("title", m.getString("title")).put("callSequence", m.getInt("callSequence"))
                    .put("msgType", m.getString("msgType")).put("callState", m.getString("callState"))
                    .put("driverName", driver == null ? "" : driver.getString("firstname") + " " + driver.getString("lastname"))
                    .put("driverID", m.getString("driverID")));
        }
        return reply("ReadAllMessages").put("items", items);
    }

    private JSONObject readMessage(JSONObject request) throws JSONException {
        JSONObject m = conversation(request.optString("driverID"), request.optString("msgType"), request.optInt("callSequence"));
        if (m == null) return error("No such message");
        m.put("read", true);
        return reply("ReadMessage").put("msgType", m.getString("msgType")).put("callState", m.getString("callState"))
                .put("message", m.getJSONArray("message"));
    }

    private JSONObject sendMessage(JSONObject request) throws JSONException {
        String driverID = request.optString("driverID"), msgType = request.optString("msgType");
        if (driver(driverID) == null) return error("No such driver");
        JSONObject m = conversation(driverID, msgType, request.optInt("callSequence"));
        if (m == null) {
            int sequence = 0;
            for (int i = 0; i < messages.length(); i++) sequence = Math.max(sequence, messages.getJSONObject(i).getInt("callSequence"));
            m = new JSONObject().put("driverID", driverID).put("msgType", msgType).put("callSequence", sequence + 1)
                    .put("title", request.optString("title")).put("read", true).put("message", new JSONArray());
            messages.put(m);
        }
        m.put("callState", request.optString("callState", m.optString("callState")));
        m.getJSONArray("message").put(new JSONObject().put("message", request.optString("message"))
                .put("datetime", new SimpleDateFormat(FORMAT).format(new Date())).put("senderType", "OWNER")
                .put("senderName", account.getString("firstname") + " " + account.getString("lastname")));
        return reply("SendMessage");
    }

    // ---- data file: days and times relative to today

    /** Turns each "day" (days before today) with "start"/"end" (HH:mm) into startDate/endDate. */
    private void layDates() throws JSONException {
        for (int i = 0; i < taxis.length(); i++) {
            taxis.getJSONObject(i).put("fixDate", date(0, "00:00", taxis.getJSONObject(i).getInt("fixMinutesAgo")));
        }
        for (int s = 0; s < shifts.length(); s++) {
            JSONObject shift = shifts.getJSONObject(s);
            int day = shift.getInt("day");
            shift.put("startDate", date(day, shift.getString("start"), 0)).put("endDate", date(day, shift.getString("end"), 0));
            JSONArray trips = shift.getJSONArray("trips");
            for (int i = 0; i < trips.length(); i++) {
                JSONObject trip = trips.getJSONObject(i);
                trip.put("startDate", date(day, trip.getString("start"), 0)).put("endDate", date(day, trip.getString("end"), 0));
            }
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            JSONArray lines = m.getJSONArray("lines");
            JSONArray message = new JSONArray();
            for (int k = 0; k < lines.length(); k++) {
                JSONObject line = lines.getJSONObject(k);
                message.put(new JSONObject().put("message", encode(m.optString("address"), m.optString("lat", "0"), m.optString("lon", "0"), line.getString("text")))
                        .put("datetime", date(0, "00:00", line.getInt("minutesAgo")))
                        .put("senderType", line.getString("senderType")).put("senderName", line.getString("senderName")));
            }
            m.put("message", message);
        }
    }

    /** The protocol's message field: Base64 of ";"-joined Base64 fields, address third, GPS text, latitude and longitude, and text seventh. */
    private static String encode(String address, String lat, String lon, String text) {
        String[] fields = {"", "", address, lat + "," + lon, lat, lon, text};
        StringBuilder joined = new StringBuilder();
        for (String field : fields) {
            joined.append(Base64.getEncoder().encodeToString(field.getBytes(StandardCharsets.UTF_8))).append(';');
        }
        return Base64.getEncoder().encodeToString(joined.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A date daysAgo days before today at time HH:mm, or minutesAgo minutes before now when time is 00:00. */
    private static String date(int daysAgo, String time, int minutesAgo) {
        Calendar c = Calendar.getInstance();
        if (minutesAgo > 0) {
            c.add(Calendar.MINUTE, -minutesAgo);
        } else {
            c.add(Calendar.DAY_OF_YEAR, -daysAgo);
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
            c.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5)));
            c.set(Calendar.SECOND, 0);
        }
        return new SimpleDateFormat(FORMAT).format(c.getTime());
    }

    private static Date parse(String date) throws JSONException {
        try {
            return new SimpleDateFormat(FORMAT).parse(date);
        } catch (ParseException e) {
            throw new JSONException("Bad date " + date);
        }
    }
}
