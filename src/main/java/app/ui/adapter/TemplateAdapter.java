/*
 * Shows template thumbnails in cards whose image height comes from each item, with a title and a
 * "more" button visible only in edit mode. The adapter owns its list. setItems replaces it
 * wholesale, while removeItem and addItem change one entry at a time. Thumbnails come through the
 * shared ImageLoader, from a server base string for server templates and from a local file
 * otherwise. Taps on the card and on the more button look up the item by the holder's current
 * position and go to an optional listener.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevik.watermark.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.model.ImageItem;

import java.util.ArrayList;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    private OnTemplateActionListener listener;
    /**
     * Owned by the adapter; getItems returns this same list, so edits made through it skip the
     * change notifications.
     */
    private ArrayList<ImageItem> items = new ArrayList<>();
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Set by setItems and read on each bind to show or hide the title and more button.
     */
    private boolean isEditMode = false;
    private Typeface typeface;

    public TemplateAdapter(Context context, DisplayImageOptions displayOptions) {
        this.context = context;
        this.displayOptions = displayOptions;
        imageLoader = ImageLoader.getInstance();
        inflater = LayoutInflater.from(context);
        typeface = Typeface.createFromAsset(context.getAssets(), "app_font/AppFont.otf");
    }

    private void onMoreClicked(TemplateViewHolder holder, View view) {
        if (listener != null) {
            // The listener is checked first, then the live position, so a tap with no listener or
            // during removal does nothing.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                listener.onMoreClick(items.get(pos), pos);
            }
        }
    }

    private void onTemplateClicked(TemplateViewHolder holder, View view) {
        if (listener != null) {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                listener.onTemplateClick(items.get(pos), pos);
            }
        }
    }

    public void removeItem(int position) {
        // A bad index throws IndexOutOfBoundsException before any notification is sent.
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void addItem(ImageItem item, int position) {
        items.add(position, item);
        // Rebinds every row rather than notifying a single insert.
        notifyDataSetChanged();
    }

    public ArrayList<ImageItem> getItems() {
        return items;
    }

    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.child_custom_template_list, parent, false);
        return new TemplateViewHolder(v);
    }

    @Override
    public void onViewRecycled(TemplateViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final TemplateViewHolder holder, int position) {

        // The image's parent must be a ConstraintLayout, since the params are cast to
        // ConstraintLayout.LayoutParams; the item's height gives each card its own size.
        ViewGroup.MarginLayoutParams adapterItemLayoutParams = (ConstraintLayout.LayoutParams) holder.iconImage.getLayoutParams();
        adapterItemLayoutParams.height = items.get(position).getHeight();
        holder.iconImage.setLayoutParams(adapterItemLayoutParams);

        // With the height fixed per item, CENTER_CROP fills the box and crops whatever overflows.
        holder.iconImage.setAdjustViewBounds(true);
        holder.iconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String path = (items.get(position).isServerTemplate() ? context.getString(R.string.template_thumb) : "file://") + items.get(position).getThumbPath();

        imageLoader.displayImage(path, holder.iconImage, displayOptions);

        holder.titleText.setText(items.get(position).getTitle());
        holder.titleText.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        holder.moreButton.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        holder.moreButton.setOnClickListener(view -> onMoreClicked(holder, view));
        holder.root.setOnClickListener(view -> onTemplateClicked(holder, view));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(ArrayList<ImageItem> templateList, boolean isEditMode) {
        // Edit mode is set before the notifications, so every rebound row uses the new value.
        this.isEditMode = isEditMode;
        // The old size is taken before clearing because the removal notice needs it; an empty old
        // list notifies the removal of zero items.
        int oldCount = items.size();
        this.items.clear();
        notifyItemRangeRemoved(0, oldCount);
        items.addAll(templateList);
        notifyItemRangeInserted(0, items.size());
    }

    public void setListener(OnTemplateActionListener listener) {
        this.listener = listener;
    }

    public interface OnTemplateActionListener {
        void onMoreClick(ImageItem item, int position);

        void onTemplateClick(ImageItem item, int position);
    }

    class TemplateViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private AppCompatImageView iconImage;
        private AppCompatImageView moreButton;
        private CardView card;
        private AppCompatTextView titleText;

        TemplateViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            card = itemView.findViewById(R.id.cardViewParent);
            iconImage = itemView.findViewById(R.id.imageViewIcon);
            // Silver background behind the image, seen wherever the thumbnail does not cover it.
            iconImage.setBackgroundColor(ContextCompat.getColor(context, R.color.background_silver));
            moreButton = itemView.findViewById(R.id.imageViewMore);
            titleText = itemView.findViewById(R.id.textViewTitle);
            titleText.setTypeface(typeface);
            // Cards are flat and square-cornered below Lollipop, and get a 4 pixel radius from
            // Lollipop on.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                card.setCardElevation(0);
                card.setRadius(0);
            } else {
                card.setRadius(4);
            }
        }
    }
}
