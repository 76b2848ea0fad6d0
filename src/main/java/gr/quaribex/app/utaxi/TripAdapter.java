/*
 * Binds trip items to rows of list_item_trip. Each row's views are cached in a ViewHolder stored
 * as the row's tag, so recycled rows skip the lookups. Each row shows the item's icon, listName
 * and label. For extra-flat, custom and break trips, the label's color reflects whether the item
 * is enabled.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class TripAdapter extends ArrayAdapter<TripObjectItem> {

    private Context context;
    /**
     * The same list given to the superclass, so getView reads the items the ArrayAdapter counts.
     */
    private List<TripObjectItem> trips;

    public TripAdapter(Context context, List<TripObjectItem> objects, int resource) {
        super(context, resource, objects);
        this.context = context;
        this.trips = objects;
    }

    private int position = -1;

    static class ViewHolder {
        TextView typeText;
        TextView dataText;
        ImageView icon;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    MyApplication.getAppContext().getResources().getLayout(R.layout.list_item_trip), parent, false);

            holder = new ViewHolder();

            holder.typeText = convertView.findViewById(R.id.textViewType);
            holder.dataText = convertView.findViewById(R.id.textViewData);
            holder.icon = convertView.findViewById(R.id.trip_image);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any failure while binding, such as a position outside trips, is printed, and the row is
        // returned with whatever content it already had.
        try {
            TripObjectItem item = trips.get(position);
            if (item != null) {
                // item.position is used as a drawable resource id.
                holder.icon.setImageResource(item.position);
                holder.typeText.setText(item.listName);
                holder.dataText.setText(item.label);
                // Enabled items get red data text and disabled ones dark green when the label
                // contains the extra-flat or custom-trip string, or matches the whole break string
                // as a pattern. The checks run in that order, and any other label sets both texts
                // to the drawer color.
                if (item.enabled && item.label.contains(context.getResources().getString(R.string.type_trip_extra_flat))) {
                    holder.dataText.setTextColor(context.getResources().getColor(R.color.red));
                } else if (!item.enabled && item.label.contains(context.getResources().getString(R.string.type_trip_extra_flat))) {
                    holder.dataText.setTextColor(context.getResources().getColor(R.color.green_dark));
                } else if (item.enabled && item.label.contains(context.getResources().getString(R.string.type_custom_trip))) {
                    holder.dataText.setTextColor(context.getResources().getColor(R.color.red));
                } else if (!item.enabled && item.label.contains(context.getResources().getString(R.string.type_custom_trip))) {
                    holder.dataText.setTextColor(context.getResources().getColor(R.color.green_dark));
                } else if (item.enabled && item.label.matches(context.getResources().getString(R.string.type_break))) {
                    holder.dataText.setTextColor(context.getResources().getColor(R.color.red));
                } else if (!item.enabled && item.label.matches(context.getResources().getString(R.string.type_break))) {
                    holder.dataText.setTextColor(context.getResources().getColor(R.color.green_dark));
                } else {
                    // Only this branch sets typeText's color; the colored branches leave whatever
                    // color the recycled row already had.
                    holder.typeText.setTextColor(context.getResources().getColor(R.color.nav_drawer));
                    holder.dataText.setTextColor(context.getResources().getColor(R.color.nav_drawer));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
