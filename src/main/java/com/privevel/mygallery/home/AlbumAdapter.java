/*
 * Lists albums in a RecyclerView, binding each AlbumItem's cover, name and an optional divider,
 * and reports taps to a registered listener as the album's title and ComponentName. The owner
 * supplies rows through setAlbums, which replaces the list and redraws every row. Color and
 * typeface are copied into a row's views only when its holder is built, so setColor and
 * setTypeface should be called before rows are first created if they are to take effect. A click
 * looks up its row in the albums list at the moment of the tap.
 */
package com.privevel.mygallery.home;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;

import com.privevel.mygallery.util.GlideProvider;

import media.gallery.core.R;
import media.gallery.core.model.AlbumItem;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    /**
     * Starts empty, so getItemCount returns 0 until setAlbums is called; setAlbums keeps the
     * caller's list reference rather than a copy.
     */
    private ArrayList<AlbumItem> albums = new ArrayList<>();
    private AlbumClickListener listener;
    private int color;
    private Typeface typeface;

    @NonNull
    @Override
    public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // Inflated without a parent, so the holder itself gives album_container match-parent width
        // and wrap-content height.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, null);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AlbumViewHolder holder, int position) {

        // Covers skip Glide's memory cache, so each bind goes through Glide again;
        // album_cover_default is handed to the options chain.
        GlideProvider.with(holder.cover.getContext()).load(albums.get(position).getCover()).apply(RequestOptions.skipMemoryCacheOf(true)
                                                                             .i(R.drawable.album_cover_default)
                                                                             .d())
                .into(holder.cover);

        holder.title.setText(albums.get(position).getName());

        // Exact, case-sensitive match, so only an album named "Camera" shows the divider;
        // visibility is set on every bind so a recycled row never keeps an earlier album's
        // divider.
        boolean isCamera = albums.get(position).getName().equals("Camera");
        holder.divider.setVisibility(isCamera ? View.VISIBLE : View.GONE);

    }

    void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Every row rebinds after this call, with no diffing or item animations.
     */
    void setAlbums(ArrayList<AlbumItem> albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }

    void setColor(int color) {
        this.color = color;
    }

    void setAlbumClickListener(AlbumClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final AppCompatImageView cover;
        private final AppCompatTextView title;
        private final View divider;


        AlbumViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.album_cover);
            title = itemView.findViewById(R.id.album_title);
            divider = itemView.findViewById(R.id.album_divider);
            // These values are read once per holder, so later calls to setTypeface or setColor
            // reach only holders created afterwards.
            title.setTypeface(typeface);
            title.setTextColor(color);
            divider.setBackgroundColor(color);
            itemView.setOnClickListener(this);
            LinearLayout layout = itemView.findViewById(R.id.album_container);
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(layoutParams);
        }

        @Override
        public void onClick(View v) {

            int pos = n();

            // A pos equal to NO_POSITION ends the click without reaching the listener.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }

            // With no listener set, clicks are ignored; the callback gets getTitle, while the row
            // displays getName.
            if (listener != null) {
                listener.onAlbumClick(
                        albums.get(pos).getTitle(),
                        albums.get(pos).getComponentName());
            }

        }
    }

    /**
     * Receives the tapped album's title and ComponentName.
     */
    interface AlbumClickListener {
        void onAlbumClick(String title, ComponentName componentName);
    }
}
