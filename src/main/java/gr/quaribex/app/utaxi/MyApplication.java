/*
 * Acts as a process-wide store for server data. Setters park JSON replies in static fields, and
 * loader methods turn them into static row lists that the detail builders then read by list
 * position. Call order matters: setCarsList and setUserSettings come before loadTaxiIds, which
 * must run before countTrips and loadTaxiItems; loadTaxiItems and setStatsResponse come before
 * loadTaxiDetails or mapTaxiRows; setDrivers and loadDrivers2 come before buildDriverRows or
 * mapDriverRows. The class also pages report periods, reads and writes private text files, picks
 * the server URL from the default preferences and owns a lazily created Volley queue. Loaders
 * catch their exceptions and print them, so a bad reply leaves a list holding only the rows built
 * before the failure.
 */
package gr.quaribex.app.utaxi;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Application object holds the static state, and its one live instance backs preference
 * lookups, resources and the request queue.
 */
public class MyApplication extends Application {

    /**
     * Default tag that addToRequestQueue puts on requests whose tag is null or empty.
     */
    public static final String TAG = MyApplication.class
            .getSimpleName();

    /**
     * Created on first use by getRequestQueue; cancelPendingRequests sets it back to null.
     */
    private RequestQueue requestQueue;

    /**
     * Set only in onCreate, so getInstance returns null before the application is created, and
     * every preference-reading method depends on it.
     */
    private static MyApplication instance;

    /**
     * loadTaxiDetails reads "currency" and "decimals" from this reply, and storeStats writes into
     * it, so storeStats needs it to be non-null.
     */
    public static JSONObject statsResponse;

    public static JSONObject taxiStats;

    /**
     * Source of the "items" array that loadTaxiItems filters by taxi id.
     */
    public static JSONObject carsResponse;

    public static JSONObject userSettings;

    /**
     * Source of the "items" array for both loadTaxiIds and loadCarRows.
     */
    public static JSONObject carsList;

    /**
     * Source of the "items" array that loadDrivers2 turns into ShiftInfo objects.
     */
    public static JSONObject drivers;

    public static JSONObject accountInfo;

    public static JSONObject currencySettings;

    /**
     * Source of the "items" array that countTrips scans.
     */
    public static JSONObject shiftsResponse;

    public static JSONObject reportJson;

    public static JSONObject vehicles;

    public static JSONObject tripHistory;

    public static JSONObject profile;

    public static JSONObject driverList;

    public static JSONObject taxiList;

    /**
     * Set together with reportJson and reportEnd by setReportData.
     */
    public static Date reportStart;

    public static Date reportEnd;

    public static ArrayList<IntPair> timeRanges;

    /**
     * Start of the selected period as a yyyyMMddHHmmss string, written by setPeriod; getDateString
     * sets it to null when a lookup misses.
     */
    public static String startDate;

    /**
     * End of the selected period in the same form; getDateLabel sets it to null when a lookup
     * misses.
     */
    public static String endDate;

    /**
     * The prev and next fields hold the start and end shifted by one period type step, computed
     * separately for start and end.
     */
    public static String prevStartDate;

    public static String prevEndDate;

    public static String nextStartDate;

    public static String nextEndDate;

    /**
     * 0 steps by day, 1 by month and 2 by year in addPeriod and subtractPeriod; any other value
     * leaves dates unchanged.
     */
    public static int periodType;

    /**
     * Raw map from Integer pager position to period start string, filled by setPeriod for five
     * positions.
     */
    public static HashMap dateStrings;

    /**
     * Raw map from Integer pager position to period end string, filled alongside dateStrings.
     */
    public static HashMap dateLabels;

    public static int selectedCount;

    /**
     * Context used for string resources in the loaders; until setAppContext is called those
     * lookups throw, and the enclosing catch ends the loop.
     */
    private static Context appContext;

    /**
     * Taxi ids that countTrips and loadTaxiItems accept; built by loadTaxiIds.
     */
    private static List<String> taxiIds;

    /**
     * Drivers built by loadDrivers2, indexed by position in buildDriverRows.
     */
    private static List<ShiftInfo> drivers2;

    /**
     * Taxis built by loadTaxiItems, indexed by position in loadTaxiDetails.
     */
    private static List<TaxiInfo> taxiItems;

    /**
     * Replaced by a new list on each buildDriverRows call, so a list returned earlier is left as
     * it was.
     */
    private static List<DriverDetailRow> driverRows;

    /**
     * Replaced by a new list on each loadTaxiDetails call, which lets mapTaxiRows keep one
     * distinct list per taxi.
     */
    private static List<TaxiDetailRow> taxiRows;

    /**
     * Built by loadCarRows, with one record per carsList item.
     */
    private static List<TaxiRecord> carRows;


    @Override
    public void onCreate() {
        super.onCreate();
        // Stored after super.onCreate so the static accessors can reach the application for the
        // rest of the process.
        instance = this;

    }

    public static JSONObject getTaxiStats() {
        return taxiStats;
    }

    public static JSONObject getShiftsResponse() {
        return shiftsResponse;
    }

    public static JSONObject getVehicles() { return vehicles; }

    public static JSONObject getReportJson() {
        return reportJson;
    }

    public static JSONObject getTripHistory() { return tripHistory; }

    public static JSONObject getDriverList() { return driverList; }

    public static JSONObject getCarsList() {
        return carsList;
    }

    public static JSONObject getTaxiList() { return taxiList; }

    // Last ReadAllMessages reply (list of the owner's messages).
    private static JSONObject messagesData;

    public static JSONObject getMessagesData() { return messagesData; }

    public static void setMessagesData(JSONObject messagesData) { MyApplication.messagesData = messagesData; }

    public static JSONObject getProfile() { return profile; }

    public static JSONObject getCarsResponse() {
        return carsResponse;
    }

    /**
     * Counts shift items whose taxiID is among the loaded taxi ids. If shiftsResponse or taxiIds
     * is null, the exception is caught and the count so far (0) is returned.
     */
    public static int countTrips() {
        JSONObject jObject = getShiftsResponse();
        JSONArray jItems;
        int counter = 0;
        try {
            jItems = jObject.getJSONArray("items");
            for (int i = 0; i < jItems.length(); i++) {
                boolean flag = false;
                JSONObject shiftItem = jItems.getJSONObject(i);
                for(int id = 0; id < getTaxiIds().size(); id++) {
                    // String.matches compiles the stored id as a pattern and needs the whole
                    // taxiID to match it, not just a part.
                    if(shiftItem.getString("taxiID").matches(getTaxiIds().get(id))) {
                        flag = true;
                        break;
                    }
                }
                // Shifts of other taxis are skipped and never counted.
                if(!flag) continue;
                ShiftObjectListParams item = new ShiftObjectListParams();
                item.index = R.drawable.in_row_icon;
                String s = shiftItem.getString("startDate");
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd - HH:mm");
                // An empty start stays empty; a string that fails to parse as yyyyMMddHHmmss is
                // kept raw, because the ParseException is ignored.
                if(!s.matches("")) {
                    try {
                        Date d = new SimpleDateFormat("yyyyMMddHHmmss").parse(s);
                        s = sdf1.format(d);
                    } catch (ParseException e) {
                    }
                }
                item.label = s;
                s = shiftItem.getString("endDate");
                // The literal "InProgress" is shown as the localized in_progress text, and an
                // empty end leaves the description unset.
                if(s.matches("InProgress") || s.matches("")) {
                    if(s.matches("InProgress")) {
                        s = appContext.getResources().getString(R.string.in_progress);
                        item.description = s;
                    }
                } else {
                    try {
                        Date d = new SimpleDateFormat("yyyyMMddHHmmss").parse(s);
                        s = sdf1.format(d);
                    } catch (ParseException e) {
                    }
                    item.description = s;
                }
                // Every accepted shift is counted, whatever happened to its date text.
                counter++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return counter;
    }

    public static ArrayList<IntPair> getTimeRanges() { return timeRanges; }

    public static List<TaxiRecord> getCarRows() { return carRows; }

    /**
     * Pairs each loaded taxi with its own detail rows. This works because each loadTaxiRows call
     * builds a new list. If taxiItems is null, the result is an empty map.
     */
    public static HashMap<TaxiInfo, List<TaxiDetailRow>> mapTaxiRows() {
        HashMap<TaxiInfo, List<TaxiDetailRow>> map = new HashMap<>();
        try {
            for(int i = 0; i < taxiItems.size(); i++) {
                map.put(taxiItems.get(i), loadTaxiRows(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    public static List<TaxiInfo> getTaxiItems() {
        return taxiItems;
    }

    /**
     * Returns the shared taxiRows field, which the next call replaces, so keep the reference if it
     * is still needed.
     */
    public static List<TaxiDetailRow> loadTaxiRows(int position) {
        loadTaxiDetails(position);
        return taxiRows;
    }

    // Returns the last line of the file, or null if it cannot be read
    public static String readFile(Context context, String filename) {
        // Opens filename plus ".txt" from the app's private files and keeps only the final line
        // read. An existing file with no lines therefore also gives null.
        Log.i("loadFile", filename);
        try {
            FileInputStream fis = context.openFileInput(filename + ".txt");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
            String line, lastline = null;
            while ((line = bufferedReader.readLine()) != null) {
                lastline = line;
            }
            bufferedReader.close();
            return lastline;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("ERROR", "loadFile - " + filename);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ERROR", "loadFile - " + filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the file exists and has at least one line, so a file saved with empty data
     * counts as absent.
     */
    public static boolean fileExists(Context context, String filename) {
        return readFile(context, filename) != null;
    }

    /**
     * Moves a yyyyMMddHHmmss timestamp one period of the given type forward and returns it in the
     * same form. A parse failure is only printed, so the input must already be in that format.
     */
    private static String addPeriod(int type, String period) {
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
        Date date = null;
        try {
            date = sdf.parse(period);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        Date endDate;
        Calendar c;
        switch(type) {
            case 0:
                cal.add(Calendar.DAY_OF_YEAR, 1);
                break;
            case 1:
                // Calendar.add clamps the day to the target month's length, so day 31 moved into a
                // 30-day month becomes day 30.
                cal.add(Calendar.MONTH, 1);
                endDate = cal.getTime();

                c = Calendar.getInstance();
                c.setTime(endDate);
                // At hour 23 the date is moved to the last day of the month
                if(c.get(Calendar.HOUR_OF_DAY) == 23) {
                    // getActualMaximum is read from c, which already holds the shifted date, so
                    // this is the new month's length. For example, an end stamp at hour 23 on day
                    // 30 of a 30-day month moves to day 31 of a following 31-day month rather than
                    // staying on day 30.
                    cal.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
                break;
            case 2:
                // A one-year step keeps the month and day, and Calendar clamps the day when the
                // target month is shorter.
                cal.add(Calendar.YEAR, 1);
                break;
        }
        // Types other than 0, 1 and 2 fall through the switch and return the input unchanged.
        return sdf.format(cal.getTime());
    }

    /**
     * Mirror of addPeriod that moves one period back, with the same month-end rule and the same
     * format precondition.
     */
    private static String subtractPeriod(int type, String period) {
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
        Date date = null;
        try {
            date = sdf.parse(period);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        Date endDate;
        Calendar c;
        switch(type) {
            case 0:
                cal.add(Calendar.DAY_OF_YEAR, -1);
                break;
            case 1:
                cal.add(Calendar.MONTH, -1);
                endDate = cal.getTime();

                c = Calendar.getInstance();
                c.setTime(endDate);
                // At hour 23 the date is moved to the last day of the month
                if(c.get(Calendar.HOUR_OF_DAY) == 23) {
                    // Going back from day 30 of a 30-day month into a 31-day month at hour 23
                    // lands on day 31; without this, the end would stop a day short.
                    cal.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
                break;
            case 2:
                cal.add(Calendar.YEAR, -1);
                break;
        }
        return sdf.format(cal.getTime());
    }

    /**
     * Writes data to filename plus ".txt" in private storage, replacing any earlier content. It
     * returns true only after the writer has closed. readFile returns just the last line, so
     * multi-line data does not read back whole.
     */
    public static boolean saveFile(Context context, String data, String filename) {
        Log.i("saveFile", filename);
        try {
            FileOutputStream fOut = context.openFileOutput(filename + ".txt", Context.MODE_PRIVATE);
            OutputStreamWriter outWriter = new OutputStreamWriter(fOut);
            outWriter.write(data);
            outWriter.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("ERROR", "saveFile - " + filename);
        } catch (IOException e) {
            Log.e("ERROR", "saveFile - " + filename);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized MyApplication getInstance() {
        return instance;
    }

    public static void setAppContext(Context context) { appContext = context; }

    /**
     * Prefers the context given to setAppContext and falls back to the application instance.
     */
    public static Context getAppContext() {
        if (appContext != null) {
            return appContext;
        }
        return instance;
    }

    public static void setUserSettings(JSONObject userSettings) {
        MyApplication.userSettings = userSettings;
    }

    public static void setDrivers(JSONObject drivers) {
        MyApplication.drivers = drivers;
    }

    public static void setAccountInfo(JSONObject accountInfo) { MyApplication.accountInfo = accountInfo; }

    public static JSONObject getUserSettings() {
        return userSettings;
    }

    public static JSONObject getDrivers() {
        return drivers;
    }

    public static JSONObject getAccountInfo() { return accountInfo; }

    /**
     * On a hit, returns the start string stored for that pager position. On a miss, it clears the
     * map, sets startDate to null and drops the map, so every later call returns null until
     * setPeriod runs again.
     */
    public static String getDateString(int position) {
        if (dateStrings != null) {
            // The int position is autoboxed to Integer, which matches the keys that setPeriod
            // stores.
            if (dateStrings.containsKey(position)) {
                return dateStrings.get(position).toString();
            } else {
                dateStrings.clear();
                startDate = null;
            }
            dateStrings = null;
        }
        return null;
    }

    public static void setStatsResponse(JSONObject statsResponse) {
        MyApplication.statsResponse = statsResponse;
    }

    public static int getSelectedCount() { return selectedCount; }

    public static void setCurrencySettings(JSONObject currencySettings) { MyApplication.currencySettings = currencySettings; }

    /**
     * Same lookup for end strings; a miss clears dateLabels, sets endDate to null and drops the
     * map.
     */
    public static String getDateLabel(int position) {
        if (dateLabels != null) {
            if (dateLabels.containsKey(position)) {
                return dateLabels.get(position).toString();
            } else {
                dateLabels.clear();
                endDate = null;
            }
            dateLabels = null;
        }
        return null;
    }

    public static JSONObject getStatsResponse() {
        return statsResponse;
    }

    public static JSONObject getCurrencySettings() {
        return currencySettings;
    }

    public static void setTaxiStats(JSONObject taxiStats) {
        MyApplication.taxiStats = taxiStats;
    }

    /**
     * The preference defaults to true, so an account counts as demo until "demo_account" is stored
     * as false. Needs the application instance.
     */
    public static boolean isDemoAccount() {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance().getBaseContext());
        return sharedPref.getBoolean("demo_account", true);
    }

    public static void setShiftsResponse(JSONObject shiftsResponse) {
        MyApplication.shiftsResponse = shiftsResponse;
    }

    public static List<String> getTaxiIds() { return taxiIds; }

    /**
     * Takes taxiIDs from carsList in list order, stopping at the smaller of the "myCars" setting
     * and the item count. For example, myCars 3 with 5 items keeps the first 3. A missing reply or
     * setting leaves the list empty or partly filled.
     */
    public static void loadTaxiIds() {
        if(taxiIds != null) {
            // Clearing before replacing also empties any list that getTaxiIds handed out earlier.
            taxiIds.clear();
        }
        taxiIds = new ArrayList<String>();
        try {
            JSONObject jObject = getCarsList();
            JSONArray jItems = jObject.getJSONArray("items");
            for(int i = 0; i < getUserSettings().getInt("myCars") && i < jItems.length(); i++) {
                JSONObject driverItem = jItems.getJSONObject(i);
                taxiIds.add(driverItem.getString("taxiID"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setVehicles(JSONObject vehicles) { MyApplication.vehicles = vehicles; }

    public static List<ShiftInfo> getDrivers2() { return drivers2; }

    /**
     * Pairs each loaded driver with its own one-row detail list. This works because
     * buildDriverRows makes a new list for each position. If drivers2 is null, the result is an
     * empty map.
     */
    public static HashMap<ShiftInfo, List<DriverDetailRow>> mapDriverRows() {
        HashMap<ShiftInfo, List<DriverDetailRow>> map = new HashMap<>();
        try {
            for(int i = 0; i < drivers2.size(); i++) {
                map.put(drivers2.get(i), loadDriverRows(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Returns the shared driverRows field, which the next call replaces.
     */
    public static List<DriverDetailRow> loadDriverRows(int position) {
        buildDriverRows(position);
        return driverRows;
    }

    /**
     * Builds one TaxiRecord per carsList item. The Insika_2 preference (default true) decides
     * which labels and extra fields each record gets. A failing item ends the loop, and the
     * records added before it stay.
     */
    public static void loadCarRows() {
        // Clearing first also empties any list that getCarRows handed out earlier.
        if(carRows != null) {
            carRows.clear();
        }
        carRows = new ArrayList<TaxiRecord>();
        try {
            JSONObject jObject = getCarsList();
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(MyApplication.getInstance().getBaseContext());
            boolean isInsika = sharedPref.getBoolean("Insika_2", true);
            JSONArray jItems = jObject.getJSONArray("items");
            for(int i = 0; i < jItems.length(); i++) {
                JSONObject driverItem = jItems.getJSONObject(i);
                TaxiRecord item = new TaxiRecord();
                if(isInsika) {
                    item.setLabel(appContext.getResources().getString(R.string.car_id_3));
                    item.setPhone(appContext.getResources().getString(R.string.taxi_serial));
                    item.setCode(appContext.getResources().getString(R.string.driver_key));
                    item.setSerial(driverItem.getString("serialNo"));
                    item.setShiftId(driverItem.getString("carID"));
                    item.setTaxiId(driverItem.getString("driverKey").matches("") ?
                            appContext.getResources().getString(R.string.unknown):
                            driverItem.getString("driverKey"));
                } else {
                    item.setLabel(appContext.getResources().getString(R.string.car_id_2));
                    item.setCode(appContext.getResources().getString(R.string.taxi_list_exp_driver_id));
                    item.setSerial(driverItem.getString("taxiID"));
                    item.setPhone(appContext.getResources().getString(R.string.taximeter_id_2));
                    item.setShiftId(driverItem.getString("carID"));
                }
                // Runs in both modes after the branch; an empty driverID is replaced by the
                // localized unknown text.
                item.setTaxiId(driverItem.getString("driverID").matches("") ?
                        appContext.getResources().getString(R.string.unknown):
                        driverItem.getString("driverID"));
                // The status string is kept through setDriverId, and the checks below read it back
                // to pick the icon.
                item.setDriverId(driverItem.getString("status"));
                String location = driverItem.getString("myGps");
                // The raw myGps string is handed to the record's parseFix.
                item.parseFix(location);
                // Whole-string matches pick the icon for CLOSED, FREE or HIRED; any other status
                // takes the last branch.
                if(item.getDriverId().matches("CLOSED")) {
                    item.setId(R.drawable.taxi_closed);
                } else if(item.getDriverId().matches("FREE")) {
                    item.setId(R.drawable.taxi_free);
                } else if(item.getDriverId().matches("HIRED")) {
                    item.setId(R.drawable.taxi_hired);
                } else {
                    item.setId(2131230963);
                }
                if(isInsika) {
                    item.setOwner(driverItem.getString("serialNo"));
                    item.setPlate(driverItem.getString("driverKey"));
                }
                carRows.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the report body and its date range in one call so the three fields stay consistent.
     */
    public static void setReportData(JSONObject report, Date start, Date end) {
        MyApplication.reportJson = report;
        MyApplication.reportStart = start;
        MyApplication.reportEnd = end;
    }

    /**
     * Builds one ShiftInfo per driver item. The JSON keys go into setters whose names differ from
     * the keys: firstname goes into endTime, mobile into endDate, dateUsed into currency, and so
     * on. buildDriverRows reads them back through the matching getters, so any remapping must
     * change in both places. A null drivers reply is caught without printing and leaves the list
     * empty.
     */
    public static void loadDrivers2() {
        if(drivers2 != null) {
            drivers2.clear();
        }
        drivers2 = new ArrayList<ShiftInfo>();
        try {
            JSONObject jObject = getDrivers();
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(MyApplication.getInstance().getBaseContext());
            boolean isInsika = sharedPref.getBoolean("Insika_2", true);
            JSONArray jItems = jObject.getJSONArray("items");
            for(int i = 0; i < jItems.length(); i++) {
                JSONObject driverItem = jItems.getJSONObject(i);
                ShiftInfo driver = new ShiftInfo();
                driver.id = R.drawable.driver_id;
                driver.setDriverName(driverItem.getString("driverID"));
                driver.setEmail(appContext.getResources().getString(R.string.taxi_list_exp_driver_id));
                // startTime holds the full name, the first and last name joined by one space.
                driver.setStartTime(driverItem.getString("firstname") + " " + driverItem.getString("lastname"));
                driver.setCode(appContext.getResources().getString(R.string.driver_name));
                driver.setFare(driverItem.getString("state").matches("") ?
                        appContext.getResources().getString(R.string.unknown):
                        driverItem.getString("state"));
                driver.setLabel(appContext.getResources().getString(R.string.taxi_list_exp_state));
                driver.setTripCount(driverItem.getInt("id"));
                driver.setPassengerCount(driverItem.getInt("ownerID"));
                driver.setEndTime(driverItem.getString("firstname"));
                driver.setStartAddress(driverItem.getString("lastname"));
                driver.setEndAddress(driverItem.getString("username"));
                driver.setEndDate(driverItem.getString("mobile"));
                driver.setPlateNumber(driverItem.getString("address"));
                driver.setTaxiId(driverItem.getString("lastCarUsed"));
                driver.setStartDate(driverItem.getString("email"));
                // "decimals" is the only key that may be missing: its exception is caught here,
                // and the driver is still added. A missing required key ends the whole loop.
                try {
                    driver.setStatus(driverItem.getInt("decimals"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                driver.setDistance(driverItem.getInt("utc"));
                driver.setDuration(driverItem.getInt("ownerKey"));

                int ownerCode = driverItem.getInt("ignoreOwnerCode");
                driver.setWaitTime(ownerCode);
                driver.setDescription(driverItem.getString("currency"));
                driver.setNote(driverItem.getString("language"));

                SimpleDateFormat sdf1 = new SimpleDateFormat(FormatUtils.dateTimeSecondsPattern());
                String s1 = driverItem.getString("dateUsed");
                // dateUsed is reformatted with FormatUtils.dateTimeSecondsPattern; an empty or
                // unparsable value leaves currency unset.
                if(s1 != null && !s1.matches("")) {
                    try {
                        Date d1 = new SimpleDateFormat("yyyyMMddHHmmss").parse(s1);
                        driver.setCurrency(sdf1.format(d1));
                    } catch (ParseException e) {
                    }
                }
                // The driver key is stored only when Insika_2 is on, and buildDriverRows shows it
                // only in the same mode.
                if(isInsika) driver.setPhone(driverItem.getString("driverKey"));

                drivers2.add(driver);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setTripHistory(JSONObject tripHistory) {
        MyApplication.tripHistory = tripHistory;
    }

    /**
     * Builds a one-row list for drivers2 at position; the loop runs exactly once. A bad position
     * or a null list is caught and leaves driverRows empty.
     */
    public static void buildDriverRows(int position) {
        driverRows = new ArrayList<DriverDetailRow>();
        ShiftInfo driver1 = new ShiftInfo();
        try {
            driver1 = drivers2.get(position);
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(MyApplication.getInstance().getBaseContext());
            boolean isInsika = sharedPref.getBoolean("Insika_2", true);
            for(int i = position; i < position + 1; i++) {
                DriverDetailRow item = new DriverDetailRow();
                // Each label is padded with a space on each side for display.
                item.label1 = " " + appContext.getResources().getString(R.string.taxi_list_exp_driver_id) + " ";
                item.value1 = driver1.getDriverName();
                item.ownerLabel = " " + appContext.getResources().getString(R.string.driver_list_exp_owner) + " ";
                item.ownerValue = Integer.toString(driver1.getPassengerCount());
                item.label2 = " " + appContext.getResources().getString(R.string.driver_list_exp_firstname) + " ";
                item.value2 = driver1.getEndTime();
                item.label3 = " " + appContext.getResources().getString(R.string.driver_list_exp_lastname) + " ";
                item.value3 = driver1.getStartAddress();
                item.label4 = " " + appContext.getResources().getString(R.string.driver_list_exp_username) + " ";
                item.value4 = driver1.getEndAddress();
                item.label7 = " " + appContext.getResources().getString(R.string.driver_list_exp_mobile) + " ";
                item.value7 = driver1.getEndDate();
                item.label8 = " " + appContext.getResources().getString(R.string.driver_list_exp_email) + " ";
                item.value8 = driver1.getStartDate();
                item.label9 = " " + appContext.getResources().getString(R.string.driver_list_exp_address) + " ";
                // getId here returns the value that loadDrivers2 put into the plate number field
                // from the "address" key.
                item.value9 = driver1.getId();
                item.label5 = " " + appContext.getResources().getString(R.string.driver_list_exp_last_car) + " ";
                item.value5 = driver1.getTaxiId();
                item.label6 = " " + appContext.getResources().getString(R.string.driver_list_exp_date_used) + " ";
                item.value6 = driver1.getCurrency();
                item.editText = " " + appContext.getResources().getString(R.string.driver_list_exp_edit);
                item.editIconRes = 2131230955;
                item.monitorText = " " + appContext.getResources().getString(R.string.driver_list_monitoring);
                item.monitorIconRes = 2131230941;
                item.shiftsText = " " + appContext.getResources().getString(R.string.driver_list_exp_shifts);
                item.shiftsIconRes = R.drawable.in_row_icon;
                if(isInsika) {
                    item.secondaryLabel1 = " " + appContext.getResources().getString(R.string.driver_key);
                    item.secondaryValue1 = driver1.getPhone();
                }
                driverRows.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setDriverList(JSONObject driverList) {
        MyApplication.driverList = driverList;
    }

    /**
     * Builds TaxiInfo objects from carsResponse, keeping only taxiIDs that are in taxiIds. If
     * loadTaxiIds has not run, the loop breaks at once and the list stays empty. Items are added
     * in reply order, and loadTaxiDetails indexes them by that position.
     */
    public static void loadTaxiItems() {
        if(taxiItems != null) {
            taxiItems.clear();
        }

        taxiItems = new ArrayList<TaxiInfo>();
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance().getBaseContext());
        boolean isInsika = sharedPref.getBoolean("Insika_2", true);
        try {
            JSONObject jObject = getCarsResponse();
            JSONArray jItems = jObject.getJSONArray("items");
            for(int i = 0; i < jItems.length(); i++) {
                JSONObject taxiItem = jItems.getJSONObject(i);
                // Checked inside the loop, so an empty items array never touches taxiIds.
                if(getTaxiIds() == null) break;
                boolean flag = false;
                for(int id = 0; id < getTaxiIds().size(); id++) {
                    if(taxiItem.getString("taxiID").matches(getTaxiIds().get(id))) {
                        flag = true;
                        break;
                    }
                }
                if(!flag) continue;
                TaxiInfo taxi = new TaxiInfo();
                taxi.setTaxiNumber(taxiItem.getString("taxiID"));
                taxi.setNote(appContext.getResources().getString(R.string.taximeter_id_2));
                taxi.setDriverName(taxiItem.getString("carID"));
                if(isInsika) {
                    taxi.setLocation(appContext.getResources().getString(R.string.car_id_3));
                    taxi.setShiftName(appContext.getResources().getString(R.string.driver_key));
                    taxi.setZone(taxiItem.getString("driverKey").matches("") ?
                            appContext.getResources().getString(R.string.unknown):
                            taxiItem.getString("driverKey"));
                } else {
                    taxi.setLocation(appContext.getResources().getString(R.string.car_id_2));
                }
                taxi.setVehicleModel(taxiItem.getString("driverID").matches("") ?
                        appContext.getResources().getString(R.string.unknown):
                        taxiItem.getString("driverID"));
                taxi.setAddress(appContext.getResources().getString(R.string.taxi_list_exp_driver_id));
                taxi.setLicensePlate(taxiItem.getString("status"));
                String location = taxiItem.getString("myGps");
                taxi.parsePosition(location);
                // The raw counters go into renamed setters: fare into hours, supplements into
                // distance, totalKm into status, totalOccKm into tripCount and trips into
                // breakCount. loadTaxiDetails reads them back through the matching getters.
                taxi.setHours(taxiItem.getInt("fare"));
                taxi.setDistance(taxiItem.getInt("supplements"));
                taxi.setStatus(taxiItem.getInt("totalKm"));
                taxi.setTripCount(taxiItem.getInt("totalOccKm"));
                taxi.setBreakCount(taxiItem.getInt("trips"));
                // The card and serial fields are filled only in Insika_2 mode, and loadTaxiDetails
                // reads them only in that mode.
                if(isInsika) {
                    taxi.setComment(taxiItem.getString("timCard"));
                    taxi.setLastUpdate(taxiItem.getString("serialNo"));
                }
                taxiItems.add(taxi);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCarsList(JSONObject carsList) {
        MyApplication.carsList = carsList;
    }

    /**
     * Builds the one-row detail list for taxiItems at position. Currency defaults to the euro sign
     * and the money divisor to 1, whenever statsResponse is null or lacks those keys.
     */
    public static void loadTaxiDetails(int position) {
        String label5 = "\u20ac";
        double multiplier = 1;
        try {
            JSONObject jObject = getStatsResponse();
            label5 = jObject.getString("currency");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance().getBaseContext());
        boolean isInsika = sharedPref.getBoolean("Insika_2", true);
        try {
            JSONObject jObject = getStatsResponse();
            int decimals = jObject.getInt("decimals");
            // The divisor is 10 raised to "decimals". For example, decimals 2 gives 100, so a raw
            // fare of 1250 is passed to formatNumber as 12.5. A value of zero or less keeps the
            // divisor at 1.
            if (decimals > 0) {
                for(int i = 0; i < decimals; i++) {
                    multiplier *= 10;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        taxiRows = new ArrayList<TaxiDetailRow>();
        TaxiInfo taxi = new TaxiInfo();
        try {
            taxi = taxiItems.get(position);
            // Runs once for the given position; a bad position leaves taxiRows empty.
            for(int i = position; i < position + 1; i++) {
                TaxiDetailRow item = new TaxiDetailRow();
                item.text3Label = appContext.getResources().getString(R.string.taxi_list_exp_total_fare);
                item.text3Value = FormatUtils.formatNumber((double) taxi.getHours() / multiplier) + " " + label5;
                item.text4Label = appContext.getResources().getString(R.string.taxi_list_exp_total_km);
                // Distance counters are divided by 1000 before formatting, so a raw 15300 becomes
                // 15.3.
                item.text4Value = FormatUtils.formatNumber((double)taxi.getStatus()/1000);
                item.text2Label = appContext.getResources().getString(R.string.taxi_list_exp_last_gps);
                // The show-map text appears only when a position was parsed and marked valid.
                item.text2Value = (taxi.getPosition() == null || !taxi.getPosition().valid) ?
                        appContext.getResources().getString(R.string.taxi_list_exp_no_gps):
                        appContext.getResources().getString(R.string.taxi_show_map);
                item.text5Label = appContext.getResources().getString(R.string.taxi_list_exp_total_occ_km);
                item.text5Value = FormatUtils.formatNumber((double)taxi.getTripCount()/1000);
                item.text6Label = appContext.getResources().getString(R.string.taxi_list_exp_total_trips);
                item.text6Value = Integer.toString(taxi.getBreakCount());
                item.text7Label = appContext.getResources().getString(R.string.taxi_list_exp_total_suppl);
                item.text7Value = FormatUtils.formatNumber((double)taxi.getDistance()/multiplier) + " " + label5;
                if(isInsika) {
                    // In Insika_2 mode the shown id comes from zone (driverKey); otherwise it
                    // comes from vehicleModel (driverID). An empty value becomes the unknown text.
                    item.driverIdLabel = appContext.getResources().getString(R.string.driver_key);
                    item.driverIdValue = taxi.getZone().matches("") ?
                            appContext.getResources().getString(R.string.unknown):
                            taxi.getZone();
                } else {
                    item.driverIdLabel = appContext.getResources().getString(R.string.taxi_list_exp_driver_id);
                    item.driverIdValue = taxi.getVehicleModel().matches("") ?
                            appContext.getResources().getString(R.string.unknown):
                            taxi.getVehicleModel();
                }
                if(!isInsika) {
                    item.taxiIdLabelAlt = appContext.getResources().getString(R.string.taximeter_id_2);
                    item.taxiIdValueAlt = taxi.getTaxiNumber();
                }
                item.taxiIdLabel = isInsika ? appContext.getResources().getString(R.string.car_id_3) :
                        appContext.getResources().getString(R.string.car_id_2);
                item.taxiIdValue = taxi.getDriverName();
                if(isInsika) {
                    item.cardIdLabel = appContext.getResources().getString(R.string.card_id);
                    item.cardIdValue = taxi.getComment();
                    item.taxiSerialLabel = appContext.getResources().getString(R.string.taxiserial_id);
                    item.taxiSerialValue = taxi.getLastUpdate();
                }
                item.title = appContext.getResources().getString(R.string.taxi_list_exp_state);
                // The status kept in licensePlate gives the shown state: CLOSED and HIRED map to
                // their own texts, and any other status shows as free.
                item.state = taxi.licensePlate.matches("CLOSED") ?
                        appContext.getResources().getString(R.string.taxi_state_closed):
                        taxi.licensePlate.matches("HIRED") ?
                                appContext.getResources().getString(R.string.taxi_state_hired) :
                                appContext.getResources().getString(R.string.taxi_state_free);

                item.shiftsText = appContext.getResources().getString(R.string.taxi_list_exp_shifts);
                item.shiftsIconRes = R.drawable.in_row_icon;
                taxiRows.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created once and bound to the application context, so it outlives any single screen.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) also reaches
        // untagged requests.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
            // Setting the field to null makes the next getRequestQueue call create a new queue.
            requestQueue = null;
        }
    }

    public static void setTaxiList(JSONObject taxiList) { MyApplication.taxiList = taxiList; }

    public static void setProfile(JSONObject profile) { MyApplication.profile = profile; }

    public static void setCarsResponse(JSONObject carsResponse) { MyApplication.carsResponse = carsResponse; }

    // Stores the selected period and its previous and next periods around the given position
    public static void setPeriod(Date startPeriod, Date endPeriod, int type, int position) {
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
        periodType = type;
        startDate = sdf.format(startPeriod);
        endDate = sdf.format(endPeriod);

        // Start and end are shifted separately, so each keeps its own time of day, and the
        // month-end rule applies to each one.
        prevStartDate = subtractPeriod(type, sdf.format(startPeriod));
        prevEndDate = subtractPeriod(type, sdf.format(endPeriod));

        nextStartDate = addPeriod(type, sdf.format(startPeriod));
        nextEndDate = addPeriod(type, sdf.format(endPeriod));

        dateStrings = new HashMap();
        dateStrings.put(position, startDate);
        dateStrings.put(position-1, prevStartDate);
        dateStrings.put(position+1, nextStartDate);
        // The pager makes the page after the next one before the period moves to the next page.
        dateStrings.put(position-2, subtractPeriod(type, prevStartDate));
        dateStrings.put(position+2, addPeriod(type, nextStartDate));
        dateLabels = new HashMap();
        dateLabels.put(position, endDate);
        dateLabels.put(position - 1, prevEndDate);
        dateLabels.put(position + 1, nextEndDate);
        dateLabels.put(position - 2, subtractPeriod(type, prevEndDate));
        dateLabels.put(position + 2, addPeriod(type, nextEndDate));

    }


    /**
     * Immutable pair of ints; the no-argument constructor gives (0, 0).
     */
    public static class IntPair {
        private int first, second;
        public IntPair() {
            first = 0;
            second = 0;
        }
        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
        public int getSecond() { return second; }
        public int getFirst() { return first; }
    }

    /**
     * With the defaults (Insika_2 true, URL_SERVER_ID 1) and no "TR"/"TUR" address, this returns
     * the R.string.Quaribex2Url resource plus api.
     */
    public static String buildServerUrl(String api) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance().getBaseContext());
        boolean isInsika = sharedPref.getBoolean("Insika_2", true);
        int serverId = sharedPref.getInt("URL_SERVER_ID", 1);
        String serverUrl = sharedPref.getString("ip_address_server", "");
        // Whole-string matches on "TR" or "TUR", or Insika_2 with server id 3, select the
        // TurkishUrl resource.
        if(serverUrl.matches("TR") || serverUrl.matches("TUR") ||
                (isInsika && serverId == 3)) {
            serverUrl = MyApplication.getInstance().getResources().getString(R.string.TurkishUrl) + api;
            SharedPreferences.Editor editor = sharedPref.edit();
            // Stores Insika_2 true and server id 3 when they were not already set, so later calls
            // reach this branch through the stored preferences as well.
            if(!isInsika || serverId != 3) {
                editor.putBoolean("Insika_2", true);
                editor.putInt("URL_SERVER_ID", 3);
                editor.commit();
                editor.apply();
            }
        } else if(isInsika && serverId == 1) {
            serverUrl = MyApplication.getInstance().getResources().getString(R.string.Quaribex2Url) + api;
        } else {
            // Otherwise the stored ServerUrl is used. api is appended only when that URL contains
            // "/api/smartAPI/", so any other URL is returned as stored, and an unset one comes
            // back empty.
            serverUrl = sharedPref.getString("ServerUrl", "");
            if(serverUrl.contains("/api/smartAPI/")) serverUrl += api;
        }
        return serverUrl;
    }

    public static void setSelectedCount(int count) { selectedCount = count; }

    public static void setTimeRanges(ArrayList<IntPair> timeRanges) { MyApplication.timeRanges = timeRanges; }

    /**
     * Copies the reply's "stat" object into statsResponse and marks it "updated". A reply without
     * "stat" is only printed; a null statsResponse is not caught here.
     */
    public static void storeStats(JSONObject response) {
        JSONObject jObject = new JSONObject();
        try {
            statsResponse.put("stat", response.getJSONObject("stat"));
            statsResponse.put("updated", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks for a selection control: a state change, clearing and a refresh.
     */
    public interface SelectionListener {
        void onSelected(boolean state);
        void onClear();
        void onRefresh();
    }

    public interface DialogListener {
        void onConfirm(boolean state);
        void onCancel();
    }

    public interface ToggleListener {
        void onChanged(boolean state);
        void onReset();
    }

    public interface ScreenListener {
        void onToggle(boolean state);
        void onHide();
        void onShow();
    }

    /**
     * Callbacks around one network request: before sending, on a JSON reply, or on a Volley error.
     */
    public interface RequestListener {
        void onRequestStarted();
        void onSuccess(JSONObject response);
        void onFailure(VolleyError error);
    }

    /**
     * Single-value callbacks for returning an index, a string or a pair of strings.
     */
    public interface IntCallback {
        void onIndex(int value);
    }

    public interface StringCallback {
        void onResult(String value);
    }

    public interface TwoStringCallback {
        void onPair(String first, String second);
    }

}
