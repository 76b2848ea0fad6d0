package gr.quaribex.app.utaxi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

/**
 * Shows the taxi list from MyApplication as a yellow polyline with a green start marker, yellow
 * middle markers and a red end marker. It can also replay the route point by point with the
 * camera.
 */
public class LocationPolylineActivity extends AppCompatActivity implements OnMapReadyCallback {
	private SupportMapFragment mapFragment;
	GoogleMap map;
	//Flag indicating whether we have called bound on the map
	//Has always false value unless a user clicks the fit map button
	private boolean fitAllBounds = false;
	//A runnable which move the camera to the start position
	private Runnable cameraRunnable;
	//A callback which continue the animation
	private GoogleMap.CancelableCallback animationCallback;
	//A handler to run the cameraRunnable
	private Handler handler = new Handler();
	//A list which have all the points
	ArrayList<LatLng> points;
	//A list which have all the points to draw the dynamic polyline
	ArrayList<LatLng> animatedPoints;
	//Log Identifier
	public static final String TAG= LocationPolylineActivity.class.getSimpleName();
	//Current point index
	private static int currentIndex=-1;

	/**
	 * Each entry in "items" needs "lat" and "lon". If "items" is missing, points and
	 * animatedPoints stay empty. A bad entry stops the loop and keeps the points read before it.
	 * The map is requested only after parsing, so onMapReady sees the finished list.
	 */
	private void loadRoute() {
		JSONObject taxiListJSON = MyApplication.getTaxiList();
		try
		{
			points = new ArrayList<>();
			animatedPoints= new ArrayList<>();
			JSONArray items = taxiListJSON.getJSONArray("items");
			for (int counter=0;counter<items.length(); counter++)
			{
				JSONObject item = items.getJSONObject(counter);

				LatLng listingLocation = new LatLng(item.getDouble("lat"), item.getDouble("lon"));
				points.add(listingLocation);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}
	/**
	 * Safe animate to a camera update
	 * @param cu The camera update
	 */
	private void animateCamera(CameraUpdate cu,GoogleMap.CancelableCallback ca){
		try {
			// The duration is always 2000 ms. Any exception from the map is logged and dropped.
			map.animateCamera(cu, Math.max(2000, 1), ca);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Check if location permission is granted and request it if it is not.
	 */
	private boolean checkLocationPermission(){
		// OR-ing into zero keeps the raw check result. When this returns false it has already
		// asked for permission, and loadRoute then runs from onRequestPermissionsResult.
		int hasLocationPermission=0;
		hasLocationPermission |= ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
		if(hasLocationPermission!=PackageManager.PERMISSION_GRANTED){
			requestLocationPermission();
			return false;
		}
		return true;
	}
	/**
	 * Has coarse location permission
	 * @return true if has the permission
	 */
	private boolean hasLocationPermission(){
		int hasLocationPermission=0;
		hasLocationPermission |= ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
		if(hasLocationPermission==PackageManager.PERMISSION_GRANTED){
			return true;
		}
		return false;
	}
	/**
	 * Draw all the route between all of the points
	 * @param fitBounds not read; the fitAllBounds field decides how the bounds are applied
	 */
	private void drawRoute(boolean fitBounds){
		float hue;
		for (int i = 0; i < points.size(); i++) {
			currentIndex = i;
			MarkerOptions markerOptions = new MarkerOptions();
			animatedPoints.add(points.get(currentIndex));
			markerOptions.position(points.get(currentIndex));
			if (currentIndex == 0) {
				markerOptions.title(getResources().getString(R.string.start_event));
				hue = BitmapDescriptorFactory.HUE_GREEN;
			}else if(currentIndex == points.size() - 1 ) {
				markerOptions.title(getResources().getString(R.string.end_event));
				hue = BitmapDescriptorFactory.HUE_RED;
			}
			else
			{
				markerOptions.title(getResources().getString(R.string.middle_event));
				hue = BitmapDescriptorFactory.HUE_YELLOW;
			}
			markerOptions.icon(BitmapDescriptorFactory.defaultMarker(hue));
			markerOptions.snippet("Latitude:" +points.get(currentIndex).latitude+","+"Longitude:"+points.get(currentIndex).longitude);
			// Log some debugging information about the location
			Log.d(TAG,"Latitude:" +points.get(currentIndex).latitude+","+"Longitude:"+points.get(currentIndex).longitude);
			PolylineOptions polylineOptions = new PolylineOptions();
			polylineOptions.color(Color.YELLOW);
			polylineOptions.width(3);
			polylineOptions.addAll(animatedPoints);
			// Add a polyline to the map
			final GoogleMap map =this.map;
			map.addPolyline(polylineOptions);
			map.addMarker(markerOptions);
		}
		final View view = mapFragment.getView();
		if (fitAllBounds == false){
			// Set a callback when the view tree is fully loaded to calculate
			// and apply bounds
			if(view.getViewTreeObserver().isAlive()) {
				// newLatLngBounds without a size needs the map view to be laid out, so the bounds
				// wait for a layout pass. The listener removes itself only after the bounds build.
				// With no points, build() throws and the listener retries on every layout.
				view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {

						LatLngBounds.Builder builder = new LatLngBounds.Builder();
						for (int i = 0; i < points.size(); i++) {
							builder.include(points.get(i));
						}
						try {
							LatLngBounds bounds = builder.build();
							view.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
							final CameraUpdate cu = CameraUpdateFactory
									.newLatLngBounds(bounds, 50);
							animateCamera(cu, null);
						}catch (Exception e)
						{
							e.printStackTrace();
						}

					}
				});
			}
		} else{
			// Apply the bounds at once
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (int i = 0; i < points.size(); i++) {
				builder.include(points.get(i));
			}
			// This branch is taken only from the menu, when the view is already laid out, so the
			// bounds apply at once with 50 px padding.
			try {
				LatLngBounds bounds = builder.build();
				final CameraUpdate cu = CameraUpdateFactory
						.newLatLngBounds(bounds, 50);
				animateCamera(cu, null);
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Move the camera to the start position with animation
	 */
	private void moveCameraToStart(){
		// Does nothing without a point to start from. When this 500 ms
		// move ends, animationCallback starts the step-by-step replay.
		if (points == null || points.isEmpty()) {
			return;
		}
		final CameraPosition position;
		position = new CameraPosition.Builder().target(points.get(0))
				.bearing(45f).tilt(90f).zoom(16f).build();
		try {
			map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 500, animationCallback);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Request location permission
	 */
	private void requestLocationPermission() {
		// The code 1000 must match the one checked in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1000);
	}
	/**
	 * Restart the animation
	 */
	private void startAnimation() {
		// Resetting currentIndex to -1 lets the pre-increment in onFinish start at point 0.
		// cameraRunnable comes from onResume, and the first move runs after 1000 ms.
		if (map != null) {
			map.clear();
		}
		if(animatedPoints!=null) {
			animatedPoints.clear();
			currentIndex=-1;
		}
		handler.postDelayed(cameraRunnable, 1000);
	}

	/**
	 * Restart the route
	 */
	private void restartRoute(){
		// Clears the map and draws the whole route again, including markers.
		if(map!=null)
			map.clear();
		if(animatedPoints!=null) {
			animatedPoints.clear();
			currentIndex=-1;
		}
		drawRoute(fitAllBounds);
	}
	@Override 
	public boolean onSupportNavigateUp() {
		Intent upIntent = new Intent(this, MainActivity.class);
		if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
			//This activity is NOT part of this app's task, so create a new task
			//when navigating up, with a synthesized back stack
			TaskStackBuilder.create(this).addNextIntent(upIntent).startActivities();
			//End this activity when the backstack has been created
			finish();
		} else {
			//This activity is part of this app's task, so simply
			//navigate up to the logical parent activity.
			onBackPressed();
		}
		return super.onSupportNavigateUp();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The route loads now only if permission is already held; otherwise it waits for the
		// permission result.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_polyline);
		////check location permission and display the route if we have permission
		if(checkLocationPermission())
			loadRoute();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_location_polyline, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		switch (id) {
		case R.id.action_start_animation:
			startAnimation();
			return true;
		// This sets fitAllBounds to true so drawRoute applies the bounds at once instead of
		// waiting for a layout. The flag is then reset so later redraws wait again.
		case R.id.action_stop_animation:
			////Release the map fit all bounds lock and restart the route
			fitAllBounds = true;
			restartRoute();
			fitAllBounds=false;
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//Stop the animation
		handler.removeCallbacks(cameraRunnable);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only request 1000 with a non-empty result is handled; other results are ignored.
		if (requestCode == 1000 &&
				grantResults != null &&
				grantResults.length > 0) {
			if(grantResults[0] != PackageManager.PERMISSION_GRANTED){
				//Toast to explain that the location permission was denied
				Toast.makeText(this,getResources().getString(R.string.permission_denied_location),
						Toast.LENGTH_SHORT).show();
			} else {
				loadRoute();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The replay callback and runnable are rebuilt on every resume. onPause removes only the
		// pending runnable.
		fitAllBounds=false;
		//Setup the callback
		animationCallback = new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {

				// The pre-increment moves -1 to 0 on the first call. Past the last point the index
				// goes back to -1 and the chain stops. currentIndex is static, so all instances
				// share it.
				if( ++currentIndex < points.size()){
					final CameraPosition position;
					float tilt = 0f;
					// From the second point on, tilt is always 0 and the zoom stays at the
					// camera's current level.
					if(currentIndex >= 1){
						final LatLng b =
								new LatLng(points.get(currentIndex).latitude,points.get(currentIndex).longitude);
						final LatLng a =
								new LatLng(points.get(currentIndex - 1).latitude,points.get(currentIndex -1).longitude);
						CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder()
								.target(points.get(currentIndex));
						if(currentIndex < points.size() - 1){
							tilt = 0f;
						}
						position = cameraPositionBuilder
								.tilt(tilt)
								.zoom(map.getCameraPosition().zoom).build();
					}else{
						// Tilt the first point unless it is also the last one
						tilt = currentIndex < points.size() - 1 ? 90f : 0f;
						position = new CameraPosition.Builder()
								.target(points.get(currentIndex))
								.tilt(tilt)
								.zoom(map.getCameraPosition().zoom).build();
					}

					MarkerOptions markerOptions = new MarkerOptions();
					float hue;
					animatedPoints.add(points.get(currentIndex));
					markerOptions.position(points.get(currentIndex));
					if (currentIndex == 0) {
						markerOptions.title(getResources().getString(R.string.start_event));
						hue = BitmapDescriptorFactory.HUE_GREEN;
					}else if(currentIndex == points.size() - 1) {
						markerOptions.title(getResources().getString(R.string.end_event));
						hue = BitmapDescriptorFactory.HUE_RED;
					}
					else
					{
						markerOptions.title(getResources().getString(R.string.middle_event));
						hue = BitmapDescriptorFactory.HUE_YELLOW;
					}
					markerOptions.icon(BitmapDescriptorFactory.defaultMarker(hue));
					markerOptions.snippet("Latitude:" +points.get(currentIndex).latitude+","+"Longitude:"+points.get(currentIndex).longitude);
					// Log some debugging information about the location
					Log.d(TAG,"Latitude:" +points.get(currentIndex).latitude+","+"Longitude:"+points.get(currentIndex).longitude);
					PolylineOptions polylineOptions = new PolylineOptions();
					polylineOptions.color(Color.YELLOW);
					polylineOptions.width(3);
					polylineOptions.addAll(animatedPoints);


					// As in drawRoute, each step adds a new polyline of all points so far on top
					// of the earlier ones.
					map.addPolyline(polylineOptions);
					map.addMarker(markerOptions);

					// Continue the animation with the next point
					map.animateCamera(
							CameraUpdateFactory.newCameraPosition(position), 500,
							animationCallback);


				}else{
					// Lets the next start replay from point 0.
					currentIndex = -1;
				}

			}

			// A cancelled move ends the replay here without resetting the index; startAnimation
			// resets it before the next run.
			@Override
			public void onCancel() {
			}

		};
		cameraRunnable = new Runnable() {

			@Override
			public void run() {
				moveCameraToStart();
			}
		};
	}
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The map must be set before drawing. The points were already parsed by loadRoute before
		// getMapAsync was called.
		this.map = googleMap;
		////Start drawing the route if we have permission
		if(hasLocationPermission())
			restartRoute();
	}
}
