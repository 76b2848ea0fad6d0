/*
 * Lets a user edit the paid fare amount and the comment of a flat trip and send them to the
 * server. onCreate fills the two inputs from the intent extras and keeps the trip id, dates and
 * taxi id for the request. The upload click stores the whitespace-free amount and the trimmed
 * comment, sets RESULT_OK and runs FlatTripEditTask. That task shows a progress dialog, posts an
 * EditFlatTrip request, waits for a Volley callback and finishes the activity through onShow. Its
 * error paths replace the result with RESULT_CANCELED.
 */
package gr.quaribex.app.utaxi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditFlatTripActivity extends AppCompatActivity implements MyApplication.ScreenListener {

	public static final String TAG = EditFlatTripActivity.class.getSimpleName();

	/**
	 * Must be a decimal integer string, because sendRequest parses it with Integer.parseInt.
	 */
	private String tripId;
	private String taxiId;
	private Button cancelButton;
	private Button uploadButton;
	private String amount;
	private String comments;
	private String startDate;
	private String endDate;
	private int amountScale;

	private ProgressDialog progressDialog = null;
    private String errorMessage;

    @Override
    public boolean onSupportNavigateUp() {
        Intent upIntent = new Intent(this, MainActivity.class);
        // Only the in-task branch sets a result; 0 is RESULT_CANCELED.
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            // This activity is NOT part of this app's task, so create a new task
            // when navigating up, with a synthesized back stack.
            TaskStackBuilder.create(this)
                    // Add all of this activity's parents to the back stack
                    .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                    .startActivities();
            this.finish();
        } else {
            // This activity is part of this app's task, so simply
            // navigate up to the logical parent activity.
            setResult(0);
            this.onBackPressed();
        }
        return super.onSupportNavigateUp();
    }

	/**
	 * Called from onPostExecute; finishing returns whichever result was set last: RESULT_OK from
	 * the upload click, or RESULT_CANCELED from an error callback.
	 */
	@Override
	public void onShow() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		finish();
	}

	@Override
	public void onToggle(boolean isOpened) {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	public void onHide() {
		// Called from the task's onPreExecute; the dialog is kept so that onShow, onToggle and
		// onPause can dismiss it.
		progressDialog = ProgressDialog.show(EditFlatTripActivity.this, getResources().getString(R.string.upload_user_info),
				getResources().getString(R.string.please_wait));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With no extras, onCreate returns before any click listener is attached, so neither button
	 * responds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_flat_trip);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		uploadButton = (Button) findViewById(R.id.btn_upload);
		final EditText amountInput = (EditText) findViewById(R.id.editTextamountInput);
		final EditText commentInput = (EditText) findViewById(R.id.editTextcommentInput);
		String amountValue, commentValue;

		// get data via the key
		try {
			// An exception while reading extras is logged, and the listeners below are still
			// attached.
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				amountValue = extras.getString("amount");
				amountInput.setText(amountValue);
				commentValue = extras.getString("comments");
				commentInput.setText(commentValue);
				this.tripId = extras.getString("tripId");
				this.startDate = extras.getString("startDate");
				this.endDate = extras.getString("endDate");
				this.taxiId = extras.getString("taxiId");
			} else {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
    			setResult(RESULT_CANCELED);
				onBackPressed();
			}
		});

		// The amount is not checked for format; it is only stripped of whitespace before being
		// sent as a string.
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
          	        amount = amountInput.getText().toString();
        			try {
        		    		// For example, decimals 2 gives amountScale 100, and 0 or a negative
        		    		// value gives 1. If the stats reply is missing or lacks decimals, the
        		    		// caught exception skips the reset, so amountScale keeps its earlier
        		    		// value (0 on the first click).
        		    		int decimals = MyApplication.getStatsResponse().getInt("decimals");
        		    		amountScale = 1;
        		    		if(decimals > 0) {
        		        		for(int i=0; i < decimals; i++) 
        	            		amountScale = amountScale * 10;
        		        	}
        		    	} catch (JSONException e) {
        		    		e.printStackTrace();
        		    	} catch (NullPointerException e) {
        		    		e.printStackTrace();
        		    	}
				// "\\s" removes every whitespace character; for example, "1 250.00" becomes
				// "1250.00".
				amount = amount.replaceAll("\\s", ""); 
				intent.putExtra("amount", amount);
          	    intent.putExtra("comments", commentInput.getText().toString().trim());
          	    comments = commentInput.getText().toString().trim();
          	    // onSuccess replaces this with RESULT_CANCELED on a server error or a mismatched
          	    // reply. onFailure replaces it with RESULT_CANCELED as well.
          	    setResult(RESULT_OK, intent);
                // Runs after the result is set, so the task's callbacks can still replace it
                // before onShow finishes the activity.
                new FlatTripEditTask(EditFlatTripActivity.this, getApplicationContext()).execute();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
    	// onShow checks isShowing, so a dialog already dismissed here is not dismissed again.
    	if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

    /**
     * Uses the same wait-for-flag pattern as the driver edit: doInBackground blocks until a Volley
     * callback sets finished. This version also replaces the activity result on error.
     */
    private class FlatTripEditTask extends AsyncTask<Void, Void, Void>
            implements MyApplication.RequestListener {

        private MyApplication.ScreenListener activity;
        private MyApplication.RequestListener callback;
        private boolean finished;
        private boolean hasError;

        public FlatTripEditTask(MyApplication.ScreenListener activity, Context c) {
            this.activity = activity;
            this.callback = this;
            finished = false;
        }

        private void sendRequest() {
            if (callback != null)
                callback.onRequestStarted();

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("cmd", "EditFlatTrip");
            params.put("version", AppVersion.getVersion(EditFlatTripActivity.this));
            try {
                params.put("session", MyApplication.getStatsResponse().getString("session"));
                params.put("myId", MyApplication.getStatsResponse().getInt("myId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The trip is identified by tripType "trips" and a numeric tripID; for example, the
            // tripId extra "42" is sent as 42.
            params.put("tripType", "trips");
            params.put("tripID", (Integer)Integer.parseInt(tripId));
            params.put("startDate", startDate);
            params.put("endDate", endDate);
            // The whitespace-free amount string is sent as payedFareAmount, and the trimmed
            // comment as payedFareComments.
            params.put("payedFareAmount", amount);
            params.put("payedFareComments", comments);
            params.put("taxiID", taxiId);

            // Pass the parameters to server url.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String url = pref.getString("ServerUrl", "");
            if (url.matches(""))
                url = getResources().getString(R.string.QuaribexUrl);
            // The request goes to the URL that MyApplication.buildServerUrl returns for
            // EditFlatTrip.
            url = MyApplication.buildServerUrl("EditFlatTrip");
            Request<JSONObject> req = new JsonObjectRequest(Request.Method.POST, url,
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, response.toString());
                            if (callback != null)
                                callback.onSuccess(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error == null) {
                                Log.d(TAG, "voley error = null");
                            }
                            VolleyLog.d(MyApplication.TAG, "Error: "
                                    + error.getMessage());
                            if (callback != null)
                                callback.onFailure(error);
                        }
                    });
            // Adding request to request queue
            req.setShouldCache(true);
            // Queuing returns immediately; the background loop waits for the reply.
            MyApplication.getInstance().addToRequestQueue(req, "json_obj_req");
        }

        /**
         * Checks finished every 10 ms until it is set or the task is cancelled, with no timeout of
         * its own.
         */
        @Override
        protected Void doInBackground(Void... params) {
            sendRequest();
            while (!isCancelled()) {
                try {
                    Thread.sleep(10);
                    if (finished)
                        break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Finishes the activity before the toast is shown.
            onShow();
            if (hasError) {
                Toast.makeText(EditFlatTripActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            finished = false;
            // Shows the progress dialog on the UI thread before the request is sent.
            activity.onHide();
        }

        @Override
        public void onFailure(VolleyError error) {
            // errorMessage takes the VolleyError message; the result becomes RESULT_CANCELED.
            setResult(RESULT_CANCELED);
            finished = true;
            hasError = true;
            String message = error.getMessage();
            errorMessage = message;
        }

        @Override
        public void onRequestStarted() {
            // Clears both flags before each request.
            finished = false;
            hasError = false;
        }

        /**
         * A cmd of "error" in any case, or a reply whose cmd is not "EditFlatTrip" or whose myId
         * differs from the session's, marks an error. For example, {"cmd":"EditFlatTrip","myId":7}
         * with session myId 7 keeps RESULT_OK.
         */
        @Override
        public void onSuccess(JSONObject response) {
            try {
                String cmd = response.getString("cmd");
                if (cmd.toLowerCase().matches("error")) {
                    hasError = true;
                    finished = true;
                    try {
                        errorMessage = response.getString("errorMsg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setResult(RESULT_CANCELED);
                } else {
                    int myId = response.getInt("myId");
                    if (!(cmd.matches("EditFlatTrip") && myId == MyApplication.getStatsResponse().getInt("myId"))) {
                        hasError = true;
                        errorMessage = "Wrong Command or Id";
                        setResult(RESULT_CANCELED);
                    }
                    finished = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A reply missing cmd or myId ends here; errorMessage keeps whatever value it had
                // before.
                hasError = true;
                finished = true;
            }
        }
    }
}
