/*
 * Runs a settings screen. It shows the signed-in driver's profile values from the stats JSON and
 * an avatar whose file path is stored in default SharedPreferences per user id. It also loads a
 * preference resource in which a data-server list controls whether a custom server URL field is
 * editable. The host activity must implement SettingsFragmentListener: onCreateView calls
 * onSettingsReady, and each avatar change calls onImageUpdated. Avatar picks, camera captures and
 * profile edits come back through onActivityResult. While the fragment is resumed, preference
 * changes open dialogs that write server keys and recreate the activity. A static restart flag
 * then makes the next onActivityCreated schedule a relaunch and end the process.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import java.io.File;

import org.json.JSONException;

import base.BaseFragment;

public class SettingsFragment extends BaseFragment implements OnSharedPreferenceChangeListener {

	Fragment selfFragment = this;
	/**
	 * Set in onAttach and then called without null checks, so every callback assumes the fragment
	 * is attached to an implementing activity.
	 */
	SettingsFragmentListener listener;
	/**
	 * The seven profile views are filled by bindDriverInfo and refreshed from edit results, and
	 * their current text is sent to the edit screen.
	 */
	private TextView firstNameText;
	private TextView lastNameText;
	private TextView currencyText;
	private TextView addressText;
	private TextView emailText;
	private TextView phoneText;
	private TextView decimalsText;
	private ImageView userImageView;

	/**
	 * File name under external storage that a camera result (request 2) is read from; while null,
	 * that result is discarded with a toast.
	 */
	private String cameraImageName;
	private Uri pickedImageUri;

	/**
	 * Static so it survives activity recreate(). A dialog sets it, and the fragment rebuilt by
	 * recreate() sees it in onActivityCreated and relaunches the app.
	 */
	private static boolean needsRestart;
	/**
	 * While true, it suppresses that relaunch; only the custom-server choice sets it true.
	 */
	private static boolean customServerActive;

	private CheckBoxPreference googleApiPref;
	/**
	 * Checkbox state captured when the preferences were loaded, kept as the baseline for
	 * hasGoogleApiChanged.
	 */
	private boolean googleApiInitiallyEnabled;
	private EditTextPreference serverUrlPref;
	private ListPreference dataServerPref;

	/**
	 * The host activity must implement this, because onAttach casts the activity to it.
	 */
	public static interface SettingsFragmentListener {
		public void onImageUpdated();
		public void onSettingsReady();
	}

	/**
	 * Looks up the seven value views, then fills them in order from the stats JSON, converting
	 * decimals from an int. A missing key (JSONException) or missing stats (NullPointerException)
	 * stops at the first failing field, so that field and all later ones keep their inflated text.
	 */
	private void bindDriverInfo(View v) {
		firstNameText = (TextView) v.findViewById(R.id.toolbarDriverText1Value);
		lastNameText = (TextView) v.findViewById(R.id.toolbarDriverText2Value);
		currencyText = (TextView) v.findViewById(R.id.toolbarDriverText3Value);
		addressText = (TextView) v.findViewById(R.id.toolbarDriverText4Value);
		emailText = (TextView) v.findViewById(R.id.toolbarDriverText5Value);
		phoneText = (TextView) v.findViewById(R.id.toolbarDriverText6Value);
		decimalsText = (TextView) v.findViewById(R.id.toolbarDriverText7Value);

		try {
			firstNameText.setText(MyApplication.getStatsResponse().getString("firstname"));
			lastNameText.setText(MyApplication.getStatsResponse().getString("lastname"));
			currencyText.setText(MyApplication.getStatsResponse().getString("currency"));
			addressText.setText(MyApplication.getStatsResponse().getString("address"));
			emailText.setText(MyApplication.getStatsResponse().getString("email"));
			phoneText.setText(MyApplication.getStatsResponse().getString("phone"));
			decimalsText.setText(String.valueOf(MyApplication.getStatsResponse().getInt("decimals")));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (final NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the path stored under "UserImage_" plus the user id, then decodes the file sampled
	 * toward 100x100. Missing stats or a missing id ends the method silently.
	 */
	private void loadUserImage() {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		try {
			final String path = sp.getString("UserImage_"+MyApplication.getStatsResponse().getString("myId"), "");
			// The empty default means no image has been saved for this user id.
			if (path.matches(""))
			{
				// no image stored for this user
			} else {
				try {
					final File file = new File(path);
					if (file.exists()) {
						Bitmap bitmap = BitmapUtils.decodeSampledBitmap(file.getAbsolutePath(), 100, 100);

						if (userImageView != null && bitmap != null) {
							userImageView.setImageBitmap(bitmap);
						}

						//signalMyMainActivity
						listener.onImageUpdated();
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		} catch (final JSONException | NullPointerException e) {

		}

	}

	/**
	 * Writes under the same per-user key that loadUserImage reads; if the stats or the id are
	 * unavailable, nothing is stored.
	 */
	private void saveUserImagePath(String path) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final Editor editor = sp.edit();

		try {
			editor.putString("UserImage_"+MyApplication.getStatsResponse().getString("myId"), path);
			editor.apply();
		} catch (final NullPointerException e) {
			e.printStackTrace();
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the EnableGoogleAPI checkbox is not in the loaded preference resource.
	 */
	public boolean hasGoogleApiChanged() {
		boolean hasChanged = false;

		if (googleApiPref != null) {
			hasChanged = googleApiInitiallyEnabled != googleApiPref.isChecked();
		}

		return hasChanged;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Dispatches on request code: 3 is a gallery pick, 23 is the edit screen started by the modify
	 * button, and 2 is a camera capture. Other codes only reset the orientation.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// Restores sensor-driven orientation for every result, whatever the request code.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

// image pick from gallery
		if (requestCode == 3) {
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 3;
				// A null data intent throws here; the catch below then restores the stored avatar
				// and shows the failure toast.
				pickedImageUri = data.getData();

				// Prefers the MediaStore DATA path and falls back to the URI's own path when the
				// provider gives none.
				String path = this.getPathFromUri(pickedImageUri);
				if (path == null) {
					path = pickedImageUri.getPath();
				}

				Bitmap bitmap = null;
				if (path != null) {
					bitmap = BitmapUtils.decodeSampledBitmap(path, 100, 100);
				}

				// The path is persisted and the listener notified only when the bitmap decoded.
				// Otherwise the previously saved image is reloaded, so a failed pick leaves the
				// stored avatar untouched.
				if (userImageView != null && bitmap != null) {
					userImageView.setImageBitmap(bitmap);
					saveUserImagePath(path);

					//signalMyMainActivity
					listener.onImageUpdated();
				} else {
					loadUserImage();
					Toast.makeText(getActivity(), getResources().getString(
							R.string.msg_failed_load_image),
							Toast.LENGTH_LONG).show();
				}
			} catch (final NullPointerException e) {
				e.printStackTrace();

				loadUserImage();
				Toast.makeText(getActivity(), getResources().getString(
						R.string.msg_failed_load_image),
						Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == 23) {
// edit settings
			if (data == null || data.getExtras() == null) {
				return;
			}

			// This local shadows the static field: it only finishes the activity and schedules no
			// relaunch.
			final boolean needsRestart = data.getExtras().getBoolean("RESTART", false);

			if (firstNameText != null) {
				// Keys mirror those put by the modify button. "mobile" goes to phoneText, and
				// decimals arrive as a String here, unlike the int read in bindDriverInfo.
				firstNameText.setText(data.getExtras().getString("firstname"));
			}

			if (lastNameText != null) {
				lastNameText.setText(data.getExtras().getString("lastname"));
			}

			if (currencyText != null) {
				currencyText.setText(data.getExtras().getString("currency"));
			}

			if (addressText != null) {
				addressText.setText(data.getExtras().getString("address"));
			}

			if (emailText != null) {
				emailText.setText(data.getExtras().getString("email"));
			}

			if (phoneText != null) {
				phoneText.setText(data.getExtras().getString("mobile"));
			}

			if (decimalsText != null) {
				decimalsText.setText(data.getExtras().getString("decimals"));
			}

// if some fields have changed, should close the app
			if (needsRestart) {
				getActivity().finish();
			}

		} else if (requestCode == 2) {
// image generated from camera
			if (cameraImageName == null) {
				Toast.makeText(getActivity(), "Unexpected error. Image discarded.",
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					// A cancelled capture reloads the saved image.
					if (resultCode == Activity.RESULT_CANCELED) {
						loadUserImage();
						return;
					}

					// Only a result with no returned intent is handled, reading the file named
					// cameraImageName from the external storage root; a non-null intent changes
					// nothing.
					if (data == null) {
						final File file = new File(Environment.getExternalStorageDirectory(), cameraImageName);
						Bitmap bitmap = BitmapUtils.decodeSampledBitmap(file.getAbsolutePath(), 100, 100);
						if (userImageView != null && bitmap != null) {
							userImageView.setImageBitmap(bitmap);
						}
						// The path is saved even when decoding returned null.
						saveUserImagePath(file.getAbsolutePath());

						//signalMyMainActivity
						listener.onImageUpdated();
					}
				} catch (final NullPointerException e) {
					loadUserImage();
					Toast.makeText(getActivity(), getResources().getString(
							R.string.msg_failed_load_image),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A failed cast is rethrown with a message naming the activity.
			listener = (SettingsFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSettingsFragmentLoadedListener");
		}
	}

	/**
	 * Picks the preference resource and syncs the server controls, after first handling a pending
	 * relaunch. REMOVE_CUSTOM_SERVER defaults to true and URL_SERVER_ID to 1 when unset.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		int iDataServer;
		boolean bCustomServerNotSelected;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		bCustomServerNotSelected = sp.getBoolean("REMOVE_CUSTOM_SERVER", true);

		iDataServer = sp.getInt("URL_SERVER_ID", 1);

		// Example: the language dialog sets needsRestart true and customServerActive false, then
		// calls recreate(). The new fragment arrives here and relaunches.
		if (needsRestart && !customServerActive) {
			needsRestart = false;

			// schedule a relaunch of the app and terminate the current process
			Intent mainActivity = new Intent(getActivity(), SplashFlipperActivity.class);
			// The alarm starts SplashFlipperActivity 50 ms later, and System.exit ends this
			// process so the relaunch begins fresh. FLAG_IMMUTABLE is added on API 31 and above.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					Build.VERSION.SDK_INT >= 31 ? getActivity().getApplicationContext() : getActivity().getApplicationContext(), 123456,
					mainActivity,
					Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 50, pendingIntent);
			System.exit(0);

		}//needsRestart

		// When REMOVE_CUSTOM_SERVER is true, the resource without the custom-server entries is
		// loaded.
		int preferences_id = bCustomServerNotSelected ?
				R.xml.preferences_without_custom_server :
				R.xml.preferences;

		addPreferencesFromResource(preferences_id);
		setHasOptionsMenu(true);

		googleApiPref = (CheckBoxPreference) getPreferenceManager().findPreference("EnableGoogleAPI");
		if (googleApiPref != null) {
			googleApiInitiallyEnabled = googleApiPref.isChecked();
		}
		dataServerPref = (ListPreference) getPreferenceManager().findPreference("DataServerPref");
		if (dataServerPref != null) {
			// Compares the stored id with the list's entry label, not its value, using a regex
			// match. Example: stored id 3 with entry "1" sets the value to "3".
			if (!String.valueOf(iDataServer).matches(dataServerPref.getEntry().toString())) {
				dataServerPref.setValue(String.valueOf(iDataServer));
			}
		}
		serverUrlPref = (EditTextPreference) getPreferenceManager().findPreference("ServerUrl");

		// Set current state of serverUrl EditText setting
		if (dataServerPref != null && dataServerPref.getEntry().toString().matches("2")) {
			if (serverUrlPref == null) {
				return;
			}
			serverUrlPref.setEnabled(true);
		} else {
			if (serverUrlPref == null) {
				return;
			}
			serverUrlPref.setEnabled(false);
		}
		// The field stays selectable in both branches; only its enabled state differs.
		serverUrlPref.setSelectable(true);
	}

	/**
	 * Reads the DATA column of the first row. Returns null when the query yields no cursor, no
	 * DATA column or no rows, and the cursor's lifetime is managed by the activity.
	 */
	public String getPathFromUri(final Uri uri) {
		final String[] projection = {MediaStore.Images.Media.DATA};
		@SuppressWarnings("deprecation")
		final Cursor cursor = getActivity().managedQuery(uri, projection, null, null,
				null);

		if (cursor == null) {
			return null;
		}

		final int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0 || !cursor.moveToFirst()) {
			return null;
		}
		return cursor.getString(column_index);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_settings),
				container, false);

// get user's avatar
		userImageView = (ImageView) view.findViewById(R.id.imgUser);

// get device screen size
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

// determine device type (tablet or smartphone)
		boolean largeScreen = (getActivity().getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;

		String ourDevice;
		ourDevice = largeScreen ? "tablet" : "phone";

		// Only phones get the header layout added above the preference list.
		if (!ourDevice.matches("tablet")) {
			View headerView = getLayoutInflater().inflate(R.layout.fragment_settings_header, null);
			ListView listView = (ListView) view.findViewById(android.R.id.list);
			listView.addHeaderView(headerView);
		}

		final Button button = (Button) view.findViewById(R.id.buttonModify);
		// Sends the views' current text to EditSettingsActivity under request 23. onActivityResult
		// writes the returned values back into the same views.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyApplication.getAppContext(), EditSettingsActivity.class);
				intent.putExtra("firstname", firstNameText.getText().toString());
				intent.putExtra("lastname", lastNameText.getText().toString());
				intent.putExtra("currency", currencyText.getText().toString());
				intent.putExtra("address", addressText.getText().toString());
				intent.putExtra("email", emailText.getText().toString());
				intent.putExtra("mobile", phoneText.getText().toString());
				intent.putExtra("decimals", decimalsText.getText().toString());
				startActivityForResult(intent, 23);
			}
		});

		bindDriverInfo(view);

		try {
			// The title is set only outside the pager container and when arguments exist.
			// options_number indexes the drawer titles array; a bad index, a null container or a
			// host that is not MainActivity is caught below.
			if (container.getId() != R.id.vpPager) {
				if (this.getArguments() != null) {
					int optionNumber = getArguments().getInt("options_number");

					String[] navigationTitles = MyApplication.getAppContext().getResources().getStringArray(R.array.drawer_options_array_titles);
					String title = navigationTitles[optionNumber];
					getActivity().setTitle(title);
				}
			}

			ActionBar actionBar = ((MainActivity) getActivity()).getMainActionBar();
			if (actionBar != null) {
				actionBar.setIcon(getResources().getDrawable(R.drawable.drawer_menu_icon));
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Called outside the try, so it runs even if the title or action bar setup failed.
		listener.onSettingsReady();

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home behaves as back.
			getActivity().onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// Pairs with the registration in onResume, so change dialogs only open while this
			// fragment is resumed.
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reloads the avatar and syncs the server controls, registering for preference changes last.
	 */
	@Override
	public void onResume() {
		super.onResume();

		loadUserImage();

		if (dataServerPref != null) {
			dataServerPref.setSummary("Selected Data Server: " + dataServerPref.getEntry().toString());
			// This check uses the list's value, while onActivityCreated checks its entry label.
			if (dataServerPref.getValue().matches("2")) {
				if (serverUrlPref != null) {
					serverUrlPref.setEnabled(true);
					serverUrlPref.setSelectable(true);
				}

			} else {
				if (serverUrlPref != null) {
					serverUrlPref.setEnabled(false);
					serverUrlPref.setSelectable(true);
				}
			}
		}

		if (serverUrlPref != null) {
			String ourServerUrl = serverUrlPref.getText().toString();
			serverUrlPref.setSummary(ourServerUrl);

			// Example: with value "2" the summary shows the URL; with any other value it shows the
			// generic server text.
			if (dataServerPref != null && dataServerPref.getValue().matches("2")) {
				serverUrlPref.setSummary(ourServerUrl);
			} else {
				serverUrlPref.setSummary(getResources().getString(R.string.server_settings_summary));
			}
		}

		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("EnableLanguageServer")) {

			try {
				// Choosing close sets the restart flags and recreates, which leads to the relaunch
				// in onActivityCreated; choosing later only dismisses.
				new AlertDialog.Builder(getActivity())
						.setMessage(getResources().getString(R.string.comm_settings_restart_msg)).setTitle(
								getResources().getString(R.string.comm_settings_restart_title))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.comm_settings_close_app),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										System.out.println("positive");
										needsRestart = true;
										customServerActive = false;
										getActivity().recreate();
									}
								})
						.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								System.out.println("cancled");
							}
						}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}//if "EnableLanguageServer"

		// For any value except "2", the dialog has a single, non-cancelable button that saves the
		// choice and restarts.
		if (key.equals("DataServerPref")) {

			try {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				String ourMessage = getResources().getString(R.string.comm_settings_restart_msg);
				String ourTitle = getResources().getString(R.string.comm_settings_restart_title);
				String ourMessageOption = getResources().getString(R.string.comm_settings_close_app);
				DialogInterface.OnClickListener ourListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						System.out.println("positive");
						needsRestart = true;

						dataServerPref.setSummary("Selected Data Server: " + dataServerPref.getEntry().toString());

						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
						Editor editor = sharedPref.edit();
						// Maps the value to stored flags: "0" gives Insika_2 false and id 0, "1"
						// gives true and 1, and "3" gives true and 3. Any other value writes
						// neither key.
						editor.putString("DATA_SERVER_CHOICE", dataServerPref.getValue());

						if (dataServerPref.getValue().matches("0")) {
							editor.putBoolean("Insika_2", false);
							editor.putInt("URL_SERVER_ID", 0);
						} else if (dataServerPref.getValue().matches("1")) {
							editor.putBoolean("Insika_2", true);
							editor.putInt("URL_SERVER_ID", 1);
						} else if (dataServerPref.getValue().matches("3")) {
							editor.putBoolean("Insika_2", true);
							editor.putInt("URL_SERVER_ID", 3);
						}

						editor.commit();
						editor.apply();

						customServerActive = false;
						if (serverUrlPref != null) {
							serverUrlPref.setEnabled(false);
							serverUrlPref.setSelectable(true);
							serverUrlPref.setSummary(getResources().getString(R.string.server_settings_summary));
							// REMOVE_CUSTOM_SERVER is set true only when the URL field exists, so
							// the next load drops the custom-server entries.
							editor.putBoolean("REMOVE_CUSTOM_SERVER", true);
							editor.commit();
							editor.apply();
						}
						// With needsRestart true and customServerActive false, the fragment
						// rebuilt here triggers the relaunch.
						getActivity().recreate();

					}
				};

				// The custom choice ("2") replaces the dialog. It stores id 2, sets
				// customServerActive and clears REMOVE_CUSTOM_SERVER. Because needsRestart is not
				// set, recreate only reloads the full preference resource with the editable URL
				// field.
				if (dataServerPref.getValue().matches("2")) {
					ourTitle = "Edit Custom URL";
					ourMessage = "Edit the URL of Custom Data Server and manually restart App to apply changes";
					ourMessageOption = "Edit URL";
					ourListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dataServerPref.setSummary("Selected Data Server: " + dataServerPref.getEntry().toString());

							SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
							Editor editor = sharedPref.edit();
							editor.putString("DATA_SERVER_CHOICE", dataServerPref.getValue());
							editor.putBoolean("Insika_2", false);
							editor.putInt("URL_SERVER_ID", 2);
							editor.commit();
							editor.apply();

							customServerActive = true;
							if (serverUrlPref != null) {
								serverUrlPref.setEnabled(true);
								serverUrlPref.setSelectable(true);
							}
							if (serverUrlPref != null) {
								String ourServerUrl = serverUrlPref.getText().toString();
								serverUrlPref.setSummary(ourServerUrl);

							}
							editor.putBoolean("REMOVE_CUSTOM_SERVER", false);
							editor.commit();
							editor.apply();
							getActivity().recreate();

						}
					};
				}

				builder.setPositiveButton(ourMessageOption, ourListener);
				builder.setMessage(ourMessage).setTitle(ourTitle)
						.setCancelable(false).show();

			} catch (Exception e) {
				try {
					e.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}  //if DataServerPref


		// On close, the id 2 flags are rewritten only while the list value is still "2".
		// customServerActive is cleared, so the recreate leads to a relaunch.
		if (key.equals("ServerUrl")) {
			try {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				new AlertDialog.Builder(getActivity())
						.setMessage(getResources().getString(R.string.comm_settings_restart_msg)).setTitle(
						getResources().getString(R.string.comm_settings_restart_title))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.comm_settings_close_app),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										System.out.println("positive");
										needsRestart = true;
										customServerActive = false;

										// Uses the preferences captured when the change arrived.
										SharedPreferences sp = sharedPref;
										if (dataServerPref.getValue().matches("2")) {
											Editor editor2 = sp.edit();
											editor2.putBoolean("Insika_2", false);
											editor2.putInt("URL_SERVER_ID", 2);

											sp.getString("ServerUrl", "").indexOf("api");

											editor2.apply();
											editor2.commit();
										}

										getActivity().recreate();
									}
								})
						.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								System.out.println("canceled");
							}
						}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The summary updates to the new URL whether or not the dialog is answered.
			if (serverUrlPref != null) {
				String ourServerUrl = serverUrlPref.getText().toString();
				serverUrlPref.setSummary(ourServerUrl);
			}

		}

		// Copies the checkbox into "googleCharts" at once, with no dialog or restart.
		if (key.equals("EnableGoogleAPI") && googleApiPref != null) {
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			final Editor editor = sp.edit();
			editor.putBoolean("googleCharts", googleApiPref.isChecked());
			editor.commit();
			editor.apply();
		}
	}
}
