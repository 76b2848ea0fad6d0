/*
 * Signs in through FleetMapTest, walks from T101 through its shifts and trips to a trip's Type
 * row, then calls allow() and inspects the route activity's map through MapHand. The expected
 * points are the first trip of the first shift in FleetMapTest.data().
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapHand;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A trip's route map (TripMap → LocationPolylineActivity), opened from the trip's details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripRouteTest {

    @Test
    public void tripsTypeRowOpensItsRouteWithStartMiddleAndEndMarkers() throws Exception {
        AppHost host = FleetMapTest.signedIn().drawer(4).tapText("T101").tapText("Taxi shifts")
                .tapText("Total trips").tapText("Type").allow();
        GoogleMap map = MapHand.of(((LocationPolylineActivity) host.activity()).getSupportFragmentManager()
                .findFragmentById(R.id.map));
        JSONArray route = FleetMapTest.data().getJSONArray("shifts").getJSONObject(0).getJSONArray("trips")
                .getJSONObject(0).getJSONArray("route"); // T101's last shift, its first trip
        List<LatLng> expected = new ArrayList<>();
        for (int i = 0; i < route.length(); i++) {
            expected.add(new LatLng(route.getJSONArray(i).getDouble(0), route.getJSONArray(i).getDouble(1)));
        }
        // The route is taken as the last polyline added, so the check reads the end of the list
        // rather than the start.
        List<Polyline> lines = MapHand.polylines(map);
        assertEquals(expected, lines.get(lines.size() - 1).getPoints());
        assertEquals(Color.YELLOW, lines.get(lines.size() - 1).getColor());
        List<String> titles = new ArrayList<>();
        for (Marker marker : MapHand.markers(map)) titles.add(marker.getTitle());
        // Markers must come in this order: one Start, two Point, one End.
        assertEquals(List.of("Start", "Point", "Point", "End"), titles);
        host.close();
    }
}
