/*
 * Shows a grid of watermark templates in two modes: server templates listed in a downloaded
 * items.json, and the user's saved designs read from TemplateDatabase. isMyDesignMode decides
 * which of the two lists the single TemplateAdapter shows. Tapping a server template downloads and
 * unzips its archive when needed, then OpenTemplateTask reads document.json and opens
 * MainActivity. Tapping a saved design opens its stored background, or starts a new image pick
 * that goes through UCrop into MainActivity; several picked images go to MultiEditorActivity
 * instead. Purchase flags from PurchaseStore gate ads and the multi-image limit. Each started
 * screen has its own request code, which sends its result to a matching branch in
 * onActivityResult.
 */
package com.tordevik.watermark.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.tordevik.watermark.R;
import com.tordevik.watermark.multiImage.MultiEditorActivity;
import com.tordevik.watermark.utility.ApplicationClass;
import com.tordevik.watermark.utility.AppUtils;
import com.tordevik.watermark.utility.ConnectivityChecker;
import com.tordevik.watermark.utility.HttpRequest;
import com.tordevik.watermark.utility.PurchaseStore;
import com.tordevik.watermark.utility.TemplateDatabase;
import com.tordevik.watermark.utility.UniformSpacingDecoration;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.evrolix.multi.picker.activity.ImagePickerLauncher;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.model.AspectRatio;
import com.yalantis.ucrop.util.FileUtils;

import app.gallery.picker.GalleryPicker;
import app.progress.ProgressDialog;
import app.ui.adapter.TemplateAdapter;
import app.model.ImageItem;
import app.model.OverlayStyle;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Serves as click listener for the toolbar, tabs and fab, as the adapter's listener for taps on a
 * cell and on its more button, and as the EasyPermissions callback for the storage request. All
 * three routes end in methods of this class.
 */
public class HomeActivity extends AppCompatActivity
        implements View.OnClickListener, TemplateAdapter.OnTemplateActionListener, EasyPermissions.PermissionCallbacks {

    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager staggeredLayoutManager;
    private TemplateAdapter templateAdapter;
    private RecyclerView settingsRecycler;
    private Drawable myDesignIcon;
    private Drawable templateIcon;
    private AppCompatTextView toolbarTitle;
    private AppCompatTextView proButton;
    private FloatingActionButton createFab;
    private LinearLayout serverTemplateProgress;
    private LinearLayout noTemplateLayout;
    private ConstraintLayout downloadProgressLayout;
    private ContentLoadingProgressBar downloadProgressBar;
    private MaterialButton cancelDownloadButton;
    private Typeface fontTypeface;
    private AppCompatImageView backButton;
    private AppCompatTextView templateTab;
    private AppCompatTextView myDesignTab;
    private ConnectivityChecker networkChecker;
    /**
     * Saved designs from the database. After each delete, rename, duplicate or return from the
     * editor it is replaced by a fresh query rather than edited in place, and the tab switch in
     * onClick pushes it to the adapter.
     */
    private ArrayList<ImageItem> myTemplates = new ArrayList<>();
    /**
     * Server templates parsed from items.json. It is final because both the cached-file parser and
     * the download listener clear and refill this same list. onClick treats a size of zero as the
     * sign that the list still has to be loaded.
     */
    private final ArrayList<ImageItem> serverTemplates = new ArrayList<>();
    private ApplicationClass applicationClass;
    private TemplateDatabase templateDatabase;
    /**
     * Captured when switching to My Design, so it holds the scroll position of the server-template
     * grid; the template branch of onClick restores it.
     */
    private Parcelable myDesignScrollState;
    /**
     * Captured when switching back to the template tab, so it holds the My Design scroll position;
     * the My Design branch of onClick restores it.
     */
    private Parcelable templateScrollState;
    /**
     * False shows server templates and true shows saved designs. The list loaders check it so that
     * a late list download does not replace the saved designs on screen.
     */
    private boolean isMyDesignMode = false;
    /**
     * A position of -1 marks a brand-new design. handleCropResult reads selectedTemplate only when
     * the position is not -1, and then adds position, id and name to the editor intent.
     */
    private ImageItem selectedTemplate = null;
    private int selectedTemplatePosition = -1;
    /**
     * Index into the aspect ratio list that startCrop passes to UCrop: 0 is the original ratio, 1
     * is 1:1.
     */
    private int cropRatioPosition = 0;
    /**
     * Id returned by start() on the template zip download. onBackPressed uses it to pause that
     * download.
     */
    private int downloadTaskId;
    /**
     * Path of the picked image before cropping. handleCropResult refuses to open the editor while
     * it is null.
     */
    private String originalImagePath;
    /**
     * Purchase flags read in onCreate and again after the purchase or settings screen returns.
     * Either flag suppresses interstitial ads. hasStickers also hides the pro button at start and
     * lifts the three-image limit.
     */
    private boolean hasRemovedAds = false;
    private boolean hasStickers = false;
    /**
     * Records which picker asked for the storage permission, so onPermissionsGranted can reopen
     * the same one. The purchase-return branch also reads it to tell whether a multi-image
     * selection is waiting.
     */
    private boolean isSingleImageMode = true;
    /**
     * Last multi-image selection. It is kept while the upsell dialog is open so that a completed
     * purchase can forward it to MultiEditorActivity, and it is cleared when that editor returns.
     */
    private ArrayList<String> selectedImagePaths = new ArrayList<>();
    /**
     * Null whenever no ad is ready. It is cleared after dismissal and after a failed show; only
     * dismissal requests a new one.
     */
    private InterstitialAd interstitialAd;
    /**
     * Holds the unzip subscriptions so onDestroy can dispose them, which stops results from
     * arriving after the activity is gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Reuses onBackPressed, whose first branch pauses the download while the progress layout is
     * visible.
     */
    private void onCancelDownloadClick(View view) {
        onBackPressed();
    }

    /**
     * Runs when the user confirms a deletion. It removes the row from the adapter, the record from
     * the database and the design's folder, which is named by its id under the template dir, then
     * closes both the alert and the bottom sheet. All steps share one try, so an exception prints
     * and skips whatever steps follow it.
     */
    private void deleteTemplate(int position, ImageItem template, BottomSheetDialog bottomSheetDialog,
                                 DialogInterface dialogInterface, int which) {
        try {
            // Keeps removeItem from running on an empty adapter.
            if (templateAdapter.getItemCount() > 0) {
                templateAdapter.removeItem(position);
            }

            templateDatabase.deleteTemplate(template.getId());
            // Reloaded so that the empty-state check below counts only the designs that remain.
            myTemplates = templateDatabase.getTemplates(false);
            AppUtils.deleteDirectory(new File(AppUtils.getTemplateDir(getApplicationContext()), "" + template.getId()));

            dialogInterface.dismiss();
            bottomSheetDialog.dismiss();

            // The empty-state layout appears only when the My Design tab is active and no designs
            // are left; for example, deleting the last of one design shows it.
            noTemplateLayout.setVisibility(isMyDesignMode && myTemplates.size() <= 0
                    ? View.VISIBLE : View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 1013 sends the purchase screen's result to the branch that rereads the purchase
     * flags and may resume the pending multi-image selection.
     */
    private void onPurchaseClick(android.app.Dialog dialog, View view) {
        startActivityForResult(new Intent(HomeActivity.this, PurchaseActivity.class), 1013);
        dialog.dismiss();
    }

    /**
     * Picks one image in one of three ways. Without storage permission it asks for it under
     * request code 4099, and onPermissionsGranted calls back here. On Lollipop and later it uses
     * the multi picker limited to one image; on older versions it uses GalleryPicker. Both pickers
     * report under request code 4098, and onActivityResult turns that result into a crop.
     */
    private void pickSingleImage() {
        // Set before the permission check so that a later grant resumes the single-image picker
        // rather than the multi one.
        isSingleImageMode = true;

        if (needsStoragePermission()) {
            String rationale = getString(R.string.rationale_permission);
            EasyPermissions.requestPermissions(this, rationale, 4099, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ImagePickerLauncher multiPicker = new ImagePickerLauncher(HomeActivity.this);
            // Differs from the setup in pickMultipleImages only in selection mode, maximum count
            // and request code.
            multiPicker.setMediaType(0);
            multiPicker.setThemeColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            multiPicker.setSelectionMode(0);
            multiPicker.setMaxCount(1);
            multiPicker.setRequestCode(4098);
            multiPicker.start();
        } else {
            // This older picker returns its selection in its own string extra rather than
            // KEY_DATA_RESULT, and onActivityResult parses that extra as a URI.
            GalleryPicker.Config options = new GalleryPicker.Config();
            options.setMimeTypes("image/jpeg", "image/png");
            options.setFontPath("assets://app_font/AppFont.otf");

            options.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
            options.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            options.setToolbarTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));

            options.setHighlightColor(Color.parseColor("#00a78f"));
            options.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            options.setAccentColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));

            GalleryPicker picker = GalleryPicker.with(HomeActivity.this);
            picker.setRequestCode(4098);
            picker.setConfig(options);
            picker.start();
        }
    }

    /**
     * Picks up to 20 images under request code 4097. The result branch checks the purchase state
     * before it opens MultiEditorActivity. There is no pre-Lollipop fallback here, unlike in
     * pickSingleImage.
     */
    private void pickMultipleImages() {
        // Makes a later permission grant reopen this picker, and tells the purchase-return branch
        // that a multi selection may be waiting.
        isSingleImageMode = false;

        if (needsStoragePermission()) {
            String rationale = getString(R.string.rationale_permission);
            EasyPermissions.requestPermissions(this, rationale, 4099, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            ImagePickerLauncher multiPicker = new ImagePickerLauncher(HomeActivity.this);
            multiPicker.setMediaType(0);
            multiPicker.setThemeColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            multiPicker.setSelectionMode(1);
            multiPicker.setMaxCount(20);
            multiPicker.setRequestCode(4097);
            multiPicker.start();
        }
    }

    /**
     * Fills serverTemplates from the cached items.json in the template list dir. With no cache, it
     * starts a download whose listener in downloadTemplateList parses the file. With a cache, it
     * parses at once and then starts TemplateListSyncTask with the cached entry count for
     * comparison. For example, a cache with 12 entries against a server list of 14 makes the sync
     * task delete the cache and download it again.
     */
    private void loadTemplateList() {
        String templateListUrl = getResources().getString(R.string.template_list_json);
        File templateListFile = new File(AppUtils.getTemplateListDir(getApplicationContext()), "items.json");

        if (!templateListFile.exists()) {
            downloadTemplateList(templateListUrl, templateListFile.getAbsolutePath()).start();
        } else {
            String rawJson = AppUtils.readFile(getApplicationContext(),
                    new File(AppUtils.getTemplateListDir(getApplicationContext()), "items.json").getAbsolutePath());
            // A file that cannot be read leaves the list as it was and skips the sync.
            if (rawJson == null) return;

            try {
                serverTemplates.clear();
                JSONArray dataArray = new JSONObject(rawJson).getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject item = dataArray.getJSONObject(i);
                    String name = item.getString("title");
                    String slug = item.getString("slug");
                    String thumb = item.getString("thumb");
                    // Width and height are optional; a missing key gives 0.
                    int width = item.has("width") ? item.getInt("width") : 0;
                    int height = item.has("height") ? item.getInt("height") : 0;

                    // Server items get id -1, empty item JSON and date, and a final true that
                    // marks them as server templates. The slug later names both the zip and its
                    // extracted folder.
                    serverTemplates.add(new ImageItem(-1, name, thumb, "", "", 0, false, width, height, slug, true));
                }

                // The list goes to the adapter only while the template tab is showing; otherwise
                // the template branch of onClick pushes serverTemplates when the user switches
                // tabs.
                if (!isMyDesignMode) {
                    templateAdapter.setItems(serverTemplates, false);
                    serverTemplateProgress.setVisibility(View.GONE);
                }

                // Started only after a successful parse, so a cache that fails to parse is never
                // compared with the server.
                new TemplateListSyncTask(dataArray.length()).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class TemplateListSyncTask extends AsyncTask<Void, Void, Void> {
        private int expectedTemplateCount;

        TemplateListSyncTask(int count) {
            this.expectedTemplateCount = count;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpRequest httpRequest = new HttpRequest();
                String url = getResources().getString(R.string.template_list_json);
                String response = httpRequest.makeRequest(url, new HashMap<String, String>() {}, "GET");

                JSONObject json = new JSONObject(response);
                JSONArray dataArray = json.getJSONArray("data");

                // The cached list is refreshed when the server reports a different number of templates
                if (expectedTemplateCount != dataArray.length()) {
                    String templateListUrl = getResources().getString(R.string.template_list_json);
                    File templateListFile = new File(AppUtils.getTemplateListDir(getApplicationContext()), "items.json");
                    if (templateListFile.exists()) templateListFile.delete();
                    downloadTemplateList(templateListUrl, templateListFile.getAbsolutePath()).start();
                }

            } catch (Exception e) {
                // A network or parse failure leaves the cached file untouched.
                e.printStackTrace();
            }
            return null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class OpenTemplateTask extends android.os.AsyncTask<Void, Void, String> {
        private String documentPath;
        private String backgroundFileName;
        private File templateFolder;
        private float templateWidth;
        private float templateHeight;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // documentPath stays null when nothing is selected or the folder is missing, and
            // doInBackground then returns null without reading anything.
            if (applicationClass.getSelectedTemplate() != null) {
                templateFolder = new File(AppUtils.getServerTemplateDir(getApplicationContext()),
                        applicationClass.getSelectedTemplate().getSlug());
                if (templateFolder.isDirectory()) {
                    documentPath = templateFolder.getAbsolutePath() + "/document.json";
                }
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            if (documentPath != null && !documentPath.equals("")) {

                try {
                    String rawJson = AppUtils.readFile(getApplicationContext(), documentPath);
                    if (rawJson == null) return null;

                    JSONObject jsonObject = new JSONObject(rawJson);
                    // Width and height are read as strings and parsed as floats, which matches
                    // ExportTemplateTask writing them inside quotes.
                    backgroundFileName = jsonObject.getString("background");
                    templateWidth = Float.parseFloat(jsonObject.getString("width"));
                    templateHeight = Float.parseFloat(jsonObject.getString("height"));

                    // ExportTemplateTask writes item_json as an unquoted array. org.json's
                    // getString turns a non-string value into its JSON text, so the editor
                    // receives the array as a string.
                    return jsonObject.getString("item_json");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String itemJson) {
            super.onPostExecute(itemJson);

            // Nothing is launched when reading failed; the progress UI below is reset in both
            // cases.
            if (itemJson != null && !itemJson.equals("")) {
                applicationClass.getSelectedTemplate().setItemJson(itemJson);


                // position and template_id of -1 mark a server template that has not been saved as
                // a design yet. image_path and image_original both point at the extracted
                // background.
                Intent intent = new Intent(HomeActivity.this, MainActivity.class)
                        .putExtra("position", -1)
                        .putExtra("template_id", -1)
                        .putExtra("template_name", applicationClass.getSelectedTemplate().getTitle())
                        .putExtra("image_path", templateFolder + "/" + backgroundFileName)
                        .putExtra("image_original", templateFolder + "/" + backgroundFileName)
                        .putExtra("crop_ratio_position", 0)
                        .putExtra("is_server_template", true)
                        .putExtra("WIDTH", templateWidth)
                        .putExtra("HEIGHT", templateHeight);
                startActivityForResult(intent, 4100);

                // The interstitial is tried on every server-template open, subject to the purchase
                // and loaded-ad checks in showInterstitialAd.
                showInterstitialAd();
            }

            // Clears the full, indeterminate state that the download listener's completed callback
            // leaves on the bar.
            downloadProgressBar.setIndeterminate(false);
            downloadProgressBar.setProgress(0);
            downloadProgressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Writes each adapter row's index as its order and saves the row, then closes the database. It
     * saves whatever list the adapter shows at that moment, and it runs in both onStop and
     * onDestroy.
     */
    private void saveTemplateState() {
        if (templateDatabase != null) {
            for (int i = 0; i < templateAdapter.getItemCount(); i++) {
                ImageItem template = templateAdapter.getItems().get(i);
                template.setOrder(i);
                templateDatabase.updateTemplate(template);
            }
            templateDatabase.close();
        }
    }

    /**
     * Builds a FileDownloader task for one template zip. The false flag makes path a file path
     * rather than a directory. The progress bar travels as the task's tag and receives byte counts
     * in progress. On completion the zip is unzipped into the server template dir, which leads to
     * OpenTemplateTask; the bar is filled and set indeterminate and the cancel button hidden until
     * that task resets them.
     */
    private BaseDownloadTask createDownloadTask(String url, final String path) {
        BaseDownloadTask task = FileDownloader.getImpl().create(url);
        task.setPath(path, false);
        // Allows up to 300 progress callbacks per download and updates the speed at most every 400
        // ms.
        task.setCallbackProgressTimes(300);
        task.setMinIntervalUpdateSpeed(400);
        task.setTag(downloadProgressBar);
        task.setListener(new FileDownloadSampleListener() {
            protected void completed(BaseDownloadTask task) {
                super.completed(task);

                String destination = AppUtils.getServerTemplateDir(getApplicationContext());
                // Extraction runs asynchronously, so the bar changes below happen before it
                // finishes.
                extractTemplate(path, destination);

                ((ContentLoadingProgressBar) task.getTag())
                        .setProgress(((ContentLoadingProgressBar) task.getTag()).getMax());
                ((ContentLoadingProgressBar) task.getTag()).setIndeterminate(true);
                cancelDownloadButton.setVisibility(View.GONE);
            }

            protected void error(BaseDownloadTask task, Throwable e2) {
                super.error(task, e2);
                // A failed download only toasts and hides the progress layout; the user can tap
                // the template again to retry.
                Toast.makeText(getApplicationContext(),
                        "There is problem to download template, please retry after some time.",
                        Toast.LENGTH_SHORT).show();
                downloadProgressLayout.setVisibility(View.GONE);
            }

            // Max and progress are both set on each callback from the reported byte counts; for
            // example, 250000 of 1000000 bytes fills a quarter of the bar.
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                super.progress(task, soFarBytes, totalBytes);
                ((ContentLoadingProgressBar) task.getTag()).setMax(totalBytes);
                ((ContentLoadingProgressBar) task.getTag()).setProgress(soFarBytes);
            }
        });
        return task;
    }

    /**
     * Same task setup as createDownloadTask but without a progress bar. On completion it parses
     * the saved file into serverTemplates with the same field rules as loadTemplateList, and shows
     * the list only while the template tab is active. The error and progress callbacks add nothing
     * beyond the base listener.
     */
    private BaseDownloadTask downloadTemplateList(String url, final String path) {
        BaseDownloadTask task = FileDownloader.getImpl().create(url);
        task.setPath(path, false);
        task.setCallbackProgressTimes(300);
        task.setMinIntervalUpdateSpeed(400);
        task.setListener(new FileDownloadSampleListener() {
            protected void completed(BaseDownloadTask task) {
                super.completed(task);

                // Cleared before parsing so that a repeated download replaces the entries instead
                // of appending to them.
                serverTemplates.clear();
                String rawJson = AppUtils.readFile(getApplicationContext(), path);

                if (rawJson != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(rawJson);
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject item = dataArray.getJSONObject(i);
                            String name = item.getString("title");
                            String slug = item.getString("slug");
                            String thumb = item.getString("thumb");
                            int width = item.has("width") ? item.getInt("width") : 0;
                            int height = item.has("height") ? item.getInt("height") : 0;

                            serverTemplates.add(new ImageItem(-1, name, thumb, "", "", 0, false, width, height, slug, true));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Runs even when parsing failed, so the adapter then gets whatever entries were
                // added before the failure, possibly none.
                if (!isMyDesignMode) {
                    templateAdapter.setItems(serverTemplates, false);
                    serverTemplateProgress.setVisibility(View.GONE);
                }
            }

            protected void error(BaseDownloadTask task, Throwable e2) {
                super.error(task, e2);
            }

            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                super.progress(task, soFarBytes, totalBytes);
            }
        });
        return task;
    }

    /**
     * Bottom sheet for one saved design. One layout holds two panels that are switched by
     * visibility: an info panel with delete, rename, duplicate and close buttons, and a rename
     * panel with a name field, update and cancel. Every text view and button gets the app font
     * before the sheet is shown.
     */
    private void showTemplateOptions(final ImageItem templateItem, final int position) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_custom_template, null);
        final BottomSheetDialog bottomSheetDialog =
                new BottomSheetDialog(this, R.style.BottomSheet);

        Window window = bottomSheetDialog.getWindow();
        // Setting the navigation bar color needs Lollipop or later.
        if (window != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        }

        bottomSheetDialog.setContentView(dialogView);

        final ConstraintLayout templateLayout =
                (ConstraintLayout) dialogView.findViewById(R.id.layoutTemplate);
        final ConstraintLayout renameLayout =
                (ConstraintLayout) dialogView.findViewById(R.id.layoutTemplateRename);

        templateLayout.setVisibility(View.VISIBLE);
        renameLayout.setVisibility(View.GONE);

        TextView templateNameText = (AppCompatTextView) dialogView.findViewById(R.id.templateName);
        TextView templateDateText = (AppCompatTextView) dialogView.findViewById(R.id.templateDate);

        Button deleteButton = (MaterialButton) dialogView.findViewById(R.id.buttonDeleteTemplate);
        Button renameButton = (MaterialButton) dialogView.findViewById(R.id.buttonRenameTemplate);
        Button duplicateButton = (MaterialButton) dialogView.findViewById(R.id.buttonDuplicateTemplate);
        Button dismissButton = (MaterialButton) dialogView.findViewById(R.id.buttonDismissTemplate);
        Button exportButton = (MaterialButton) dialogView.findViewById(R.id.buttonExportTemplate);
        exportButton.setVisibility(View.GONE);

        TextView renameTitleText = (AppCompatTextView) dialogView.findViewById(R.id.textViewRenameTitle);
        final AppCompatEditText nameEditText = (AppCompatEditText) dialogView.findViewById(R.id.editTextName);
        Button updateButton = (MaterialButton) dialogView.findViewById(R.id.buttonUpdateTemplate);
        Button cancelButton = (MaterialButton) dialogView.findViewById(R.id.buttonCancelTemplate);

        templateNameText.setTypeface(fontTypeface);
        templateDateText.setTypeface(fontTypeface);
        deleteButton.setTypeface(fontTypeface);
        renameButton.setTypeface(fontTypeface);
        duplicateButton.setTypeface(fontTypeface);
        dismissButton.setTypeface(fontTypeface);
        renameTitleText.setTypeface(fontTypeface);
        nameEditText.setTypeface(fontTypeface);
        updateButton.setTypeface(fontTypeface);
        cancelButton.setTypeface(fontTypeface);
        exportButton.setTypeface(fontTypeface);

        templateNameText.setText(templateItem.getTitle());

        // The stored date is a string of milliseconds since the epoch; for example, 86400000
        // formats as 02 Jan, 1970 in UTC, and the device's time zone applies.
        templateDateText.setText(new SimpleDateFormat("dd MMM, yyyy", Locale.US)
                .format(new Date(Long.parseLong(templateItem.getDate()))));

        nameEditText.setText(templateItem.getTitle());

        deleteButton.setOnClickListener(v -> confirmDeleteTemplate(position, templateItem, bottomSheetDialog, v));

        // Rename switches panels inside the same sheet instead of opening another dialog, and the
        // cancel button switches them back.
        renameButton.setOnClickListener(v -> startRenameTemplate(templateLayout, renameLayout, nameEditText, templateItem, v));

        duplicateButton.setOnClickListener(v -> duplicateTemplate(templateItem, position, bottomSheetDialog, v));

        exportButton.setOnClickListener(v -> exportTemplate(templateItem, bottomSheetDialog, v));

        dismissButton.setOnClickListener(v -> bottomSheetDialog.dismiss());

        updateButton.setOnClickListener(v -> applyTemplateRename(nameEditText, templateItem, position, bottomSheetDialog, v));

        cancelButton.setOnClickListener(v -> {
            templateLayout.setVisibility(View.VISIBLE);
            renameLayout.setVisibility(View.GONE);
        });

        // The keyboard action runs the same validation and save as the update button.
        nameEditText.setOnEditorActionListener((textView, actionId, event) -> onRenameEditorAction(templateItem, position, bottomSheetDialog, textView, actionId, event));

        bottomSheetDialog.show();
    }

    /**
     * Asks for confirmation in an alert. Only YES reaches deleteTemplate, which also closes the
     * bottom sheet passed in here.
     */
    private void confirmDeleteTemplate(int position, ImageItem templateItem,
                                       BottomSheetDialog bottomSheetDialog, View view) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        alertBuilder.setMessage("Do you want to delete template ?");

        alertBuilder.setPositiveButton("YES", (dialogInterface, which) ->
                deleteTemplate(position, templateItem, bottomSheetDialog, dialogInterface, which));

        alertBuilder.setNegativeButton("NO", (dialogInterface, which) -> dialogInterface.dismiss());

        AlertDialog alertDialog = alertBuilder.show();
        try {
            // Font styling is best effort; a failure is printed and the dialog keeps its default
            // font.
            AppUtils.applyDialogFont(alertDialog, fontTypeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the rename panel with the current title filled in, focuses the field and asks
     * implicitly for the soft keyboard.
     */
    private void startRenameTemplate(ConstraintLayout templateLayout, ConstraintLayout renameLayout,
                                     AppCompatEditText nameEditText, ImageItem templateItem, View view) {
        templateLayout.setVisibility(View.GONE);
        renameLayout.setVisibility(View.VISIBLE);
        nameEditText.setText(templateItem.getTitle());
        nameEditText.setFocusable(true);
        nameEditText.requestFocus();
        nameEditText.performClick();

        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Validates the trimmed name. An empty name, or one shorter than 4 or longer than 30
     * characters, shows a toast and keeps the sheet open. For example, "  Logo " trims to "Logo"
     * (4 characters) and passes, while "abc" fails. A valid name updates the item in place,
     * refreshes its adapter row, saves it and reloads myTemplates.
     */
    private void applyTemplateRename(AppCompatEditText nameEditText, ImageItem templateItem,
                                       int position, BottomSheetDialog bottomSheetDialog, View view) {
        String newName = nameEditText.getText().toString().trim();
        String error = null;

        if (newName.isEmpty()) {
            error = "Please enter valid name! ";
        } else if (newName.length() < 4 || newName.length() > 30) {
            error = "Template name in between 4 to 30 characters only.";
        }

        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        } else {
            templateItem.setTitle(newName);
            templateAdapter.notifyItemChanged(position);
            templateDatabase.updateTemplate(templateItem);

            myTemplates.clear();
            myTemplates = templateDatabase.getTemplates(false);

            bottomSheetDialog.dismiss();
        }
    }

    /**
     * Editor-action counterpart of applyTemplateRename, called for any action id. On invalid input
     * it returns true, which consumes the action and keeps the field in place. After a successful
     * save it returns false, which lets the default handling for the action run.
     */
    private boolean onRenameEditorAction(ImageItem templateItem, int position,
                                          BottomSheetDialog bottomSheetDialog, TextView textView, int actionId, KeyEvent keyEvent) {
        String newName = textView.getText().toString().trim();
        String error = null;

        if (newName.isEmpty()) {
            error = "Please enter valid name! ";
        } else if (newName.length() < 4 || newName.length() > 30) {
            error = "Template name in between 4 to 30 characters only.";
        }

        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return true;
        }

        templateItem.setTitle(newName);
        templateAdapter.notifyItemChanged(position);
        templateDatabase.updateTemplate(templateItem);

        myTemplates.clear();
        myTemplates = templateDatabase.getTemplates(false);

        bottomSheetDialog.dismiss();
        return false;
    }

    /**
     * Copies a saved design into a new database row and a new folder named by the new id. The
     * insert comes first because the folder name depends on the returned id. Then the thumbnail,
     * its myTemplate_ background and each item's image file are copied, and the item JSON is
     * rebuilt with the new paths and saved in a second update. The copy is placed right after the
     * source in the adapter.
     */
    private void duplicateTemplate(ImageItem templateItem, int position,
                                      BottomSheetDialog bottomSheetDialog, View view) {
        ImageItem newTemplateItem = new ImageItem(-1, templateItem.getTitle(), templateItem.getThumbPath(),
                templateItem.getItemJson(), templateItem.getDate(), templateAdapter.getItemCount() + 1,
                false, 0, 0, "", templateItem.isServerTemplate());
        newTemplateItem.setOrder(templateAdapter.getItemCount());
        // The copy's title becomes "c_" + the old title + "_" + System.currentTimeMillis(), so
        // Logo turns into c_Logo_ followed by the current milliseconds.
        newTemplateItem.setTitle("c_" + newTemplateItem.getTitle() + "_" + System.currentTimeMillis());

        // The returned row id names the copy's folder and is stored back on the item, so the later
        // update targets the new row.
        long newId = templateDatabase.insertTemplate(newTemplateItem);
        newTemplateItem.setId((int) newId);

        try {
            File newTemplateFolder = new File(AppUtils.getTemplateDir(getApplicationContext()), newId + "");

            if (!newTemplateFolder.isDirectory()) {
                newTemplateFolder.mkdirs();
            }

            File thumbFile = new File(templateItem.getThumbPath());
            File copyThumbFile = new File(newTemplateFolder, thumbFile.getName());

            // The full-size background sits beside the thumbnail under a myTemplate_ prefix
            FileUtils.copyFile(templateItem.getThumbPath(), copyThumbFile.getAbsolutePath());
            FileUtils.copyFile(templateItem.getThumbPath().replace("/Template_", "/myTemplate_"),
                    copyThumbFile.getAbsolutePath().replace("/Template_", "/myTemplate_"));

            newTemplateItem.setThumbPath(copyThumbFile.getAbsolutePath());

            StringBuilder jsonBuilder = new StringBuilder();
            jsonBuilder.append("[");

            JSONArray jsonArray = new JSONArray(templateItem.getItemJson());
            String separator = "";

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // Each overlay item is parsed into an OverlayStyle. Numbers stored as strings are
                // parsed; when absent, lineSpacing defaults to 1.0, matrix to empty and the
                // original size to "0". A missing required key throws and jumps to the catch
                // below.
                OverlayStyle bean = new OverlayStyle();
                bean.setType(jsonObject.getInt("type"));
                bean.setImagePath(jsonObject.getString("image_path"));
                bean.setColor(Integer.parseInt(jsonObject.getString("color")));
                bean.setAlpha(Integer.parseInt(jsonObject.getString("alpha")));
                bean.setRotation(Float.parseFloat(jsonObject.getString("rotation")));
                bean.setFont(jsonObject.getString("font"));
                bean.setLetterSpacing(Float.parseFloat(jsonObject.getString("letterSpacing")));
                bean.setLineSpacing(jsonObject.has("lineSpacing")
                        ? Float.parseFloat(jsonObject.getString("lineSpacing")) : 1.0f);
                bean.setScale(Float.parseFloat(jsonObject.getString("scale")));
                bean.setHeight(Float.parseFloat(jsonObject.getString("height")));
                bean.setWidth(Float.parseFloat(jsonObject.getString("width")));
                bean.setPointX(Float.parseFloat(jsonObject.getString("pointX")));
                bean.setPointY(Float.parseFloat(jsonObject.getString("pointY")));
                bean.setAlignment(jsonObject.getString("alignment"));
                bean.setStrokeColor(jsonObject.getString("strokeColor"));
                bean.setStrokeAlpha(jsonObject.getInt("strokeAlpha"));
                bean.setStrokeWidth(Float.parseFloat(jsonObject.getString("strokeWidth")));
                bean.setMatrix(jsonObject.has("matrix") ? jsonObject.getString("matrix") : "");
                bean.setOriginalWidth(jsonObject.has("original_width")
                        ? jsonObject.getString("original_width") : "0");
                bean.setOriginalHeight(jsonObject.has("original_height")
                        ? jsonObject.getString("original_height") : "0");

                // Only items whose type is not 0 have a file, which is copied into the new folder
                // so the copy no longer shares images with its source.
                if (bean.getType() != 0) {
                    if (bean.getImagePath().startsWith("file://")) {
                        bean.setImagePath(bean.getImagePath().replace("file://", ""));
                    } else if (bean.getImagePath().startsWith("/file:/")) {
                        bean.setImagePath(bean.getImagePath().replace("/file:/", ""));
                    }
                    File oldImageFile = new File(bean.getImagePath());
                    File newImageFile = new File(newTemplateFolder.getAbsolutePath() + "/" + oldImageFile.getName());
                    FileUtils.copyFile(oldImageFile.getAbsolutePath(), newImageFile.getAbsolutePath());
                    bean.setImagePath(newImageFile.getAbsolutePath());
                }

                // Every value, numbers included, is written as a quoted string. Readers therefore
                // parse numbers with parseInt and parseFloat, and getInt still works on the quoted
                // type because org.json converts numeric strings.
                jsonBuilder.append(separator).append("{\"type\"").append(":")
                        .append("\"").append(bean.getType()).append("\"")
                        .append(",").append("\"image_path\"").append(":")
                        .append("\"").append(AppUtils.escapeJson(bean.getImagePath())).append("\"")
                        .append(",").append("\"width\"").append(":")
                        .append("\"").append(bean.getWidth()).append("\"")
                        .append(",").append("\"height\"").append(":")
                        .append("\"").append(bean.getHeight()).append("\"")
                        .append(",").append("\"scale\"").append(":")
                        .append("\"").append(bean.getScale()).append("\"")
                        .append(",").append("\"color\"").append(":")
                        .append("\"").append(bean.getColor()).append("\"")
                        .append(",").append("\"alpha\"").append(":")
                        .append("\"").append(bean.getAlpha()).append("\"")
                        .append(",").append("\"rotation\"").append(":")
                        .append("\"").append(bean.getRotation()).append("\"")
                        .append(",").append("\"font\"").append(":")
                        .append("\"").append(bean.getFont()).append("\"")
                        .append(",").append("\"alignment\"").append(":")
                        .append("\"").append(bean.getAlignment()).append("\"")
                        .append(",").append("\"letterSpacing\"").append(":")
                        .append("\"").append(bean.getLetterSpacing()).append("\"")
                        .append(",").append("\"lineSpacing\"").append(":")
                        .append("\"").append(bean.getLineSpacing()).append("\"")
                        .append(",").append("\"pointX\"").append(":")
                        .append("\"").append(bean.getPointX()).append("\"")
                        .append(",").append("\"pointY\"").append(":")
                        .append("\"").append(bean.getPointY()).append("\"")
                        .append(",").append("\"strokeColor\"").append(":")
                        .append("\"").append(bean.getStrokeColor()).append("\"")
                        .append(",").append("\"strokeAlpha\"").append(":")
                        .append("\"").append(bean.getStrokeAlpha()).append("\"")
                        .append(",").append("\"strokeWidth\"").append(":")
                        .append("\"").append(bean.getStrokeWidth()).append("\"")
                        .append(",").append("\"matrix\"").append(":")
                        .append("\"").append(bean.getMatrix()).append("\"")
                        .append(",").append("\"original_width\"").append(":")
                        .append("\"").append(bean.getOriginalWidth()).append("\"")
                        .append(",").append("\"original_height\"").append(":")
                        .append("\"").append(bean.getOriginalHeight()).append("\"")
                        .append("}");

                // The separator is empty for the first item and a comma after it, so the array has
                // no leading or trailing comma.
                separator = ",";
            }

            jsonBuilder.append("]");
            newTemplateItem.setItemJson(jsonBuilder.toString());
            templateDatabase.updateTemplate(newTemplateItem);

        } catch (Exception | OutOfMemoryError e) {
            // When something fails here, the row and folder already exist, and the copy is still
            // added below with whatever item JSON and thumbnail it had at that point.
            e.printStackTrace();
        }

        // Inserted right after the source, at position + 1; for example, duplicating row 2 puts
        // the copy at row 3.
        templateAdapter.addItem(newTemplateItem, position + 1);
        myTemplates.clear();
        myTemplates = templateDatabase.getTemplates(false);

        bottomSheetDialog.dismiss();
    }

    /**
     * Starts the export in the background and closes the sheet at once; the task shows its own
     * progress dialog.
     */
    private void exportTemplate(ImageItem templateItem,
                                  BottomSheetDialog bottomSheetDialog, View view) {
        new ExportTemplateTask(templateItem).execute();
        bottomSheetDialog.dismiss();
    }

    @SuppressLint("StaticFieldLeak")
    private class ExportTemplateTask extends android.os.AsyncTask<Void, Void, File> {

        private ImageItem template;
        private String cacheDir;
        private ProgressDialog progressDialog;

        ExportTemplateTask(ImageItem templateItem) {
            template = templateItem;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ProgressDialog.Builder builder =
                    new ProgressDialog.Builder(HomeActivity.this, R.style.AlertDialogTheme);
            builder.setProgressColor(
                    ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            builder.setStyle(
                    ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            builder.setMessage("Export Template...");
            progressDialog = builder.create();
            progressDialog.show();

            cacheDir = AppUtils.getExportDir(getApplicationContext());
        }

        @Override
        protected File doInBackground(Void... voids) {

            int templateWidth = 0;
            int templateHeight = 0;
            String backgroundFileName;
            String thumbFileName;

            try {
                // For example, with millis 1000 and a thumbnail ending in .png, the folder is
                // template_1000 and it holds template_1000_thumb.png and the background
                // template_1000.png.
                String folderName = "template_" + System.currentTimeMillis();
                File templateFolder = new File(cacheDir, folderName);

                if (!templateFolder.isDirectory()) {
                    templateFolder.mkdirs();
                }

                File thumbFile = new File(template.getThumbPath());
                // The extension is taken from the thumbnail name with its dot, and reused for the
                // background copy.
                String extension = thumbFile.getName()
                        .substring(thumbFile.getName().lastIndexOf("."));

                FileUtils.copyFile(thumbFile.getAbsolutePath(),
                        templateFolder.getAbsolutePath() + "/" + folderName + "_thumb" + extension);
                FileUtils.copyFile(
                        thumbFile.getAbsolutePath().replace("/Template_", "/myTemplate_"),
                        templateFolder.getAbsolutePath() + "/" + folderName + extension);

                // A broken item stops the copying; the document and zip are still written
                try {
                    JSONArray jsonArray = new JSONArray(template.getItemJson());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        OverlayStyle bean = new OverlayStyle();
                        bean.setType(jsonObject.getInt("type"));
                        bean.setImagePath(jsonObject.getString("image_path"));

                        // Each item's original size overwrites the previous one, so the last item
                        // that has these keys decides the exported width and height; 0 remains
                        // when no item has them.
                        if (jsonObject.has("original_width")) {
                            templateWidth = jsonObject.getInt("original_width");
                        }
                        if (jsonObject.has("original_height")) {
                            templateHeight = jsonObject.getInt("original_height");
                        }

                        if (bean.getImagePath().startsWith("file://")) {
                            bean.setImagePath(bean.getImagePath().replace("file://", ""));
                        } else if (bean.getImagePath().startsWith("/file:/")) {
                            bean.setImagePath(bean.getImagePath().replace("/file:/", ""));
                        }

                        // As in duplicateTemplate, only types other than 0 have a file. The copies
                        // keep their file names, but the exported item_json keeps the original
                        // paths.
                        if (bean.getType() != 0) {
                            File imageFile = new File(bean.getImagePath());
                            FileUtils.copyFile(imageFile.getAbsolutePath(),
                                    templateFolder.getAbsolutePath() + "/" + imageFile.getName());
                        }
                    }
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }

                backgroundFileName = folderName + extension;
                thumbFileName = folderName + "_thumb" + extension;

                StringBuilder jsonBuilder = new StringBuilder();

                // The title is escaped; item_json is appended unquoted as raw array text, which
                // OpenTemplateTask later reads back with getString.
                jsonBuilder.append("{").append("\"title\"").append(":").append("\"")
                        .append(AppUtils.escapeJson(template.getTitle())).append("\"").append(",").append("\"folder\"")
                        .append(":").append("\"").append(folderName).append("\"")
                        .append(",").append("\"thumb\"").append(":").append("\"")
                        .append(thumbFileName).append("\"").append(",").append("\"background\"")
                        .append(":").append("\"").append(backgroundFileName).append("\"")
                        .append(",").append("\"date_update\"").append(":").append("\"")
                        .append(template.getDate()).append("\"").append(",").append("\"width\"")
                        .append(":").append("\"").append(templateWidth).append("\"")
                        .append(",").append("\"height\"").append(":").append("\"")
                        .append(templateHeight).append("\"").append(",").append("\"item_json\"")
                        .append(":").append(template.getItemJson()).append("}");

                // try-with-resources closes the writer; a write failure is printed and the zip
                // step still runs.
                try (BufferedWriter fileWriter = new BufferedWriter(
                        new FileWriter(templateFolder + "/document.json"))) {
                    fileWriter.append(jsonBuilder);
                    fileWriter.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // Despite the variable name, the folder is named after the app name string
                    // resource.
                    String packageName = HomeActivity.this.getApplicationContext().getString(R.string.app_name);
                    File exportFolder = new File(Environment.getExternalStorageDirectory(), packageName);

                    if (!exportFolder.exists()) {
                        exportFolder.mkdirs();
                    }

                    File templateZip = new File(cacheDir, folderName + ".zip");

                    ZipParameters parameters = new ZipParameters();
                    // COMP_STORE keeps the entries uncompressed.
                    parameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
                    parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

                    ZipFile zipFile = new ZipFile(templateZip);
                    // addFolder adds the folder itself, so the archive holds template_<millis>/
                    // with its files inside it, the layout unzipTemplate expects.
                    zipFile.addFolder(templateFolder.getAbsolutePath(), parameters);

                    File exportFile = zipFile.getFile();
                    File fileDest = new File(exportFolder, exportFile.getName());
                    FileUtils.copyFile(exportFile.getAbsolutePath(), fileDest.getAbsolutePath());

                    // Returns the external copy; the zip and the staging folder stay in the export
                    // dir.
                    return fileDest;

                } catch (ZipException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(File exportFile) {
            super.onPostExecute(exportFile);

            // Null means the folder, copy or zip step failed, and that path only shows a toast.
            if (exportFile != null) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");

                // When the named package is installed, the intent is pinned to the last resolved
                // activity whose package ends in .gm or whose class name contains gmail; otherwise
                // the chooser lists every sender.
                if (AppUtils.isPackageInstalled(getApplicationContext(), "com.google.android.gm")) {
                    List<ResolveInfo> matches = getPackageManager()
                            .queryIntentActivities(emailIntent, 0);
                    ResolveInfo best = null;
                    for (final ResolveInfo info : matches) {
                        if (info.activityInfo.packageName.endsWith(".gm")
                                || info.activityInfo.name.toLowerCase().contains("gmail")) {
                            best = info;
                        }
                    }
                    if (best != null) {
                        emailIntent.setClassName(
                                best.activityInfo.packageName, best.activityInfo.name);
                    }
                }

                // The type is changed after the lookup above, which used text/plain to find
                // matching activities.
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"feedback@support.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Export Template");
                // getUriForFile uses the package name as authority and throws
                // IllegalArgumentException unless a provider with that authority has paths
                // covering the export folder.
                emailIntent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(HomeActivity.this.getApplicationContext(),
                                HomeActivity.this.getPackageName(), exportFile));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Export Template");

                HomeActivity.this.startActivity(
                        Intent.createChooser(emailIntent, "Sending email..."));

                Toast.makeText(applicationClass, "Export template Successfully. \n"
                        + exportFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(applicationClass, "Export template failed.", Toast.LENGTH_SHORT).show();
            }
            // The progress dialog is dismissed on both the success and the failure path.
            progressDialog.dismiss();
        }
    }

    @SuppressLint("CheckResult")
    private void extractTemplate(String zipPath, String destinationPath) {
        Observable<String> observable = Observable.defer(() -> unzipTemplate(zipPath, destinationPath))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        DisposableObserver<String> observer = new DisposableObserver<String>() {
            @Override
            public void onNext(String result) {
                new OpenTemplateTask().execute();
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        "There is problem to extract template file, select valid template zip.",
                        Toast.LENGTH_SHORT).show();
            }
        };
        observable.subscribeWith(observer);
        // Tracked so that onDestroy disposes it.
        disposables.add(observer);
    }

    /**
     * Extracts the whole archive into destinationPath, which is the server template dir itself.
     * OpenTemplateTask looks for <slug>/document.json there, so the zip's top-level folder has to
     * match the slug. An encrypted archive is opened with the password string resource.
     */
    private ObservableSource<String> unzipTemplate(String zipPath, String destinationPath) throws ZipException {
        String ssh = getString(R.string.ssh);
        ZipFile zipFile = new ZipFile(zipPath);
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(ssh);
        }
        zipFile.extractAll(destinationPath);
        // Wraps the result in a one-item source, so the deferred chain emits exactly once on
        // success.
        return Observable.just(destinationPath);
    }

    /**
     * Bottom sheet offering either a single image, which starts a new design, or several images,
     * which needs at least one saved design.
     */
    private void showImageSourceDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_custom_gallery, null);
        final BottomSheetDialog bottomSheetDialog =
                new BottomSheetDialog(this, R.style.BottomSheet);

        Window window = bottomSheetDialog.getWindow();
        if (window != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(
                    ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        }

        bottomSheetDialog.setContentView(dialogView);

        Button singleImageButton = (MaterialButton) dialogView.findViewById(R.id.buttonSingleImage);
        Button multipleImageButton = (MaterialButton) dialogView.findViewById(R.id.buttonMultipleImage);
        Button dismissButton = (MaterialButton) dialogView.findViewById(R.id.buttonDismiss);

        singleImageButton.setOnClickListener(v -> onSingleImageClick(bottomSheetDialog, v));

        multipleImageButton.setOnClickListener(v -> onMultipleImageClick(bottomSheetDialog, v));

        dismissButton.setOnClickListener(v -> bottomSheetDialog.dismiss());

        bottomSheetDialog.show();
    }

    /**
     * Resets the position and the crop ratio so the crop result starts a new design with the
     * original ratio selected.
     */
    private void onSingleImageClick(BottomSheetDialog bottomSheetDialog, View view) {
        bottomSheetDialog.dismiss();
        selectedTemplatePosition = -1;
        cropRatioPosition = 0;
        pickSingleImage();
    }

    /**
     * Multi-image editing needs an existing saved design; with none, the user is told to create
     * one first.
     */
    private void onMultipleImageClick(BottomSheetDialog bottomSheetDialog, View view) {
        bottomSheetDialog.dismiss();

        if (myTemplates.size() > 0) {
            pickMultipleImages();
        } else {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(HomeActivity.this, R.style.AlertDialogTheme);
            alertBuilder.setMessage("First Create Watermark to Add a Watermark to Multiple Photos.");
            alertBuilder.setNegativeButton("DISMISS", (dialogInterface, which) -> dialogInterface.dismiss());
            alertBuilder.show();
        }
    }

    /**
     * Full-screen upsell shown when more than three images are picked without the stickers
     * purchase. Its pro button starts the purchase screen with 1013 and closes the dialog.
     */
    private void showMultipleImagePurchaseDialog() {
        android.app.Dialog customDialog =
                new android.app.Dialog(this, R.style.FullScreenDialog);
        customDialog.setContentView(R.layout.layout_mutiple_image_purchase);

        Window window = customDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.copyFrom(window.getAttributes());
            // The dialog fills the screen from the top and uses a custom window animation.
            windowParams.gravity = Gravity.TOP;
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            windowParams.windowAnimations = R.style.customDialogAnimation;

            window.setAttributes(windowParams);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                window.setNavigationBarColor(
                        ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            }
        }

        MaterialButton proButton = (MaterialButton) customDialog.findViewById(R.id.tv_pro_button);
        MaterialButton dismissButton = (MaterialButton) customDialog.findViewById(R.id.tv_nothanks);

        proButton.setOnClickListener(v -> onPurchaseClick(customDialog, v));

        dismissButton.setOnClickListener(v -> customDialog.dismiss());

        customDialog.show();
    }

    /**
     * Must run after initData and bindViews, because it uses applicationClass, the font and the
     * bound views. It sets the empty state, the fonts, a staggered grid with 16dp spacing and the
     * adapter with this activity as listener, and it marks the template tab active to match
     * isMyDesignMode being false.
     */
    private void setupViews() {
        noTemplateLayout.setVisibility(isMyDesignMode
                ? (myTemplates.size() > 0 ? View.GONE : View.VISIBLE)
                : View.GONE);

        downloadProgressLayout.setVisibility(View.GONE);
        toolbarTitle.setTypeface(fontTypeface);
        backButton.setOnClickListener(this);

        // The tab icons are tinted by hand only below Lollipop, and onClick repeats that tinting
        // when the tabs switch.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            myDesignIcon = ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.ic_mydesign);
            templateIcon = ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.ic_server_template);

            if (templateIcon != null) {
                templateIcon.setColorFilter(
                        ContextCompat.getColor(getApplicationContext(), R.color.activeColor),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                templateTab.setCompoundDrawablesWithIntrinsicBounds(null, templateIcon, null, null);
            }
        }

        staggeredLayoutManager = new StaggeredGridLayoutManager(
                AppUtils.getGridSpanCount(getApplicationContext()),
                StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(staggeredLayoutManager);
        // The grid's column count comes from AppUtils.getGridSpanCount, and the decoration adds
        // 16dp between cells.
        recyclerView.addItemDecoration(new UniformSpacingDecoration(AppUtils.dpToPx(getApplicationContext(), 16), false));

        templateAdapter = new TemplateAdapter(getApplicationContext(), applicationClass.getDisplayImageOptions());
        templateAdapter.setListener(this);
        recyclerView.setAdapter(templateAdapter);

        proButton.setTypeface(fontTypeface);
        templateTab.setTypeface(fontTypeface);
        myDesignTab.setTypeface(fontTypeface);

        templateTab.setActivated(true);
        myDesignTab.setOnClickListener(this);
        templateTab.setOnClickListener(this);
        createFab.setOnClickListener(this);
        proButton.setOnClickListener(this);

        // Only the stickers purchase hides the pro button at start; hasRemovedAds hides it only
        // after the purchase or settings screen returns.
        if (hasStickers) {
            proButton.setVisibility(View.GONE);
        }

        // Both the indeterminate and the progress drawables are tinted, since the bar switches
        // between the two modes during a download.
        downloadProgressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getApplicationContext(), R.color.colorAccent),
                android.graphics.PorterDuff.Mode.SRC_IN);
        downloadProgressBar.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(getApplicationContext(), R.color.colorAccent),
                android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Moves the view down by its own height over 260 ms and hides it when the animation ends.
     * Before layout getHeight is 0, and the view then only gets hidden without visible movement.
     */
    private void slideOutView(final View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view,
                "translationY", 0, view.getHeight());
        animator.setDuration(260);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    /**
     * Button on the empty state; it applies the same new-design reset as onSingleImageClick.
     */
    private void onCreateTemplateClick(View view) {
        selectedTemplatePosition = -1;
        cropRatioPosition = 0;
        pickSingleImage();
    }

    /**
     * Looks up the views and applies the font to them, so initData must have loaded fontTypeface
     * first.
     */
    private void bindViews() {
        toolbarTitle = (AppCompatTextView) findViewById(R.id.toolbarTitle);
        backButton = (AppCompatImageView) findViewById(R.id.actionBack);
        proButton = (AppCompatTextView) findViewById(R.id.textViewPro);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        templateTab = (AppCompatTextView) findViewById(R.id.textViewTemplate);
        myDesignTab = (AppCompatTextView) findViewById(R.id.textViewMyDesign);
        createFab = (FloatingActionButton) findViewById(R.id.fab);
        settingsRecycler = (RecyclerView) findViewById(R.id.recycler_view_settings);
        serverTemplateProgress = (LinearLayout) findViewById(R.id.progress_server_template);

        TextView serverTemplateText = (AppCompatTextView) findViewById(R.id.textView_server_template);
        TextView noTemplateText = (AppCompatTextView) findViewById(R.id.textView_no_template);
        TextView downloadTemplateTitle = (AppCompatTextView) findViewById(R.id.download_template_title);

        serverTemplateText.setTypeface(fontTypeface);
        noTemplateText.setTypeface(fontTypeface);
        downloadTemplateTitle.setTypeface(fontTypeface);

        noTemplateLayout = (LinearLayout) findViewById(R.id.no_template_design);
        Button createTemplateButton = (MaterialButton) findViewById(R.id.buttonCreateTemplate);
        createTemplateButton.setTypeface(fontTypeface);
        createTemplateButton.setOnClickListener(view -> onCreateTemplateClick(view));

        downloadProgressLayout = (ConstraintLayout) findViewById(R.id.layout_download_progress);
        downloadProgressBar = (ContentLoadingProgressBar) findViewById(R.id.progressBar_1);
        cancelDownloadButton = (MaterialButton) findViewById(R.id.buttonCancelDownload);
        cancelDownloadButton.setTypeface(fontTypeface);
        cancelDownloadButton.setOnClickListener(view -> onCancelDownloadClick(view));

    }

    /**
     * Runs first in onCreate. It provides the database, font, connectivity checker and initial
     * saved designs that bindViews and setupViews read.
     */
    private void initData() {
        applicationClass = (ApplicationClass) getApplication();
        templateDatabase = new TemplateDatabase(getApplicationContext());
        fontTypeface = Typeface.createFromAsset(getAssets(), "app_font/AppFont.otf");
        networkChecker = new ConnectivityChecker(getApplicationContext());
        myTemplates = templateDatabase.getTemplates(false);
    }

    /**
     * Shows an ad only when neither purchase is owned and one is loaded. After dismissal the field
     * is cleared and a new ad is requested. After a failed show it is only cleared, so nothing
     * more shows until loadInterstitialAd runs again.
     */
    private void showInterstitialAd() {
        if (!hasRemovedAds && !hasStickers && interstitialAd != null) {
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
     * Loads only when no ad is held. The callback stores the ad or clears the field, so
     * showInterstitialAd skips until an ad arrives.
     */
    private void loadInterstitialAd() {
        if (interstitialAd == null) {
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(getApplicationContext(),
                    getResources().getString(R.string.go_pop_ads),
                    adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd adFullscreen) {
                            interstitialAd = adFullscreen;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadError) {
                            super.onAdFailedToLoad(loadError);
                            interstitialAd = null;
                        }
                    });
        }
    }

    /**
     * Called on every onCreate, while session(7) lets the library decide on which session the
     * dialog appears. Submitted feedback-form text goes to onRatingFeedback.
     */
    private void showRatingDialog() {
        RatingDialog.Builder ratingDialog = new RatingDialog.Builder(this);
        ratingDialog.icon(
                ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_launcher_round));
        ratingDialog.session(7);
        ratingDialog.threshold(4.0f);
        ratingDialog.title(getString(R.string.rta_dialog_message));
        ratingDialog.titleTextColor(R.color.black);
        ratingDialog.positiveButtonText(getString(R.string.rta_dialog_cancel));
        ratingDialog.positiveButtonTextColor(R.color.activeColor);
        ratingDialog.negativeButtonTextColor(R.color.gray600);
        ratingDialog.formTitle(getString(R.string.rating_dialog_feedback_title));
        ratingDialog.formHint(getString(R.string.rating_dialog_suggestions));
        ratingDialog.formSubmitText(getString(R.string.rating_dialog_submit));
        ratingDialog.formCancelText(getString(R.string.rta_dialog_no));
        ratingDialog.ratingBarColor(R.color.yellow);
        ratingDialog.playstoreUrl(Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()).toString());
        ratingDialog.typeface(fontTypeface);
        ratingDialog.onRatingBarFormSumbit((rating, feedback) -> onRatingFeedback(rating, feedback));
        ratingDialog.build().show();
    }

    /**
     * The rating value is not used; only the feedback text is sent by mail.
     */
    private void onRatingFeedback(float rating, String feedback) {
        sendFeedbackEmail(feedback);
    }

    /**
     * Empty feedback only shows a toast. Otherwise the text is mailed with the app name in the
     * subject, either pinned to a matching activity when the named package is installed or through
     * a chooser. Request code 1012 has no branch in onActivityResult.
     */
    private void sendFeedbackEmail(String feedback) {
        if (feedback.length() > 0) {
            String emailSubject = getString(R.string.app_name) + " - Rating Feedback";

            if (AppUtils.isPackageInstalled(getApplicationContext(), "com.google.android.gm")) {
                Intent gmailIntent = new Intent(Intent.ACTION_SEND);
                gmailIntent.setType("text/plain");

                List<ResolveInfo> resolveInfoList = getPackageManager()
                        .queryIntentActivities(gmailIntent, 0);
                ResolveInfo bestGmailInfo = null;
                for (ResolveInfo info : resolveInfoList) {
                    if (info.activityInfo.packageName.endsWith(".gm")
                            || info.activityInfo.name.toLowerCase().contains("gmail")) {
                        bestGmailInfo = info;
                    }
                }
                if (bestGmailInfo != null) {
                    gmailIntent.setClassName(
                            bestGmailInfo.activityInfo.packageName,
                            bestGmailInfo.activityInfo.name);
                }

                gmailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"feedback@support.example"});
                gmailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                gmailIntent.putExtra(Intent.EXTRA_TEXT, feedback);

                startActivityForResult(gmailIntent, 1012);

            } else {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"feedback@support.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, feedback);
                emailIntent.setType("text/plain");

                startActivityForResult(Intent.createChooser(emailIntent, "Send mail"), 1012);
            }

        } else {
            Toast.makeText(getApplicationContext(),
                    "Please enter valid message", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts UCrop writing a PNG named <app name>_<millis>.png into the crop dir. The order of the
     * ratio list gives cropRatioPosition its meaning: 0 is the original ratio (0, 0), 1 is 1:1, 2
     * is 4:3, and so on up to 12 for 9:19. Free-style cropping is off, so only these ratios are
     * offered.
     */
    private void startCrop(Uri sourceUri) {
        final String destinationFileName = getString(R.string.app_name)
                + "_" + System.currentTimeMillis() + ".png";

        // No separator is inserted between the crop dir string and the file name, so the two are
        // joined exactly as returned.
        UCrop uCrop = UCrop.of(sourceUri,
                Uri.fromFile(new File(AppUtils.getCropDir(getApplicationContext()) + destinationFileName)));

        UCrop.setTitleFont(fontTypeface);

        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(
                ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        options.setStatusBarColor(
                ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        options.setToolbarWidgetColor(
                ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        options.setLogoColor(
                ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        options.setActiveWidgetColor(
                ContextCompat.getColor(getApplicationContext(), R.color.activeColor));
        options.setActiveControlsWidgetColor(
                ContextCompat.getColor(getApplicationContext(), R.color.activeColor));

        options.setAspectRatioOptions(cropRatioPosition,
                new AspectRatio(getString(R.string.ucrop_label_original).toUpperCase(), 0, 0),
                new AspectRatio(null, 1, 1),
                new AspectRatio(null, 4, 3),
                new AspectRatio(null, 3, 4),
                new AspectRatio(null, 5, 4),
                new AspectRatio(null, 4, 5),
                new AspectRatio(null, 3, 2),
                new AspectRatio(null, 2, 3),
                new AspectRatio(null, 16, 9),
                new AspectRatio(null, 9, 16),
                new AspectRatio(null, 19, 9),
                new AspectRatio(null, 9, 19));

        // PNG is lossless, so the quality value does not reduce the output.
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setCompressionQuality(100);
        options.setHideBottomControls(false);
        options.setFreeStyleCropEnabled(false);

        uCrop.withOptions(options);
        uCrop.start(HomeActivity.this);
    }

    /**
     * Opens the editor with request code 4102, using the cropped URI and the ratio the user ended
     * on. Template position, id and name are added only when a saved design was tapped, that is
     * when the position is not -1; otherwise the editor gets a new design.
     */
    private void handleCropResult(Intent result) {
        if (result != null) {
            final Uri resultUri = UCrop.getOutput(result);
            // This local shadows the field of the same name and leaves the field unchanged.
            final int cropRatioPosition = UCrop.getOutputAspectRatioPosition(result);

            if (resultUri != null && originalImagePath != null) {
                Intent intent = new Intent(HomeActivity.this, MainActivity.class);

                if (selectedTemplatePosition != -1) {
                    intent.putExtra("position", selectedTemplatePosition);
                    intent.putExtra("template_id", selectedTemplate.getId());
                    intent.putExtra("template_name", selectedTemplate.getTitle());
                }

                intent.putExtra("image_path", resultUri.toString());
                intent.putExtra("image_original", originalImagePath);
                intent.putExtra("crop_ratio_position", cropRatioPosition);
                intent.putExtra("WIDTH", (float) AppUtils.getScreenSize(getApplicationContext())[0]);
                intent.putExtra("HEIGHT", (float) AppUtils.getScreenSize(getApplicationContext())[0]);

                startActivityForResult(intent, 4102);

            } else {
                Toast.makeText(HomeActivity.this,
                        R.string.toast_cannot_retrieve_cropped_image,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows UCrop's error message when there is one, and a generic toast otherwise.
     */
    private void handleCropError(Intent result) {
        final Throwable cropError = UCrop.getError(result);

        if (cropError != null) {
            Toast.makeText(HomeActivity.this, cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(HomeActivity.this,
                    R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Canonicalizes both paths, which resolves .. and symbolic links, and then requires the child
     * to start with the base path plus a separator, so the base itself does not count. With base
     * /t, "a" gives /t/a and true, "../x" gives /x and false, and "" gives /t and false. A null
     * name or an IOException gives false.
     */
    private boolean isInsideDirectory(File baseDir, String name) {
        if (name == null) return false;
        try {
            String basePath = baseDir.getCanonicalPath();
            String childPath = new File(baseDir, name).getCanonicalPath();
            return childPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // Returns true while the storage permission still has to be requested
    private boolean needsStoragePermission() {
        return !EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Handles three cases in order. A visible download layout cancels by pausing the task. A
     * visible settings list slides away and the toolbar is restored. Otherwise the server template
     * dir is deleted and the activity finishes, so templates are downloaded again on a later run.
     */
    @Override
    public void onBackPressed() {
        if (downloadProgressLayout.getVisibility() == View.VISIBLE) {
            // The pause stops the transfer. onTemplateClick checks only for the extracted folder,
            // so the next tap starts the download again.
            FileDownloader.getImpl().pause(downloadTaskId);
            downloadProgressBar.setProgress(0);
            downloadProgressLayout.setVisibility(View.GONE);
            Toast.makeText(applicationClass, "Cancel download template.", Toast.LENGTH_SHORT).show();

        } else if (settingsRecycler.getVisibility() == View.VISIBLE) {
            if (hasStickers) {
                proButton.setVisibility(View.GONE);
            } else {
                proButton.setVisibility(View.VISIBLE);
            }

            backButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.ic_setting));
            toolbarTitle.setText(getResources().getString(R.string.app_name));
            // The settings list slides down and is hidden when the animation ends.
            slideOutView(settingsRecycler);

        } else {
            AppUtils.deleteDirectory(new File(AppUtils.getServerTemplateDir(getApplicationContext())));
            finish();
        }
    }

    /**
     * Routes the toolbar, tab and fab clicks by view id; the two tab branches mirror each other in
     * icon tint, scroll state and activated state.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        Intent intent;
        int requestCode;

        switch (id) {
            // Opens SettingActivity with 1015, and its result rereads the purchase flags.
            case R.id.actionBack:
                intent = new Intent(HomeActivity.this, SettingActivity.class);
                requestCode = 1015;
                startActivityForResult(intent, requestCode);
                break;

            case R.id.textViewPro:
                startActivityForResult(
                        new Intent(HomeActivity.this, PurchaseActivity.class), 1013);
                break;

            case R.id.fab:
                showImageSourceDialog();
                break;

            // Switching to My Design saves the current grid state and restores the other one; the
            // template branch swaps the same pair of fields back.
            case R.id.textViewMyDesign:
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (myDesignIcon != null) {
                        myDesignIcon.setColorFilter(
                                ContextCompat.getColor(getApplicationContext(), R.color.activeColor),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                        myDesignTab.setCompoundDrawablesWithIntrinsicBounds(
                                null, myDesignIcon, null, null);
                    }

                    if (templateIcon != null) {
                        templateIcon.setColorFilter(
                                ContextCompat.getColor(getApplicationContext(),
                                        R.color.colorAccent),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                        templateTab.setCompoundDrawablesWithIntrinsicBounds(
                                null, templateIcon, null, null);
                    }
                }

                if (!isMyDesignMode) {
                    isMyDesignMode = true;
                    serverTemplateProgress.setVisibility(View.GONE);
                    myDesignScrollState = staggeredLayoutManager.onSaveInstanceState();
                    templateAdapter.setItems(myTemplates, true);
                    recyclerView.requestLayout();
                    staggeredLayoutManager.onRestoreInstanceState(templateScrollState);
                    templateTab.setActivated(false);
                    myDesignTab.setActivated(true);
                }

                // Runs even when My Design was already active, so tapping the tab again refreshes
                // the empty state.
                noTemplateLayout.setVisibility(isMyDesignMode
                        ? (myTemplates.size() > 0 ? View.GONE : View.VISIBLE) : View.GONE);
                break;

            case R.id.textViewTemplate:
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (myDesignIcon != null) {
                        myDesignIcon.setColorFilter(
                                ContextCompat.getColor(getApplicationContext(),
                                        R.color.colorAccent),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                        myDesignTab.setCompoundDrawablesWithIntrinsicBounds(
                                null, myDesignIcon, null, null);
                    }

                    if (templateIcon != null) {
                        templateIcon.setColorFilter(
                                ContextCompat.getColor(getApplicationContext(),
                                        R.color.activeColor),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                        templateTab.setCompoundDrawablesWithIntrinsicBounds(
                                null, templateIcon, null, null);
                    }
                }

                // Retries the load on any tap of the template tab while the list is empty, even
                // when that tab is already active.
                if (serverTemplates.size() == 0) {
                    if (networkChecker.isNetworkConnected()) {
                        loadTemplateList();
                    } else {
                        Toast.makeText(applicationClass,
                                "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                    }
                }

                if (isMyDesignMode) {
                    isMyDesignMode = false;
                    // The loading spinner shows while the list is still empty.
                    serverTemplateProgress.setVisibility(
                            (serverTemplates.size() == 0) ? View.VISIBLE : View.GONE);
                    templateScrollState = staggeredLayoutManager.onSaveInstanceState();
                    templateAdapter.setItems(serverTemplates, false);
                    staggeredLayoutManager.onRestoreInstanceState(myDesignScrollState);
                    templateTab.setActivated(true);
                    myDesignTab.setActivated(false);
                    noTemplateLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Order matters here: the purchase flags are read before setupViews so it can hide the pro
     * button, and initData runs before bindViews and setupViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_home);

        hasRemovedAds = PurchaseStore.isPurchased(getApplicationContext(), "sku_remove_ads");
        hasStickers = PurchaseStore.isPurchased(getApplicationContext(), "sku_stickers");

        initData();
        bindViews();
        setupViews();

        if (networkChecker.isNetworkConnected()) {
            loadTemplateList();
        } else {
            Toast.makeText(applicationClass,
                    "Please check your internet connection.", Toast.LENGTH_SHORT).show();
        }

        if (!hasRemovedAds && !hasStickers && interstitialAd == null) {
            loadInterstitialAd();
        }

        showRatingDialog();
    }

    @Override
    protected void onDestroy() {
        // saveTemplateState also runs in onStop, so the order is saved whenever the activity
        // leaves the screen.
        saveTemplateState();
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        saveTemplateState();
        super.onStop();
    }

    /**
     * A permanent denial sends the user to the app's settings; an ordinary denial does nothing, so
     * no picker opens.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(HomeActivity.this).build().show();
        }
    }

    /**
     * In My Design, a tap opens the design's full-size myTemplate_ file in the editor with 4100.
     * When that file is gone, it picks a new image with 1:1 preselected, and the crop result
     * reaches the editor with the design's id. For a server template, slugs whose folder or zip
     * would resolve outside the server template dir are ignored. An already extracted folder opens
     * directly; otherwise the zip is downloaded first.
     */
    @Override
    public void onTemplateClick(ImageItem templateItem, int position) {
        if (isMyDesignMode) {
            selectedTemplate = templateItem;
            selectedTemplatePosition = position;
            cropRatioPosition = 0;

            // For example, .../12/Template_5.png maps to .../12/myTemplate_5.png.
            File templateFile = new File(
                    templateItem.getThumbPath().replace("/Template_", "/myTemplate_"));

            if (templateFile.exists()) {
                startActivityForResult(new Intent(HomeActivity.this, MainActivity.class)
                                .putExtra("position", position)
                                .putExtra("template_id", templateItem.getId())
                                .putExtra("template_name", templateItem.getTitle())
                                .putExtra("image_path", templateFile.getAbsolutePath())
                                .putExtra("image_original", templateFile.getAbsolutePath())
                                .putExtra("crop_ratio_position", 0)
                                .putExtra("WIDTH", (float) AppUtils.getScreenSize(getApplicationContext())[0])
                                .putExtra("HEIGHT", (float) AppUtils.getScreenSize(getApplicationContext())[0]),
                        4100);
            } else {
                cropRatioPosition = 1;
                pickSingleImage();
            }

        } else {
            File serverTemplateDir = new File(AppUtils.getServerTemplateDir(getApplicationContext()));
            // Both the folder name and the zip name are checked, because both are built from the
            // slug.
            if (!isInsideDirectory(serverTemplateDir, templateItem.getSlug())
                    || !isInsideDirectory(serverTemplateDir, templateItem.getSlug() + ".zip")) {
                return;
            }

            // Stored before either path, because OpenTemplateTask reads it, including after a
            // download finishes.
            applicationClass.setSelectedTemplate(templateItem);

            File templateFolder = new File(AppUtils.getServerTemplateDir(getApplicationContext()),
                    templateItem.getSlug());

            if (templateFolder.isDirectory()) {
                new OpenTemplateTask().execute();
            } else {
                String templateUrl = getResources().getString(R.string.template_thumb)
                        + templateItem.getSlug() + ".zip";
                File templateZipFile = new File(AppUtils.getServerTemplateDir(getApplicationContext()),
                        templateItem.getSlug() + ".zip");

                downloadProgressLayout.setVisibility(View.VISIBLE);
                downloadProgressBar.setIndeterminate(false);
                downloadProgressBar.setProgress(0);
                cancelDownloadButton.setVisibility(View.VISIBLE);

                // The id is kept so that onBackPressed can pause this download.
                downloadTaskId = createDownloadTask(templateUrl,
                        templateZipFile.getAbsolutePath()).start();
            }
        }
    }

    @Override
    public void onMoreClick(ImageItem templateItem, int position) {
        showTemplateOptions(templateItem, position);
    }

    /**
     * Checks only the first granted permission and request code 4099, then reopens whichever
     * picker asked.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (perms.get(0).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && requestCode == 4099) {
            if (isSingleImageMode) {
                pickSingleImage();
            } else {
                pickMultipleImages();
            }
        }
    }

    /**
     * Dispatches on request code only for RESULT_OK. The crop error check below runs separately,
     * because UCrop reports errors with its own result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            Intent intent;

            if (requestCode == 4097) {
                if (data != null && data.hasExtra("KEY_DATA_RESULT")) {
                    selectedImagePaths = data.getStringArrayListExtra("KEY_DATA_RESULT");
                    // More than three images without the stickers purchase shows the upsell; for
                    // example, 4 images open the dialog and 3 go straight to MultiEditorActivity.
                    // The selection stays stored for the 1013 branch.
                    if (!hasStickers && selectedImagePaths != null && selectedImagePaths.size() > 3) {
                        showMultipleImagePurchaseDialog();
                    } else {
                        intent = new Intent(HomeActivity.this, MultiEditorActivity.class);
                        intent.putStringArrayListExtra("image_list", selectedImagePaths);
                        startActivityForResult(intent, 1011);
                    }
                }

            } else if (requestCode == 4098) {
                if (data != null) {
                    Uri imageUri;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (data.hasExtra("KEY_DATA_RESULT")) {
                            originalImagePath = data.getStringExtra("KEY_DATA_RESULT");
                            if (originalImagePath != null) {
                                imageUri = Uri.fromFile(new File(originalImagePath));
                                startCrop(imageUri);
                            }
                        }
                    } else {
                        // The older picker returns one string, which is stored as the original
                        // path and also parsed as the crop source.
                        originalImagePath = data.getStringExtra("com.privevel.mygallery.extra.SELECTION");
                        imageUri = Uri.parse(data.getStringExtra("com.privevel.mygallery.extra.SELECTION"));
                        startCrop(imageUri);
                    }
                }

            } else if (requestCode == UCrop.REQUEST_CROP) {
                handleCropResult(data);

            } else if (requestCode == 4100 || requestCode == 4102) {
                // The editor reports a template_id string, and any value other than "-1" means a
                // design was saved. The saved designs are reloaded either way, and they go to the
                // adapter only while My Design is showing.
                if (data != null && data.hasExtra("template_id")) {
                    String templateId = data.getStringExtra("template_id");
                    if (templateId != null && !templateId.equals("-1")) {
                        Toast.makeText(HomeActivity.this, "Template Saved.",
                                Toast.LENGTH_SHORT).show();
                    }
                    myTemplates = templateDatabase.getTemplates(false);

                    if (isMyDesignMode) {
                        noTemplateLayout.setVisibility(
                                myTemplates.size() > 0 ? View.GONE : View.VISIBLE);
                    } else {
                        noTemplateLayout.setVisibility(View.GONE);
                    }

                    if (isMyDesignMode) {
                        templateAdapter.setItems(myTemplates, true);
                        recyclerView.requestLayout();
                    }
                }

            } else if (requestCode == 1011) {
                // The multi-image editor has finished, so the pending selection is dropped.
                selectedImagePaths.clear();

            } else if (requestCode == 1013) {
                // Either purchase hides the pro button. A multi-image selection pending from the
                // upsell then goes on to the editor.
                hasRemovedAds  = PurchaseStore.isPurchased(getApplicationContext(), "sku_remove_ads");
                hasStickers = PurchaseStore.isPurchased(getApplicationContext(), "sku_stickers");

                if (hasRemovedAds || hasStickers) {
                    proButton.setVisibility(View.GONE);
                    if (!isSingleImageMode && selectedImagePaths != null
                            && selectedImagePaths.size() > 0) {
                        intent = new Intent(HomeActivity.this, MultiEditorActivity.class);
                        intent.putStringArrayListExtra("image_list", selectedImagePaths);
                        startActivityForResult(intent, 1011);
                    }
                }

            } else if (requestCode == 1015) {
                hasRemovedAds = PurchaseStore.isPurchased(getApplicationContext(), "sku_remove_ads");
                hasStickers   = PurchaseStore.isPurchased(getApplicationContext(), "sku_stickers");

                if (hasRemovedAds || hasStickers) {
                    proButton.setVisibility(View.GONE);
                }
            }
        }

        // Checked regardless of request code: any result with UCrop's error code and data is shown
        // as a crop error.
        if (resultCode == UCrop.RESULT_ERROR && data != null) {
            handleCropError(data);
        }
    }

    /**
     * Forwards the system result to EasyPermissions, which then calls onPermissionsGranted or
     * onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
