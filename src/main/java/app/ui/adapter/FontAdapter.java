/*
 * Lists the available fonts, each row drawing "Abc" in its own typeface next to its 1-based
 * number, and reports taps. Each font name from AppUtils.getFonts() is wrapped in a ThumbnailPair.
 * The same joined path, getFullPath() + "/" + getThumbPath(), is used both to load the preview
 * typeface through FontCache and as the value handed to the listener. selectedPosition drives the
 * highlight colour and is moved by setSelectedPosition, which rebinds the old and new rows.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevik.watermark.R;
import com.tordevik.watermark.utility.AppUtils;
import com.xiaopo.flying.sticker.FontCache;

import app.model.ThumbnailPair;

import java.util.ArrayList;

public class FontAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    private OnFontSelectedListener listener = null;
    private ArrayList<ThumbnailPair> fonts;
    /**
     * Row drawn in the active colour; the first font starts selected.
     */
    private int selectedPosition = 0;

    public FontAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        fonts = new ArrayList<>();
        String[] items = AppUtils.getFonts();
        for (String item : items) {
            fonts.add(new ThumbnailPair(item, "fonts", true));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.child_fonts, parent, false);
        return new FontViewHolder(v);
    }

    private void onFontClicked(FontViewHolder holder, View view) {
        int pos = holder.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) {
            setSelectedPosition(pos);
            if (listener != null) {
                // Passes the same joined path used for the preview, so the listener gets a value
                // FontCache can load.
                listener.onFontSelected(fonts.get(pos).getFullPath() + "/" + fonts.get(pos).getThumbPath(), pos);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        FontViewHolder FontViewHolder = (FontViewHolder) holder;
        FontViewHolder.previewText.setText("Abc");
        // Rows are numbered from 1, so position 0 shows "1".
        FontViewHolder.indexText.setText("" + (position + 1));
        try {

            // Any exception from loading the typeface is printed, and the bind carries on to set
            // colours and the click listener.
            FontViewHolder.previewText.setTypeface(FontCache.get(context, fonts.get(position).getFullPath() + "/" + fonts.get(position).getThumbPath()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both texts switch together, using activeColor for the selected row and colorAccent for
        // all others.
        FontViewHolder.previewText.setTextColor(selectedPosition == position ? ContextCompat.getColor(context, R.color.activeColor) : ContextCompat.getColor(context, R.color.colorAccent));
        FontViewHolder.indexText.setTextColor(selectedPosition == position ? ContextCompat.getColor(context, R.color.activeColor) : ContextCompat.getColor(context, R.color.colorAccent));
        FontViewHolder.root.setOnClickListener(view -> onFontClicked(FontViewHolder, view));
    }

    /**
     * Matches by substring: the first font whose thumb path appears anywhere in the argument wins.
     * An empty argument or no match gives 0, the first font, and a null argument throws.
     */
    public int findFontPosition(String thumbPath) {
        if(!thumbPath.isEmpty()) {
            for (ThumbnailPair font : fonts) {
                if (thumbPath.contains(font.getThumbPath())) {
                    return fonts.indexOf(font);
                }
            }
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setOnFontSelectedListener(OnFontSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        // The old row and then the new row are rebound, so only the new one shows the active
        // colour.
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
    }

    public interface OnFontSelectedListener {
        void onFontSelected(String path, int index);
    }

    private class FontViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView previewText;
        private AppCompatTextView indexText;
        private View root;

        FontViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            previewText = itemView.findViewById(R.id.text_view_font);
            indexText = itemView.findViewById(R.id.text_view_index);
        }
    }
}
