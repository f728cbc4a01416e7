/*
 * Builds a fixed settings menu of header rows and tappable entries and reports the chosen entry's
 * setting type. The list is hard-coded in the constructor. An ItemInfo with code -1 becomes a
 * header, and any other code is used as a drawable resource id for the entry's icon.
 * getItemViewType picks the layout from that code and onCreateViewHolder inflates the matching
 * holder. onBindViewHolder fills in the label, and for entries only, the icon and click handler.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevik.watermark.R;
import com.tordevik.watermark.utility.AppUtils;

import app.model.ItemInfo;

import java.util.ArrayList;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private OnSettingSelectedListener listener;
    private ArrayList<ItemInfo> items;
    private Typeface typeface;
    /**
     * View type values returned by getItemViewType and tested in onCreateViewHolder.
     */
    private static int TYPE_HEADER = 0;
    private static int TYPE_SECTION = 1;

    public SettingsAdapter(Context context) {
        this.context = context;
        this.listener = null;
        items = new ArrayList<>();
        // Header rows carry a SettingType too, but they get no click listener, so it is never
        // reported.
        items.add(new ItemInfo(-1, "APP SETTINGS", AppUtils.SettingType.PURCHASE));
        items.add(new ItemInfo(R.drawable.ic_icon_restore, "Restore", AppUtils.SettingType.RESTORE));
        items.add(new ItemInfo(-1, "FEEDBACK & SUGGESTION", AppUtils.SettingType.HELP));
        items.add(new ItemInfo(R.drawable.ic_icon_feedback, "Feedback & suggest an idea", AppUtils.SettingType.SUGGESTION));
        items.add(new ItemInfo(R.drawable.ic_icon_rate, "Rate us", AppUtils.SettingType.RATE));
        items.add(new ItemInfo(R.drawable.ic_icon_play_store, "Our apps", AppUtils.SettingType.MORE_APPS));
        items.add(new ItemInfo(R.drawable.ic_icon_privacy, "Privacy Policy", AppUtils.SettingType.PRIVACY));
        items.add(new ItemInfo(-1, "SOCIAL", AppUtils.SettingType.SOCIAL));
        items.add(new ItemInfo(R.drawable.ic_icon_facebook, "Like us on Facebook", AppUtils.SettingType.FACEBOOK));
        items.add(new ItemInfo(R.drawable.ic_icon_instagram, "Follow us on Instagram", AppUtils.SettingType.INSTAGRAM));
        // Loaded once and applied to each holder's title as it is created; a missing asset makes
        // the constructor throw.
        typeface = Typeface.createFromAsset(context.getAssets(), "app_font/AppFont.otf");
    }

    private ItemInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_SECTION) {
            return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_setting_section, parent, false));
        } else if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_setting_header, parent, false));
        }

        // getItemViewType only returns 0 or 1, so this line is reached only by a view type from
        // some other source.
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");

    }

    private void onItemClicked(RecyclerView.ViewHolder holder, View view) {
        int pos = holder.getAdapterPosition();
        // Uses the live position and ignores taps on a row that is being removed or rebound.
        if (pos != RecyclerView.NO_POSITION) {
            if (listener != null) {
                // Reports the setting type stored with the tapped entry, not its label or
                // position.
                listener.onSettingSelected(items.get(pos).getSource());
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ItemInfo item = getItem(position);
        if (holder instanceof SectionViewHolder) {

            SectionViewHolder viewHolder = (SectionViewHolder) holder;
            viewHolder.titleText.setText(item.getLabel());
            // Entry codes are resource ids; header rows never reach this call, so -1 is never
            // looked up as a drawable.
            Drawable icon = ContextCompat.getDrawable(context, item.getCode());
            // Places the icon at the start of the title at its own intrinsic size; a null drawable
            // leaves the text without an icon.
            if (icon != null) viewHolder.titleText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            ((SectionViewHolder) holder).root.setOnClickListener(view -> onItemClicked(holder, view));
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            viewHolder.titleText.setText(item.getLabel());
        }

    }

    // Entries without an icon (-1) are section headers
    @Override
    public int getItemViewType(int position) {
        if (items.get(position).getCode() == -1) return TYPE_HEADER;
        return TYPE_SECTION;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(OnSettingSelectedListener itemSelectedListener) {
        listener = itemSelectedListener;
    }

    public interface OnSettingSelectedListener {
        void onSettingSelected(AppUtils.SettingType setting);
    }

    private class SectionViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView titleText;
        private View root;

        SectionViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            // Both holders find the title by the same id from the ucrop library's R class, so both
            // setting layouts must contain a view with that id or setTypeface throws.
            titleText = itemView.findViewById(com.yalantis.ucrop.R.id.title);
            titleText.setTypeface(typeface);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView titleText;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(com.yalantis.ucrop.R.id.title);
            titleText.setTypeface(typeface);
        }
    }
}
