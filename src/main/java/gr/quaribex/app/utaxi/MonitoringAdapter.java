/*
 * Binds a list of string maps to a five-column row layout, reading the keys First to Fifth of each
 * map. Row 0 acts as a header and the last row as a footer: getView picks background color, text
 * color and text size from the position and from whether the first column's text matches the
 * column-title or totals strings. isEnabled uses the same header and footer positions, plus the
 * readOnly flag, to decide which rows can be clicked. Any exception while binding is printed and
 * the view is returned as far as it got.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MonitoringAdapter extends ArrayAdapter<HashMap<String, String>> {

    /**
     * getView reads rows from this list by position while getCount comes from the superclass, so
     * both must hold the same rows.
     */
    public ArrayList<HashMap<String,String>> items;
    private Context context;
    private boolean readOnly;

    public MonitoringAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String,String>> objects, boolean readonly) {
        super(context, textViewResourceId, objects);

        this.context = context;
        this.items = objects;
        this.readOnly = readonly;

    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int index) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder viewHolder;

        try {
            // A new view caches its five TextViews in a holder stored as its tag, and a recycled
            // view reuses that holder; because of recycling, every branch below sets color and
            // size again instead of relying on layout defaults.
            if (convertView == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.list_item_monitoring), parent, false);
                viewHolder = new ViewHolder();
                viewHolder.firstText = (TextView) v.findViewById(R.id.FirstText);
                viewHolder.secondText = (TextView) v.findViewById(R.id.SecondText);
                viewHolder.thirdText = (TextView) v.findViewById(R.id.ThirdText);
                viewHolder.fourthText = (TextView) v.findViewById(R.id.FourthText);
                viewHolder.fifthText = (TextView) v.findViewById(R.id.FifthText);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            //Alternating shaded rows, skipping the first row
            if (position % 2 == 0 && position != 0) {
                v.setBackgroundColor(Color.LTGRAY);
            } else {
                //The first row is of a different shade.
                v.setBackgroundColor( (position == 0) ? context.getResources().getColor(R.color.monitor_title_row) : context.getResources().getColor(R.color.main_background));
            }
            // Applied last so the footer color overrides the alternating shade; in a single-row
            // list row 0 is also the last row and gets this color.
            if (position == getCount() - 1) v.setBackgroundColor(context.getResources().getColor(R.color.nav_drawer_image));

            HashMap<String, String> row = items.get(position);

            viewHolder.firstText.setText(row.get("First"));
            viewHolder.secondText.setText(row.get("Second"));
            viewHolder.thirdText.setText(row.get("Third"));
            viewHolder.fourthText.setText(row.get("Fourth"));
            viewHolder.fifthText.setText(row.get("Fifth"));

            // Highlight the first row when it holds the column titles
            if ((position == 0) && (viewHolder.firstText.getText().toString().matches(context.getResources().getString(R.string.detail_column_1)) || viewHolder.firstText.getText().toString().matches(context.getResources().getString(R.string.column_1)))){
                viewHolder.firstText.setTextColor(context.getResources().getColor(R.color.nav_drawer));
                viewHolder.firstText.setTextSize(16);
                viewHolder.secondText.setTextColor(context.getResources().getColor(R.color.nav_drawer));
                viewHolder.secondText.setTextSize(16);
                viewHolder.thirdText.setTextColor(context.getResources().getColor(R.color.nav_drawer));
                viewHolder.thirdText.setTextSize(16);
                viewHolder.fourthText.setTextColor(context.getResources().getColor(R.color.nav_drawer));
                viewHolder.fourthText.setTextSize(16);
                viewHolder.fifthText.setTextColor(context.getResources().getColor(R.color.nav_drawer));
                viewHolder.fifthText.setTextSize(16);
            }
            else {
                viewHolder.firstText.setTextColor(Color.BLACK);
                viewHolder.firstText.setTextSize(14);
                viewHolder.secondText.setTextColor(Color.BLACK);
                viewHolder.secondText.setTextSize(14);
                viewHolder.thirdText.setTextColor(Color.BLACK);
                viewHolder.thirdText.setTextSize(14);
                viewHolder.fourthText.setTextColor(Color.BLACK);
                viewHolder.fourthText.setTextSize(14);
                viewHolder.fifthText.setTextColor(Color.BLACK);
                viewHolder.fifthText.setTextSize(14);
            }
            //Formatting highest textsize on footer total row
            if (position != 0 && position == getCount() - 1 && viewHolder.firstText.getText().toString().matches(context.getResources().getString(R.string.column_totals))){
                viewHolder.firstText.setTextSize(16);
                viewHolder.secondText.setTextSize(16);
                viewHolder.thirdText.setTextSize(16);
                viewHolder.fourthText.setTextSize(16);
                viewHolder.fifthText.setTextSize(16);
            }
            //Formatting all other rows
            else if (position != 0){
                viewHolder.firstText.setTextSize(14);
                viewHolder.secondText.setTextSize(14);
                viewHolder.thirdText.setTextSize(14);
                viewHolder.fourthText.setTextSize(14);
                viewHolder.fifthText.setTextSize(14);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;

    }

    private class ViewHolder {

        TextView firstText, secondText, thirdText, fourthText, fifthText;

    }

    /**
     * With 5 rows only positions 1 to 3 are enabled; none are enabled when readOnly is set or the
     * list has one or two rows.
     */
    @Override
    public boolean isEnabled(int position) {
        //Rows clickable (except header and footer) if option is not readOnly
        return (position !=0 && position != getCount() - 1 && !readOnly);
    }
}
