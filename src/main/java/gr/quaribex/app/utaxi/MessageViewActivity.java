/*
 * Shows one message thread with a driver, either personal or tied to a call, and lets the user
 * send a reply. onCreate reads the driver id, message type and call sequence from the intent; a
 * ReadMessageTask then fetches the thread through Volley, or from a saved file in legacy mode, and
 * refreshMessages fills the list and, for calls, the map. The reply button starts a
 * SendMessageTask; after a successful send, onToggle requests a fresh read and sets forceUpdate,
 * so Back returns an UPDATE result. Each task shows the progress wheel through onHide, then polls
 * a flag on its background thread until a Volley callback or onShow sets it.
 */
package gr.quaribex.app.utaxi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import gr.quaribex.app.utaxi.MyApplication.RequestListener;
import gr.quaribex.app.utaxi.MyApplication.ScreenListener;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageViewActivity extends AppCompatActivity implements OnMapReadyCallback, OnCameraChangeListener, ScreenListener
{
	/**
	 * Log tag for the Volley response logging and camera logging.
	 */
	public static final String TAG = "c1";
	private TextView addressView;
	private EditText replyEditText;
	private Button replyButton;
	private TextView stateView;
	private ScrollView scrollView;
	private ProgressWheel progressWheel;
	private GoogleMap mapHelper;
	private SupportMapFragment mapFragment;
	private ListView messageList;
	private MessageAdapter messageAdapter;
	Runnable idleRunnable;
	private AsyncTask<Void, Void, Void> sendTask;
	private AsyncTask<Void, Void, Void> readTask;
	/**
	 * Set in onCreate from preferences, with a resource fallback, then replaced on every read by
	 * MyApplication.buildServerUrl("ReadMessage"); static, so it is shared by all instances.
	 */
	private static String serverUrl;
	/**
	 * The app's version code, read in onCreate and sent as "version" in every request.
	 */
	private static int apiVersion;
	private String errorMessage;
	private Geocoder geocoder;
	/**
	 * 0 selects the PERSONAL thread and the layout without a map; getMsgTypeName names any other
	 * value CALL, but map and call-state work runs only for 1.
	 */
	private int msgType = 0;
	/**
	 * From the CALL_SEQ extra; sent with each request and part of the saved-file name.
	 */
	private int callSequence = 0;
	/**
	 * Set true by onHide and cleared by onShow, by the read callbacks and by an interrupt;
	 * ReadMessageTask's background thread sleeps while it stays true.
	 */
	private boolean loading = false;
	/**
	 * Lets fitMapToMarkers register its zoom layout listener only once per activity instance.
	 */
	private boolean firstLayout = true;
	private String driverId = "";
	private String driverName = "";
	/**
	 * Set when onToggle starts a re-read after a sent reply; onBackPressed then finishes with
	 * RESULT_OK and an UPDATE extra. Kept across recreation through the saved state.
	 */
	private boolean forceUpdate = false;
	/**
	 * Last thread response, with the "message" array, "msgType" and "callState"; read by
	 * loadMessages, addDestinationMarkerToMap, buildReplyMessage and the send request, and saved
	 * as a string in onSaveInstanceState.
	 */
	private JSONObject messageJson = null;
	/**
	 * Markers used for the first zoom and for showDriverMarker; addDestinationMarkerToMap replaces
	 * it with a list holding only the destination marker.
	 */
	List<Marker> driverMarkers;
	/**
	 * Destination positions found by addDestinationMarkerToMap; redrawDestinationMarkers adds one
	 * marker per entry.
	 */
	ArrayList<LatLng> destinationLatLngs = new ArrayList<>();
	/**
	 * Most recently added destination marker; redraw removes only this one before adding new
	 * markers.
	 */
	Marker destinationMarker;
	
	/**
	 * Posts the reply, waits on its background thread until a callback sets done, then either
	 * refreshes the thread or shows the error.
	 */
	private class SendMessageTask extends AsyncTask<Void, Void, Void> implements RequestListener
	{
		/**
		 * done ends the wait in doInBackground; showError chooses between the refresh path and the
		 * toast path in onPostExecute.
		 */
		private boolean done;
		private boolean showError;
		private ScreenListener screenListener;
		/**
		 * Points at the task itself; the null checks let the Volley callbacks skip it.
		 */
		private RequestListener requestListener;
		private Context context;
		
		public SendMessageTask(ScreenListener screenListener, Context context)
		{
			this.screenListener = screenListener;
			this.requestListener = this;
			this.context = context;
			this.done = false;
		}
		
		/**
		 * Parameters are added in order, so an exception, such as messageJson being null or
		 * lacking callState, stops filling at that key; it is printed and the request still goes
		 * out with the keys set so far.
		 */
		private void sendRequest() throws UnsupportedEncodingException
		{
			if (requestListener != null)
				requestListener.onRequestStarted();
			Map<String, Object> combinedParams = new HashMap<String, Object>();
			
			try
			{
				combinedParams.put("version", apiVersion);
				combinedParams.put("cmd", "SendMessage");
				combinedParams.put("driverID", driverId);
				combinedParams.put("msgType", getMsgTypeName());
				combinedParams.put("callState", messageJson.getString("callState"));
				combinedParams.put("callSequence", callSequence);
				combinedParams.put("title", "");
				combinedParams.put("message", buildReplyMessage());
				combinedParams.put("session", MyApplication.getStatsResponse().getString("session"));
				combinedParams.put("myId", MyApplication.getStatsResponse().getInt("myId"));
			} catch (JSONException e)
			{
				e.printStackTrace();
			} catch (NullPointerException e)
			{
				e.printStackTrace();
			}
			
			SharedPreferences	prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String url = prefs.getString("ServerUrl", "");
			if (url.matches(""))
				url = getResources().getString(R.string.QuaribexUrl);	
			
			// The request goes to the URL from MyApplication.buildServerUrl, which replaces the
			// preference value read just above.
			url = MyApplication.buildServerUrl("SendMessage");
					
			// Method 1 is POST in Volley's Request.Method; the body is the parameter map as JSON.
			Request<JSONObject> req = new JsonObjectRequest(1, url,
					new JSONObject(combinedParams), new Response.Listener<JSONObject>()
					{
						
						@Override
						public void onResponse(JSONObject response)
						{
							Log.d(TAG, response.toString());
							if (requestListener != null)
								requestListener.onSuccess(response);
						}
					}, new Response.ErrorListener()
					{
						
						@Override
						public void onErrorResponse(VolleyError error)
						{
							if (error == null)
							{
								Log.d(TAG, "voley error = null");
							}
							VolleyLog.d(MyApplication.TAG, "Error: " + error.getMessage());
							if (requestListener != null)
								requestListener.onFailure(error);
						}
					});
			
			// Unlike the read request, this response may be served from Volley's cache.
			req.setShouldCache(true);
			
			// The "json_obj_req" tag is shared with reads, so the cancel in
			// ReadMessageTask.onFailure also drops a send still queued.
			MyApplication.getInstance().addToRequestQueue(req, "json_obj_req");
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			
			try
			{
				// The request only gets queued here; its answer arrives through the Volley
				// callbacks, which set done.
				sendRequest();
				
				// Polls every 10 ms; an interrupt is printed and the loop goes on, ending only on
				// cancel or done.
				while (!isCancelled())
				{
					
					try
					{
						Thread.sleep(10);
						if (done)
							return null;
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
				}
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Only a sent reply triggers a fresh read and hides the reply box; a failed send keeps
			// the reply typed and only hides the wheel.
			if (!showError)
				onToggle(true);
			else
				onShow();
			// No toast when the error text is null or empty, as after a failure whose VolleyError
			// has no message.
			if (showError)
				if (errorMessage != null && !errorMessage.matches(""))
					
					Toast.makeText(MessageViewActivity.this, errorMessage, Toast.LENGTH_LONG)
							.show();
		}
		
		@Override
		public void onSuccess(JSONObject response)
		{
			try
			{
				String cmd = response.getString("cmd");
				int myId = response.getInt("myId");
				
				if (cmd.toLowerCase().matches("error"))
				{
					showError = true;
					done = true;
					try
					{
						errorMessage = response.getString("errorMsg");
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					return;
					
				}
				if (!cmd.matches("SendMessage") || myId != MyApplication.getStatsResponse().getInt("myId"))
				{
					showError = true;
					errorMessage = "Wrong Command or Id"; 
				}
				done = true;
				
			} catch (Exception e)
			{
				e.printStackTrace();
				showError = true;
				done = true;
			}
			
		}
		
		@Override
		public void onFailure(VolleyError error)
		{
			done = true;
			showError = true;
			String msg = error.getMessage();
			errorMessage = msg;
			
		}
		
		@Override
		protected void onCancelled()
		{
			
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute()
		{
			// onHide shows the wheel and sets loading; done is cleared so the wait starts fresh.
			super.onPreExecute();
			done = false;
			screenListener.onHide();
		}
		
		@Override
		public void onRequestStarted()
		{
			this.done = false;
			this.showError = false;
		}
	}
	
	/**
	 * Fetches the thread from the server, or from a saved file in legacy mode, then waits while
	 * loading is true and ends in onShow.
	 */
	private class ReadMessageTask extends AsyncTask<Void, Void, Void> implements RequestListener
	{
		private ScreenListener screenListener;
		private RequestListener requestListener;
		
		public ReadMessageTask(ScreenListener screenListener)
		{
			this.screenListener = screenListener;
			this.requestListener = this;
		}
		
		/**
		 * onRequestStarted is a no-op here; the JSON body carries the session, driver, message
		 * type and call sequence.
		 */
		private void requestMessages()
		{
			if (requestListener != null)
				requestListener.onRequestStarted();
			
			Map<String, Object> combinedParams = new HashMap<String, Object>();
			
			try
			{
				combinedParams.put("version", apiVersion);
				combinedParams.put("session", MyApplication.getStatsResponse().getString("session"));
				combinedParams.put("driverID", driverId);
				combinedParams.put("cmd", "ReadMessage");
				combinedParams.put("msgType", getMsgTypeName());
				combinedParams.put("callSequence", callSequence);
				combinedParams.put("myId", MyApplication.getStatsResponse().getInt("myId"));
				
			} catch (JSONException e)
			{
				e.printStackTrace();
			} catch (NullPointerException e)
			{
				e.printStackTrace();
			}
			
			serverUrl = MyApplication.buildServerUrl("ReadMessage");
			
			Request<JSONObject> req = new JsonObjectRequest(1, serverUrl,
					new JSONObject(combinedParams), new Response.Listener<JSONObject>()
					{
						
						@Override
						public void onResponse(JSONObject response)
						{
							Log.d(TAG, response.toString());
							if (requestListener != null)
								requestListener.onSuccess(response);
						}
					}, new Response.ErrorListener()
					{
						
						@Override
						public void onErrorResponse(VolleyError error)
						{
							if (error == null)
							{
								Log.d(TAG, "voley error = null");
							}
							VolleyLog.d(MyApplication.TAG, "Error: " + error.getMessage());
							if (requestListener != null)
								requestListener.onFailure(error);
						}
					});
			
			// No caching, so each read reaches the server and sees new replies.
			req.setShouldCache(false);
			
			MyApplication.getInstance().addToRequestQueue(req, "json_obj_req");
			
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			// Legacy mode clears loading first, so the wait loop below ends at once. The file name
			// joins driver id, type name and sequence, e.g. "42" + "CALL" + 7 gives "42CALL7", the
			// same name saveFile and fileExists use. The list is refreshed on the UI thread.
			if (DebugFlags.legacyMode)
			{
				loading = false;
				
				try
				{
					String fileName = driverId + getMsgTypeName() + callSequence;
					final String fileContents = MyApplication.readFile(getApplicationContext(), fileName);
					if (fileContents != null)
					{
						try
						{
							messageJson = new JSONObject(fileContents);
							runOnUiThread(new Runnable()
							{
								
								@Override
								public void run()
								{
									refreshMessages();
									
								}
							});
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				
			} 
			else
			{
				requestMessages();
			}
			
			// Ends when onSuccess, onFailure or onShow clears loading; an interrupt also clears
			// it.
			while (loading)
			{
				try
				{
					Thread.sleep(10);
					
				} catch (InterruptedException e)
				{
					e.printStackTrace();
					loading = false;
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// onShow hides the wheel and, for calls, sets up the map.
			screenListener.onShow();
		}
		
		@Override
		public void onSuccess(JSONObject response)
		{
			try
			{
				loading = false;
				
				if (response.getString("cmd").toLowerCase().matches("error"))
				{
					try
					{
						String msg = response.getString("errorMsg");
						runOnUiThread(new Runnable()
						{
							
							@Override
							public void run()
							{
								Toast.makeText(MessageViewActivity.this, msg, Toast.LENGTH_LONG)
										.show();
								
							}
						});
						
					} catch (Exception e1)
					{
						e1.printStackTrace();
					}
					
					return;
					
				}
				
				messageJson = response;
				
				if (MyApplication.isDemoAccount())
					MyApplication.saveFile(getApplicationContext(), response.toString(), driverId
							+ getMsgTypeName() + callSequence);
				
				refreshMessages();	
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
		@Override
		public void onFailure(VolleyError error)
		{
			loading = false;
			MyApplication.getInstance().cancelPendingRequests("json_obj_req");
			
			try
			{
				final String msg = error.getMessage();
				runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						if (msg == null)
							Toast.makeText(MessageViewActivity.this, "Unknown Error", Toast.LENGTH_LONG).show();
						else
							Toast.makeText(MessageViewActivity.this, msg, Toast.LENGTH_LONG).show();
						
					}
				});
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
		@Override
		protected void onCancelled()
		{
			
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			screenListener.onHide();
		}
		
		@Override
		public void onRequestStarted()
		{
			
		}
	}
	
	/**
	 * Adds one StatsEntry per item of messageJson's "message" array; refreshMessages clears the
	 * adapter beforehand. Each payload is Base64 text of ';'-separated fields, themselves Base64.
	 * For CALL threads field 2 is shown as the address, so each later item overwrites the text of
	 * the one before.
	 */
	private void loadMessages()
	{
		try
		{
			JSONArray array = messageJson.getJSONArray("message");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject messageItem = array.getJSONObject(i);

				// Extract Address from message block if message type is a CALL
				if (messageJson.getString("msgType").matches("CALL"))
				{
					try
					{
						String msgString = messageItem.getString("message");

						if (msgString != null)
						{
							try
							{
								byte[] data = Base64.decode(msgString, Base64.DEFAULT);

								String text = new String(data, "UTF-8");
								String[] msgArray = text.split(";");
								if (msgArray != null)
								{
									// Reading fields 2 and 3 needs at least four fields in the
									// payload.
									data = Base64.decode(msgArray[2], Base64.DEFAULT);
									String address = new String(data, "UTF-8");
									if (addressView != null)
										addressView.setText(address);

									data = Base64.decode(msgArray[3], Base64.DEFAULT);
									// Field 3 is decoded but the result is not kept.
									new String(data, "UTF-8");

								}

							} catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
						}

					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
				}

				// Get message date time
				String date = messageItem.getString("datetime");

				// Formats the date
				SimpleDateFormat formatter = new SimpleDateFormat(FormatUtils.dateTimeMinutesFormat());
				try
				{
					if (!date.matches(""))
					{
						// The time is parsed as yyyyMMddHHmmss and its hour shifted by the
						// session's "utc" value, plus one when the device's default time zone is
						// in daylight time at that moment. Example: hour 22 with utc 2 under
						// daylight time gives 25, so the day moves forward and the hour becomes 1.
						Date currentDate = new SimpleDateFormat("yyyyMMddHHmmss").parse(date);
						int offset = MyApplication.getStatsResponse().getInt("utc");

						Calendar cal = Calendar.getInstance();
						if (cal.getTimeZone().inDaylightTime(currentDate))
							offset += 1;
						cal.setTime(currentDate);

						int hours = cal.get(Calendar.HOUR_OF_DAY) + offset;
						// Moves the day of year by one when the shifted hour leaves 0..23; e.g.
						// hour 1 with utc -3 gives -2, which becomes 22 on the day before.
						if (hours > 23 || hours < 0)
						{
							int dayNo = cal.get(Calendar.DAY_OF_YEAR);
							if (hours > 23)
							{
								hours -= 24;
								cal.set(Calendar.DAY_OF_YEAR, dayNo + 1);
							}
							else if (hours < 0)
							{
								cal.set(Calendar.DAY_OF_YEAR, dayNo - 1);
								hours += 24;
							}
						}

						cal.set(Calendar.HOUR_OF_DAY, hours);
						date = formatter.format(cal.getTime());
					}
				}
				catch (ParseException e)
				{
					// Keep the raw date string
				}

				String msgString = messageItem.getString("message");
				try
				{
					byte[] data = Base64.decode(msgString, Base64.DEFAULT);
					String text = new String(data, "UTF-8");
					String from;
					// Driver messages show the sender's name; all others are labelled as the
					// user's own.
					if (messageItem.getString("senderType").matches("DRIVER")) {
						from = messageItem.getString("senderName");
					} else {
						from = getResources().getString(R.string.header_me);
					}
					String[] msgArray = text.split(";");
					if (msgArray != null)
					{
						String message = "";
						// Only payloads with exactly 7 fields give text, taken from the last
						// field; any other count still adds a row with an empty message.
						if (msgArray.length == 7)
						{
							data = Base64.decode(msgArray[msgArray.length - 1], Base64.DEFAULT);
							message = new String(data, "UTF-8");
						}
						// The first argument marks the row as coming from the driver side.
						StatsEntry item = new StatsEntry(messageItem.getString("senderType").matches("DRIVER"), message, date, from
								+ " " + getResources().getString(R.string.header_said) + "\n");
						messageAdapter.add(item);

					}
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}

			}
		} catch (JSONException e)
		{
			e.printStackTrace();

		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Opens the info window of the first marker whose title contains the driver_id string followed
	 * by driverId; does nothing when no markers exist or driverId is empty.
	 */
	private void showDriverMarker()
	{
		if (driverMarkers == null)
			return;
		if (driverId.matches("") == false)
		for (int i = 0; i < driverMarkers.size(); i++)
		{
			if (driverMarkers.get(i).getTitle().contains(MyApplication.getInstance().getString(R.string.driver_id) + driverId))
			{
				driverMarkers.get(i).showInfoWindow();
				break;
			}
		}

	}

	/**
	 * Clears the stored positions; for CALL threads sets the state text and reads fields 4 and 5
	 * of the first item's payload as latitude and longitude. The method returns after that first
	 * item, so later items are not read.
	 */
	private void addDestinationMarkerToMap()
	{

		Log.d(MessageViewActivity.class.getSimpleName(), "addDestinationMarkerToMap");

		if (messageJson == null) {
			Log.d(MessageViewActivity.class.getSimpleName(), "MsgJson is null!");
			return;
		}

		destinationLatLngs.clear();

		try
		{
			JSONArray array = messageJson.getJSONArray("message");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject messageItem = array.getJSONObject(i);
				if (messageJson.getString("msgType").matches("CALL"))
				{
					stateView.setText(messageJson.getString("callState"));
					try
					{
						String msgString = messageItem.getString("message");

						if (msgString != null)
						{
							try
							{
								byte[] data = Base64.decode(msgString, Base64.DEFAULT);
								String text = new String(data, "UTF-8");
								String[] msgArray = text.split(";");
								if (msgArray != null)
								{
									data = Base64.decode(msgArray[4], Base64.DEFAULT);
									double lat = Double.valueOf(new String(data, "UTF-8"));

									data = Base64.decode(msgArray[5], Base64.DEFAULT);
									double lng = Double.valueOf(new String(data, "UTF-8"));

									// A zero in either coordinate adds no marker; e.g. latitude
									// 0.0 with longitude 23.7 is skipped.
									if (lat != 0 && lng != 0)
									{
										destinationMarker = mapHelper.addMarker(new MarkerOptions().position(
												new LatLng(lat, lng)).title(getResources().getString(
												R.string.dest_marker_title)));
										destinationLatLngs.add(destinationMarker.getPosition());
										// The destination becomes the only entry, so the first
										// zoom and showDriverMarker work on it.
										driverMarkers = new ArrayList<Marker>();
										driverMarkers.add(destinationMarker);
									}
									return;
								}
							} catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();

		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Animates over 2000 ms; Math.max keeps the duration at 1 ms or more. Exceptions, such as a
	 * null map, are printed.
	 */
	private void moveCamera( CameraUpdate update, CancelableCallback callback)
	{
		final int duration = 2000;

		try
		{

			int finalDuration = Math.max(duration, 1);
			mapHelper.animateCamera(update, finalDuration, callback);
		} catch (final Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the list from messageJson; for msgType 1 it also refreshes the map and the state
	 * label. Called after a read, after a legacy file load and when state is restored.
	 */
	private void refreshMessages()
	{
		messageAdapter.clear();
		loadMessages();
		if (msgType == 1)
		{
			initMapAndRefresh();
			
			JSONObject msgJson = messageJson;
			try
			{
				// Throws when "message" is missing, which skips the state label update.
				msgJson.getJSONArray("message");
				String msgCode = msgJson.getString("callState");
				stateView.setText(msgCode);				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Removes the last destination marker and adds a new one for each stored position;
	 * destinationMarker ends up pointing at the last one added.
	 */
	private void redrawDestinationMarkers()
	{
		if (destinationLatLngs == null)
			return;
		if (destinationMarker != null)
			destinationMarker.remove();
		for (int i = 0; i < destinationLatLngs.size(); i++)
		{
			destinationMarker = mapHelper.addMarker(new MarkerOptions().position(destinationLatLngs.get(i))
					.title(getResources().getString(R.string.dest_marker_title)));
			
		}
	}
	
	private String getMsgTypeName()
	{
		// 0 gives PERSONAL; every other value gives CALL.
		return msgType == 0 ? "PERSONAL" : "CALL";
	}
	
	private void fitMapToMarkers()
	{
		// Camera moves are then logged through onCameraChange.
		mapHelper.setOnCameraChangeListener(this);
		
		addDestinationMarkerToMap();
		
		if (firstLayout)
		{
			firstLayout = false;
			// Zoom to the first marker once the map view is laid out.
			
			final View mapView = mapFragment.getView();
			// The listener runs on each layout pass until markers exist, then removes itself once
			// the zoom starts, centring on the first marker at zoom 16.
			if (mapView.getViewTreeObserver().isAlive())
			{
				mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout()
					{
						LatLngBounds.Builder bld = new LatLngBounds.Builder();
						if (driverMarkers == null)
							return;

						for (int i = 0; i < driverMarkers.size(); i++)
						{
							bld.include(driverMarkers.get(i).getPosition());
						}
						if (driverMarkers.size() > 0)
						{
							try
							{
								// The built bounds are not used; build would throw with no points,
								// which the size check above rules out.
								bld.build();
								mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								moveCamera(CameraUpdateFactory.newLatLngZoom(driverMarkers.get(0).getPosition(), 16),null);
								
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				});
			}
		}
		
	}
	
	/**
	 * Requests the map when none is held, and onMapReady does the first fit. When a map is already
	 * held, it only redraws the destination markers.
	 */
	private void initMap()
	{
		if (mapHelper == null)
		{
			if (mapFragment != null)
			{
				mapFragment.getMapAsync(this);
				if (mapHelper != null)
				{
					fitMapToMarkers();
					showDriverMarker();
				}
			}
			else
			{
				mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
						R.id.map_2);
				if (mapFragment != null)
				{
					mapFragment.getMapAsync(this);
					if (mapHelper != null)
					{
						fitMapToMarkers();
						showDriverMarker();
					}

				}
			}
			
		}
		
		if (mapHelper != null)
		{
			redrawDestinationMarkers();
		}
		
	}
	
	/**
	 * Like initMap, but with a map already held it also refits, reopens the driver's info window
	 * and redraws, so newly loaded data reaches the map.
	 */
	private void initMapAndRefresh()
	{
		if (mapHelper == null)
		{
			if (mapFragment != null)
			{
				mapFragment.getMapAsync(this);
				if (mapHelper != null)
				{
					fitMapToMarkers();
					showDriverMarker();
				}
			}
			else
			{
				mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
						R.id.map_2);
				if (mapFragment != null)
				{
					mapFragment.getMapAsync(this);
					if (mapHelper != null)
					{
						fitMapToMarkers();
						showDriverMarker();
					}

				}
			}
			
		}
		
		if (mapHelper != null)
		{
			// fitMapToMarkers adds the destination marker; the redraw then removes that marker and
			// adds one back for each stored position.
			fitMapToMarkers();
			showDriverMarker();
			redrawDestinationMarkers();
		}
		
	}
	
	@Override
	public boolean onSupportNavigateUp()
	{
		Intent upIntent = new Intent(this, MainActivity.class);
		if (NavUtils.shouldUpRecreateTask(this, upIntent))
		{
			// This activity is NOT part of this app's task, so create a new
			// task
			// when navigating up, with a synthesized back stack.
			TaskStackBuilder.create(this).addNextIntent(upIntent).startActivities();
			// Finish this activity as well as all activities immediately below
			// it
			// in the current task.
			finish();
		} else
		{
			// Going through onBackPressed delivers the UPDATE result when forceUpdate is set.
			onBackPressed();
		}
		return super.onSupportNavigateUp();
	}
	
	@Override
	public void onMapReady(GoogleMap mapHelper)
	{
		// Every initMap asks for the map; only the first answer sets it up.
		if (this.mapHelper == null) {
			this.mapHelper = mapHelper;
			fitMapToMarkers();
			showDriverMarker();
		}
	}
	
	/**
	 * Clearing loading releases ReadMessageTask's wait loop; also called after a failed send and
	 * when onToggle cannot read.
	 */
	@Override
	public void onShow()
	{
		loading = false;
		if (progressWheel != null)
		{
			progressWheel.setVisibility(View.GONE);
			progressWheel.stopSpinning();
			progressWheel.resetCount();
		}
		
		try
		{
			if (msgType == 1)
			{
				initMap();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * The Runnable runs on the calling thread. A read starts only when online, or in legacy mode
	 * with a saved file, and only then is forceUpdate set; otherwise onShow just hides the wheel.
	 * The reply box is hidden and cleared in both cases.
	 */
	@Override
	public void onToggle(boolean done)
	{
		try
		{
			// Run immediately
			new Runnable()
			{
				
				@Override
				public void run()
				{
					// Request updates only when online, or in legacy mode when a saved copy exists
					if (NetworkUtils.isConnected(getApplicationContext()) ||
							DebugFlags.legacyMode && MyApplication.fileExists(MessageViewActivity.this, driverId + getMsgTypeName() + callSequence))
					{
						readTask = new ReadMessageTask(MessageViewActivity.this).execute();
						forceUpdate = true;
					}
					else
					{
						onShow();
					}
				}
			}.run();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		
		replyEditText.setVisibility(View.GONE);
		replyButton.setVisibility(View.GONE);
		replyEditText.setText("");		
		
	}
	
	@Override
	public void onHide()
	{
		// loading true keeps ReadMessageTask waiting until a callback or onShow clears it.
		loading = true;
		if (progressWheel != null)
		{
			progressWheel.setVisibility(View.VISIBLE);
			progressWheel.resetCount();
			progressWheel.setText(MyApplication.getInstance().getString(R.string.splash_loading));
			progressWheel.startSpinning();
		}
	}
	
	/**
	 * Copies the first item's payload and replaces its last field with the reply. Example: decoded
	 * "a;b;c;d;e;f;old" becomes "a;b;c;d;e;f;" plus the Base64 of the reply, and that whole string
	 * is Base64-encoded again.
	 */
	public String buildReplyMessage() throws UnsupportedEncodingException {
		String msgString = "";
		String msgBuilt = "";
		JSONObject msgJson = messageJson;
		try {
			JSONArray array = msgJson.getJSONArray("message");
			// Only the first item is used (i < 1).
			for (int i = 0; i < array.length() && i < 1; i++) {
				JSONObject msgItem = array.getJSONObject(i);
				msgString = msgItem.getString("message");

				if (msgString != null) {
					try {
						byte[] data = Base64.decode(msgString, Base64.DEFAULT);
						String text = new String(data, "UTF-8");
						// The limit 7 keeps any further ';' inside the last field; with fewer
						// fields the last one present is replaced, e.g. "a;b;c" becomes "a;b;"
						// plus the encoded reply.
						String[] msgArray = text.split(";", 7);
						if (msgArray != null) {
							// The last field carries the reply text
							String message = replyEditText.getText().toString();
							msgArray[msgArray.length - 1] = null;
							msgArray[msgArray.length - 1] = Base64.encodeToString(message.getBytes("UTF-8"),
									Base64.DEFAULT);

							for (int j = 0; j < msgArray.length; j++) {
								if (j != msgArray.length - 1) {
									msgBuilt += msgArray[j] + ";";
								} else {
									msgBuilt += msgArray[j];
								}
							}

						}

					} catch (Exception e1) {

						e1.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Base64.DEFAULT wraps long output with line breaks and ends with a newline.
		return Base64.encodeToString(msgBuilt.getBytes("UTF-8"), Base64.DEFAULT);
	}
	
	@Override
	public void onBackPressed()
	{
		
		// After a sent reply, the caller gets RESULT_OK with UPDATE=true instead of a plain back.
		if (!forceUpdate)
			super.onBackPressed();
		else
		{
			forceUpdate = false;
			Intent intent = getIntent();
			intent.putExtra("UPDATE", true);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// Missing extras keep the defaults: PERSONAL, empty driver id, sequence 0.
			msgType = bundle.getInt("MSG_TYPE", 0);
			driverId = bundle.getString("DRIVER_ID", "");
			driverName = bundle.getString("DRIVER_NAME", "");
			// The title falls back to the driver id when no name is given.
			if (driverName.matches(""))
				driverName = driverId;
			callSequence = bundle.getInt("CALL_SEQ", 0);
		}
		// Only the map layout looks up addressView and stateView, so both stay null for PERSONAL
		// threads.
		if (msgType == 0)
			setContentView(R.layout.activity_view_message_no_map);
		else
		{
			setContentView(R.layout.activity_view_message);
			addressView = (TextView) findViewById(R.id.TextViewAddress);
			stateView = (TextView) findViewById(R.id.textView_Message_State);			
		}
		setTitle(driverName);

		try
		{
			scrollView = (ScrollView) findViewById(R.id.scrollView1);	
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		replyEditText = (EditText) findViewById(R.id.editText1);
		replyButton = (Button) findViewById(R.id.buttonReply);
		progressWheel = (ProgressWheel) findViewById(R.id.progressBar1);
		messageList = (ListView) findViewById(R.id.listView1);
		messageAdapter = new MessageAdapter(getApplicationContext(), R.layout.list_item_discuss);
		messageList.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		messageList.setAdapter(messageAdapter);
		// Scrolls to the last row after each change to the adapter.
		messageAdapter.registerDataSetObserver(new DataSetObserver()
		{
			
			@Override
			public void onChanged()
			{
				super.onChanged();
				messageList.setSelection(messageAdapter.getCount() - 1);
				
			}
		});
		
		// While the list is touched the outer ScrollView may not intercept, so the list scrolls
		// itself; ACTION_UP hands scrolling back. Returning false lets the list handle the event
		// too.
		messageList.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				try
				{
					scrollView.requestDisallowInterceptTouchEvent(true);
					if (event.getActionMasked() == MotionEvent.ACTION_UP)
					{
						scrollView.requestDisallowInterceptTouchEvent(false);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				return false;
			}
			
		});
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Get Configuration Parameters
		apiVersion = AppVersion.getVersionCode(getApplicationContext());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		serverUrl = prefs.getString("ServerUrl", "");
		if (serverUrl.matches(""))
			serverUrl = getResources().getString(R.string.QuaribexUrl);		

		geocoder = new Geocoder(this);
		
		// On a fresh start the read runs only when online or with a legacy file, and forceUpdate
		// stays unset.
		if (savedInstanceState == null)
		{
			try
			{
				// Run immediately
				new Runnable()
				{
					
					@Override
					public void run()
					{
						// Request updates only when online, or in legacy mode when a saved copy exists
						if (NetworkUtils.isConnected(getApplicationContext()) ||
								DebugFlags.legacyMode && MyApplication.fileExists(MessageViewActivity.this, driverId + getMsgTypeName() + callSequence))
						{
							readTask = new ReadMessageTask(MessageViewActivity.this).execute();
						}
						
					}
				}.run();
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
			}

		}
		else
		{
			// On recreation the thread comes from the saved JSON with no network request, and the
			// reply box reopens with its text if it was open.
			try
			{
				JSONObject msgJson = new JSONObject(
						savedInstanceState.getString("myJSONMsg"));
				messageJson = msgJson;
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
			refreshMessages();

			String msg = savedInstanceState.getString("EDIT_MESSAGE");
			if (msg != null)
			{
				replyEditText.setVisibility(View.VISIBLE);
				replyButton.setVisibility(View.VISIBLE);
				replyEditText.setText(msg);
			}
		}
		
		replyButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Each click starts a new send task.
				sendTask = new SendMessageTask(MessageViewActivity.this, getApplicationContext()).execute();
			}
		});
		
		idleRunnable = new Runnable()
		{
			
			@Override
			public void run()
			{
			}
		};
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_view_messages, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// The edit action only reveals the reply box; sending happens on the button.
		if (id == R.id.action_menuEditMessage)
		{
			replyEditText.setVisibility(View.VISIBLE);
			replyButton.setVisibility(View.VISIBLE);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// Restores the flag saved in onSaveInstanceState, so Back still reports UPDATE after
		// recreation.
		forceUpdate = savedInstanceState.getBoolean("FORCE_UPDATE", false);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Map setup is retried on each resume for call threads.
		if (msgType == 1)
		{
			initMap();
		}

	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("FORCE_UPDATE", forceUpdate);
		
		String myJSONMsg = messageJson != null ? messageJson.toString() : null;
		savedInstanceState.putString("myJSONMsg", myJSONMsg);
		
		// Text is saved only while the reply box is visible; null tells onCreate to keep it
		// closed.
		if (replyEditText.getVisibility() == View.VISIBLE)
		{
			savedInstanceState.putString("EDIT_MESSAGE", replyEditText.getText().toString());
		}
		else
		{
			savedInstanceState.putString("EDIT_MESSAGE", null);			
		}
	}
	
	/**
	 * Registered in fitMapToMarkers; only logs the position.
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition)
	{
		Log.d(TAG, cameraPosition.toString());

	}
}
