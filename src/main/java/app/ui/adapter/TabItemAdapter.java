/*
 * Lists the tool labels of whichever editor tab is active and reports a tapped tool to a listener.
 * setActiveTab rebuilds the list and redraws every row. onBindViewHolder paints each label and
 * wires its tap to onItemClicked, which marks the row through setSelectedPosition and then passes
 * the tool's EditEvent and index to the listener. Binding and clicking share the selected index,
 * so it should only be changed through setSelectedPosition, which repaints both the old and the
 * new row.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevik.watermark.R;
import com.tordevik.watermark.utility.AppUtils.EditEvent;

import app.model.StyledItem;

import java.util.ArrayList;

public class TabItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private TabItemListener listener = null;
    private ArrayList<StyledItem> items = new ArrayList<>();
    /**
     * -1 means no tool is highlighted; any value of zero or more is an index into items.
     */
    private int selectedPosition = -1;

    public TabItemAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Each item's number is the list size before the add, so it always equals its index: in the
     * text tab Font is 1 and Property is 7.
     */
    private void add(EditEvent event, String label) {
        items.add(new StyledItem(event, items.size(), label));
    }

    // The tools of a tab: each kind of item has its own add, property and placement tools
    public void setActiveTab(EditEvent tab) {
        // The old tab's tools are dropped first, so a tab with no case below, such as TAB_TEMPLATE
        // or NONE, leaves the list empty.
        items.clear();
        switch (tab) {
            case TAB_PHOTO:
                add(EditEvent.I_ADD, "Add");
                add(EditEvent.I_OPACITY, "Opacity");
                add(EditEvent.I_MOVE, "Move");
                add(EditEvent.I_ROTATE, "Rotate");
                break;
            case TAB_TEXT:
                add(EditEvent.T_ADD, "Add");
                add(EditEvent.T_FONT, "Font");
                add(EditEvent.T_COLOR, "Color");
                add(EditEvent.T_OPACITY, "Opacity");
                add(EditEvent.T_STROKE, "Stroke");
                add(EditEvent.T_MOVE, "Move");
                add(EditEvent.T_ROTATE, "Rotate");
                add(EditEvent.T_ALIGNMENT, "Property");
                break;
            case TAB_STICKER:
                add(EditEvent.ST_ADD, "Add");
                add(EditEvent.ST_COLOR, "Color");
                add(EditEvent.ST_OPACITY, "Opacity");
                add(EditEvent.ST_MOVE, "Move");
                add(EditEvent.ST_ROTATE, "Rotate");
                break;
            case TAB_SIGNATURE:
                add(EditEvent.SG_ADD, "Add");
                add(EditEvent.SG_COLOR, "Color");
                add(EditEvent.SG_OPACITY, "Opacity");
                add(EditEvent.SG_MOVE, "Move");
                add(EditEvent.SG_ROTATE, "Rotate");
                break;
            default:
                break;
        }
        // Both the size and the content of the list change, so every row is refreshed rather than
        // sending per-row notices.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(inflater.inflate(R.layout.child_tab_item, parent, false));
    }

    private void onItemClicked(ItemViewHolder holder, View view) {
        // The position is read when the tap happens, not captured at bind time, so it is still
        // right after rows move; NO_POSITION during a pending layout update drops the tap.
        int pos = holder.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) {
            setSelectedPosition(pos);
            if (listener != null) {
                listener.onToolSelected(items.get(pos).getStyle(), pos);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        itemHolder.labelText.setText(items.get(position).getLabel());
        // Only the row whose index equals selectedPosition gets the active color. Every other row
        // is set back to the normal color because a recycled view keeps whatever color it last
        // had.
        itemHolder.labelText.setTextColor(ContextCompat.getColor(context,
                selectedPosition == position ? R.color.activeColor : R.color.text_color));
        itemHolder.labelText.setOnClickListener(view -> onItemClicked(itemHolder, view));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setSelectedPosition(int position) {
        // Repaints the previous row before the index changes and the new row after it. Moving from
        // 2 to 5 rebinds only rows 2 and 5, and passing -1 only clears the old highlight.
        if (selectedPosition >= 0) notifyItemChanged(selectedPosition);
        selectedPosition = position;
        if (selectedPosition >= 0) notifyItemChanged(selectedPosition);
    }

    public void setListener(TabItemListener listener) {
        this.listener = listener;
    }

    public interface TabItemListener {
        void onToolSelected(EditEvent tool, int position);
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView labelText;

        ItemViewHolder(View itemView) {
            super(itemView);
            labelText = (AppCompatTextView) itemView;
        }
    }
}
