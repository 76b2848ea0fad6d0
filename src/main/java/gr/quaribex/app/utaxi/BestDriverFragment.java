/*
 * Shows a fixed three-row list of the best driver for the week, the month and the year, read from
 * the stats JSON that MyApplication.getStatsResponse returns. onCreate derives a divisor from the
 * response's "decimals" value, and the inner adapter uses it to scale the raw income amounts
 * before display. onCreateView wires the adapter and forwards row clicks to the host activity
 * through the listener cast in onAttach. The adapter reads the stored response again on every
 * getView call, so each row shows whatever response is stored when it is bound.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs MyApplication's stats response to be stored before rows are bound; with none, each row
 * keeps the text it already had.
 */
public class BestDriverFragment extends Fragment {
    ListView listView;
    BestDriverAdapter adapter;
    /**
     * Assigned in onAttach and used by the row click handler, so the host activity must implement
     * IncomesFragment.IncomeListener.
     */
    public IncomesFragment.IncomeListener listener;
    /**
     * Equals 10 to the power of "decimals"; it stays 1 when that value is missing or not positive.
     */
    private int decimalFactor;
    public BestDriverFragment() {
    }

    List<Integer> positions = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time instead of at
            // the first row click.
            listener = (IncomesFragment.IncomeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnOverviewFragmentListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject response = MyApplication.getStatsResponse();
            int decimals = response.getInt("decimals");
            // Example: "decimals" 2 gives 100. A JSON error resets it to 1. With no stored
            // response it is also set to 1.
            decimalFactor = 1;
            // A zero or negative "decimals" skips the loop, so amounts are shown unscaled.
            if (decimals > 0)
                for (int i = 0; i < decimals; ++i) {
                    decimalFactor *= 10;
                }
        } catch (JSONException e) {
            e.printStackTrace();
            decimalFactor = 1;
        } catch (NullPointerException e) {
            e.printStackTrace();
            decimalFactor = 1;
        }
        // Required for onOptionsItemSelected to receive the home item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View rootView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_page_best_driver),
                container, false);
        listView = rootView.findViewById(R.id.pagebestdriver_listview);
        adapter = new BestDriverAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Passes the constant 3 and the clicked row index, where 0 is week, 1 is month and
                // 2 is year.
                listener.onFirstAction(3, position);
            }
        });

        try {
            // The title is only set when the page is not shown inside the overview pager
            if (container.getId() != R.id.vpPager && getArguments() != null) {
                int pos = getArguments().getInt("options_number");
                // When "options_number" is missing, getInt returns 0 and the first title is used;
                // an index past the end of the array throws and is caught, leaving the title
                // unchanged.
                String title = getResources().getStringArray(R.array.drawer_options_array_titles)[pos];
                getActivity().setTitle(title);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button behaves like the back button.
                getActivity().onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Always reports three rows whatever the stats contain; getItem and getItemId return
     * placeholders, so callers can rely only on the row position.
     */
    public class BestDriverAdapter extends BaseAdapter {
        private Context context;

        public BestDriverAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getCount() {
            // Matches the three branches in getView; any position from 3 up would reach the final
            // else and be returned unbound.
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            try {
                BestDriverViewHolder holder;
                // A row is inflated and its child views are cached in the tag only once; a
                // recycled row reuses the cached holder and skips findViewById.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.list_item_page_best_driver), parent, false);
                    holder = new BestDriverViewHolder();
                    holder.title = v.findViewById(R.id.textViewDriver_Title);
                    holder.name = v
                            .findViewById(R.id.textViewdriver_name);
                    holder.incomeLabel = v.findViewById(R.id.textViewIncome_amount);
                    holder.incomeValue = v.findViewById(R.id.textViewIncome_amount_value);
                    holder.image = v.findViewById(R.id.imageViewCup);
                    v.setTag(holder);
                } else {
                    holder = (BestDriverViewHolder) v.getTag();
                }
                // The euro sign stays when the response or its "currency" key is missing.
                String currency = "\u20ac";
                try {
                    JSONObject response = MyApplication.getStatsResponse();
                    currency = response.getString("currency");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Example: with "bestDriverWeekIncome" 12345 and decimalFactor 100, value is
                // 123.45, which FormatUtils.formatNumber formats before the currency is appended.
                Double value = 0d;
                if (position == 0) {
                    JSONObject response = MyApplication.getStatsResponse();
                    JSONObject stat = response.getJSONObject("stat");
                    value = Double.valueOf(stat.getDouble("bestDriverWeekIncome")) / decimalFactor;
                    holder.title.setText(context.getResources().getString(R.string.driver_week_title));
                    holder.name.setText(stat.getString("bestDriverWeekName"));
                    holder.incomeLabel.setText(context.getResources().getString(R.string.driver_incomes) + " ");
                    holder.incomeValue.setText(FormatUtils.formatNumber(value) + " " + currency);
                    holder.image.setImageResource(R.drawable.trofeo);
                } else if (position == 1) {
                    JSONObject response = MyApplication.getStatsResponse();
                    JSONObject stat = response.getJSONObject("stat");
                    value = Double.valueOf(stat.getDouble("bestDriverMonthIncome")) / decimalFactor;
                    holder.title.setText(context.getResources().getString(R.string.driver_month_title));
                    holder.name.setText(stat.getString("bestDriverMonthName"));
                    holder.incomeLabel.setText(context.getResources().getString(R.string.driver_incomes) + " ");
                    holder.incomeValue.setText(FormatUtils.formatNumber(value) + " " + currency);
                    holder.image.setImageResource(R.drawable.trofeo);

                } else if (position == 2) {
                    JSONObject response = MyApplication.getStatsResponse();
                    JSONObject stat = response.getJSONObject("stat");
                    value = Double.valueOf(stat.getDouble("bestDriverYearIncome")) / decimalFactor;
                    holder.title.setText(context.getResources().getString(R.string.driver_year_title));
                    holder.name.setText(stat.getString("bestDriverYearName"));
                    holder.incomeLabel.setText(context.getResources().getString(R.string.driver_incomes) + " ");
                    holder.incomeValue.setText(FormatUtils.formatNumber(value) + " " + currency);
                    holder.image.setImageResource(R.drawable.trofeo);
                } else {
                    return v;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return v;
        }

        private class BestDriverViewHolder {
            public TextView title;
            public TextView name;
            public TextView incomeValue;
            public TextView incomeLabel;
            public ImageView image;
        }

    }
}
