/*
 * Shows the week's best driver in a fragment: a photo, a three-bar graph and a list of five
 * label/value rows. onCreate reads the driver's values from the shared stats JSON and scales them.
 * onCreateView builds the views and saves and shows the photo. onActivityCreated fills the list,
 * and onResume then triggers the bar animation. populateStats needs the fields set in onCreate and
 * the listView found in onCreateView, so it only works after both. onAttach stores the host
 * activity as the callback that receives the value of the second row when that row is clicked.
 */
package gr.quaribex.app.utaxi;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;


public class BestDriverFragment4 extends Fragment {

    /**
     * Same graph as the local final graph in onCreateView; the animation listener reads its bars
     * through this field once an animation ends.
     */
    BarGraph barGraph;
    Button animateButton;
    private CircularImageView photoView;
    private double income = 0;
    private double totalKm = 0;
    private int trips = 0;
    /**
     * Divisor that turns the raw integer income into currency units; it stays 1 when the JSON has
     * no "decimals" entry.
     */
    private int decimalFactor = 1;
    private String driverName, driverId, currency;
    private ListView listView;
    private StatAdapter statAdapter;
    /**
     * Host activity cast in onAttach; it receives the driver id when the second list row is
     * clicked.
     */
    MyApplication.StringCallback callback;
    List<StatItem> statItems;

    /**
     * Created during construction, so it posts to the looper of the thread that created the
     * fragment; hideButtonTask runs there.
     */
    private final Handler handler = new Handler();
    // Clicks the animate button silently so the bars animate on their own
    private Runnable hideButtonTask = new Runnable() {
        @Override
        public void run() {
            try {
                animateButton.setSoundEffectsEnabled(false);
                animateButton.performClick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Caches a row's two text views in the row's tag, so a recycled row does not need findViewById
     * again.
     */
    private class ViewHolder {
        public TextView labelView;
        public TextView valueView;
    }

    private class StatItem {
        String label;
        String value;
    }

    /**
     * Binds each StatItem to a row with a label and a value; the list holds exactly what
     * populateStats builds, five items in a fixed order.
     */
    public class StatAdapter extends ArrayAdapter<StatItem> {
        private Context context;
        private List<StatItem> items;

        public StatAdapter(Context context, List<StatItem> objects, int textViewResourceId) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated and tagged with a ViewHolder first; both branches then bind
            // the label and value the same way.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.list_item_best_driver), parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.labelView = (TextView) convertView.findViewById(R.id.textViewType);
                viewHolder.valueView = (TextView) convertView.findViewById(R.id.textViewData);
                convertView.setTag(viewHolder);

                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.labelView.setText(items.get(position).label);
                // Index 1 is the driver id row, which is also the only row that responds to clicks
                // in populateStats; its value is drawn in magenta.
                if (position == 1) {
                    holder.valueView.setTextColor(context.getResources().getColor(R.color.magenta));
                }
                holder.valueView.setText(items.get(position).value);
            } else {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.labelView.setText(items.get(position).label);
                if (position == 1) {
                    holder.valueView.setTextColor(context.getResources().getColor(R.color.magenta));
                }
                holder.valueView.setText(items.get(position).value);
            }

            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the bar animation 100 ms after the fragment resumes by clicking animateButton
        // from hideButtonTask.
        handler.postDelayed(hideButtonTask, 100);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Euro sign used when the stats JSON is missing or has no "currency" key; a
        // NullPointerException here means no stats response is loaded.
        currency = "\u20ac";
        try {
            currency = MyApplication.getStatsResponse().getString("currency");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        try {
            int decimals = MyApplication.getStatsResponse().getInt("decimals");
            // The factor is 10 raised to "decimals", e.g. decimals 2 gives 100; zero or negative
            // values leave it at 1.
            decimalFactor = 1;
            if (decimals > 0) {
                for (int i = 0; i < decimals; i++) {
                    decimalFactor *= 10;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        try {
            driverName = MyApplication.getStatsResponse().getJSONObject("stat").getString("bestDriverWeekName");
            // The raw income is divided by the factor, e.g. 12345 with decimals 2 becomes 123.45;
            // if any key is missing, the fields read so far keep their values and the rest stay at
            // their defaults.
            income = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("bestDriverWeekIncome") / decimalFactor;
            driverId = MyApplication.getStatsResponse().getJSONObject("stat").getString("bestDriverWeekId");
            // Distance is divided by 1000, e.g. 15300 becomes 15.3, which the graph and the list
            // show as kilometres.
            totalKm = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("bestDriverWeekTotKm") / 1000;
            trips = MyApplication.getStatsResponse().getJSONObject("stat").getInt("bestDriverWeekTrips");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because listView has been assigned by onCreateView and the stats fields by
        // onCreate.
        populateStats();
    }

    // The onCreateView method is called when Fragment should create its View object hierarchy,
    // either dynamically or via XML layout inflation.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View rootView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_best_driver_tabs), parent, false);
        // Must be found before loadBestDriverPhoto, which sets the decoded bitmap on this view.
        photoView = (CircularImageView) rootView.findViewById(R.id.imgDoge);
        try {
            loadBestDriverPhoto();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Resources res = getResources();

        ArrayList<Bar> points = new ArrayList<Bar>();

        Bar d = new Bar();
        d.setColor(res.getColor(R.color.green_light));
        d.setSelectedColor(res.getColor(R.color.transparent_orange));
        d.setName(MyApplication.getAppContext().getResources().getString(R.string.incomes));
        // Random starting heights only; the click handler replaces them with goal values from the
        // stats.
        d.setValue((float) Math.random() * 1000);
        points.add(d);

        d = new Bar();
        d.setColor(res.getColor(R.color.orange));
        d.setName(MyApplication.getAppContext().getResources().getString(R.string.page_km));
        d.setValue((float) Math.random() * 1000);
        points.add(d);

        d = new Bar();
        d.setColor(res.getColor(R.color.purple));
        d.setName(MyApplication.getAppContext().getResources().getString(R.string.trips));
        d.setValue((float) Math.random() * 1000);
        points.add(d);

        final BarGraph graph = (BarGraph) rootView.findViewById(R.id.bargraph);
        // Taps on the graph are turned off, so the bars change only through animateButton.
        graph.setClickable(false);
        barGraph = graph;
        barGraph.setClickable(false);
        barGraph.setBars(points);


        animateButton = (Button) rootView.findViewById(R.id.animateBarButton);
        // The bars are matched to stats by their order as added above: index 0 income with the
        // currency suffix, index 1 kilometres with " KM", and any later index trips.
        animateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int c = 0;
                for (Bar bar : graph.getBars()) {
                    if (c == 0) {
                        bar.setGoalValue((float) income);
                        bar.setValueSuffix(" " + currency);
                    } else if (c != 1) {
                        bar.setGoalValue(trips);
                    } else {
                        bar.setGoalValue((float) totalKm);
                        bar.setValueSuffix(" KM");
                    }
                    Log.d("goal val", String.valueOf(bar.getGoalValue()));
                    c++;
                }
                // Moves each bar from its current value to its goal over 1.5 s, easing in and out,
                // then calls the listener from createAnimationListener.
                graph.setDuration(1500);
                graph.setInterpolator(new AccelerateDecelerateInterpolator());
                graph.setAnimationListener(createAnimationListener());
                graph.animateToGoalValues();
            }
        });

        //Replacing actionbar title from drawer slide menu with item title
        try {
            // The activity title comes from the drawer titles array only when the fragment is not
            // inside the vpPager pager and has arguments; an out-of-range "options_number" is
            // caught by the catch below.
            if (parent.getId() != R.id.vpPager && getArguments() != null) {
                int mPosition = getArguments().getInt("options_number");
                Resources resources = getResources();
                String[] numbersArrayDrawer = resources.getStringArray(R.array.drawer_options_array_titles);
                String title = numbersArrayDrawer[mPosition];
                this.getActivity().setTitle(title);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.setHasOptionsMenu(true);

        listView = (ListView) rootView.findViewById(R.id.listView1);
        return rootView;
    }

    /**
     * Expects a data URI such as "data:image/png;base64,AAAA". It writes the decoded bytes to a
     * file and shows a sampled 70x70 bitmap of that file in photoView.
     */
    private void loadBestDriverPhoto() {
        try {
            String photoString = MyApplication.getStatsResponse().getJSONObject("stat").getString("bestDriverWeekPhoto");
            // Base64 payload after the data URI header
            String photoData = photoString.substring(photoString.indexOf(",") + 1);
            // Declared outside the inner try so the finally block below can close them.
            InputStream inputStream = null;
            OutputStream outputStream = null;
            String imagePath;
            StringBuilder imgExt = new StringBuilder();
            String extension;
            String name;
            // Text between the first "/" and the first ";", e.g. "png" for
            // "data:image/png;base64,"; a string with neither character throws an unchecked
            // exception that onCreateView catches.
            imgExt.append(photoString.substring((photoString.indexOf("/") + 1), photoString.indexOf(";")));
            extension = imgExt.toString();
            byte[] decoded = Base64.decode(photoData.getBytes(), Base64.DEFAULT);
            inputStream = new ByteArrayInputStream(decoded);
            StringBuilder imgName = new StringBuilder();
            // The file is named after the stats "myId" value, e.g. "42_BDW.png", so each new load
            // overwrites the previous photo.
            name = imgName.append(MyApplication.getStatsResponse().getString("myId") + "_BDW." + extension).toString();
            // App-specific external files directory; getActivity() must be non-null, which holds
            // while onCreateView runs.
            imagePath = new File(getActivity().getExternalFilesDir(null), name).getAbsolutePath();

            // An empty payload after the comma writes no file and leaves the photo view unchanged.
            if (!photoData.matches("")) {
                try {
                    File outputFile = new File(imagePath);
                    outputStream = new FileOutputStream(outputFile);
                    int read = 0;
                    byte[] bytes = new byte[1024];

                    // Copies the decoded bytes 1024 at a time until read returns -1.
                    while ((read = inputStream.read(bytes)) != -1) {
                        outputStream.write(bytes, 0, read);
                    }
                    System.out.println("Done!");
                    try {
                        if (outputFile.exists()) {
                            // Decodes from the file just written, so the image shown is the saved
                            // file and not the in-memory bytes.
                            Bitmap bm = BitmapUtils.decodeSampledBitmap(outputFile
                                            .getAbsolutePath(),
                                    70, 70);
                            if (photoView != null && bm != null) {
                                photoView.setImageBitmap(bm);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Both streams are closed here whether the copy succeeded or failed; each
                    // close has its own catch so that a failure on one still lets the other close.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @TargetApi(12)
    public Animator.AnimatorListener createAnimationListener() {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                ArrayList<Bar> points = new ArrayList<Bar>();
                List<Bar> pointsInit = barGraph.getBars();
                for (Bar p : pointsInit) {
                    if (p.mAnimateSpecial != 2) {
                        p.mAnimateSpecial = 0;
                        points.add(p);
                    }
                }
                // Replacing the bar list makes the graph hold only the kept bars.
                barGraph.setBars(points);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
    }

    /**
     * Builds the five rows in the fixed order name, id, income, kilometres and trips; StatAdapter
     * and the click handler rely on this order through index 1.
     */
    public void populateStats() {

        statItems = new ArrayList<StatItem>();

        StatItem item = new StatItem();
        item.label = MyApplication.getAppContext().getResources().getString(R.string.driver_name_2);
        item.value = driverName;
        statItems.add(item);

        item = new StatItem();
        /* get shared preferences for UI */
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        // The "Insika_2" preference defaults to true; it only chooses which label the id row uses,
        // and the value is driverId either way.
        boolean setInsika = settings.getBoolean("Insika_2", true);
        if (setInsika) {
            item.label = MyApplication.getAppContext().getResources().getString(R.string.driver_key_2);
        } else {
            item.label = MyApplication.getAppContext().getResources().getString(R.string.shift_driver_id);
        }
        item.value = driverId;
        statItems.add(item);

        item = new StatItem();
        item.label = MyApplication.getAppContext().getResources().getString(R.string.incomes);
        // Income is shown already divided by decimalFactor, followed by the currency symbol.
        item.value = FormatUtils.formatNumber(income) + " " + currency;
        statItems.add(item);

        item = new StatItem();
        item.label = MyApplication.getAppContext().getResources().getString(R.string.item_total_km);
        item.value = FormatUtils.formatNumber(totalKm);
        statItems.add(item);

        item = new StatItem();
        item.label = MyApplication.getAppContext().getResources().getString(R.string.trips);
        item.value = String.valueOf(trips);
        statItems.add(item);

        // The resource id passed here only satisfies the ArrayAdapter constructor; rows are
        // inflated from list_item_best_driver in getView.
        statAdapter = new StatAdapter(this.getActivity(), statItems, R.layout.fragment_best_driver_tabs);
        listView.setAdapter(statAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the id row sends its value to the host activity; clicks on the other rows
                // do nothing.
                if (position == 1) {
                    callback.onResult(statItems.get(position).value);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Fails at attach time if the host activity does not implement the callback, so the
            // later onResult call does not need a null check.
            callback = (MyApplication.StringCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDriverIDListener");
        }
    }
}
