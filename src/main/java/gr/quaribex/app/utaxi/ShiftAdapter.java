/*
 * Shows a list of shifts, one row each, optionally in reverse so that with five items display
 * position 0 maps to index 4. getItem and getView both apply that mapping, and getView sets
 * colors, texts and the icon from the mapped shift. A shift whose lowercased description matches
 * the in-progress string gets green value text.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ShiftAdapter extends ArrayAdapter<ShiftObjectListParams> {

	@SuppressWarnings("unused")
	private int selectedIndex = -1;

	private Context context;
	private List<ShiftObjectListParams> shifts;
	private boolean reversed;
 
	public ShiftAdapter(Context context,List<ShiftObjectListParams> objects, int textViewResourceId, boolean isReversed) {
		super(context, textViewResourceId, objects);
		this.context = context; 
		this.shifts = objects;
		this.reversed = isReversed;

	}
	
	/**
	 * If the mapped lookup throws, it falls back to the unmapped position.
	 */
	@Override
	public ShiftObjectListParams getItem(int position) {

		try {
			int index = reversed ? super.getCount()-position-1: position;
			return super.getItem(index);

		} catch (Exception e) {
			e.printStackTrace();
			return super.getItem(position);

		}
	}


	static  class ViewHolder {
		ImageView icon;
		TextView startDateLabel;
		TextView startDateValue;
		TextView endDateLabel;
		TextView endDateValue;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder viewHolder;
		// The position is mapped with the superclass count but read from shifts below, so both
		// must hold the same list.
		position = reversed ? super.getCount()-position-1: position;


		if (convertView == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.list_item_shift), parent, false);
			viewHolder = new ViewHolder();
			viewHolder.startDateLabel = (TextView) v.findViewById(R.id.viewStartDate);
			viewHolder.startDateValue = (TextView) v.findViewById(R.id.StartDateValue);
			viewHolder.endDateLabel = (TextView) v.findViewById(R.id.viewEndDate);
			viewHolder.endDateValue = (TextView) v.findViewById(R.id.EndDateValue);
			viewHolder.icon =(ImageView) v.findViewById(R.id.shift_image) ;
			v.setTag(viewHolder); 
		} else {
			viewHolder = (ViewHolder)v.getTag(); // recycle existing view
		}

		try {
			ShiftObjectListParams shift = shifts.get(position) ;
			Resources mResources =context.getResources(); 

			//Highlight the values of a shift that is in progress.
			if (shift.description.toLowerCase().matches(mResources.getString(R.string.shift_adapter_inprogress))) {
				viewHolder.startDateLabel.setTextColor(mResources.getColor(R.color.nav_drawer));
				viewHolder.startDateValue.setTextColor(mResources.getColor(R.color.green_dark));
				viewHolder.endDateLabel.setTextColor(mResources.getColor(R.color.nav_drawer));
				viewHolder.endDateValue.setTextColor(mResources.getColor(R.color.green_dark));
			}

			else {
				viewHolder.startDateLabel.setTextColor(mResources.getColor(R.color.nav_drawer));
				viewHolder.startDateValue.setTextColor(mResources.getColor(R.color.nav_drawer));
				viewHolder.endDateLabel.setTextColor(mResources.getColor(R.color.nav_drawer));
				viewHolder.endDateValue.setTextColor(mResources.getColor(R.color.nav_drawer));
			}

			// shift.index is used directly as a drawable resource id.
			viewHolder.icon.setImageResource(shift.index);
			// The label views get the start and end dates, and the value views get label and
			// description.
			viewHolder.startDateLabel.setText((shift.startDate));
			viewHolder.startDateValue.setText((shift.label));
			viewHolder.endDateLabel.setText((shift.endDate));
			viewHolder.endDateValue.setText((shift.description));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

}
