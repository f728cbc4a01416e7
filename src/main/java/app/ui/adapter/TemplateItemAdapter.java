/*
 * Shows template thumbnails in a strip headed by a fixed entry that opens the template maker, and
 * passes taps on to a listener. The constructor puts a null marker at index 0 of the caller's
 * list, so index 0 always means the opener and real templates start at 1. Binding, clicking and
 * adding all rely on that offset.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tordevik.watermark.R;

import app.model.ImageItem;

import java.util.ArrayList;

// The editor's strip of saved templates; its first entry opens the template maker
public class TemplateItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    /**
     * This is the caller's own list, not a copy, so the marker and templates added here are seen
     * by the caller, and the caller's changes are seen here.
     */
    private ArrayList<ImageItem> templates;
    private DisplayImageOptions displayOptions;
    private TemplateItemListener listener = null;

    // The list is shared with the caller; the entry that opens the template maker goes first
    public TemplateItemAdapter(Context context, ArrayList<ImageItem> templates, DisplayImageOptions displayOptions) {
        inflater = LayoutInflater.from(context);
        this.templates = templates;
        this.displayOptions = displayOptions;
        // The marker is null, so every read of a template has to skip index 0.
        templates.add(0, null);
    }

    public void addTemplate(ImageItem template) {
        // Inserts right after the opener entry, so the newest template is shown first; with no
        // templates yet it lands at 1, just after the marker.
        templates.add(1, template);
        notifyItemInserted(1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TemplateViewHolder(inflater.inflate(R.layout.child_template_item, parent, false));
    }

    private void onItemClicked(TemplateViewHolder holder, View view) {
        int pos = holder.getAdapterPosition();
        // A tap is ignored when the row has no position yet or when no listener is set.
        if (pos != RecyclerView.NO_POSITION && listener != null) {
            if (pos == 0) listener.onOpenTemplates();
            else listener.onTemplateSelected(templates.get(pos));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TemplateViewHolder templateHolder = (TemplateViewHolder) holder;
        boolean isNew = position == 0;
        templateHolder.newText.setVisibility(isNew ? View.VISIBLE : View.GONE);
        // The old image is cleared first because a recycled holder may still show another
        // template's thumbnail, and the opener row shows no image.
        templateHolder.thumbImage.setImageDrawable(null);
        if (!isNew) {
            // Thumbnails are local files, loaded through the file scheme with the display options
            // given to the constructor.
            ImageLoader.getInstance().displayImage("file://" + templates.get(position).getThumbPath(),
                    templateHolder.thumbImage, displayOptions);
        }
        templateHolder.itemView.setOnClickListener(view -> onItemClicked(templateHolder, view));
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    public void setListener(TemplateItemListener listener) {
        this.listener = listener;
    }

    public interface TemplateItemListener {
        void onTemplateSelected(ImageItem template);

        void onOpenTemplates();
    }

    private class TemplateViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView thumbImage;
        private AppCompatTextView newText;

        TemplateViewHolder(View itemView) {
            super(itemView);
            thumbImage = itemView.findViewById(R.id.image_view_template);
            newText = itemView.findViewById(R.id.text_view_new_template);
        }
    }
}
