package gr.quaribex.app.utaxi;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: sign in, or try the demo account, which opens MainActivity with this activity as
 * its caller (leaving it turns demo_account off again).
 */
public class SplashFlipperActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		findViewById(R.id.buttonSignIn).setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
		findViewById(R.id.buttonDemo).setOnClickListener(v -> {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("demo_account", true).apply();
			LoginActivity.send(this, "demo", "demo", SplashFlipperActivity.class);
		});
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep_me_signed_in", false)) {
			startActivity(new Intent(this, LoginActivity.class));
		}
	}
}
