/*
 * Shows a grid of images read from a MediaStore Cursor in one of two modes: album mode, where each
 * row is a bucket captioned with its name, and media mode, where each row is one image whose name
 * goes only into its content description. swapCursor sets the mode and cursor together, and every
 * read first moves that one shared cursor to the requested position. Stable ids come from _ID or
 * BUCKET_ID depending on mode. Clicks reach the listener as a content Uri and position for media,
 * or as a bucket id and name for albums, and any Uri in the selection list is drawn shrunk.
 */
package com.privevel.mygallery.home;

import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.MediaColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import media.gallery.core.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.MediaViewHolder> {

    private MediaClickListener listener;
    private Cursor cursor;
    private Typeface typeface;
    private int mode = MODE_ALBUM;
    /**
     * Holds file Uris built by getUriAt; isSelected compares by Uri equality with a linear scan.
     */
    private final List<Uri> selectedUris = new LinkedList<>();

    interface MediaClickListener {
        void onMediaClick(Uri mediaUri, int pos);

        void onMediaSelected(long id, String name);
    }


    /**
     * The mode also serves as the view type returned by getItemViewType.
     */
    private static final int MODE_ALBUM = 0;
    private static final int MODE_MEDIA = 1;

    MediaGridAdapter() {
        // Stable ids let RecyclerView match holders to rows across notifyDataSetChanged; getItemId
        // reads them from the cursor.
        setHasStableIds(true);
    }

    @NonNull
    private Uri getUriAt(int pos) {
        cursor.moveToPosition(pos);
        return Uri.fromFile(new File(cursor.getString(cursor.getColumnIndex(Thumbnails.DATA))));
    }

    @NonNull
    private String getNameAt(int pos) {
        cursor.moveToPosition(pos);
        // Media mode names a row by its file display name, album mode by its bucket name.
        return mode == MODE_MEDIA ? cursor.getString(cursor.getColumnIndex(MediaColumns.DISPLAY_NAME))
                : cursor.getString(cursor.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME));
    }

    private boolean isSelected(int position) {
        return selectedUris.contains(getUriAt(position));
    }

    public void clearSelection() {
        selectedUris.clear();
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, final int position) {

        Uri mediaUri = getUriAt(position);

        // Embedding the Uri gives each thumbnail its own shared-element transition name.
        String transitionName = holder.itemView.getContext().getString(R.string.media_transition_name,
                                                                       mediaUri.toString());
        ViewCompat.setTransitionName(holder.thumbnail, transitionName);

        // Images are resized to 400x400 and skip Glide's memory cache; thumbnail_background is
        // handed to the options chain.
        Glide.with(holder.thumbnail.getContext()).load(mediaUri)
                .apply(RequestOptions.skipMemoryCacheOf(true)
                           .c()
                           .W(R.color.thumbnail_background))
                .override(400, 400).into(holder.thumbnail);

        // Selected items are drawn slightly shrunk
        float newScale = isSelected(position) ? 0.8f : 1.f;
        // Scale is set in both cases so a recycled holder never keeps another row's shrink.
        holder.thumbnail.setScaleX(newScale);
        holder.thumbnail.setScaleY(newScale);

        // Captions are hidden in media mode, so the name goes into the content description for
        // accessibility instead.
        if (MODE_MEDIA == getItemViewType(position)) {
            holder.caption.setVisibility(View.GONE);
            holder.thumbnail.setContentDescription(getNameAt(position));
        } else {
            holder.caption.setVisibility(View.VISIBLE);
            holder.caption.setText(getNameAt(position));
        }
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent,
                                                                     false);
        return new MediaViewHolder(view);
    }

    void setListener(MediaClickListener listener) {
        this.listener = listener;
    }

    void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    void swapCursor(int mode, Cursor cursor) {
        // The mode is stored even when the cursor is unchanged, and that case triggers no rebind;
        // only a different cursor calls notifyDataSetChanged, and closing the previous one is left
        // to the caller.
        if (mode != this.mode) {
            this.mode = mode;
        }
        if (cursor != this.cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor yields an empty grid instead of a read on a dead cursor.
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Media mode returns the image _ID and album mode the BUCKET_ID; with no open cursor it
        // falls back to the default id.
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToPosition(position);
            return MODE_MEDIA == mode ?
                    cursor.getLong(cursor.getColumnIndex(MediaColumns._ID)) :
                    cursor.getLong(cursor.getColumnIndex(ImageColumns.BUCKET_ID));
        }
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mode;
    }

    public class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView thumbnail;
        private final TextView caption;

        private MediaViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.media_thumbnail);
            caption = itemView.findViewById(R.id.media_caption);
            // The typeface is applied only when the holder is created and only if one is set, so
            // setTypeface must come before views are built.
            if (typeface != null) {
                caption.setTypeface(typeface);
            }
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int pos = n();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // The row's _ID is appended to the external images content Uri, so id 42 gives that
            // Uri followed by /42.
            if (MODE_MEDIA == mode) {
                if (listener != null) {
                    cursor.moveToPosition(pos);
                    String imageId = cursor.getString(cursor.getColumnIndex(MediaColumns._ID));
                    Uri baseUri = Media.getContentUri("external");
                    Uri imageUri = Uri.parse(baseUri.toString() + "/" + imageId);
                    listener.onMediaClick(imageUri, pos);
                }
            } else {
                if (listener != null) {
                    // getItemId here is the holder's stable id, which in album mode is the
                    // BUCKET_ID bound for this row.
                    listener.onMediaSelected(getItemId(), getNameAt(pos));
                }
            }
        }
    }
}
