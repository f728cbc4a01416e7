/*
 * Shows already chosen photos as a reorderable grid of square cells with remove buttons. It works
 * on the very list passed to the constructor, so the caller and the adapter see the same contents
 * and clearPhotos empties the caller's list too. SelectedPhotoTouchCallback drives onItemMove,
 * onItemSelected and onItemCleared during drags. Removals and long presses go to the
 * ItemEventListener.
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
import app.files.model.FileUtils2;
import app.files.model.ItemViewHolder;

import java.util.ArrayList;
import java.util.Collections;

public final class SelectedPhotoAdapter extends RecyclerView.Adapter<ItemViewHolder> implements SelectedPhotoTouchCallback.SelectedPhotoDragListener {

    private final Context context;
    /**
     * The caller's list, shared rather than copied; every add, remove or swap here changes it.
     */
    private final ArrayList<FileInfo> selectedPhotos;
    private final ItemEventListener listener;
    private int itemWidth;
    private int photoWidth;
    /**
     * Cell side: the screen width divided by the size class.
     */
    private int itemSize;

    public SelectedPhotoAdapter(Context context, ArrayList<FileInfo> list2, ItemEventListener onListener) {
        super();
        this.context = context;
        this.selectedPhotos = list2;
        this.listener = onListener;
        photoWidth = context.getResources().getDisplayMetrics().widthPixels;
        FileUtils2 cameraUtils = FileUtils2.instance;
        // With width 1080 and size class 3, photoWidth and itemSize are both 360 and itemWidth is
        // 270. A size class of zero would throw ArithmeticException.
        photoWidth /= cameraUtils.getScreenSizeClass();
        itemWidth = context.getResources().getDisplayMetrics().widthPixels;
        itemSize = itemWidth / cameraUtils.getScreenSizeClass();
        itemWidth /= (cameraUtils.getScreenSizeClass() + 1);
    }

    /**
     * Returns the same list the constructor received.
     */
    public final ArrayList<FileInfo> getPhotos() {
        return selectedPhotos;
    }

    public final void clearPhotos() {
        selectedPhotos.clear();
        notifyDataSetChanged();
    }

    private void removePhoto(FileInfo item, int position) {
        // The count is taken before removal so the refreshed range covers every row that was
        // shown.
        int count = getItemCount();
        selectedPhotos.remove(item);
        y(position);
        v(0, count);
        // The listener is told only after the list and rows are updated.
        listener.onFileLongClick(item);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        ((FrameLayout) holder.itemView.findViewById(ViewIds.item_layout)).getLayoutParams().height = itemSize;
        ((FrameLayout) holder.itemView.findViewById(ViewIds.item_layout)).getLayoutParams().width = itemSize;
        ((AppCompatImageView) holder.itemView.findViewById(ViewIds.photo_image)).getLayoutParams().width = itemSize;
        ((AppCompatImageView) holder.itemView.findViewById(ViewIds.photo_image)).getLayoutParams().height = itemSize;
        // Decoded at photoWidth, which equals the cell side itemSize, e.g. 360 px for a 360 px
        // cell.
        Glide.with(context).load(selectedPhotos.get(position).getPathFile())
                .W(PlaceholderIds.placeholder).override(photoWidth, photoWidth)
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
                removePhoto(selectedPhotos.get(pos), pos);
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
        return selectedPhotos.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Out-of-range swaps throw inside Collections.swap; they are caught and printed rather
        // than propagated to the drag helper.
        try {
            Collections.swap(selectedPhotos, fromPosition, toPosition);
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

}
