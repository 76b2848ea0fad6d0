/*
 * Lets the user edit a manual break and send it to the server. onCreate fills the screen from the
 * launching intent's extras and keeps the raw values in fields; the upload button stores the
 * comment, sets RESULT_OK and starts EditBreakTask. The task shows a progress dialog through
 * onHide, queues a Volley POST and then polls a done flag. The response callbacks set that flag
 * along with hasError and errorMessage, and may change the result to RESULT_CANCELED. Afterwards
 * onPostExecute calls onShow, which dismisses the dialog and finishes the activity, and a toast
 * shows any error.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is handed to its task as a ScreenListener, so the task drives the progress dialog
 * through onHide and onShow.
 */
public class EditBreakActivity extends AppCompatActivity
        implements MyApplication.ScreenListener {
    private Button cancelButton;
    private CheckBox breakApprovedCheckBox;
    private ProgressDialog progressDialog;
    private TextView startDateView;
    private TextView endDateView;
    private Button uploadButton;

    public static final String TAG = "EditBreakActivity";
    /**
     * Written by the request callbacks and read by onPostExecute for the error toast.
     */
    private String errorMessage;
    private String taxiId;
    /**
     * startDate and endDate keep the extras' raw yyyyMMddHHmmss strings, which are sent to the
     * server unchanged; only the views show the reformatted value.
     */
    private String startDate;
    private String endDate;
    /**
     * Starts as the empty string, but getString on the extras returns null when the key is
     * missing, so after onCreate it may be null.
     */
    private String breakTime = "";
    private String breakComment;
    private String tripId;

    @Override
    public boolean onSupportNavigateUp() {
        Intent upIntent = new Intent(this, MainActivity.class);
        // When Up must start a new task, the back stack is rebuilt with MainActivity and this
        // screen finishes; otherwise the screen cancels and behaves like Back.
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            this.finish();
        } else {
            setResult(RESULT_CANCELED);
            this.onBackPressed();
        }
        return super.onSupportNavigateUp();
    }

    @Override
    public void onShow() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        this.finish();
    }

    @Override
    public void onToggle(boolean isOnline) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onHide() {
        // Each call creates a new dialog and keeps it in the field so onShow, onToggle and onPause
        // can dismiss it.
        this.progressDialog = ProgressDialog.show(this,
                getResources().getString(R.string.upload_user_info),
                getResources().getString(R.string.please_wait));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_edit_break);
        this.cancelButton = (Button) this.findViewById(R.id.btn_cancel);
        this.uploadButton = (Button) this.findViewById(R.id.btn_upload);
        this.breakApprovedCheckBox = (CheckBox) this.findViewById(R.id.checkBox1);
        this.startDateView = (TextView) this.findViewById(R.id.StartDateValue);
        this.endDateView = (TextView) this.findViewById(R.id.EndDateValue);
        final EditText commentInput = (EditText) this.findViewById(R.id.editTextcommentInput);

        try {
            Bundle extras = this.getIntent().getExtras();
            // Without extras, the early return also skips attaching the button listeners further
            // down.
            if (extras == null) {
                return;
            }

            commentInput.setText(extras.getString("comments"));

            this.startDate = extras.getString("startDate");
            SimpleDateFormat timeBreakFormat;
            timeBreakFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date startDate;
            // Parsing throws on a missing or malformed value. The catch below then abandons the
            // remaining reads, so later fields such as taxiId stay null.
            startDate = new SimpleDateFormat("yyyyMMddHHmmss").parse(this.startDate);
            this.startDateView.setText(timeBreakFormat.format(startDate));

            this.endDate = extras.getString("endDate");
            Date endDate;
            endDate = new SimpleDateFormat("yyyyMMddHHmmss").parse(this.endDate);
            this.endDateView.setText(timeBreakFormat.format(endDate));

            this.taxiId = extras.getString("taxiId");
            this.tripId = extras.getString("tripId");
            // A missing breakApproved key reads as 0, so the box starts unchecked; only 1 checks
            // it.
            this.breakApprovedCheckBox.setChecked(extras.getInt("breakApproved") == 1);
            this.breakTime = extras.getString("breakTime");
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditBreakActivity.this.setResult(RESULT_CANCELED);
                EditBreakActivity.this.onBackPressed();
            }
        });

        this.uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("comments", commentInput.getText().toString());
                // Copied to a field because the background task reads the comment from there when
                // it builds the request.
                EditBreakActivity.this.breakComment = commentInput.getText().toString();
                // RESULT_OK is set before the upload. onSuccess and onFailure replace it with
                // RESULT_CANCELED when the server reports an error or cannot be reached.
                EditBreakActivity.this.setResult(RESULT_OK, returnIntent);
                // execute returns at once; the result set above is delivered when onShow finishes
                // the activity.
                new EditBreakTask(EditBreakActivity.this, EditBreakActivity.this.getApplicationContext()).execute(
                        new Void[0]);
            }
        });
    }

    protected void onPause() {
        super.onPause();
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Nothing extra is saved; a recreated activity reads its values from the intent extras again.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The task registers itself as its own RequestListener. The Volley callbacks therefore update
     * the same done and hasError flags that doInBackground polls and onPostExecute reads.
     */
    private class EditBreakTask extends AsyncTask<Void, Void, Void> implements MyApplication.RequestListener {
        private MyApplication.ScreenListener activity;
        private MyApplication.RequestListener listener;
        private boolean done;
        private boolean hasError;

        public EditBreakTask(MyApplication.ScreenListener activity, Context context) {
            this.activity = activity;
            this.listener = this;
            this.done = false;
        }

        private void sendBreakRequest() {

            if (this.listener != null) {
                this.listener.onRequestStarted();
            }

            HashMap<String, Object> params = new HashMap();
            params.put("cmd", "EditManualBreak");
            params.put("version", AppVersion.getVersion(EditBreakActivity.this));

            try {
                // Session and myId come from the stored stats response. If either is missing, the
                // exception is only logged and the request is sent without those keys.
                params.put("session", MyApplication.getStatsResponse().getString("session"));
                params.put("myId", MyApplication.getStatsResponse().getInt("myId"));
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

            params.put("tripType", "Break");
            params.put("startDate", EditBreakActivity.this.startDate);
            params.put("endDate", EditBreakActivity.this.endDate);
            params.put("breakApproved", EditBreakActivity.this.breakApprovedCheckBox.isChecked() ? 1 : 0);
            params.put("breakTime", EditBreakActivity.this.breakTime);
            params.put("breakComment", EditBreakActivity.this.breakComment);
            params.put("taxiID", EditBreakActivity.this.taxiId);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    MyApplication.getInstance().getBaseContext());
            String ServerUrl = prefs.getString("ServerUrl", "");
            if (ServerUrl.matches("")) {
                ServerUrl = EditBreakActivity.this.getResources().getString(R.string.QuaribexUrl);
            }
            String url = MyApplication.buildServerUrl("EditManualBreak");
            // Method 1 is Volley's POST; the params map becomes the JSON body.
            Request<JSONObject> jsonObjectReq = new JsonObjectRequest(1, url, new JSONObject(params), new
                    Response.Listener<JSONObject>() {
                        public void onResponse(JSONObject response) {
                            Log.d(EditBreakActivity.TAG, response.toString());
                            if (EditBreakActivity.EditBreakTask.this.listener != null) {
                                EditBreakActivity.EditBreakTask.this.listener.onSuccess(response);
                            }

                        }
                    }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    if (error == null) {
                        Log.d(EditBreakActivity.TAG, "voley error = null");
                    }
                    VolleyLog.d(MyApplication.TAG, "Error: " + error.getMessage());
                    if (EditBreakActivity.EditBreakTask.this.listener != null) {
                        EditBreakActivity.EditBreakTask.this.listener.onFailure(error);
                    }

                }
            });
            jsonObjectReq.setShouldCache(true);
            // Queuing returns immediately; the outcome arrives later through the two listeners
            // above.
            MyApplication.getInstance().addToRequestQueue(jsonObjectReq, "json_obj_req");
        }

        /**
         * Blocks the background thread, checking done every 10 ms, until a callback sets it or the
         * task is cancelled. If no callback arrives, it keeps waiting.
         */
        protected Void doInBackground(Void... params) {
            this.sendBreakRequest();

            // Wait until the request callbacks report completion
            while (!this.isCancelled()) {
                try {
                    Thread.sleep(10L);
                    if (this.done) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread after polling ends. onShow dismisses the dialog and finishes the
         * activity, then the toast shows errorMessage if a handler flagged an error.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            EditBreakActivity.this.onShow();
            if (this.hasError) {
                Toast.makeText(EditBreakActivity.this, EditBreakActivity.this.errorMessage, Toast.LENGTH_LONG).show();
            }

        }

        /**
         * Accepts the reply only when cmd equals EditManualBreak and myId matches the stored stats
         * response's myId. A cmd of error in any letter case copies errorMsg and cancels; any
         * other mismatch cancels with a fixed message. A missing cmd or myId reads as empty and 0,
         * which lands in the mismatch branch.
         */
        public void onSuccess(JSONObject response) {
            try {
                String cmd;
                int id;

                try {
                    cmd = response.getString("cmd");
                    id = response.getInt("myId");
                } catch (JSONException e) {
                    e.printStackTrace();
                    cmd = "";
                    id = 0;
                }

                // Lower-casing first makes Error or ERROR count too. matches acts as a
                // whole-string comparison here, because neither pattern in this method contains
                // regex characters.
                if (cmd.toLowerCase().matches("error")) {
                    this.hasError = true;
                    this.done = true;
                    try {
                        EditBreakActivity.this.errorMessage = response.getString("errorMsg");
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }

                    // AsyncTask has no setResult, so this calls the enclosing activity's setResult
                    // and replaces the earlier RESULT_OK.
                    setResult(RESULT_CANCELED);

                    return;
                }

                if (!cmd.matches("EditManualBreak") || id != MyApplication.getStatsResponse().getInt("myId")) {
                    this.hasError = true;
                    EditBreakActivity.this.errorMessage = "Wrong Command or Id";
                    setResult(RESULT_CANCELED);
                }


                // Set on both the accepted path and the mismatch path, so the polling loop ends.
                this.done = true;
            } catch (Exception e4) {
                // Reached for other exceptions, such as a stored stats response without myId. The
                // wait ends with an error, while the result code and errorMessage stay as they
                // were.
                e4.printStackTrace();
                this.hasError = true;
                this.done = true;
            }
        }

        /**
         * Network or HTTP failures cancel the result and use the VolleyError's message for the
         * toast.
         */
        public void onFailure(VolleyError error) {
            EditBreakActivity.this.setResult(RESULT_CANCELED);
            this.done = true;
            this.hasError = true;
            String volleyError = error.getMessage();
            EditBreakActivity.this.errorMessage = volleyError;
        }

        public void onRequestStarted() {
            this.done = false;
            this.hasError = false;
        }

        /**
         * When the task is cancelled, AsyncTask calls this instead of onPostExecute, so neither
         * onShow nor the error toast runs.
         */
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the UI thread before doInBackground and shows the progress dialog through the
         * activity's onHide.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            this.done = false;
            this.activity.onHide();
        }
    }
}
