/*
 * RecyclerView adapter over a fixed list of sticker categories built in the constructor. No method
 * adds or removes entries, so positions never shift after construction. Each row shows a cover
 * image from the app's assets, chosen by the lowercased category name, and a tap hands the
 * category and its position to OnCategoryClickListener. getCategory reads the same list by
 * position, so a caller can map an index back to its category.
 */
package app.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.model.StickerCategory;
import com.tordevik.watermark.R;
import com.tordevik.watermark.utility.AppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class StickerCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnCategoryClickListener {
        void onCategoryClick(StickerCategory category, int position);
    }

    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    private ArrayList<StickerCategory> categories;

    private OnCategoryClickListener listener = null;

    public StickerCategoryAdapter(Context context, DisplayImageOptions displayOps) {
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
        displayOptions = displayOps;

        int screenWidth = AppUtils.getScreenSize(context)[0];
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        // The insertion order below is the display order, and the positions passed to listeners
        // index into this list.
        categories = new ArrayList<>();

        categories.add(new StickerCategory("Stamps", "75", "0", "1", "0", ""));
        categories.add(new StickerCategory("Animals", "35", "0", "1", "0", ""));
        categories.add(new StickerCategory("Birthday", "27", "0", "1", "0", ""));
        categories.add(new StickerCategory("Butterfly", "29", "0", "1", "0", ""));
        categories.add(new StickerCategory("Cheerful", "33", "0", "1", "0", ""));
        categories.add(new StickerCategory("Christmas_Special", "47", "0", "1", "0", ""));
        categories.add(new StickerCategory("Cute_Stickers", "42", "0", "1", "0", ""));
        categories.add(new StickerCategory("Emoji", "47", "0", "1", "0", ""));
        // Eyes_Mouth and Love_Special pass newFlag "0"; every other entry passes "1".
        categories.add(new StickerCategory("Eyes_Mouth", "30", "0", "0", "0", ""));
        categories.add(new StickerCategory("Floral", "10", "0", "1", "0", ""));
        categories.add(new StickerCategory("Fruits_Vegetables", "41", "0", "1", "0", ""));
        categories.add(new StickerCategory("Hipster", "21", "0", "1", "0", ""));
        categories.add(new StickerCategory("Love_Special", "31", "0", "0", "0", ""));
        categories.add(new StickerCategory("Mask", "17", "0", "1", "0", ""));
        categories.add(new StickerCategory("Mothers_Day", "24", "0", "1", "0", ""));
        categories.add(new StickerCategory("Speech_Bubbles", "18", "0", "1", "0", ""));
        categories.add(new StickerCategory("Spring_Special", "24", "0", "1", "0", ""));
        categories.add(new StickerCategory("Summer", "49", "0", "1", "0", ""));
        categories.add(new StickerCategory("Typework", "35", "0", "1", "0", ""));
        categories.add(new StickerCategory("Valentines_Day", "54", "0", "1", "0", ""));
        categories.add(new StickerCategory("Winter", "14", "0", "1", "0", ""));

    }

    private void onItemClick(CategoryViewHolder holder, View v) {

        // The position is read at tap time; taps that return NO_POSITION are ignored and no
        // category is reported.
        int index = holder.getAdapterPosition();

        if (index != RecyclerView.NO_POSITION) {
            if (listener != null) {
                listener.onCategoryClick(categories.get(index), index);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
        CategoryViewHolder holder = (CategoryViewHolder) vh;

        // adjustViewBounds lets the image view resize to keep the cover's aspect ratio.
        holder.imageView.setAdjustViewBounds(true);
        imageLoader.displayImage("assets://cover_all/" + categories.get(position).getName().toLowerCase() + ".jpg", holder.imageView, displayOptions);

        holder.root.setOnClickListener(v -> onItemClick(holder, v));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryViewHolder(inflater.inflate(R.layout.child_sticker_category, parent, false));
    }

    /**
     * There is no bounds check: a position outside 0 to getItemCount() - 1 throws
     * IndexOutOfBoundsException.
     */
    public StickerCategory getCategory(int position) {

        return categories.get(position);
    }

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The count is always 21, since the list is filled once in the constructor and never
        // changed.
        return categories.size();
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {

        private View root;
        private AppCompatImageView imageView;

        CategoryViewHolder(View view) {
            super(view);
            root = view;
            imageView = (AppCompatImageView) view.findViewById(R.id.image_view);

            CardView cardView = (CardView) view.findViewById(R.id.cardViewParent);

            // Same card styling as the signature rows: flat with square corners below API 21, and
            // a corner radius of 4 pixels from API 21.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cardView.setCardElevation(0f);
                cardView.setRadius(0f);
            } else {
                cardView.setRadius(4f);
            }

        }
    }
}
