/*
 * Binds a list of ShiftItem objects to rows of list_item_message and styles each row by the item's
 * hired flag. getView reuses rows through a holder kept in the view tag, sets the colour and font
 * of four CustomFont fields, and fills them from the item's note, plate, driverName and category,
 * with index used as the image resource.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

public class MessageAdapter2 extends ArrayAdapter<ShiftItem> {
    private Context context;
    /**
     * getItem and getCount read this list directly rather than going through ArrayAdapter's own
     * accessors.
     */
    private java.util.List<ShiftItem> messages;

    public MessageAdapter2(Context context, java.util.List<ShiftItem> objects, int resourceId) {
        // resourceId only reaches ArrayAdapter; getView inflates list_item_message itself, so that
        // id does not decide the row layout.
        super(context, resourceId, objects);
        this.context = context;
        this.messages = objects;
    }

    @Override
    public ShiftItem getItem(int position) {
        return messages.get(position);
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageViewHolder holder;
        View v = convertView;
        // Inflation and findViewById run once per new row; recycled rows take their holder from
        // the tag.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.list_item_message), parent, false);
            holder = new MessageViewHolder();
            holder.date = v
                    .findViewById(R.id.DateValue);
            holder.sender = v.findViewById(R.id.SenderValue);
            holder.image = v.findViewById(R.id.msg_image);
            holder.type = v.findViewById(R.id.TypeValue);
            holder.state = v.findViewById(R.id.StateValue);
            v.setTag(holder);
        } else {
            holder = (MessageViewHolder) v.getTag();
        }
        try {
            ShiftItem message = messages.get(position);
            Resources res = context.getResources();
            // Each branch sets both colour and font on all four fields, so a recycled row never
            // keeps the other state's styling: unhired rows get green_dark and the bold asset,
            // hired rows get nav_drawer and the regular asset.
            if (!message.hired) {
                holder.date.setTextColor(res
                        .getColor(R.color.green_dark));
                holder.sender.setTextColor(res
                        .getColor(R.color.green_dark));
                holder.type.setTextColor(res
                        .getColor(R.color.green_dark));
                holder.state.setTextColor(res
                        .getColor(R.color.green_dark));

                holder.date.setTypefaceFromAsset(context, "OpenSans-Bold.ttf");
                holder.sender.setTypefaceFromAsset(context, "OpenSans-Bold.ttf");
                holder.type.setTypefaceFromAsset(context, "OpenSans-Bold.ttf");
                holder.state.setTypefaceFromAsset(context, "OpenSans-Bold.ttf");
            } else {

                holder.date.setTextColor(res
                        .getColor(R.color.nav_drawer));
                holder.sender.setTextColor(res
                        .getColor(R.color.nav_drawer));
                holder.type.setTextColor(res
                        .getColor(R.color.nav_drawer));
                holder.state.setTextColor(res
                        .getColor(R.color.nav_drawer));

                holder.date.setTypefaceFromAsset(context, "OpenSans-Regular.ttf");
                holder.sender.setTypefaceFromAsset(context, "OpenSans-Regular.ttf");
                holder.type.setTypefaceFromAsset(context, "OpenSans-Regular.ttf");
                holder.state.setTypefaceFromAsset(context, "OpenSans-Regular.ttf");
            }
            holder.state.setText(message.getNote());
            // index is used directly as a drawable resource id.
            holder.image.setImageResource(message.index);
            // The field named date shows the plate and sender shows the driver name; these views
            // follow the layout ids, not the data.
            holder.date.setText(message.plate);
            holder.sender.setText(message.driverName);
            holder.type.setText(message.category);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return v;
    }

    static class MessageViewHolder {
        CustomFont date;
        CustomFont sender;
        ImageView image;
        CustomFont type;
        CustomFont state;
    }
}
