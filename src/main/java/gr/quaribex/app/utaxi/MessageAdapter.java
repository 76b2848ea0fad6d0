/*
 * Keeps StatsEntry items in its own list alongside the ArrayAdapter storage, and renders each one
 * as a row showing a label and a "value unit" text, styled by whether the entry is selected. add
 * and clear update both lists, while getCount and getItem read only the private list. Rows are
 * inflated once and then reused through a holder cached in the view tag.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends ArrayAdapter<StatsEntry> {
 
    /**
     * getCount and getItem read this list, not the superclass storage, so add and clear must
     * update both to keep them in step.
     */
    private List<StatsEntry> items = new ArrayList<>();
    private Context context;

    public MessageAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
    }
 
    @Override
    public void add(StatsEntry object) {
        items.add(object);
        super.add(object);
    }
 
    @Override
    public int getCount() {
        return this.items.size();
    }
 
    @Override
    public StatsEntry getItem(int index) {
        return this.items.get(index);
    }
    
    @Override
    public void clear() {
    	items.clear();
    	super.clear();
    }
 
    @Override
    public View getView(int position, View byGetView, ViewGroup parent) {
        View row = byGetView;
        MessageViewHolder holder;
        if (row == null) {

            LayoutInflater inflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new MessageViewHolder();
            row = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.list_item_discuss), parent, false);
            holder.messageText = (CustomFont) row.findViewById(R.id.message);
            // Saves the layout's own text colors so that an unselected row can be restored after a
            // recycled row was recolored for a selected entry.
            holder.defaultTextColors = holder.messageText.getTextColors();
            holder.wrapper = (LinearLayout) row.findViewById(R.id.wrapper);
    		holder.dateText = (CustomFont) row.findViewById(R.id.date);
            row.setTag(holder);
        } else {
            holder = (MessageViewHolder) row.getTag();
        }
        // Only rows after the first are made clickable here, and a recycled row shown at position
        // 0 keeps whatever clickable state it already had.
        if (position > 0)
            row.setClickable(true);

        StatsEntry statrow = getItem(position);
        
        holder.dateText.setTypefaceFromAsset(context,"OpenSans-BoldItalic.ttf");
        holder.dateText.setText(statrow.value + " " + statrow.unit);
        holder.messageText.setText(statrow.label);
        
        if (statrow.selected)
        	holder.messageText.setTextColor(context.getResources().getColor(R.color.nav_drawer));
        else
        	holder.messageText.setTextColor(holder.defaultTextColors);
        holder.messageText.setBackgroundResource(statrow.selected ? 2131230828 : 2131230830);
        // Selected entries align left and use the highlight color, while the rest align right with
        // the saved default colors.
        holder.wrapper.setGravity((statrow.selected) ? Gravity.LEFT : Gravity.RIGHT);
        return row;
    }
 
 
    static class MessageViewHolder {

    	CustomFont messageText;
    	CustomFont dateText;
        LinearLayout wrapper;
        ColorStateList defaultTextColors;
    }
}
