/*
 * Lets a user edit a driver's profile and send the changes to the server. onCreate fills the text
 * fields, check boxes and three spinners from the launching intent's extras, and the spinner
 * listeners keep the currency, utc and language fields in step with the selection. The upload
 * click copies the inputs into fields, sets RESULT_OK and runs DriverEditTask. That task shows a
 * progress dialog through onHide, posts a MyDriverEdit request and waits in the background for a
 * Volley callback to set its finished flag. It then calls onShow, which dismisses the dialog and
 * finishes the activity, and shows a toast if the reply was an error.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ScreenListener so that DriverEditTask can show the progress dialog through onHide and
 * close the screen through onShow.
 */
public class EditDriverActivity extends AppCompatActivity implements MyApplication.ScreenListener {

	public static final String TAG = EditDriverActivity.class.getSimpleName();

	private Button cancelButton;
	private Button uploadButton;
	private Spinner zoneSpinner;
	private Spinner languageSpinner;
	private Spinner currencySpinner;
	private CheckBox enableReportCheckBox;
    private CheckBox ignoreOwnerCodeCheckBox;
	/**
	 * A value of 1 checks the ignore-owner-code box; any other value leaves it unchecked.
	 */
	private int ignoreOwnerCode;
	private String firstName;
	private String lastName;
	private String userName;
	private String currency;
	private String address;
	private String email;
	private String mobile;
	/**
	 * Starts from the "utc" extra and is then overwritten by the zone spinner listener with the
	 * parsed integer of the selected item.
	 */
	private int utc;
	private String language;
	/**
	 * Parsed from the decimals input only when upload is clicked; it is sent to the server but not
	 * put in the result intent.
	 */
	private int decimals;
	/**
	 * Any nonzero value checks the report box; the request sends the box state as 1 or 0, not this
	 * field.
	 */
	private int ownerKey;
	private int driverMyId;
	private String driverId;
	private ProgressDialog progressDialog = null;
    private ArrayAdapter<String> utcAdapter;
    private ArrayAdapter<String> languageAdapter;
    private ArrayAdapter<String> currencyAdapter;
    /**
     * Written by the task's onSuccess and onFailure on the outer activity and read by
     * onPostExecute for the toast.
     */
    private String errorMessage;

    @Override
    public boolean onSupportNavigateUp() {
        Intent upIntent = new Intent(this, MainActivity.class);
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
            this.onBackPressed();
        }
        // By this point navigation has already been started by one of the two branches above; only
        // super's return value is passed back.
        return super.onSupportNavigateUp();
    }

	/**
	 * Called from DriverEditTask.onPostExecute once the request has finished; finishing here hands
	 * the caller the result that the upload click set.
	 */
	@Override
	public void onShow() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		finish();
	}
	
	/**
	 * Only dismisses the dialog and leaves the activity open, unlike onShow.
	 */
	@Override
	public void onToggle(boolean isOpend) {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * Called from the task's onPreExecute on the UI thread; the dialog is kept in a field so that
	 * onShow, onToggle and onPause can dismiss it.
	 */
	@Override
	public void onHide() {
		progressDialog = ProgressDialog.show(EditDriverActivity.this, getResources().getString(R.string.upload_user_info), 
				getResources().getString(R.string.please_wait));
	}

	/**
	 * Items are added in the order of currency_array_titles, so an index returned by
	 * findCurrencyIndex is also the adapter position.
	 */
	public ArrayAdapter<String> createCurrencyAdapter() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.currency_list_item);
		adapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
		try {
            String[] currencies = getResources().getStringArray(R.array.currency_array_titles);
            for (int i = 0; i < currencies.length; i++)
				adapter.add(currencies[i]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adapter;
	}
	
    /**
     * String.matches treats each array entry as a regular expression that must match the whole
     * title. A null title throws NullPointerException, which the caller in onCreate catches.
     */
    private int findCurrencyIndex(String currencyTitle) {
        String[] currencies = getResources().getStringArray(R.array.currency_array_titles);
        for (int i = 0; i < currencies.length; i++) {
            if (currencyTitle.matches(currencies[i])) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Selects the zone item whose integer value equals utc; for example, utc 2 selects the item
     * "2". An item that does not parse as an integer throws NumberFormatException, which ends the
     * search and is caught below.
     */
    private void setupUtcSpinner() {
        String[] zones = getResources().getStringArray(R.array.utc_values);
        utcAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, zones);
        utcAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zoneSpinner.setAdapter(utcAdapter);
        try {
            int utcValueInt = utc;
            for (int i = 0; i < utcAdapter.getCount(); i++) {
                int valueInt = Integer.valueOf(utcAdapter.getItem(i).toString());
                if (valueInt == utcValueInt) {
                    utc = utcValueInt;
                    zoneSpinner.setSelection(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds entries of the form language-country (lowercase) from the device's locales, keeping
     * only en_US, de_DE and el_GR. It then selects the entry that equals the lowercased language
     * extra.
     */
    private void setupLanguageSpinner() {
        Locale[] locales = Locale.getAvailableLocales();
        List<String> list = new ArrayList<>();
        for (Locale loc : locales) {
            // getDisplayLanguage returns names in the device's default locale, so the English
            // names tested below are matched only when those names come out in English.
            String displayLanguage = loc.getDisplayLanguage();
            String countryCode = loc.getCountry();
            String languageCode = loc.getLanguage();
            // && binds tighter than ||, so each line is one complete language, code and country
            // triple; for example, a locale el_GR named Greek qualifies.
            if(displayLanguage.matches("English") && languageCode.matches("en") && countryCode.matches("US") ||
                    displayLanguage.matches("German") && languageCode.matches("de") && countryCode.matches("DE") ||
                    displayLanguage.matches("Greek") && languageCode.matches("el") && countryCode.matches("GR")) {
                boolean contains = false;
                // Skips a locale whose language code is already in the list, so at most one entry
                // is kept per language.
                for (String item : list)
                    if (item.contains(languageCode + "-"))
                        contains = true;

                if (!contains) {
                    if (displayLanguage.length() > 0 && languageCode.length() > 0 && countryCode.length() > 0) {
                        // For example, el and GR give "el-gr".
                        list.add(languageCode + "-" + countryCode.toLowerCase());
                    }
                }
            }
        }
        // With all three present, the order is de-de, el-gr, en-us.
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        languageAdapter = new ArrayAdapter<>(this, R.layout.currency_list_item, list);
        languageAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);
        try {
            // A null language extra throws NullPointerException here and is caught, leaving the
            // spinner on its first entry; for example, "EL-GR" lowercases to "el-gr" and selects
            // that entry.
            String languageValue = language.toLowerCase();
            for (int i = 0; i < languageAdapter.getCount(); i++) {
                String gotIt = languageAdapter.getItem(i).toString();
                if (gotIt.matches(languageValue)) {
                    languageSpinner.setSelection(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Expects the launching intent to carry extras, since the bundle is used without a null check.
	 * Missing int extras read as 0, which leaves both check boxes unchecked.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_driver);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		uploadButton = (Button) findViewById(R.id.btn_upload);
		final EditText editTextfirstnameInput = (EditText) findViewById(R.id.editTextfirstnameInput);
		final EditText editTextlastnameInput = (EditText) findViewById(R.id.editTextlastnameInput);
		final EditText editTextusernameInput = (EditText) findViewById(R.id.editTextusernameInput);
		final EditText editTextAddressInput = (EditText) findViewById(R.id.editTextAddressInput);
		final EditText editTextEmailAddressInput = (EditText) findViewById(R.id.editTextEmailAddressInput);
		final EditText editTextPhoneNumberInput = (EditText) findViewById(R.id.editTextPhoneNumberInput);
		final EditText editTextDecimalsInput = (EditText) findViewById(R.id.editTextDecimalsInput);
		enableReportCheckBox = (CheckBox) findViewById(R.id.checkBoxEnableReportInput);
        ignoreOwnerCodeCheckBox = (CheckBox) findViewById(R.id.checkBoxIgnoreOwnerCodeInput);
		currencySpinner = (Spinner) findViewById(R.id.spinnerCurrencyInput);
		languageSpinner = (Spinner) findViewById(R.id.spinnerLanguageInput);
		zoneSpinner = (Spinner) findViewById(R.id.spinnerZoneInput);
        Bundle bundle = getIntent().getExtras();
        String firstNameValue = bundle.getString("firstname");
        String lastNameValue = bundle.getString("lastname");
        String userNameValue = bundle.getString("username");
        String currencyValue = bundle.getString("currency");
        String addressValue = bundle.getString("address");
        String emailValue = bundle.getString("email");
        String mobileValue = bundle.getString("mobile");
        String decimalsValue = bundle.getString("decimals");
        this.utc = bundle.getInt("utc");
        this.language = bundle.getString("language");
        this.ownerKey = bundle.getInt("ownerKey");
        this.ignoreOwnerCode= bundle.getInt("ignoreOwnerCode");
        this.driverMyId = bundle.getInt("driverMyId");
		this.driverId = bundle.getString("driverId");
		editTextfirstnameInput.setText(firstNameValue);
    	editTextlastnameInput.setText(lastNameValue);
    	editTextusernameInput.setText(userNameValue);
        this.currency = currencyValue;
        editTextAddressInput.setText(addressValue);
        editTextEmailAddressInput.setText(emailValue);
        editTextPhoneNumberInput.setText(mobileValue);
        editTextDecimalsInput.setText(decimalsValue);
        //Setup owner ownerKey check box
        enableReportCheckBox.setChecked(this.ownerKey == 0 ? false : true);
		//Setup ignore owner code
		ignoreOwnerCodeCheckBox.setChecked(this.ignoreOwnerCode == 1 ? true : false);
		//Setup Currency Spinner
		currencyAdapter = createCurrencyAdapter();
		currencySpinner.setAdapter(currencyAdapter);
		// Keeps the currency field, which sendRequest sends, in step with the spinner; the result
		// intent instead reads the spinner's item directly.
		currencySpinner.setOnItemSelectedListener ( new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent,	View view, int pos, long id) {
				currency = (String) (parent.getItemAtPosition(pos));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
        // Runs after the listener is installed, so the selection change also reaches the listener.
        // A null currency extra makes findCurrencyIndex throw, and that exception is caught here.
        try {
            currencySpinner.setSelection(findCurrencyIndex(this.currency));
        } catch (Exception e) {
            e.printStackTrace();
        }
		//Setup Utc Spinner
        try {
            setupUtcSpinner();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Installed after setupUtcSpinner has made its initial selection. Each item must parse as
        // an integer, since the value goes straight into utc.
        zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				String selectedZoneName = (String) arg0.getItemAtPosition(arg2);
                utc = Integer.valueOf(selectedZoneName);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		//Setup Language Spinner
        try {
            setupLanguageSpinner();
        } catch (Exception e) {
            e.printStackTrace();
        }
        languageSpinner.setOnItemSelectedListener ( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				String selectedLangName = (String) arg0.getItemAtPosition(arg2);
                // language takes the spinner's lowercase form, such as "el-gr", whatever case the
                // extra had.
                language = selectedLangName;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
        // Shows the Up arrow, which onSupportNavigateUp handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling sends no request; the caller receives RESULT_CANCELED.
				setResult(RESULT_CANCELED);
				onBackPressed();
			}
		});
		// Each text input is written both into the result intent and into a field that sendRequest
		// reads. The intent uses the keys "phone" and "timezone", while the request uses "mobile"
		// and "utc".
		uploadButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			try {
    				Intent intent = new Intent();
    				intent.putExtra("firstname", editTextfirstnameInput.getText().toString());
    				firstName = editTextfirstnameInput.getText().toString();
    				intent.putExtra("lastname", editTextlastnameInput.getText().toString());
    				lastName = editTextlastnameInput.getText().toString();
    				intent.putExtra("username", editTextusernameInput.getText().toString());
    				userName = editTextusernameInput.getText().toString();
    				intent.putExtra("currency", currencySpinner.getSelectedItem().toString());
    				intent.putExtra("address", editTextAddressInput.getText().toString());
    				address = editTextAddressInput.getText().toString();
    				intent.putExtra("email", editTextEmailAddressInput.getText().toString());
    				email = editTextEmailAddressInput.getText().toString();
    				intent.putExtra("phone", editTextPhoneNumberInput.getText().toString());
    				mobile = editTextPhoneNumberInput.getText().toString();
    				// For example, "2" gives 2, while "" or "2.5" throws NumberFormatException.
    				// Because this comes before setResult, such input sets no result and sends no
    				// request.
    				decimals = Integer.parseInt(editTextDecimalsInput.getText().toString());
    				intent.putExtra("language", language);
    				intent.putExtra("timezone", utc);
    				// The result is set before the request starts. DriverEditTask never calls
    				// setResult, so this is what the caller receives when onShow finishes the
    				// activity.
    				setResult(RESULT_OK, intent);
                    new DriverEditTask(EditDriverActivity.this, getApplicationContext()).execute();
    			} catch (NumberFormatException e) {
    				editTextDecimalsInput.setError("Enter a whole number");
    				editTextDecimalsInput.requestFocus();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	});
	}

	@Override
	protected void onPause() {
    	super.onPause();
    	// onShow checks isShowing before dismissing, so a dialog already closed here is not
    	// dismissed twice.
    	if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	}

    /**
     * Turns the asynchronous Volley request into a blocking background step: doInBackground waits
     * until a callback sets finished, then onPostExecute runs on the UI thread. The task is its
     * own RequestListener, so the response callbacks update its own flags.
     */
    private class DriverEditTask extends AsyncTask<Void, Void, Void>
            implements MyApplication.RequestListener {

        /**
         * Used only to show the dialog in onPreExecute; onPostExecute calls the outer onShow
         * directly.
         */
        private MyApplication.ScreenListener activity;
        /**
         * Always this task, as set in the constructor.
         */
        private MyApplication.RequestListener callback;
        private boolean finished;
        private boolean hasError;

        public DriverEditTask(MyApplication.ScreenListener activity, Context c) {
            this.activity = activity;
            this.callback = this;
            finished = false;
        }

        private void sendRequest() {
            if (callback != null)
                callback.onRequestStarted();

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("cmd", "MyDriverEdit");
            params.put("version", AppVersion.getVersion(EditDriverActivity.this));
            try {
                // If the stored stats reply lacks session or myId, the JSONException is logged and
                // the request goes out without those keys.
                params.put("session", MyApplication.getStatsResponse().getString("session"));
                params.put("myId", MyApplication.getStatsResponse().getInt("myId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.put("driverMyId", driverMyId);
            params.put("driverID", driverId);
            params.put("language", language);
            params.put("currency", currency);
            params.put("decimals", decimals);
            params.put("utc", utc);
            params.put("firstname", firstName);
            params.put("lastname", lastName);
            params.put("username", userName);
            params.put("email", email);
            params.put("mobile", mobile);
            params.put("address", address);
            // The check boxes are read at send time and sent as 1 or 0.
            params.put("ownerKey", enableReportCheckBox.isChecked() ? 1 : 0);
            params.put("ignoreOwnerCode", ignoreOwnerCodeCheckBox.isChecked() ? 1 : 0);

            // Pass the parameters to server url.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getBaseContext());
            String url = pref.getString("ServerUrl", "");
            if (url.matches(""))
            url = getResources().getString(R.string.QuaribexUrl);
            // The request goes to the URL that MyApplication.buildServerUrl returns for the
            // command.
            url = MyApplication.buildServerUrl("MyDriverEdit");
            // The params map becomes the JSON body; a reply goes to onSuccess and a Volley error
            // goes to onFailure.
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
            // Queuing returns at once, which is why doInBackground has to wait for the finished
            // flag.
            MyApplication.getInstance().addToRequestQueue(req, "json_obj_req");
        }

        /**
         * Checks finished every 10 ms until it is set or the task is cancelled; there is no
         * timeout of its own, so it relies on Volley calling one of the listeners. An interrupt is
         * logged and the loop goes on.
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
            // onShow dismisses the dialog and finishes the activity before the toast is made; the
            // toast uses the activity as its context.
            onShow();
            if (hasError) {
                Toast.makeText(EditDriverActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the dialog on the UI thread before the request is sent.
            finished = false;
            activity.onHide();
        }

        @Override
        public void onFailure(VolleyError error) {
            finished = true;
            hasError = true;
            String message = error.getMessage();
            // errorMessage takes whatever the VolleyError reports as its message.
            errorMessage = message;
        }

        @Override
        public void onRequestStarted() {
            finished = false;
            hasError = false;
        }

        /**
         * There are three outcomes. A cmd of "error" in any case is an error with the server's
         * errorMsg. A cmd of "MyDriverEdit" with the session's myId is a success; for example,
         * {"cmd":"MyDriverEdit","myId":7} with session myId 7. Anything else, such as myId 8, is a
         * "Wrong Command or Id" error. A missing key lands in the catch and is marked as an error
         * without changing errorMessage.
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
                } else {
                    int myId = response.getInt("myId");
                    if (!(cmd.matches("MyDriverEdit") && myId == MyApplication.getStatsResponse().getInt("myId"))) {
                        hasError = true;
                        errorMessage = "Wrong Command or Id";
                    }
                    finished = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                hasError = true;
                finished = true;
            }
        }
    }
}
