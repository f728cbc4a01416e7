/*
 * Shows the editor's stickers as a reorderable list, one card per sticker, each with delete and
 * drag handles. The adapter holds the caller's sticker list by reference. It renders text stickers
 * as styled text and drawable stickers as an image loaded through the shared ImageLoader. Taps on
 * the card or delete button, and moves from the drag helper, are forwarded to an optional
 * LayerActionListener. A touch down on the drag handle starts a drag through the
 * ItemDragController, whose callbacks come back through onItemMove and onItemDismiss.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevik.watermark.R;
import com.google.android.material.card.MaterialCardView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.TextSticker;
import com.xiaopo.flying.sticker.FontCache;

import app.ui.touch.ItemDragController;
import app.ui.touch.ItemTouchAdapter;
import app.ui.touch.ItemTouchViewHolder;

import java.util.ArrayList;

public class LayerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchAdapter {
    private Context context;
    private LayerActionListener listener;
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;
    /**
     * The caller's list, kept by reference; the adapter only reads it, so changes made elsewhere
     * appear on the next bind or notify.
     */
    private ArrayList<Sticker> layers;
    private Typeface typeface;
    private ItemDragController dragController;

    public LayerAdapter(Context context, ArrayList<Sticker> layers, DisplayImageOptions displayOptions, ItemDragController dragController) {
        this.listener = null;
        this.context = context;
        this.layers = layers;
        this.displayOptions = displayOptions;
        // Loaded once per adapter from assets and applied to each row's text view when its holder
        // is created; a missing asset makes the constructor throw.
        this.typeface = Typeface.createFromAsset(context.getAssets(), "app_font/AppFont.otf");
        this.dragController = dragController;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LayerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.child_layer_list, parent, false));
    }

    private void onLayerClicked(LayerViewHolder holder, Sticker sticker, View view) {
        int pos = holder.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) {
            if (listener != null) {
                // Passes the sticker captured at bind time, not one looked up by the current
                // position.
                listener.onLayerSelected(sticker);
            }
        }
    }

    private void onLayerDeleteClicked(LayerViewHolder holder, Sticker sticker, View view) {
        int pos = holder.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) {
            if (listener != null) {
                // Sends both the bound sticker and the row's current position, so the listener has
                // the index to notify on removal.
                listener.onLayerDeleteClick(sticker, pos);
            }
        }
    }

    private boolean onDragTouch(LayerViewHolder holder, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN starts the drag, so the row picks up as soon as the handle is
            // touched.
            dragController.startDrag(holder);
        }
        // Returning false leaves the event unconsumed for other handlers on the handle.
        return false;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final LayerViewHolder layerHolder = ((LayerViewHolder) holder);
        Sticker sticker = layers.get(position);
        // Every layer must be a TextSticker or DrawableSticker: anything else is cast to
        // DrawableSticker here and throws ClassCastException.
        Sticker.Type type = sticker instanceof TextSticker ? ((TextSticker) sticker).getType() : ((DrawableSticker) sticker).getType();
        if (type == Sticker.Type.TEXT && sticker instanceof TextSticker) {
            layerHolder.textView.setVisibility(View.VISIBLE);
            layerHolder.imageView.setVisibility(View.GONE);
            layerHolder.textView.setText(((TextSticker) sticker).getText());
            layerHolder.textView.setTextColor(sticker.getColor());
            // The text is drawn in the sticker's own font and colour, replacing the app font set
            // when the holder was created.
            layerHolder.textView.setTypeface(FontCache.get(context, ((TextSticker) sticker).getFont()));
        } else if (sticker instanceof DrawableSticker) {
            // Signature images are tinted with the sticker colour; other images get colour 0, so a
            // recycled row does not keep an earlier tint.
            if (type == Sticker.Type.SIGNATURE)
                layerHolder.imageView.setColorFilter(sticker.getColor());
            else layerHolder.imageView.setColorFilter(0);
            layerHolder.imageView.setVisibility(View.VISIBLE);
            layerHolder.textView.setVisibility(View.GONE);
            if (sticker.getPath() != null) {
                String path = sticker.getPath().replace("file:/", "");
                imageLoader.displayImage("file://" + path, layerHolder.imageView, displayOptions);
            }
        }
        layerHolder.deleteButton.setOnClickListener(view -> onLayerDeleteClicked(layerHolder, sticker, view));
        layerHolder.cardView.setOnClickListener(view -> onLayerClicked(layerHolder, sticker, view));
        layerHolder.dragButton.setOnTouchListener((view, event) -> onDragTouch(layerHolder, view, event));
    }

    @Override
    public int getItemCount() {
        return layers.size();
    }

    public void setListener(LayerActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemDismiss(int position) {
        // Only rebinds the row; nothing is removed from the list.
        notifyItemChanged(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (listener != null) {
            // The listener is told before the move is animated. The list itself is not reordered
            // here, so keeping layers in step with the rows is left to the listener.
            listener.onLayersSwapped(fromPosition, toPosition);
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    public interface LayerActionListener {
        void onLayerSelected(Sticker sticker);

        void onLayerDeleteClick(Sticker sticker, int position);

        void onLayersSwapped(int draggedItemIndex, int targetItemIndex);
    }

    private class LayerViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        private MaterialCardView cardView;
        private AppCompatTextView textView;
        private AppCompatImageView imageView;
        private AppCompatImageView deleteButton;
        private AppCompatImageView dragButton;

        LayerViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            imageView = itemView.findViewById(R.id.imageView);
            deleteButton = itemView.findViewById(R.id.imageViewDelete);
            dragButton = itemView.findViewById(R.id.imageViewDrag);
            textView = itemView.findViewById(R.id.textView);
            textView.setTypeface(typeface);
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            // Before Lollipop the card drops its elevation and corner radius; later versions get a
            // 4 pixel radius.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                cardView.setCardElevation(0);
                cardView.setRadius(0);
            } else {
                cardView.setRadius(4);
            }
        }

        @Override
        public void onItemSelected() {
            // White while the row is picked up for dragging, light grey once it is released.
            itemView.setBackgroundColor(Color.WHITE);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }
}
