/*
 * Shows one image of a multi-image edit with a template's stickers over it. newInstance stores the
 * image path, the template JSON and the page position as arguments, and onCreate reads them back.
 * The sticker layout can only be sized once the page has been laid out, so it is built in a
 * one-time global layout callback. refreshStickers and getImageStickers, called by
 * MultiEditorActivity when saving, both need stickerView, so they work only after that first
 * layout has run.
 */
package com.tordevik.watermark.multiImage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.tordevik.watermark.R;
import com.tordevik.watermark.utility.ApplicationClass;
import com.tordevik.watermark.utility.AppUtils;

public class StickerPageFragment extends Fragment {
    private Context context;
    private Activity activity;
    private ApplicationClass app;
    private PhotoStickerLayout stickerView;
    private String imagePath="";
    private String stickerList = "";
    /**
     * -1 until the arguments are read; newInstance always sets it.
     */
    private int position=-1;
    private int availableWidth;
    private int availableHeight;
    /**
     * The argument keys written here are the ones onCreate reads back.
     */
    static StickerPageFragment newInstance(String path,String stickers,int position) {
        StickerPageFragment f=new StickerPageFragment();
        Bundle args=new Bundle();
        args.putString("image_path", path);
        args.putString("sticker_list", stickers);
        args.putInt("position", position);
        f.setArguments(args);
        return(f);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity()!=null){
            activity=getActivity();
        }
        if (getContext()!=null){
            context=getContext();
        }
        if (getArguments()!=null) {
            imagePath = getArguments().getString("image_path");
            stickerList = getArguments().getString("sticker_list");
            position =getArguments().getInt("position");
        }
        String tag = "fragment_view_" +  position;
        // activity is set only if getActivity was non-null, and it is used here without a check,
        // so the fragment must be attached at this point.
        app=(ApplicationClass)activity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        return(inflater.inflate(R.layout.fragment_layout, parent, false));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FrameLayout layoutMain = (FrameLayout) view.findViewById(R.id.layout_main);
        final CardView cardView = (CardView) view.findViewById(R.id.card_view);
        layoutMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first so the sticker view is built only once, even
                // though global layout fires again on later passes.
                layoutMain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Leaves an 80 dp margin on each axis. For example, a 1080 px wide frame at
                // density 3 has 240 px taken off, leaving 840 px.
                availableWidth = layoutMain.getWidth() - AppUtils.dpToPx(context,80);
                availableHeight = layoutMain.getHeight()- AppUtils.dpToPx(context,80);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                stickerView = new PhotoStickerLayout(context);
                stickerView.setLayoutParams(params);
                stickerView.setActivity(activity);
                stickerView.setAvailableWidth(availableWidth);
                stickerView.setAvailableHeight(availableHeight);
                stickerView.setOptions(app.getDisplayImageOptions());
                cardView.addView(stickerView);
                // The template JSON is applied on top of the image; the true argument is passed as
                // given.
                stickerView.showImage(imagePath,stickerList,true);
            }
        });
        layoutMain.setOnTouchListener((view1, event) -> {
                // Returning false leaves the touch unconsumed, so it passes on to other handlers.
                return false;
        });
    }
    void refreshStickers(){
        stickerView.lockStickers();
    }
    ImageStickers getImageStickers(){
        // A new pair is built on each call, tying this page's image path to its current sticker
        // layer.
        return new ImageStickers(imagePath,stickerView.getStickerLayer());
    }
}
