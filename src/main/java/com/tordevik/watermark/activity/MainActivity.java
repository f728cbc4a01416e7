/*
 * Runs the watermark editor: a background image is fitted into the canvas, and text, photo,
 * sticker and signature layers are placed over it in a StickerView, edited through slide-up panels
 * and seek bars, then merged into a JPEG or PNG or saved as a JSON template row. onCreate reads
 * the extras and wires the views; the first layout fixes the canvas size, loads the background and
 * may restore a template through TemplateLoadTask. onTabSelected leads to onToolSelected, whose
 * activeTool loadPropertyValues turns into editMode, the field every seek listener checks. Sticker
 * packs are downloaded, unzipped on an io thread and listed into the application's shared item
 * list.
 */
package com.tordevik.watermark.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gallery.picker.GalleryPicker;
import app.ui.adapter.ColorAdapter;
import app.ui.adapter.FontAdapter;
import app.ui.adapter.LayerAdapter;
import app.ui.adapter.SignatureAdapter;
import app.ui.adapter.StickerAdapter;
import app.ui.adapter.StickerCategoryAdapter;
import app.ui.adapter.TabItemAdapter;
import app.ui.adapter.TemplateItemAdapter;
import app.ui.adapter.ToolTabAdapter;
import app.model.ImageItem;
import app.model.OverlayStyle;
import app.model.StickerCategory;
import app.ui.editor.helper.LayerTouchCallback;

import com.tordevik.watermark.R;
import com.tordevik.watermark.snappysmoothscroller.SnapGravity;
import com.tordevik.watermark.snappysmoothscroller.SnappyGridLayoutManager;
import com.tordevik.watermark.snappysmoothscroller.SnappyLinearLayoutManager;
import com.tordevik.watermark.utility.AppUtils;
import com.tordevik.watermark.utility.ApplicationClass;
import com.tordevik.watermark.utility.ConnectivityChecker;
import com.tordevik.watermark.utility.GridSpacingItemDecoration;
import com.tordevik.watermark.utility.PurchaseStore;
import com.tordevik.watermark.utility.ShareUtils;
import com.tordevik.watermark.utility.TemplateDatabase;
import com.tordevik.watermark.views.DrawingSignView;
import com.tordevik.watermark.views.RepeatTouchListener;
import com.tordevik.watermark.views.StrokeSelectorDialog;
import com.tordevik.watermark.views.VerticalSeekBar;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.evrolix.multi.picker.activity.ImagePickerLauncher;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;
import com.xiaopo.flying.sticker.FontCache;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.model.AspectRatio;
import com.yalantis.ucrop.util.BitmapLoadUtils;
import com.yalantis.ucrop.util.FileUtils;


import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Every adapter, picker, permission and layer callback is delivered to this activity, so they all
 * share its fields; most of them read stickerView.getCurrentSticker() when they run instead of
 * receiving the layer they act on, so the selection at call time decides what changes.
 */
public class MainActivity extends AppCompatActivity implements ToolTabAdapter.ToolTabListener, TabItemAdapter.TabItemListener, ColorAdapter.OnColorSelectedListener, EasyPermissions.PermissionCallbacks, StickerAdapter.OnStickerClickListener, SignatureAdapter.SignatureListener, TemplateItemAdapter.TemplateItemListener, FontAdapter.OnFontSelectedListener, StickerCategoryAdapter.OnCategoryClickListener, LayerAdapter.LayerActionListener {


    /**
     * Bounds for line spacing: the line-spacing bar is mapped to and from this -30..100 interval
     * by AppUtils.mapToSeekValue and mapFromSeekValue in updatePropertyControls,
     * loadPropertyValues and LineSpacingListener, so all three must use the same pair.
     */
    private float minSeekValue = -30F;
    private float maxSeekValue = 100F;
    /**
     * Bounds for letter spacing, passed with a bar span of 200 to the same mapping helpers; the
     * letter-spacing bar is two-way with 100 as its rest value, so loaded values are shifted by
     * 100 before being shown.
     */
    private float minSpacing = 00.00F;
    private float maxSpacing = 0.60F;

    /**
     * Stored templates read in readIntentExtras and handed to TemplateItemAdapter in setupViews;
     * more than one entry makes the template tab the tab shown when the editor opens.
     */
    private ArrayList<ImageItem> templateList = new ArrayList<>();
    /**
     * Created in setupViews and used by startLayerDrag, so layer rows are reordered only from
     * their drag handle, since long-press dragging is switched off on the callback.
     */
    private ItemTouchHelper layerTouchHelper;


    /**
     * Width from the WIDTH launch extra; loadBackgroundImage divides the fitted image width by it
     * to get imageScale. Being static, the value is shared by every instance of the activity and
     * is overwritten by the latest launch.
     */
    private static float designWidth = 0F;
    private ConstraintLayout wrapperLayout, previewLayout, loadingLayout, stickerCategoryLayout, propertyLayout, alignmentLayout, stickerLayout, positionLayout,
            signatureLayout;
    private RelativeLayout signatureListLayout, signatureAddLayout;
    private LinearLayout downloadProgressLayout;
    private ContentLoadingProgressBar downloadProgressBar;
    private LinearLayout propertyCloseLayout, seekBarLayout, seekBar3Layout, seekBar2Layout;
    private RelativeLayout downloadLayout;
    /**
     * activeTab is the tool-tab category (a TAB_ value) whose items are listed below the tabs;
     * activeTool is the last item picked from that list, such as T_COLOR or SG_ADD. Both start at
     * NONE.
     */
    private AppUtils.EditEvent activeTab = AppUtils.EditEvent.NONE,
            activeTool = AppUtils.EditEvent.NONE;
    /**
     * Which property the seek bars and the color list currently drive; set by loadPropertyValues
     * and reset to NONE by closeActiveTool and slideDownView, which makes every seek listener
     * ignore further input.
     */
    private AppUtils.EditMode editMode = AppUtils.EditMode.NONE;
    /**
     * The panel closeActiveTool slides away; onToolSelected sets it to propertyLayout for property
     * tools, while add tools return before it is assigned and leave it unchanged.
     */
    private View activeToolView = null;
    private int[] screenSize = new int[2];
    /**
     * Last signature pen width chosen in the stroke dialog, offered as the dialog's starting value
     * the next time it opens.
     */
    private int strokeWidthValue;
    /**
     * Size of wrapperLayout, captured once on its first global layout and reused when a cropped
     * background is reloaded; cropRatioPosition is the preset index the crop screen starts on.
     */
    private int canvasHeight = 0,
            canvasWidth = 0, cropRatioPosition;
    /**
     * Display size of the background after fitting it into the canvas, in pixels; it sizes
     * mainImageView and stickerView, the merged bitmaps and the decode targets for added images,
     * and is written into every saved template entry.
     */
    private double imageWidth = 0, imageHeight = 0;
    /**
     * originalImageUri is the uncropped source the crop action starts from; cropSourceUri holds
     * the source of a crop in progress and replaces originalImageUri only when that crop succeeds.
     */
    private Uri originalImageUri, cropSourceUri;
    /**
     * imagePath is the local background file used for display, export and deletion on destroy;
     * stickerCategoryKey is the lower-cased name of the selected sticker pack and names its
     * folder, zip and download URL.
     */
    private String imagePath = null, stickerCategoryKey = null, stickerCategoryTitle = "Sticker";
    private MaterialButton downloadButton, purchaseButton, addSignatureButton;
    private RecyclerView stickerCategoryList, stickerList, signatureList, layersList;
    private AppCompatTextView propertyTitleText, noSignatureText, signatureDescText, progressStatusText, previewHashText;
    private AppCompatImageView photoButton, duplicateButton, layerButton, exportButton, backButton,
            strokeSignatureButton, undoSignatureButton, redoSignatureButton, colorSignatureButton, downloadFacebookButton, downloadInstagramButton, downloadImageButton, downloadMoreButton;
    private RecyclerView propertyList, toolTabList, tabItemList;
    private TemplateDatabase templateDb;
    private TabItemAdapter tabItemAdapter;
    private AppCompatTextView toolbarTitle;
    private ToolTabAdapter toolTabAdapter;
    /**
     * templateId is the database row of the template being edited, -1 until saveTemplate inserts
     * one; templatePosition is the caller's list position, sent back in the result intent.
     */
    private long templateId = -1, templatePosition = -1;
    private String templateName = "Draft";
    /**
     * isServerTemplate picks the server template as the restore source, keeps the background file
     * on destroy and changes the exit dialog; multipleEditText is toggled from the toolbar and
     * written into each saved entry.
     */
    private boolean isServerTemplate = false, multipleEditText = false;
    private FontAdapter fontAdapter;
    private ConnectivityChecker networkChecker;
    private ColorAdapter colorAdapter;
    private VerticalSeekBar primarySeekBar, strokeWidthSeekBar, strokeAlphaSeekBar, lineSpacingSeekBar, letterSpacingSeekBar;
    private StickerView stickerView;
    private AppCompatImageView mainImageView;
    private StickerCategoryAdapter stickerCategoryAdapter;
    private StickerAdapter stickerAdapter;
    private SignatureAdapter signatureAdapter;
    private TemplateItemAdapter templateAdapter;
    /**
     * Adapter index of the last tapped sticker category; StickerZipTask reads that category's
     * fields when it lists a downloaded pack, so it must still point at the pack being installed.
     */
    private int selectedCategoryIndex = -1;
    /**
     * True when the category panel was closed by picking a sticker, so ST_ADD reopens the sticker
     * grid instead of the category list.
     */
    private boolean isCategoryHidden = false;
    private DrawingSignView signatureDrawingView;
    /**
     * Last exported image; the buttons of the preview panel act only when it is set.
     */
    private File savedImageFile = null;
    private ApplicationClass appInstance;
    /**
     * Empty while no pack download runs and "Running" while one does; onBackPressed and
     * onStickerClick compare it with the empty string.
     */
    private String downloadStatus = "";
    /**
     * Id returned by the download task's start(), used by cancelDownload to pause that task.
     */
    private int downloadRequest;
    /**
     * Loaded interstitial, or null while none is ready; it is cleared after being dismissed or
     * failing to show.
     */
    private InterstitialAd interstitialAd;
    /**
     * True while the background is being cropped or replaced, so handleCropResult swaps the
     * background instead of adding a photo layer.
     */
    private boolean isCropMode = false;
    private Typeface appTypeface;
    private LayerAdapter layerAdapter;
    /**
     * When false, the next onTabSelected changes tab without opening that tab's add tool;
     * syncToolTab clears it and onTabSelected sets it back once the switch is done.
     */
    private boolean autoAddEnabled = true;
    /**
     * Holds the zip extraction subscription so onDestroy can dispose it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Purchase flags read from PurchaseStore in onCreate and after the purchase screen; either one
     * suppresses interstitial ads, and the sticker purchase also decides how packs are listed.
     */
    private boolean isAdsRemoved = false, hasStickersPurchased = false;
    /**
     * Ratio from saved or design coordinates to the current display width; set by
     * loadBackgroundImage and then by TemplateLoadTask before it scales restored matrices.
     */
    double imageScale = 1D;

    /**
     * Dialog action for cancelling a running pack download: pauses the task by its id, resets the
     * progress UI and the status, and returns to the category panel.
     */
    private void cancelDownload(DialogInterface dialog, int id) {
        FileDownloader.getImpl().pause(downloadRequest);
        downloadProgressLayout.setVisibility(View.GONE);
        downloadButton.setVisibility(View.VISIBLE);
        downloadLayout.setVisibility(View.VISIBLE);
        downloadProgressBar.setProgress(0);
        downloadStatus = "";
        // Passing false slides the sticker grid down and brings the category list back up.
        toggleStickerCategory(false);
    }

    /**
     * Save action of the text dialog.
     */
    private void onTextSaveClick(AppCompatEditText txtWrite, SwitchCompat txtMode, boolean newTextSticker,
                                 Dialog dialog, View view) {
        Editable text = txtWrite.getText();
        Objects.requireNonNull(text);
        // Whitespace-only input passes this length check; trim() turns it into an empty string,
        // which addTextContent ignores, yet the dialog still closes.
        if (text.length() > 0) {
            Editable content = txtWrite.getText();
            Objects.requireNonNull(content);
            // The switch state chooses automatic line wrapping, and newTextSticker chooses between
            // adding a new layer and replacing the selected layer's text.
            addTextContent(content.toString().trim(), txtMode.isChecked(), newTextSticker);
            dialog.dismiss();
        } else {
            Toast.makeText(this, "Please Enter more than 1 Char.", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Persists the current design: makes sure a database row exists, renders a thumbnail into a
     * per-template folder, serialises every layer into a JSON array and updates the row. Errors
     * are caught and shown as a toast, so callers go on to finish() even after a failed save.
     */
    private void saveTemplate() {
        try {

            // A template not yet stored is first inserted as a "Draft" row, so its generated id
            // can name the folder that holds its files.
            if (templateId == -1) {
                templateName = "Draft";

                ImageItem template = new ImageItem(-1, templateName, "", "",
                        String.valueOf(System.currentTimeMillis()), 0, false, 0, 0, "", false);

                long id = templateDb.insertTemplate(template);

                templateId = id;
            }

            // Each template's files live in a folder named after its id under the template
            // directory, for example a folder named 12 for row 12.
            File templateDir = new File(AppUtils.getTemplateDir(getApplicationContext()), templateId + "");

            if (!templateDir.isDirectory()) {
                templateDir.mkdirs();
            }

            // Math.round(x + 0.5f) - 1 equals floor(x) for positive x, so a fitted width of 720.6
            // gives a 720-pixel bitmap and any fraction is dropped.
            Bitmap mergedImages = Bitmap.createBitmap(Math.round((float) imageWidth + 0.5f) - 1,
                    Math.round((float) imageHeight + 0.5f) - 1
                    , Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(mergedImages);
            // The background is drawn first and the layer bitmap over it at the origin, so the
            // thumbnail matches what is on screen.
            mainImageView.draw(canvas);
            canvas.drawBitmap(stickerView.createBitmap(), 0, 0, null);
            // The thumbnail is shrunk by the grid span count, so 720 x 960 with 3 columns becomes
            // 240 x 320.
            int scaledRatio = AppUtils.getGridSpanCount(getApplicationContext());
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(mergedImages, mergedImages.getWidth() / scaledRatio,
                    mergedImages.getHeight() / scaledRatio, false);
            String thumb = AppUtils.saveThumbnail(scaledBitmap, this.imagePath, templateDir.getAbsolutePath());
            // Both bitmaps are recycled once the thumbnail is written, so neither may be used
            // after this point.
            mergedImages.recycle();
            scaledBitmap.recycle();

            StringBuilder stickerContent = new StringBuilder();
            stickerContent.append("[");

            // Per-layer values written into each JSON object below; the text-only fields start at
            // these defaults, such as line spacing 1 and stroke alpha 0.
            String preferenceSep = "", imagePath = "", font = "", strokeColor = "";
            int type = -1, strokeAlpha = 0;
            float letterSpacing = 0F, lineSpacing = 1F, strokeWidth = 0F;

            for (Sticker preference : stickerView.getStickers()) {
                stickerContent.append(preferenceSep);
                stickerContent.append("{");
                // Center is the default; only the text branch changes it.
                String alignment = "CENTER";


                // Image layers may be copied into the template folder, under their own file name,
                // so the template refers to a file kept with it.
                if (preference instanceof DrawableSticker) {

                    if (!templateDir.getAbsolutePath().contains("/" + templateId + "/")) {
                        try {
                            File currentImage = new File(preference.getPath());

                            imagePath = templateDir.getAbsolutePath() + "/" + currentImage.getName();

                            // Both URI-style prefixes are stripped to get a plain path for the
                            // copy.
                            File destFile = new File(preference.getPath().replace("file://", "")
                                    .replace("/file:", ""));

                            FileUtils.copyFile(destFile.getAbsolutePath(), imagePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Type codes stored in the JSON: 1 photo, 2 sticker, 3 recent, 4 signature, -1
                    // none, and 0 for text in the branch below; TemplateLoadTask maps the numbers
                    // back to these types.
                    if (((DrawableSticker) preference).getType() == Sticker.Type.PHOTO) {
                        type = 1;
                    } else if (((DrawableSticker) preference).getType() == Sticker.Type.STICKER) {
                        type = 2;
                    } else if (((DrawableSticker) preference).getType() == Sticker.Type.RECENT) {
                        type = 3;
                    } else if (((DrawableSticker) preference).getType() == Sticker.Type.SIGNATURE) {
                        type = 4;
                    } else if (((DrawableSticker) preference).getType() == Sticker.Type.NONE) {
                        type = -1;
                    }

                } else if (preference instanceof TextSticker) {
                    // For text layers the image_path field carries the text itself, escaped
                    // because it is spliced into the JSON by hand.
                    imagePath = AppUtils.escapeJson(((TextSticker) preference).getText());

                    font = ((TextSticker) preference).getFont();
                    letterSpacing = ((TextSticker) preference).getLetterSpacing();
                    lineSpacing = ((TextSticker) preference).getLineSpacing();


                    strokeColor = ((TextSticker) preference).getStrokeColor();
                    strokeAlpha = ((TextSticker) preference).getStrokeAlpha();
                    strokeWidth = ((TextSticker) preference).getStrokeWidth();

                    // Alignment is stored as LEFT, RIGHT or CENTER; TemplateLoadTask converts
                    // these names back to Layout.Alignment values.
                    switch (((TextSticker) preference).getAlignment()) {
                        case ALIGN_NORMAL:
                            alignment = "LEFT";
                            break;
                        case ALIGN_OPPOSITE:
                            alignment = "RIGHT";
                            break;
                        default:
                            break;
                    }
                    type = 0;
                }

                int color = preference.getColor();
                int alpha = preference.getAlpha();
                float rotation = preference.getCurrentAngle();
                PointF position = preference.getPosition();
                // The layer's 3x3 matrix is flattened into nine values each followed by a comma,
                // such as "1.0,0.0,40.0,0.0,1.0,60.0,0.0,0.0,1.0,"; String.split on load drops the
                // trailing empty piece and yields nine numbers.
                StringBuilder boxMatrix = new StringBuilder();
                float[] boxValues = new float[9];
                preference.getMatrix().getValues(boxValues);
                for (int i = 0; i < 9; i++) {
                    boxMatrix.append(boxValues[i]);
                    boxMatrix.append(",");
                }

                // Every value, numbers included, is written as a JSON string; the loader parses
                // each back with parseFloat or parseInt, and JSONObject.getInt accepts the numeric
                // strings for type and strokeAlpha.
                stickerContent.append("\"type\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(type);
                stickerContent.append("\"");
                stickerContent.append(",");
                stickerContent.append("\"image_path\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(imagePath);
                stickerContent.append("\"");
                stickerContent.append(",");
                stickerContent.append("\"width\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(preference.getWidth());
                stickerContent.append("\"");
                stickerContent.append(",");
                stickerContent.append("\"height\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(preference.getHeight());
                stickerContent.append("\"");
                stickerContent.append(",");
                stickerContent.append("\"scale\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(preference.getCurrentScale());
                stickerContent.append("\"");
                stickerContent.append(",");
                stickerContent.append("\"color\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(color);
                stickerContent.append("\"");
                stickerContent.append(",");
                stickerContent.append("\"alpha\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(alpha);
                stickerContent.append("\"");
                stickerContent.append(",");
                stickerContent.append("\"rotation\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(rotation);
                stickerContent.append("\"");
                stickerContent.append(",");
                stickerContent.append("\"font\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(font);
                stickerContent.append("\"");
                stickerContent.append(",");

                stickerContent.append("\"alignment\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(alignment);
                stickerContent.append("\"");
                stickerContent.append(",");

                stickerContent.append("\"letterSpacing\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(letterSpacing);
                stickerContent.append("\"");
                stickerContent.append(",");

                stickerContent.append("\"lineSpacing\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(lineSpacing);
                stickerContent.append("\"");
                stickerContent.append(",");


                stickerContent.append("\"pointX\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(position.x);
                stickerContent.append("\"");
                stickerContent.append(",");

                stickerContent.append("\"pointY\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(position.y);
                stickerContent.append("\"");
                stickerContent.append(",");

                stickerContent.append("\"strokeColor\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(strokeColor);
                stickerContent.append("\"");
                stickerContent.append(",");

                stickerContent.append("\"strokeAlpha\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(strokeAlpha);
                stickerContent.append("\"");
                stickerContent.append(",");

                stickerContent.append("\"strokeWidth\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(strokeWidth);
                stickerContent.append("\"");
                stickerContent.append(",");


                stickerContent.append("\"matrix\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(boxMatrix);
                stickerContent.append("\"");
                stickerContent.append(",");

                // The display size at save time; the loader divides the new display width by
                // original_width to rescale the matrix when the template is opened at another
                // size.
                stickerContent.append("\"original_width\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(imageWidth);
                stickerContent.append("\"");
                stickerContent.append(",");

                stickerContent.append("\"original_height\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(imageHeight);
                stickerContent.append("\"");
                stickerContent.append(",");

                stickerContent.append("\"multiple_edit_text\"");
                stickerContent.append(":");
                stickerContent.append("\"");
                stickerContent.append(multipleEditText);
                stickerContent.append("\"");

                stickerContent.append("}");
                // The separator is empty before the first object, so commas appear only between
                // objects and the array stays valid with one layer or none.
                preferenceSep = ",";

            }

            stickerContent.append("]");

            // The row is rewritten with the thumbnail path and the JSON, stamped with the current
            // time.
            ImageItem updateTemplate = new ImageItem((int) templateId, templateName, thumb, stickerContent.toString(),
                    String.valueOf(System.currentTimeMillis()), 0, false, 0, 0, "", false);
            templateDb.updateTemplate(updateTemplate);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "There is problem to save template, please retry save template.", Toast.LENGTH_SHORT).show();
        }

        // Explicit collection requests after the large bitmaps have been released.
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Finishes the signature pad: stores the drawing, lists it first in the signature grid, adds
     * it to the canvas and closes both signature panels. Nothing happens when saveSignature
     * returns null.
     */
    private void restoreSignature() {
        String imagePath = signatureDrawingView.saveSignature();
        if (imagePath != null) {

            signatureAdapter.addSignature(imagePath);
            signatureDrawingView.clear();
            signatureList.smoothScrollToPosition(0);
            slideDownView(signatureAddLayout);

            noSignatureText.setVisibility(signatureAdapter.getItemCount() != 0 ? View.GONE : View.VISIBLE);
            addSignatureSticker(imagePath);
            slideDownView(signatureLayout);
            // Clearing activeTool makes the toolbar fall back to its default buttons once the
            // slide animation calls updateToolbar.
            activeTool = AppUtils.EditEvent.NONE;
        }
    }


    /**
     * Shows the loading overlay and starts the save one second later on the main thread; original
     * true renders at display size through ExportImageTask, false tries the background file's own
     * size in saveImageTask.
     */
    private void saveImageAsync(boolean original) {
        try {
            Runtime.getRuntime().gc();
            loadingLayout.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> saveImageTask(original), 1000);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches the toolbar buttons by view id.
     */
    @SuppressLint("NonConstantResourceId")
    private void handleToolbarClick(View view) {

        switch (view.getId()) {
            case R.id.actionBack:
                onBackPressed();
                break;
            case R.id.actionPhoto:
                pickImageFromGallery();
                break;
            // The selection is cleared before the layer list opens, and the property panel is slid
            // away underneath it.
            case R.id.actionLayer:
                stickerView.setCurrentSticker(null);
                layerAdapter.notifyDataSetChanged();
                slideUpView(layersList);
                updateToolbar();
                slideDownView(propertyLayout);
                break;
            case R.id.actionEditMultipleText:
                // Flips the flag stored as multiple_edit_text in each saved entry and reports the
                // new value.
                multipleEditText = !multipleEditText;
                Toast.makeText(appInstance, "Multiple edit text " + multipleEditText, Toast.LENGTH_SHORT).show();
                break;
            case R.id.actionDuplicate:
                duplicateSticker();
                break;
            // While a signature is being drawn the export button shows a save icon (see
            // updateToolbar), so the same button stores the signature instead of exporting.
            case R.id.actionExport:

                if (activeTool == AppUtils.EditEvent.SG_ADD) {
                    restoreSignature();
                } else {
                    stickerView.setCurrentSticker(null);
                    closeActiveTool();
                    // inJustDecodeBounds reads only the background file's pixel size. When the
                    // display size is not larger than the file in either direction the user may
                    // choose display or full size; otherwise the display-size export runs at once,
                    // so a 600 x 800 file shown at 720 x 960 skips the dialog.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, options);
                    if (!(imageWidth > options.outWidth) && !(imageHeight > options.outHeight)) {
                        showSaveDialog();
                    } else {
                        new ExportImageTask().execute();
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Shows a loaded interstitial unless either purchase flag is set; after dismissal the slot is
     * cleared and another ad is requested, while a failure to show only clears the slot.
     */
    private void showInterstitialAd() {
        if (!isAdsRemoved && !hasStickersPurchased)
            if (interstitialAd != null) {
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        interstitialAd = null;
                        loadInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                    }
                });

                interstitialAd.show(this);
            }
    }

    /**
     * Nudges the selected layer by 3 units per call or centres it; RepeatTouchListener calls it
     * again and again while an arrow is held. Nothing happens without a selected layer.
     */
    public void PositionChangeClick(View view) {
        if (stickerView.getStickerCount() > 0 && stickerView.getCurrentSticker() != null) {
            switch (view.getId()) {
                case R.id.image_view_move_right:
                    stickerView.moveCurrentSticker(3, 0);
                    break;
                case R.id.image_view_move_left:
                    stickerView.moveCurrentSticker(-3, 0);
                    break;
                case R.id.image_view_move_up:
                    stickerView.moveCurrentSticker(0, -3);
                    break;
                case R.id.image_view_move_down:
                    stickerView.moveCurrentSticker(0, 3);
                    break;
                case R.id.image_view_move_center:
                    stickerView.centerCurrentSticker();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Puts the hashtag on the clipboard when the preview hint is tapped; a missing clipboard
     * service still shows the toast.
     */
    private void copyHashtag(View view) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText("text", "#watermarkcreator");
            // Set the clipboard's primary clip.
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(getApplicationContext(), "Copied to Clipboard.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Dialog action: shows the overlay, saves, then returns the list position and template id to
     * the caller with RESULT_OK.
     */
    private void saveTemplateAndExit(DialogInterface dialog, int id) {
        loadingLayout.setVisibility(View.VISIBLE);

        saveTemplate();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("position", templatePosition);
        resultIntent.putExtra("template_id", "" + templateId);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Opens the share panel after an export; the canvas is locked so layers cannot be edited until
     * back unlocks it. One of the share buttons is shown only on Lollipop and later.
     */
    private void showPreview() {
        stickerView.setLocked(true);
        slideUpView(previewLayout);
        updateToolbar();
        downloadInstagramButton.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? View.VISIBLE : View.GONE);
    }

    private void onPanelCloseClick(View view) {
        closeActiveTool();
    }

    private void showSignatureAddPanel(View view) {
        slideUpView(signatureAddLayout);
    }

    /**
     * Refreshes the stroke controls for a newly selected layer: width is multiplied by 10 before
     * mapping onto 0..100, so width 2 becomes 20, and alpha maps from 0..255. Selecting a non-text
     * layer closes the open panel.
     */
    private void updateStrokeControls() {
        Sticker currentSticker = stickerView.getCurrentSticker();
        if (currentSticker instanceof TextSticker) {
            strokeWidthSeekBar.setValue(AppUtils.mapToSeekValue(((TextSticker) currentSticker).getStrokeWidth() * 10, 0F, 100F, 100F));

            strokeAlphaSeekBar.setOneWay(true);
            strokeAlphaSeekBar.setValue(AppUtils.mapToSeekValue(((TextSticker) currentSticker).getStrokeAlpha(), 0F, 255F, 100F));

            try {
                // substring(1) drops the leading #, so "#000000" is looked up as "000000"; any
                // failure selects the first color.
                String strokeColor = ((TextSticker) currentSticker).getStrokeColor().substring(1);
                final int position = colorAdapter.indexOfColor(strokeColor);
                propertyList.smoothScrollToPosition(position);
                colorAdapter.setSelectedColor(position);
            } catch (Exception e) {
                propertyList.smoothScrollToPosition(0);
                colorAdapter.setSelectedColor(0);
            }

        } else {
            if (activeToolView != null)
                closeActiveTool();
        }
    }

    /**
     * Selects the layer's color in the list: Integer.toHexString(0xFFFF0000) gives "ffff0000",
     * which is upper-cased and stripped of its alpha byte to "FF0000". Color 0 gives "0",
     * substring throws, and the first color is selected instead.
     */
    private void updateColorControls(Sticker sticker) {

        try {
            String textColor = Integer.toHexString(sticker.getColor()).toUpperCase().substring(2);

            int position = colorAdapter.indexOfColor(textColor);
            propertyList.smoothScrollToPosition(position);
            colorAdapter.setSelectedColor(position);

        } catch (Exception e) {
            colorAdapter.setSelectedColor(0);
            propertyList.smoothScrollToPosition(0);
        }
    }

    /**
     * Syncs the alignment buttons and both spacing bars with the selected text layer, or closes
     * the panel for any other layer. Letter spacing is mapped over a span of 200 and shifted by
     * 100, the bar's rest value.
     */
    private void updatePropertyControls() {
        Sticker currentSticker = stickerView.getCurrentSticker();
        if (currentSticker instanceof TextSticker) {

            Layout.Alignment alignment = ((TextSticker) currentSticker).getAlignment();

            findViewById(R.id.image_view_text_left).setActivated(alignment == Layout.Alignment.ALIGN_NORMAL);
            findViewById(R.id.image_view_text_center).setActivated(alignment == Layout.Alignment.ALIGN_CENTER);
            findViewById(R.id.image_view_text_right).setActivated(alignment == Layout.Alignment.ALIGN_OPPOSITE);
            letterSpacingSeekBar.setValue(AppUtils.mapToSeekValue(((TextSticker) currentSticker).getLetterSpacing(), minSpacing, maxSpacing, 200) + 100);
            lineSpacingSeekBar.setValue(AppUtils.mapToSeekValue(((TextSticker) currentSticker).getLineSpacing(), minSeekValue, maxSeekValue, 100F));
        } else {
            closeActiveTool();
        }

    }

    /**
     * Applies an alignment button to the selected text layer; any id other than left or right
     * means center. The buttons' activated state follows the click even when no text layer is
     * selected.
     */
    private void onTextAlignmentClick(View v) {
        Layout.Alignment alignment;
        switch (v.getId()) {

            case R.id.image_view_text_left:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
            case R.id.image_view_text_right:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            default:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
        }

        Sticker currentSticker = stickerView.getCurrentSticker();
        if (currentSticker instanceof TextSticker) {
            ((TextSticker) currentSticker).setAlignment(alignment);
            stickerView.invalidate();
        }
        findViewById(R.id.image_view_text_left).setActivated(v.getId() == R.id.image_view_text_left);
        findViewById(R.id.image_view_text_center).setActivated(v.getId() == R.id.image_view_text_center);
        findViewById(R.id.image_view_text_right).setActivated(v.getId() == R.id.image_view_text_right);
    }

    /**
     * Maps activeTool to editMode and loads the selected layer's current values into the controls
     * that onToolSelected has just set up, so it must run after the panel's adapter and bars are
     * in place.
     */
    private void loadPropertyValues() {

        Sticker sticker;
        switch (activeTool) {

            case ST_MOVE:
            case I_MOVE:
            case T_MOVE:
            case SG_MOVE:
                editMode = AppUtils.EditMode.MOVE;
                break;
            case ST_OPACITY:
            case I_OPACITY:
            case T_OPACITY:
            case SG_OPACITY:
                editMode = AppUtils.EditMode.OPACITY;
                sticker = stickerView.getCurrentSticker();
                if (sticker instanceof TextSticker || sticker instanceof DrawableSticker) {

                    primarySeekBar.setValue(AppUtils.mapToSeekValue(sticker.getAlpha(), 0F, 255F, 100F));
                }
                break;
            case ST_ROTATE:
            case I_ROTATE:
            case T_ROTATE:
            case SG_ROTATE:

                // Angles are shifted by 180 before mapping onto 0..360, so -90 degrees becomes 90
                // and 0 degrees becomes 180, half of the range.
                editMode = AppUtils.EditMode.ROTATE;
                sticker = stickerView.getCurrentSticker();
                if (sticker != null) {
                    int rotate = 0;
                    rotate = (int) sticker.getCurrentAngle();
                    rotate = 180 + rotate;
                    primarySeekBar.setValue(AppUtils.mapToSeekValue(rotate, 0F, 360F, 100F));
                }

                break;
            case T_FONT:
                editMode = AppUtils.EditMode.FONT;
                sticker = stickerView.getCurrentSticker();
                if (sticker instanceof TextSticker) {
                    try {
                        // A font that cannot be found, or any other failure, falls back to the
                        // first font in the list.
                        final int position = fontAdapter.findFontPosition(((TextSticker) sticker).getFont());
                        fontAdapter.setSelectedPosition(position);
                        propertyList.smoothScrollToPosition(position);
                    } catch (Exception e) {
                        fontAdapter.setSelectedPosition(0);
                        propertyList.smoothScrollToPosition(0);
                    }

                }
                break;

            case T_COLOR:
            case ST_COLOR:
            case SG_COLOR:
            case I_COLOR:
                editMode = AppUtils.EditMode.COLOR;
                try {

                    sticker = stickerView.getCurrentSticker();
                    if (sticker != null) {
                        // Same hex lookup as updateColorControls: the alpha byte is removed, so
                        // 0xFF00FF00 is searched as "00FF00".
                        String textColor = Integer.toHexString(sticker.getColor()).toUpperCase().substring(2);
                        final int position = colorAdapter.indexOfColor(textColor);
                        propertyList.smoothScrollToPosition(position);
                        colorAdapter.setSelectedColor(position);
                    }
                } catch (Exception e) {
                    propertyList.smoothScrollToPosition(0);
                    colorAdapter.setSelectedColor(0);
                }

                break;
            case T_STROKE:
                editMode = AppUtils.EditMode.STROKE;
                sticker = stickerView.getCurrentSticker();
                if (sticker instanceof TextSticker) {
                    strokeWidthSeekBar.setValue(AppUtils.mapToSeekValue(((TextSticker) sticker).getStrokeWidth() * 10, 0F, 100F, 100F));

                    strokeAlphaSeekBar.setValue(AppUtils.mapToSeekValue(((TextSticker) sticker).getStrokeAlpha(), 0F, 255F, 100F));

                    try {
                        String strokeColor = ((TextSticker) sticker).getStrokeColor();
                        // The # is removed with replace here, while updateStrokeControls uses
                        // substring; both give "000000" for "#000000".
                        final int position = colorAdapter.indexOfColor(strokeColor.replace("#", ""));
                        propertyList.smoothScrollToPosition(position);
                        colorAdapter.setSelectedColor(position);
                    } catch (Exception e) {
                        propertyList.smoothScrollToPosition(0);
                        colorAdapter.setSelectedColor(0);
                    }
                }
                break;
            case T_ALIGNMENT:
                editMode = AppUtils.EditMode.PROPERTY;
                sticker = stickerView.getCurrentSticker();
                if (sticker instanceof TextSticker) {

                    Layout.Alignment alignment = ((TextSticker) sticker).getAlignment();

                    findViewById(R.id.image_view_text_left).setActivated(alignment == Layout.Alignment.ALIGN_NORMAL);
                    findViewById(R.id.image_view_text_center).setActivated(alignment == Layout.Alignment.ALIGN_CENTER);
                    findViewById(R.id.image_view_text_right).setActivated(alignment == Layout.Alignment.ALIGN_OPPOSITE);
                    letterSpacingSeekBar.setValue(AppUtils.mapToSeekValue(((TextSticker) sticker).getLetterSpacing(), minSpacing, maxSpacing, 200) + 100);
                    lineSpacingSeekBar.setValue(AppUtils.mapToSeekValue(((TextSticker) sticker).getLineSpacing(), minSeekValue, maxSeekValue, 100F));

                }
                break;
            default:
                break;
        }
    }


    /**
     * Adds a copy of the selected layer over the original, offset by 50 on each axis, and selects
     * it. Text copies rebuild their layout from the original's text, font and spacing; photo
     * copies get a file of their own, while other image copies reuse the original's file.
     */
    private void duplicateSticker() {
        try {
            if (stickerView.getStickerCount() <= 0)
                return;

            Sticker sticker = stickerView.getCurrentSticker();
            if (sticker instanceof TextSticker) {

                Typeface textFont = Typeface.createFromAsset(this.getAssets(), ((TextSticker) sticker).getFont());

                TextSticker newTextSticker = new TextSticker(this);

                // The layout is built with CENTER and zero letter spacing; the alignment and
                // spacing are then copied onto the sticker itself.
                newTextSticker.setLayout(com.xiaopo.flying.sticker.TextLayouts.create(((TextSticker) sticker).getText(), 30F, textFont, "CENTER",
                        ((TextSticker) sticker).getLineSpacing(), 0F));
                newTextSticker.setText(((TextSticker) sticker).getText());

                newTextSticker.setFont(((TextSticker) sticker).getFont());
                newTextSticker.setColor(((TextSticker) sticker).getColor());
                newTextSticker.setAlignment(((TextSticker) sticker).getAlignment());
                newTextSticker.setAlpha(sticker.getAlpha());
                newTextSticker.setType(Sticker.Type.TEXT);
                // Text size is 30 density-independent units converted to pixels, so 90 px at
                // density 3.
                newTextSticker.setTextSize(30F * getResources().getDisplayMetrics().density);

                newTextSticker.setStrokeWidth(((TextSticker) sticker).getStrokeWidth());
                newTextSticker.setStrokeColor(((TextSticker) sticker).getStrokeColor());

                newTextSticker.setLetterSpacing(((TextSticker) sticker).getLetterSpacing());
                newTextSticker.setLineSpacing(((TextSticker) sticker).getLineSpacing());
                newTextSticker.setMatrix(sticker.getMatrix());
                stickerView.addStickerInPlace(newTextSticker);

                newTextSticker.getMatrix().postTranslate(50F, 50F);
                stickerView.setCurrentSticker(newTextSticker);

            } else if (sticker instanceof DrawableSticker) {

                DrawableSticker imageSticker = (DrawableSticker) sticker;

                // A photo copy gets its own timestamped PNG in the export directory, so the two
                // layers do not share one path.
                if (imageSticker.getType() == Sticker.Type.PHOTO) {

                    String destImageName = getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".png";
                    String destPath = AppUtils.getExportDir(getApplicationContext()) + destImageName;

                    File destFile = new File(destPath);
                    String destImageFile = destFile.getAbsolutePath();

                    if (imageSticker.getType() == Sticker.Type.PHOTO) {
                        destFile = new File(sticker.getPath().replace("/file:", ""));
                        try {
                            FileUtils.copyFile(destFile.getAbsolutePath().replace("/file:", ""), destImageFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Two passes over the file: bounds first, then an inSampleSize from
                    // calculateInSampleSize against the display size, so a large photo is decoded
                    // at reduced resolution.
                    try {
                        InputStream inputStream = new FileInputStream(destImageFile);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(destImageFile, options);
                        options.inSampleSize = BitmapLoadUtils.calculateInSampleSize(options, (int) this.imageWidth, (int) this.imageHeight);
                        options.inJustDecodeBounds = false;

                        // The stream opened above is read only by this second, full decode and
                        // closed right after it.
                        DrawableSticker imageDrawable = new DrawableSticker(BitmapFactory.decodeStream(inputStream, null, options));
                        inputStream.close();


                        imageDrawable.setType(imageSticker.getType());

                        imageDrawable.setAlpha(imageSticker.getAlpha());
                        imageDrawable.setPath(destImageFile);
                        imageDrawable.setMatrix(sticker.getMatrix());
                        stickerView.addStickerInPlace(imageDrawable);
                        imageDrawable.getMatrix().postTranslate(50F, 50F);
                        stickerView.setCurrentSticker(imageDrawable);
                    } catch (Exception | OutOfMemoryError e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        String destImageFile = imageSticker.getPath().replace("/file:", "");
                        InputStream inputStream = new FileInputStream(destImageFile);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(destImageFile, options);
                        options.inSampleSize = BitmapLoadUtils.calculateInSampleSize(options, (int) this.imageWidth, (int) this.imageHeight);
                        options.inJustDecodeBounds = false;

                        DrawableSticker imageDrawable = new DrawableSticker(BitmapFactory.decodeStream(inputStream, null, options));
                        inputStream.close();


                        imageDrawable.setType(imageSticker.getType());
                        imageDrawable.setAlpha(imageSticker.getAlpha());

                        imageDrawable.setColor(imageSticker.getColor());


                        imageDrawable.setPath(destImageFile);
                        imageDrawable.setMatrix(sticker.getMatrix());
                        stickerView.addStickerInPlace(imageDrawable);
                        imageDrawable.getMatrix().postTranslate(50F, 50F);
                        stickerView.setCurrentSticker(imageDrawable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles between the duplicate button, shown while a layer is active, and the photo button;
     * the two never show together.
     */
    private void setActionButtonsVisible(boolean visible) {
        duplicateButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        photoButton.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Signature pad tools; the button with the color id asks before clearing the drawing.
     */
    private void onSignatureToolClick(View view) {
        switch (view.getId()) {
            case R.id.image_view_signature_stroke:
                showStrokeDialog();
                break;
            case R.id.image_view_signature_undo:
                signatureDrawingView.undo();
                break;
            case R.id.image_view_signature_redo:
                signatureDrawingView.redo();
                break;
            case R.id.image_view_signature_color:
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setTitle("Delete signature");
                builder.setMessage("Do you want to delete signature ?");
                builder.setPositiveButton("YES", (dialog, which) -> clearSignature(dialog, which));
                builder.setNegativeButton("No", (dialog, which) -> dialog.dismiss());
                AlertDialog alert = builder.show();
                try {
                    AppUtils.applyDialogFont(alert, appTypeface);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Loads an image file through Universal Image Loader at the display size and, when loading
     * completes, adds it as a white, fully opaque signature layer; load errors before the callback
     * are only logged.
     */
    private void addSignatureSticker(String path) {
        try {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.loadImage("file://" + path.replace("file:/", ""), new ImageSize((int) imageWidth, (int) imageHeight)
                    , appInstance.getDisplayImageOptions(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            super.onLoadingComplete(imageUri, view, bitmap);
                            DrawableSticker drawable = new DrawableSticker(bitmap);
                            drawable.setAlpha(255);
                            drawable.setPath(path);
                            drawable.setColor(Color.WHITE);
                            drawable.setType(Sticker.Type.SIGNATURE);
                            stickerView.addSticker(drawable);
                        }
                    });
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Dialog action: returns template id "-1" and position 0 so the caller knows nothing was
     * stored.
     */
    private void exitWithoutSaving(DialogInterface dialog, int id) {

        Intent resultIntent = new Intent();
        resultIntent.putExtra("position", 0);
        resultIntent.putExtra("template_id", "-1");
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Rebuilds the toolbar: everything is hidden first, then an open layer list or preview sets
     * its title and wins, then the active tool decides. Slide animations call it when they end, so
     * the toolbar follows the panels.
     */
    private void updateToolbar() {
        duplicateButton.setVisibility(View.INVISIBLE);
        layerButton.setVisibility(View.INVISIBLE);
        photoButton.setVisibility(View.INVISIBLE);
        exportButton.setVisibility(View.INVISIBLE);
        toolbarTitle.setVisibility(View.GONE);
        exportButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_export));

        if (layersList.getVisibility() == View.VISIBLE) {
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarTitle.setText(getResources().getString(R.string.txt_layers));
            return;
        }

        if (previewLayout.getVisibility() == View.VISIBLE) {
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarTitle.setText(getResources().getString(R.string.txt_preview));
            return;
        }

        switch (activeTool) {
            case ST_ADD:
                toolbarTitle.setVisibility(View.VISIBLE);
                // Shows the pack title while the sticker grid is open, otherwise the category
                // prompt.
                toolbarTitle.setText(stickerLayout.getVisibility() == View.VISIBLE ? stickerCategoryTitle : getResources().getString(R.string.select_category));
                break;
            case SG_ADD:
                toolbarTitle.setVisibility(View.VISIBLE);
                toolbarTitle.setText(getResources().getString(R.string.signature));
                // The save icon on the export button is what lets handleToolbarClick call
                // restoreSignature.
                if (signatureAddLayout.getVisibility() == View.VISIBLE) {
                    exportButton.setVisibility(View.VISIBLE);
                    exportButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_save));
                    exportButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                }
                break;
            default:
                photoButton.setVisibility(View.VISIBLE);
                layerButton.setVisibility(View.VISIBLE);
                exportButton.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Preview panel actions; each needs savedImageFile from a finished export. Share intents use
     * request code 4101, whose return shows an interstitial in onActivityResult.
     */
    private void onDownloadButtonClick(View view) {
        switch (view.getId()) {
            case R.id.image_view_download_image:
                if (savedImageFile != null) {
                    Toast.makeText(getApplicationContext(), "Image saved in gallery.", Toast.LENGTH_SHORT).show();
                    showInterstitialAd();
                }
                break;
            case R.id.image_view_download_facebook:
                if (savedImageFile != null)
                    ShareUtils.shareToPackages(this, savedImageFile, "=", 4101);
                break;
            case R.id.image_view_download_instagram:
                if (savedImageFile != null)
                    ShareUtils.shareToPackages(this, savedImageFile, "com.instagram.android", 4101);
                break;
            case R.id.image_view_download_more:
                if (savedImageFile != null)
                    ShareUtils.shareImage(this, savedImageFile, 4101);
                break;
            default:
                break;
        }
    }

    /**
     * show true hides both sticker panels and records that the sticker grid should reopen next
     * time; false returns to the category panel, sliding it up only if it is not already visible.
     */
    private void toggleStickerCategory(boolean show) {
        isCategoryHidden = show;
        if (show) {
            slideDownView(stickerCategoryLayout);
            activeTool = AppUtils.EditEvent.NONE;
        } else {
            if (stickerCategoryLayout.getVisibility() != View.VISIBLE)
                slideUpView(stickerCategoryLayout);
        }
        slideDownView(stickerLayout);
    }

    /**
     * Requests an interstitial only when none is held; the callbacks either keep the loaded ad or
     * clear the slot.
     */
    private void loadInterstitialAd()
    {
        if (interstitialAd == null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(getApplicationContext(), getResources().getString(R.string.go_pop_ads), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd mInterstitialAd) {
                    interstitialAd = mInterstitialAd;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    interstitialAd = null;
                }
            });
        }
    }

    /**
     * Extracts a downloaded pack zip on an io thread and continues on the main thread: success
     * hands the zip to StickerZipTask, which deletes it and lists the pack; failure shows a toast
     * and restores the download button.
     */
    @SuppressLint("CheckResult")
    private void extractStickerZip(final String zipFile, final String destDirPath) {

        // defer delays the extraction until subscription, so it runs on the io scheduler instead
        // of the caller's thread.
        Observable<String> completable = Observable.defer(() -> unzipStickers(zipFile, destDirPath))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        DisposableObserver<String> subscriber = new DisposableObserver<String>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(String s) {
                new StickerZipTask().execute(zipFile);
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
                Toast.makeText(getApplicationContext(), "There is problem to extract sticker file, select valid sticker zip.", Toast.LENGTH_SHORT).show();
                downloadButton.setVisibility(View.VISIBLE);
                downloadProgressLayout.setVisibility(View.GONE);
                downloadStatus = "";
            }
        };

        completable.subscribeWith(subscriber);

        // Tracked so onDestroy can dispose it before the result reaches the views.
        disposables.add(subscriber);
    }

    /**
     * Extracts every entry of the zip into destDirPath, setting the resource password only when
     * the archive reports encryption, and emits the directory once.
     */
    private ObservableSource<String> unzipStickers(String zipFile, String destDirPath) throws ZipException {
        String password = getString(R.string.sticker_zip_password);
        ZipFile zip = new ZipFile(zipFile);
        if (zip.isEncrypted()) {
            zip.setPassword(password);
        }
        zip.extractAll(destDirPath);
        return Observable.just(destDirPath);
    }

    /**
     * Replaces the selected text layer's text, rebuilding its layout with its existing font,
     * alignment and spacing; nothing changes when the selection is not text.
     */
    private void updateTextContent(String text) {
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker instanceof TextSticker) {
            String alignment = "CENTER";

            switch (((TextSticker) sticker).getAlignment()) {
                case ALIGN_NORMAL:
                    alignment = "LEFT";
                    break;
                case ALIGN_OPPOSITE:
                    alignment = "RIGHT";
                    break;
                default:
                    break;
            }

            ((TextSticker) sticker).setLayout(com.xiaopo.flying.sticker.TextLayouts.create(text, 30F,
                    FontCache.get(getApplicationContext(), ((TextSticker) sticker).getFont()), alignment,
                        ((TextSticker) sticker).getLineSpacing(), ((TextSticker) sticker).getLetterSpacing()));

            ((TextSticker) sticker).setText(text);

            stickerView.invalidate();
        }


    }

    /**
     * Switches the category under the tool tabs: slides the list down, deselects a layer of
     * another kind, swaps adapters and slides the list back up. Nothing happens when the tab is
     * already active.
     */
    @Override
    public void onTabSelected(final AppUtils.EditEvent tab) {
        if (this.activeTab != tab) {
            activeTab = tab;
            ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(tabItemList, View.TRANSLATION_Y, 0, tabItemList.getHeight());
            slideAnimator.setDuration(200);
            slideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    Sticker sticker = stickerView.getCurrentSticker();

                    if (sticker != null) {

                        String type;
                        if (sticker instanceof DrawableSticker)
                            type = ((DrawableSticker) sticker).getType().toString();
                        else type = ((TextSticker) sticker).getType().toString();

                        // Tab names are layer type names with a TAB_ prefix, so TAB_TEXT matches
                        // TEXT; on a mismatch the selection is cleared.
                        if (!tab.toString().replace("TAB_", "").equals(type)) {
                            stickerView.setCurrentSticker(null);
                            setActionButtonsVisible(false);
                        }
                    }
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabItemList.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                    // Detaching and reattaching the adapter makes the list rebind for the new tab.
                    tabItemList.setAdapter(null);
                    tabItemAdapter.setActiveTab(activeTab);
                    tabItemList.setAdapter(tabItemAdapter);

                    tabItemAdapter.setSelectedPosition(-1);
                    // Index of the tool tab to highlight; the template tab keeps this starting 4.
                    int index = 4;
                    switch (tab) {
                        case TAB_PHOTO:
                            if (autoAddEnabled)
                                onToolSelected(AppUtils.EditEvent.I_ADD, 0);
                            index = 0;
                            break;
                        case TAB_TEXT:
                            if (autoAddEnabled)
                                onToolSelected(AppUtils.EditEvent.T_ADD, 0);
                            index = 1;
                            break;
                        case TAB_STICKER:
                            if (autoAddEnabled)
                                onToolSelected(AppUtils.EditEvent.ST_ADD, 0);
                            index = 2;
                            break;
                        case TAB_SIGNATURE:
                            if (autoAddEnabled)
                                onToolSelected(AppUtils.EditEvent.SG_ADD, 0);
                            index = 3;
                            break;
                        case TAB_TEMPLATE:
                            params.width = ViewGroup.LayoutParams.MATCH_PARENT;

                            tabItemList.setAdapter(null);
                            tabItemList.setAdapter(templateAdapter);
                            break;
                        default:
                            index = 0;
                            break;
                    }
                    toolTabAdapter.setSelectedPosition(index);
                    // Reset here so that only the single switch requested by syncToolTab skips the
                    // add tool.
                    autoAddEnabled = true;
                    ObjectAnimator slideAnimator2 = ObjectAnimator.ofFloat(tabItemList, View.TRANSLATION_Y, tabItemList.getHeight(), 0);
                    slideAnimator2.setDuration(200);
                    slideAnimator2.start();
                }
            });
            slideAnimator.start();
        }
    }

    /**
     * Ends property editing: editMode becomes NONE in every case, and the open panel, if any, is
     * slid off by its own height. The panel's visibility is left unchanged.
     */
    public void closeActiveTool() {
        if (activeToolView == null) {
            editMode = AppUtils.EditMode.NONE;
            return;
        }
        editMode = AppUtils.EditMode.NONE;
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(activeToolView, "translationY", 0, activeToolView.getHeight());
        slideAnimator.setDuration(260);
        slideAnimator.start();
    }

    /**
     * Applies a font from the list to the selected text layer, rebuilding its layout with the new
     * typeface and its current alignment and spacing.
     */
    @Override
    public void onFontSelected(String fontPath, int position) {
        propertyList.smoothScrollToPosition(position);
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker instanceof TextSticker) {
            String alignment;

            switch (((TextSticker) sticker).getAlignment()) {
                case ALIGN_NORMAL:
                    alignment = "LEFT";
                    break;
                case ALIGN_OPPOSITE:
                    alignment = "RIGHT";
                    break;
                default:
                    alignment = "CENTER";
                    break;
            }

            Typeface textFont = Typeface.createFromAsset(this.getAssets(), fontPath);
            ((TextSticker) sticker).setLayout(com.xiaopo.flying.sticker.TextLayouts.create(((TextSticker) sticker).getText(), 30F, textFont, alignment,
                    ((TextSticker) sticker).getLineSpacing(), ((TextSticker) sticker).getLetterSpacing()));
            ((TextSticker) sticker).setFont(fontPath);
            stickerView.invalidate();
        }
    }

    /**
     * Only permanently denied permissions lead to the app settings dialog; other denials do
     * nothing.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Dialog action for a server template: leaves without saving and reports template id "-1".
     */
    private void exitWithoutSavingUpdate(DialogInterface dialog, int id) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("position", 0);
        resultIntent.putExtra("template_id", "-1");
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Picking a row closes the layer list through onBackPressed, switches the tool tab to the
     * layer's kind and selects it; onBackPressed clears the selection, so selecting must come
     * last.
     */
    @Override
    public void onLayerSelected(Sticker sticker) {
        onBackPressed();
        syncToolTab(sticker);
        stickerView.setCurrentSticker(sticker);
    }

    /**
     * A stored signature picked from the grid is added to the canvas and the signature panel
     * closes.
     */
    @Override
    public void onSignatureSelected(String signaturePath) {
        addSignatureSticker(signaturePath);
        slideDownView(signatureLayout);
        activeTool = AppUtils.EditEvent.NONE;
    }

    /**
     * Runs the action that waited for storage permission, chosen by request code: 4099 image pick,
     * 4104 display-size save, 4105 full-size save. Only the first granted permission is checked.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (perms.get(0).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (requestCode == 4099) {
                pickImageWithPermission();
            } else if (requestCode == 4104) {
                saveImageAsync(true);
            } else if (requestCode == 4105) {
                saveImageAsync(false);
            }
        }
    }

    /**
     * Makes the panel visible and slides it up from one panel height below; unlike slideUpView it
     * does not refresh the toolbar.
     */
    private void animateIn(View layout) {
        layout.setVisibility(View.VISIBLE);
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(layout, View.TRANSLATION_Y,
                layout.getHeight(), 0);
        slideAnimator.setDuration(260);
        slideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        slideAnimator.start();
    }

    /**
     * Dialog action: clears the signature drawing.
     */
    private void clearSignature(DialogInterface dialog, int id) {
        signatureDrawingView.clear();
    }

    /**
     * Applies a template from the template tab over the current background; keepMatrix is true so
     * restored layers are kept in view, and image paths are used as stored.
     */
    @Override
    public void onTemplateSelected(ImageItem template) {
        new TemplateLoadTask(template.getItemJson(), false, true).execute();

        setActionButtonsVisible(false);

    }

    /**
     * Routes returning activities by request code: 4100 templates, 4098 image picker, uCrop, 1013
     * purchase. Crop errors and the 4101 share return are handled whatever the result code is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 4100) {
                if (data.hasExtra("template_id")) {
                    String resultTemplateId = data.getStringExtra("template_id");
                    // "-1" means the template screen stored nothing.
                    if (!resultTemplateId.equals("-1")) {
                        ImageItem template = templateDb.findTemplate(resultTemplateId);
                        templateAdapter.addTemplate(template);
                    }
                }


            } else if (requestCode == 4098) {

                if (data != null) {
                    Uri inputUri;

                    // The two pickers return the selection under different extras; both results go
                    // to the crop screen before use.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (data.hasExtra("KEY_DATA_RESULT")) {
                            File file = new File(data.getStringExtra("KEY_DATA_RESULT"));
                            inputUri = Uri.fromFile(file);
                            startCrop(inputUri);
                        }
                    } else {
                        inputUri = Uri.parse(data.getStringExtra("com.privevel.mygallery.extra.SELECTION"));
                        startCrop(inputUri);
                    }
                } else {
                    Toast.makeText(this, R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                handleCropResult(data);
            } else if (requestCode == 1013) {
                // Purchases are read again after the purchase screen; the sticker purchase reveals
                // the download button.
                isAdsRemoved = PurchaseStore.isPurchased(getApplicationContext(), "sku_remove_ads");

                hasStickersPurchased = PurchaseStore.isPurchased(getApplicationContext(), "sku_stickers");
                if (hasStickersPurchased) {
                    downloadLayout.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.VISIBLE);
                    purchaseButton.setVisibility(View.GONE);
                }
            }

        }
        if (resultCode == UCrop.RESULT_ERROR) {
            handleCropError(data);
        }
        if (requestCode == 4101) {
            showInterstitialAd();
        }
    }

    /**
     * Back closes the innermost open state first, in this order: layer list, property editing,
     * sticker grid (asking first while a download runs), categories, signature panels, preview.
     * With nothing open it leaves, asking about empty or server templates and otherwise saving
     * without asking.
     */
    @Override
    public void onBackPressed() {
        stickerView.setCurrentSticker(null);
        AlertDialog.Builder builder;
        AlertDialog alert;

        if (layersList.getVisibility() == View.VISIBLE) {
            slideDownView(layersList);
            updateToolbar();
            return;
        }
        if (editMode != AppUtils.EditMode.NONE) {
            closeActiveTool();
        } else if (stickerLayout.getVisibility() == View.VISIBLE) {
            // With no download running, all downloads are paused and the downloader service
            // unbound before returning to the categories.
            if (downloadStatus.equals("")) {
                FileDownloader.getImpl().pauseAll();
                toggleStickerCategory(false);
                FileDownloader.getImpl().unBindService();
            } else {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setMessage("Cancel Download!");
                builder.setPositiveButton("OK", (dialog, which) -> cancelDownload(dialog, which));
                builder.setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss());
                alert = builder.show();
                try {
                    AppUtils.applyDialogFont(alert, appTypeface);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } else if (stickerCategoryLayout.getVisibility() == View.VISIBLE) {
            isCategoryHidden = false;
            activeTool = AppUtils.EditEvent.NONE;
            slideDownView(stickerCategoryLayout);

        } else if (signatureLayout.getVisibility() == View.VISIBLE) {
            if (signatureAddLayout.getVisibility() == View.VISIBLE)
                slideDownView(signatureAddLayout);
            else if (signatureListLayout.getVisibility() == View.VISIBLE) {
                activeTool = AppUtils.EditEvent.NONE;
                slideDownView(signatureLayout);
            }
        } else if (previewLayout.getVisibility() == View.VISIBLE) {
            stickerView.setLocked(false);
            slideDownView(previewLayout);
            updateToolbar();
        } else {
            if (stickerView.getStickerCount() == 0) {

                builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setTitle("Save Watermark.");
                builder.setMessage("Do you want to save empty watermark template ?");
                builder.setPositiveButton("SAVE & EXIT", (dialog, which) -> saveTemplateAndExit(dialog, which));
                builder.setNegativeButton("EXIT", (dialog, which) -> exitWithoutSaving(dialog, which));
                builder.setNeutralButton("DISMISS", (dialog, which) -> dialog.dismiss());
                alert = builder.show();
                try {
                    AppUtils.applyDialogFont(alert, appTypeface);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else if (isServerTemplate) {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setTitle("Save Watermark.");
                builder.setMessage("Do you want to save current watermark style to template ?");
                builder.setPositiveButton("SAVE & EXIT", (dialog, which) -> saveUpdatedTemplateAndExit(dialog, which));
                builder.setNegativeButton("EXIT", (dialog, which) -> exitWithoutSavingUpdate(dialog, which));
                builder.setNeutralButton("DISMISS", (dialog, which) -> dialog.dismiss());
                alert = builder.show();
                try {
                    AppUtils.applyDialogFont(alert, appTypeface);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                // Ordinary templates with layers are saved without asking, and their id and
                // position are returned.
                loadingLayout.setVisibility(View.VISIBLE);
                saveTemplate();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("position", templatePosition);
                resultIntent.putExtra("template_id", "" + templateId);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    /**
     * readIntentExtras must come before bindViews and setupViews: it sets appTypeface, which
     * bindViews applies, and the template list, which setupViews hands to its adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);

        readIntentExtras();
        bindViews();
        setupViews();

        isAdsRemoved = PurchaseStore.isPurchased(getApplicationContext(), "sku_remove_ads");

        hasStickersPurchased = PurchaseStore.isPurchased(getApplicationContext(), "sku_stickers");

        if (!isAdsRemoved && !hasStickersPurchased)
            loadInterstitialAd();

    }

    /**
     * Releases what the activity holds: the database, downloads, the extraction subscription, the
     * working background file (kept for server templates) and cached copies of the background and
     * image layers in Universal Image Loader.
     */
    @Override
    protected void onDestroy() {
        TemplateDatabase database = this.templateDb;
        if (database != null) {
            database.close();
        }
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().unBindService();
        disposables.dispose();
        if (!isServerTemplate) {
            File file = new File(imagePath);
            if (file.exists()) {
                file.delete();
            }
        }
        if (stickerView.getStickerCount() > 0) {
            for (Sticker sticker : stickerView.getStickers()) {
                if (sticker instanceof DrawableSticker) {
                    String imageUri = "file://" + sticker.getPath().replace("file://", "");
                    DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
                    MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
                }
            }
            stickerView.removeAllStickers();
        }
        colorAdapter.notifyItemRangeRemoved(0, colorAdapter.getItemCount());
        fontAdapter.notifyItemRangeRemoved(0, fontAdapter.getItemCount());
        DiskCacheUtils.removeFromCache("file://" + imagePath, ImageLoader.getInstance().getDiskCache());
        MemoryCacheUtils.removeFromCache("file://" + imagePath, ImageLoader.getInstance().getMemoryCache());
        super.onDestroy();
    }

    /**
     * Fits the image at path into the width x height canvas, sizes mainImageView and stickerView
     * to the fitted size and displays it; on a first load of a stored or server template it also
     * rebuilds the layers. A failure reading the size returns early and keeps the earlier sizes.
     */
    private void loadBackgroundImage(String path, int width, int height, boolean reloadData) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            // calculateFitSize returns the fitted width and height from the available area and the
            // file's pixel size.
            double[] imageSize = AppUtils.calculateFitSize(width, height, (float) options.outWidth, (float) options.outHeight);

            imageWidth = imageSize[0];
            imageHeight = imageSize[1];
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        // For example a 1080-wide fitted image with a design width of 720 gives 1.5.
        double reverseScale = imageWidth / (double) designWidth;

        try {
            imageScale = reverseScale;
            FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(Math.round((float) imageWidth), Math.round((float) imageHeight));
            mainImageView.setLayoutParams(imageLayoutParams);

            FrameLayout.LayoutParams stickerLayoutParams = (FrameLayout.LayoutParams) stickerView.getLayoutParams();

            stickerLayoutParams.width = Math.round((float) imageWidth);
            stickerLayoutParams.height = Math.round((float) imageHeight);

            stickerView.requestLayout();


            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage("file://" + path, mainImageView, new ImageSize((int) imageWidth, (int) imageHeight));
            Runtime.getRuntime().gc();
            // reloadData is false after a crop, so replacing the background keeps the existing
            // layers instead of restoring the template again.
            if (reloadData && (templatePosition != -1 || isServerTemplate)) {
                loadTemplateFromId();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * original true goes straight to the display-size export; false renders at the file's own size
     * with SaveImageTask unless the display is larger than the file in either direction, so a 600
     * x 800 file shown at 720 x 960 falls back to the display-size export.
     */
    private void saveImageTask(boolean original) {
        if (original) {
            new ExportImageTask().execute();
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            if (!(imageWidth > options.outWidth) && !(imageHeight > options.outHeight)) {
                new SaveImageTask().execute();
            } else {
                new ExportImageTask().execute();
            }
        }
    }

    /**
     * Finds the template to restore, either the application's selected server template or the
     * database row for templateId, and posts the layer loading so it runs after the current
     * message.
     */
    private void loadTemplateFromId() {
        try {
            ImageItem template;

            if (isServerTemplate) {
                template = appInstance.getSelectedTemplate();
            } else
                template = templateDb.findTemplate(String.valueOf(templateId));


            if (template != null) {

                ImageItem innerTemplate = template;
                Handler handler = new Handler();
                handler.post(() -> loadTemplateStickers(innerTemplate));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dialog action for a server template: saves its current layers as a stored template and
     * returns its id.
     */
    private void saveUpdatedTemplateAndExit(DialogInterface dialog, int id) {
        loadingLayout.setVisibility(View.VISIBLE);
        saveTemplate();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("position", templatePosition);
        resultIntent.putExtra("template_id", "" + templateId);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void readIntentExtras() {
        Intent extras = getIntent();
        if (extras.hasExtra("image_path")) {
            this.imagePath = extras.getStringExtra("image_path").replace("file:///", "/");
        }

        if (extras.hasExtra("image_original")) {
            this.originalImageUri = Uri.parse(extras.getStringExtra("image_original"));
        }

        if (extras.hasExtra("crop_ratio_position")) {
            this.cropRatioPosition = extras.getIntExtra("crop_ratio_position", 0);
        }

        if (extras.hasExtra("template_id")) {
            this.templateId = extras.getIntExtra("template_id", -1);
        }

        if (extras.hasExtra("position")) {
            this.templatePosition = extras.getIntExtra("position", -1);
        }

        if (extras.hasExtra("template_name")) {
            this.templateName = extras.getStringExtra("template_name");
        }

        if (extras.hasExtra("is_server_template")) {
            this.isServerTemplate = extras.getBooleanExtra("is_server_template", false);
        }

        designWidth = extras.getFloatExtra("WIDTH", 0);

        extras.getFloatExtra("HEIGHT", 0);

        this.screenSize = AppUtils.getScreenSize(getApplicationContext());
        appInstance = ((ApplicationClass) getApplication());
        networkChecker = new ConnectivityChecker(getApplicationContext());
        templateDb = new TemplateDatabase(getApplicationContext());
        this.appTypeface = Typeface.createFromAsset(getAssets(), "app_font/AppFont.otf");

        templateList = templateDb.getTemplates(true);
    }

    /**
     * Adds a new text layer with the default style: app font, white, centered, fully opaque,
     * stroke width 2 in #000000.
     */
    private void addTextSticker(String text) {
        Typeface textFont = Typeface.createFromAsset(this.getAssets(), "app_font/AppFont.otf");

        TextSticker textSticker = new TextSticker(this);

        textSticker.setLayout(com.xiaopo.flying.sticker.TextLayouts.create(text, 30F,
                textFont, "CENTER", 1F, 0F));
        textSticker.setText(text);

        textSticker.setFont("app_font/AppFont.otf");
        textSticker.setColor(Color.WHITE);
        textSticker.setAlignment(Layout.Alignment.ALIGN_CENTER);


        textSticker.setAlpha(255);
        textSticker.setType(Sticker.Type.TEXT);
        textSticker.setTextSize(30F * getResources().getDisplayMetrics().density);
        textSticker.setStrokeWidth(2);
        textSticker.setStrokeColor("#000000");
        stickerView.addSticker(textSticker);

    }

    /**
     * Turns dialog text into a layer. Empty text is ignored. With formatting on, AppUtils.wrapText
     * inserts line breaks using the selected text layer's size, font and alignment, or the
     * defaults when no text layer is selected.
     */
    private void addTextContent(String text, boolean formatted, boolean newText) {
        if (text == null || text.length() <= 0)
            return;

        if (formatted) {
            Typeface textFont = FontCache.get(this.getApplicationContext(), "app_font/AppFont.otf");
            float textSize = 30F * getResources().getDisplayMetrics().density;
            Paint.Align alignment = Paint.Align.CENTER;

            Sticker sticker = stickerView.getCurrentSticker();
            if (sticker instanceof TextSticker) {
                textSize = ((TextSticker) sticker).getTextSize();
                textFont = FontCache.get(this.getApplicationContext(), ((TextSticker) sticker).getFont());
                switch (((TextSticker) sticker).getAlignment()) {
                    case ALIGN_NORMAL:
                        alignment = Paint.Align.LEFT;
                        break;
                    case ALIGN_OPPOSITE:
                        alignment = Paint.Align.RIGHT;
                        break;
                    default:
                        alignment = Paint.Align.CENTER;
                        break;
                }
            }
            text = AppUtils.wrapText(getApplicationContext(), text, textSize, textFont, alignment);
        }

        if (newText)
            addTextSticker(text);
        else updateTextContent(text);
    }

    /**
     * Wires adapters, listeners and seek bars, then waits for the first layout to learn the canvas
     * size. Panels are made visible while being configured and all slid down at the end.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {

        updateToolbar();
        toolbarTitle.setTypeface(appTypeface);
        backButton.setOnClickListener(this::handleToolbarClick);
        photoButton.setOnClickListener(this::handleToolbarClick);
        duplicateButton.setOnClickListener(this::handleToolbarClick);
        layerButton.setOnClickListener(this::handleToolbarClick);
        exportButton.setOnClickListener(this::handleToolbarClick);

        stickerView.setOnStickerOperationListener(new StickerEventListener());

        toolTabAdapter = new ToolTabAdapter(getApplicationContext(), true, this.appTypeface);
        toolTabAdapter.setListener(this);
        toolTabList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false));
        toolTabList.setAdapter(toolTabAdapter);
        toolTabList.setItemAnimator(null);

        tabItemAdapter = new TabItemAdapter(getApplicationContext());
        tabItemAdapter.setListener(this);
        SnappyLinearLayoutManager tabLayoutManager = new SnappyLinearLayoutManager(getApplicationContext(),
                RecyclerView.HORIZONTAL, false);
        tabLayoutManager.setSnapMode(SnapGravity.CENTER);
        tabLayoutManager.setScrollInterpolator(new DecelerateInterpolator());
        tabItemList.setLayoutManager(tabLayoutManager);

        closeActiveTool();

        templateAdapter = new TemplateItemAdapter(getApplicationContext(), templateList, appInstance.getDisplayImageOptions());
        templateAdapter.setListener(this);
        // With more than one stored template the editor opens on the template tab, index 4.
        if (templateList.size() > 1) {
            activeTab = AppUtils.EditEvent.TAB_TEMPLATE;

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabItemList.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;

            tabItemList.setAdapter(templateAdapter);

            toolTabAdapter.setSelectedPosition(4);

        }

        propertyTitleText.setTypeface(appTypeface);
        propertyCloseLayout.setOnClickListener(this::onPanelCloseClick);


        // Starting bar settings; onToolSelected sets them again for each tool.
        primarySeekBar.setVisibility(View.VISIBLE);
        primarySeekBar.setOneWay(true);

        primarySeekBar.setMaxValue(100F);
        primarySeekBar.setValue(0F);


        seekBar2Layout.setVisibility(View.VISIBLE);

        strokeWidthSeekBar.setOneWay(true);

        strokeWidthSeekBar.setMaxValue(100F);
        strokeWidthSeekBar.setValue(0F);

        strokeAlphaSeekBar.setOneWay(true);

        strokeAlphaSeekBar.setMaxValue(100F);
        strokeAlphaSeekBar.setValue(0F);


        primarySeekBar.setOnSeekValue(new OpacityRotateListener());
        strokeWidthSeekBar.setOnSeekValue(new StrokeWidthListener());
        strokeAlphaSeekBar.setOnSeekValue(new StrokeAlphaListener());

        findViewById(R.id.image_view_text_center).setActivated(true);

        findViewById(R.id.image_view_text_left).setOnClickListener(this::onTextAlignmentClick);
        findViewById(R.id.image_view_text_center).setOnClickListener(this::onTextAlignmentClick);
        findViewById(R.id.image_view_text_right).setOnClickListener(this::onTextAlignmentClick);

        lineSpacingSeekBar.setOneWay(true);
        lineSpacingSeekBar.setMaxValue(100F);
        lineSpacingSeekBar.setValue(30F);

        lineSpacingSeekBar.setOnSeekValue(new LineSpacingListener());

        // Letter spacing is the only two-way bar and rests at 100, the middle of its 0..200 range.
        letterSpacingSeekBar.setOneWay(false);

        letterSpacingSeekBar.setMaxValue(200F);
        letterSpacingSeekBar.setValue(100F);

        letterSpacingSeekBar.setOnSeekValue(new LetterSpacingListener());

        findViewById(R.id.image_view_move_center).setOnClickListener(this::PositionChangeClick);
        // The arrows repeat while held, using the values 400 and 100 given to RepeatTouchListener;
        // the centre button acts once per click.
        findViewById(R.id.image_view_move_left).setOnTouchListener(
                new RepeatTouchListener(400, 100, this::PositionChangeClick));
        findViewById(R.id.image_view_move_right).setOnTouchListener(
                new RepeatTouchListener(400, 100, this::PositionChangeClick));
        findViewById(R.id.image_view_move_up).setOnTouchListener(
                new RepeatTouchListener(400, 100, this::PositionChangeClick));
        findViewById(R.id.image_view_move_down).setOnTouchListener(
                new RepeatTouchListener(400, 100, this::PositionChangeClick));


        fontAdapter = new FontAdapter(getApplicationContext());
        fontAdapter.setOnFontSelectedListener(this);


        // Color cells start at 90 dp; onToolSelected resizes them for the color and stroke tools.
        colorAdapter = new ColorAdapter(getApplicationContext(), AppUtils.dpToPx(getApplicationContext(), 90));
        colorAdapter.setOnColorSelectedListener(this);

        stickerCategoryLayout.setVisibility(View.VISIBLE);

        stickerCategoryList.setHasFixedSize(true);
        stickerCategoryList.setLayoutManager(new GridLayoutManager(getApplicationContext(), AppUtils.getGridSpanCount(getApplicationContext())));
        stickerCategoryList.addItemDecoration(new GridSpacingItemDecoration(AppUtils.getGridSpanCount(getApplicationContext()), AppUtils.dpToPx(getApplicationContext(), 16), true));
        stickerCategoryList.setItemViewCacheSize(0);
        stickerCategoryAdapter = new StickerCategoryAdapter(getApplicationContext(), appInstance.getDisplayImageOptions());
        stickerCategoryAdapter.setOnCategoryClickListener(this);
        stickerCategoryList.setAdapter(stickerCategoryAdapter);


        stickerLayout.setVisibility(View.VISIBLE);

        // The sticker grid uses one more column than the category grid.
        stickerList.setLayoutManager(new GridLayoutManager(getApplicationContext(), AppUtils.getGridSpanCount(getApplicationContext()) + 1));
        stickerList.addItemDecoration(new GridSpacingItemDecoration(AppUtils.getGridSpanCount(getApplicationContext()) + 1, AppUtils.dpToPx(getApplicationContext(), 16), true));
        stickerList.setHasFixedSize(true);
        stickerList.setItemViewCacheSize(0);
        stickerAdapter = new StickerAdapter(this);
        stickerAdapter.setOnStickerClickListener(this);
        stickerList.setAdapter(stickerAdapter);

        downloadButton.setTypeface(appTypeface);
        progressStatusText.setTypeface(appTypeface);
        downloadProgressLayout.setVisibility(View.GONE);
        downloadButton.setOnClickListener(this::onStoreButtonClick);
        purchaseButton.setTypeface(appTypeface);
        String title, content;
        title = getString(R.string.unlock_everything);
        content = getString(R.string.unlock_stickers_removed_ads_forever);
        SpannableString spannableString = new SpannableString(title + "\n" + content);
        // The size span covers the newline and the description; with a 6-character title and
        // 20-character content it spans 6 to 27, so only the title keeps full size.
        spannableString.setSpan(new RelativeSizeSpan(0.5f), title.length(), title.length() + content.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        purchaseButton.setText(spannableString);
        purchaseButton.setOnClickListener(this::onStoreButtonClick);

        if (downloadProgressBar.getIndeterminateDrawable() != null)
            downloadProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent),
                    PorterDuff.Mode.SRC_IN);

        if (downloadProgressBar.getProgressDrawable() != null)
            downloadProgressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent),
                    PorterDuff.Mode.SRC_IN);


        signatureLayout.setVisibility(View.VISIBLE);
        signatureListLayout.setVisibility(View.VISIBLE);

        signatureList.setLayoutManager(new GridLayoutManager(getApplicationContext(), AppUtils.getGridSpanCount(getApplicationContext())));
        signatureList.addItemDecoration(new GridSpacingItemDecoration(AppUtils.getGridSpanCount(getApplicationContext()), AppUtils.dpToPx(getApplicationContext(), 16), true));
        signatureList.setItemViewCacheSize(0);
        signatureAdapter = new SignatureAdapter(this, appInstance.getDisplayImageOptions());
        signatureAdapter.setSignatureListener(this);
        signatureList.setAdapter(signatureAdapter);


        noSignatureText.setTypeface(appTypeface);
        signatureDescText.setTypeface(appTypeface);

        noSignatureText.setVisibility(signatureAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        addSignatureButton.setTypeface(appTypeface);
        addSignatureButton.setOnClickListener(this::showSignatureAddPanel);

        signatureAddLayout.setVisibility(View.VISIBLE);

        strokeSignatureButton.setOnClickListener(this::onSignatureToolClick);
        undoSignatureButton.setOnClickListener(this::onSignatureToolClick);
        redoSignatureButton.setOnClickListener(this::onSignatureToolClick);
        colorSignatureButton.setOnClickListener(this::onSignatureToolClick);


        previewLayout.setVisibility(View.VISIBLE);

        Spannable spannable = new SpannableString("Tap #WatermarkCreator to use this hash tag in your message.");
        // Characters 4 to 21 are "#WatermarkCreator", the 17 characters after "Tap ".
        spannable.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.activeColor)),
                4, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(new AbsoluteSizeSpan(16, true), 4, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        previewHashText.setText(spannable);

        previewHashText.setTypeface(appTypeface);
        previewHashText.setOnClickListener(this::copyHashtag);
        downloadImageButton.setOnClickListener(this::onDownloadButtonClick);
        downloadFacebookButton.setOnClickListener(this::onDownloadButtonClick);
        downloadInstagramButton.setOnClickListener(this::onDownloadButtonClick);
        downloadMoreButton.setOnClickListener(this::onDownloadButtonClick);


        // The layer adapter lists stickerView.getStickers(); the lambda passes a row's holder to
        // startLayerDrag when its handle is touched.
        layerAdapter = new LayerAdapter(getApplicationContext(), stickerView.getStickers(), appInstance.getDisplayImageOptions(), d -> startLayerDrag(d));
        layerAdapter.setListener(this);
        LinearLayoutManager listManager = new LinearLayoutManager(getApplicationContext());

        layersList.setLayoutManager(listManager);
        layersList.setHasFixedSize(true);
        layersList.setAdapter(layerAdapter);
        LayerTouchCallback touchCallback = new LayerTouchCallback(layerAdapter);
        touchCallback.setLongPressDragEnabled(false);
        layerTouchHelper = new ItemTouchHelper(touchCallback);
        layerTouchHelper.attachToRecyclerView(layersList);


        wrapperLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // the canvas size is only known once the wrapper has been laid out
                wrapperLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                canvasWidth = wrapperLayout.getWidth();
                canvasHeight = wrapperLayout.getHeight();

                // true lets the first load also restore a stored or server template's layers.
                loadBackgroundImage(imagePath, canvasWidth, canvasHeight, true);
            }
        });

        slideDownView(propertyLayout);
        slideDownView(stickerCategoryLayout);
        slideDownView(stickerLayout);
        slideDownView(signatureLayout);
        slideDownView(signatureAddLayout);
        slideDownView(previewLayout);
        slideDownView(layersList);

    }

    /**
     * Starts a drag for a layer row; a null helper is skipped.
     */
    private void startLayerDrag(RecyclerView.ViewHolder holder) {
        ItemTouchHelper touchHelper = layerTouchHelper;
        if (touchHelper != null) {
            touchHelper.startDrag(holder);
        }
    }

    /**
     * Download fetches <download URL><key>.zip into the sticker directory and shows progress;
     * purchase opens the purchase screen with request code 1013.
     */
    private void onStoreButtonClick(View view) {

        switch (view.getId()) {
            case R.id.button_download_sticker:
                String downloadUrl = getResources().getString(R.string.download_sticker_url) + stickerCategoryKey + ".zip";
                String zipFilePath = new File(AppUtils.getStickerDir(getApplicationContext()),
                        stickerCategoryKey + ".zip").getAbsolutePath();
                this.downloadProgressBar.setProgress(0);
                this.downloadButton.setVisibility(View.GONE);
                this.downloadProgressLayout.setVisibility(View.VISIBLE);
                this.downloadStatus = "Running";
                downloadRequest = createDownloadTask(downloadUrl, zipFilePath).start();
                break;
            case R.id.button_sticker_purchase:
                Intent purchaseIntent = new Intent(this, PurchaseActivity.class);
                startActivityForResult(purchaseIntent, 1013);
                break;
            default:
                break;
        }
    }

    /**
     * Looks up all views; must run after setContentView and after readIntentExtras, because it
     * applies appTypeface to several labels.
     */
    private void bindViews() {
        backButton = (AppCompatImageView) findViewById(R.id.actionBack);
        photoButton = (AppCompatImageView) findViewById(R.id.actionPhoto);
        duplicateButton = (AppCompatImageView) findViewById(R.id.actionDuplicate);
        layerButton = (AppCompatImageView) findViewById(R.id.actionLayer);
        exportButton = (AppCompatImageView) findViewById(R.id.actionExport);
        toolbarTitle = (AppCompatTextView) findViewById(R.id.toolbarTitle);

        wrapperLayout = (ConstraintLayout) findViewById(R.id.layoutWrapper);
        stickerView = (StickerView) findViewById(R.id.sticker_view);
        mainImageView = (AppCompatImageView) findViewById(R.id.image_view_main);
        toolTabList = (RecyclerView) findViewById(R.id.recycler_view_tab);
        tabItemList = (RecyclerView) findViewById(R.id.recycler_view_tab_item);
        propertyLayout = (ConstraintLayout) findViewById(R.id.layout_property);
        propertyCloseLayout = (LinearLayout) findViewById(R.id.layout_property_close);
        propertyTitleText = (AppCompatTextView) findViewById(R.id.text_view_property_title);
        propertyList = (RecyclerView) findViewById(R.id.recycler_view_property_list);


        seekBarLayout = (LinearLayout) findViewById(R.id.layout_seekBar);
        primarySeekBar = (VerticalSeekBar) findViewById(R.id.seek_bar_1);
        strokeWidthSeekBar = (VerticalSeekBar) findViewById(R.id.seek_bar_2);
        strokeAlphaSeekBar = (VerticalSeekBar) findViewById(R.id.seek_bar_3);

        seekBar2Layout = (LinearLayout) findViewById(R.id.layout_seek_bar_2);
        seekBar3Layout = (LinearLayout) findViewById(R.id.layout_seek_bar_3);
        alignmentLayout = (ConstraintLayout) findViewById(R.id.layout_alignment);
        lineSpacingSeekBar = (VerticalSeekBar) findViewById(R.id.seek_bar_5);

        letterSpacingSeekBar = (VerticalSeekBar) findViewById(R.id.seek_bar_6);

        ((AppCompatTextView) findViewById(R.id.textViewAlignment)).setTypeface(appTypeface);
        ((AppCompatTextView) findViewById(R.id.textViewLineSpacing)).setTypeface(appTypeface);
        TextView letterSpacingText = (AppCompatTextView) findViewById(R.id.textViewLetterSpacing);
        letterSpacingText.setTypeface(appTypeface);

        // The letter-spacing bar and its label are hidden before Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            letterSpacingSeekBar.setVisibility(View.GONE);
            letterSpacingText.setVisibility(View.GONE);
        }

        positionLayout = (ConstraintLayout) findViewById(R.id.layout_position);
        stickerCategoryLayout = (ConstraintLayout) findViewById(R.id.layout_sticker_category);
        stickerCategoryList = (RecyclerView) findViewById(R.id.recycler_view_sticker_category_list);
        stickerLayout = (ConstraintLayout) findViewById(R.id.layout_sticker);
        stickerList = (RecyclerView) findViewById(R.id.recycler_view_sticker_list);
        downloadLayout = (RelativeLayout) findViewById(R.id.layout_download_sticker);
        downloadButton = (MaterialButton) findViewById(R.id.button_download_sticker);
        downloadProgressLayout = (LinearLayout) findViewById(R.id.layout_download_progress);
        downloadProgressBar = (ContentLoadingProgressBar) findViewById(R.id.progressBar_1);
        progressStatusText = (AppCompatTextView) findViewById(R.id.progress_status);
        purchaseButton = (MaterialButton) findViewById(R.id.button_sticker_purchase);
        signatureLayout = (ConstraintLayout) findViewById(R.id.layout_signature);
        signatureListLayout = (RelativeLayout) findViewById(R.id.layout_signature_list);
        signatureList = (RecyclerView) findViewById(R.id.recycler_view_signature_list);
        noSignatureText = (AppCompatTextView) findViewById(R.id.text_view_no_signature);
        signatureDescText = (AppCompatTextView) findViewById(R.id.text_view_signature_desc);
        addSignatureButton = (MaterialButton) findViewById(R.id.button_add_new_signature);
        signatureAddLayout = (RelativeLayout) findViewById(R.id.layout_signature_add);
        signatureDrawingView = (DrawingSignView) findViewById(R.id.signature_drawing_view);
        strokeSignatureButton = (AppCompatImageView) findViewById(R.id.image_view_signature_stroke);
        undoSignatureButton = (AppCompatImageView) findViewById(R.id.image_view_signature_undo);
        redoSignatureButton = (AppCompatImageView) findViewById(R.id.image_view_signature_redo);
        colorSignatureButton = (AppCompatImageView) findViewById(R.id.image_view_signature_color);
        layersList = (RecyclerView) findViewById(R.id.recycler_view_layers);
        previewLayout = (ConstraintLayout) findViewById(R.id.layout_preview);
        previewHashText = (AppCompatTextView) findViewById(R.id.text_view_preview_hash);
        downloadImageButton = (AppCompatImageView) findViewById(R.id.image_view_download_image);
        downloadFacebookButton = (AppCompatImageView) findViewById(R.id.image_view_download_facebook);
        downloadInstagramButton = (AppCompatImageView) findViewById(R.id.image_view_download_instagram);
        downloadMoreButton = (AppCompatImageView) findViewById(R.id.image_view_download_more);
        loadingLayout = (ConstraintLayout) findViewById(R.id.loading_view);
        ((AppCompatTextView) findViewById(R.id.textViewProgress)).setTypeface(appTypeface);

        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Puts the rotation bar at the selected layer's angle, shifted by 180 as in
     * loadPropertyValues.
     */
    private void updateRotationBar() {
        if (stickerView.getCurrentSticker() != null) {
            int rotate = 0;
            rotate = (int) stickerView.getCurrentSticker().getCurrentAngle();
            rotate = 180 + rotate;
            primarySeekBar.setValue(AppUtils.mapToSeekValue(rotate, 0F, 360F, 100F));
        }
    }

    /**
     * Drives the primary bar for opacity or rotation, whichever editMode names; the layer is
     * captured when a drag starts and released when it stops, so a selection change mid-drag does
     * not redirect it.
     */
    private class OpacityRotateListener implements VerticalSeekBar.OnSeekValueListener {

        private Sticker activeSticker;

        @Override
        public void onSeekStart(float value, float moveDiff) {
            if (stickerView.getStickerCount() > 0 && stickerView.getCurrentSticker() != null)
                activeSticker = stickerView.getCurrentSticker();
            if (activeSticker != null && editMode == AppUtils.EditMode.ROTATE) {
                // Rotation is applied relative to the angle stored here at drag start.
                stickerView.setOldRotation(activeSticker.getCurrentAngle());
                stickerView.invalidate();
            }
        }

        @Override
        public void onSeekStop(float value, float lastMoveDiff) {
            activeSticker = null;
        }

        @Override
        public void onSeekChange(float change, float moveDiff) {
            if (editMode == AppUtils.EditMode.OPACITY) {
                if (activeSticker == null)
                    return;
                // The bar value is mapped onto alpha 0..255.
                activeSticker.setAlpha((int) AppUtils.mapFromSeekValue(change, 0F, 255F, 100F));
            } else {
                if (editMode != AppUtils.EditMode.ROTATE || activeSticker == null)
                    return;
                // Values strictly between -5 and 5 are treated as 0, so 3.7 gives 0 while 7.2
                // gives 7.
                int rotation = change > -5 && change < 5 ? 0 : (int) change;
                stickerView.setStickerRotation(AppUtils.mapFromSeekValue(rotation, 0F, 360F, 100F));
            }
            stickerView.invalidate();
        }

    }


    /**
     * Stroke width bar, active only in STROKE mode on a text layer; the value is divided by 10
     * before mapping, mirroring the factor of 10 used when the bar is loaded, so 20 gives 2.
     */
    private class StrokeWidthListener implements VerticalSeekBar.OnSeekValueListener {

        private Sticker activeSticker;

        @Override
        public void onSeekStart(float value, float moveDiff) {
            if (stickerView.getStickerCount() > 0 && stickerView.getCurrentSticker() != null)
                activeSticker = stickerView.getCurrentSticker();
        }

        @Override
        public void onSeekStop(float value, float lastMoveDiff) {
            activeSticker = null;
        }

        @Override
        public void onSeekChange(float change, float moveDiff) {
            if (editMode == AppUtils.EditMode.STROKE) {
                if (activeSticker != null && activeSticker instanceof TextSticker) {
                    ((TextSticker) activeSticker).setStrokeWidth(AppUtils.mapFromSeekValue(change / 10, 0F,
                            100F, 100F));
                    stickerView.invalidate();
                }

            }
        }

    }

    /**
     * Stroke alpha bar: maps the bar onto 0..255 for the captured text layer in STROKE mode.
     */
    private class StrokeAlphaListener implements VerticalSeekBar.OnSeekValueListener {

        private Sticker activeSticker;

        @Override
        public void onSeekStart(float value, float moveDiff) {
            if (stickerView.getStickerCount() > 0 && stickerView.getCurrentSticker() != null)
                activeSticker = stickerView.getCurrentSticker();
        }

        @Override
        public void onSeekStop(float value, float lastMoveDiff) {
            activeSticker = null;
        }

        @Override
        public void onSeekChange(float change, float moveDiff) {
            if (editMode == AppUtils.EditMode.STROKE) {
                if (activeSticker != null && activeSticker instanceof TextSticker) {
                    ((TextSticker) activeSticker).setStrokeAlpha((int) AppUtils.mapFromSeekValue(change, 0F,
                            255F, 100F));
                    stickerView.invalidate();
                }

            }
        }

    }

    /**
     * Line spacing bar: hides handles and border while dragging, sets the spacing on each change,
     * and rebuilds the selected layer's layout once when the drag stops.
     */
    private class LineSpacingListener implements VerticalSeekBar.OnSeekValueListener {

        private TextSticker activeSticker;

        @Override
        public void onSeekStart(float value, float moveDiff) {
            stickerView.setShowIconsAndBorder(false, false);
            if (stickerView.getStickerCount() > 0 && stickerView.getCurrentSticker() != null
                    && stickerView.getCurrentSticker() instanceof TextSticker)
                activeSticker = (TextSticker) stickerView.getCurrentSticker();
        }

        @Override
        public void onSeekStop(float value, float lastMoveDiff) {
            activeSticker = null;
            stickerView.setShowIconsAndBorder(true, true);

            if (stickerView.getCurrentSticker() instanceof TextSticker) {

                TextSticker currentSticker = (TextSticker) stickerView.getCurrentSticker();
                currentSticker.setLayout(com.xiaopo.flying.sticker.TextLayouts.rebuild(currentSticker));
                stickerView.invalidate();

            }
        }

        @Override
        public void onSeekChange(float change, float moveDiff) {
            if (activeSticker != null) {
                activeSticker.setLineSpacing(AppUtils.mapFromSeekValue(change, minSeekValue, maxSeekValue, 100F));
                stickerView.invalidate();
            }
        }

    }

    /**
     * Letter spacing bar: rebuilds the layout on every change, since spacing is part of the
     * layout, and snaps values within 0.01 of zero to 0, so 0.006 becomes 0.
     */
    private class LetterSpacingListener implements VerticalSeekBar.OnSeekValueListener {

        private TextSticker activeSticker;

        @Override
        public void onSeekStart(float value, float moveDiff) {
            stickerView.setShowIconsAndBorder(false, false);
            if (stickerView.getStickerCount() > 0 && stickerView.getCurrentSticker() != null
                    && stickerView.getCurrentSticker() instanceof TextSticker)
                activeSticker = (TextSticker) stickerView.getCurrentSticker();
        }

        @Override
        public void onSeekStop(float value, float lastMoveDiff) {
            stickerView.setShowIconsAndBorder(true, true);

            stickerView.invalidate();
            activeSticker = null;
        }

        @Override
        public void onSeekChange(float change, float moveDiff) {
            if (activeSticker != null) {

                float letterSpacing = AppUtils.mapFromSeekValue(change, minSpacing, maxSpacing, 200);
                if (letterSpacing > -0.01 && letterSpacing < 0.01)
                    letterSpacing = 0F;
                String alignment;

                switch (activeSticker.getAlignment()) {
                    case ALIGN_NORMAL:
                        alignment = "LEFT";
                        break;
                    case ALIGN_OPPOSITE:
                        alignment = "RIGHT";
                        break;
                    default:
                        alignment = "CENTER";
                        break;
                }

                activeSticker.setLayout(com.xiaopo.flying.sticker.TextLayouts.create(activeSticker.getText(), 30F,
                        FontCache.get(getApplicationContext(), activeSticker.getFont()), alignment,
                        activeSticker.getLineSpacing(),
                        letterSpacing));
                activeSticker.setLetterSpacing(letterSpacing);
                stickerView.invalidate();
            }
        }

    }

    /**
     * Reacts to canvas events: toggles the duplicate and photo buttons, syncs the tool tab with
     * the touched layer, opens the text dialog on double tap and fits new text layers.
     */
    private class StickerEventListener implements StickerView.OnStickerOperationListener {

        private void fitTextSticker(Sticker sticker) {
            if (sticker instanceof TextSticker) {
                double viewWidth = stickerView.getWidth();
                // Scale that fits the text within 90% of the view width and the full height; a 300
                // x 100 layer in a 1000 x 800 view gets min(3, 8) = 3.
                float scale = Math.min((float) (viewWidth * 0.9) / sticker.getWidth(), (float) stickerView.getHeight() / sticker.getHeight());
                stickerView.setScale(scale);
            }
        }

        private void selectSticker(Sticker sticker) {
            syncToolTab(sticker);
        }

        @Override
        public void onStickerDeleted(Sticker sticker) {
            // Clears selection and closes any open panel after a layer is deleted.
            stickerView.setCurrentSticker(null);
            closeActiveTool();
            setActionButtonsVisible(false);
            Runtime.getRuntime().gc();
        }

        @Override
        public void onEmptySpaceTouched() {
            if (stickerView.getCurrentSticker() == null) {
                setActionButtonsVisible(false);
            }
        }

        @Override
        public void onStickerClicked(Sticker sticker) {
            syncToolTab(sticker);
        }

        @Override
        public void onTouchFinished() {
            if (stickerView.getCurrentSticker() != null) {
                setActionButtonsVisible(true);
            }
        }

        @Override
        public void onStickerDoubleTapped(Sticker sticker) {
            if (sticker instanceof TextSticker) {
                TextSticker textSticker = (TextSticker) sticker;
                showTextEditDialog(textSticker.getText(), textSticker.getFont(), false);
            }
        }

        @Override
        public void f(Sticker sticker) {
        }

        @Override
        public void onStickerMoved(Sticker sticker) {
            setActionButtonsVisible(true);
            // While rotating, the bar follows gesture rotation using the same shift of 180.
            if (editMode == AppUtils.EditMode.ROTATE && stickerView.getCurrentSticker() != null) {
                float rotate = sticker.getCurrentAngle() + 180.0F;
                primarySeekBar.setValue(AppUtils.mapToSeekValue(rotate, 0F, 360F, 100F));
            }
        }

        @Override
        public void onStickerTouchedDown(Sticker sticker) {
            setActionButtonsVisible(true);
            // Posting defers the tab sync until the current touch dispatch has returned.
            new Handler(Looper.getMainLooper()).post(() -> selectSticker(sticker));
        }

        @Override
        public void onStickerAdded(Sticker sticker) {
            setActionButtonsVisible(true);
            // Posted so the new layer's size is known when it is fitted.
            stickerView.post(() -> fitTextSticker(sticker));
        }
    }

    /**
     * EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Writes the bitmap as JPEG into Pictures/<app name>/<app name>_<millis>.jpg under public
     * storage; returns null for a null or recycled bitmap, and callers test exists() on the
     * result.
     */
    private File saveBitmapJpg(Bitmap bitmap) {
        File destFile = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getApplicationContext().getString(R.string.app_name));
            if (!file.exists()) file.mkdirs();
            String filename = getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".jpg";
            destFile = new File(file, filename);
            AppUtils.saveJpg(destFile, bitmap);
        }
        return destFile;
    }

    /**
     * Opens the full-screen text editor, prefilled and in the given font, with the keyboard shown;
     * saving goes to onTextSaveClick, where newText decides between adding and replacing.
     */
    private void showTextEditDialog(String textContent, String fontFamily, boolean newText) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_text_edit);
        Window dialogWindow = dialog.getWindow();
        if (null != dialogWindow) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.copyFrom(dialogWindow.getAttributes());
            lp.gravity = Gravity.TOP;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.windowAnimations = R.style.customDialogAnimation;
            dialogWindow.setAttributes(lp);
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        SwitchCompat txtMode = (SwitchCompat) dialog.findViewById(R.id.switch_auto_line_break);
        txtMode.setTypeface(this.appTypeface);
        txtMode.setOnCheckedChangeListener((buttonView, isChecked) -> txtMode.setText(isChecked ? "Auto Line breaks: ON" : "Auto Line breaks: OFF"));
        AppCompatEditText txtWrite = (AppCompatEditText) dialog.findViewById(R.id.edit_text_view_write);
        txtWrite.setText(textContent);
        txtWrite.setTypeface(FontCache.get(getApplicationContext(), fontFamily));
        txtWrite.setFocusable(true);
        txtWrite.requestFocus();
        dialog.findViewById(R.id.image_view_close).setOnClickListener(view -> dialog.dismiss());
        dialog.findViewById(R.id.image_view_save).setOnClickListener(v -> onTextSaveClick(txtWrite, txtMode, newText, dialog, v));
        dialog.findViewById(R.id.image_view_clear).setOnClickListener(view -> txtWrite.setText(""));
        dialog.show();
    }

    /**
     * Opens a single-image picker once storage permission is held; without it the request (code
     * 4099) resumes here through onPermissionsGranted. Both pickers answer with request code 4098.
     */
    private void pickImageWithPermission() {
        if (!hasStoragePermission()) {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_permission),
                    4099, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ImagePickerLauncher config = new ImagePickerLauncher(this);
                config.setMediaType(0);
                config.setThemeColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                config.setSelectionMode(0);
                config.setMaxCount(1);
                config.setRequestCode(4098);
                config.start();
            } else {
                GalleryPicker.Config mDialogConfiguration = new GalleryPicker.Config();
                mDialogConfiguration.setMimeTypes("image/jpeg", "image/png");
                mDialogConfiguration.setFontPath("assets://app_font/AppFont.otf");
                mDialogConfiguration.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
                mDialogConfiguration.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                mDialogConfiguration.setToolbarTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                mDialogConfiguration.setHighlightColor(Color.parseColor("#00a78f"));
                mDialogConfiguration.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                mDialogConfiguration.setAccentColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                GalleryPicker builder = GalleryPicker.with(this);
                builder.setRequestCode(4098);
                builder.setConfig(mDialogConfiguration);
                builder.start();
            }
        }
    }

    private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void onCropBackgroundClick(BottomSheetDialog bottomSheetDialog, View view) {

        bottomSheetDialog.dismiss();
        isCropMode = true;

        Uri crop = originalImageUri;
        if (!originalImageUri.toString().contains("file:///")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                crop = Uri.fromFile(new File(originalImageUri.toString()));
            } else
                crop = Uri.parse(originalImageUri.toString());
        }

        startCrop(crop);
    }

    /**
     * Picks a new image as background; isCropMode makes its crop result replace the background
     * instead of adding a photo layer.
     */
    private void onChangeBackgroundClick(BottomSheetDialog bottomSheetDialog, View view) {
        bottomSheetDialog.dismiss();
        isCropMode = true;
        pickImageWithPermission();
    }

    /**
     * Starts uCrop writing a timestamped PNG into the export directory. A photo layer (not crop
     * mode) is capped to a square of the screen width with free-form cropping; a background gets
     * the ratio presets starting at cropRatioPosition, and its source URI is remembered.
     */
    private void startCrop(Uri originalUri) {

        String destinationFileName = getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".png";

        UCrop uCrop = UCrop.of(originalUri, Uri.fromFile(new File(AppUtils.getExportDir(getApplicationContext()) + destinationFileName)));
        if (!isCropMode) {
            int width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
            if (width > 0)
                uCrop = uCrop.withMaxResultSize(width, width);
        } else {
            cropSourceUri = originalUri;
        }

        UCrop.setTitleFont(this.appTypeface);
        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        options.setToolbarWidgetColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));

        options.setLogoColor(ContextCompat.getColor(getApplicationContext(), R.color.text_color));
        options.setActiveWidgetColor(ContextCompat.getColor(getApplicationContext(), R.color.activeColor));
        options.setActiveControlsWidgetColor(ContextCompat.getColor(getApplicationContext(), R.color.activeColor));
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setCompressionQuality(100);

        if (isCropMode) {
            // Index 0 is the original ratio (0 x 0); cropRatioPosition indexes this list and is
            // updated from each crop result.
            options.setAspectRatioOptions(cropRatioPosition,
                    new AspectRatio(getString(R.string.ucrop_label_original).toUpperCase(), 0F, 0F),
                    new AspectRatio(null, 1F, 1F),
                    new AspectRatio(null, 4F, 3F),
                    new AspectRatio(null, 3F, 4F),
                    new AspectRatio(null, 5F, 4F),
                    new AspectRatio(null, 4F, 5F),
                    new AspectRatio(null, 3F, 2F),
                    new AspectRatio(null, 2F, 3F),
                    new AspectRatio(null, 16F, 9F),
                    new AspectRatio(null, 9F, 16F),
                    new AspectRatio(null, 19F, 9F),
                    new AspectRatio(null, 9F, 19F)

            );
            options.setHideBottomControls(false);
            options.setFreeStyleCropEnabled(false);
        } else {
            options.setHideBottomControls(true);
            options.setFreeStyleCropEnabled(true);
        }

        uCrop.withOptions(options);

        uCrop.start(this);

    }

    /**
     * Bottom sheet offering to change or crop the background, or cancel.
     */
    private void pickImageFromGallery() {

        View bottomSheetView = getLayoutInflater().inflate(R.layout.dialog_open_gallery, null);
        MaterialButton btnChangeBack = (MaterialButton) bottomSheetView.findViewById(R.id.textViewChangeBackground);
        MaterialButton btnCrop = (MaterialButton) bottomSheetView.findViewById(R.id.textViewCropBackground);
        MaterialButton btnCancel = (MaterialButton) bottomSheetView.findViewById(R.id.textViewCancel);

        btnChangeBack.setTypeface(this.appTypeface);
        btnCrop.setTypeface(this.appTypeface);
        btnCancel.setTypeface(this.appTypeface);
        BottomSheetDialog bottomSheetDialog;
        bottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheet);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = bottomSheetDialog.getWindow();
            if (window != null) {
                window.setNavigationBarColor(Color.WHITE);
            }
        }

        bottomSheetDialog.setContentView(bottomSheetView);
        bottomSheetDialog.show();

        btnChangeBack.setOnClickListener(view -> onChangeBackgroundClick(bottomSheetDialog, view));
        btnCrop.setOnClickListener(view -> onCropBackgroundClick(bottomSheetDialog, view));
        btnCancel.setOnClickListener(view -> bottomSheetDialog.dismiss());

    }


    /**
     * Signature pen width dialog seeded with the last chosen width.
     */
    private void showStrokeDialog() {
        StrokeSelectorDialog dialog = StrokeSelectorDialog.newInstance(strokeWidthValue, 50);
        dialog.setOnStrokeChangeListener(stroke -> setStrokeWidth(stroke));
        dialog.show(getSupportFragmentManager(), "StrokeSelectorDialog");
    }

    /**
     * Offers display-size or full-size saving; each choice asks for storage permission first when
     * needed.
     */
    private void showSaveDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_bs_save, null);
        MaterialButton normalSizeButton = (MaterialButton) view.findViewById(R.id.button_standard_image);
        MaterialButton originalSizeButton = (MaterialButton) view.findViewById(R.id.button_original_image);

        normalSizeButton.setTypeface(this.appTypeface);
        originalSizeButton.setTypeface(this.appTypeface);
        String title, content;
        title = getString(R.string.save_as_image);
        content = getString(R.string.save_as_image_desc);
        SpannableString spannableString = new SpannableString(title + "\n" + content);

        spannableString.setSpan(new RelativeSizeSpan(0.7f), title.length(), title.length() + content.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        normalSizeButton.setText(spannableString);

        title = getString(R.string.save_as_image_original);
        content = getString(R.string.save_as_image_original_desc);
        spannableString = new SpannableString(title + "\n" + content);

        spannableString.setSpan(new RelativeSizeSpan(0.7f), title.length(), title.length() + content.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        originalSizeButton.setText(spannableString);

        BottomSheetDialog bottomSheetDialog;


        bottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheet);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = bottomSheetDialog.getWindow();
            if (window != null) {
                window.setNavigationBarColor(Color.WHITE);
            }
        }

        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();

        normalSizeButton.setOnClickListener(v -> onSaveStandardClick(bottomSheetDialog, v));
        originalSizeButton.setOnClickListener(v -> onSaveOriginalClick(bottomSheetDialog, v));

    }

    /**
     * Full-size choice: false leads saveImageTask to SaveImageTask when the file is large enough;
     * the permission request uses code 4105.
     */
    private void onSaveOriginalClick(BottomSheetDialog bottomSheetDialog, View view) {
        bottomSheetDialog.dismiss();
        if (hasStoragePermission()) {
            saveImageAsync(false);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_permission),
                    4105, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Display-size choice: true leads to ExportImageTask; the permission request uses code 4104.
     */
    private void onSaveStandardClick(BottomSheetDialog bottomSheetDialog, View view) {
        bottomSheetDialog.dismiss();
        if (hasStoragePermission()) {
            saveImageAsync(true);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_permission),
                    4104, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Loads a picked and cropped image at the display size and adds it as a photo layer whose path
     * is the loader's URI.
     */
    private void addPhotoSticker(Uri computedImage) {

        try {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.loadImage("file://" + computedImage.toString().replace("file:/", ""), new ImageSize((int) imageWidth, (int) imageHeight),
                    appInstance.getDisplayImageOptions(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    super.onLoadingComplete(imageUri, view, bitmap);
                    DrawableSticker drawable = new DrawableSticker(bitmap);
                    drawable.setAlpha(255);
                    drawable.setPath(imageUri);
                    drawable.setType(Sticker.Type.PHOTO);
                    drawable.setColor(-2);
                    stickerView.addSticker(drawable);
                }
            });
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Crop result: the ratio position is kept for the next crop; in crop mode the output becomes
     * the background, reloaded without restoring layers, and the remembered source becomes the
     * original; otherwise it becomes a photo layer.
     */
    private void handleCropResult(Intent result) {
        if (result != null) {
            final Uri resultUri = UCrop.getOutput(result);
            cropRatioPosition = UCrop.getOutputAspectRatioPosition(result);
            if (resultUri != null) {
                if (isCropMode) {
                    originalImageUri = cropSourceUri;
                    imagePath = resultUri.toString().replace("file:///", "/");
                    loadBackgroundImage(imagePath, canvasWidth, canvasHeight, false);
                    isCropMode = false;
                } else {
                    loadPickedImage(resultUri);
                }
            } else {
                Toast.makeText(this, R.string.toast_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adds the layer on the UI thread.
     */
    private void loadPickedImage(Uri uri) {

        runOnUiThread(() -> addPhotoSticker(uri));

    }

    /**
     * Shows the uCrop error and leaves crop mode, so the next result is treated as a photo layer.
     */
    private void handleCropError(Intent result) {
        final Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
        }

        isCropMode = false;
    }

    /**
     * Builds the pack download task writing to zipFile; the progress bar is stored as the tag so
     * the callbacks can update it. Completion starts extraction and turns the bar full and then
     * indeterminate; an error brings the download button back.
     */
    private BaseDownloadTask createDownloadTask(String url, String zipFile) {
        BaseDownloadTask task = FileDownloader.getImpl().create(url);
        task.setPath(zipFile, false);
        task.setCallbackProgressTimes(300);
        task.setMinIntervalUpdateSpeed(400);
        task.setTag(downloadProgressBar);
        task.setListener(new FileDownloadSampleListener() {
            @Override
            protected void completed(BaseDownloadTask task) {
                super.completed(task);


                progressStatusText.setText(getResources().getString(R.string.extracting));
                String destDirPath = AppUtils.getStickerDir(getApplicationContext());

                extractStickerZip(zipFile, destDirPath);

                ((ContentLoadingProgressBar) task.getTag()).setProgress(((ContentLoadingProgressBar) task.getTag()).getMax());

                ((ContentLoadingProgressBar) task.getTag()).setIndeterminate(true);


            }

            @Override
            protected void error(BaseDownloadTask task, Throwable error) {
                super.error(task, error);
                Toast.makeText(getApplicationContext(), "There is problem to mDownload sticker, please retry after some time.",
                        Toast.LENGTH_SHORT).show();
                downloadButton.setVisibility(View.VISIBLE);
                downloadProgressLayout.setVisibility(View.GONE);
                downloadStatus = "";
            }

            @Override
            protected void progress(BaseDownloadTask task, int currentBytes, int totalBytes) {
                super.progress(task, currentBytes, totalBytes);
                ((ContentLoadingProgressBar) task.getTag()).setMax(totalBytes);
                ((ContentLoadingProgressBar) task.getTag()).setProgress(currentBytes);
                downloadStatus = "Running";
                progressStatusText.setText(getResources().getString(R.string.downloading));
            }
        });
        return task;
    }

    /**
     * Stores the width for the next dialog and applies it to the pen.
     */
    private void setStrokeWidth(int width) {
        this.strokeWidthValue = width;
        signatureDrawingView.setPaintStrokeWidth(width);
    }

    /**
     * Aligns the tool tab with the layer's kind and refreshes whatever property panel is open;
     * RECENT layers map to the template tab. The tab switch suppresses auto-add, and the control
     * refresh is posted to the main looper.
     */
    private void syncToolTab(Sticker sticker) {
        if (sticker != null) {
            AppUtils.EditEvent event = AppUtils.EditEvent.NONE;
            switch (sticker instanceof DrawableSticker ? ((DrawableSticker) sticker).getType() : ((TextSticker) sticker).getType()) {
                case PHOTO:
                    event = AppUtils.EditEvent.TAB_PHOTO;
                    break;
                case STICKER:
                    event = AppUtils.EditEvent.TAB_STICKER;
                    break;
                case TEXT:
                    event = AppUtils.EditEvent.TAB_TEXT;
                    break;
                case SIGNATURE:
                    event = AppUtils.EditEvent.TAB_SIGNATURE;
                    break;
                case RECENT:
                    event = AppUtils.EditEvent.TAB_TEMPLATE;
                    break;
                default:
                    break;
            }

            if (this.activeTab != event) {
                autoAddEnabled = false;
                onTabSelected(event);
            }


            switch (editMode) {
                case OPACITY:
                    new Handler(Looper.getMainLooper()).post(() -> updateOpacityControl());
                    break;
                case ROTATE:
                    new Handler(Looper.getMainLooper()).post(() -> updateRotationBar());
                    break;
                case STROKE:
                    new Handler(Looper.getMainLooper()).post(() -> updateStrokeControls());
                    break;
                case FONT:
                    new Handler(Looper.getMainLooper()).post(() -> updateFontControls());
                    break;

                case COLOR:
                    // Photo layers have no color tool, so an open color panel closes.
                    if (event == AppUtils.EditEvent.TAB_PHOTO) {
                        if (activeToolView != null) {
                            closeActiveTool();
                        }
                    } else
                        new Handler(Looper.getMainLooper()).post(() -> updateColorControls(sticker));
                    break;

                case PROPERTY:
                    new Handler(Looper.getMainLooper()).post(() -> updatePropertyControls());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Selects the layer's font in the list, or closes the panel for a non-text layer.
     */
    private void updateFontControls() {
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker instanceof TextSticker) {
            try {
                String mFontName = ((TextSticker) sticker).getFont();
                final int position = fontAdapter.findFontPosition(mFontName);
                fontAdapter.setSelectedPosition(position);
                propertyList.smoothScrollToPosition(position);
            } catch (Exception e) {
                fontAdapter.setSelectedPosition(0);
                propertyList.smoothScrollToPosition(0);
            }
        } else {
            closeActiveTool();
        }
    }

    /**
     * Puts the opacity bar at the selected layer's alpha, mapped from 0..255.
     */
    private void updateOpacityControl() {
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker != null) {
            primarySeekBar.setValue(AppUtils.mapToSeekValue(sticker.getAlpha(), 0F, 255F, 100F));
        }
    }

    /**
     * Shown when a pack's thumbnails cannot be listed; SETTING opens the Wi-Fi settings.
     */
    private void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage("Internet Connection Down. \n\n\nThere is problem to get data from server, please check internet connection");
        builder.setPositiveButton("SETTING", (dialog, which) -> openWifiSettings(dialog, which));
        builder.setNegativeButton("DISMISS", (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.show();
        try {
            AppUtils.applyDialogFont(alert, appTypeface);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openWifiSettings(DialogInterface dialog, int id) {
        try {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides a panel down by its height, hides it at the end and refreshes the toolbar. editMode
     * is cleared at once, so seek input stops before the animation ends; a panel not yet laid out
     * has height 0 and slides no distance.
     */
    private void slideDownView(final View layout) {
        editMode = AppUtils.EditMode.NONE;
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(layout, "translationY", 0, layout.getHeight());
        slideAnimator.setDuration(260);
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                layout.setVisibility(View.GONE);
                updateToolbar();
            }
        });

        slideAnimator.start();
    }

    /**
     * Shows the panel and slides it up from one height below, refreshing the toolbar when done.
     */
    private void slideUpView(View layout) {

        layout.setVisibility(View.VISIBLE);


        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(layout, View.TRANSLATION_Y,
                layout.getHeight(), 0);
        slideAnimator.setDuration(260);
        slideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                updateToolbar();
            }
        });
        slideAnimator.start();

    }



    /**
     * Color tap: in stroke mode it sets a text layer's stroke color, mapping "-1" to white and
     * giving a zero-width stroke width 2 so the color shows; otherwise stickerView colors the
     * selection, after a fully transparent layer is made opaque.
     */
    @Override
    public void onColorSelected(String color, int position) {
        propertyList.smoothScrollToPosition(position);
        Sticker sticker = stickerView.getCurrentSticker();
        if (editMode == AppUtils.EditMode.STROKE) {
            if (sticker instanceof TextSticker) {
                if (color.equals("-1"))
                    color = "#ffffff";
                ((TextSticker) sticker).setStrokeColor(color);
                if (((TextSticker) sticker).getStrokeWidth() == 0) {
                    ((TextSticker) sticker).setStrokeWidth(2F);
                    strokeWidthSeekBar.setValue(AppUtils.mapToSeekValue(((TextSticker) sticker).getStrokeWidth() * 10, 0F, 100F, 100F));
                }
                stickerView.invalidate();
            }
        } else {
            if (sticker != null && sticker.getAlpha() == 0)
                sticker.setAlpha(255);
            stickerView.setColor(color);
        }
    }

    /**
     * Opens the tool chosen in the tab list: hides every property section and resets the panel to
     * fill below the canvas; add tools open their own panel or dialog and return, property tools
     * show their section, load current values and slide the panel in.
     */
    @Override
    public void onToolSelected(AppUtils.EditEvent tool, int position) {
        tabItemList.smoothScrollToPosition(position);
        this.activeTool = tool;

        propertyLayout.setVisibility(View.GONE);
        propertyList.setVisibility(View.GONE);
        seekBarLayout.setVisibility(View.GONE);
        primarySeekBar.setVisibility(View.GONE);
        seekBar2Layout.setVisibility(View.GONE);
        seekBar3Layout.setVisibility(View.GONE);
        alignmentLayout.setVisibility(View.GONE);
        positionLayout.setVisibility(View.GONE);

        // Reset on every call because T_ALIGNMENT shrinks the panel to wrap its content.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) propertyLayout.getLayoutParams();
        params.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
        params.topToBottom = R.id.layoutWrapper;
        propertyLayout.setLayoutParams(params);
        findViewById(R.id.propertyView).setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shadow_background));
        View toolLayout = null;
        if (!(tool == AppUtils.EditEvent.I_ADD ||
                tool == AppUtils.EditEvent.T_ADD ||
                tool == AppUtils.EditEvent.ST_ADD ||
                tool == AppUtils.EditEvent.SG_ADD)) {
            SnappyLinearLayoutManager mCustomLayoutManager = new SnappyLinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL,
                    false);
            mCustomLayoutManager.setSnapMode(SnapGravity.CENTER);
            mCustomLayoutManager.setScrollInterpolator(new DecelerateInterpolator());
            propertyList.setLayoutManager(mCustomLayoutManager);
            propertyList.setAdapter(null);
            toolLayout = propertyLayout;
        }
        switch (tool) {
            case ST_ADD:
                slideUpView(isCategoryHidden ? stickerLayout : stickerCategoryLayout);
                return;
            case SG_ADD:
                slideUpView(signatureLayout);
                return;
            case I_ADD:
                pickImageWithPermission();
                return;
            case T_ADD:
                showTextEditDialog("", "app_font/AppFont.otf", true);
                return;
            case T_ALIGNMENT:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                    propertyLayout.setLayoutParams(params);
                }

                propertyTitleText.setText(getResources().getString(R.string.txt_property));

                alignmentLayout.setVisibility(View.VISIBLE);

                break;
            case I_MOVE:
            case T_MOVE:
            case ST_MOVE:
            case SG_MOVE:
                propertyTitleText.setText(getResources().getString(R.string.move));
                positionLayout.setVisibility(View.VISIBLE);

                break;
            case I_OPACITY:
            case T_OPACITY:
            case ST_OPACITY:
            case SG_OPACITY:
                propertyTitleText.setText(getResources().getString(R.string.opacity));
                seekBarLayout.setVisibility(View.VISIBLE);

                primarySeekBar.setVisibility(View.VISIBLE);

                primarySeekBar.setOneWay(true);

                primarySeekBar.setValue(0F);

                break;
            case I_ROTATE:
            case T_ROTATE:
            case ST_ROTATE:
            case SG_ROTATE:
                propertyTitleText.setText(getResources().getString(R.string.rotate));

                seekBarLayout.setVisibility(View.VISIBLE);

                primarySeekBar.setVisibility(View.VISIBLE);

                primarySeekBar.setOneWay(false);

                primarySeekBar.setValue(50F);

                break;
            case T_FONT:
                propertyTitleText.setText(getResources().getString(R.string.fonts));
                propertyList.setVisibility(View.VISIBLE);
                SnappyGridLayoutManager mCustomLayoutManager2 = new SnappyGridLayoutManager(getApplicationContext(), 2, RecyclerView.HORIZONTAL,
                        false);
                mCustomLayoutManager2
                        .setSnapMode(SnapGravity.CENTER);
                mCustomLayoutManager2.setOrientation(RecyclerView.HORIZONTAL);

                mCustomLayoutManager2.setScrollInterpolator(new DecelerateInterpolator());

                propertyList.setLayoutManager(mCustomLayoutManager2);
                propertyList.setAdapter(fontAdapter);


                break;
            case T_COLOR:
            case ST_COLOR:
            case SG_COLOR:
                findViewById(R.id.propertyView).setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shadow_background1));

                colorAdapter.updateItemSize(AppUtils.dpToPx(getApplicationContext(), 90), false);
                propertyTitleText.setText(getResources().getString(R.string.color));
                propertyList.setVisibility(View.VISIBLE);

                propertyList.setAdapter(colorAdapter);


                break;

            case T_STROKE:
                findViewById(R.id.propertyView).setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shadow_background1));
                propertyTitleText.setText(getResources().getString(R.string.stroke));

                // Stroke color cells are a tenth of screenSize[1], so 2000 gives 200.
                colorAdapter.updateItemSize(screenSize[1] * 10 / 100, false);
                propertyList.setVisibility(View.VISIBLE);
                propertyList.setAdapter(colorAdapter);


                seekBarLayout.setVisibility(View.VISIBLE);
                seekBar2Layout.setVisibility(View.VISIBLE);

                strokeWidthSeekBar.setOneWay(true);

                strokeWidthSeekBar.setMaxValue(100F);
                strokeWidthSeekBar.setValue(0F);

                seekBar3Layout.setVisibility(View.VISIBLE);

                strokeAlphaSeekBar.setOneWay(true);

                strokeAlphaSeekBar.setValue(0F);


                break;
            default:
                break;
        }
        // Reached only by property tools, for which toolLayout is propertyLayout.
        this.activeToolView = toolLayout;
        loadPropertyValues();
        animateIn(toolLayout);
    }

    /**
     * Adds a pack sticker from the grid. Ignored while the download/purchase panel shows or a
     * download runs, and only when the pack folder exists; a pick closes the panels and records
     * that the grid should reopen.
     */
    @Override
    public void onStickerClick(String sticker, int position) {
        if (downloadLayout.getVisibility() == View.VISIBLE)
            return;
        if (downloadStatus.equals("")) {
            if (new File(AppUtils.getStickerDir(getApplicationContext()) + stickerCategoryKey).exists()) {
                toggleStickerCategory(true);
                File destFile = new File(stickerAdapter.getStickerPath(position));
                try {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.loadImage("file://" + destFile.getAbsolutePath().replace("/file:/", ""), new ImageSize((int) imageWidth,
                            (int) imageHeight), appInstance.getDisplayImageOptions(), new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                    super.onLoadingComplete(imageUri, view, bitmap);
                                    DrawableSticker drawable = new DrawableSticker(bitmap);
                                    drawable.setPath(destFile.getAbsolutePath());
                                    drawable.setType(Sticker.Type.STICKER);
                                    drawable.setAlpha(255);
                                    drawable.setColor(-2);

                                    stickerView.addSticker(drawable);
                                }
                            });
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Opens the template screen for a new draft; its 4100 result adds a saved template to the tab
     * list.
     */
    @Override
    public void onOpenTemplates() {
        Intent templateIntent = new Intent(MainActivity.this, TemplateActivity.class);
        templateIntent.putExtra("position", -1);
        templateIntent.putExtra("template_id", -1);
        templateIntent.putExtra("template_name", "Draft");

        startActivityForResult(templateIntent, 4100);
    }

    /**
     * Finishes a pack install on the main thread: doInBackground only records the zip path, and
     * onPostExecute deletes the zip, refills the shared item list with the pack's th_ files and
     * hides the download panel.
     */
    @SuppressLint("StaticFieldLeak")
    private class StickerZipTask extends AsyncTask<String, Void, Void> {
        String zipPath;

        @Override
        protected Void doInBackground(String... params) {
            zipPath = params[0];
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            File zipFile = new File(zipPath);
            if (zipFile.exists()) {
                zipFile.delete();
            }

            File stickerDir = new File(AppUtils.getStickerDir(getApplicationContext()) + "/" + stickerCategoryKey);
            File[] fileItems = stickerDir.listFiles();
            if (stickerDir.exists()) {
                appInstance.getItems().clear();
                stickerAdapter.notifyDataSetChanged();
                if (fileItems != null) {
                    for (File file : fileItems) {
                        // Thumbnails are recognised by th_ in their path.
                        if (file.getAbsolutePath().contains("th_")) {
                            appInstance.addItem(new StickerCategory(stickerCategoryAdapter.getCategory(selectedCategoryIndex).getName(),
                                    stickerCategoryAdapter.getCategory(selectedCategoryIndex).getCount(),
                                    "file://" + file.getAbsolutePath(),
                                    stickerCategoryAdapter.getCategory(selectedCategoryIndex).getNewFlag(), "0",
                                    stickerCategoryAdapter.getCategory(selectedCategoryIndex).getDescription()));
                        }
                    }
                }
                stickerAdapter.notifyDataSetChanged();
            }
            Toast.makeText(MainActivity.this, "Sticker " + stickerCategoryTitle + " Downloaded Successfully.",
                    Toast.LENGTH_SHORT).show();
            downloadStatus = "";
            downloadProgressLayout.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.GONE);
            stickerCategoryAdapter.notifyItemChanged(selectedCategoryIndex);

        }
    }

    /**
     * Keeps canvas stacking order in step with a drag in the layer list.
     */
    @Override
    public void onLayersSwapped(int fromPosition, int toPosition) {
        if (stickerView.getStickerCount() > 0)
            stickerView.moveSticker(fromPosition, toPosition);
    }

    /**
     * Asks before deleting a layer from the layer list.
     */
    @Override
    public void onLayerDeleteClick(Sticker sticker, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("Delete Item");
        builder.setMessage("Do you want to delete item ?");
        builder.setPositiveButton("YES", (dialog, which) -> deleteSticker(sticker, position, dialog, which));
        builder.setNegativeButton("NO", (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.show();
        try {
            AppUtils.applyDialogFont(alert, appTypeface);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the layer from the canvas and its row at position from the list.
     */
    private void deleteSticker(Sticker sticker, int position, DialogInterface dialog, int id) {
        stickerView.removeSticker(sticker);
        layerAdapter.notifyItemRemoved(position);
        updateToolbar();
        dialog.dismiss();

    }

    /**
     * Restores a template's layers when the editor opens: server templates read images from the
     * server template folder, and matrix-restored layers are not kept in view.
     */
    private void loadTemplateStickers(ImageItem template) {
        new TemplateLoadTask(template.getItemJson(), isServerTemplate, false).execute();
    }

    @Override
    public void onSignatureDeleted() {
        noSignatureText.setVisibility(signatureAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Renders the merged image at display size off the main thread and saves it as PNG when the
     * background path ends in .png or .PNG, else JPEG; the result is handled 1.5 s after the task
     * ends.
     */
    @SuppressLint("StaticFieldLeak")
    private class ExportImageTask extends AsyncTask<Void, Void, File> {

        @Override
        protected File doInBackground(Void... params) {
            try {

                Bitmap mergedImages = Bitmap.createBitmap(Math.round((float) imageWidth + 0.5f) - 1,
                        Math.round((float) imageHeight + 0.5f) - 1, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(mergedImages);
                mainImageView.draw(canvas);

                canvas.drawBitmap(stickerView.createBitmap(), 0, 0, null);

                //save file
                if (!imagePath.endsWith(".png") && !imagePath.endsWith(".PNG")) {
                    return saveBitmapJpg(mergedImages);
                }
                return saveBitmapPng(mergedImages);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (file != null && file.exists()) {
                        Toast.makeText(appInstance, "Image Save Successfully.",
                                Toast.LENGTH_SHORT)
                                .show();
                        // The media scan makes the file visible to other apps, and the file is
                        // remembered for the share buttons.
                        AppUtils.scanMediaFile(getApplicationContext(), file);
                        savedImageFile = file;

                        showPreview();
                    } else {
                        Toast.makeText(appInstance, "There is problem to save Image, please retry after some time.",
                                Toast.LENGTH_SHORT)
                                .show();
                    }

                    loadingLayout.setVisibility(View.GONE);
                    Runtime.getRuntime().gc();
                }

            }, 1500);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingLayout.setVisibility(View.VISIBLE);
            stickerView.setCurrentSticker(null);
            setActionButtonsVisible(false);

        }

    }

    /**
     * Fills the shared item list behind the sticker grid with remote thumbnail URLs for a pack not
     * stored locally. Nothing is fetched here; URLs are built from the pack name and count, and
     * zero entries or an error shows the network dialog.
     */
    @SuppressLint("StaticFieldLeak")
    private class StickerListTask extends AsyncTask<Void, Void, Void> {
        private int stickerCount = -1;
        private StickerCategory stickerPack;
        // Filled off the UI thread; onPostExecute hands it to the shared list the grid shows.
        private final ArrayList<StickerCategory> thumbnails = new ArrayList<>();

        StickerListTask(StickerCategory category) {
            stickerPack = category;
        }

        @Override
        @SuppressLint("DefaultLocale")
        protected Void doInBackground(Void... params) {
            try {
                if (networkChecker.isNetworkConnected()) {

                    // The count is stored as text; each index is padded to two digits, so pack
                    // Animals at i = 7 gives <thumb url>th_animals/th_animals_07.png.
                    int count = Integer.parseInt(stickerPack.getCount());
                    String key = stickerPack.getName().toLowerCase();

                    for (int i = 1; i <= count; i++) {
                        thumbnails.add(new StickerCategory(stickerPack.getName(), stickerPack.getCount(),
                                getResources().getString(R.string.thumb_sticker_url) + "th_" + key + "/th_" + key + "_" +
                                        String.format("%02d", i) + ".png",
                                stickerPack.getNewFlag(), "0", stickerPack.getDescription()));
                    }
                }
                // Without a network the list stays empty, and a count of 0 triggers the dialog.
                stickerCount = thumbnails.size();
            } catch (Exception e) {
                stickerCount = -1;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            appInstance.getItems().addAll(thumbnails);
            stickerAdapter.notifyDataSetChanged();
            if (stickerCount == -1 || stickerCount == 0) {
                showNoInternetDialog();

            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            stickerCount = -1;
        }

        /**
         * Clears the shared list first, so the grid is empty while the task runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            appInstance.getItems().clear();
            stickerAdapter.notifyDataSetChanged();

        }


    }

    /**
     * Saves at the background file's own pixel size: decodes the full background and draws
     * stickerView's layer bitmap, rendered at that size, over it.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveImageTask extends AsyncTask<Void, Void, File> {

        @Override
        protected File doInBackground(Void... params) {
            try {
                Bitmap mainImage = BitmapFactory.decodeFile(imagePath);

                Bitmap mergedImages = Bitmap.createBitmap(mainImage.getWidth(), mainImage.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(mergedImages);

                canvas.drawBitmap(mainImage, 0, 0, null);
                canvas.drawBitmap(stickerView.createBitmap(mainImage.getWidth(), mainImage.getHeight()), 0, 0, null);
                mainImage.recycle();
                //save file

                if (!imagePath.endsWith(".png") && !imagePath.endsWith(".PNG")) {
                    return saveBitmapJpg(mergedImages);
                }
                return saveBitmapPng(mergedImages);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            new Handler().postDelayed(() -> {
                if (file != null && file.exists()) {

                    Toast.makeText(appInstance, "Image Save Successfully.",
                            Toast.LENGTH_SHORT)
                            .show();
                    AppUtils.scanMediaFile(getApplicationContext(), file);
                    savedImageFile = file;
                    showPreview();
                } else {
                    Toast.makeText(appInstance, "There is problem to save Image, please retry after some time.",
                            Toast.LENGTH_SHORT)
                            .show();
                }

                loadingLayout.setVisibility(View.GONE);
                System.gc();
                Runtime.getRuntime().gc();
            }, 1500);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingLayout.setVisibility(View.VISIBLE);
            stickerView.setCurrentSticker(null);

            System.gc();
            Runtime.getRuntime().gc();
        }

    }

    /**
     * PNG counterpart of saveBitmapJpg, writing Pictures/<app name>/<app name>_<millis>.png.
     */
    private File saveBitmapPng(final Bitmap bitmap) {
        File destFile = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getApplicationContext().getString(R.string.app_name));
            if (!file.exists()) file.mkdirs();
            String filename = getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".png";
            destFile = new File(file, filename);
            AppUtils.savePng(destFile, bitmap);
        }
        return destFile;
    }

    /**
     * Opens a pack: without the sticker purchase the purchase/download panel shows and remote
     * thumbnails are listed; with it, local th_ files are listed when the pack folder exists,
     * otherwise the download button and remote thumbnails show. The grid slides up in every case.
     */
    @Override
    public void onCategoryClick(StickerCategory category, int position) {
        selectedCategoryIndex = position;
        stickerCategoryKey = category.getName().toLowerCase();
        stickerCategoryTitle = category.getName().replace("_", " ");

        if (!hasStickersPurchased) {
            purchaseButton.setVisibility(View.VISIBLE);
            downloadLayout.setVisibility(View.VISIBLE);

            new StickerListTask(category).execute();
        } else {
            purchaseButton.setVisibility(View.GONE);
            File stickerDir = new File(AppUtils.getStickerDir(getApplicationContext()) + stickerCategoryKey);
            if (stickerDir.exists()) {
                appInstance.getItems().clear();
                stickerAdapter.notifyDataSetChanged();
                stickerList.invalidate();
                downloadLayout.setVisibility(View.GONE);
                File[] fileItems = stickerDir.listFiles();
                if (fileItems != null) {
                    for (File file : fileItems) {
                        if (file.getAbsolutePath().contains("/th_")) {
                            appInstance.addItem(new StickerCategory(category.getName(), category.getCount(),
                                    "file://" + file.getAbsolutePath(),
                                    category.getNewFlag(), "0", category.getDescription()));
                        }
                    }
                }
                stickerAdapter.notifyDataSetChanged();
            } else {
                downloadLayout.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.VISIBLE);
                new StickerListTask(category).execute();
            }
        }
        slideUpView(stickerLayout);
    }

    /**
     * Parses template JSON into layers off the main thread and adds them on the main thread. Each
     * entry yields an OverlayStyle with its saved geometry and a sticker with its style; a parse
     * error ends the loop, keeping the entries read before it.
     */
    @SuppressLint("StaticFieldLeak")
    private class TemplateLoadTask extends AsyncTask<Void, Void, Void> {
        private String jsonData;
        private ArrayList<Sticker> stickerItems = new ArrayList<>();
        private ArrayList<OverlayStyle> layerData = new ArrayList<>();
        private boolean fromStorage;
        private boolean keepMatrix;
        private float originalWidth;

        TemplateLoadTask(String json, boolean server, boolean matrix) {
            this.jsonData = json;
            this.fromStorage = server;
            this.keepMatrix = matrix;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (jsonData != null) {
                try {
                    String imagePath, font, alignment, strokeColor;
                    float width, letterSpacing, lineSpacing, strokeWidth;
                    int color, alpha, type, strokeAlpha;
                    JSONArray templateData = new JSONArray(jsonData);
                    JSONObject metaData;
                    for (int i = 0; i < templateData.length(); i += 1) {
                        metaData = templateData.getJSONObject(i);

                        type = metaData.getInt("type");

                        imagePath = metaData.getString("image_path");
                        color = Integer.parseInt(metaData.getString("color"));
                        alpha = Integer.parseInt(metaData.getString("alpha"));
                        font = metaData.getString("font");
                        letterSpacing = Float.parseFloat(metaData.getString("letterSpacing"));

                        // Missing keys fall back: line spacing 1, matrix "", original width 0.
                        if (metaData.has("lineSpacing"))
                            lineSpacing = Float.parseFloat(metaData.getString("lineSpacing"));
                        else lineSpacing = 1;
                        alignment = metaData.getString("alignment");
                        strokeColor = metaData.getString("strokeColor");
                        strokeAlpha = metaData.getInt("strokeAlpha");
                        strokeWidth = Float.parseFloat(metaData.getString("strokeWidth"));

                        width = Float.parseFloat(metaData.getString("width"));
                        OverlayStyle prefs = new OverlayStyle();
                        prefs.setType(type);
                        prefs.setImagePath(imagePath);
                        prefs.setColor(color);
                        prefs.setAlpha(alpha);
                        prefs.setRotation(Float.parseFloat(metaData.getString("rotation")));
                        prefs.setFont(font);
                        prefs.setLetterSpacing(letterSpacing);
                        prefs.setLineSpacing(lineSpacing);
                        prefs.setScale(Float.parseFloat(metaData.getString("scale")));

                        prefs.setHeight(Float.parseFloat(metaData.getString("height")));
                        prefs.setWidth(width);
                        prefs.setPointX(Float.parseFloat(metaData.getString("pointX")));

                        prefs.setPointY(Float.parseFloat(metaData.getString("pointY")));
                        prefs.setAlignment(alignment);
                        prefs.setStrokeColor(strokeColor);
                        prefs.setStrokeAlpha(strokeAlpha);
                        prefs.setStrokeWidth(strokeWidth);
                        prefs.setMatrix(metaData.has("matrix") ? metaData.getString("matrix") : "");

                        // Each entry overwrites originalWidth, so the last one decides imageScale.
                        originalWidth = metaData.has("original_width") ? Float.parseFloat(metaData.getString("original_width")) : 0;
                        if (type == 0) {
                            Layout.Alignment textAlign = Layout.Alignment.ALIGN_CENTER;

                            switch (alignment) {
                                case "LEFT":
                                    textAlign = Layout.Alignment.ALIGN_NORMAL;
                                    break;
                                case "RIGHT":
                                    textAlign = Layout.Alignment.ALIGN_OPPOSITE;
                                    break;
                                default:
                                    textAlign = Layout.Alignment.ALIGN_CENTER;
                                    break;

                            }
                            // Text entry: its text is stored in image_path.
                            Typeface textFont = Typeface.createFromAsset(MainActivity.this.getAssets(), font);

                            TextSticker textSticker = new TextSticker(MainActivity.this);
                            textSticker.setColor(color);
                            textSticker.setType(Sticker.Type.TEXT);

                            textSticker.setLayout(com.xiaopo.flying.sticker.TextLayouts.create(imagePath, 30F, textFont, alignment, lineSpacing,
                                    letterSpacing));

                            textSticker.setText(imagePath);

                            textSticker.setFont(font);
                            textSticker.setAlignment(textAlign);

                            textSticker.setAlpha(alpha);
                            textSticker.setTextSize(30F * getResources().getDisplayMetrics().density);
                            textSticker.setStrokeColor(strokeColor);
                            textSticker.setStrokeAlpha(strokeAlpha);

                            textSticker.setStrokeWidth(strokeWidth);
                            textSticker.setLineSpacing(lineSpacing);
                            textSticker.setLetterSpacing(letterSpacing);
                            layerData.add(prefs);
                            stickerItems.add(textSticker);
                        } else {

                            if (imagePath.startsWith("file://"))
                                prefs.setImagePath(imagePath.replace("file://", ""));
                            else if (imagePath.startsWith("/file:/"))
                                prefs.setImagePath(imagePath.replace("/file:/", ""));
                            // Server templates take the file name and look it up in the server
                            // template folder named after the selected template's slug.
                            if (fromStorage) {
                                File templateDir = new File(AppUtils.getServerTemplateDir(getApplicationContext()),
                                        appInstance.getSelectedTemplate().getSlug());
                                File currentImage = new File(imagePath);
                                imagePath = templateDir.getAbsolutePath() + "/" + currentImage.getName();
                            }

                            InputStream inputStream = new FileInputStream(imagePath);

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(imagePath, options);
                            options.inSampleSize = BitmapLoadUtils.calculateInSampleSize(options, (int) imageWidth, (int) imageHeight);
                            options.inJustDecodeBounds = false;

                            DrawableSticker imageDrawable = new DrawableSticker(BitmapFactory.decodeStream(inputStream, null, options));


                            imageDrawable.setPath(imagePath);
                            imageDrawable.setAlpha(alpha);

                            Sticker.Type stickerType = Sticker.Type.NONE;
                            // Color is restored only for codes 2, 3 and 4.
                            switch (type) {
                                case 1:
                                    stickerType = Sticker.Type.PHOTO;
                                    break;
                                case 2:
                                    stickerType = Sticker.Type.STICKER;
                                    imageDrawable.setColor(color);
                                    break;
                                case 3:
                                    stickerType = Sticker.Type.RECENT;
                                    imageDrawable.setColor(color);
                                    break;
                                case 4:
                                    stickerType = Sticker.Type.SIGNATURE;
                                    imageDrawable.setColor(color);
                                    break;
                                default:
                                    break;
                            }

                            imageDrawable.setType(stickerType);


                            layerData.add(prefs);
                            stickerItems.add(imageDrawable);
                            inputStream.close();
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A template saved at 1080 wide and shown at 720 gives 0.667; every restored matrix is
            // post-scaled by it.
            imageScale = imageWidth / (double) originalWidth;
            if (layerData.size() > 0) {
                for (int i = 0; i < layerData.size(); i++) {
                    OverlayStyle prefs = layerData.get(i);
                    Sticker sticker = stickerItems.get(i);

                    // Entries without a matrix are placed from their stored point, scale and
                    // rotation. With height 800, canvasWidth 1000 and pointY 500, pointY becomes
                    // 800*500/1000 + (500 - 400)/2 = 450.
                    if (prefs.getMatrix().equals("")) {
                        if ((stickerView.getY() - stickerView.getHeight() <= prefs.getPointY()))
                            prefs.setPointY((stickerView.getHeight() * prefs.getPointY()) / canvasWidth + (canvasWidth / 2f - (stickerView.getHeight() / 2f)) / 2f);
                        if ((stickerView.getX() - stickerView.getWidth() <= prefs.getPointX()))
                            prefs.setPointX((stickerView.getWidth() * prefs.getPointX()) / canvasWidth + (canvasWidth / 2f - (stickerView.getWidth() / 2f)) / 2f);
                        // Image entries are scaled to a quarter and shifted by half their scaled
                        // offset: scale 2 becomes 0.5 and pointX 400 becomes 400 - 400*0.5/2 =
                        // 300.
                        if (prefs.getType() != 0) {
                            prefs.setScale(prefs.getScale() / 4f);

                            prefs.setPointX(prefs.getPointX() - ((prefs.getPointX() * prefs.getScale()) / 2f));
                            prefs.setPointY(prefs.getPointY() - ((prefs.getPointY() * prefs.getScale()) / 2f));

                        }
                        stickerView.addStickerAt(sticker, prefs.getScale(), prefs.getHeight(), prefs.getWidth(),
                                prefs.getRotation(),
                                prefs.getPointX(), prefs.getPointY());
                    } else {
                        // Nine numbers read back from the saved matrix string.
                        float[] boxValues = new float[9];
                        String[] tempValues = prefs.getMatrix().split(",");
                        for (int i2 = 0; i2 < 9; i2++) {
                            boxValues[i2] = Float.parseFloat(tempValues[i2]);

                        }
                        Matrix boxMatrix = new Matrix();
                        boxMatrix.setValues(boxValues);

                        boxMatrix.postScale((float) imageScale, (float) imageScale);

                        sticker.setMatrix(boxMatrix);

                        stickerView.addStickerInPlace(sticker);

                        // With keepMatrix false, matrix-restored layers skip keepInView; layers
                        // placed from points always go through it.
                        if (!keepMatrix)
                            continue;
                    }
                    stickerView.keepInView(sticker);
                }
            }


            // Nothing is selected after loading, so the duplicate button hides.
            stickerView.setCurrentSticker(null);

            setActionButtonsVisible(false);
        }
    }
}
