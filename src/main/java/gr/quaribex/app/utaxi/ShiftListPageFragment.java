/*
 * Shows the fields of one trip record as a two-column list and lets the user open a map of the
 * trip or edit its fare or break data. loadItems reads element getIndex() minus one of the
 * profile's "items" array, turns it into RowData rows whose order the click handler and adapter
 * depend on, and hands them to TripDetailsAdapter. A click on row 1 can call requestTripMap, which
 * either replays a cached reply in legacy mode or posts a TripMap request whose reply comes back
 * through this fragment's own RequestListener methods. A non-empty reply is stored with
 * MyApplication.setTaxiList and LocationPolylineActivity is started. The loading and requestSent
 * flags, along with the static menu, URL and version fields, are shared between the click handler,
 * the request callbacks and the lifecycle methods.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own RequestListener: onCreate stores this in listener, so the TripMap callbacks land
 * in onRequestStarted, onSuccess and onFailure below.
 */
public class ShiftListPageFragment extends Fragment implements MyApplication.RequestListener
{
  public static final String TAG = ShiftListPageFragment.class.getSimpleName();
  /**
   * Page number cached by getIndex from the "index" argument; 0 until the arguments are read.
   */
  private int index;
  TextView emptyView;
  /**
   * Power of ten that turns the server's integer money amounts into display units, set in onCreate
   * from the "decimals" stat; decimals 2 gives 100, so a stored 1250 becomes 12.5.
   */
  private double decimalDivisor;
  private String currency;
  /**
   * Text color for plain rows; first taken from the empty view, then overwritten with the row text
   * color each time the adapter inflates a new row view.
   */
  private int defaultTextColor;
  /**
   * Rows in display order: row 0 is the trip ID and row 1 the trip type, and the click handler and
   * adapter rely on these positions.
   */
  List<RowData> items;
  ListView tripDetailsList;
  /**
   * Static, so every instance shares it; onCreateView sets it from preferences and requestTripMap
   * replaces it with the TripMap URL.
   */
  private static String serverUrl = null;
  /**
   * While true, the click handler starts no map request; cleared in the legacy path, onSuccess and
   * onFailure.
   */
  private boolean loading = false;
  /**
   * Static version code sent as "version" with each TripMap request; set in onCreateView.
   */
  private static int appVersion;
  /**
   * Static so that setRefreshActionButtonState, which is static too, can reach the last menu
   * created by any instance.
   */
  private static Menu refreshMenu;
  private MyApplication.RequestListener listener;
  private ProgressWheel progressWheel;
  /**
   * Guards against duplicate map requests; see the click handler for when it is set and cleared.
   */
  private boolean requestSent = false;
  /**
   * Holds the trip's "startDate" string, not its ID; buildCacheKey appends it to the trip ID.
   */
  private String tripId;


  /**
   * Builds a page for one trip; page is 1-based because loadItems reads element page minus one,
   * and taxiId is sent with requests and used in cache file names.
   */
  public static ShiftListPageFragment newInstance(final int page, final String taxiId) {
    ShiftListPageFragment pageFragment = new ShiftListPageFragment();
    final Bundle bundle = new Bundle();
    bundle.putInt("index", page);
    bundle.putString("taxiID", taxiId);
    pageFragment.setArguments(bundle);
    return pageFragment;
  }


  /**
   * Only removes the refresh item's progress view when refreshing is false; true changes nothing,
   * and nothing happens before any menu has been created.
   */
  public static void setRefreshActionButtonState(final boolean refreshing) {
    Log.d(ChartLogTags.TAG, "setRefreshActionButtonState");
    if (ShiftListPageFragment.refreshMenu != null) {
      final MenuItem refreshItem = ShiftListPageFragment.refreshMenu.findItem(R.id.action_menuRefresh);
      if (refreshItem != null && !refreshing) {
        refreshItem.setActionView(null);
      }
    }
  }

  /**
   * Fetches the trip's track and opens the map with it. In legacy mode it reads the reply that
   * onSuccess saved for demo accounts under getTaxiId() plus buildCacheKey(); otherwise it posts a
   * TripMap request and leaves the outcome to the listener callbacks.
   */
  private void requestTripMap() {
    Log.d(TAG, "volleyTripMapRequest");
    if (DebugFlags.legacyMode) {
      try {
        // If readFile returns null nothing is shown, though loading is still cleared below.
        final String cached = MyApplication.readFile(getActivity(), getTaxiId() + buildCacheKey());

        if (cached != null) {
          final JSONObject cachedJsonResponse = new JSONObject(cached);

          // Same steps as onSuccess: store the reply, stop the progress wheel, then open the map
          // only if its "items" array is non-empty.
          MyApplication.setTaxiList(cachedJsonResponse);
          loading = false;

          progressWheel.setVisibility(View.GONE);
          progressWheel.stopSpinning();
          progressWheel.resetCount();
          setRefreshActionButtonState(false);

          if (MyApplication.getTaxiList().getJSONArray("items").length() > 0) {
            startActivityForResult(new Intent(getActivity(), LocationPolylineActivity.class), 0);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
          }
          else
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_gps_event), Toast.LENGTH_SHORT).show();
        }
      }
      catch (final JSONException je) {
        je.printStackTrace();
      }
      catch (final Exception ex) {
        ex.printStackTrace();
      }
      // Runs whether or not the cache could be read or parsed, so a failed read does not keep
      // later clicks blocked.
      loading = false;
    }
    else {
      // Shows the progress wheel before the parameters are built.
      if (listener != null)
        listener.onRequestStarted();
      final Map<String, Object> params = new HashMap<>();
      try {
        params.put("version", appVersion);
        params.put("cmd", "TripMap");
        // myId and session come from the stats reply; if it lacks them, a JSONException ends the
        // method before any request is queued.
        params.put("myId", MyApplication.getStatsResponse().getInt("myId"));
        params.put("session", MyApplication.getStatsResponse().getString("session"));
        params.put("taxiID", getTaxiId());
        // The trip ID is read back from row 0's subtitle, so loadItems must have run first.
        params.put("tripID", Integer.valueOf(items.get(0).subtitle));
        // tripType is sent as the raw server value, not the translated label shown in row 1.
        final JSONObject tripInfo = MyApplication.getProfile().getJSONArray("items").getJSONObject(getIndex() - 1);
        params.put("tripType", tripInfo.getString("tripType"));

        // Missing dates stay null instead of aborting the request.
        String startDate = null, endDate = null;
        try {
          startDate = tripInfo.getString("startDate");
        }
        catch (final Exception ignored) {
        }
        try {
          endDate = tripInfo.getString("endDate");
        }
        catch (final Exception ignored) {
        }
        try {
          params.put("startDate", startDate);
          params.put("endDate", endDate);
        }
        catch (final Exception ignored) {
        }
      }
      catch (final JSONException je) {
        // A malformed profile or stats reply aborts here, before anything is queued.
        je.printStackTrace();
        return;
      }
      catch (final Exception e) {
        // Any other exception, such as a non-numeric trip ID, is only printed, and the request
        // goes out with the parameters put so far.
        e.printStackTrace();
      }
      // Overwrites the shared serverUrl with the address built for the TripMap command.
      serverUrl = MyApplication.buildServerUrl("TripMap");

      // method 1 is a POST request
      final Request<JSONObject> request = new JsonObjectRequest(1, serverUrl, new JSONObject(params),
        new Response.Listener<JSONObject>()
        {
          @Override
          public void onResponse(final JSONObject response) {
            // Replies, including ones whose cmd is "error", all go to onSuccess, which tells them
            // apart.
            Log.d(TAG, response.toString());
            if (ShiftListPageFragment.this.listener != null)
              ShiftListPageFragment.this.listener.onSuccess(response);
          }
        }, new Response.ErrorListener()
      {
        @Override
        public void onErrorResponse(final VolleyError error) {
          if (error == null)
            Log.d(TAG, "voley error = null");
          VolleyLog.e(TAG, "Error: " + error.getMessage());
          // Transport failures go to onFailure, which clears the flags so row 1 can be clicked
          // again.
          if (ShiftListPageFragment.this.listener != null)
            ShiftListPageFragment.this.listener.onFailure(error);
        }
      });
      // Lets Volley keep this response in its cache.
      request.setShouldCache(true);
      // Queued on the app-wide queue under the tag "json_obj_req".
      MyApplication.getInstance().addToRequestQueue(request, "json_obj_req");
    }
  }

  /**
   * Builds the cache name suffix from row 0's subtitle, the trip ID, and tripId, the start date
   * string; for taxi T, trip 42 and start S the full name used by callers is T42_S. If items is
   * null or empty the trip part becomes "Unknown".
   */
  private String buildCacheKey() {
    String key;
    try {
      key = items.get(0).subtitle + "_" + tripId;
    }
    catch (final Exception ex1) {
      ex1.printStackTrace();
      key = "Unknown_" + tripId;
    }
    return key;
  }

  /**
   * Rebuilds items from this page's profile entry and installs a new adapter. Rows come in this
   * order: trip ID, trip type, then a comments row for a break or an amount and comments pair for
   * a paid-fare trip or custom trip, then start date, start time, end date, end time and the
   * numeric and yes/no fields. A JSONException or NullPointerException stops building where it
   * happens, and the rows added so far are still shown.
   */
  private void loadItems() {
    final JSONObject json = MyApplication.getProfile();
    try {
      // getIndex() is 1-based; with no "index" argument it returns 0, the lookup of element -1
      // throws, and items is left as it was.
      final JSONObject tripInfo = json.getJSONArray("items").getJSONObject(getIndex() - 1);

      items = new ArrayList<>();
      RowData row = new RowData();
      final Resources resources = MyApplication.getAppContext().getResources();
      row.setTitle(resources.getString(R.string.item_trip_id));
      row.setSubtitle(Integer.toString(tripInfo.getInt("tripID")));
      items.add(row);
      row = new RowData();
      row.setTitle(resources.getString(R.string.item_trip_type));
      // matches() must match the whole value, and these literals hold no regex symbols, so each
      // check is an exact compare; "trips" and "Trip" both map to the trip label, and an unknown
      // type is shown as its raw value.
      if (tripInfo.getString("tripType").matches("trips") || tripInfo.getString("tripType").matches("Trip"))
        row.setSubtitle(resources.getString(R.string.type_trip));
      else if (tripInfo.getString("tripType").matches("EmptyTrip"))
        row.setSubtitle(resources.getString(R.string.type_empty));
      else if (tripInfo.getString("tripType").matches("EmptyTripBS"))
        row.setSubtitle(resources.getString(R.string.type_empty_bs));
      else if (tripInfo.getString("tripType").matches("SpecialTrip"))
        row.setSubtitle(resources.getString(R.string.type_special));
      else if (tripInfo.getString("tripType").matches("PowerFail"))
        row.setSubtitle(resources.getString(R.string.type_power_fail));
      else if (tripInfo.getString("tripType").matches("CustomTrip"))
        row.setSubtitle(resources.getString(R.string.type_custom_trip));
      else if (tripInfo.getString("tripType").matches("Break")) {
        // Break rows carry breakApproved as selected, which the click handler and adapter use to
        // allow editing and to color the row.
        row.setSubtitle(resources.getString(R.string.type_break));
        try {
          if (tripInfo.opt("breakApproved") != null)
            try {
              row.setSelected(tripInfo.getInt("breakApproved") != 0);
            }
            catch (final JSONException je) {
              je.printStackTrace();
            }
        }
        catch (final Exception ex1) {
        }
        // For a break the type row is added here, and row then becomes the comments row, which the
        // shared add below appends as row 2.
        items.add(row);

        // a break gets an extra row with its comment
        row = new RowData();
        row.setTitle(resources.getString(R.string.item_payed_fare_comments));
        try {
          if (tripInfo.opt("breakComment") != null)
            try {
              row.setSubtitle(tripInfo.getString("breakComment"));

              // set enable for edit
              if (tripInfo.opt("breakApproved") != null)
                try {
                  row.setSelected(tripInfo.getInt("breakApproved") != 0);
                }
                catch (final JSONException je) {
                  je.printStackTrace();
                }
            }
            catch (final JSONException je) {
              je.printStackTrace();
            }
        }
        catch (final Exception ex1) {
        }
      }
      else if (tripInfo.getString("tripType").matches("BreakAuto"))
        row.setSubtitle(resources.getString(R.string.type_break_auto));
      else if (tripInfo.getString("tripType").matches("TaximeterLock"))
        row.setSubtitle(resources.getString(R.string.type_lock));
      else if (tripInfo.getString("tripType").matches("ShiftStart"))
        row.setSubtitle(resources.getString(R.string.type_shift_start));
      else if (tripInfo.getString("tripType").matches("ShiftEnd"))
        row.setSubtitle(resources.getString(R.string.type_shift_end));
      else if (tripInfo.getString("tripType").matches("ShiftOff"))
        row.setSubtitle(resources.getString(R.string.type_shift_off));
      else
        row.setSubtitle(tripInfo.getString("tripType"));

      // Adds the type row, or for a break the comments row.
      items.add(row);

      // After a break, row is the comments row, so this check sees the comment text rather than
      // the type label.
      if (tripInfo.getInt("payedFare") == 1 && row.subtitle.matches(resources.getString(R.string.type_trip))) {
        row = new RowData();
        // An amount that is not locked (payedFareLocked 0) is selected, which makes it editable
        // and green; locked amounts are shown red.
        row.setSelected(tripInfo.getInt("payedFareLocked") == 0);
        row.setTitle(resources.getString(R.string.item_payed_fare_amount));
        // The subtitle adds the currency for display, while the description keeps only the
        // formatted number, which the edit screen receives as "amount".
        row.setSubtitle(FormatUtils.formatNumber(Double.valueOf(tripInfo.getString("payedFareAmount")) / decimalDivisor) + " " + currency);
        row.setDescription(FormatUtils.formatNumber(Double.valueOf(tripInfo.getString("payedFareAmount")) / decimalDivisor));
        items.add(row);
        row = new RowData();
        row.setSelected(tripInfo.getInt("payedFareLocked") == 0);
        row.setTitle(resources.getString(R.string.item_payed_fare_comments));
        // The comments row must directly follow the amount row, because the click handler reads
        // position plus one for the comments.
        row.setSubtitle(tripInfo.getString("payedFareComments"));

        items.add(row);
      }
      else if (row.subtitle.matches(resources.getString(R.string.type_custom_trip))) {
        row = new RowData();
        row.setSelected(false);
        row.setTitle(resources.getString(R.string.item_payed_fare_amount));
        try {
          row.setSubtitle(FormatUtils.formatNumber(Double.valueOf(Double.valueOf(tripInfo.getString("payedFareAmount")) / decimalDivisor)) + " " + currency);
          row.setDescription(FormatUtils.formatNumber(Double.valueOf(tripInfo.getString("payedFareAmount")) / decimalDivisor));

        }
        catch (final Exception ex) {
          // A missing or non-numeric amount leaves the row without a subtitle, and it is still
          // added.
          ex.printStackTrace();
        }
        items.add(row);
        row = new RowData();
        row.setSelected(false);
        row.setTitle(resources.getString(R.string.item_payed_fare_comments));
        row.setSubtitle(tripInfo.getString("payedFareComments"));

        items.add(row);
      }

      row = new RowData();
      row.setTitle(resources.getString(R.string.item_date_start));
      // tripId takes the start date string, which buildCacheKey uses.
      tripId = tripInfo.getString("startDate");
      // Dates arrive as 14-digit yyyyMMddHHmmss strings; start and end each get a date row in
      // FormatUtils' pattern and a separate HH:mm row.
      final SimpleDateFormat templateIn = new SimpleDateFormat("yyyyMMddHHmmss");
      final SimpleDateFormat templateOut = new SimpleDateFormat(FormatUtils.datePattern());
      String rowSubTitle = tripInfo.getString("startDate");
      // An empty date is shown empty, and a string that fails to parse is shown unchanged.
      if (!rowSubTitle.matches(""))
        try {
          rowSubTitle = templateOut.format(templateIn.parse(rowSubTitle));
        }
        catch (final ParseException pe) {
          pe.printStackTrace();
        }
      row.setSubtitle(rowSubTitle);
      items.add(row);
      row = new RowData();
      row.setTitle(resources.getString(R.string.item_time_start));
      final SimpleDateFormat templateInTime = new SimpleDateFormat("yyyyMMddHHmmss");
      final SimpleDateFormat templateOutTime = new SimpleDateFormat("HH:mm");
      String rowSubTitleTime = tripInfo.getString("startDate");
      if (!rowSubTitleTime.matches(""))
        try {
          rowSubTitleTime = templateOutTime.format(templateInTime.parse(rowSubTitleTime));
        }
        catch (final ParseException pe) {
          pe.printStackTrace();
        }
      row.setSubtitle(rowSubTitleTime);
      items.add(row);
      row = new RowData();
      row.setTitle(resources.getString(R.string.item_date_end));
      rowSubTitle = tripInfo.getString("endDate");
      final SimpleDateFormat templateOutEnd = new SimpleDateFormat(FormatUtils.datePattern());
      if (!rowSubTitle.matches(""))
        try {
          rowSubTitle = templateOutEnd.format(templateIn.parse(rowSubTitle));
        }
        catch (final ParseException pe) {
          pe.printStackTrace();
        }
      row.setSubtitle(rowSubTitle);
      items.add(row);
      row = new RowData();
      row.setTitle(resources.getString(R.string.item_time_end));
      final SimpleDateFormat templateOutTimeEnd = new SimpleDateFormat("HH:mm");
      String rowSubTitleTimeEnd = tripInfo.getString("endDate");
      if (!rowSubTitleTimeEnd.matches(""))
        try {
          rowSubTitleTimeEnd = templateOutTimeEnd.format(templateInTime.parse(rowSubTitleTimeEnd));
        }
        catch (final ParseException pe) {
          pe.printStackTrace();
        }
      row.setSubtitle(rowSubTitleTimeEnd);
      items.add(row);

      row = new RowData();
      row.setTitle(resources.getString(R.string.item_fare));
      // Money fields are divided by decimalDivisor and followed by the currency.
      row.setSubtitle((FormatUtils.formatNumber(tripInfo.getDouble("fare") / decimalDivisor)) + " " + currency);
      items.add(row);
      row = new RowData();
      row.setTitle(resources.getString(R.string.item_total_km));
      // Divided by 1000 before formatting, so 15300 shows as 15.3.
      row.setSubtitle(FormatUtils.formatNumber(tripInfo.getDouble("totalKm") / 1000));
      items.add(row);
      row = new RowData();
      row.setTitle(resources.getString(R.string.item_tip));
      row.setSubtitle((FormatUtils.formatNumber(tripInfo.getDouble("tip") / decimalDivisor)) + " " + currency);
      items.add(row);
      row = new RowData();
      row.setTitle(resources.getString(R.string.item_flat_trip));
      // Booleans are shown as the localized true or false strings.
      row.setSubtitle(tripInfo.getBoolean("flatTrip") == false ? this.getResources().getString(R.string.string_false) : this.getResources().getString(
          R.string.string_true));
      items.add(row);
      row = new RowData();
      row.setTitle(resources.getString(R.string.item_seat_contact));
      row.setSubtitle(tripInfo.getBoolean("seatContact") == false ? this.getResources().getString(R.string.string_false) : this.getResources().getString(
          R.string.string_true));
      items.add(row);
      row = new RowData();
      row.setTitle(resources.getString(R.string.item_customer_id));
      row.setSubtitle(tripInfo.getString("customerId"));
      items.add(row);
      row = new RowData();
      row.setTitle(resources.getString(R.string.item_wait_time_cost));
      row.setSubtitle((FormatUtils.formatNumber(tripInfo.getDouble("waitTimeCost") / decimalDivisor)) + " " + currency);
      items.add(row);
      row = new RowData();
      row.setTitle(resources.getString(R.string.item_distance_charged));
      row.setSubtitle(FormatUtils.formatNumber(tripInfo.getDouble("distanceCharged") / 1000));
      items.add(row);
      row = new RowData();
      row.setTitle(resources.getString(R.string.item_max_speed));
      row.setSubtitle(FormatUtils.formatNumber(tripInfo.getDouble("maxSpeed")));
      items.add(row);
      row = new RowData();
      // waitTimeCharged is in seconds. For 3725: roundUpMin is 62, the hour count is 1, so min is
      // 62 minus 60 = 2 and sec is 3725 minus 62 times 60 = 5; the hour part is not shown.
      final long waitTimeCharged = TimeUnit.SECONDS.convert(tripInfo.getInt("waitTimeCharged"), TimeUnit.SECONDS);
      final long roundUpMin = TimeUnit.MINUTES.convert(waitTimeCharged, TimeUnit.SECONDS);
      final long min = roundUpMin - TimeUnit.HOURS.convert(waitTimeCharged, TimeUnit.SECONDS) * 60;
      final long sec = TimeUnit.SECONDS.convert(waitTimeCharged, TimeUnit.SECONDS) - roundUpMin * 60;
      row.setTitle(resources.getString(R.string.item_wait_time_charged));
      String minSec = String.valueOf(min) + ":" + String.valueOf(sec);
      // Passing "2:5" through the mm:ss format pads it to "02:05"; if parsing fails the unpadded
      // text is kept.
      final SimpleDateFormat sdfMinSec = new SimpleDateFormat("mm:ss");
      try {
        minSec = sdfMinSec.format(new SimpleDateFormat("mm:ss").parse(minSec));
      }
      catch (final ParseException pe) {
        pe.printStackTrace();
        minSec = String.valueOf(min) + ":" + String.valueOf(sec);
      }
      row.setSubtitle(minSec);
      items.add(row);
      row = new RowData();
      row.setTitle(resources.getString(R.string.item_credit));
      row.setSubtitle(tripInfo.getBoolean("credit") == false ? this.getResources().getString(R.string.string_false) : this.getResources().getString(
          R.string.string_true));
      items.add(row);
      row = new RowData();
      row.setTitle(resources.getString(R.string.item_receipt_issued));
      row.setSubtitle(tripInfo.getBoolean("receiptIssued") == false ? this.getResources().getString(R.string.string_false)
                                                                   : this.getResources().getString(R.string.string_true));
      items.add(row);
      row = new RowData();
      row.setTitle(resources.getString(R.string.item_supplements));
      row.setSubtitle((FormatUtils.formatNumber(tripInfo.getDouble("supplements") / decimalDivisor)) + " " + currency);
      items.add(row);
    }
    catch (final JSONException je) {
      // A JSON error ends row building early; the rows added so far stay in items.
      je.printStackTrace();
    }
    catch (final NullPointerException ne) {
      ne.printStackTrace();
    }

    try {
      // A new adapter is made on each call; a failure here, for example with items still null, is
      // only printed.
      final TripDetailsAdapter adapter = new TripDetailsAdapter(getActivity(), items, R.layout.fragment_trip);
      tripDetailsList.setAdapter(adapter);
    }
    catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Re-reads "index" from the arguments on each call and caches it; without arguments it returns
   * the cached value, 0 at first.
   */
  public int getIndex() {
    if (getArguments() != null)
      index = getArguments().getInt("index", 0);
    return index;
  }

  /**
   * Returns the "taxiID" argument, or an empty string when there are no arguments or no such key,
   * so requests and cache names never get null.
   */
  public String getTaxiId() {
    final Bundle bundle = getArguments();
    return bundle != null ? getArguments().getString("taxiID") != null ? getArguments().getString("taxiID") : "" : "";
  }

  /**
   * Builds the rows once the activity exists, then wires clicks: position 1 requests the trip map,
   * a selected fare amount row opens EditFlatTripActivity, and a selected comments row of a break
   * opens EditBreakActivity. Other rows do nothing.
   */
  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    loadItems();
    tripDetailsList.setClickable(true);
    tripDetailsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        try {
          final Runnable r = new Runnable()
          {
            @Override
            public void run() {
              if (position == 1) {
                try {
                  final Runnable doTripMap = new Runnable()
                  {
                    @Override
                    public void run() {
                      // A request is sent when online, or in legacy mode when a cache file with
                      // the same name exists. It is also skipped while loading or once requestSent
                      // is set. requestSent is cleared in onResume and when the request fails, so each
                      // position-1 click sends at most one request until then.
                      if ((NetworkUtils.isConnected(getActivity()) || DebugFlags.legacyMode &&
                                                            MyApplication.fileExists(getActivity(), getTaxiId() + buildCacheKey())) && !loading && !requestSent) {
                        requestTripMap();
                        requestSent = true;
                        Log.d(TAG, "volleyTripMapRequest on Runnable");
                      }
                    }
                  };
                  // The runnables run at once on the click's thread; they only group the steps.
                  doTripMap.run();
                }
                catch (final IllegalStateException ise) {
                  ise.printStackTrace();
                }
              }
              else if (items != null && items.get(position).title.matches(MyApplication.getAppContext().getResources().getString(
                  R.string.item_payed_fare_amount)) && items.get(position).selected) {
                // Reached only for an unlocked fare amount row; its description and the row after
                // it supply the values to edit.
                try {
                  final Runnable editFlatTrip = new Runnable()
                  {
                    @Override
                    public void run() {
                      final JSONObject json = MyApplication.getProfile();
                      try {
                        final JSONObject tripInfo = json.getJSONArray("items").getJSONObject(getIndex() - 1);

                        final Intent intent = new Intent(getActivity(), EditFlatTripActivity.class);
                        // The amount without currency and the next row's comment text are passed,
                        // plus the trip ID, both raw date strings and the taxi ID.
                        intent.putExtra("amount", items.get(position).description.toString());
                        intent.putExtra("comments", items.get(position + 1).subtitle.toString());
                        intent.putExtra("tripId", Integer.toString(tripInfo.getInt("tripID")));
                        intent.putExtra("startDate", tripInfo.getString("startDate"));
                        intent.putExtra("endDate", tripInfo.getString("endDate"));
                        intent.putExtra("taxiId", getTaxiId());

                        // Started from the activity with code 1001, so the result reaches the
                        // activity's onActivityResult, not this fragment's.
                        getActivity().startActivityForResult(intent, 1001);
                      }
                      catch (final JSONException je) {
                        je.printStackTrace();
                      }
                      catch (final Exception ex) {
                        ex.printStackTrace();
                      }
                    }
                  };
                  editFlatTrip.run();
                }
                catch (final Exception ex) {
                  ex.printStackTrace();
                }
              }
              else if (items != null && items.get(position).title.matches(MyApplication.getAppContext().getResources().getString(
                  R.string.item_payed_fare_comments)) && items.get(1).subtitle.matches(MyApplication.getAppContext().getResources().getString(
                  R.string.type_break)) && items.get(position).selected) {
                // Reached only when row 1 shows the break label and this comments row is selected,
                // meaning breakApproved was nonzero.
                try {
                  final Runnable editFlatTrip = new Runnable()
                  {
                    @Override
                    public void run() {
                      final JSONObject json = MyApplication.getProfile();
                      try {
                        final JSONObject tripInfo = json.getJSONArray("items").getJSONObject(getIndex() - 1);

                        final Intent intent = new Intent(getActivity(), EditBreakActivity.class);
                        // These values are read again from the profile entry, not from the rows,
                        // so the raw comment, approval flag and breakTime are passed.
                        intent.putExtra("comments", tripInfo.getString("breakComment"));
                        intent.putExtra("tripId", tripInfo.getString("tripID"));
                        intent.putExtra("startDate", tripInfo.getString("startDate"));
                        intent.putExtra("endDate", tripInfo.getString("endDate"));
                        intent.putExtra("breakApproved", tripInfo.getInt("breakApproved"));
                        intent.putExtra("breakTime", tripInfo.getString("breakTime"));
                        intent.putExtra("taxiId", getTaxiId());

                        // Code 2002 lets the activity's result handler tell a break edit from a
                        // fare edit.
                        getActivity().startActivityForResult(intent, 2002);
                      }
                      catch (final JSONException je) {
                        je.printStackTrace();
                      }
                      catch (final Exception ex) {
                        ex.printStackTrace();
                      }
                    }
                  };
                  editFlatTrip.run();
                }
                catch (final Exception ex) {
                  ex.printStackTrace();
                }
              }
            }
          };
          r.run();
        }
        catch (final IllegalStateException ise) {
          ise.printStackTrace();
        }
      }
    });
  }

  /**
   * Sets the listener, currency and decimalDivisor from the stats reply; if that reply is null or
   * lacks a key, the exception is printed and the earlier value stays.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    listener = this;
    // index is reset only on a fresh start; getIndex reads it back from the arguments in any case.
    if (savedInstanceState == null)
      index = 0;
    // Fixed default symbol kept when the stats reply has no "currency".
    currency = "\u20AC";
    try {
      final JSONObject statsResponse = MyApplication.getStatsResponse();
      currency = statsResponse.getString("currency");
    }
    catch (final JSONException je) {
      je.printStackTrace();
    }
    catch (final NullPointerException ne) {
      ne.printStackTrace();
    }

    try {
      final JSONObject statsResponse = MyApplication.getStatsResponse();
      final int decimals = statsResponse.getInt("decimals");
      // decimals of 0 or less leave the divisor at 1, so amounts are shown as stored; decimals 3
      // gives 1000.
      decimalDivisor = 1.0d;
      if (decimals > 0)
        for (int i = 0; i < decimals; i++)
          decimalDivisor *= 10;
    }
    catch (final JSONException je) {
      je.printStackTrace();
    }
    catch (final NullPointerException ne) {
      ne.printStackTrace();
    }
  }

  /**
   * Keeps the menu in the static field so setRefreshActionButtonState can later remove the
   * spinner, and shows the spinner at once if a load is running.
   */
  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    inflater.inflate(R.menu.menu_refresh, menu);
    ShiftListPageFragment.refreshMenu = menu;

    if (ShiftListPageFragment.refreshMenu != null) {
      final MenuItem refreshItem = ShiftListPageFragment.refreshMenu.findItem(R.id.action_menuRefresh);
      if (refreshItem != null && loading)
        refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Inflates the layout, loads the server URL and version code, and sets up the list and its empty
   * view before onActivityCreated fills it.
   */
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final Resources resources = MyApplication.getAppContext().getResources();
    final View rootView = inflater.inflate(resources.getLayout(R.layout.fragment_trip), container, false);
    appVersion = AppVersion.getVersionCode(getActivity());
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    serverUrl = sharedPreferences.getString("ServerUrl", "");
    // An empty preference falls back to the built-in address from resources.
    if (serverUrl.matches(""))
      serverUrl = getResources().getString(R.string.QuaribexUrl);

    progressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBar1);
    final View emptyScreenView = inflater.inflate(resources.getLayout(R.layout.view_empty_list_details), container, false);
    tripDetailsList = (ListView) rootView.findViewById(R.id.listViewTripDetails);
    // Drops the bitmap of each scrapped row image so recycled views do not hold on to it.
    tripDetailsList.setRecyclerListener(new AbsListView.RecyclerListener()
    {
      @Override
      public void onMovedToScrapHeap(final View view) {
        final ImageView image = (ImageView) view.findViewById(R.id.trip_image);
        if (image != null)
          image.setImageBitmap(null);
      }
    });
    emptyView = (TextView) emptyScreenView.findViewById(R.id.empty_view);
    // Taken before any row view exists; getView later replaces it with the row text color.
    defaultTextColor = emptyView.getTextColors().getDefaultColor();
    ((LinearLayout) rootView.findViewById(R.id.trip_details_layout)).addView(emptyView, 0);
    // The empty view, inserted at the top of the layout just above, is shown by the list whenever
    // its adapter has no rows.
    tripDetailsList.setEmptyView(emptyView);

    // Get arguments
    getIndex();

    return rootView;
  }

  /**
   * The refresh item is consumed without starting anything; home acts as back.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_menuRefresh:
        return true;
      case android.R.id.home:
        getActivity().onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Ends a failed TripMap request: clears both flags so row 1 can be clicked again, hides the
   * wheel, and shows the HTTP status when the error carries one and the fragment is still
   * attached.
   */
  @Override
  public void onFailure(final VolleyError response) {
    loading = false;
    requestSent = false;
    progressWheel.setVisibility(View.GONE);
    progressWheel.stopSpinning();
    progressWheel.resetCount();
    if (response.networkResponse != null && getActivity() != null) Toast.makeText(getActivity(), "Network response Code Error:" + String.valueOf(response.networkResponse.statusCode), Toast.LENGTH_SHORT).show();
  }

  /**
   * Clears requestSent so row 1 can request the map again after the fragment resumes, as it does
   * on return from the map screen.
   */
  @Override
  public void onResume() {
    super.onResume();
    requestSent = false;
  }

  /**
   * Called by requestTripMap before the request is built; shows the wheel with the loading text.
   */
  @Override
  public void onRequestStarted() {
    progressWheel.setVisibility(View.VISIBLE);
    progressWheel.resetCount();
    progressWheel.setText(MyApplication.getAppContext().getResources().getString(R.string.splash_loading));
    progressWheel.startSpinning();
  }

  /**
   * Handles a TripMap reply. A normal reply becomes the shared taxi list, is saved to the cache
   * file for demo accounts so legacy mode can replay it, and then opens the map if its "items"
   * array has entries, or shows the no-GPS message otherwise.
   */
  @Override
  public void onSuccess(final JSONObject response) {
    try {
      // A server reply with cmd "error" only resets the progress UI and requestSent. Nothing is stored or cached.
      if (response.getString("cmd").matches("error")) {
        loading = false;
        requestSent = false;
        progressWheel.setVisibility(View.GONE);
        progressWheel.stopSpinning();
        progressWheel.resetCount();
        setRefreshActionButtonState(false);
        return;
      }
      MyApplication.setTaxiList(response);
      // Saved under the same name that requestTripMap reads in legacy mode.
      if (MyApplication.isDemoAccount())
        MyApplication.saveFile(getActivity(), response.toString(), getTaxiId() + buildCacheKey());

      loading = false;

      progressWheel.setVisibility(View.GONE);
      progressWheel.stopSpinning();
      progressWheel.resetCount();
      setRefreshActionButtonState(false);

      if (MyApplication.getTaxiList().getJSONArray("items").length() > 0) {
        startActivityForResult(new Intent(getActivity(), LocationPolylineActivity.class), 0);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
      }
      else
        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_gps_event), Toast.LENGTH_SHORT).show();
    }
    catch (final JSONException je) {
      je.printStackTrace();
    }
    catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Caches a row's views in its tag; image is set only for the row-1 layout.
   */
  private static class ViewHolder
  {
    ImageView image;
    TextView textType, textData;
  }

  /**
   * Renders the RowData rows; it holds the same list object as the fragment's items field, and
   * getView reads it through both references.
   */
  private class TripDetailsAdapter extends ArrayAdapter<RowData>
  {
    private Context context;
    private List<RowData> items;

    public TripDetailsAdapter(final Context context, final List<RowData> items, final int tripDetailsListViewResourceId) {
      super(context, tripDetailsListViewResourceId, items);
      this.context = context;
      this.items = items;
    }


    /**
     * Two layouts: one with an image for the trip type row and a plain one for the rest.
     */
    @Override
    public int getViewTypeCount() {
      return 2;
    }

    @Override
    public int getItemViewType(final int position) {
      // Position 1 gets type 0, the image layout; every other position gets type 1.
      return position == 1 ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      final int type = getItemViewType(position);
      ViewHolder holder = null;
      if (convertView == null) {
        final LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = vi.inflate(MyApplication.getAppContext().getResources().getLayout(
            type == 0 ? R.layout.list_item_trip_with_image_details : R.layout.list_item_trip_details), parent, false);

        holder = new ViewHolder();
        holder.textType = (TextView) convertView.findViewById(R.id.textViewType);
        holder.textData = (TextView) convertView.findViewById(R.id.textViewData);
        if (type == 0)
          holder.image = (ImageView) convertView.findViewById(R.id.trip_image);
        convertView.setTag(holder);
        // Records the plain text color of a freshly inflated row, used below for default rows.
        defaultTextColor = holder.textType.getTextColors().getDefaultColor();
      }
      else
        holder = (ViewHolder) convertView.getTag();

      try {
        final RowData row = items.get(position);

        // Rows that must reach the list's OnItemClickListener are made non-clickable, since a
        // clickable row view takes the click itself: row 1, an unlocked fare amount row, and any
        // selected row while row 2 is a comments row and row 1 shows the break label. All other
        // rows are made clickable, so item clicks on them are not delivered.
        if (position >= 0)
          if (position == 1 ||
              items.get(position).title.matches(MyApplication.getAppContext().getResources().getString(R.string.item_payed_fare_amount)) &&
              ShiftListPageFragment.this.items.get(position).selected ||
              items.get(2).title.matches(MyApplication.getAppContext().getResources().getString(R.string.item_payed_fare_comments)) &&
              ShiftListPageFragment.this.items.get(1).subtitle.matches(MyApplication.getAppContext().getResources().getString(R.string.type_break)) &&
              ShiftListPageFragment.this.items.get(position).selected)
            convertView.setClickable(false);
          else
            convertView.setClickable(true);

        final Resources resources = context.getResources();
        TextView coloredText;
        int color;
        // Type labels are colored on the data text, green for shift start and end and orange for
        // the other known types; other rows color both texts, green when selected, red for
        // unselected fare amount or comments rows, default otherwise.
        if (row.subtitle.matches(resources.getString(R.string.type_shift_start)) || row.subtitle.matches(resources.getString(R.string.type_shift_end))) {
          coloredText = holder.textData;
          color = resources.getColor(R.color.green_dark);
        }
        else if (row.subtitle.toString().matches(resources.getString(R.string.type_trip)) || row.subtitle.matches(
            resources.getString(R.string.type_empty)) || row.subtitle.matches(resources.getString(R.string.type_empty_bs)) || row.subtitle.matches(
            resources.getString(R.string.type_special)) || row.subtitle.matches(resources.getString(R.string.type_shift_off)) ||
                 row.subtitle.matches(resources.getString(R.string.type_power_fail)) || row.subtitle.matches(resources.getString(R.string.type_lock)) ||
                 row.subtitle.matches(resources.getString(R.string.type_break)) || row.subtitle.matches(resources.getString(R.string.type_break_auto)) ||
                 row.subtitle.matches(resources.getString(R.string.type_custom_trip))) {
          coloredText = holder.textData;
          color = resources.getColor(R.color.orange_dark);
        }
        else if (row.selected) {
          holder.textData.setTextColor(resources.getColor(R.color.green_dark));
          coloredText = holder.textType;
          color = resources.getColor(R.color.green_dark);
        }
        else if (!row.selected &&
                 (row.title.toString().matches(resources.getString(R.string.item_payed_fare_amount)) || row.title.toString().matches(
                     resources.getString(R.string.item_payed_fare_comments)))) {
          holder.textData.setTextColor(resources.getColor(R.color.red));
          coloredText = holder.textType;
          color = resources.getColor(R.color.red);
        }
        else {
          holder.textData.setTextColor(defaultTextColor);
          coloredText = holder.textType;
          color = defaultTextColor;
        }

        coloredText.setTextColor(color);
        // The taxi icon is set only on the image layout, whose holder has an image view.
        if (type == 0)
          holder.image.setImageDrawable(resources.getDrawable(R.drawable.ic_local_taxi_black_24dp));
        holder.textType.setText(row.title);
        holder.textData.setText(row.subtitle);
      }
      catch (final Exception e) {
        // An error in one row is printed and its view is returned as it stands.
        e.printStackTrace();
      }
      return convertView;
    }
  }


}
