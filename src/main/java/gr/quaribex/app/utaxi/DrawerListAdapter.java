/*
 * Binds a list of DriverItem objects to drawer rows that each show an image and a text label.
 * getItem, getCount and getView all read the list given to the constructor rather than the
 * adapter's own copy. getView inflates a row only when no recycled row is offered, and otherwise
 * reuses that row's cached views.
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

public class DrawerListAdapter extends ArrayAdapter<DriverItem> {
	
	private List<DriverItem> items;
	private Context context;
	
	public DrawerListAdapter(Context context, List<DriverItem> items, int textViewResourceId) {
	    super(context, textViewResourceId, items);
	    this.context = context;
	    this.items = items;
	}
	
	@Override
	public DriverItem getItem( int position) {
		return items.get(position);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public long getItemId( int position) {
		// The position doubles as the id, so ids follow list order rather than the item.
		return position;
	}
	/** 
	 * Uses the ViewHolder pattern to reuse the row views.
	 */
	@Override
	public View getView( int position, View convertView, ViewGroup parent) {
	  ViewHolder holder;
	  
	  View viewHolder;
	  // A null convertView means no recycled row exists, so a row is inflated and its views are
	  // looked up once and stored in the tag.
	  if(convertView == null) {
		  // no saved view. Fill the view.
		  holder = new ViewHolder();
		  LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  Resources r = MyApplication.getAppContext().getResources();
		  
		  viewHolder =  inflater.inflate(r.getLayout(R.layout.drawer_list_item), null);
		  holder.icon = (ImageView) viewHolder.findViewById(R.id.taxi_image);
		  holder.label = (TextView) viewHolder.findViewById(android.R.id.text1);
		  
		  viewHolder.setTag(holder);
	  }
	  else {
	      holder = (ViewHolder) convertView.getTag();
	      viewHolder = convertView;
	  }
	  // The item's getCount() value is passed as the drawable resource id for the row image.
	  holder.icon.setImageResource(items.get(position).getCount());
	  holder.label.setText(items.get(position).getName());
	
	  items.get(position).isEnabled();
	  
	  return viewHolder;
	}
	
	/**
	 * Holds the two views looked up when a row is inflated, so reused rows skip findViewById.
	 */
	static class ViewHolder {
		private TextView label;
		private ImageView icon;
	}
}
