/*
 * Lets the user edit profile and app settings (name, address, email, phone, currency, decimals,
 * UTC offset, language, photo and password), returns them to the caller and posts them to the
 * server. onCreate fills the form from the launching intent's extras and from
 * MyApplication.getStatsResponse(). The upload button copies the form into fields and a result
 * intent, then starts UploadInfoTask. That task shows a progress dialog, queues a Volley POST and
 * waits until a callback sets its finished flag. On success the restart dialog finishes the
 * activity with a RESTART flag added to that result; on error a toast shows errorMessage. The
 * photo and password dialogs only stage imagePath and newPassword, which the next upload sends and
 * which survive recreation through the saved instance state.
 */
package gr.quaribex.app.utaxi;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ScreenListener for its own UploadInfoTask: onHide opens the progress dialog,
 * onToggle closes it, and onShow closes it and opens the restart dialog.
 */
public class EditSettingsActivity extends AppCompatActivity implements MyApplication.ScreenListener {

    /**
     * Values sent by UploadInfoTask. The upload click copies the text fields into them, while
     * currency, utcOffset and language are kept current by the spinner listeners.
     */
    private String currency;
    private String firstName;
    private String lastName;
    private String address;
    private String email;
    private String phone;
    private Spinner currencySpinner;
    private Spinner languageSpinner;
    private Spinner zoneSpinner;
    private ArrayAdapter<String> currencyAdapter;
    private ArrayAdapter<String> utcAdapter;
    private ArrayAdapter<String> languageAdapter;
    /**
     * Whole UTC offset parsed from a utc_values entry. It is first read from the stats response
     * and later from the zone spinner.
     */
    private int utcOffset;
    private String language;
    /**
     * Parsed from the decimals field on upload; a non-integer there stops the upload before any
     * result is set.
     */
    private int decimals;
    /**
     * Path of a photo picked or captured in this screen. It is written to SharedPreferences only
     * when the upload button is pressed with hasNewImage set.
     */
    private String imagePath = "";
    private boolean hasNewImage = false;
    /**
     * Empty means the stored password is sent unchanged; the password dialog sets it and a
     * confirmed server reply clears it.
     */
    private String newPassword = "";
    private Button cancelButton;
    private Button uploadButton;
    private Button passwordButton;
    private Button photoButton;
    private Uri imageUri;
    public static final String TAG = EditSettingsActivity.class.getSimpleName();
    /**
     * Static, so the value outlives this activity instance; when restartPending is set, onCreate
     * schedules a relaunch and exits instead of building the screen.
     */
    private static boolean restartApp = false;
    private static boolean restartPending = false;
    private ProgressDialog progressDialog;
    /**
     * Holds the running UploadInfoTask; errorMessage is written by that task's callbacks and read
     * in its onPostExecute.
     */
    private AsyncTask<Void, Void, Void> uploadTask;
    private String errorMessage;
    /**
     * Name of the camera output file under external storage, remembered between launching the
     * capture and handling its result.
     */
    private String imageFileName;
    /**
     * Built by the upload click and copied by the restart dialog, so it must be set before that
     * dialog opens.
     */
    private Intent answerIntent;


    /** An AsyncTask that sends the user info to the server */
    private class UploadInfoTask extends AsyncTask<Void, Void, Void> implements MyApplication.RequestListener {
        /**
         * Set by the Volley callbacks on the main thread and polled every 10 ms by doInBackground;
         * the background work ends when it turns true or the task is cancelled.
         */
        private boolean finished;
        /**
         * Chooses the branch in onPostExecute: true gives a toast and RESULT_CANCELED, false gives
         * the restart dialog.
         */
        private boolean showError;
        private Context context;
        /**
         * Points at this task itself, so the Volley listeners route responses to onSuccess and
         * onFailure below.
         */
        private MyApplication.RequestListener responseHandler;
        /**
         * The activity, whose onHide opens the progress dialog before the work starts.
         */
        private MyApplication.ScreenListener progressView;

        /**
         * Starts with finished false so the wait loop keeps running until a reply arrives.
         */
        public UploadInfoTask(MyApplication.ScreenListener progressview, Context context){
            this.progressView = progressview;
            this.responseHandler = this;
            this.context = context;
            this.finished = false;
        }

        /**
         * Builds the UpdateInfo request and queues it; the method returns at once and the outcome
         * arrives later through onSuccess or onFailure. The photo is read from the path stored in
         * SharedPreferences under "UserImage_" plus the user id, not from imagePath, which is why
         * the upload click saves the path before starting the task.
         */
        private void uploadUserInfo(){
            if(responseHandler != null){
                // Resets finished and showError before the request is queued.
                responseHandler.onRequestStarted();
            }
            /* Retrieve the image from the SharedPreferences. */
            String imageData = "";
            // Defaults to jpg. Only a stored path ending in "png" switches both the sent type and
            // the compression, e.g. "/x/a.png" gives the "data:image/png;base64," prefix and PNG
            // bytes, while "/x/a.jpeg" gives JPEG.
            String type = "jpg";
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // An absent flag counts as a demo account, which sends placeholder passwords below.
            boolean demoacc = prefs.getBoolean("demo_account", true);
            try {
                String imagePath = prefs.getString("UserImage_" + MyApplication.getStatsResponse().getString("myId"), "");
                if(imagePath.endsWith("png")) type = "png";
                // With no stored path or a missing file, imageData stays empty and an empty photo
                // field is sent.
                if(!imagePath.matches("")){
                    File f = new File(imagePath);
                    if(f.exists()){
                        InputStream in = new FileInputStream(f);
                        int size = in.available();
                        byte[] buffer = new byte[size];
                        in.read(buffer);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, size);
                        // The decoded image is scaled to exactly 100 by 100 pixels, without
                        // keeping its aspect ratio, and compressed at quality 100 before Base64
                        // encoding.
                        Bitmap newBitmapScaled = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        if(imagePath.endsWith("png")){
                            newBitmapScaled.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            imageData = "data:image/png;base64,";
                        }else {
                            newBitmapScaled.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            imageData = "data:image/jpg;base64,";
                        }
                        imageData += Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                        in.close();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The keys of this map become the flat JSON body of the POST.
            Map<String, Object> jsonMapParam = new HashMap<String, Object>();
            jsonMapParam.put("cmd", "UpdateInfo");
            jsonMapParam.put("version", AppVersion.getVersionCode(EditSettingsActivity.this));
            try {
                // Session and id come from the stats response; if it lacks them, those keys are
                // left out and the rest is still sent.
                jsonMapParam.put("session", MyApplication.getStatsResponse().getString("session"));
                jsonMapParam.put("myId", MyApplication.getStatsResponse().getInt("myId"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            jsonMapParam.put("language", language);
            jsonMapParam.put("currency", currency);
            jsonMapParam.put("decimals", decimals);
            jsonMapParam.put("utc", utcOffset);
            jsonMapParam.put("firstname", firstName);
            jsonMapParam.put("lastname", lastName);
            jsonMapParam.put("email", email);
            jsonMapParam.put("phone", phone);
            jsonMapParam.put("address", address);
            jsonMapParam.put("photo", imageData);
            jsonMapParam.put("photoType", type);
            String oldPaswd = "{demo}";
            String newPaswd = "{demo}";
            // Example: a non-demo user with stored password "abc12" and no change sends "abc12" as
            // both old and new; after staging "xyz99" it sends old "abc12" and new "xyz99". Demo
            // accounts send "{demo}" for both.
            if(!demoacc){
                oldPaswd = prefs.getString("password", "");
                newPaswd = oldPaswd;
                if(!newPassword.matches("")) newPaswd = newPassword;
            }
            jsonMapParam.put("oldPassword", oldPaswd);
            jsonMapParam.put("newPassword", newPaswd);
            String ServerURL = prefs.getString("ServerUrl", "");
            if(ServerURL.matches(""))
                ServerURL = getResources().getString(R.string.QuaribexUrl);
            String backEnd = "UpdateInfo";
            // The request URL is built by MyApplication.buildServerUrl from the backend name
            // UpdateInfo.
            ServerURL = MyApplication.buildServerUrl(backEnd);

            // Volley calls these listeners on the main thread; each forwards to the matching
            // RequestListener method of this task.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, ServerURL, new JSONObject(jsonMapParam), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());
                    if(responseHandler != null){
                        responseHandler.onSuccess(response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(error == null){
                        Log.d(TAG, "voley error = null");
                    }
                    VolleyLog.d(MyApplication.TAG, "Error: " + error.getMessage());

                    if(responseHandler != null){
                        responseHandler.onFailure(error);
                    }
                }
            });
            // Queued under the tag "json_obj_req" in the application's shared request queue.
            jsonObjReq.setShouldCache(true);
            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req");
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Void... p) {
            // Runs on the worker thread but only queues the request. The loop then holds the task
            // open, sleeping 10 ms at a time, until a callback sets finished, so onPostExecute
            // runs only after the server has answered or the request has failed.
            uploadUserInfo();
            while(!isCancelled()){
                try {
                    Thread.sleep(10);
                    if(finished) break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            // On error the progress dialog is closed, the result set earlier by the upload click
            // is replaced with RESULT_CANCELED, and errorMessage is shown. On success onShow
            // closes the dialog and opens the restart dialog.
            super.onPostExecute(result);
            if(showError){
                onToggle(false);
                setResult(RESULT_CANCELED);
                Toast.makeText(EditSettingsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }else{
                onShow();
            }
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the progress dialog is open before
            // the request is queued.
            finished = false;
            progressView.onHide();
        }

        @Override
        public void onFailure(VolleyError error) {
            // Network or HTTP failure: errorMessage takes Volley's message, and when an HTTP
            // response exists its status code is also toasted, e.g. "Network response Code
            // Error:500".
            finished = true;
            showError = true;
            String message = error.getMessage();
            errorMessage = message;
            if(error.networkResponse != null){
                Toast.makeText(EditSettingsActivity.this, "Network response Code Error:"
                        +String.valueOf(error.networkResponse.statusCode), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRequestStarted() {
            // Called from uploadUserInfo just before the request is queued.
            finished = false;
            showError = false;
        }

        @Override
        public void onSuccess(JSONObject response) {
            // A reply whose cmd is "error" in any letter case ends the task with its errorMsg. A
            // reply for UpdateInfo with the current user id counts as success, and any other cmd
            // or id is reported as "Wrong Command or Id". A reply without cmd or myId throws and
            // is handled as an error by the catch below.
            try {
                String cmd = response.getString("cmd");
                int myId = response.getInt("myId");
                if((cmd.toLowerCase()).matches("error")){
                    showError = true;
                    finished = true;
                    try {
                        errorMessage = response.getString("errorMsg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    if(cmd.matches("UpdateInfo") && myId == MyApplication.getStatsResponse().getInt("myId")){
                        // After a confirmed password change, the pending password is cleared and
                        // keep_me_signed_in is set to false in SharedPreferences.
                        if(!newPassword.matches("")){
                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();
                            newPassword = "";
                            try {
                                editor.putBoolean("keep_me_signed_in", false);
                                editor.apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }else{
                        showError = true;
                        errorMessage = "Wrong Command or Id";
                    }
                    finished = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError = true;
                finished = true;
            }
        }
    }

    /**
     * Returns the position of the first title in currency_array_titles that matches given, or -1
     * when none does or given is null. String.matches treats each title as a regular expression
     * that must cover all of given. createCurrencyAdapter adds the titles in the same order, so
     * the index selects the same entry in the spinner.
     */
    private int findCurrencyIndex(final String given){
        String[] currency_array = getResources().getStringArray(R.array.currency_array_titles);
        int i=0;
        for(i=0; i<currency_array.length; i++){
            if(given != null && given.matches(currency_array[i])){
                return i;
            }
        }
        return -1;
    }

    /**
     * Stores the path under "UserImage_" followed by the user id, the key uploadUserInfo reads. A
     * stats response without myId, or no stats response at all, leaves the preference unchanged.
     */
    private void saveUserImagePath(String path){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putString("UserImage_" + MyApplication.getStatsResponse().getString("myId"), path);
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /** Set the utcAdapter array*/
    private void setupUtcSpinner(){
        // The adapter items are the raw utc_values strings, each parsed as an integer when
        // compared here and when chosen in the spinner.
        String[] utcArray = getResources().getStringArray(R.array.utc_values);
        utcAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, utcArray);
        utcAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zoneSpinner.setAdapter(utcAdapter);

        try {
            /* Set the initial value from the app's statistics*/
            int utcVal = MyApplication.getStatsResponse().getInt("utc");
            for(int i=0; i<utcAdapter.getCount(); i++){
                if(Integer.valueOf(utcAdapter.getItem(i)) == utcVal){
                    utcOffset = utcVal;
                    zoneSpinner.setSelection(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Offers at most four entries. The available locales are filtered to en-US, de-DE, el-GR and
     * tr-TR, stored as "language-country" codes and sorted case-insensitively, which gives de-DE,
     * el-GR, en-US, tr-TR when all four exist.
     */
    private void setupLanguageSpinner(){
        ArrayList<String> allList = new ArrayList<String>();

        Locale[] locales = Locale.getAvailableLocales();

        boolean has = false;
        for(Locale loc : locales) {
            // Local display name, not the language field; it only needs to be non-empty for the
            // locale to be listed.
            String language = loc.getDisplayLanguage();
            String country = loc.getCountry();
            String shortLang = loc.getLanguage();
            if((shortLang.matches("en") && country.matches("US")) ||
                    (shortLang.matches("de") && country.matches("DE")) ||
                    (shortLang.matches("el") && country.matches("GR")) ||
                    (shortLang.matches("tr") && country.matches("TR"))) {
                has = false;
                // Skips a locale whose language code already has an entry, so each language is
                // listed once.
                for(String each : allList){
                    if(each.contains(shortLang + "-")){
                        has = true;
                        break;
                    }
                }
                if(!has && language.length() > 0 && shortLang.length() > 0 && country.length() > 0){
                    allList.add(shortLang + "-" + country);
                }
            }
        }

        Collections.sort( allList, String.CASE_INSENSITIVE_ORDER );
        languageAdapter = new ArrayAdapter<String>(this,
                R.layout.currency_list_item, allList);
        languageAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);

        try {
            // Selects the entry that matches the stats "language" value, such as "el-GR". The loop
            // does not stop at a hit, so with several matches the last one is selected. The
            // language field itself is set by the spinner listener registered in onCreate.
            String locStr = MyApplication.getStatsResponse().getString("language");
            for(int i=0; i<languageAdapter.getCount(); i++){
                if(languageAdapter.getItem(i).toString().matches(locStr)){
                    languageSpinner.setSelection(i);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation always targets MainActivity.
        Intent upIntent = new Intent(this, MainActivity.class);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            // This activity is NOT part of this app's task, so create a new task
            // when navigating up.
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
            finish();
        } else {
            // This activity is part of this app's task, so simply go back.
            onBackPressed();
        }
        return super.onSupportNavigateUp();
    }

    @Override
    public void onShow() {
        // Called by the task after a successful upload; closes the progress dialog and opens the
        // restart dialog, id 6.
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        showDialog(6);
    }

    @Override
    public void onToggle(boolean shown) {
        // Called with false after a failed upload; whatever the argument, it only closes the
        // progress dialog.
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    public void onHide() {
        // Called from the task's onPreExecute; the dialog is kept so that onShow, onToggle and
        // onPause can dismiss it.
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.upload_user_info),
                getResources().getString(R.string.please_wait));
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 is the gallery pick and 2 is the camera capture, both started from the
        // photo dialog. Either one only stages imagePath and hasNewImage; nothing is saved until
        // upload.
        switch (requestCode) {
            case 3:
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 3;
                    // A result without an Intent throws here and ends in the failure toast.
                    imageUri = data.getData();
                    String path = getImagePath(imageUri);
                    // The MediaStore file path is preferred; when it cannot be resolved, the URI's
                    // own path is used instead.
                    if (path == null) path = imageUri.getPath();
                    if (path != null) {
                        hasNewImage = true;
                        imagePath = path;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Toast toast = Toast.makeText(EditSettingsActivity.this, getResources().getString(R.string.msg_failed_load_image), Toast.LENGTH_LONG);
                    toast.show();
                }
            break;
            case 2:
                Toast toast =  null;
                // imageFileName is set when the capture is launched; when it is null, no capture
                // file is known and the result is dropped with a toast.
                if(imageFileName == null){
                    toast = Toast.makeText(EditSettingsActivity.this, "Unexpected error. Image discarded.", Toast.LENGTH_SHORT);
                // Ignore cancelled captures and results that carry their own data
                }else if(data == null && resultCode == RESULT_CANCELED ||
                        data != null) {
                    return;
                }else{
                    try {
                        // Rebuilds the same external-storage path that the capture intent passed
                        // as EXTRA_OUTPUT, so imagePath points to the file the camera wrote.
                        File f = new File(Environment.getExternalStorageDirectory(), imageFileName);
                        hasNewImage = true;
                        imagePath = f.getAbsolutePath();
                        } catch (NullPointerException e) {
                            toast = Toast.makeText(EditSettingsActivity.this, getResources().getString(R.string.msg_failed_load_image), Toast.LENGTH_LONG);
                    }
                }
                if(toast != null) toast.show();
        default:
            break;
        }
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_settings);

        // When the static restartPending flag is set, the screen is not built. The flag is
        // cleared, a launch of SplashFlipperActivity is scheduled 100 ms ahead with AlarmManager,
        // and the process exits.
        if(restartPending){
            restartPending = false;
            Intent mStartActivity = new Intent(EditSettingsActivity.this, SplashFlipperActivity.class);
            int mPendingIntentId = 123456;
            int flags;
            // From Android 12 (API S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE
            // is added there.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            }
            else {
                flags = PendingIntent.FLAG_CANCEL_CURRENT;
            }
            PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId,
                    mStartActivity, flags);
            AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        }
        cancelButton = (Button)findViewById(R.id.btn_cancel);
        uploadButton = (Button)findViewById(R.id.btn_upload);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });
        passwordButton = (CustomButtonFont) findViewById(R.id.btn_settings_password);
        photoButton = (CustomButtonFont) findViewById(R.id.btn_settings_photo);
        EditText firstNameText = (EditText) findViewById(R.id.editTextfirstnameInput);
        EditText lastNameText = (EditText) findViewById(R.id.editTextlastnameInput);
        EditText addressText = (EditText) findViewById(R.id.editTextAddressInput);
        EditText mailText = (EditText) findViewById(R.id.editTextEmailAddressInput);
        EditText phoneText = (EditText) findViewById(R.id.editTextPhoneNumberInput);
        EditText decimalsText = (EditText) findViewById(R.id.editTextDecimalsInput);
        currencySpinner = (Spinner)findViewById(R.id.spinnerCurrencyInputSettings);
        languageSpinner = (Spinner)findViewById(R.id.spinnerLanguageInput);
        zoneSpinner = (Spinner)findViewById(R.id.spinnerZoneInput);

        // The caller must pass these extras. The phone number arrives and is returned under
        // "mobile", and decimals arrives and is returned as a string.
        Bundle data = getIntent().getExtras();

        firstNameText.setText(data.getString("firstname"));
        lastNameText.setText(data.getString("lastname"));
        currency = data.getString("currency");
        addressText.setText(data.getString("address"));
        mailText.setText(data.getString("email"));
        phoneText.setText(data.getString("mobile"));
        decimalsText.setText(data.getString("decimals"));
        try {
            // The initial offset comes from the stats response; setupUtcSpinner may replace it
            // with the matching list entry.
            utcOffset = MyApplication.getStatsResponse().getInt("utc");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The adapter and findCurrencyIndex both read currency_array_titles, so the index found
        // for the passed currency selects it. An unknown currency gives -1, and that call sits
        // inside the catch.
        currencyAdapter = createCurrencyAdapter();
        currencySpinner.setAdapter(currencyAdapter);
        currencySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps currency equal to the shown entry; this field is sent to the server, while
                // the result intent reads the spinner directly.
                String txt = (String)parent.getItemAtPosition(position);
                currency = txt;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        try {
            currencySpinner.setSelection(findCurrencyIndex(currency));
        }catch(Exception e){
            e.printStackTrace();
        }
        try {
            setupUtcSpinner();
        }catch(Exception e){
            e.printStackTrace();
        }

        zoneSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String txt = (String)parent.getItemAtPosition(position);
                // The spinner items are numeric strings, so the offset is parsed from the chosen
                // text.
                utcOffset = Integer.valueOf(txt);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        try {
            setupLanguageSpinner();
        }catch(Exception e){
            e.printStackTrace();
        }

        languageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String txt = (String)parent.getItemAtPosition(position);
                // A code such as "en-US", as built in setupLanguageSpinner.
                language = txt;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The password and photo buttons open managed dialogs 4 and 5, built in onCreateDialog;
        // the options menu reuses these clicks.
        passwordButton.setOnClickListener(new Button.OnClickListener() {

            public void onClick(final View view) {
                showDialog(4);
            }
        });

        photoButton.setOnClickListener(new Button.OnClickListener() {

            public void onClick(final View view) {
                showDialog(5);
            }
        });


        uploadButton.setOnClickListener(new Button.OnClickListener() {

            // Collects the form into the result intent and the upload fields, using the same extra
            // keys as the launching intent plus "language" and "timezone". Decimals is parsed
            // before setResult, so a value such as "2.5" or an empty field stops here with an
            // error on that field, and no result is set and no upload starts; "2" gives decimals
            // 2.
            public void onClick(final View view) {
                try {
                    answerIntent = new Intent();

                    answerIntent.putExtra("firstname", firstNameText.getText().toString());
                    firstName = firstNameText.getText().toString();
                    answerIntent.putExtra("lastname", lastNameText.getText().toString());
                    lastName = lastNameText.getText().toString();
                    answerIntent.putExtra("currency", currencySpinner.getSelectedItem().toString());
                    answerIntent.putExtra("address", addressText.getText().toString());
                    address = addressText.getText().toString();
                    answerIntent.putExtra("email", mailText.getText().toString());
                    email = mailText.getText().toString();
                    answerIntent.putExtra("mobile", phoneText.getText().toString());
                    phone = phoneText.getText().toString();
                    answerIntent.putExtra("language", language);
                    answerIntent.putExtra("timezone", utcOffset);
                    decimals = Integer.valueOf(decimalsText.getText().toString());
                    answerIntent.putExtra("decimals", decimalsText.getText().toString());
                    setResult(RESULT_OK, answerIntent);
                    // The new photo path must reach SharedPreferences before the task starts,
                    // because uploadUserInfo reads it from there.
                    if(hasNewImage){
                        saveUserImagePath(imagePath);
                        hasNewImage = false;
                    }
                    // Passes the activity as the progress listener and the application context to
                    // the task.
                    uploadTask = new UploadInfoTask(EditSettingsActivity.this,
                            EditSettingsActivity.this.getApplicationContext()).execute();

                }catch(NumberFormatException e){
                    decimalsText.setError("Enter a whole number");
                    decimalsText.requestFocus();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        // Restores the staged photo and password written by onSaveInstanceState, after the views
        // and listeners are set up.
        if(savedInstanceState != null){
            imagePath = savedInstanceState.getString("IMAGE_PATH");
            hasNewImage = savedInstanceState.getBoolean("NEW_IMAGE");
            newPassword = savedInstanceState.getString("NEW_PASWD");
        }

    }


    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Managed dialogs: showDialog builds each id once through this method and then reuses it,
        // while removeDialog(4) discards the password dialog so the next open starts with empty
        // fields. Ids 4 and 6 return their own dialogs, id 5 is created at the end from the shared
        // builder, and any other id gives null.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory = LayoutInflater.from(this);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Read each time the password dialog is built; the old password typed in must equal this
        // stored value.
        final String currPassword = prefs.getString("password", "");
        final Boolean demoAccount = prefs.getBoolean("demo_account",true);
        switch(id){
            case 4: // Password dialog
                View paswdChangeView = ((LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.password_dialog,
                        (ViewGroup) findViewById(R.id.root));
                final CustomEditTextFont paswd1 = (CustomEditTextFont) paswdChangeView.findViewById(R.id.EditText_old_Pwd1);
                final CustomEditTextFont paswd2 = (CustomEditTextFont) paswdChangeView.findViewById(R.id.EditText_Pwd1);
                final CustomEditTextFont paswd3 = (CustomEditTextFont) paswdChangeView.findViewById(R.id.EditText_Pwd2);
                final CustomFont problemTextView = (CustomFont) paswdChangeView.findViewById(R.id.TextView_PwdProblem);



                builder.setTitle(getResources().getString(R.string.change_paswd));
                builder.setView(paswdChangeView);
                // These watchers only show hints; the OK button decides whether the new password
                // is accepted.
                paswd2.addTextChangedListener(new TextWatcher(){
                    @Override
                    public void afterTextChanged(Editable s) {
                        if(paswd2.getText().toString().length() < 5){
                            problemTextView.setText(getResources().getString(R.string.small_paswd));
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }

                });
                paswd3.addTextChangedListener(new TextWatcher(){
                    @Override
                    public void afterTextChanged(Editable s) {
                        String pswd1 = paswd2.getText().toString();
                        String pswd2 = paswd3.getText().toString();
                        if(paswd3.getText().toString().length() < 5){
                            problemTextView.setText(getResources().getString(R.string.small_paswd));
                        }
                        if(pswd1.equals(pswd2)){
                            problemTextView.setText(getResources().getString(R.string.match));
                        }else{
                            problemTextView.setText(getResources().getString(R.string.no_match));
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }

                });
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(4);

                            }
                        });
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Accepts only when the old password equals the stored one, the
                                // account is not a demo account, and the two new entries are equal
                                // and at least five characters long. For example "abcde"/"abcde"
                                // is staged, while "abcd"/"abcd" or a mismatch shows wrong_pswd.
                                // An accepted password is only staged in newPassword and sent with
                                // the next upload.
                                String pswd1 = paswd2.getText().toString();
                                String pswd2 = paswd3.getText().toString();
                                String oldPswd = paswd1.getText().toString();

                                try {
                                    if(oldPswd.equals(currPassword) && demoAccount == false){
                                        if(pswd1.equals(pswd2) && !pswd1.matches("") && pswd1.length() >= 5){
                                            Toast toast = Toast.makeText(EditSettingsActivity.this, getResources().getString(R.string.match_pswd), Toast.LENGTH_SHORT);
                                            toast.show();
                                            newPassword = pswd1;
                                            removeDialog(4);
                                        }else{
                                            Toast toast;
                                            toast = Toast.makeText(EditSettingsActivity.this, getResources().getString(R.string.wrong_pswd), Toast.LENGTH_SHORT);
                                            toast.show();
                                        }

                                    }else{
                                        Toast toast;
                                        if(demoAccount){
                                            toast = Toast.makeText(EditSettingsActivity.this, getResources().getString(R.string.demo_acc_no_change), Toast.LENGTH_SHORT);
                                        }else{
                                            toast = Toast.makeText(EditSettingsActivity.this, getResources().getString(R.string.wrong_pswd), Toast.LENGTH_SHORT);
                                        }
                                        toast.show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The dialog is removed after every press of OK, whatever the
                                // outcome, so reopening starts empty.
                                removeDialog(4);
                            }
                        });

                Dialog dialog = builder.create();
                return dialog;
            case 5:
                builder.setTitle(getResources().getString(R.string.choose_photo))
                        .setIcon(getResources().getDrawable(R.drawable.ic_take_photo))
                        .setItems(R.array.picture_options_array_titles,
                                new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which){
                                        if(which == 0){
                                            // User chose the first option
                                            try {
                                                // The capture file is named from the user id and
                                                // placed in external storage. Its URI comes from the
                                                // FileProvider whose authority is the package name
                                                // plus ".provider", and the name is kept in
                                                // imageFileName for onActivityResult.
                                                imageFileName = MyApplication.getStatsResponse().getString("myId") + "_owner_image.jpg";
                                                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                File photo = new File(Environment.getExternalStorageDirectory(), imageFileName);
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                        FileProvider.getUriForFile(EditSettingsActivity.this,
                                                                getApplicationContext().getPackageName() + ".provider", photo));
                                                intent.putExtra("android.intent.extras.CAMERA_FACING",
                                                        Camera.CameraInfo.CAMERA_FACING_FRONT);

                                                startActivityForResult(intent, 2);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }else if(which == 1){
                                            // Gallery pick through a chooser, handled in
                                            // onActivityResult as request code 3.
                                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            intent.setType("image/*");
                                            startActivityForResult(Intent.createChooser(intent,"Select File"),3);
                                        }
                                    }
                                });
                break;
            case 6: // Restart dialog
                // Both buttons finish with RESULT_OK and the upload values from answerIntent. OK
                // adds RESTART true and EDITSETTINGS true; Later adds only RESTART false.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder
                        .setMessage(getResources().getString(R.string.alert_body))
                        .setTitle(getResources().getString(R.string.alert_title))
                        .setPositiveButton(getResources().getString(R.string.OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        System.out.println("positive");
                                        restartApp = true;
                                        final Bundle confirmationData = new Bundle();
                                        confirmationData.putBoolean("RESTART", restartApp);
                                        confirmationData.putBoolean("EDITSETTINGS", true);
                                        Intent dataIntent = new Intent(answerIntent);
                                        dataIntent.putExtras(confirmationData);
                                        setResult(RESULT_OK, dataIntent);
                                        finish();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.later),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                System.out.println("negative");
                                restartApp = false;
                                final Bundle confirmationData = answerIntent.getExtras();
                                confirmationData.putBoolean("RESTART", restartApp);
                                Intent dataIntent = new Intent();
                                dataIntent.putExtras(confirmationData);
                                setResult(RESULT_OK, dataIntent);
                                finish();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();// create alert dialog
                return alertDialog;
            default:
                return null;
        }
        Dialog dialog = builder.create();
        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // Adds the menu whose password and photo items are handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_edit_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu items click the same buttons, so they open the same dialogs as the screen's
        // buttons.
        switch(item.getItemId()){
            case R.id.menu_password:
                if(passwordButton != null) passwordButton.performClick();
                return true;
            case R.id.menu_photo:
                if(photoButton != null) photoButton.performClick();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Closes the progress dialog when the screen leaves the foreground; onShow and onToggle
        // check isShowing, so a later close there does nothing.
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the staged photo and password across recreation; onCreate reads them back under
        // the same keys.
        outState.putString("IMAGE_PATH", imagePath);
        outState.putBoolean("NEW_IMAGE", hasNewImage);
        outState.putString("NEW_PASWD", newPassword);
    }

    /**
     * Entries are added in the order of currency_array_titles; if the array cannot be read, the
     * adapter is returned empty.
     */
    public ArrayAdapter<String> createCurrencyAdapter(){
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.currency_list_item);
        adapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
        try {
            String[] currArray = getResources().getStringArray(R.array.currency_array_titles);
            int size = currArray.length;
            for(int i=0; i<size; i++){
                adapter.add(currArray[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return adapter;
    }


    /**
     * Looks up the file path column for a content URI through managedQuery, whose cursor the
     * activity manages. It returns the first row's value, or null when the query gives no cursor,
     * the column is missing or there are no rows.
     */
    public String getImagePath(Uri uri) {
        String result = null;
        Cursor cursor = managedQuery(uri, new String[] { MediaStore.Images.Media.DATA }, // Which columns to return
                null, // WHERE clause; which rows to return (all rows)
                null, // WHERE clause selection arguments (none)
                null); // Order-by clause
        if (cursor == null) {
            result = null;
        } else {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0 && cursor.moveToFirst()) result = cursor.getString(column_index);
        }
        return result;
    }
}
