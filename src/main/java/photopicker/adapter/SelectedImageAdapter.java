/*
 * Holds the chosen images as a reorderable strip of fixed-size thumbnails, each with a remove
 * button. Images enter through addImage or addImages. Dragging, handled by ImageTouchCallback,
 * calls onItemMove, onItemSelected and onItemCleared here. Removals and long presses are reported
 * to the ItemEventListener, so it can keep its own selection in step.
 */
package photopicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import photopicker.LayoutIds;
import photopicker.PlaceholderIds;
import photopicker.ViewIds;
import app.files.listener.ItemEventListener;
import app.files.model.FileInfo;
import app.files.model.ItemViewHolder;

import java.util.ArrayList;
import java.util.Collections;

public final class SelectedImageAdapter extends RecyclerView.Adapter<ItemViewHolder> implements ImageTouchCallback.ImageDragListener {

    private final Context context;
    private final ArrayList<FileInfo> selectedImages;
    private final ItemEventListener listener;
    private int thumbSize;

    public SelectedImageAdapter(Context context, ItemEventListener onListener) {
        super();
        this.context = context;
        this.listener = onListener;
        this.selectedImages = new ArrayList<>();
        float density = context.getResources().getDisplayMetrics().density;
        // The decode size is 80 density-independent pixels converted to pixels, e.g. density 2.0
        // gives 160.
        thumbSize = (int) (density * 80);
    }

    /**
     * Returns the live list, so changes made through it skip the adapter's notifications.
     */
    public final ArrayList<FileInfo> getImages() {
        return selectedImages;
    }

    /**
     * Duplicates by FileInfo.equals are ignored; the new item's index is read before it is
     * appended.
     */
    public final void addImage(FileInfo imageModel) {
        if (!selectedImages.contains(imageModel)) {
            int position = selectedImages.size();
            selectedImages.add(imageModel);
            t(position);
        }
    }

    public final void clearImages() {
        selectedImages.clear();
        notifyDataSetChanged();
    }

    private void removeImage(FileInfo item, int position) {
        // The count is taken before removal so the refreshed range covers every row that was
        // shown.
        int count = getItemCount();
        selectedImages.remove(item);
        y(position);
        v(0, count);
        // The listener hears of the removal only after the list and rows are updated.
        listener.onFileLongClick(item);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        Glide.with(context).load(selectedImages.get(position).getPathFile())
                .W(PlaceholderIds.placeholder).override(thumbSize, thumbSize)
                .into((AppCompatImageView) holder.itemView.findViewById(ViewIds.photo_image));
        // Returning true consumes the long press so no click follows it.
        holder.itemView.setOnLongClickListener(view -> {
            listener.onHolderClick(holder);
            return true;
        });
        ((AppCompatImageView) holder.itemView.findViewById(ViewIds.remove_button)).setOnClickListener(view -> {
            // The position is read from the holder when clicked and skipped when it is
            // NO_POSITION.
            int pos = holder.n();
            if (pos != RecyclerView.NO_POSITION) {
                removeImage(selectedImages.get(pos), pos);
            }
        });
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.photo_picker_item_selected, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return selectedImages.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Collections.swap throws on an out-of-range index; that is caught and printed rather than
        // propagated to the drag helper.
        try {
            Collections.swap(selectedImages, fromPosition, toPosition);
            u(fromPosition, toPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(ItemViewHolder holder) {
        ((FrameLayout) holder.itemView.findViewById(ViewIds.item_layout)).setAlpha(0.6f);
    }

    @Override
    public void onItemCleared(ItemViewHolder holder) {
        ((FrameLayout) holder.itemView.findViewById(ViewIds.item_layout)).setAlpha(1.0f);
    }

    public final void addImages(ArrayList<FileInfo> list) {
        // Appends every element without the contains check used by addImage, so duplicates can
        // enter.
        selectedImages.addAll(list);
        notifyDataSetChanged();
    }
}
