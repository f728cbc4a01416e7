/*
 * Shows albums in a RecyclerView, one row per FileInfo, with a thumbnail, name, folder path and
 * divider. The caller fills the list through setAlbums or empties it through clearAlbums, and both
 * redraw every row. Row and thumbnail sizes come from the screen width once in the constructor and
 * are applied to each row as it is bound. A tap on a row hands its position and folder path to the
 * ItemClickListener given at construction.
 */
package photopicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import photopicker.LayoutIds;
import photopicker.PlaceholderIds;
import photopicker.ViewIds;
import app.files.listener.ItemClickListener;
import app.files.model.FileInfo;
import app.files.model.ItemViewHolder;

import java.io.File;
import java.util.ArrayList;

public final class AlbumAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private final Context context;
    /**
     * One color used for both text lines and the divider of every row.
     */
    private final int textColor;
    private final ItemClickListener albumListener;
    /**
     * Adapter-owned list; setAlbums copies elements into it rather than keeping the caller's list.
     */
    private final ArrayList<FileInfo> albums;
    private int thumbSize;
    private int thumbSmall;

    public AlbumAdapter(Context context, int colorText, ItemClickListener onAlbumListener) {
        super();
        this.context = context;
        textColor = colorText;
        this.albumListener = onAlbumListener;
        albums = new ArrayList<>();
        // The thumbnail side is a sixth of the screen width and the small icon a quarter of that,
        // e.g. 1080 px gives 180 and 45.
        thumbSize = context.getResources().getDisplayMetrics().widthPixels / 6;
        thumbSmall = thumbSize / 4;
    }

    public final void clearAlbums() {
        albums.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        ((RelativeLayout) holder.itemView.findViewById(ViewIds.item_layout)).getLayoutParams().height = thumbSize;
        ((AppCompatImageView) holder.itemView.findViewById(ViewIds.album_image)).getLayoutParams().width = (int) (thumbSize * 1.0f);
        ((AppCompatImageView) holder.itemView.findViewById(ViewIds.album_image)).getLayoutParams().height = thumbSize;
        ((AppCompatImageView) holder.itemView.findViewById(ViewIds.album_icon)).getLayoutParams().width = thumbSmall;
        ((AppCompatImageView) holder.itemView.findViewById(ViewIds.album_icon)).getLayoutParams().height = thumbSmall;
        final FileInfo album = albums.get(position);
        ((AppCompatTextView) holder.itemView.findViewById(ViewIds.album_name)).setText(album.getName());
        ((AppCompatTextView) holder.itemView.findViewById(ViewIds.album_name)).setTextColor(textColor);
        ((AppCompatTextView) holder.itemView.findViewById(ViewIds.album_path)).setText(album.getPathFolder());
        ((AppCompatTextView) holder.itemView.findViewById(ViewIds.album_path)).setTextColor(textColor);
        holder.itemView.findViewById(ViewIds.album_divider).setBackgroundColor(textColor);
        // Glide decodes the image at three times the thumbnail side, e.g. 540 px for a 180 px
        // thumbnail, while the view shows it at 180.
        Glide.with(context).load(new File(album.getPathFile()))
                .W(PlaceholderIds.placeholder).override(thumbSize * 3, thumbSize * 3)
                .into((AppCompatImageView) holder.itemView.findViewById(ViewIds.album_image));
        // The position is captured at bind time, so the listener gets the index the row had when
        // it was last bound.
        holder.itemView.setOnClickListener(view -> albumListener.onItemClick(position, album.getPathFolder()));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.photo_picker_album_item, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Clearing before addAll replaces the old rows instead of appending to them.
     */
    public final void setAlbums(ArrayList<FileInfo> list) {
        albums.clear();
        albums.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

}
