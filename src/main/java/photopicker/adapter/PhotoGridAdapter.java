/*
 * Shows photos as square cells in a RecyclerView grid and reports a tapped photo through
 * FileSelectListener. Cell size and decode size are worked out once from the screen width and
 * FileUtils2's screen size class. setPhotos and clearPhotos replace the contents and redraw every
 * cell.
 */
package photopicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import photopicker.LayoutIds;
import photopicker.PlaceholderIds;
import photopicker.ViewIds;
import app.files.listener.FileSelectListener;
import app.files.model.FileInfo;
import app.files.model.FileUtils2;
import app.files.model.ItemViewHolder;

import java.util.ArrayList;

public final class PhotoGridAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private final Context context;
    private final FileSelectListener listener;
    private final ArrayList<FileInfo> photos;
    /**
     * Glide decode size: the screen width divided by one more than the size class.
     */
    private int columnWidth;
    /**
     * Side of each square cell: the screen width divided by the size class.
     */
    private int itemHeight;

    public PhotoGridAdapter(Context context, FileSelectListener onListener) {
        super();
        this.context = context;
        this.listener = onListener;
        photos = new ArrayList<>();
        columnWidth = context.getResources().getDisplayMetrics().widthPixels;
        FileUtils2 cameraUtils = FileUtils2.instance;
        // itemHeight must be taken from the full width before columnWidth is divided in place;
        // e.g. 1080 px with class 3 gives itemHeight 360 and columnWidth 270. A size class of zero
        // would throw ArithmeticException.
        itemHeight = columnWidth / cameraUtils.getScreenSizeClass();
        columnWidth /= (cameraUtils.getScreenSizeClass() + 1);
    }

    public final void clearPhotos() {
        photos.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        ((RelativeLayout) holder.itemView.findViewById(ViewIds.item_layout)).getLayoutParams().height = itemHeight;
        ((AppCompatImageView) holder.itemView.findViewById(ViewIds.photo_image)).getLayoutParams().width = itemHeight;
        ((AppCompatImageView) holder.itemView.findViewById(ViewIds.photo_image)).getLayoutParams().height = itemHeight;
        final FileInfo photo = photos.get(position);
        // The image is decoded at columnWidth, smaller than the cell it fills, e.g. a 270 px
        // decode shown in a 360 px cell.
        Glide.with(context).load(photo.getPathFile())
                .W(PlaceholderIds.placeholder).override(columnWidth, columnWidth)
                .into((AppCompatImageView) holder.itemView.findViewById(ViewIds.photo_image));
        // The FileInfo captured at bind time is passed on, not a position.
        holder.itemView.setOnClickListener(view -> listener.onFileSelected(photo));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.photo_picker_photo_item, parent, false);
        return new ItemViewHolder(view);
    }

    public final void setPhotos(ArrayList<FileInfo> list) {
        photos.clear();
        photos.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

}
