/*
 * Shows a fixed palette as a row of equal round swatches and reports taps to an optional listener.
 * The palette is read from AppUtils.getColors() once, at construction. Entry 0 is drawn from a
 * bitmap resource as the transparent choice, and each later entry is parsed as a colour string
 * into a filled oval. selectedPosition is the one piece of shared state: binding reads it to show
 * the dot, and setSelectedColor moves it and asks for both affected rows to be redrawn. Item size
 * comes from a shared LayoutParams built from the screen width, which updateItemSize replaces.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevik.watermark.R;
import com.tordevik.watermark.utility.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private Context context;

    private OnColorSelectedListener listener;
    private ArrayList<String> colors;
    /**
     * Index of the swatch whose dot is shown; it starts on the transparent entry.
     */
    private int selectedPosition = 0;
    /**
     * One params object is reused for every bound row, so a change here reaches rows only as they
     * are rebound.
     */
    private LinearLayout.LayoutParams itemLayoutParams;

    public ColorAdapter(Context context, int screenWidth) {
        inflater = LayoutInflater.from(context);
        listener = null;
        this.colors = new ArrayList<>(Arrays.asList(AppUtils.getColors()));
        this.context = context;
        // Items are square and half the screen wide, with a tenth of the width as left margin; for
        // screenWidth 1080 each swatch is 540 by 540 with a 108 left margin.
        itemLayoutParams = new LinearLayout.LayoutParams(screenWidth / 2, screenWidth / 2);
        itemLayoutParams.leftMargin = screenWidth / 10;
        itemLayoutParams.gravity = Gravity.CENTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.child_color_grid, parent, false);
        return new ColorViewHolder(v);
    }

    private void onColorClicked(ColorViewHolder holder, int position, String color, View view) {
        // Reads the holder's live adapter position rather than the bind-time one, and drops taps
        // that land while the row is being removed or rebound (NO_POSITION).
        int pos = holder.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) {
            setSelectedColor(pos);
            if (listener != null) {
                // The first entry is the transparent option, reported as "-1"
                if (position == 0) listener.onColorSelected("-1", pos);
                else listener.onColorSelected(color, pos);
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        ColorViewHolder colorHolder = ((ColorViewHolder) holder);
        colorHolder.frameLayout.setLayoutParams(itemLayoutParams);
        String url = colors.get(position);

        if (position == 0) {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.transparent_background);
            RoundedBitmapDrawable dr =
                    RoundedBitmapDrawableFactory.create(context.getResources(), bmp);
            // A corner radius of half the larger side rounds the bitmap into a circle, or a pill
            // if it isn't square.
            dr.setCornerRadius(Math.max(bmp.getWidth(), bmp.getHeight()) / 2.0f);
            ((ColorViewHolder) holder).colorImage.setImageDrawable(dr);
            ((ColorViewHolder) holder).colorImage.setBackground(null);
        } else {
            ShapeDrawable shape = new ShapeDrawable(new OvalShape());
            shape.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            // Color.parseColor throws IllegalArgumentException on a string it can't parse, so
            // every entry after the first must be a valid colour string; entry 0 is never parsed.
            shape.getPaint().setColor(Color.parseColor(url));
            shape.getPaint().setStyle(Paint.Style.FILL);
            ((ColorViewHolder) holder).colorImage.setBackground(shape);
            ((ColorViewHolder) holder).colorImage.setImageDrawable(null);
        }
        colorHolder.dotIndicator.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        // The lambda captures the bind-time position and colour string alongside the holder.
        colorHolder.frameLayout.setOnClickListener(view -> onColorClicked(colorHolder, position, url, view));
    }

    public int indexOfColor(String color) {
        // Entries are matched as '#' plus the lowercased argument, so "FF8800" finds "#ff8800". It
        // returns -1 when there is no match, and a null argument throws.
        return colors.indexOf("#" + color.toLowerCase());
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    /**
     * Rebuilds the shared params without notifying, so only rows bound afterwards take the new
     * size.
     */
    public void updateItemSize(int screenWidth, boolean applyTopMargin) {
        itemLayoutParams = new LinearLayout.LayoutParams(screenWidth / 2, screenWidth / 2);
        // Half of the width left over beside the item; for screenWidth 300 the item is 150 and the
        // top margin is (300 - 150) / 2 = 75.
        int margin = (screenWidth - screenWidth / 2) / 2;
        if (applyTopMargin) itemLayoutParams.topMargin = margin;
        itemLayoutParams.leftMargin = screenWidth / 10;
        itemLayoutParams.gravity = Gravity.CENTER;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedColor(int position) {
        // Notifies the old row before moving and the new row after, so the old dot hides and the
        // new one shows; passing the current position just rebinds that row twice.
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(String color, int index);
    }

    private class ColorViewHolder extends RecyclerView.ViewHolder {

        private AppCompatImageView colorImage;
        private AppCompatImageView dotIndicator;
        private FrameLayout frameLayout;

        ColorViewHolder(View itemView) {
            super(itemView);
            frameLayout = itemView.findViewById(R.id.frameLayoutColor);
            colorImage = itemView.findViewById(R.id.imageViewColor);
            dotIndicator = itemView.findViewById(R.id.imageViewDot);
        }
    }
}
