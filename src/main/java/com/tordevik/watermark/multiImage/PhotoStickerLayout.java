/*
 * Shows one local photo scaled to fit a given area, with a sticker layer of the same size stacked
 * on top, and rebuilds saved text and image stickers onto that layer from a JSON array. Callers
 * set the activity, the available size and the display options, then call showImage. The image
 * loads asynchronously, and both views are resized and centered when it arrives. After a 300 ms
 * delay a background task parses the JSON, and the main thread then places the resulting stickers.
 * Positions are mapped through the available width, and the finished layer can be read back or
 * locked.
 */
package com.tordevik.watermark.multiImage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import app.model.OverlayStyle;

import com.tordevik.watermark.utility.AppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoStickerLayout extends FrameLayout {

    /**
     * Used when building text stickers, as their context and to load font files from assets. It
     * must be set before showImage whenever the JSON holds text.
     */
    private Activity activity;
    private AppCompatImageView imageView;
    private StickerView stickerView;
    /**
     * Size of the area the preview must fit in. The width is also the reference for every sticker
     * position and matrix scale, so set both before showImage.
     */
    private int availableWidth, availableHeight;
    private DisplayImageOptions options;

    public PhotoStickerLayout(Context context) {
        this(context, null);
    }

    public PhotoStickerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoStickerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The image view is added before the sticker view, so stickers draw above the photo and
     * receive touches first.
     */
    private void initViews(Context context) {
        imageView = new AppCompatImageView(context);
        imageView.setAdjustViewBounds(true);
        addView(imageView);

        stickerView = new StickerView(context);
        stickerView.setShowIconsAndBorder(false, true);
        addView(stickerView);
    }

    public void showImage(String inputImagePath, String stickersJson, boolean showStickers) {
        ImageLoader.getInstance().displayImage("file://" + inputImagePath, imageView, options,
                new SimpleImageLoadingListener() {

                    private void loadStickers(String params) {
                        new StickerLoadTask(params).execute();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // The fitted width and height come back as doubles and are truncated to
                        // ints. Both views get the same centered params, so the sticker layer
                        // covers exactly the displayed image.
                        double[] previewSize = AppUtils.calculateFitSize(
                                availableWidth,
                                availableHeight,
                                loadedImage.getWidth(),
                                loadedImage.getHeight());

                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                (int) previewSize[0], (int) previewSize[1]);
                        params.gravity = Gravity.CENTER;
                        imageView.setLayoutParams(params);
                        stickerView.setLayoutParams(params);
                        // Stickers are skipped when disabled or when the JSON is empty. Otherwise
                        // loading waits 300 ms, because onPostExecute later reads the sticker
                        // view's size and position, which depend on the params just set.
                        if (showStickers && !stickersJson.equals("")) {
                            new Handler().postDelayed(() -> loadStickers(stickersJson), 300);
                        }
                    }
                });

    }

    /**
     * Parses the sticker JSON off the main thread into pairs of sticker and style, then places
     * them on the sticker view in onPostExecute. As an inner class it reads the layout's activity,
     * sizes and sticker view directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class StickerLoadTask extends AsyncTask<Void, Void, Void> {

        private String json;
        /**
         * Filled in doInBackground and read in onPostExecute, in JSON array order.
         */
        private ArrayList<StickerItemBean> items = new ArrayList<>();

        StickerLoadTask(String json) {
            this.json = json;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (json != null) {
                try {
                    // Every key read with getString or getInt must be present, or a JSONException
                    // ends parsing. Only lineSpacing, matrix, original_width and original_height
                    // are optional, defaulting to 1.0, an empty string and "0".
                    JSONArray jsonArray = new JSONArray(json);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        OverlayStyle overlayStyle = new OverlayStyle();
                        overlayStyle.setType(jsonObject.getInt("type"));
                        overlayStyle.setImagePath(jsonObject.getString("image_path"));
                        // Color, alpha and the float fields are stored as strings and parsed here,
                        // so a malformed number throws and ends the loop just like a missing key.
                        overlayStyle.setColor(Integer.parseInt(jsonObject.getString("color")));
                        overlayStyle.setAlpha(Integer.parseInt(jsonObject.getString("alpha")));
                        overlayStyle.setRotation(Float.parseFloat(jsonObject.getString("rotation")));
                        overlayStyle.setFont(jsonObject.getString("font"));
                        overlayStyle.setLetterSpacing(Float.parseFloat(jsonObject.getString("letterSpacing")));
                        overlayStyle.setLineSpacing(jsonObject.has("lineSpacing") ? Float.parseFloat(jsonObject.getString("lineSpacing")) : 1.0f);
                        overlayStyle.setScale(Float.parseFloat(jsonObject.getString("scale")));
                        overlayStyle.setHeight(Float.parseFloat(jsonObject.getString("height")));
                        overlayStyle.setWidth(Float.parseFloat(jsonObject.getString("width")));
                        overlayStyle.setPointX(Float.parseFloat(jsonObject.getString("pointX")));
                        overlayStyle.setPointY(Float.parseFloat(jsonObject.getString("pointY")));
                        overlayStyle.setAlignment(jsonObject.getString("alignment"));
                        overlayStyle.setStrokeColor(jsonObject.getString("strokeColor"));
                        overlayStyle.setStrokeAlpha(jsonObject.getInt("strokeAlpha"));
                        overlayStyle.setStrokeWidth(Float.parseFloat(jsonObject.getString("strokeWidth")));
                        overlayStyle.setMatrix(jsonObject.has("matrix") ? jsonObject.getString("matrix") : "");
                        overlayStyle.setOriginalWidth(jsonObject.has("original_width") ? jsonObject.getString("original_width") : "0");
                        overlayStyle.setOriginalHeight(jsonObject.has("original_height") ? jsonObject.getString("original_height") : "0");

                        // Type 0 is text: the image_path field holds the text itself, not a file
                        // path.
                        if (overlayStyle.getType() == 0) {
                            String alignname = overlayStyle.getAlignment();
                            Layout.Alignment align = Layout.Alignment.ALIGN_CENTER;

                            // An unknown alignment name keeps ALIGN_CENTER for the sticker, while
                            // the name itself is passed on unchanged to the text layout.
                            switch (alignname) {
                                case "CENTER":
                                    align = Layout.Alignment.ALIGN_CENTER;
                                    alignname = "CENTER";
                                    break;
                                case "RIGHT":
                                    align = Layout.Alignment.ALIGN_OPPOSITE;
                                    alignname = "RIGHT";
                                    break;
                                case "LEFT":
                                    align = Layout.Alignment.ALIGN_NORMAL;
                                    alignname = "LEFT";
                                    break;
                            }

                            // The font field is treated as a path inside the app's assets.
                            Typeface typeface = Typeface.createFromAsset(activity.getAssets(), overlayStyle.getFont());

                            TextSticker textSticker = new TextSticker(activity);
                            textSticker.setColor(overlayStyle.getColor());
                            textSticker.setType(Sticker.Type.TEXT);
                            textSticker.setLayout(com.xiaopo.flying.sticker.TextLayouts.create(overlayStyle.getImagePath(), 30F, typeface, alignname,
                                    overlayStyle.getLineSpacing(), overlayStyle.getLetterSpacing()));
                            textSticker.setText(overlayStyle.getImagePath());
                            textSticker.setFont(overlayStyle.getFont());
                            textSticker.setAlignment(align);
                            textSticker.setAlpha(overlayStyle.getAlpha());
                            // The base size of 30 is converted from density-independent units to
                            // pixels, e.g. 60 px at density 2.
                            textSticker.setTextSize(30F * getResources().getDisplayMetrics().density);
                            textSticker.setStrokeColor(overlayStyle.getStrokeColor());
                            textSticker.setStrokeAlpha(overlayStyle.getStrokeAlpha());
                            textSticker.setStrokeWidth(overlayStyle.getStrokeWidth());
                            textSticker.setLineSpacing(overlayStyle.getLineSpacing());
                            textSticker.setLetterSpacing(overlayStyle.getLetterSpacing());
                            items.add(new StickerItemBean(textSticker, overlayStyle));
                        } else {
                            if (overlayStyle.getImagePath().startsWith("file://")) {
                                String p = overlayStyle.getImagePath().replace("file://", "");
                                overlayStyle.setImagePath(p);
                            } else if (overlayStyle.getImagePath().startsWith("/file:/")) {
                                String p = overlayStyle.getImagePath().replace("/file:/", "");
                                overlayStyle.setImagePath(p);
                            }
                            String stickerPath = overlayStyle.getImagePath();
                            // The whole bitmap is decoded at full size. A missing file or running
                            // out of memory is caught below.
                            FileInputStream fl = new FileInputStream(stickerPath);
                            Bitmap bitmap = BitmapFactory.decodeStream(fl);
                            fl.close();

                            com.xiaopo.flying.sticker.DrawableSticker sticker = new com.xiaopo.flying.sticker.DrawableSticker(bitmap);
                            sticker.setPath(stickerPath);
                            sticker.setAlpha(overlayStyle.getAlpha());

                            // Type 1 photos keep their own colors. Types 2 to 4 are tinted with
                            // the saved color, and any other type stays NONE.
                            Sticker.Type stickerType = Sticker.Type.NONE;
                            switch (overlayStyle.getType()) {
                                case 1:
                                    stickerType = Sticker.Type.PHOTO;
                                    break;
                                case 2:
                                    stickerType = Sticker.Type.STICKER;
                                    sticker.setColor(overlayStyle.getColor());
                                    break;
                                case 3:
                                    stickerType = Sticker.Type.RECENT;
                                    sticker.setColor(overlayStyle.getColor());
                                    break;
                                case 4:
                                    stickerType = Sticker.Type.SIGNATURE;
                                    sticker.setColor(overlayStyle.getColor());
                                    break;
                            }
                            sticker.setType(stickerType);
                            items.add(new StickerItemBean(sticker, overlayStyle));
                        }
                    }
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (items.size() > 0) {
                // Every saved matrix is scaled by availableWidth divided by the number held in the
                // first item's original width, e.g. 1080 / 540 = 2.
                double scaleSize = availableWidth / Float.parseFloat(items.get(0).getInfo().getOriginalWidth());
                for (int i = 0; i < items.size(); i++) {
                    OverlayStyle overlayStyle = items.get(i).getInfo();
                    Sticker sticker = items.get(i).getSticker();
                    // Entries without a saved matrix are placed from their stored point, scale,
                    // size and rotation. Entries with a matrix restore their exact transform
                    // instead.
                    if (overlayStyle.getMatrix().equals("")) {
                        // The stored point is remapped from an availableWidth-sized square into
                        // the sticker view. For example, with height 1000, availableWidth 1080 and
                        // pointY 540: 540*1000/1080 = 500, plus (540 - 500)/2 = 20, giving 520.
                        // The check passes whenever pointY is at least the view's y minus its
                        // height.
                        if ((stickerView.getY() - stickerView.getHeight()) <= overlayStyle.getPointY()) {
                            overlayStyle.setPointY((overlayStyle.getPointY() * stickerView.getHeight()) / availableWidth +
                                    (availableWidth / 2.0f - stickerView.getHeight() / 2.0f) / 2.0f);
                        }
                        if ((stickerView.getX() - stickerView.getWidth()) <= overlayStyle.getPointX()) {
                            overlayStyle.setPointX((overlayStyle.getPointX() * stickerView.getWidth()) / availableWidth +
                                    (availableWidth / 2.0f - stickerView.getWidth() / 2.0f) / 2.0f);
                        }
                        // Non-text stickers are shrunk to a quarter of their saved scale and
                        // pulled toward the origin. For example, scale 2 becomes 0.5, and pointX
                        // 520 becomes 520 - 520*0.5/2 = 390.
                        if (overlayStyle.getType() != 0) {
                            overlayStyle.setScale(overlayStyle.getScale() / 4.0f);
                            overlayStyle.setPointX(overlayStyle.getPointX() - (overlayStyle.getPointX() * overlayStyle.getScale() / 2.0f));
                            overlayStyle.setPointY(overlayStyle.getPointY() - (overlayStyle.getPointY() * overlayStyle.getScale() / 2.0f));
                        }
                        stickerView.addStickerAt(sticker, overlayStyle.getScale(), overlayStyle.getHeight(), overlayStyle.getWidth(),
                                overlayStyle.getRotation(), overlayStyle.getPointX(), overlayStyle.getPointY());
                    } else {
                        float[] matrixValues = new float[9];

                        // The matrix string needs at least nine comma-separated numbers in
                        // Matrix.setValues order; any extra values are ignored.
                        String[] mat = overlayStyle.getMatrix().split(",");
                        for (int q = 0; q < 9; q++) {
                            matrixValues[q] = Float.parseFloat(mat[q]);
                        }

                        Matrix matrix = new Matrix();
                        matrix.setValues(matrixValues);
                        // Scaling is applied after the saved transform, so it also scales the
                        // saved translation, e.g. a translation of 100 becomes 200 at scale 2.
                        matrix.postScale((float) scaleSize, (float) scaleSize);
                        sticker.setMatrix(matrix);
                        stickerView.addStickerInPlace(sticker);
                    }
                    stickerView.keepInView(sticker);
                }
            }
            // No sticker is left selected once loading finishes, even when nothing was added.
            stickerView.setCurrentSticker(null);
        }
    }

    /**
     * Returns the stickers currently held by the sticker layer, not the view itself.
     */
    public ArrayList<Sticker> getStickerView() {
        return stickerView.getStickers();
    }

    public void lockStickers() {
        stickerView.setLocked(true);
    }

    public StickerView getStickerLayer() {
        return this.stickerView;
    }

    /**
     * The layout never consumes touches itself; the sticker view on top still receives them
     * through normal dispatch to children.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setAvailableHeight(int availableHeight) {
        this.availableHeight = availableHeight;
    }

    public void setAvailableWidth(int availableWidth) {
        this.availableWidth = availableWidth;
    }

    public void setOptions(DisplayImageOptions options) {
        this.options = options;
    }
}
