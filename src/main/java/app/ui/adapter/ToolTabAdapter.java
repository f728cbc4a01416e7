/*
 * Shows the editor's row of tool tabs, highlights the one in use and tells a listener which tab
 * was tapped. The tabs are fixed in the constructor. A tap goes through onTabClicked, which moves
 * the highlight with setSelectedPosition and then passes the tab's EditEvent to the listener.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevik.watermark.R;
import com.tordevik.watermark.utility.AppUtils;

import app.model.StyledItem;

import java.util.ArrayList;

public class ToolTabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private Typeface typeface;
    private ToolTabListener listener = null;
    private ArrayList<StyledItem> tabs = new ArrayList<>();
    /**
     * -1 means no tab is highlighted until the caller or a tap picks one.
     */
    private int selectedPosition = -1;

    // The template tab comes last, at position 4, when the editor has saved templates to offer
    public ToolTabAdapter(Context context, boolean withTemplates, Typeface typeface) {
        this.context = context;
        this.typeface = typeface;
        inflater = LayoutInflater.from(context);
        // Each tab's number equals its index, so the list holds four tabs, or five when the
        // template tab is added.
        tabs.add(new StyledItem(AppUtils.EditEvent.TAB_PHOTO, 0, "Photo"));
        tabs.add(new StyledItem(AppUtils.EditEvent.TAB_TEXT, 1, "Text"));
        tabs.add(new StyledItem(AppUtils.EditEvent.TAB_STICKER, 2, "Sticker"));
        tabs.add(new StyledItem(AppUtils.EditEvent.TAB_SIGNATURE, 3, "Signature"));
        if (withTemplates) tabs.add(new StyledItem(AppUtils.EditEvent.TAB_TEMPLATE, 4, "Templates"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TabViewHolder(inflater.inflate(R.layout.child_tool_tab, parent, false));
    }

    private void onTabClicked(TabViewHolder holder, View view) {
        // The index is read at tap time so it is current; NO_POSITION drops the tap.
        int pos = holder.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) {
            setSelectedPosition(pos);
            if (listener != null) {
                listener.onTabSelected(tabs.get(pos).getStyle());
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TabViewHolder tabHolder = (TabViewHolder) holder;
        tabHolder.titleText.setText(tabs.get(position).getLabel());
        // Unselected tabs use the accent color, not the plain text color that the tool rows use.
        tabHolder.titleText.setTextColor(ContextCompat.getColor(context,
                selectedPosition == position ? R.color.activeColor : R.color.colorAccent));
        tabHolder.titleText.setOnClickListener(view -> onTabClicked(tabHolder, view));
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    public void setSelectedPosition(int position) {
        // Rebinds only the old and the new tab; calling it with the current index rebinds that one
        // row twice.
        if (selectedPosition >= 0) notifyItemChanged(selectedPosition);
        selectedPosition = position;
        if (selectedPosition >= 0) notifyItemChanged(selectedPosition);
    }

    public void setListener(ToolTabListener listener) {
        this.listener = listener;
    }

    public interface ToolTabListener {
        void onTabSelected(AppUtils.EditEvent tab);
    }

    private class TabViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView titleText;

        TabViewHolder(View itemView) {
            super(itemView);
            titleText = (AppCompatTextView) itemView;
            // The font is set once when the holder is created, because binding only changes the
            // text and the color.
            titleText.setTypeface(typeface);
        }
    }
}
