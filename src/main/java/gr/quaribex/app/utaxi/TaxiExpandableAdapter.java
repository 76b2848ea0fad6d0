/*
 * Backs an animated expandable list of taxis. Each group is a TaxiInfo shown with a status icon
 * and four text fields, and each child is a TaxiDetailRow rendered as a detail card. The
 * "Insika_2" preference, read once in the constructor, picks the child layout, and useAltLabels
 * switches which fields fill the group and toggle views. When the context is a MainActivity, each
 * child view is handed to it to attach long-click, driver-click and map-action handling. The
 * adapter also keeps the views of the most recently built child for the getters at the end.
 */
package gr.quaribex.app.utaxi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class TaxiExpandableAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    private List<TaxiInfo> groups;
    private HashMap<TaxiInfo, List<TaxiDetailRow>> children;
    private Context context;
    private boolean useAltLabels;
    /**
     * These fields are overwritten by every getRealChildView call, so they always refer to the
     * child built last.
     */
    private View driverIdValueView, text2ValueView;
    private LinearLayout shiftsLayout;
    private boolean insikaMode;




    public TaxiExpandableAdapter(Context context, List<TaxiInfo> groups, HashMap<TaxiInfo, List<TaxiDetailRow>>
            children, boolean useAltLabels) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.useAltLabels = useAltLabels;
        // Read only here and defaulting to true, so changing the preference takes effect only for
        // a new adapter.
        insikaMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Insika_2", true);
    }

    /**
     * An index out of range is logged and returns null, which makes getRealChildView fail on
     * child.title.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        try
        {
            return children.get(groups.get(groupPosition)).get(childPosition);
        }
        catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getRealChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        TaxiDetailRow child = (TaxiDetailRow) getChild(groupPosition, childPosition);
        // convertView is ignored, so a new holder and a freshly inflated row are created on every
        // call, and nothing carries over from a recycled row.
        final TaxiChildHolder holder = new TaxiChildHolder();

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;

        // Only the Insika layout's views are looked up for taxi id and card id, so those holder
        // fields stay null in the other mode.
        if (insikaMode) {

            rowView = layoutInflater.inflate(MyApplication.getAppContext().getResources()
                    .getLayout(R.layout.list_taxis_expanded_item_insika_2), null);
        } else {
            rowView = layoutInflater.inflate(MyApplication.getAppContext().getResources()
                    .getLayout(R.layout.list_taxis_expanded_item), null);
        }

        holder.text1Label =  rowView.findViewById(R.id.toolbarText1);
        holder.text1Value =  rowView.findViewById(R.id.toolbarText1Value);

        holder.driverIdLabelToolbar =  rowView.findViewById(R.id.toolbarDriverID);
        driverIdValueView = holder.driverIdValueToolbar =  rowView.findViewById(R.id.toolbarDriverIDValue);

        holder.toggleDriverIdLabel = rowView.findViewById(R.id.toolbarToggleTaxiDriverID);
        holder.toggleDriverIdValue = rowView.findViewById(R.id.toolbarToggleTaxiDriverIDValue);


        if (insikaMode) {

            holder.taxiIdLabelToolbar =  rowView.findViewById(R.id.toolbarTaxiID);
            holder.taxiIdValueToolbar =  rowView.findViewById(R.id.toolbarTaxiIDValue);

            holder.cardIdLabel =  rowView.findViewById(R.id.toolbarCardID);
            holder.cardIdValue =  rowView.findViewById(R.id.toolbarCardIDValue);

        }

        holder.text2Label =  rowView.findViewById(R.id.toolbarText2);
        text2ValueView = holder.text2Value =  rowView.findViewById(R.id.toolbarText2Value);

        holder.text3Label =  rowView.findViewById(R.id.toolbarText3);
        holder.text3Value =  rowView.findViewById(R.id.toolbarText3Value);

        holder.text4Label =  rowView.findViewById(R.id.toolbarText4);
        holder.text4Value =  rowView.findViewById(R.id.toolbarText4Value);

        holder.text5Label =  rowView.findViewById(R.id.toolbarText5);
        holder.text5Value =  rowView.findViewById(R.id.toolbarText5Value);

        holder.text6Label =  rowView.findViewById(R.id.toolbarText6);
        holder.text6Value =  rowView.findViewById(R.id.toolbarText6Value);

        holder.text7Label =  rowView.findViewById(R.id.toolbarText7);
        holder.text7Value =  rowView.findViewById(R.id.toolbarText7Value);

        holder.shiftsIcon =  rowView.findViewById(R.id.imageViewShifts);
        holder.shiftsText =  rowView.findViewById(R.id.textViewTaxiShifts);
        shiftsLayout =  rowView.findViewById(R.id.shifts_layout);
        holder.shiftsLayoutHolder = shiftsLayout;

        // The activity receives the row and its positions so its handler can identify which child
        // was long-clicked.
        if (context != null && context instanceof MainActivity)
            ((MainActivity) context).forwardTaxisLongClick(rowView, groupPosition, childPosition);

        rowView.setTag(holder);
        holder.text1Label.setText(child.title);

        // The state is compared with matches, so each localized string is treated as a regular
        // expression. A state matching none of the three keeps the layout's default text color.
        if (child.state.matches(context.getResources().getString(R.string.taxi_state_free)))
            holder.text1Value.setTextColor(context.getResources().getColor(R.color.green_dark));
        else if (child.state.matches(context.getResources().getString(R.string.taxi_state_closed)))
            holder.text1Value.setTextColor(context.getResources().getColor(R.color.blue));
        else if (child.state.matches(context.getResources().getString(R.string.taxi_state_hired)))
            holder.text1Value.setTextColor(context.getResources().getColor(R.color.red));

        holder.text1Value.setText(child.state);

        holder.driverIdLabelToolbar.setText(child.driverIdLabel);
        holder.driverIdValueToolbar.setText(child.driverIdValue);

        // Without Insika, the toggle pair shows the driver alternative when useAltLabels is set
        // and the taxi alternative otherwise. With Insika, the taxi id and card id rows are filled
        // instead.
        if (!insikaMode) {
            if (useAltLabels) {
                holder.toggleDriverIdLabel.setText(child.driverIdLabelAlt);
                holder.toggleDriverIdValue.setText(child.driverIdValueAlt);
            } else {
                holder.toggleDriverIdLabel.setText(child.taxiIdLabelAlt);
                holder.toggleDriverIdValue.setText(child.taxiIdValueAlt);
            }
        } else {
            holder.taxiIdLabelToolbar.setText(child.taxiIdLabel);
            holder.taxiIdValueToolbar.setText(child.taxiIdValue);

            holder.cardIdLabel.setText(child.cardIdLabel);
            holder.cardIdValue.setText(child.cardIdValue);
        }

        //msg to driver click ypseryme to text an den einai unknown
        if (!child.driverIdValue.matches(context.getResources().getString(R.string.unknown))) {
            if (context != null && context instanceof MainActivity)
            {
                // The magenta highlight is applied only when the context is a MainActivity, so in
                // any other context a known driver id looks like plain text.
                holder.driverIdValueToolbar.setTextColor(context.getResources().getColor(R.color.magenta));
                ((MainActivity) context).forwardTaxisClick(rowView, groupPosition, childPosition);
            }

        }


        holder.text2Label.setText(child.text2Label);
        // Only a text2 value equal to the show-map string is colored and wired to the activity's
        // action handler.
        if (child.text2Value.matches(context.getResources().getString(R.string.taxi_show_map))) {
            holder.text2Value.setTextColor(context.getResources().getColor(R.color.orange_dark));
            if (context != null && context instanceof MainActivity)
                ((MainActivity) context).forwardTaxisAction(rowView, groupPosition, childPosition);
        }
        holder.text2Value.setText(child.text2Value);

        holder.text3Label.setText(child.text3Label);
        holder.text3Value.setText(child.text3Value);
        holder.text4Label.setText(child.text4Label);
        holder.text4Value.setText(child.text4Value);
        holder.text5Label.setText(child.text5Label);
        holder.text5Value.setText(child.text5Value);
        holder.text6Label.setText(child.text6Label);
        holder.text6Value.setText(child.text6Value);
        holder.text7Label.setText(child.text7Label);
        holder.text7Value.setText(child.text7Value);

        // The shifts views can be absent from the inflated layout, so they are filled only when
        // all three were found.
        if (holder.shiftsIcon != null && holder.shiftsText != null && holder.shiftsLayoutHolder != null) {
            holder.shiftsIcon.setImageResource(child.shiftsIconRes);
            holder.shiftsText.setText(child.shiftsText);
            holder.shiftsLayoutHolder = getShiftsLayout();
        }

        return rowView;
    }

    /**
     * Any failure, including a group missing from the map, is logged and rethrown as a
     * NullPointerException, since throw null throws one.
     */
    @Override
    public int getRealChildrenCount(int groupPosition) {
        try
        {
            return children.get(groups.get(groupPosition)).size();
        }
        catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
            throw null;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw null;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        try
        {
            return groups.get(groupPosition);
        }
        catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
            return null;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, for both groups and children.
        return groupPosition;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        TaxiInfo group = (TaxiInfo) getGroup(groupPosition);
        TaxiGroupHolder holder;

        // Unlike child rows, group rows are recycled, and the holder is cached in the view tag.
        if (convertView == null) {

            holder = new TaxiGroupHolder();

            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = layoutInflater.inflate(MyApplication.getAppContext().getResources()
                    .getLayout(R.layout.list_item_taxis), null);

            holder.taxiImage =  convertView.findViewById(R.id.taxi_image);
            holder.taxiIdLabel =  convertView.findViewById(R.id.viewtaxiID);
            holder.taxiId =  convertView.findViewById(R.id.taxiID);

            holder.driverIdLabel =  convertView.findViewById(R.id.viewdriverID);
            holder.driverId =  convertView.findViewById(R.id.driverID);

            convertView.setTag(holder);
        } else {
            holder = (TaxiGroupHolder) convertView.getTag();
        }

        try
        {

            // Only the exact words CLOSED, FREE and HIRED change the icon, so any other value
            // keeps the image a recycled row already had. Any exception in this block, such as a
            // null group, is logged and leaves the row partly filled.
            if (group.licensePlate.matches("CLOSED"))
                holder.taxiImage.setImageResource(R.drawable.ic_title_blue);
            else if (group.licensePlate.matches("FREE"))
                holder.taxiImage.setImageResource(R.drawable.ic_title_green);
            else if (group.licensePlate.matches("HIRED"))
                holder.taxiImage.setImageResource(R.drawable.ic_title_red);


            // With alternative labels, the four fields show location, driver name, shift name and
            // zone. Otherwise they show note, taxi number, address and vehicle model.
            if (useAltLabels) {

                holder.taxiIdLabel.setText(group.getLocation());
                holder.taxiId.setText(group.getDriverName());

                holder.driverIdLabel.setText(group.getShiftName());
                holder.driverId.setText(group.getZone());

            } else {

                holder.taxiIdLabel.setText(group.getNote());
                holder.taxiId.setText(group.getTaxiNumber());

                holder.driverIdLabel.setText(group.getAddress());
                holder.driverId.setText(group.getVehicleModel());

            }
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }


        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are never selectable, so taps reach the rows only through the handlers that
        // MainActivity attaches.
        return false;
    }

    public static class TaxiGroupHolder {

        public ImageView taxiImage;
        public TextView taxiId, taxiIdLabel, driverId, driverIdLabel;
    }

    public static class TaxiChildHolder {

        public TextView text1Label, text1Value, text2Label, text2Value, text3Label, text3Value, text4Label, text4Value,
                text5Label, text5Value, text6Label, text6Value, text7Label, text7Value,
                driverIdLabelToolbar, taxiIdLabelToolbar, cardIdLabel, driverIdValueToolbar,
                taxiIdValueToolbar, cardIdValue, toggleDriverIdLabel, toggleDriverIdValue,
                shiftsText;
        public ImageView  shiftsIcon;
        public LinearLayout shiftsLayoutHolder;
    }


    /**
     * These getters return views from the most recently built child, or null before any child has
     * been built.
     */
    public View getDriverIdValueView() {
        return driverIdValueView;
    }

    public LinearLayout getShiftsLayout() {
        return shiftsLayout;
    }

    public View getText2ValueView() {
        return text2ValueView;
    }
}
