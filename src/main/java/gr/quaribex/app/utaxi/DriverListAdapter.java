/*
 * Adapts ShiftInfo groups, each with DriverDetailRow children stored in a map keyed by the group
 * object, to an animated expandable list. Group rows show an image, two identity fields chosen by
 * greekNames and a state derived from the fare text; child rows fill nine label/value pairs plus
 * monitor, shifts and edit buttons. Both row kinds reuse convertView and keep their subviews in a
 * holder stored as the view's tag. A newly inflated child row is handed to MainActivity for press
 * and event handling, and every bind hands it over for click handling; the latest inflated button
 * layouts and value 5 view stay in fields read through the getters.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class DriverListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

	private Context context;
	private List<ShiftInfo> groups;
	/**
	 * Children are looked up by the group object itself, so each ShiftInfo in groups needs a
	 * matching key here; a missing key makes getChild return null and getRealChildrenCount throw.
	 */
	private HashMap<ShiftInfo, List<DriverDetailRow>> childrenByGroup;
	/**
	 * monitorLayout, valueText5, editLayout and shiftsLayout are overwritten each time a child
	 * view is inflated, so they refer to the latest inflated child row, not to any given position.
	 */
	private LinearLayout monitorLayout;
	private View valueText5;
    private LinearLayout editLayout;
    private LinearLayout shiftsLayout;
    private boolean greekNames;
    /**
     * Read once in the constructor from the Insika_2 preference, default true; a later change to
     * that preference takes effect only in a new adapter. When true, child rows show
     * secondaryLabel1 and secondaryValue1 in the first slot.
     */
    private boolean useSecondaryLabels;

	public DriverListAdapter(Context context, List<ShiftInfo> groups, HashMap<ShiftInfo, List<DriverDetailRow>> childrenByGroup, boolean greekNames) {
		this.context = context;
		this.groups = groups;
		this.childrenByGroup = childrenByGroup;
        this.greekNames = greekNames;
        useSecondaryLabels=PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Insika_2",true);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
        // Returns null instead of throwing for a bad group or child position, or for a group with
        // no entry in the map.
        try {
    		return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
        } catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids equal positions, so an item's id changes when it moves within its list.
		return childPosition;
	}

	@Override
	public Object getGroup(int groupPosition) {
        try {
		return groups.get(groupPosition);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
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
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		ShiftInfo driver = (ShiftInfo) getGroup(groupPosition);
		GroupHolder holder;
		// Inflates list_item_drivers from the application's resources only when there is no view
		// to reuse, and stores the holder as the tag; recycled views go straight to binding.
		if (convertView == null) {
            holder = new GroupHolder();
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            XmlResourceParser resource = MyApplication.getAppContext().getResources().getLayout(R.layout.list_item_drivers);
            convertView = infalInflater.inflate(resource, null);
            holder.driverImage = (ImageView) convertView.findViewById(R.id.driver_image);
            holder.driverIdLabel = (TextView) convertView.findViewById(R.id.viewDriverID);
            holder.driverIdValue = (TextView) convertView.findViewById(R.id.driverID);
            holder.stateLabel = (TextView) convertView.findViewById(R.id.viewState);
            holder.stateValue = (TextView) convertView.findViewById(R.id.state);
            
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		holder.driverImage.setImageResource(driver.getId2());
        // With greekNames the two identity fields show code and start time; otherwise they show
        // email and driver name.
        if (greekNames) {
		holder.driverIdLabel.setText(driver.getCode());
		holder.driverIdValue.setText(driver.getStartTime());
        } else {
            holder.driverIdLabel.setText(driver.getEmail());
            holder.driverIdValue.setText(driver.getDriverName());
        }
		holder.driverIdValue.setTextColor(context.getResources().getColor(R.color.nav_drawer));
		holder.stateLabel.setText(driver.getLabel());
		// matches treats its argument as a regular expression over the whole lowercased fare
		// string, so only exactly "working" or "not working", in any case, selects busy or free;
		// anything else, including extra spaces, shows unknown.
		if (driver.getFare().toLowerCase().matches("working")) {
			holder.stateValue.setText(context.getResources().getString(
					R.string.driver_state_busy));
            holder.stateValue.setTextColor(context.getResources().getColor(R.color.orange_dark));
		} else if (driver.getFare().toLowerCase().matches("not working")) {
			holder.stateValue.setText(context.getResources().getString(
					R.string.driver_state_free));
            holder.stateValue.setTextColor(context.getResources().getColor(R.color.green_dark));
		} else {
			holder.stateValue.setText(context.getResources().getString(
					R.string.unknown));
            holder.stateValue.setTextColor(context.getResources().getColor(R.color.nav_drawer));
		}
		return convertView;
	}

	@Override
	public View getRealChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		DriverDetailRow child = (DriverDetailRow) getChild(groupPosition, childPosition);
		// A new holder is made on every call but is replaced by the stored tag when convertView is
		// recycled.
		ChildHolder holder = new ChildHolder();
		
		if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            XmlResourceParser resource = MyApplication.getAppContext().getResources().getLayout(R.layout.list_drivers_expanded_item);
            convertView = infalInflater.inflate(resource, null);
			
            holder.label1 = (TextView) convertView.findViewById(R.id.toolbarDriverText1);
            
            // label 2
            holder.label2 = (TextView) convertView.findViewById(R.id.toolbarDriverText2);
			
            // label 3
            holder.label3 = (TextView) convertView.findViewById(R.id.toolbarDriverText3);
			
            // label 4
            holder.label4 = (TextView) convertView.findViewById(R.id.toolbarDriverText4);
			
            // label 5
            holder.label5 = (TextView) convertView.findViewById(R.id.toolbarDriverText5);
			
            // label 6
            holder.label6 = (TextView) convertView.findViewById(R.id.toolbarDriverText6);
			
            // label 7
            holder.label7 = (TextView) convertView.findViewById(R.id.toolbarDriverText7);

            // label 8
            holder.label8 = (TextView) convertView.findViewById(R.id.toolbarDriverText8);

            // label 9
            holder.label9 = (TextView) convertView.findViewById(R.id.toolbarDriverText9);
			
            // value 1
            holder.value1 = (TextView) convertView.findViewById(R.id.toolbarDriverText1Value);

            // value 2
            holder.value2 = (TextView) convertView.findViewById(R.id.toolbarDriverText2Value);
			
            // value 3
            holder.value3 = (TextView) convertView.findViewById(R.id.toolbarDriverText3Value);
			
            // value 4
            holder.value4 = (TextView) convertView.findViewById(R.id.toolbarDriverText4Value);
			
            // value 5
            valueText5 = holder.value5 = (TextView) convertView.findViewById(R.id.toolbarDriverText5Value);
			
            // value 6
            holder.value6 = (TextView) convertView.findViewById(R.id.toolbarDriverText6Value);
			
            // value 7
            holder.value7 = (TextView) convertView.findViewById(R.id.toolbarDriverText7Value);

            // value 8
            holder.value8 = (TextView) convertView.findViewById(R.id.toolbarDriverText8Value);

            // value 9
            holder.value9 = (TextView) convertView.findViewById(R.id.toolbarDriverText9Value);

            // Edit button
            holder.editImage = (ImageView) convertView.findViewById(R.id.imageViewDriverEdit);
            holder.editText = (TextView) convertView.findViewById(R.id.textViewDriverEdit);
            holder.editLayout = editLayout = (LinearLayout) convertView.findViewById(R.id.edit_layoutDriver);
            // Press and event forwarding to MainActivity happen only at inflation, with the
            // positions the view was first built for; a recycled view is not forwarded again by
            // these two calls.
            if (context != null && context instanceof MainActivity) ((MainActivity) context).forwardDriversPress(convertView, groupPosition, childPosition);
			
            // Monitor button
            holder.monitorImage = (ImageView) convertView.findViewById(R.id.imageViewDriverMonitoring);
            holder.monitorText = (TextView) convertView.findViewById(R.id.textViewDriverMonitoring);
            holder.monitorLayout = monitorLayout = (LinearLayout) convertView.findViewById(R.id.monitor_layoutDriver);
            if (context != null && context instanceof MainActivity) ((MainActivity) context).forwardDriversEvent(convertView, groupPosition, childPosition);

            // Shifts button
            holder.shiftsImage = (ImageView) convertView.findViewById(R.id.imageViewDriverShifts);
            holder.shiftsText = (TextView) convertView.findViewById(R.id.textViewDriverShifts);
            holder.shiftsLayout = shiftsLayout = (LinearLayout) convertView.findViewById(R.id.shifts_layoutDriver);
            
            convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
		// The first slot uses the secondary pair when the preference is on and the primary pair
		// otherwise; slots 2 to 9 always take their own fields.
		if (useSecondaryLabels) {
			holder.label1.setText(child.secondaryLabel1);
			holder.value1.setText(child.secondaryValue1);
		} else {
			holder.label1.setText(child.label1);
			holder.value1.setText(child.value1);
		}
        holder.label2.setText(child.label2);
        holder.value2.setText(child.value2);
        holder.label3.setText(child.label3);
        holder.value3.setText(child.value3);
        holder.label4.setText(child.label4);
        holder.value4.setText(child.value4);
        holder.label7.setText(child.label7);
        holder.value7.setText(child.value7);
        holder.label8.setText(child.label8);
        holder.value8.setText(child.value8);
        holder.label9.setText(child.label9);
        holder.value9.setText(child.value9);
        
        holder.label5.setText(child.label5);
		holder.value5.setTextColor(context.getResources().getColor(R.color.magenta));
        // Click forwarding runs on every bind, so it receives the current group and child
        // positions even for recycled views.
        if (context != null && context instanceof MainActivity) ((MainActivity) context).forwardDriversClick(convertView, groupPosition, childPosition);
		holder.value5.setText(child.value5);
        holder.label6.setText(child.label6);
		holder.value6.setText(child.value6);
		// Each button is filled only when all three of its views exist in the inflated layout; the
		// holder's layout field is then replaced by the adapter's most recently inflated layout.
		if (holder.monitorImage != null && holder.monitorText != null && holder.monitorLayout != null) {
            holder.monitorImage.setImageResource(child.monitorIconRes);
			holder.monitorText.setText(child.monitorText);
			holder.monitorLayout = getMonitorLayout();
		}
        if (holder.shiftsImage != null && holder.shiftsText != null && holder.shiftsLayout != null) {
            holder.shiftsImage.setImageResource(child.shiftsIconRes);
			holder.shiftsText.setText(child.shiftsText);
            holder.shiftsLayout = getShiftsLayout();
		}
        if (holder.editImage != null && holder.editText != null && holder.editLayout != null) {
            holder.editImage.setImageResource(child.editIconRes);
			holder.editText.setText(child.editText);
            holder.editLayout = getShiftsLayout();
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * throw null raises a NullPointerException, so an unknown group position or a group missing
	 * from the map fails here after printing the first exception, unlike getChild, which returns
	 * null.
	 */
	@Override
	public int getRealChildrenCount(int groupPosition) {
        try {
    		return childrenByGroup.get(groups.get(groupPosition)).size();
        } catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			throw null;
		} catch (Exception e) {
			e.printStackTrace();
			throw null;
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows never report as selectable; their buttons are reached through the
		// MainActivity forwarding calls instead.
		return false;
	}

	/**
	 * View holder for group rows, kept as the row view's tag so recycled rows skip the
	 * findViewById lookups.
	 */
	public static class GroupHolder {
		public ImageView driverImage;
		public TextView driverIdLabel;
		public TextView driverIdValue;
		public TextView stateLabel;
		public TextView stateValue;
	}

	/**
	 * View holder for child rows; the button fields can be null when the layout lacks those views,
	 * which the null checks in getRealChildView allow for.
	 */
	public static class ChildHolder {
		public TextView label1;
		public TextView value1;
		public TextView label2;
		public TextView value2;
		public TextView label3;
		public TextView value3;
		public TextView label4;
		public TextView value4;
		public TextView label8;
		public TextView value8;
		public TextView label9;
		public TextView value9;
		public TextView label7;
		public TextView value7;
		public TextView label5;
		public TextView value5;
		public TextView label6;
		public TextView value6;
		public ImageView monitorImage;
		public TextView monitorText;
		public LinearLayout monitorLayout;
        public ImageView shiftsImage;
        public TextView shiftsText;
        public LinearLayout shiftsLayout;
        public ImageView editImage;
        public TextView editText;
        public LinearLayout editLayout;
	}
	
	/**
	 * These getters return views from the child row inflated last, or null before any child row
	 * has been inflated.
	 */
	public LinearLayout getMonitorLayout() {
		return monitorLayout;
	}

	public View getValueText5() {
		return valueText5;
	}

    public LinearLayout getEditLayout() {
        return editLayout;
    }

    public LinearLayout getShiftsLayout() {
        return shiftsLayout;
    }
}
