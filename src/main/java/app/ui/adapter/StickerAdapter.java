/*
 * RecyclerView adapter with no list of its own: its rows, item count and click values all come
 * from the application object's shared getItems() list, so whoever changes that list must notify
 * this adapter. Each row displays an item's getFolder() value as an image URI with the app's fade
 * options. A tap passes that same value and the row's position to OnStickerClickListener.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevik.watermark.R;
import com.tordevik.watermark.utility.ApplicationClass;
import com.tordevik.watermark.views.SquareImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnStickerClickListener {
        void onStickerClick(String path, int position);
    }

    private ApplicationClass app;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private OnStickerClickListener listener = null;

    public StickerAdapter(AppCompatActivity activity) {
        inflater = LayoutInflater.from(activity.getApplicationContext());
        imageLoader = ImageLoader.getInstance();
        app = (ApplicationClass) activity.getApplication();
    }

    private void onItemClick(StickerViewHolder holder, View v) {

        // Read at tap time so the position matches the current list; taps that return NO_POSITION
        // are dropped.
        int index = holder.getAdapterPosition();

        if (index != RecyclerView.NO_POSITION) {
            if (listener != null) {
                listener.onStickerClick(app.getItems().get(index).getFolder(), index);
            }
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {

        StickerViewHolder holder = (StickerViewHolder) vh;

        // getFolder() is used directly as the image URI, so it must carry its own scheme.
        imageLoader.displayImage(app.getItems().get(position).getFolder(), holder.imageView, app.getFadeOptions());

        holder.root.setOnClickListener(v -> onItemClick(holder, v));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new StickerViewHolder(inflater.inflate(R.layout.child_sticker, parent, false));
    }

    // thumbnail path to full-size path
    public String getStickerPath(int position) {
        // Every "/th_" in the path is replaced, so "a/th_12.png" becomes "a/12.png"; a path
        // without "/th_" comes back unchanged.
        return app.getItems().get(position).getFolder().replace("/th_", "/");
    }

    public void setOnStickerClickListener(OnStickerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return app.getItems().size();
    }

    /**
     * root is the whole inflated row, so a tap anywhere in the cell counts as a click.
     */
    private class StickerViewHolder extends RecyclerView.ViewHolder {

        private View root;
        private SquareImageView imageView;

        StickerViewHolder(View view) {
            super(view);
            root = view;
            imageView = (SquareImageView)
                    view.findViewById(R.id.image_View_child_sticker);
        }
    }
}
