package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in: sends the user name and password to the server and opens MainActivity with the answer
 * as the session (statsResponse). It stays below MainActivity, so signing out returns here.
 */
public class LoginActivity extends AppCompatActivity {

	private EditText userName, password;
	private CheckBox keepSignedIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		userName = (EditText) findViewById(R.id.editTextUserName);
		password = (EditText) findViewById(R.id.editTextPassword);
		keepSignedIn = (CheckBox) findViewById(R.id.checkBoxKeepSignedIn);
		findViewById(R.id.buttonSignIn).setOnClickListener(v -> signIn());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		userName.setText(prefs.getString("username", ""));
		keepSignedIn.setChecked(prefs.getBoolean("keep_me_signed_in", false));
		if (keepSignedIn.isChecked() && !prefs.getString("password", "").isEmpty()) {
			password.setText(prefs.getString("password", ""));
			signIn();
		}
	}

	private void signIn() {
		String user = userName.getText().toString().trim(), pass = password.getText().toString();
		if (user.isEmpty() || pass.isEmpty()) {
			Toast.makeText(this, R.string.login_empty, Toast.LENGTH_LONG).show();
			return;
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("username", user)
				.putString("password", pass).putBoolean("keep_me_signed_in", keepSignedIn.isChecked())
				.putBoolean("demo_account", false).apply();
		send(this, user, pass, LoginActivity.class);
	}

	/**
	 * Sends the sign-in command. The answer becomes the session that every screen reads, and
	 * MainActivity opens with caller as its caller_activity; a refusal shows the server's message.
	 */
	static void send(final Activity activity, String user, String pass, final Class<?> caller) {
		JSONObject params = new JSONObject();
		try {
			params.put("cmd", "Login");
			params.put("version", AppVersion.getVersionCode(activity));
			params.put("username", user);
			params.put("password", pass);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, MyApplication.buildServerUrl("Login"), params,
				response -> {
					if (response.optString("cmd").toLowerCase().matches("error")) {
						Toast.makeText(activity, response.optString("errorMsg"), Toast.LENGTH_LONG).show();
						return;
					}
					MyApplication.setStatsResponse(response);
					MyApplication.setUserSettings(response);
					MyApplication.setCurrencySettings(response);
					loadCars(activity, response);
					activity.startActivity(new Intent(activity, MainActivity.class)
							.putExtra("caller_activity", caller.toString()));
				},
				error -> Toast.makeText(activity, R.string.login_failed, Toast.LENGTH_LONG).show());
		MyApplication.getInstance().addToRequestQueue(request, "json_obj_req_login");
	}

	/**
	 * Loads the account's cars (TaxiStatusBrief) into carsList and, with the sign-in's myCars,
	 * the taxi ids that the taxi lists and the shift screens keep to.
	 */
	static void loadCars(final Activity activity, JSONObject session) {
		JSONObject params = new JSONObject();
		try {
			params.put("cmd", "TaxiStatusBrief");
			params.put("version", AppVersion.getVersionCode(activity));
			params.put("session", session.getString("session"));
			params.put("myId", session.getInt("myId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, MyApplication.buildServerUrl("TaxiStatusBrief"), params,
				response -> {
					if (!response.optString("cmd").toLowerCase().matches("error")) {
						MyApplication.setCarsList(response);
						MyApplication.loadTaxiIds();
					}
				},
				error -> { });
		MyApplication.getInstance().addToRequestQueue(request, "json_obj_req_cars");
	}
}
