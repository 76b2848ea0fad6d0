/*
 * Shows hired, for-hire and closed counts from the app's stats response as text and as an animated
 * pie graph, and reports slice clicks to the hosting activity. onCreate reads the three counts,
 * onCreateView fills the labels and adds one slice of value 1 for each nonzero count, and onResume
 * then sets each slice's goal to its count and animates toward it. slicesEnabled records which of
 * the three slots got a slice, so sliceIndexFor can turn a graph click index back into a slot
 * index. The host must implement OnLiveStatusFragmentListener.
 */
package gr.quaribex.app.utaxi;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

import org.json.JSONException;

public class LiveStatusFragment extends Fragment {
    // Slices enabled
    private boolean[] slicesEnabled;
    /**
     * Both fields are static and therefore shared by every instance; pieGraph is set in
     * onCreateView and used in onResume, so onResume relies on a view having been created.
     */
    private static PieGraph pieGraph;
    private static boolean sliceSelected;

    // Values
    private int hiredCount;
    private int forHireCount;
    private int closedCount;

    /**
     * Set in onAttach and used for both the slice clicks and the ready signal.
     */
    public OnLiveStatusFragmentListener listener;

    /**
     * Graph click indexes count only the slices that were added, so when a slot is missing they
     * differ from slot positions; this maps a click back to a slot, where 0 is hired, 1 is for
     * hire and 2 is closed.
     */
    private int sliceIndexFor(int sliceClickIndex) {
        int numEnabledSlices = 0;
        int sliceCounter = 0;
        int desiredSlice = 0;
        int clickedSlice = sliceClickIndex;

        // How many enabled slices are there?
        for (int i = 0; i < slicesEnabled.length; i++) {
            if (slicesEnabled[i]) {
                numEnabledSlices++;
            }
        }
        // Easy, only 1
        if (numEnabledSlices == 1) {
            for (int i = 0; i < slicesEnabled.length; i++) {
                if (slicesEnabled[i]) {
                    return i;
                }
            }
        }
        // Example: with slicesEnabled {true, false, true} and a click on 1, slot 0 is skipped as
        // the counter goes from 0 to 1, then slot 2 is taken, so 2 is returned.
        if  (numEnabledSlices ==  2 ){
            /**
             *  Click index 0 maps to the first enabled slice,
             *  any other index to the second one
            */
            for (int i = 0; i < slicesEnabled.length; i++) {
                if (slicesEnabled[i]) {
                    if (sliceClickIndex == 0) {
                        if (sliceCounter == 0) {
                            desiredSlice = i;
                            break;
                        }
                    }
                    else {
                        if (sliceCounter == 1) {
                            desiredSlice = i;
                            break;
                        }
                    }
                    sliceCounter++;
                }
            }
            return desiredSlice;
        }
        // Reached when all three slots are enabled, where click and slot indexes match, or when
        // none are.
        return clickedSlice;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the host does not implement the interface, because the click
            // handler and onCreateView call it unchecked.
            listener = (OnLiveStatusFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLiveStatusFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Three slots in fixed order (hired, for hire, closed); all start disabled and
        // onCreateView enables only those with a nonzero count.
        int numSlices = 3;
        slicesEnabled = new boolean[numSlices];
        for (int i = 0; i < numSlices; i++) {
            slicesEnabled[i] = false;
        }
        setHasOptionsMenu(true);

        // A JSONException stops at the failing key, so that count and any after it keep their
        // default of zero and get no slice.
        try {
            hiredCount = MyApplication.getStatsResponse().getJSONObject("stat").getInt("hired");
            forHireCount = MyApplication.getStatsResponse().getJSONObject("stat").getInt("forHire");
            closedCount = MyApplication.getStatsResponse().getJSONObject("stat").getInt("closed");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_holo_live_status), container, false);

        TextView hired =  (TextView)view.findViewById(R.id.text_live_2);
        TextView forhire =  (TextView)view.findViewById(R.id.text_live_3);
        TextView closed =  (TextView)view.findViewById(R.id.text_live_4);

        // Appended, so each count follows whatever label text the layout already gives its view.
        hired.append(Integer.toString(hiredCount));
        forhire.append(Integer.toString(forHireCount));
        closed.append(Integer.toString(closedCount));

        // Reset for each new view so its first slice click is reported.
        sliceSelected = false;
        final Resources res = getResources();

        // init pie graph
        pieGraph =  (PieGraph)view.findViewById(R.id.piegraph);

        // 1st Slice
        PieSlice slice = new PieSlice();
        // onResume compares getTitle() of each slice with "1", "2" and "3" to choose the count, so these
        // strings must stay in step with it.
        if (hiredCount != 0) {
            slicesEnabled[0] = true;
            slice.setColor(res.getColor(R.color.orange));
            slice.setSelectedColor(res.getColor(R.color.transparent_orange));
            // Every slice starts with value 1, so the graph first shows equal parts until onResume
            // sets the real counts as goals.
            slice.setValue(1);
            slice.setTitle(String.valueOf(1));
            pieGraph.addSlice(slice);
        }

        if (forHireCount != 0) {
            slicesEnabled[1] = true;
            slice = new PieSlice();
            slice.setColor(res.getColor(R.color.green_light));
            slice.setValue(1);
            slice.setTitle(String.valueOf(2));
            pieGraph.addSlice(slice);
        }

        if (closedCount != 0) {
            slicesEnabled[2] = true;
            slice = new PieSlice();
            slice.setColor(res.getColor(R.color.purple));
            slice.setValue(1);
            slice.setTitle(String.valueOf(3));
            pieGraph.addSlice(slice);
        }

        // Set background
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), 2131230924);
        pieGraph.setBackgroundBitmap(bitmap);

        // Only the first click is reported. Later clicks are ignored until onCreateView or onDestroy
        // clears sliceSelected.
        pieGraph.setOnSliceClickedListener(new PieGraph.OnSliceClickedListener() {
            @Override
            public void onClick(int index) {
                if (!sliceSelected) {
                    // Converts the graph's position to a slot index before reporting it.
                    int sIndex = sliceIndexFor(index);
                    listener.onSliceSelected(sIndex);
                    sliceSelected = true;
                }
            }
        });

        // Sent on every view creation, before the title and icon steps below.
        listener.onStatusReady();

        try {
            // Inside the pager the title is left unchanged; otherwise the options_number argument
            // picks the title from the drawer titles array.
            if (container.getId() != R.id.vpPager) {
                if(getArguments() != null){
                    int i = getArguments().getInt("options_number");
                    String title = getResources().getStringArray(R.array.drawer_options_array_titles)[i];
                    getActivity().setTitle(title);
                }
            }
            androidx.appcompat.app.ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
            // The icon is set only when the activity has a support action bar.
            if (actionBar != null) {
                actionBar.setIcon(getResources().getDrawable(2131230924));
            }
        } catch (Exception e) {
            // Failures, such as a null container or a host that is not MainActivity, are printed
            // and the view is still returned.
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static latch so a later view accepts a first click again.
        sliceSelected = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The home button behaves like the system back button.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first

        // Only slices added in onCreateView exist here, so zero counts are skipped; matches treats
        // each title as a pattern, which for these single digits means an exact match.
        for (PieSlice s : pieGraph.getSlices()) {
            if      (s.getTitle().matches(String.valueOf(1))) {
                s.setGoalValue(hiredCount);
            }
            else if (s.getTitle().matches(String.valueOf(2))) {
                s.setGoalValue(forHireCount);
            }
            else if (s.getTitle().matches(String.valueOf(3))) {
                s.setGoalValue(closedCount);
            }
        }

        // On each resume the slices animate from their current values toward the goals set above.
        pieGraph.setDuration(1500);
        pieGraph.setInterpolator(new AccelerateDecelerateInterpolator());
        pieGraph.setAnimationListener(getAnimationListener());
        pieGraph.animateToGoalValues();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Nothing extra is saved, because onCreate reads the counts again from the stats response.
        super.onSaveInstanceState(savedInstanceState);
    }

    @TargetApi(12)
    public Animator.AnimatorListener getAnimationListener() {
        Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("piefrag","anim end");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.d("piefrag","anim cancel");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };

        return animatorListener;
    }

    /**
     * onSliceSelected receives a slot index at most once until sliceSelected is reset, and
     * onStatusReady is called from every onCreateView.
     */
    public interface OnLiveStatusFragmentListener {
        void onSliceSelected(int index);

        void onStatusReady();
    }
}
