/*
 * Runs a template editor: the user picks a tab (photo, text, sticker or signature), which opens a
 * sliding panel, then places items on a StickerView sized to a background tile and adjusts the
 * selected item with seek bars, colour lists and font lists. On export, every item is written into
 * a JSON-like string and stored with a 500×500 preview in TemplateDatabase, and the new row id
 * goes back to the caller. onCreate must call initFromIntent, bindViews and setupViews in that
 * order, because each uses fields the one before it sets. Three fields are shared by back presses,
 * toolbar refreshes and sticker-selection callbacks: currentMode, currentTab and activeProperty,
 * which record the open panel and property. Sticker categories are downloaded as zips, extracted
 * and then listed from disk, and interstitial ads load only when neither purchase is owned.
 */
package com.tordevik.watermark.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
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

import com.tordevik.watermark.R;
import com.tordevik.watermark.snappysmoothscroller.SnapGravity;
import com.tordevik.watermark.snappysmoothscroller.SnappyGridLayoutManager;
import com.tordevik.watermark.snappysmoothscroller.SnappyLinearLayoutManager;
import com.tordevik.watermark.utility.ApplicationClass;
import com.tordevik.watermark.utility.AppUtils;
import com.tordevik.watermark.utility.ConnectivityChecker;
import com.tordevik.watermark.utility.GridSpacingItemDecoration;
import com.tordevik.watermark.utility.PurchaseStore;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.evrolix.multi.picker.activity.ImagePickerLauncher;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.model.AspectRatio;
import com.yalantis.ucrop.util.FileUtils;

import app.ui.adapter.ColorAdapter;
import app.ui.adapter.FontAdapter;
import app.ui.adapter.LayerAdapter;
import app.ui.adapter.SignatureAdapter;
import app.ui.adapter.StickerAdapter;
import app.ui.adapter.StickerCategoryAdapter;
import app.ui.adapter.TabItemAdapter;
import app.ui.adapter.ToolTabAdapter;
import app.ui.editor.helper.LayerTouchCallback;
import app.model.ImageItem;
import app.model.StickerCategory;

import app.gallery.picker.GalleryPicker;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the listener interface of every adapter it builds, so setupViews can register this
 * activity with setListener on each one and all list callbacks arrive here.
 */
@SuppressWarnings({"deprecation"})
public class TemplateActivity extends AppCompatActivity implements ToolTabAdapter.ToolTabListener,
    TabItemAdapter.TabItemListener, ColorAdapter.OnColorSelectedListener,
    EasyPermissions.PermissionCallbacks, StickerAdapter.OnStickerClickListener,
    SignatureAdapter.SignatureListener, FontAdapter.OnFontSelectedListener,
    StickerCategoryAdapter.OnCategoryClickListener, LayerAdapter.LayerActionListener {

  // Receives, through its add method, the observer that extractZipAsync subscribes.
  private final CompositeDisposable disposables = new CompositeDisposable();

  // Names the property being edited; NONE means no property panel is active. hidePanel and
  // resetPanel both put it back to NONE. onBackPressed, onColorSelected, onStickerSelected and the
  // seek-bar listeners branch on it, so a bar only changes the sticker while its own property is
  // active.
  private AppUtils.EditMode activeProperty = AppUtils.EditMode.NONE;
  // Last panel that showPropertyPanel opened through showPanelAnimated; resetPanel slides this one
  // away. Until a property panel has been shown it is null, and resetPanel then only clears
  // activeProperty.
  private View activePanel = null;
  // Last event passed to showPropertyPanel. updateToolbar picks the title and icons from it, and
  // onToolbarClick treats the export icon as "save the drawn signature" while it is SG_ADD.
  private AppUtils.EditEvent currentMode;
  @NonNull
  private AppUtils.EditEvent currentTab = currentMode = AppUtils.EditEvent.NONE;
  private ConstraintLayout wrapperLayout;
  private StickerView stickerView;

  private RecyclerView tabRecycler, tabItemRecycler;
  private TemplateDatabase templateDb;
  private ApplicationClass appContext;
  private ConnectivityChecker networkChecker;
  // Read from the intent at start, then replaced by the row id that insertTemplate returns in
  // saveTemplate; that id names the template folder and is sent back through finishWithResult.
  private long templateId;
  private String templateName;
  // Size of wrapperLayout, captured once in the first global-layout callback and passed to
  // calculateFitSize in updateCanvasSize; both stay 0 until that layout pass.
  private int screenWidth = 0, screenHeight = 0;
  // Result of AppUtils.getScreenSize; showPropertyPanel reads index 1 to size the colour items in
  // the stroke panel.
  private int[] screenSize = new int[2];

  // Sticker categories layout
  private ConstraintLayout stickerCategoryLayout, alignmentLayout, positionLayout, stickerLayout,
      propertyLayout;
  private LinearLayout propertyCloseLayout, seekBarLayout;
  private AppCompatTextView propertyTitle;
  private RecyclerView propertyRecycler;
  private VerticalSeekBar opacityBar, strokeWidthBar, strokeAlphaBar, lineSpacingBar,
      letterSpacingBar;
  // Canvas size from updateCanvasSize. saveTemplate writes both values into every saved item as
  // original_width and original_height.
  private double originalWidth = 0, originalHeight = 0;
  // Sticker picker
  private RecyclerView stickerCategoryRecycler, stickerRecycler;
  private RelativeLayout downloadLayout;
  private AppCompatButton downloadButton;
  private LinearLayout downloadProgressLayout;
  private ContentLoadingProgressBar downloadProgressBar;
  private AppCompatTextView progressStatusText;
  private AppCompatButton purchaseButton;
  private ConstraintLayout signatureLayout;
  private RelativeLayout signatureListLayout, signatureAddLayout;
  private RecyclerView signatureRecycler;
  private AppCompatTextView noSignatureText, signatureDescText;
  private AppCompatButton addSignatureButton;
  // Signature draw panel
  private DrawingSignView drawingView;
  private AppCompatImageView signatureStrokeIcon, signatureUndoIcon,
      signatureRedoIcon, signatureColorIcon;
  private RecyclerView layersRecycler;
  // Loading overlay
  private ConstraintLayout loadingLayout;
  private ToolTabAdapter tabAdapter;
  private TabItemAdapter tabItemAdapter;
  private ColorAdapter colorAdapter;
  private FontAdapter fontAdapter;
  private StickerCategoryAdapter stickerCategoryAdapter;
  private StickerAdapter stickerAdapter;
  private SignatureAdapter signatureAdapter;
  private LayerAdapter layerAdapter;
  private ItemTouchHelper layersTouchHelper;
  // Toolbar
  private AppCompatImageView backIcon, duplicateIcon, layerIcon, exportIcon;
  private AppCompatTextView titleText;
  private AppCompatImageView mainImageView;
  // Caller's position, passed back unchanged in finishWithResult.
  private long position;

  private Uri pendingCropUri;

  // Folder name of the selected sticker category
  @Nullable
  private String stickerFolder = null;
  // Category name with underscores replaced by spaces; it is shown as the toolbar title while the
  // sticker grid is open and in the download-finished toast.
  private String stickerTitle = "Sticker";
  // Adapter position of the clicked category, -1 before any click. DownloadFinishTask reads the
  // category's fields back through it, so it must still point at the category whose zip was
  // downloaded.
  private int selectedStickerIndex = -1;
  // Set by setStickerCategoryMode. While true, showPropertyPanel reopens the sticker grid for
  // ST_ADD instead of the category list.
  private boolean stickerMode = false;
  // Empty while idle and "Running" from the moment a download starts. While it is not empty,
  // onStickerClick ignores taps and onBackPressed asks before cancelling; it is cleared on
  // failure, on cancel and after extraction.
  private String downloadStatus = "";

  // Value returned by start() on the download task, later passed to pause() in cancelDownload.
  private int downloadTaskId;
  private Typeface fontTypeface;

  // When true, startCrop offers fixed aspect ratios and keeps the source URI, and a successful
  // crop is not added as a sticker; handleCropResult and showCropError put it back to false.
  private boolean cropAspectMode = false;

  // Pen width for the signature drawing view, 0 until the stroke picker reports a value; it is
  // also the picker's starting value.
  private int strokeWidth;
  // Aspect-ratio index read from every crop result; startCrop preselects it when cropping in
  // aspect mode.
  private int aspectRatioPosition;

  // While true, switching tabs at once opens that tab's add action: picker, text dialog, sticker
  // panel or signature panel. onStickerSelected clears it before switching tabs to match a tapped
  // item, so selecting an item does not start adding a new one. showTabContent sets it back to
  // true after each switch.
  private boolean autoAddMode = true;

  // Read from PurchaseStore in onCreate and again when the purchase screen returns. Either flag
  // being true stops interstitial ads; the sticker flag also replaces the purchase button with
  // downloads.
  private boolean hasRemoveAdsPurchase = false;
  private boolean hasStickerPurchase = false;
  // Loaded ad, or null while none is ready. The load callback sets it, and it is cleared after the
  // ad is dismissed or fails to show.
  InterstitialAd interstitialAd;

  // Reads the launch extras and builds the helpers the rest of the screen uses. An extra is read
  // only when present, so a missing one leaves its field at the default. It must run before
  // bindViews, which applies fontTypeface to views.
  private void initFromIntent() {
    Intent callerIntent = getIntent();
    if (callerIntent.hasExtra("template_id")) {
      // Read as an int and widened into the long field.
      templateId = callerIntent.getIntExtra("template_id", -1);
    }
    if (callerIntent.hasExtra("position")) {
      position = callerIntent.getIntExtra("position", -1);
    }
    if (callerIntent.hasExtra("template_name")) {
      templateName = callerIntent.getStringExtra("template_name");
    }
    // Screen size is taken once here; later rotation or resize does not update it.
    screenSize = AppUtils.getScreenSize(getApplicationContext());
    appContext = (ApplicationClass) getApplication();
    networkChecker = new ConnectivityChecker(getApplicationContext());
    templateDb = new TemplateDatabase(getApplicationContext());

    fontTypeface = Typeface.createFromAsset(getAssets(), "app_font/AppFont.otf");
  }

  // Looks up every view of activity_template into the fields and sets fonts. It only stores
  // references, so setupViews must follow to attach listeners, adapters and layout managers.
  private void bindViews() {

    backIcon = findViewById(R.id.actionBack);
    duplicateIcon = findViewById(R.id.actionDuplicate);
    layerIcon = findViewById(R.id.actionLayer);
    exportIcon = findViewById(R.id.actionExport);
    titleText = findViewById(R.id.toolbarTitle);
    wrapperLayout = findViewById(R.id.layoutWrapper);
    stickerView = findViewById(R.id.sticker_view);
    mainImageView = findViewById(R.id.image_view_main);
    tabRecycler = findViewById(R.id.recycler_view_tab);
    tabItemRecycler = findViewById(R.id.recycler_view_tab_item);
    propertyLayout = findViewById(R.id.layout_property);
    propertyCloseLayout = findViewById(R.id.layout_property_close);
    propertyTitle = findViewById(R.id.text_view_property_title);
    propertyRecycler = findViewById(R.id.recycler_view_property_list);
    seekBarLayout = findViewById(R.id.layout_seekBar);
    opacityBar = findViewById(R.id.seek_bar_1);
    strokeWidthBar = findViewById(R.id.seek_bar_2);
    strokeAlphaBar = findViewById(R.id.seek_bar_3);
    alignmentLayout = findViewById(R.id.layout_alignment);

    lineSpacingBar = findViewById(R.id.seek_bar_5);
    letterSpacingBar = findViewById(R.id.seek_bar_6);

    ((AppCompatTextView) findViewById(R.id.textViewAlignment)).setTypeface(
        fontTypeface);
    ((AppCompatTextView) findViewById(R.id.textViewLineSpacing)).setTypeface(
        fontTypeface);
    AppCompatTextView _textView_letterspacing =
        findViewById(R.id.textViewLetterSpacing);
    _textView_letterspacing.setTypeface(fontTypeface);

    // Below API 21 the letter-spacing bar and its label are both removed from the layout.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      letterSpacingBar.setVisibility(View.GONE);
      _textView_letterspacing.setVisibility(View.GONE);
    }

    positionLayout = findViewById(R.id.layout_position);

    stickerCategoryLayout = findViewById(R.id.layout_sticker_category);
    stickerCategoryRecycler =
        findViewById(R.id.recycler_view_sticker_category_list);
    stickerLayout = findViewById(R.id.layout_sticker);
    stickerRecycler = findViewById(R.id.recycler_view_sticker_list);
    downloadLayout = findViewById(R.id.layout_download_sticker);
    downloadButton = findViewById(R.id.button_download_sticker);
    downloadProgressLayout = findViewById(R.id.layout_download_progress);
    downloadProgressBar = findViewById(R.id.progressBar_1);
    progressStatusText = findViewById(R.id.progress_status);
    purchaseButton = findViewById(R.id.button_sticker_purchase);

    signatureLayout = findViewById(R.id.layout_signature);
    signatureListLayout = findViewById(R.id.layout_signature_list);
    signatureRecycler = findViewById(R.id.recycler_view_signature_list);
    noSignatureText = findViewById(R.id.text_view_no_signature);
    signatureDescText = findViewById(R.id.text_view_signature_desc);
    addSignatureButton = findViewById(R.id.button_add_new_signature);
    signatureAddLayout = findViewById(R.id.layout_signature_add);
    drawingView = findViewById(R.id.signature_drawing_view);
    signatureStrokeIcon = findViewById(R.id.image_view_signature_stroke);
    signatureUndoIcon = findViewById(R.id.image_view_signature_undo);
    signatureRedoIcon = findViewById(R.id.image_view_signature_redo);
    signatureColorIcon = findViewById(R.id.image_view_signature_color);
    layersRecycler = findViewById(R.id.recycler_view_layers);

    loadingLayout = findViewById(R.id.loading_view);
    ((AppCompatTextView) findViewById(R.id.textViewProgress)).setTypeface(
        fontTypeface);
    // The loading overlay starts hidden; onToolbarClick shows it just before saveTemplate runs.
    loadingLayout.setVisibility(View.GONE);
  }

  @SuppressLint("ClickableViewAccessibility")
  @SuppressWarnings({"unchecked", "unused"})
  private void setupViews() {

    // Toolbar
    updateToolbar();
    titleText.setTypeface(fontTypeface);
    List<View> actionViews = Arrays.asList(backIcon, duplicateIcon, layerIcon, exportIcon);
    for (View actionView : actionViews) {
      // All four toolbar icons share onToolbarClick, which tells them apart by view id.
      actionView.setOnClickListener(v -> onToolbarClick(v));
    }
    // StickerView reports item events to StickerEventListener, defined at the end of this class.
    stickerView.setOnStickerOperationListener(new StickerEventListener());

    // Tab
    tabAdapter = new ToolTabAdapter(getApplicationContext(), false, fontTypeface);
    tabAdapter.setListener(this);
    tabRecycler.setLayoutManager(
        new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL,
            false));
    tabRecycler.setAdapter(tabAdapter);
    // Without an item animator, selection changes in the tab strip redraw at once, without the
    // default change animation.
    tabRecycler.setItemAnimator(null);

    tabItemAdapter = new TabItemAdapter(getApplicationContext());
    tabItemAdapter.setListener(this);
    // The tab-item strip snaps its items to the centre and slows down with a decelerate
    // interpolator.
    SnappyLinearLayoutManager tabLayoutManager = new SnappyLinearLayoutManager(
        getApplicationContext(), LinearLayoutManager.HORIZONTAL,
        false);
    tabLayoutManager.setSnapMode(SnapGravity.CENTER);
    tabLayoutManager.setScrollInterpolator(new DecelerateInterpolator());
    tabItemRecycler.setLayoutManager(tabLayoutManager);

    // Property
    resetPanel();
    hidePanel(propertyLayout);

    propertyTitle.setTypeface(fontTypeface);
    propertyCloseLayout.setOnClickListener(v -> onPanelCloseClick(v));

    // The three bars share one setup: one-way, a 0–100 range, starting at 0. Each gets its own
    // listener, and every listener checks activeProperty before it changes the sticker.
    opacityBar.setVisibility(View.VISIBLE);
    opacityBar.setOneWay(true);
    opacityBar.setMaxValue(100);
    opacityBar.setValue(0);
    strokeWidthBar.setVisibility(View.VISIBLE);
    strokeWidthBar.setOneWay(true);
    strokeWidthBar.setMaxValue(100);
    strokeWidthBar.setValue(0);
    strokeAlphaBar.setVisibility(View.VISIBLE);
    strokeAlphaBar.setOneWay(true);
    strokeAlphaBar.setMaxValue(100);
    strokeAlphaBar.setValue(0);
    // opacityBar serves both opacity and rotation; OpacityRotateListener chooses by
    // activeProperty, and showPropertyPanel switches the bar between one-way and two-way.
    opacityBar.setOnSeekValue(new OpacityRotateListener());
    strokeWidthBar.setOnSeekValue(new StrokeWidthListener());
    strokeAlphaBar.setOnSeekValue(new StrokeAlphaListener());

    // Centre alignment starts activated because addTextSticker creates new text stickers centred.
    findViewById(R.id.image_view_text_center).setActivated(true);
    findViewById(R.id.image_view_text_left).setOnClickListener(v -> onTextAlignClick(v));
    findViewById(R.id.image_view_text_center).setOnClickListener(v -> onTextAlignClick(v));
    findViewById(R.id.image_view_text_right).setOnClickListener(v -> onTextAlignClick(v));
    // Line spacing is one-way over 0–100 and starts at 30.
    lineSpacingBar.setOneWay(true);
    lineSpacingBar.setMaxValue(100);
    lineSpacingBar.setValue(30);
    lineSpacingBar.setOnSeekValue(new LineSpacingListener());

    // Letter spacing is two-way over 0–200 and starts at 100, the midpoint. That is why
    // updatePropertyPanel and syncPropertyControls add 100 to the converted spacing.
    letterSpacingBar.setOneWay(false);
    letterSpacingBar.setMaxValue(200);
    letterSpacingBar.setValue(100);
    letterSpacingBar.setOnSeekValue(new LetterSpacingListener());

    // Centre uses a plain click, while the four arrows go through RepeatTouchListener(400, 100,
    // ...) with PositionChangeClick as the action.
    findViewById(R.id.image_view_move_center).setOnClickListener(v -> PositionChangeClick(v));
    findViewById(R.id.image_view_move_left)
        .setOnTouchListener(new RepeatTouchListener(400, 100, this::PositionChangeClick));
    findViewById(R.id.image_view_move_right)
        .setOnTouchListener(new RepeatTouchListener(400, 100, this::PositionChangeClick));
    findViewById(R.id.image_view_move_up)
        .setOnTouchListener(new RepeatTouchListener(400, 100, this::PositionChangeClick));
    findViewById(R.id.image_view_move_down)
        .setOnTouchListener(new RepeatTouchListener(400, 100, this::PositionChangeClick));
    // Adapters
    fontAdapter = new FontAdapter(getApplicationContext());
    fontAdapter.setOnFontSelectedListener(this);
    // Colour items start at 90 dp; showPropertyPanel sets their size again for each panel.
    colorAdapter = new ColorAdapter(getApplicationContext(), AppUtils.dpToPx(getApplicationContext(), 90));
    colorAdapter.setOnColorSelectedListener(this);

    // Sticker Category Picker
    hidePanel(stickerCategoryLayout);
    stickerCategoryLayout.setVisibility(View.VISIBLE);
    stickerCategoryRecycler.setHasFixedSize(true);
    stickerCategoryRecycler.setLayoutManager(
        new GridLayoutManager(getApplicationContext(), AppUtils.getGridSpanCount(getApplicationContext())));
    stickerCategoryRecycler.addItemDecoration(new GridSpacingItemDecoration(AppUtils.getGridSpanCount(getApplicationContext()), AppUtils.dpToPx(getApplicationContext(), 16), true));
    // A view cache size of 0 keeps no off-screen holders, so thumbnails scrolled out of view are
    // bound again when they return.
    stickerCategoryRecycler.setItemViewCacheSize(0);
    stickerCategoryAdapter =
        new StickerCategoryAdapter(getApplicationContext(), appContext.getDisplayImageOptions());
    stickerCategoryAdapter.setOnCategoryClickListener(this);
    stickerCategoryRecycler.setAdapter(stickerCategoryAdapter);

    // Sticker Picker
    hidePanel(stickerLayout);
    stickerLayout.setVisibility(View.VISIBLE);
    stickerRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), AppUtils.getGridSpanCount(getApplicationContext()) + 1));
    stickerRecycler.addItemDecoration(new GridSpacingItemDecoration(AppUtils.getGridSpanCount(getApplicationContext()) + 1, AppUtils.dpToPx(getApplicationContext(), 16), true));
    stickerRecycler.setHasFixedSize(true);
    stickerRecycler.setItemViewCacheSize(0);
    stickerAdapter = new StickerAdapter(this);
    stickerAdapter.setOnStickerClickListener(this);
    stickerRecycler.setAdapter(stickerAdapter);
    downloadButton.setTypeface(fontTypeface);
    progressStatusText.setTypeface(fontTypeface);
    downloadProgressLayout.setVisibility(View.GONE);
    downloadButton.setOnClickListener(v -> onDownloadClick(v));
    purchaseButton.setTypeface(fontTypeface);
    // The button shows two strings joined by a newline. The RelativeSizeSpan 0.5 starts at the
    // newline and runs to the end, so the second line is drawn at half size. For example, with a
    // first string of length 10 and a second of length 30, the span covers 10 to 41, which is the
    // full length of the spannable.
    String _purchase1 = getString(R.string.unlock_everything);
    String _purchase2 = getString(R.string.unlock_stickers_removed_ads_forever);

    Spannable _span = new SpannableString(_purchase1 + "\n" + _purchase2);
    _span.setSpan(new RelativeSizeSpan(0.5f), _purchase1.length(),
        _purchase1.length() + _purchase2.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    purchaseButton.setText(_span);
    // The purchase button shares onDownloadClick, which tells it apart from the download button by
    // id.
    purchaseButton.setOnClickListener(v -> onDownloadClick(v));

    // download progress bar
    downloadProgressBar.getIndeterminateDrawable()
        .setColorFilter(ContextCompat.getColor(getApplicationContext(),
            R.color.colorAccent),
            PorterDuff.Mode.SRC_IN);
    downloadProgressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(),
        R.color.colorAccent), PorterDuff.Mode.SRC_IN);

    hidePanel(signatureLayout);
    signatureLayout.setVisibility(View.VISIBLE);
    signatureListLayout.setVisibility(View.VISIBLE);
    signatureRecycler.setLayoutManager(
        new GridLayoutManager(getApplicationContext(), AppUtils.getGridSpanCount(getApplicationContext())));
    signatureRecycler.addItemDecoration(new GridSpacingItemDecoration(AppUtils.getGridSpanCount(getApplicationContext()), AppUtils.dpToPx(getApplicationContext(), 16), true));
    signatureRecycler.setItemViewCacheSize(0);

    signatureAdapter =
        new SignatureAdapter(this, appContext.getDisplayImageOptions());
    signatureAdapter.setSignatureListener(this);
    signatureRecycler.setAdapter(signatureAdapter);
    noSignatureText.setTypeface(fontTypeface);
    signatureDescText.setTypeface(fontTypeface);
    // The empty-state text shows only while the adapter holds no saved signatures;
    // onSignatureDeleted and addSignatureSticker repeat this check.
    noSignatureText.setVisibility(signatureAdapter.getItemCount() == 0 ? View.VISIBLE :
        View.GONE);

    addSignatureButton.setTypeface(fontTypeface);
    addSignatureButton.setOnClickListener(this::showSignatureAdd);
    hidePanel(signatureAddLayout);
    signatureAddLayout.setVisibility(View.VISIBLE);
    signatureStrokeIcon.setOnClickListener(v -> onSignatureToolClick(v));
    signatureUndoIcon.setOnClickListener(v -> onSignatureToolClick(v));
    signatureRedoIcon.setOnClickListener(v -> onSignatureToolClick(v));
    signatureColorIcon.setOnClickListener(v -> onSignatureToolClick(v));
    // Canvas sizing waits for the first layout pass, because wrapperLayout reports 0 width and
    // height before it is measured. The listener removes itself on the first call, so
    // updateCanvasSize runs once even though layout repeats.
    wrapperLayout.getViewTreeObserver()
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            wrapperLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            screenWidth = wrapperLayout.getWidth();
            screenHeight = wrapperLayout.getHeight();
            updateCanvasSize();
          }
        });
    hidePanel(layersRecycler);

    // The adapter is built on the list returned by stickerView.getStickers(); the lambda lets a
    // row's handle start a drag through startLayerDrag.
    layerAdapter = new LayerAdapter(getApplicationContext(),
        stickerView.getStickers(), appContext.getDisplayImageOptions(), holder -> startLayerDrag(holder));
    layerAdapter.setListener(this);
    LinearLayoutManager lm = new LinearLayoutManager(getApplicationContext());
    layersRecycler.setLayoutManager(lm);
    layersRecycler.setHasFixedSize(true);
    layersRecycler.setAdapter(layerAdapter);

    // Swiping is switched off on the callback, so rows are only dragged to reorder them; deletion
    // goes through onLayerDeleteClick.
    LayerTouchCallback callback = new LayerTouchCallback(layerAdapter);
    callback.setSwipeEnabled(false);
    layersTouchHelper = new ItemTouchHelper(callback);
    layersTouchHelper.attachToRecyclerView(layersRecycler);
  }

  // Without storage permission it asks through EasyPermissions with code 4099, and
  // onPermissionsGranted calls pickImage again once that request is granted. With permission it
  // starts one of two pickers. Both return under request code 4097, and onActivityResult reads a
  // different extra for each.
  private void pickImage() {
    if (!hasStoragePermission()) {
      EasyPermissions.requestPermissions(this,
          getString(R.string.rationale_permission), 4099, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    } else {
      // From API 21 the multi picker is used, capped at one item; older versions use
      // GalleryPicker, limited to JPEG and PNG.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        ImagePickerLauncher picker = new ImagePickerLauncher(this);

        picker.setMediaType(0);
        picker.setThemeColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        picker.setSelectionMode(0);
        picker.setMaxCount(1);
        picker.setRequestCode(4097);
        picker.start();
      } else {
        GalleryPicker.Config _options = new GalleryPicker.Config();
        _options.setMimeTypes("image/jpeg", "image/png");
        _options.setFontPath("assets://app_font/AppFont.otf");
        _options.setStatusBarColor(ContextCompat.getColor(getApplicationContext(),
            R.color.colorPrimaryDark));
        _options.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        _options.setToolbarTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        _options.setHighlightColor(Color.parseColor("#00a78f"));
        _options.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        _options.setAccentColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));

        GalleryPicker _selector = GalleryPicker.with(this);
        _selector.setRequestCode(4097);
        _selector.setConfig(_options);
        _selector.start();
      }
    }
  }

  private boolean hasStoragePermission() {
    return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  // Only the first block requires RESULT_OK. The crop-error check and the 4101 check run for any
  // result, so a return under 4101 always tries to show an interstitial.
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      // Neither picker path adds anything directly: the picked image goes to startCrop, and a
      // sticker is created only when the crop result comes back under UCrop.REQUEST_CROP.
      if (requestCode == 4097) {// 4097 = requestCode for picker
        if (data != null) {
          Uri _pickedUri = null;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (data.hasExtra("KEY_DATA_RESULT")) {
              // The newer picker returns a file path string, which becomes a file URI. If that
              // extra is absent, nothing happens and no toast is shown.
              File _result = new File(data.getStringExtra("KEY_DATA_RESULT"));
              _pickedUri = Uri.fromFile(_result);
              startCrop(_pickedUri);
            }
          } else {
            // GalleryPicker returns its selection as a URI string under its own extra key.
            _pickedUri = Uri.parse(data.getStringExtra("com.privevel.mygallery.extra.SELECTION"));
            startCrop(_pickedUri);
          }
        } else {
          Toast.makeText(this, R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT)
              .show();
        }
      } else if (requestCode == UCrop.REQUEST_CROP) {
        handleCropResult(data);
      } else if (requestCode == 1013) {
        // purchase activity returned
        hasRemoveAdsPurchase =
            PurchaseStore.isPurchased(getApplicationContext(), "sku_remove_ads");
        hasStickerPurchase = PurchaseStore.isPurchased(getApplicationContext(), "sku_stickers");
        if (hasStickerPurchase) {
          downloadLayout.setVisibility(View.VISIBLE);
          downloadButton.setVisibility(View.VISIBLE);
          purchaseButton.setVisibility(View.GONE);
        }
      }
    }
    if (resultCode == UCrop.RESULT_ERROR) {
      showCropError(data);
    }
    if (requestCode == 4101) {
      showInterstitialAd();
    }
  }

  // Stores the aspect index from every result that carries an intent. A crop that returns a URI
  // becomes a photo sticker, unless cropAspectMode is set, in which case only the flag is cleared.
  // A null intent does nothing, and a missing output URI shows a toast.
  private void handleCropResult(@Nullable Intent result) {
    if (result != null) {
      final Uri resultUri = UCrop.getOutput(result);
      aspectRatioPosition = UCrop.getOutputAspectRatioPosition(result);
      if (resultUri != null) {
        if (cropAspectMode) {
          cropAspectMode = false;
        } else {
          loadCroppedImage(resultUri);
        }
      } else {
        Toast
            .makeText(this, R.string.toast_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT)
            .show();
      }
    }
  }

  // Uses the library's error message when there is one and a generic toast otherwise. It also
  // clears cropAspectMode, so the next crop behaves normally.
  private void showCropError(@Nullable Intent result) {
    Throwable cropError = UCrop.getError(result);
    Toast _toast = null;
    if (cropError != null) {
      _toast = Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG);
    } else {
      _toast = Toast.makeText(this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT);
    }
    _toast.show();
    if (cropAspectMode) {
      cropAspectMode = false;
    }
  }

  // Makes the panel visible and slides it from its own height below up to 0 over 260 ms. The
  // toolbar is refreshed only when the animation ends. A panel that has never been measured has
  // height 0 and so appears without sliding.
  private void showPanel(View panel) {
    panel.setVisibility(View.VISIBLE);
    ObjectAnimator anim = ObjectAnimator.ofFloat(
        panel, View.TRANSLATION_Y, panel.getHeight(), 0);
    anim.setDuration(260);
    anim.setInterpolator(new AccelerateDecelerateInterpolator());
    anim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        updateToolbar();
      }
    });
    anim.start();
  }

  // Clears activeProperty at once, so closing any panel also ends property editing. The panel
  // slides down by its height and becomes GONE only when the 260 ms animation ends, so a
  // visibility check inside that window still sees VISIBLE.
  private void hidePanel(View panel) {
    activeProperty = AppUtils.EditMode.NONE;
    ObjectAnimator anim = ObjectAnimator.ofFloat(
        panel, "translationY", 0, panel.getHeight());
    anim.setDuration(260);
    anim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        panel.setVisibility(View.GONE);
        updateToolbar();
      }
    });
    anim.start();
  }

  // INVISIBLE rather than GONE keeps the icon's layout space, so the other toolbar icons stay in
  // place.
  private void setDuplicateVisible(boolean visible) {
    duplicateIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Clears the active property and slides the open property panel out of view.
   */
  public void resetPanel() {
    // Unlike hidePanel, this leaves the panel VISIBLE and does not refresh the toolbar; it only
    // moves the panel down by its height.
    View panel = activePanel;
    if (panel == null) {
      activeProperty = AppUtils.EditMode.NONE;
      return;
    }
    activeProperty = AppUtils.EditMode.NONE;
    ObjectAnimator anim = ObjectAnimator.ofFloat(
        panel, "translationY", 0, panel.getHeight());
    anim.setDuration(260);
    anim.start();
  }

  /**
   * Hides the sticker grid. With {@code stickers} the category list is closed too, otherwise it is
   * shown again.
   */
  private void setStickerCategoryMode(boolean stickers) {
    // stickerMode decides which of the two sticker panels ST_ADD reopens.
    stickerMode = stickers;
    if (stickers) {
      hidePanel(stickerCategoryLayout);
      // Ending ST_ADD lets updateToolbar fall back to the default layer and save icons.
      currentMode = AppUtils.EditEvent.NONE;
    } else if (stickerCategoryLayout.getVisibility() != View.VISIBLE) {
      showPanel(stickerCategoryLayout);
    }
    hidePanel(stickerLayout);
  }

  @SuppressLint({"DefaultLocale", "StaticFieldLeak", "CheckResult"})
  private void extractZipAsync(final String zipPath, final String outPath) {
    CompositeDisposable _disposables = disposables;
    Observable<String> _observable = Observable.defer(() -> extractZip(zipPath, outPath))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
    DisposableObserver<String> _observer = new DisposableObserver<String>() {
      @Override
      public void onComplete() {

      }

      @Override
      public void onError(Throwable e) {
        e.printStackTrace();
        Toast.makeText(getApplicationContext(),
            "There is problem to extract font file, select valid font zip.",
            Toast.LENGTH_SHORT).show();
        downloadButton.setVisibility(View.VISIBLE);
        downloadProgressLayout.setVisibility(View.GONE);
        downloadStatus = "";
      }

      @Override
      public void onNext(String result) {
        // The result string is not used; DownloadFinishTask only needs the zip path to delete it.
        new DownloadFinishTask().execute(zipPath);
      }
    };
    _observable.subscribeWith(_observer);
    _disposables.add(_observer);
  }

  @SuppressLint({"DefaultLocale", "StaticFieldLeak"})
  private class ThumbnailLoadTask extends AsyncTask<Void, Void, Void> {

    private final StickerCategory stickerRequest;
    // Item count after loading; -1 after an exception or cancellation. onPostExecute reads it.
    private int stickerCount = -1;
    // Filled off the UI thread; onPostExecute hands it to the shared list the grid shows.
    private final ArrayList<StickerCategory> thumbnails = new ArrayList<>();

    ThumbnailLoadTask(StickerCategory model) {
      stickerRequest = model;
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected Void doInBackground(Void... voids) {
      try {
        if (networkChecker.isNetworkConnected()) {
          // This local count drives the loop; the field of the same name is set separately below.
          int stickerCount = Integer.parseInt(stickerRequest.getCount());
          String folder = stickerRequest.getName().toLowerCase();
          for (int count = 1; count <= stickerCount; count++) {
            // Each URL joins the thumb_sticker_url resource, th_ plus the folder, and a two-digit
            // index. For a category named Animals with count 3, the entries end in
            // th_animals/th_animals_01.png, _02.png and _03.png.
            thumbnails.add(new StickerCategory(stickerRequest.getName(),
                stickerRequest.getCount(), getResources().getString(R.string.thumb_sticker_url) + "th_" + folder + "/th_" + folder + "_" + String.format("%02d", count) + ".png", stickerRequest.getNewFlag(), "0",
                stickerRequest.getDescription()));
          }
        }
        // Read even when offline, so an empty list gives 0 and onPostExecute calls
        // showConnectionError.
        this.stickerCount = thumbnails.size();
      } catch (Exception ex) {
        // A count that does not parse as an integer lands here as well, and it is reported the
        // same way as a connection failure.
        stickerCount = -1;
        ex.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void v) {
      super.onPostExecute(v);
      appContext.getItems().addAll(thumbnails);
      stickerAdapter.notifyDataSetChanged();
      if (stickerCount == -1 || stickerCount == 0) {
        showConnectionError();
      }
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      stickerCount = -1;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // reset list & notify adapter
      appContext.getItems().clear();
      stickerAdapter.notifyDataSetChanged();
    }
  }

  // Builds the download with FileDownloader.getImpl().create(url) and configures it, including
  // setTag with the progress
  // bar; the callbacks cast task.getTag() back to the same bar type. Of the three overrides, error
  // restores
  // the download button and clears downloadStatus, progress copies byte counts into the bar, and
  // completed starts
  // extraction.
  private BaseDownloadTask createDownloadTask(String downloadPath, final String zipPath) {
    BaseDownloadTask task = FileDownloader.getImpl().create(downloadPath);
    task.setPath(zipPath, false);
    task.setCallbackProgressTimes(300);
    task.setMinIntervalUpdateSpeed(400);
    task.setTag(downloadProgressBar);
    task.setListener(new FileDownloadSampleListener() {
      @Override
      protected void error(BaseDownloadTask task, Throwable e) {
        super.error(task, e);
        Toast.makeText(getApplicationContext(),
            "There is problem to mDownload sticker, please retry after some time.",
            Toast.LENGTH_SHORT).show();
        // After a failure the download button returns and downloadStatus is cleared, so back
        // presses close the grid again instead of asking to cancel.
        downloadButton.setVisibility(View.VISIBLE);
        downloadProgressLayout.setVisibility(View.GONE);
        downloadStatus = "";
      }

      @Override
      protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        super.progress(task, soFarBytes, totalBytes);
        ((ContentLoadingProgressBar) task.getTag()).setMax(totalBytes);
        ((ContentLoadingProgressBar) task.getTag()).setProgress(soFarBytes);
        downloadStatus = "Running";
        progressStatusText.setText("Downloading....");
      }

      @Override
      protected void completed(BaseDownloadTask task) {
        super.completed(task);
        progressStatusText.setText("Extracting...");
        // DownloadFinishTask later lists the files under this directory plus "/" plus
        // stickerFolder, so the archive's contents must land in that folder.
        String outPath = AppUtils.getStickerDir(getApplicationContext());
        extractZipAsync(zipPath, outPath);
        ((ContentLoadingProgressBar) task.getTag()).setProgress(((ContentLoadingProgressBar) task.getTag()).getMax());
        ((ContentLoadingProgressBar) task.getTag()).setIndeterminate(true);
      }
    });
    return task;
  }

  @SuppressLint("StaticFieldLeak")
  private class DownloadFinishTask extends AsyncTask<String, Void, Void> {
    String zipPath;

    @Override
    protected Void doInBackground(String... strings) {
      zipPath = strings[0];
      return null;
    }

    @Override
    protected void onPostExecute(Void v) {
      super.onPostExecute(v);
      // The zip is deleted once it has been extracted; the extracted folder is what
      // onCategoryClick and onStickerClick later check.
      File _file = new File(zipPath);
      if (_file.exists()) {
        _file.delete();
      }

      File _folder =
          new File(AppUtils.getStickerDir(getApplicationContext()) + "/" + stickerFolder);
      // listFiles returns null for a missing or unreadable folder; together with exists() this
      // guards the loop, and in that case the grid keeps its remote thumbnails.
      File[] _listFile = _folder.listFiles();
      if (_folder.exists() && _listFile != null) {
        appContext.getItems().clear();
        stickerAdapter.notifyDataSetChanged();
        for (File file : _listFile) {
          // Only paths containing th_ are listed in the grid; all other extracted files are
          // skipped.
          if (file.getAbsolutePath().contains("th_")) {
            // Category fields are read through selectedStickerIndex, so the category list must not
            // have moved that index since the download began.
            appContext.addItem(new StickerCategory(
                stickerCategoryAdapter.getCategory(selectedStickerIndex).getName(),
                stickerCategoryAdapter.getCategory(selectedStickerIndex).getCount(),
                "file://" + file.getAbsolutePath(),
                stickerCategoryAdapter.getCategory(selectedStickerIndex).getNewFlag(),
                "0",
                stickerCategoryAdapter.getCategory(selectedStickerIndex).getDescription()));
          }
        }
        stickerAdapter.notifyDataSetChanged();
      }
      // The toast and the reset of the download controls run even when the folder could not be
      // listed.
      Toast.makeText(TemplateActivity.this,
          "Sticker " + stickerTitle + " Downloaded Successfully.",
          Toast.LENGTH_SHORT).show();
      downloadStatus = "";
      downloadProgressLayout.setVisibility(View.GONE);
      downloadLayout.setVisibility(View.GONE);
      stickerCategoryAdapter.notifyItemChanged(selectedStickerIndex);
    }
  }

  // Offers the system Wi-Fi settings or dismissal. If applying the dialog font fails, the error is
  // only logged and the dialog stays open.
  private void showConnectionError() {
    AlertDialog.Builder _dialog = new AlertDialog.Builder(TemplateActivity.this, R.style.AlertDialogTheme);
    _dialog.setMessage("Internet Connection Down. \n\n\nThere is problem to get data from server, please check internet connection");
    _dialog.setPositiveButton("SETTING", (dialog1, which) -> openWifiSettings(dialog1, which));
    _dialog.setNegativeButton("DISMISS", (dialog12, which) -> dialog12.dismiss());
    AlertDialog dialog = _dialog.show();
    try {
      AppUtils.applyDialogFont(dialog, fontTypeface);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  // An exception, such as ActivityNotFoundException when nothing handles the settings action, is
  // only logged.
  private void openWifiSettings(DialogInterface dialog, int which) {
    try {
      startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @NonNull
  private ObservableSource<String> extractZip(final String zipPath, final String outPath) throws
      ZipException {
    String _zipPassword = getString(R.string.sticker_zip_password);
    ZipFile zipFile = new ZipFile(zipPath);
    if (zipFile.isEncrypted()) {
      zipFile.setPassword(_zipPassword);
    }
    zipFile.extractAll(outPath);
    return Observable.just(outPath);
  }

  /**
   * Slides a panel up into view.
   */
  private void showPanelAnimated(View panel) {
    // Unlike showPanel, this does not refresh the toolbar when the slide ends.
    panel.setVisibility(View.VISIBLE);
    ObjectAnimator _anim = ObjectAnimator.ofFloat(panel, View.TRANSLATION_Y, panel.getHeight(), 0);
    _anim.setDuration(260);
    _anim.setInterpolator(new AccelerateDecelerateInterpolator());
    _anim.start();
  }

  // Resets every toolbar element, then shows only what the current state needs. An open layers
  // list overrides everything with a Layers title. ST_ADD and SG_ADD show titles, and every other
  // mode shows the layer and save icons. Because it starts from a blank state, calling it
  // repeatedly is harmless.
  private void updateToolbar() {
    // Reset visibility first
    duplicateIcon.setVisibility(View.INVISIBLE);
    layerIcon.setVisibility(View.INVISIBLE);
    exportIcon.setVisibility(View.INVISIBLE);
    titleText.setVisibility(View.GONE);
    exportIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
        R.drawable.ic_save));
    // Layers panel takes priority
    if (layersRecycler.getVisibility() == View.VISIBLE) {
      titleText.setVisibility(View.VISIBLE);
      titleText.setText("Layers");
      return;
    }
    switch (currentMode) {
      case ST_ADD:
        titleText.setVisibility(View.VISIBLE);
        // With the sticker grid open the title is the category name; otherwise it is the
        // select-category prompt.
        if (stickerLayout.getVisibility() == View.VISIBLE) {
          titleText.setText(stickerTitle);
        } else {
          titleText.setText(getResources().getString(R.string.select_category));
        }
        break;

      case SG_ADD:
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(getResources().getString(R.string.signature));
        // The save icon appears only while the drawing panel is open; onToolbarClick then treats
        // it as saving the signature.
        if (signatureAddLayout.getVisibility() == View.VISIBLE) {
          exportIcon.setVisibility(View.VISIBLE);
          exportIcon.setImageDrawable(
              ContextCompat.getDrawable(getApplicationContext(),
                  R.drawable.ic_save));
          exportIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(),
              R.color.colorAccent));
        }
        break;

      default:
        // Any other mode shows the layer and save actions
        layerIcon.setVisibility(View.VISIBLE);
        exportIcon.setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * Shows the text input dialog. With isNewSticker a new text sticker is added, otherwise the
   * currently selected sticker is edited.
   */
  private void showTextEditDialog(String currentText, String currentFont,
                                  boolean isNewSticker) {
    // Top-anchored, full-screen dialog with a transparent background; it asks for the soft
    // keyboard to be visible when it opens.
    final Dialog _dialog = new Dialog(this);
    _dialog.setContentView(R.layout.dialog_text_edit);
    final Window window = _dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      WindowManager.LayoutParams layoutParams = window.getAttributes();
      layoutParams.copyFrom(window.getAttributes());
      layoutParams.gravity =
          Gravity.TOP;
      layoutParams.width =
          ViewGroup.LayoutParams.MATCH_PARENT;
      layoutParams.height =
          ViewGroup.LayoutParams.MATCH_PARENT;
      layoutParams.windowAnimations = R.style.customDialogAnimation;
      window.setAttributes(layoutParams);
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    final SwitchCompat _switchButton =
        _dialog.findViewById(R.id.switch_auto_line_break);
    _switchButton.setTypeface(fontTypeface);
    // The label follows the switch; the checked state is read only when saving, as the auto-wrap
    // flag.
    _switchButton.setOnCheckedChangeListener((switch_, isChecked) -> {
      _switchButton.setText(isChecked ? "Auto Line breaks: ON" :
          "Auto Line breaks: OFF");
    });
    final AppCompatEditText _editText =
        _dialog.findViewById(R.id.edit_text_view_write);
    _editText.setText(currentText);
    // The edit field previews currentFont: the value passed to setTypeface comes from FontCache.get
    // with
    // that font path.
    _editText.setTypeface(
        com.xiaopo.flying.sticker.FontCache.get(getApplicationContext(), currentFont));
    _editText.setFocusable(true);
    _editText.requestFocus();
    (_dialog.findViewById(R.id.image_view_close)).setOnClickListener(v -> _dialog.dismiss());
    (_dialog.findViewById(R.id.image_view_save)).setOnClickListener(t -> validateAndSaveText(_editText, _switchButton, isNewSticker, _dialog, t));
    (_dialog.findViewById(R.id.image_view_clear)).setOnClickListener(v -> _editText.setText(""));
    _dialog.show();
  }

  private void validateAndSaveText(@NonNull AppCompatEditText editText,
                                   @NonNull SwitchCompat switchButton,
                                   final boolean isNewSticker,
                                   @NonNull Dialog dialog, @NonNull View v) {
    // The length is checked before trimming. Text made only of spaces passes this check, trims to
    // empty, and is ignored by applyTextInput while the dialog still closes.
    if (Objects.requireNonNull(editText.getText()).length() > 0) {
      applyTextInput(Objects.requireNonNull(editText.getText()).toString().trim(), switchButton.isChecked(),
          isNewSticker);
      dialog.dismiss();
    } else {
      Toast.makeText(this, "Please Enter more than 1 Char.", Toast.LENGTH_SHORT).show();
    }
  }

  // With autoWrap, the text passes through AppUtils.wrapText before use. When a TextSticker is
  // selected, its size, font and alignment are used, even for a new sticker; otherwise the app
  // font, centre alignment and a density-scaled size of 30 are used. The result then either
  // creates a sticker or replaces the selected one's text.
  private void applyTextInput(String inputText, boolean autoWrap,
                              boolean isNewSticker) {
    if (inputText != null && inputText.length() > 0) {
      if (autoWrap) {
        Typeface _typeface =
            com.xiaopo.flying.sticker.FontCache.get(getApplicationContext(),
                "app_font/AppFont.otf");
        // Density-scaled; for example, on a density of 2.0 this is 60 pixels, the same value
        // addTextSticker passes to a0.
        float _textSize = 30 * getResources().getDisplayMetrics().density;
        Paint.Align _alignment = Paint.Align.CENTER;
        Sticker _sticker = stickerView.getCurrentSticker();
        if (_sticker instanceof TextSticker) {
          _textSize = ((TextSticker) _sticker).getTextSize();
          _typeface = com.xiaopo.flying.sticker.FontCache.get(getApplicationContext(),
              ((TextSticker) _sticker).getFont());
          // Layout alignment becomes Paint.Align: ALIGN_NORMAL gives LEFT, ALIGN_OPPOSITE gives
          // RIGHT, anything else gives CENTER.
          _alignment =
              ((TextSticker) _sticker).getAlignment() == Layout.Alignment.ALIGN_NORMAL ?
                  Paint.Align.LEFT :
                  ((TextSticker) _sticker).getAlignment() == Layout.Alignment.ALIGN_OPPOSITE ?
                      Paint.Align.RIGHT :
                      Paint.Align.CENTER;
        }
        inputText = AppUtils.wrapText(getApplicationContext(), inputText, _textSize, _typeface,
            _alignment);
      }
      if (isNewSticker) {
        addTextSticker(inputText);
      } else {
        updateStickerText(inputText);
      }
    }
  }

  /**
   * Creates a brand-new TextSticker and adds it to StickerView.
   */
  private void addTextSticker(String text) {
    // Uses the same asset path that is passed to c0 below; duplicateSticker, onFontSelected and
    // saveTemplate read the font path back through getFont().
    Typeface _typeface = Typeface.createFromAsset(getAssets(), "app_font/AppFont.otf");
    TextSticker textSticker = new TextSticker(this);
    // TextLayouts.create gets size 30, the app font, "CENTER" and then 1 and 0. Those last two take
    // the
    // positions where other calls pass getLineSpacing() and getLetterSpacing(), which saveTemplate
    // writes as lineSpacing and
    // letterSpacing.
    textSticker.setLayout(com.xiaopo.flying.sticker.TextLayouts.create(text, 30,
        _typeface, "CENTER", 1, 0));
    textSticker.setText(text);
    textSticker.setFont("app_font/AppFont.otf");
    // The values set here are the defaults every new text item starts with; saveTemplate and
    // duplicateSticker later read them back through the matching getters.
    textSticker.setColor(Color.WHITE);
    textSticker.setAlignment(Layout.Alignment.ALIGN_CENTER);
    textSticker.setAlpha(255);
    textSticker.setType(Sticker.Type.TEXT);
    textSticker.setTextSize(30 * getResources().getDisplayMetrics().density);
    textSticker.setStrokeWidth(2);
    textSticker.setStrokeColor("#000000");
    stickerView.addSticker(textSticker);
  }

  /**
   * Updates the text of the currently selected TextSticker.
   */
  private void updateStickerText(String newText) {
    // With no selection or a non-text selection, nothing changes.
    Sticker _sticker = stickerView.getCurrentSticker();
    if (_sticker instanceof TextSticker) {
      TextSticker _textSticker = (TextSticker) _sticker;
      String _align = _textSticker.getAlignment() == Layout.Alignment.ALIGN_NORMAL ?
          "LEFT" : _textSticker.getAlignment() == Layout.Alignment.ALIGN_OPPOSITE ?
          "RIGHT" : "CENTER";
      // Passes a new TextLayouts.create result to setLayout with the sticker's own font, alignment,
      // getLineSpacing() and getLetterSpacing(), so
      // only the text argument differs from its current state.
      _textSticker.setLayout(com.xiaopo.flying.sticker.TextLayouts.create(newText, 30,
          com.xiaopo.flying.sticker.FontCache.get(getApplicationContext(), _textSticker.getFont()), _align,
          _textSticker.getLineSpacing(), _textSticker.getLetterSpacing()));
      _textSticker.setText(newText);
      stickerView.invalidate();
    }
  }

  private void onTextAlignClick(View view) {
    // Centre is the fallback for any unmatched id.
    Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    switch (view.getId()) {
      case R.id.image_view_text_left:
        alignment = Layout.Alignment.ALIGN_NORMAL;
        break;

      case R.id.image_view_text_center:
        alignment = Layout.Alignment.ALIGN_CENTER;
        break;

      case R.id.image_view_text_right:
        alignment = Layout.Alignment.ALIGN_OPPOSITE;
        break;
    }
    Sticker currentSticker = stickerView.getCurrentSticker();
    // Alignment reaches a sticker only when a text sticker is selected, but the buttons' activated
    // state always follows the tapped button.
    if (currentSticker instanceof TextSticker) {
      ((TextSticker) currentSticker).setAlignment(alignment);
      stickerView.invalidate();
    }
    findViewById(R.id.image_view_text_left).setActivated(view.getId() == R.id.image_view_text_left);
    findViewById(R.id.image_view_text_center).setActivated(view.getId() == R.id.image_view_text_center);
    findViewById(R.id.image_view_text_right).setActivated(view.getId() == R.id.image_view_text_right);
  }

  /**
   * Starts UCrop for the given image URI.
   */
  private void startCrop(Uri srcUri) {
    // The file name is the app name, the current milliseconds and .png, so every crop writes a new
    // file in the image directory.
    String _imageName = getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".png";
    Uri _destUri =
        Uri.fromFile(new File(AppUtils.getImageDirectory(getApplicationContext()) + _imageName));
    UCrop _uCrop = UCrop.of(srcUri, _destUri);
    // In normal mode the result is capped to a square with sides equal to the screen width; for
    // example, on a 1080-pixel-wide screen, at most 1080×1080.
    if (!cropAspectMode) {
      int _ms = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
      if (_ms > 0) {
        _uCrop = _uCrop.withMaxResultSize(_ms, _ms);
      }
    } else {
      pendingCropUri = srcUri;
    }
    UCrop.setTitleFont(fontTypeface);
    UCrop.Options uCropOptions = new UCrop.Options();
    uCropOptions.setToolbarColor(ContextCompat.getColor(getApplicationContext(),
        R.color.colorPrimary));
    uCropOptions.setStatusBarColor(ContextCompat.getColor(getApplicationContext(),
        R.color.colorPrimary));
    uCropOptions.setToolbarWidgetColor(ContextCompat.getColor(getApplicationContext(),
        R.color.colorAccent));
    uCropOptions.setLogoColor(ContextCompat.getColor(getApplicationContext(),
        R.color.text_color));
    uCropOptions.setActiveWidgetColor(ContextCompat.getColor(getApplicationContext(),
        R.color.activeColor));
    uCropOptions.setActiveControlsWidgetColor(ContextCompat.getColor(getApplicationContext(),
        R.color.activeColor));
    // PNG keeps any transparency in the crop; the quality value has no effect on PNG output.
    uCropOptions.setCompressionFormat(android.graphics.Bitmap.CompressFormat.PNG);
    uCropOptions.setCompressionQuality(100);
    // Aspect mode offers the original ratio plus eleven fixed ratios, preselects
    // aspectRatioPosition and turns off free-style cropping. Normal mode hides the bottom controls
    // and allows free-style cropping.
    if (cropAspectMode) {
      uCropOptions.setAspectRatioOptions(aspectRatioPosition,
          new AspectRatio(getString(R.string.ucrop_label_original).toUpperCase(), 0, 0),
          new AspectRatio(null, 1, 1), new AspectRatio(null, 4, 3),
          new AspectRatio(null, 3, 4), new AspectRatio(null, 5, 4),
          new AspectRatio(null, 4, 5), new AspectRatio(null, 3, 2),
          new AspectRatio(null, 2, 3),
          new AspectRatio(null, 16, 9),
          new AspectRatio(null, 9, 16),
          new AspectRatio(null, 19, 9),
          new AspectRatio(null, 9, 19));
      uCropOptions.setHideBottomControls(false);
      uCropOptions.setFreeStyleCropEnabled(false);
    } else {
      uCropOptions.setHideBottomControls(true);
      uCropOptions.setFreeStyleCropEnabled(true);
    }
    _uCrop = _uCrop.withOptions(uCropOptions);
    _uCrop.start(this);
  }

  /**
   * Loads a cropped image URI as a new photo sticker on the UI thread.
   */
  private void loadCroppedImage(final Uri imageUri) {
    // runOnUiThread runs the block immediately when called on the main thread and posts it
    // otherwise.
    runOnUiThread(() -> {
      loadImageSticker(imageUri);
    });
  }

  private void onToolbarClick(View v) {
    switch (v.getId()) {
      case R.id.actionBack:
        onBackPressed();
        break;

      case R.id.actionDuplicate:
        duplicateSticker();
        break;

      // Opening layers deselects the current sticker and rebinds the list to the StickerView's
      // current items, then slides the property panel away.
      case R.id.actionLayer:
        stickerView.setCurrentSticker(null);
        layerAdapter.notifyDataSetChanged();
        showPanel(layersRecycler);
        updateToolbar();
        hidePanel(propertyLayout);
        break;

      case R.id.actionExport:
        // In SG_ADD the export icon saves the drawn signature instead of the template.
        if (currentMode == AppUtils.EditEvent.SG_ADD) {
          addSignatureSticker();
          return;
        }
        // Deselects and closes the property panel before saving. An empty canvas only shows a
        // dialog and writes nothing to the database.
        stickerView.setCurrentSticker(null);
        resetPanel();
        if (stickerView.getStickerCount() == 0) {
          AlertDialog.Builder _dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
          _dialog.setMessage("You did't add anythings in template, empty template cannot save.");
          _dialog.setNegativeButton("Dismiss", (dialog, which) -> dialog.dismiss());
          AlertDialog dialog = _dialog.show();
          try {
            AppUtils.applyDialogFont(dialog, fontTypeface);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return;
        }
        // saveTemplate runs synchronously on the main thread and finishes the activity when it
        // completes, so the overlay is never hidden again.
        loadingLayout.setVisibility(View.VISIBLE);
        saveTemplate(templateName);
        break;
    }
  }

  // Inserts a placeholder row to get an id, creates a folder named after it, writes every sticker
  // into a JSON array of quoted fields, saves a 500×500 preview, then updates the same row and
  // finishes with that id. The insert happens before the sticker check below, so that check cannot
  // prevent the row; onToolbarClick already stops an empty canvas.
  private void saveTemplate(String name) {
    templateId = templateDb.insertTemplate(new ImageItem(-1, name, "", "",
        String.valueOf(System.currentTimeMillis()), 0, false, 0, 0, "", false));
    File templateFolder =
        new File(AppUtils.getTemplateDir(getApplicationContext()),
            templateId + "");
    if (!templateFolder.isDirectory()) {
      templateFolder.mkdirs();
    }
    if (stickerView.getStickerCount() > 0) {
      // Start values for the per-item fields. They are declared outside the loop, and each is
      // reassigned only by the branch that applies to it.
      int _type = -1;
      float _letterSpacing = 0, _lineSpacing = 1, _strokeWidth = 0;
      int _strokeAlpha = 0;
      String _font = "", _strokeColor = "";
      String _imagePath = "";
      StringBuilder _data = new StringBuilder();
      _data.append("[");
      String _prefix = "";
      // Each sticker becomes one object. _prefix is empty for the first item and a comma
      // afterwards, so two stickers give [{...},{...}] with no trailing comma.
      for (Sticker sticker : stickerView.getStickers()) {
        _data.append(_prefix);
        String _align = "CENTER";
        _data.append("{");
        if (sticker instanceof com.xiaopo.flying.sticker.DrawableSticker) {
          if (!templateFolder.getAbsolutePath().contains("/" + templateId + "/")) {
            try {
              File _file = new File(sticker.getPath());
              _imagePath =
                  templateFolder.getAbsolutePath() + "/" + _file.getName();
              FileUtils.copyFile(new File(sticker.getPath().replace("file://", "").replace("/file:", "")).getAbsolutePath(), _imagePath);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          // Stored type codes: PHOTO 1, STICKER 2, RECENT 3, SIGNATURE 4, NONE -1; text items are
          // written as 0 below.
          if (((com.xiaopo.flying.sticker.DrawableSticker) sticker).getType() == Sticker.Type.PHOTO) {
            _type = 1;
          } else if (((com.xiaopo.flying.sticker.DrawableSticker) sticker).getType() == Sticker.Type.STICKER) {
            _type = 2;
          } else if (((com.xiaopo.flying.sticker.DrawableSticker) sticker).getType() == Sticker.Type.RECENT) {
            _type = 3;
          } else if (((com.xiaopo.flying.sticker.DrawableSticker) sticker).getType() == Sticker.Type.SIGNATURE) {
            _type = 4;
          } else if (((com.xiaopo.flying.sticker.DrawableSticker) sticker).getType() == Sticker.Type.NONE) {
            _type = -1;
          }
        } else if (sticker instanceof TextSticker) {
          _type = 0;
          // For text items, image_path holds getText(), the same value showTextEditDialog receives
          // as
          // the current text, so the text is saved under that key, escaped for JSON.
          _imagePath = AppUtils.escapeJson(((TextSticker) sticker).getText());
          _font = ((TextSticker) sticker).getFont();
          _letterSpacing = ((TextSticker) sticker).getLetterSpacing();
          _lineSpacing = ((TextSticker) sticker).getLineSpacing();
          _strokeColor = ((TextSticker) sticker).getStrokeColor();
          _strokeAlpha = ((TextSticker) sticker).getStrokeAlpha();
          _strokeWidth = ((TextSticker) sticker).getStrokeWidth();
          // Alignment is written as LEFT, RIGHT or CENTER, using the same mapping as
          // updateStickerText.
          _align =
              ((TextSticker) sticker).getAlignment() == Layout.Alignment.ALIGN_NORMAL ?
                  "LEFT" : ((TextSticker) sticker).getAlignment() == Layout.Alignment.ALIGN_OPPOSITE ?
                  "RIGHT" : _align;
        }

        // Fields common to both kinds: getColor() is saved as color, getAlpha() as alpha,
        // getCurrentAngle() as rotation, and
        // getPosition() as pointX and pointY.
        int _color = sticker.getColor();
        int _alpha = sticker.getAlpha();
        float _rotation = sticker.getCurrentAngle();
        PointF _diffPoint = sticker.getPosition();

        // The 3×3 matrix is flattened into nine values, each followed by a comma, such as
        // "1.0,0.0,12.5,...,1.0,", trailing comma included.
        float[] values = new float[9];
        Matrix m = sticker.getMatrix();
        m.getValues(values);
        StringBuilder _matrix = new StringBuilder();
        for (int x = 0; x < 9; x++) {
          _matrix.append(values[x]).append(",");
        }
        // Every value, numbers included, is written as a quoted string, so a reader must parse
        // each field from text; only the last field has no trailing comma.
        _data.append("\"type\"").append(":").append("\"").append(_type).append("\"")
            .append(",");
        _data.append("\"image_path\"").append(":").append("\"").append(_imagePath)
            .append("\"").append(",");
        _data.append("\"width\"").append(":").append("\"").append(sticker.getWidth()).append("\"")
            .append(",");
        _data.append("\"height\"").append(":").append("\"").append(sticker.getHeight()).append("\"")
            .append(",");
        _data.append("\"scale\"").append(":").append("\"").append(sticker.getCurrentScale()).append("\"")
            .append(",");
        _data.append("\"color\"").append(":").append("\"").append(_color).append("\"").append(",");
        _data.append("\"alpha\"").append(":").append("\"").append(_alpha).append("\"").append(",");
        _data.append("\"rotation\"").append(":").append("\"").append(_rotation).append("\"")
            .append(",");
        _data.append("\"font\"").append(":").append("\"").append(_font).append("\"").append(",");
        _data.append("\"alignment\"").append(":").append("\"").append(_align).append("\"")
            .append(",");
        _data.append("\"letterSpacing\"").append(":").append("\"").append(_letterSpacing)
            .append("\"").append(",");
        _data.append("\"lineSpacing\"").append(":").append("\"").append(_lineSpacing).append(
            "\"").append(",");
        _data.append("\"pointX\"").append(":").append("\"").append(_diffPoint.x).append("\"")
            .append(",");
        _data.append("\"pointY\"").append(":").append("\"").append(_diffPoint.y).append("\"")
            .append(",");
        _data.append("\"strokeColor\"").append(":").append("\"").append(_strokeColor).append(
            "\"").append(",");
        _data.append("\"strokeAlpha\"").append(":").append("\"").append(_strokeAlpha).append(
            "\"").append(",");
        _data.append("\"strokeWidth\"").append(":").append("\"").append(_strokeWidth).append(
            "\"").append(",");
        _data.append("\"matrix\"").append(":").append("\"").append(_matrix).append("\"")
            .append(",");
        _data.append("\"original_width\"").append(":").append("\"")
            .append(originalWidth)
            .append("\"").append(",");
        _data.append("\"original_height\"").append(":").append("\"")
            .append(originalHeight)
            .append("\"");
        _data.append("}");
        _prefix = ",";
      }
      _data.append("]");

      // The bitmap from createBitmap() is scaled to a fixed 500×500 without filtering, whatever the
      // canvas
      // aspect, and the path returned by AppUtils.saveBitmap becomes the preview.
      WeakReference<Bitmap> _weakBitmap = new WeakReference<>(stickerView.createBitmap());
      String _previewPath = AppUtils.saveBitmap(getApplicationContext(),
          Bitmap.createScaledBitmap(_weakBitmap.get(), 500, 500, false));
      // Updates the row inserted above, now with the preview path and the data, and takes a fresh
      // timestamp.
      templateDb.updateTemplate(
          new ImageItem((int) templateId, name, _previewPath,
              _data.toString(),
              String.valueOf(System.currentTimeMillis()), 0, false, 0, 0, "", false));

      _weakBitmap.clear();
      finishWithResult(templateId);
    }
  }

  @Override
  public void onTabSelected(@NonNull AppUtils.EditEvent mode) {
    if (currentTab != mode) {
      currentTab = mode;
      final AppUtils.EditEvent event = mode;
      ObjectAnimator animator =
          ObjectAnimator.ofFloat(tabItemRecycler, View.TRANSLATION_Y, 0,
              tabItemRecycler.getHeight());
      animator.setDuration(200);
      animator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          // A selected item of another kind is deselected. The tab name without TAB_ is compared
          // with the sticker's type name; for example, TAB_TEXT becomes TEXT, so a selected text
          // sticker stays selected.
          Sticker _sticker = stickerView.getCurrentSticker();
          if (_sticker != null) {
            String _type = _sticker instanceof com.xiaopo.flying.sticker.DrawableSticker ?
                ((com.xiaopo.flying.sticker.DrawableSticker) _sticker).getType().toString() :
                ((TextSticker) _sticker).getType().toString();
            if (!event.toString().replace("TAB_", "").equals(_type)) {
              stickerView.setCurrentSticker(null);
              setDuplicateVisible(false);
            }
          }
          ((FrameLayout.LayoutParams) tabItemRecycler.getLayoutParams()).width =
              FrameLayout.LayoutParams.WRAP_CONTENT;
          // Detaching and reattaching the adapter makes the strip bind every row again for the new
          // tab, and the selection is cleared to -1.
          tabItemRecycler.setAdapter(null);
          tabItemAdapter.setActiveTab(currentTab);
          tabItemRecycler.setAdapter(tabItemAdapter);
          tabItemAdapter.setSelectedPosition(-1);
          // Tab positions: photo 0, text 1, sticker 2, signature 3. Any other tab, such as
          // TAB_TEMPLATE, leaves 0.
          int _index = 0;
          switch (event) {
            case TAB_PHOTO:
              _index = 0;
              if (autoAddMode) {
                onToolSelected(AppUtils.EditEvent.I_ADD, 0);
              }
              break;
            case TAB_SIGNATURE:
              _index = 3;
              if (autoAddMode) {
                onToolSelected(AppUtils.EditEvent.SG_ADD, 0);
              }
              break;
            case TAB_STICKER:
              _index = 2;
              if (autoAddMode) {
                onToolSelected(AppUtils.EditEvent.ST_ADD, 0);
              }
              break;
            case TAB_TEXT:
              _index = 1;
              if (autoAddMode) {
                onToolSelected(AppUtils.EditEvent.T_ADD, 0);
              }
              break;
          }
          tabAdapter.setSelectedPosition(_index);
          // Auto-add is restored only after the switch, so a suppressed auto-add lasts for a
          // single tab change.
          autoAddMode = true;
          ObjectAnimator animator =
              ObjectAnimator.ofFloat(tabItemRecycler, View.TRANSLATION_Y,
                  tabItemRecycler.getHeight(), 0);
          animator.setDuration(200);
          animator.start();
        }
      });
      animator.start();
    }
  }

  public void finishWithResult(long id) {
    // template_id is sent as a string, so 42 becomes "42", and discardWork's -1 becomes "-1".
    // position goes back as the long read at start.
    Intent data = new Intent();
    data.putExtra("position", position);
    data.putExtra("template_id", "" + id);
    setResult(RESULT_OK, data);
    finish();
  }

  public void PositionChangeClick(View view) {
    // Acts only on a selected sticker. The centre button calls centerCurrentSticker(). The arrows
    // call moveCurrentSticker with ±3 on
    // one axis: left is (-3, 0), down is (0, 3).
    if (stickerView.getStickerCount() > 0 &&
        stickerView.getCurrentSticker() != null) {
      switch (view.getId()) {
        case R.id.image_view_move_center:
          stickerView.centerCurrentSticker();
          break;
        case R.id.image_view_move_left:
          stickerView.moveCurrentSticker(-3, 0);
          break;
        case R.id.image_view_move_right:
          stickerView.moveCurrentSticker(3, 0);
          break;
        case R.id.image_view_move_up:
          stickerView.moveCurrentSticker(0, -3);
          break;
        case R.id.image_view_move_down:
          stickerView.moveCurrentSticker(0, 3);
          break;
      }
    }
  }

  @Override
  public void onFontSelected(String fontPath, int position) {
    // smoothScrollToPosition is called on the list with the tapped position before the sticker is
    // changed.
    propertyRecycler.smoothScrollToPosition(position);
    Sticker _sticker = stickerView.getCurrentSticker();
    // Passes a new TextLayouts.create result to setLayout with the chosen font and the sticker's
    // own text, alignment,
    // getLineSpacing() and getLetterSpacing(). The path then goes to setFont, which getFont() reads
    // back later for saving and
    // duplication.
    if (_sticker instanceof TextSticker) {
      TextSticker _textSticker = (TextSticker) _sticker;
      String _align = _textSticker.getAlignment() == Layout.Alignment.ALIGN_NORMAL ?
          "LEFT" :
          _textSticker.getAlignment() == Layout.Alignment.ALIGN_OPPOSITE ?
              "RIGHT" : "CENTER";
      _textSticker.setLayout(com.xiaopo.flying.sticker.TextLayouts.create(_textSticker.getText(),
          30, Typeface.createFromAsset(getAssets(), fontPath), _align,
          _textSticker.getLineSpacing(), _textSticker.getLetterSpacing()));
      _textSticker.setFont(fontPath);
      stickerView.invalidate();
    }
  }

  @Override
  public void onColorSelected(String color, int position) {
    propertyRecycler.smoothScrollToPosition(position);
    Sticker _sticker = stickerView.getCurrentSticker();
    // In the stroke panel, the colour goes to the text sticker's V, with "-1" first turned into
    // "#ffffff". When getStrokeWidth() is 0, setStrokeWidth(2) is applied, and the stroke width bar
    // is set from getStrokeWidth() times
    // 10, the scaling updateStrokeProperties also uses.
    if (activeProperty == AppUtils.EditMode.STROKE) {
      if (_sticker instanceof TextSticker) {
        color = color.equals("-1") ? "#ffffff" : color;
        TextSticker textSticker = (TextSticker) _sticker;
        textSticker.setStrokeColor(color);
        if (textSticker.getStrokeWidth() == 0) {
          textSticker.setStrokeWidth(2);
          strokeWidthBar.setValue(AppUtils.mapToSeekValue(
              textSticker.getStrokeWidth() * 10, 0, 100, 100));
        }
        stickerView.invalidate();
      }
    } else {
      if (_sticker != null) {
        // An item whose getAlpha() is 0, the value the opacity bar reads, first gets setAlpha(255),
        // the call the
        // opacity bar writes through. StickerView.setColor then applies the colour.
        if (_sticker.getAlpha() == 0) {
          _sticker.setAlpha(255);
        }
      }
      stickerView.setColor(color);
    }
  }

  @Override
  public void onStickerClick(String path, int position) {
    // Ignored while the download layout shows or a download is running.
    if (downloadLayout.getVisibility() == View.VISIBLE || !downloadStatus.equals("")) {
      return;
    }
    // Only categories whose folder exists on disk can be placed; otherwise the tap is ignored.
    String stickerFolderPath = AppUtils.getStickerDir(getApplicationContext()) + stickerFolder;
    File folder = new File(stickerFolderPath);
    if (folder.exists()) {
      // Both sticker panels close and stickerMode turns on before loading, so the next ST_ADD
      // reopens the grid.
      setStickerCategoryMode(true);
      File file = new File(stickerAdapter.getStickerPath(position));
      try {
        // The sticker is built in the completion callback, so nothing is added when loading fails;
        // exceptions and out-of-memory errors while starting the load are only logged.
        ImageLoader.getInstance().loadImage(
            "file://" + file.getAbsolutePath().replace("/file:/", ""),
            appContext.getDisplayImageOptions(), new SimpleImageLoadingListener() {
              @Override
              public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                com.xiaopo.flying.sticker.DrawableSticker drawable = new com.xiaopo.flying.sticker.DrawableSticker(loadedImage);
                drawable.setPath(file.getAbsolutePath());
                // STICKER is what makes saveTemplate write type 2 for this item.
                drawable.setType(Sticker.Type.STICKER);
                drawable.setAlpha(255);
                drawable.setColor(-2);
                stickerView.addSticker(drawable);
              }
            });
      } catch (Exception | OutOfMemoryError ex) {
        ex.printStackTrace();
      }
    }
  }

  @Override
  public void onCategoryClick(final StickerCategory model,
                              final int position) {
    selectedStickerIndex = position;
    stickerFolder = model.getName().toLowerCase();
    // For example, a category named Love_Quotes gives the folder love_quotes and the title Love
    // Quotes.
    stickerTitle = model.getName().replace("_", " ");

    if (!hasStickerPurchase) {
      purchaseButton.setVisibility(View.VISIBLE);
      downloadLayout.setVisibility(View.VISIBLE);
      new ThumbnailLoadTask(model).execute();
    } else {
      purchaseButton.setVisibility(View.GONE);
      String stickerFolderPath = AppUtils.getStickerDir(getApplicationContext()) + stickerFolder;
      File folder = new File(stickerFolderPath);
      if (folder.exists()) {
        // The list is cleared and the adapter notified before the refill, so the previous
        // category's thumbnails are removed.
        appContext.getItems().clear();
        stickerAdapter.notifyDataSetChanged();
        stickerRecycler.invalidate();
        downloadLayout.setVisibility(View.GONE);

        File[] files = folder.listFiles();
        for (File file : files) {
          // Only thumbnail files whose path contains /th_ are listed, each as a file URI.
          if (file.getAbsolutePath().contains("/th_")) {
            appContext.addItem(new StickerCategory(model.getName(),
                model.getCount(), "file://" + file.getAbsolutePath(), model.getNewFlag(), "0",
                model.getDescription()));
          }
        }
        stickerAdapter.notifyDataSetChanged();
      } else {
        downloadLayout.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.VISIBLE);
        new ThumbnailLoadTask(model).execute();
      }
    }
    showPanel(stickerLayout);
  }

  @SuppressLint({"StaticFieldLeak", "DefaultLocale", "CheckResult"})
  private void onDownloadClick(View v) {
    switch (v.getId()) {
      case R.id.button_download_sticker:
        String downloadPath = getResources().getString(R.string.download_sticker_url) + stickerFolder + ".zip";
        String stickerFolderPath = AppUtils.getStickerDir(getApplicationContext());
        File zipFileTemp = new File(stickerFolderPath, stickerFolder + ".zip");
        String zipPath = zipFileTemp.getAbsolutePath();
        downloadProgressBar.setProgress(0);
        downloadButton.setVisibility(View.GONE);
        downloadProgressLayout.setVisibility(View.VISIBLE);
        downloadStatus = "Running";
        downloadTaskId = createDownloadTask(downloadPath, zipPath).start();
        break;
      case R.id.button_sticker_purchase:
        Intent intent = new Intent(this, PurchaseActivity.class);
        startActivityForResult(intent, 1013);
        break;
    }
  }

  @Override
  public void onSignatureSelected(String path) {
    loadSignatureSticker(path);
    hidePanel(signatureLayout);
    currentMode = AppUtils.EditEvent.NONE;
  }

  @Override
  public void onSignatureDeleted() {
    noSignatureText.setVisibility(signatureAdapter.getItemCount() == 0 ? View.VISIBLE :
        View.GONE);
  }

  @Override
  public void onLayersSwapped(int fromPosition, int toPosition) {
    if (stickerView.getStickerCount() > 0) {
      stickerView.moveSticker(fromPosition, toPosition);
    }
  }

  @Override
  public void onLayerDeleteClick(final Sticker sticker, final int position) {
    AlertDialog.Builder _dialog = new AlertDialog.Builder(TemplateActivity.this, R.style.AlertDialogTheme);
    _dialog.setTitle("Delete Item");
    _dialog.setMessage("Do you want to delete item ?");
    _dialog.setPositiveButton("YES", (dialog_, which) -> deleteSticker(sticker, position, dialog_,
        which));
    _dialog.setNegativeButton("NO", (dialog1, which) -> dialog1.dismiss());
    AlertDialog dialog = _dialog.show();
    try {
      AppUtils.applyDialogFont(dialog, fontTypeface);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void deleteSticker(Sticker sticker, int position, DialogInterface dialog, int which) {
    // Calls removeSticker on the view with the sticker and notifyItemRemoved on the adapter with
    // the row
    // position, so the
    // canvas and the layers list change together before the toolbar refresh.
    stickerView.removeSticker(sticker);
    layerAdapter.notifyItemRemoved(position);
    updateToolbar();
    dialog.dismiss();
  }

  @Override
  public void onLayerSelected(Sticker sticker) {
    onBackPressed();
    onStickerSelected(sticker);
    stickerView.setCurrentSticker(sticker);
  }

  @Override
  public void onPermissionsGranted(final int requestCode, @NonNull List<String> perms) {
    if (perms.get(0).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        && requestCode == 4099) {
      pickImage();
    }
  }

  @Override
  public void onPermissionsDenied(final int requestCode, @NonNull List<String> perms) {
    if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
      new AppSettingsDialog.Builder(this).build().show();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  /**
   * Context-aware back press: - If panel open → close panel - If sticker picker open → close picker
   * - If downloading → cancel dialog - Else → discard dialog
   */
  @Override
  public void onBackPressed() {
    // The layers list closes first, ahead of every other panel.
    if (layersRecycler.getVisibility() == View.VISIBLE) {
      hidePanel(layersRecycler);
      updateToolbar();
      return;
    }
    // An open property panel is only slid away; the activity stays open.
    if (activeProperty != AppUtils.EditMode.NONE) {
      resetPanel();
    } else {
      if (stickerLayout.getVisibility() == View.VISIBLE) {
        // With no download running, pauseAll() and unBindService() on FileDownloader.getImpl() run
        // around
        // setStickerCategoryMode(false), which brings back the category list.
        if (downloadStatus.equals("")) {
          // Safe to close
          FileDownloader.getImpl().pauseAll();
          setStickerCategoryMode(false);
          FileDownloader.getImpl().unBindService();
        } else {
          // Download in progress → confirm cancel
          AlertDialog.Builder _dialog = new AlertDialog
              .Builder(this, R.style.AlertDialogTheme);
          _dialog.setMessage("Cancel Download!");
          _dialog.setPositiveButton("OK", (dialog, which) -> cancelDownload(dialog, which));
          _dialog.setNegativeButton("CANCEL",
              (dialog1, which) -> dialog1.dismiss());
          AlertDialog dialog = _dialog.show();
          try {
            AppUtils.applyDialogFont(dialog, fontTypeface);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      } else {
        // Closing the category list ends sticker mode and ST_ADD.
        if (stickerCategoryLayout.getVisibility() == View.VISIBLE) {
          stickerMode = false;
          currentMode = AppUtils.EditEvent.NONE;
          hidePanel(stickerCategoryLayout);
        } else if (signatureLayout.getVisibility() == View.VISIBLE) {
          // The drawing panel closes first; the signature list closes on the next back press and
          // ends SG_ADD.
          if (signatureAddLayout.getVisibility() == View.VISIBLE) {
            hidePanel(signatureAddLayout);
          } else if (signatureListLayout.getVisibility() == View.VISIBLE) {
            hidePanel(signatureLayout);
            currentMode = AppUtils.EditEvent.NONE;
          }
        } else {
          // At the top level, a canvas with items asks before discarding, and discardWork finishes
          // with -1. An empty canvas finishes without setting a result, so the caller receives
          // RESULT_CANCELED.
          if (stickerView.getStickerCount() > 0) {
            AlertDialog.Builder _dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            _dialog.setMessage("Unsaved work will be lost!");
            _dialog.setPositiveButton("OK", (dialog, which) -> discardWork(dialog, which));
            _dialog.setNegativeButton("CANCEL",
                (dialog1, which) -> dialog1.dismiss());
            AlertDialog dialog = _dialog.show();
            try {
              AppUtils.applyDialogFont(dialog, fontTypeface);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          } else {
            finish();
          }
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setTheme runs before setContentView, so the layout is inflated with AppTheme.
    setTheme(R.style.AppTheme);
    setContentView(R.layout.activity_template);
    initFromIntent();
    bindViews();
    setupViews();
    hasRemoveAdsPurchase = PurchaseStore.isPurchased(getApplicationContext(), "sku_remove_ads");
    hasStickerPurchase = PurchaseStore.isPurchased(getApplicationContext(), "sku_stickers");
    // Ads load only when neither purchase is owned; showInterstitialAd checks the same two flags
    // again.
    if (!hasRemoveAdsPurchase && !hasStickerPurchase) {
      loadInterstitialAd();
    }
  }

  private void discardWork(DialogInterface dialog, int which) {
    // -1 tells the caller that no template was saved.
    finishWithResult(-1);
  }

  private void cancelDownload(DialogInterface dialog, int which) {
    // Passes the stored id to pause(), restores the download button, zeroes the bar, clears
    // downloadStatus so later back presses close normally, and returns to the category list.
    FileDownloader.getImpl().pause(downloadTaskId);
    downloadProgressLayout.setVisibility(View.GONE);
    downloadButton.setVisibility(View.VISIBLE);
    downloadLayout.setVisibility(View.VISIBLE);
    downloadProgressBar.setProgress(0);
    downloadStatus = "";
    setStickerCategoryMode(false);
  }

  @Override
  protected void onDestroy() {
    if (templateDb != null) {
      templateDb.close();
    }
    FileDownloader.getImpl().pauseAll();
    FileDownloader.getImpl().unBindService();
    disposables.dispose();
    if (stickerView.getStickerCount() > 0) {
      for (Sticker sticker : stickerView.getStickers()) {
        if (sticker instanceof com.xiaopo.flying.sticker.DrawableSticker) {
          String _imageUri = "file://" + sticker.getPath().replace("file://", "");
          DiskCacheUtils.removeFromCache(_imageUri, ImageLoader
              .getInstance().getDiskCache());
          MemoryCacheUtils.removeFromCache(_imageUri, ImageLoader.getInstance().getMemoryCache());
        }
      }
      stickerView.removeAllStickers();
    }
    colorAdapter.notifyItemRangeRemoved(0, colorAdapter.getItemCount());
    fontAdapter.notifyItemRangeRemoved(0, fontAdapter.getItemCount());
    super.onDestroy();
  }

  private void showSignatureAdd(View v) {
    // Opens the drawing panel over the signature list.
    showPanel(signatureAddLayout);
  }

  private void onPanelCloseClick(View v) {
    // The close button only resets the panel, leaving it laid out and visible.
    resetPanel();
  }

  private void onSignatureToolClick(View view) {
    // Undo and redo go to the drawing view. The colour icon asks and then clears the drawing
    // through clearSignature, and the stroke icon opens the width picker.
    switch (view.getId()) {
      case R.id.image_view_signature_undo:
        drawingView.undo();
        break;
      case R.id.image_view_signature_redo:
        drawingView.redo();
        break;
      case R.id.image_view_signature_color:
        AlertDialog.Builder _dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        _dialog.setTitle("Delete signature");
        _dialog.setMessage("Do you want to delete signature ?");
        _dialog.setPositiveButton("YES", (dialog, which) -> clearSignature(dialog, which));
        _dialog.setNegativeButton("No", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = _dialog.show();
        try {
          AppUtils.applyDialogFont(dialog, fontTypeface);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        break;
      case R.id.image_view_signature_stroke:
        showStrokePicker();
        break;
    }
  }

  private void clearSignature(DialogInterface dialog, int which) {
    drawingView.clear();
  }

  private void showStrokePicker() {
    // Opens with the current strokeWidth and 50 as its second argument; each reported width
    // reaches the drawing view through setStrokeWidth.
    StrokeSelectorDialog strokeSelectorDialog =
        StrokeSelectorDialog.newInstance(
            strokeWidth,
            50);
    strokeSelectorDialog.setOnStrokeChangeListener(
        width -> setStrokeWidth(width));
    strokeSelectorDialog.show(getSupportFragmentManager(), "StrokeSelectorDialog");
  }

  private void setStrokeWidth(int width) {
    strokeWidth = width;
    drawingView.setPaintStrokeWidth(strokeWidth);
  }

  private void updateCanvasSize() {
    // Fits the background tile's proportions into the wrapper size with AppUtils.calculateFitSize
    // and gives the image view and the StickerView the same rounded size, so items line up with
    // the background. For example, a fit of 1080.4 × 810.3 makes both views 1080 × 810. The
    // unrounded values are kept in originalWidth and originalHeight for saving.
    Bitmap _tileBitmap = BitmapFactory.decodeResource(getResources(),
        R.drawable.transparent_background);
    BitmapDrawable _tileDrawable =
        new BitmapDrawable(getResources(), _tileBitmap);
    _tileDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    double[] _values = AppUtils.calculateFitSize(screenWidth,
        screenHeight, _tileBitmap.getWidth(), _tileBitmap.getHeight());

    originalWidth = _values[0];
    originalHeight = _values[1];
    FrameLayout.LayoutParams _params = new FrameLayout.LayoutParams(
        Math.round((float) originalWidth),
        Math.round((float) originalHeight));

    mainImageView.setLayoutParams(_params);
    FrameLayout.LayoutParams _StickerViewParams =
        (FrameLayout.LayoutParams) stickerView.getLayoutParams();
    _StickerViewParams.width = Math.round((float) originalWidth);
    _StickerViewParams.height = Math.round((float) originalHeight);
    stickerView.requestLayout();

    // The image view receives the decoded bitmap itself; the repeat tile mode set above stays on
    // _tileDrawable.
    mainImageView.setImageBitmap(_tileDrawable.getBitmap());

    Runtime.getRuntime().gc();
  }

  private void addSignatureSticker() {
    // A null path does nothing and leaves the drawing in place.
    String newPath = drawingView.saveSignature();
    if (newPath != null) {
      // The new file is added to the list, the drawing is cleared, smoothScrollToPosition(0) is
      // called on the list,
      // both signature panels close, and the file is placed on the canvas.
      signatureAdapter.addSignature(newPath);
      drawingView.clear();
      signatureRecycler.smoothScrollToPosition(0);
      hidePanel(signatureAddLayout);
      noSignatureText.setVisibility(signatureAdapter.getItemCount() == 0 ? View.VISIBLE :
          View.GONE);
      loadSignatureSticker(newPath);
      hidePanel(signatureLayout);
      currentMode = AppUtils.EditEvent.NONE;
    }
  }

  private void onStickerSelected(@Nullable Sticker sticker) {
    // Maps the sticker's type to its tab, with RECENT going to TAB_TEMPLATE, and switches tab
    // without auto-add. It then refreshes the open property panel's controls from the sticker. The
    // refreshes are posted to the main looper, so they run after the current callback returns.
    if (sticker == null) {
      return;
    }
    // Every sticker is expected to be either DrawableSticker, read through getType(), or
    // TextSticker, read through
    // getType(), as the cast requires.
    Sticker.Type type = sticker instanceof com.xiaopo.flying.sticker.DrawableSticker ?
        ((com.xiaopo.flying.sticker.DrawableSticker) sticker).getType() :
        ((TextSticker) sticker).getType();
    AppUtils.EditEvent event = AppUtils.EditEvent.NONE;
    switch (type) {
      case PHOTO:
        event = AppUtils.EditEvent.TAB_PHOTO;
        break;
      case TEXT:
        event = AppUtils.EditEvent.TAB_TEXT;
        break;
      case STICKER:
        event = AppUtils.EditEvent.TAB_STICKER;
        break;
      case RECENT:
        event = AppUtils.EditEvent.TAB_TEMPLATE;
        break;
      case SIGNATURE:
        event = AppUtils.EditEvent.TAB_SIGNATURE;
        break;
    }
    if (currentTab != event) {
      autoAddMode = false;
      onTabSelected(event);
    }
    switch (activeProperty) {
      case OPACITY:
        new Handler(Looper.getMainLooper()).post(this::updateOpacityBar);
        break;
      case ROTATE:
        new Handler(Looper.getMainLooper()).post(this::updateRotationBar);
        break;
      case FONT:
        new Handler(Looper.getMainLooper()).post(this::applyFontFromSticker);
        break;
      case STROKE:
        new Handler(Looper.getMainLooper()).post(this::updateStrokeProperties);
        break;
      case PROPERTY:
        new Handler(Looper.getMainLooper()).post(this::updatePropertyPanel);
        break;
      case COLOR:
        // In the colour panel a photo closes the panel instead of syncing a colour; other kinds
        // look up their colour.
        if (event == AppUtils.EditEvent.TAB_PHOTO) {
          if (activePanel != null) {
            resetPanel();
          }
        } else {
          new Handler(Looper.getMainLooper()).post(() ->
              applyColorFromSticker(sticker));
        }
        break;
    }
  }

  private void applyColorFromSticker(Sticker sticker) {
    // Looks up the colour by hex. Integer.toHexString of getColor() gives eight digits for an
    // opaque
    // colour: 0xFFFF0000 becomes ffff0000, uppercased to FFFF0000, and substring(2) drops the
    // alpha pair to leave FF0000. Any failure falls back to the first colour.
    try {
      int _index = colorAdapter.indexOfColor(
          Integer.toHexString(sticker.getColor()).toUpperCase().substring(2));
      propertyRecycler.smoothScrollToPosition(_index);
      colorAdapter.setSelectedColor(_index);
    } catch (Exception ex) {
      colorAdapter.setSelectedColor(0);
      propertyRecycler.smoothScrollToPosition(0);
    }
  }

  private void applyFontFromSticker() {
    Sticker _sticker = stickerView.getCurrentSticker();
    if (_sticker instanceof TextSticker) {
      try {
        // The font is found by the path getFont() returns; a lookup failure selects the first font.
        int _index = fontAdapter.findFontPosition(((TextSticker) _sticker).getFont());
        fontAdapter.setSelectedPosition(_index);
        propertyRecycler.smoothScrollToPosition(_index);
      } catch (Exception ex) {
        fontAdapter.setSelectedPosition(0);
        propertyRecycler.smoothScrollToPosition(0);
      }
    }
  }

  private void updatePropertyPanel() {
    Sticker sticker = stickerView.getCurrentSticker();
    if (sticker instanceof TextSticker) {
      Layout.Alignment _alignment = ((TextSticker) sticker).getAlignment();
      findViewById(R.id.image_view_text_left).setActivated(_alignment ==
          Layout.Alignment.ALIGN_NORMAL);
      findViewById(R.id.image_view_text_center).setActivated(_alignment ==
          Layout.Alignment.ALIGN_CENTER);
      findViewById(R.id.image_view_text_right).setActivated(_alignment ==
          Layout.Alignment.ALIGN_OPPOSITE);

      // The letter-spacing bar is two-way over 200, so 100 is added to centre the converted
      // getLetterSpacing().
      // Line spacing getLineSpacing() is converted over -30 to 100, the range LineSpacingListener
      // writes with.
      letterSpacingBar.setValue(100 + AppUtils.mapToSeekValue(
          ((TextSticker) sticker).getLetterSpacing(), 0, 0.6f, 200));
      lineSpacingBar.setValue(AppUtils.mapToSeekValue(
          ((TextSticker) sticker).getLineSpacing(), -30, 100, 100));
    } else {
      // A non-text selection closes the alignment panel.
      resetPanel();
    }
  }

  private void updateStrokeProperties() {
    Sticker sticker = stickerView.getCurrentSticker();
    if (sticker instanceof TextSticker) {
      // Width is read as getStrokeWidth() times 10 over 0–100, the inverse of StrokeWidthListener's
      // division by
      // 10; alpha getStrokeAlpha() is read over 0–255.
      strokeWidthBar.setValue(AppUtils.mapToSeekValue(
          ((TextSticker) sticker).getStrokeWidth() * 10, 0, 100, 100));
      strokeAlphaBar.setOneWay(true);
      strokeAlphaBar.setValue(AppUtils.mapToSeekValue(
          ((TextSticker) sticker).getStrokeAlpha(), 0, 255, 100));

      try {
        // The stroke colour getStrokeColor() is matched after dropping its first character, so
        // "#FF0000" is
        // looked up as "FF0000".
        int _index = colorAdapter.indexOfColor(
            ((TextSticker) sticker).getStrokeColor().substring(1));
        propertyRecycler.smoothScrollToPosition(_index);
        colorAdapter.setSelectedColor(_index);
      } catch (Exception ex) {
        propertyRecycler.smoothScrollToPosition(0);
        colorAdapter.setSelectedColor(0);
      }
    } else if (activePanel != null) {
      resetPanel();
    }
  }

  private void updateOpacityBar() {
    if (stickerView.getCurrentSticker() != null) {
      // getAlpha() is read over 0–255, the range OpacityRotateListener writes through setAlpha().
      opacityBar.setValue(
          AppUtils.mapToSeekValue(stickerView.getCurrentSticker().getAlpha(), 0, 255, 100));
    }
  }

  private void updateRotationBar() {
    if (stickerView.getCurrentSticker() != null) {
      // opacityBar doubles as the rotation bar. getCurrentAngle() is shifted by 180 onto a 0–360
      // scale, so -90
      // is passed as 90 and 0 as 180.
      opacityBar.setValue(AppUtils.mapToSeekValue(
          (int) stickerView.getCurrentSticker().getCurrentAngle() + 180, 0, 360, 100));
    }
  }

  private void loadSignatureSticker(final String path) {
    try {
      // The new sticker is of type SIGNATURE, which saveTemplate writes as 4, and gets
      // setColor(-1),
      // while photos and downloaded stickers get setColor(-2).
      ImageLoader.getInstance().loadImage("file://" + path.replace("file:/", ""),
          appContext.getDisplayImageOptions(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
              super.onLoadingComplete(imageUri, view, loadedImage);
              com.xiaopo.flying.sticker.DrawableSticker _s = new com.xiaopo.flying.sticker.DrawableSticker(loadedImage);
              _s.setAlpha(255);

              _s.setPath(path);
              _s.setColor(-1);
              _s.setType(Sticker.Type.SIGNATURE);
              stickerView.addSticker(_s);
            }
          });
    } catch (Exception | OutOfMemoryError ex) {
      ex.printStackTrace();
    }
  }

  private void loadImageSticker(final Uri imageUri) {
    try {
      // Inside the callback, the imageUri parameter hides the method argument, so G receives the
      // loader's URI string rather than the original Uri.
      ImageLoader.getInstance().loadImage("file://" + imageUri.toString().replace("file:/", ""),
          appContext.getDisplayImageOptions(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
              super.onLoadingComplete(imageUri, view, loadedImage);
              com.xiaopo.flying.sticker.DrawableSticker _s = new com.xiaopo.flying.sticker.DrawableSticker(loadedImage);
              _s.setAlpha(255);
              _s.setPath(imageUri);
              _s.setType(Sticker.Type.PHOTO);
              _s.setColor(-2);
              stickerView.addSticker(_s);
            }
          });
    } catch (Exception | OutOfMemoryError ex) {
      ex.printStackTrace();
    }
  }

  // Creates a sticker of the same kind with the original's settings, copies its matrix through
  // setMatrix,
  // adds it with addStickerInPlace, moves the new matrix by 50 in each direction so the copy is
  // offset from the
  // original, and selects it. Nothing happens when no sticker is selected.
  private void duplicateSticker() {
    if (stickerView.getStickerCount() > 0) {
      Sticker sticker = stickerView.getCurrentSticker();
      if (sticker instanceof TextSticker) {
        Typeface _typeface = Typeface.createFromAsset(getAssets(),
            ((TextSticker) sticker).getFont());
        TextSticker _s = new TextSticker(this);

        // TextLayouts.create gets "CENTER" and 0 for the spacing argument; the original alignment
        // and spacing
        // follow through setAlignment, setLetterSpacing and setLineSpacing.
        _s.setLayout(com.xiaopo.flying.sticker.TextLayouts.create(((TextSticker) sticker).getText(),
            30, _typeface, "CENTER", ((TextSticker) sticker).getLineSpacing(), 0));
        _s.setText(((TextSticker) sticker).getText());
        _s.setFont(((TextSticker) sticker).getFont());
        _s.setColor(((TextSticker) sticker).getColor());
        _s.setAlignment(((TextSticker) sticker).getAlignment());
        _s.setAlpha(sticker.getAlpha());
        _s.setType(Sticker.Type.TEXT);
        _s.setTextSize(30 * getResources()
            .getDisplayMetrics().density);
        _s.setStrokeWidth(((TextSticker) sticker).getStrokeWidth());
        _s.setStrokeColor(((TextSticker) sticker).getStrokeColor());
        _s.setLetterSpacing(((TextSticker) sticker).getLetterSpacing());
        _s.setLineSpacing(((TextSticker) sticker).getLineSpacing());
        _s.setMatrix(sticker.getMatrix());
        stickerView.addStickerInPlace(_s);
        _s.getMatrix().postTranslate(50, 50);
        stickerView.setCurrentSticker(_s);
      } else if (sticker instanceof com.xiaopo.flying.sticker.DrawableSticker) {
        if (((com.xiaopo.flying.sticker.DrawableSticker) sticker).getType() == Sticker.Type
            .PHOTO
        ) {
          // Photos are first copied under a new name in the image directory, and the copy is
          // decoded and becomes the duplicate's path. If the copy fails, opening the new file
          // throws, the error is logged and no duplicate is added.
          String _imageName =
              getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".png";
          String _imagePath =
              new File(AppUtils.getImageDirectory(getApplicationContext()) + _imageName).getAbsolutePath();
          Bitmap bitmap = null;
          if (((com.xiaopo.flying.sticker.DrawableSticker) sticker).getType() ==
              Sticker.Type.PHOTO) {
            File _file =
                new File(sticker.getPath().replace("/file:", ""));
            try {
              FileUtils.copyFile(_file.getAbsolutePath().replace("/file:", ""),
                  _imagePath);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          try {
            FileInputStream fis = new FileInputStream(_imagePath);
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            com.xiaopo.flying.sticker.DrawableSticker _s = new com.xiaopo.flying.sticker.DrawableSticker(bitmap);
            _s.setType(((com.xiaopo.flying.sticker.DrawableSticker) sticker).getType());
            _s.setAlpha(((com.xiaopo.flying.sticker.DrawableSticker) sticker).getAlpha());
            _s.setPath(_imagePath);
            _s.setMatrix(sticker.getMatrix());
            stickerView.addStickerInPlace(_s);
            _s.getMatrix().postTranslate(50, 50);
            stickerView.setCurrentSticker(_s);
          } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
          }
        } else {
          try {
            // Other image stickers decode their original file again and keep the same path.
            String _stickerPath = ((com.xiaopo.flying.sticker.DrawableSticker) sticker).getPath().replace("/file:", "");
            FileInputStream fis_1 = new FileInputStream(_stickerPath);
            Bitmap bitmap_1 = BitmapFactory.decodeStream(fis_1);
            fis_1.close();
            com.xiaopo.flying.sticker.DrawableSticker _s = new com.xiaopo.flying.sticker.DrawableSticker(bitmap_1);
            _s.setType(((com.xiaopo.flying.sticker.DrawableSticker) sticker).getType());
            _s.setAlpha(((com.xiaopo.flying.sticker.DrawableSticker) sticker).getAlpha());
            _s.setColor(((com.xiaopo.flying.sticker.DrawableSticker) sticker).getColor());
            _s.setPath(_stickerPath);
            _s.setMatrix(sticker.getMatrix());
            stickerView.addStickerInPlace(_s);
            _s.getMatrix().postTranslate(50, 50);
            stickerView.setCurrentSticker(_s);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Sets the active property for the mode and loads the selected sticker's values into the
   * controls.
   */
  private void syncPropertyControls(@NonNull AppUtils.EditEvent type) {
    switch (type) {
      case I_MOVE:
      case T_MOVE:
      case SG_MOVE:
      case ST_MOVE:
        activeProperty = AppUtils.EditMode.MOVE;
        break;
      case I_OPACITY:
      case T_OPACITY:
      case SG_OPACITY:
      case ST_OPACITY:
        activeProperty = AppUtils.EditMode.OPACITY;
        // Set the seek bar to the current sticker's opacity
        Sticker _sticker = stickerView.getCurrentSticker();
        // Both sticker kinds read getAlpha() over 0–255 into the bar.
        if (_sticker instanceof TextSticker || _sticker instanceof com.xiaopo.flying.sticker.DrawableSticker) {
          opacityBar.setValue(
              AppUtils.mapToSeekValue(_sticker.getAlpha(), 0, 255, 100));
        }
        break;
      case I_ROTATE:
      case T_ROTATE:
      case SG_ROTATE:
      case ST_ROTATE:
        activeProperty = AppUtils.EditMode.ROTATE;
        Sticker currentSticker = stickerView.getCurrentSticker();
        if (currentSticker != null) {
          // Same 180 shift as updateRotationBar; for example, a getCurrentAngle() of 45 is passed
          // as 225 on the
          // 0–360 scale.
          float newProgress = AppUtils.mapToSeekValue((int) currentSticker.getCurrentAngle() + 180, 0, 360, 100);
          opacityBar.setValue(newProgress);
        }
        break;
      case T_STROKE:
        activeProperty = AppUtils.EditMode.STROKE;
        Sticker _sticker1 = stickerView.getCurrentSticker();
        if (_sticker1 instanceof TextSticker) {
          strokeWidthBar.setValue(AppUtils.mapToSeekValue(
              ((TextSticker) _sticker1).getStrokeWidth() * 10, 0, 100, 100));
          strokeAlphaBar.setValue(AppUtils.mapToSeekValue(
              ((TextSticker) _sticker1).getStrokeAlpha(), 0, 255, 100));
          try {
            // The stroke colour is matched with "#" removed; on failure the first colour is
            // selected.
            int _index = colorAdapter.indexOfColor(
                ((TextSticker) _sticker1).getStrokeColor().replace("#", ""));
            propertyRecycler.smoothScrollToPosition(_index);
            colorAdapter.setSelectedColor(_index);
          } catch (Exception ex) {
            ex.printStackTrace();
            propertyRecycler.smoothScrollToPosition(0);
            colorAdapter.setSelectedColor(0);
          }
        }
        break;
      case T_FONT:
        activeProperty = AppUtils.EditMode.FONT;
        Sticker _sticker_1 = stickerView.getCurrentSticker();
        if (_sticker_1 instanceof TextSticker) {
          try {
            int _index = fontAdapter.findFontPosition(((TextSticker) _sticker_1).getFont());
            fontAdapter.setSelectedPosition(_index);
            propertyRecycler.smoothScrollToPosition(_index);
          } catch (Exception ex) {
            fontAdapter.setSelectedPosition(0);
            propertyRecycler.smoothScrollToPosition(0);
          }
        }
        break;
      case I_COLOR:
      case T_COLOR:
      case SG_COLOR:
      case ST_COLOR:
        activeProperty = AppUtils.EditMode.COLOR;
        Sticker _sticker_2 = stickerView.getCurrentSticker();
        try {
          if (_sticker_2 != null) {
            // Same hex lookup as applyColorFromSticker, with the alpha pair dropped by
            // substring(2).
            int _index = colorAdapter.indexOfColor(
                Integer.toHexString(_sticker_2.getColor()).toUpperCase().substring(2));
            propertyRecycler.smoothScrollToPosition(_index);
            colorAdapter.setSelectedColor(_index);
          }
        } catch (Exception ex) {
          propertyRecycler.smoothScrollToPosition(0);
          colorAdapter.setSelectedColor(0);
        }
        break;
      case T_ALIGNMENT:
        activeProperty = AppUtils.EditMode.PROPERTY;
        Sticker _sticker_3 = stickerView.getCurrentSticker();

        if (_sticker_3 instanceof TextSticker) {
          Layout.Alignment _alignment = ((TextSticker) _sticker_3).getAlignment();
          findViewById(R.id.image_view_text_left).setActivated(_alignment ==
              Layout.Alignment.ALIGN_NORMAL);
          findViewById(R.id.image_view_text_center).setActivated(_alignment ==
              Layout.Alignment.ALIGN_CENTER);
          findViewById(R.id.image_view_text_right).setActivated(_alignment ==
              Layout.Alignment.ALIGN_OPPOSITE);
          // Same spacing conversions as updatePropertyPanel, including the offset of 100 for the
          // two-way letter-spacing bar.
          letterSpacingBar.setValue(100 + AppUtils.mapToSeekValue(
              ((TextSticker) _sticker_3).getLetterSpacing(), 0, 0.6f, 200));
          lineSpacingBar.setValue(AppUtils.mapToSeekValue(
              ((TextSticker) _sticker_3).getLineSpacing(), -30, 100, 100));
        }
        break;
    }
  }

  @Override
  public void onToolSelected(AppUtils.EditEvent event, int tabItemIndex) {
    tabItemRecycler.smoothScrollToPosition(tabItemIndex);
    currentMode = event;
    final View[] _panel = {propertyLayout};

    propertyLayout.setVisibility(View.GONE);
    propertyRecycler.setVisibility(View.GONE);
    seekBarLayout.setVisibility(View.GONE);
    opacityBar.setVisibility(View.GONE);
    strokeWidthBar.setVisibility(View.GONE);
    strokeAlphaBar.setVisibility(View.GONE);
    alignmentLayout.setVisibility(View.GONE);
    positionLayout.setVisibility(View.GONE);

    ConstraintLayout.LayoutParams _layoutParams =
        (ConstraintLayout.LayoutParams) propertyLayout.getLayoutParams();
    // Height 0 with topToBottom set to layoutWrapper is the default; T_ALIGNMENT switches to
    // WRAP_CONTENT
    // with topToBottom unset.
    _layoutParams.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
    _layoutParams.topToBottom = R.id.layoutWrapper;
    propertyLayout.setLayoutParams(_layoutParams);
    findViewById(R.id.propertyView).setBackground(ContextCompat.getDrawable(getApplicationContext(),
        R.drawable.shadow_background));
    // Add events skip the list reset. Every other event gets a new centre-snapping horizontal
    // layout manager and no adapter, which the cases below may replace.
    if ((currentMode == AppUtils.EditEvent.I_ADD || currentMode ==
        AppUtils.EditEvent.T_ADD || currentMode ==
        AppUtils.EditEvent.ST_ADD || currentMode == AppUtils.EditEvent.SG_ADD)) {

    } else {
      SnappyLinearLayoutManager layoutManager = new SnappyLinearLayoutManager(
          getApplicationContext(), LinearLayoutManager.HORIZONTAL,
          false);
      layoutManager.setSnapMode(SnapGravity.CENTER);
      layoutManager.setScrollInterpolator(new DecelerateInterpolator());
      propertyRecycler.setLayoutManager(layoutManager);
      propertyRecycler.setAdapter(null);
      _panel[0] = propertyLayout;
    }
    switch (currentMode) {
      case SG_ADD:
        showPanel(signatureLayout);
        return;
      case ST_ADD:
        // ST_ADD reopens the sticker grid after a sticker has been placed; otherwise it shows the
        // category list.
        _panel[0] = stickerMode ? stickerLayout : stickerCategoryLayout;
        showPanel(_panel[0]);
        return;
      case I_ADD:
        pickImage();
        return;
      case I_MOVE:
      case SG_MOVE:
      case ST_MOVE:
      case T_MOVE:
        propertyTitle.setText(getResources().getString(R.string.move));
        positionLayout.setVisibility(View.VISIBLE);
        break;
      case I_OPACITY:
      case SG_OPACITY:
      case ST_OPACITY:
      case T_OPACITY:
        propertyTitle.setText(getResources().getString(R.string.opacity));
        seekBarLayout.setVisibility(View.VISIBLE);
        opacityBar.setVisibility(View.VISIBLE);
        opacityBar.setOneWay(true);
        opacityBar.setValue(0);
        break;
      case I_ROTATE:
      case SG_ROTATE:
      case ST_ROTATE:
      case T_ROTATE:
        propertyTitle.setText(getResources().getString(R.string.rotate));
        seekBarLayout.setVisibility(View.VISIBLE);
        opacityBar.setVisibility(View.VISIBLE);
        opacityBar.setOneWay(false);
        // Rotation is two-way and starts at 50, the middle of 0–100. syncPropertyControls then
        // overwrites this with the selected sticker's angle.
        opacityBar.setValue(50);
        break;
      case SG_COLOR:
      case ST_COLOR:
      case T_COLOR:
        findViewById(R.id.propertyView).setBackground(ContextCompat.getDrawable(getApplicationContext(),
            R.drawable.shadow_background1));
        colorAdapter.updateItemSize(AppUtils.dpToPx(getApplicationContext(), 90), false);
        propertyTitle.setText(getResources().getString(R.string.color));
        propertyRecycler.setVisibility(View.VISIBLE);
        propertyRecycler.setAdapter(colorAdapter);
        break;
      case T_ADD:
        editText();
        return;
      case T_ALIGNMENT:
        // Below API 21 the alignment panel keeps the default height and constraint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          _layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
          _layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
          propertyLayout.setLayoutParams(_layoutParams);
        }
        propertyTitle.setText("Property");
        alignmentLayout.setVisibility(View.VISIBLE);

        break;
      case T_FONT:
        propertyTitle.setText(getResources().getString(R.string.fonts));
        propertyRecycler.setVisibility(View.VISIBLE);
        // Fonts are laid out as a two-row horizontal grid that snaps to the centre.
        SnappyGridLayoutManager layoutManager = new SnappyGridLayoutManager(
            getApplicationContext(), 2,
            LinearLayoutManager.HORIZONTAL,
            false);
        layoutManager.setSnapMode(SnapGravity.CENTER);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setScrollInterpolator(new DecelerateInterpolator());
        propertyRecycler.setLayoutManager(layoutManager);
        propertyRecycler.setAdapter(fontAdapter);
        break;
      case T_STROKE:
        findViewById(R.id.propertyView).setBackground(ContextCompat.getDrawable(getApplicationContext(),
            R.drawable.shadow_background1));
        propertyTitle.setText(getResources().getString(R.string.stroke));
        // Colour items are 10 percent of screenSize[1] in integer maths; for example, 1920 gives
        // 192.
        int _rate_1 = 10;
        _rate_1 = (_rate_1 * screenSize[1]) / 100;
        colorAdapter.updateItemSize(_rate_1, false);
        propertyRecycler.setVisibility(View.VISIBLE);
        propertyRecycler.setAdapter(colorAdapter);
        seekBarLayout.setVisibility(View.VISIBLE);
        strokeWidthBar.setVisibility(View.VISIBLE);
        strokeWidthBar.setOneWay(true);
        strokeWidthBar.setMaxValue(100);
        strokeWidthBar.setValue(0);
        strokeAlphaBar.setVisibility(View.VISIBLE);
        strokeAlphaBar.setOneWay(true);
        strokeAlphaBar.setValue(0);
        break;
    }
    // Only the non-add cases reach here, so activePanel is always the property panel at this
    // point.
    activePanel = _panel[0];
    syncPropertyControls(currentMode);
    showPanelAnimated(_panel[0]);
  }

  private void editText() {
    // A new text sticker starts with empty text and the app font.
    showTextEditDialog("", "app_font/AppFont.otf",
        true);
  }

  /**
   * Hands a layer row to the touch helper when its drag handle is pressed.
   */
  private void startLayerDrag(RecyclerView.ViewHolder holder) {
    // The null check covers a drag arriving before setupViews has created the helper, since the
    // adapter receives this callback first.
    if (layersTouchHelper != null) layersTouchHelper.startDrag(holder);
  }

  private void loadInterstitialAd() {

    if (interstitialAd == null) {
      AdRequest adRequest = new AdRequest.Builder().build();
      InterstitialAd.load(getApplicationContext(),
          getResources().getString(R.string.go_pop_ads),
          adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
              TemplateActivity.this.interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
              super.onAdFailedToLoad(loadAdError);
              TemplateActivity.this.interstitialAd = null;
            }
          });
    }
  }

  private void showInterstitialAd() {
    // Shows only for users with neither purchase and only when an ad has loaded. Dismissal clears
    // the ad and loads the next one; a failure to show only clears it.
    if (!hasRemoveAdsPurchase && !hasStickerPurchase) {
      if (interstitialAd != null) {
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
          @Override
          public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            TemplateActivity.this.interstitialAd = null;
            TemplateActivity.this.loadInterstitialAd();
          }

          @Override
          public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            TemplateActivity.this.interstitialAd = null;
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
        interstitialAd.show(TemplateActivity.this);
      }
    }
  }

  /**
   * Reacts to sticker events from the StickerView.
   */
  private class StickerEventListener implements StickerView.OnStickerOperationListener {

    @Override
    public void onStickerTouchedDown(Sticker sticker) {
      setDuplicateVisible(true);
      onStickerSelected(sticker);
    }

    @Override
    public void onTouchFinished() {
      if (stickerView.getCurrentSticker() != null) {
        setDuplicateVisible(true);
      }
    }

    @Override
    public void onStickerMoved(Sticker sticker) {
      setDuplicateVisible(true);
      if (activeProperty == AppUtils.EditMode.ROTATE && stickerView.getCurrentSticker() !=
          null) {
        float rotation_value = sticker.getCurrentAngle() + 180;
        opacityBar.setValue(AppUtils.mapToSeekValue(rotation_value, 0,
            360, 100));
      }
    }

    @Override
    public void onStickerDeleted(Sticker sticker) {
      stickerView.setCurrentSticker(null);
      resetPanel();
      setDuplicateVisible(false);
      Runtime.getRuntime().gc();
    }

    @Override
    public void onEmptySpaceTouched() {
      if (stickerView.getCurrentSticker() == null) {
        setDuplicateVisible(false);
      }
    }

    /**
     * Re-opens the text editor for a text sticker.
     */
    @Override
    public void onStickerDoubleTapped(Sticker sticker) {
      if (sticker instanceof TextSticker) {
        showTextEditDialog(((TextSticker) sticker).getText(), ((TextSticker) sticker).getFont(),
            false);
      }
    }

    @Override
    public void onStickerClicked(Sticker sticker) {
      onStickerSelected(sticker);
    }

    @Override
    public void f(Sticker sticker) {
    }

    @Override
    public void onStickerAdded(final Sticker sticker) {
      setDuplicateVisible(true);
      stickerView.post(() -> fitStickerToCanvas(sticker));
    }

    /**
     * Scales a text sticker to fit 90% of the canvas width and the full canvas height.
     */
    private void fitStickerToCanvas(Sticker sticker) {
      // The smaller ratio wins, using getWidth() and getHeight(), the values saved as width and
      // height. For
      // example, a 1000×800 canvas and a 300×100 sticker give 900/300 = 3 and 800/100 = 8, so the
      // scale is 3. Only text stickers are scaled.
      float _canvasLimit = (float) ((double) stickerView.getWidth()
          * 0.9) / (float) sticker.getWidth();
      float _h = (float) stickerView.getHeight() / (float) sticker.getHeight();
      if (_canvasLimit > _h) {
        _canvasLimit = _h;
      }
      if (sticker instanceof TextSticker) {
        stickerView.setScale(_canvasLimit);
      }
    }
  }

  /**
   * Listens to the opacity/rotation vertical seek bar. Opacity → sticker alpha 0–255. Rotation →
   * sticker angle 0–360°.
   */
  private class OpacityRotateListener implements VerticalSeekBar.OnSeekValueListener {

    /**
     * Captured at seek start, so a whole drag keeps editing the sticker that was selected when it
     * began.
     */
    private Sticker targetSticker;

    @Override
    public void onSeekStart(float value, float moveDiff) {
      if (stickerView.getStickerCount() > 0 && stickerView.getCurrentSticker() !=
          null) {
        targetSticker = stickerView.getCurrentSticker();
      }
      // When rotating, getCurrentAngle() is passed to setOldRotation at the start of each drag.
      if (targetSticker != null && activeProperty == AppUtils.EditMode.ROTATE) {
        stickerView.setOldRotation(targetSticker.getCurrentAngle());
        stickerView.invalidate();
      }
    }

    @Override
    public void onSeekStop(float value, float lastMoveDiff) {
      targetSticker = null;
    }

    @Override
    public void onSeekChange(float value, float moveDiff) {
      if (activeProperty == AppUtils.EditMode.OPACITY) {
        if (targetSticker == null) {
          return;
        }
        // Progress over a range of 100 is converted to 0–255 and passed to setAlpha, the value
        // updateOpacityBar reads back through getAlpha().
        int newProgress = (int) AppUtils.mapFromSeekValue(
            value, 0, 255, 100);
        targetSticker.setAlpha(newProgress);

      } else {
        if (activeProperty != AppUtils.EditMode.ROTATE || targetSticker == null) {
          return;
        }
        int newProgress = (int) value;
        // Values strictly between -5 and 5 become 0: 3.7 becomes 0, while 5 stays 5. The result is
        // then converted onto 0–360.
        if (value > -5 && value < 5) {
          newProgress = 0;
        }
        float scaledProgress =
            AppUtils.mapFromSeekValue(newProgress, 0, 360, 100);
        stickerView.setStickerRotation(scaledProgress);
      }
      stickerView.invalidate();
    }
  }

  /**
   * Listens to the stroke-alpha vertical seek bar (0–255).
   */
  private class StrokeAlphaListener implements VerticalSeekBar.OnSeekValueListener {

    private Sticker targetSticker;

    @Override
    public void onSeekStart(float value, float moveDiff) {
      if (stickerView.getStickerCount() > 0 && stickerView.getCurrentSticker() !=
          null) {
        targetSticker = stickerView.getCurrentSticker();
      }
    }

    @Override
    public void onSeekStop(float value, float lastMoveDiff) {
      targetSticker = null;
    }

    @Override
    public void onSeekChange(float value, float moveDiff) {
      // Only acts in the stroke panel on a text sticker; progress is converted to 0–255 and passed
      // to setStrokeAlpha.
      if (activeProperty == AppUtils.EditMode.STROKE) {
        if (targetSticker == null || !(targetSticker instanceof TextSticker)) {
          return;
        }
        ((TextSticker) targetSticker).setStrokeAlpha((int) AppUtils.mapFromSeekValue(
            value, 0, 255, 100));
        stickerView.invalidate();
      }
    }
  }

  /**
   * Listens to the stroke-width vertical seek bar.
   */
  private class StrokeWidthListener implements VerticalSeekBar.OnSeekValueListener {

    private Sticker targetSticker;

    @Override
    public void onSeekStart(float value, float moveDiff) {
      if (stickerView.getStickerCount() > 0 && stickerView.getCurrentSticker() !=
          null) {
        targetSticker = stickerView.getCurrentSticker();
      }
    }

    @Override
    public void onSeekStop(float value, float lastMoveDiff) {
      targetSticker = null;
    }

    @Override
    public void onSeekChange(float value, float moveDiff) {
      // The bar value is divided by 10 before conversion, so 50 becomes 5; updateStrokeProperties
      // multiplies getStrokeWidth() by 10 to reverse this.
      if (activeProperty == AppUtils.EditMode.STROKE) {
        if (targetSticker == null || !(targetSticker instanceof TextSticker)) {
          return;
        }
        float _strokeVal =
            AppUtils.mapFromSeekValue(value / 10, 0, 100, 100);
        ((TextSticker) targetSticker).setStrokeWidth(_strokeVal);
        stickerView.invalidate();
      }
    }
  }

  /**
   * Listens to the line-spacing vertical seek bar and rebuilds the text layout when released.
   */
  private class LineSpacingListener implements VerticalSeekBar.OnSeekValueListener {

    private TextSticker selectedSticker;

    @Override
    public void onSeekStart(float value, float moveDiff) {
      // setShowIconsAndBorder(false, false) is called when a drag starts and (true, true) when it
      // stops.
      stickerView.setShowIconsAndBorder(false, false);
      if (stickerView.getStickerCount() > 0 && stickerView.getCurrentSticker() !=
          null && stickerView.getCurrentSticker() instanceof TextSticker) {
        selectedSticker = (TextSticker) stickerView.getCurrentSticker();
      }
    }

    @Override
    public void onSeekStop(float value, float lastMoveDiff) {
      selectedSticker = null;
      stickerView.setShowIconsAndBorder(true, true);
      if (stickerView.getCurrentSticker() instanceof TextSticker) {
        TextSticker _st = (TextSticker) stickerView.getCurrentSticker();
        // On release, setLayout receives TextLayouts.rebuild for the current text sticker, even if
        // the selection
        // changed during the drag.
        _st.setLayout(com.xiaopo.flying.sticker.TextLayouts.rebuild(_st));
        stickerView.invalidate();
      }
    }

    @Override
    public void onSeekChange(float value, float moveDiff) {
      if (selectedSticker != null) {
        // Progress is converted onto -30 to 100 and passed to setLineSpacing; updatePropertyPanel
        // reads getLineSpacing()
        // back over the same range.
        selectedSticker.setLineSpacing(AppUtils.mapFromSeekValue(value, -30, 100, 100));
        stickerView.invalidate();
      }
    }
  }

  /**
   * Listens to the letter-spacing vertical seek bar. Maps progress over a range of 200 to a
   * spacing of up to 0.6.
   */
  private class LetterSpacingListener implements VerticalSeekBar.OnSeekValueListener {

    private TextSticker selectedSticker;

    @Override
    public void onSeekStart(float value, float moveDiff) {
      stickerView.setShowIconsAndBorder(false, false);
      if (stickerView.getStickerCount() > 0 && stickerView.getCurrentSticker() !=
          null && stickerView.getCurrentSticker() instanceof TextSticker) {
        selectedSticker = (TextSticker) stickerView.getCurrentSticker();
      }
    }

    @Override
    public void onSeekStop(float value, float lastMoveDiff) {
      stickerView.setShowIconsAndBorder(true, true);
      stickerView.invalidate();
      selectedSticker = null;
    }

    @Override
    public void onSeekChange(float value, float moveDiff) {
      if (selectedSticker != null) {
        // Progress over 200 is converted onto 0 to 0.6. Results strictly between -0.01 and 0.01
        // become 0, so 0.005 is stored as 0. Every change passes a new TextLayouts.create result
        // with the
        // spacing to setLayout, then stores it with setLetterSpacing.
        float _spacing =
            AppUtils.mapFromSeekValue(value, 0, 0.6f, 200);
        // Very small values round to 0
        if (_spacing > -0.01 && _spacing < 0.01) {
          _spacing = 0;
        }
        String _align = selectedSticker.getAlignment() == Layout.Alignment.ALIGN_NORMAL ?
            "LEFT" :
            selectedSticker.getAlignment() == Layout.Alignment.ALIGN_OPPOSITE ?
                "RIGHT" : "CENTER";
        selectedSticker.setLayout(com.xiaopo.flying.sticker.TextLayouts.create(
            selectedSticker.getText(), 30,
            com.xiaopo.flying.sticker.FontCache.get(getApplicationContext(),
            selectedSticker.getFont()),
            _align, selectedSticker.getLineSpacing(),
            _spacing));
        selectedSticker.setLetterSpacing(_spacing);
        stickerView.invalidate();
      }
    }
  }
}
