/*
 * Runs the tour as a title-less dialog with a transparent window whose only content is a TextView.
 * The items and start index come from the arguments, and the current index survives recreation
 * through onSaveInstanceState. Each tap advances the index, then shows the next tip or dismisses.
 * onStart shows the tip at the current index, or dismisses at once if the index is past the list.
 * showTip anchors the window to the screen corner nearest the tip's point.
 */
package tutorial;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The first-run tour: shows the tips one after another, each near the point of the screen it
 * explains. A tap on the tip shows the next one; after the last tip the dialog closes.
 */
public class DemoDialogFragment extends DialogFragment {

    /**
     * Key for both the start index in the arguments and the current index in saved state.
     */
    private static final String ARG_ITEMS = "demo_items";
    private static final String ARG_INDEX = "demo_index";

    private ArrayList<DemoItem> items;
    private int index;
    private TextView tipView;

    @SuppressWarnings("unchecked")
    public static DemoDialogFragment newInstance(ArrayList<DemoItem> items, int startIndex) {
        DemoDialogFragment fragment = new DemoDialogFragment();
        Bundle args = new Bundle();
        // The list travels as a Serializable, so every DemoItem in it must be serializable.
        args.putSerializable(ARG_ITEMS, items);
        args.putInt(ARG_INDEX, startIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        items = (ArrayList<DemoItem>) args.getSerializable(ARG_ITEMS);
        if (items == null) {
            items = new ArrayList<>();
        }
        // Saved state wins over the argument, so after recreation the tour resumes at the tip last
        // shown instead of restarting.
        index = savedInstanceState != null ? savedInstanceState.getInt(ARG_INDEX) : args.getInt(ARG_INDEX, 0);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tipView = new TextView(getActivity());
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        tipView.setPadding(pad, pad, pad, pad);
        tipView.setTextColor(Color.WHITE);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tipView.setBackgroundColor(0xE0303030);
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the last item the dialog is dismissed with state loss allowed, so a tap
                // arriving after state was saved does not throw.
                index++;
                if (index < items.size()) {
                    showTip();
                } else {
                    dismissAllowingStateLoss();
                }
            }
        });
        dialog.setContentView(tipView);
        // A touch outside cancels the whole tour, not just the current tip.
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Covers an empty list or an index already at the end, where items.get in showTip would
        // throw.
        if (index >= items.size()) {
            dismissAllowingStateLoss();
            return;
        }
        showTip();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_INDEX, index);
    }

    /** Shows items[index] and moves the window next to the point the tip is about. */
    private void showTip() {
        DemoItem item = items.get(index);
        tipView.setText(item.getText());
        Dialog dialog = getDialog();
        // Without a window there is nothing to place; the text is already set.
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Anchoring to the nearer edge makes the offset a distance from that edge: x = 0.75 on a
        // 1000 px screen gives RIGHT with lp.x = 1000*0.25 = 250, and y = 0.25 on 2000 px gives
        // TOP with lp.y = 500.
        int horizontal = item.getX() > 0.5f ? Gravity.RIGHT : Gravity.LEFT;
        int vertical = item.getY() > 0.5f ? Gravity.BOTTOM : Gravity.TOP;
        lp.gravity = horizontal | vertical;
        lp.x = (int) (dm.widthPixels * (item.getX() > 0.5f ? 1f - item.getX() : item.getX()));
        lp.y = (int) (dm.heightPixels * (item.getY() > 0.5f ? 1f - item.getY() : item.getY()));
        // The window is sized to the tip text, not to the screen.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }
}
