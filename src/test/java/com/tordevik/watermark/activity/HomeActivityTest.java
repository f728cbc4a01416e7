/*
 * Robolectric tests that drive the home screen and the screens it opens, as a user would. Each
 * test starts the content server, launches Home through the launcher intent and waits for the
 * server's two templates. Saved designs are written straight into TemplateDatabase, with their
 * files in the template folder, and then listed, opened, renamed, copied, deleted or applied in
 * batch. Started activities are caught on the shadow and either built with Robolectric or answered
 * with a result, so control passes between screens without a device.
 */
package com.tordevik.watermark.activity;

import static com.tordevik.watermark.TestSupport.addText;
import static com.tordevik.watermark.TestSupport.answer;
import static com.tordevik.watermark.TestSupport.crop;
import static com.tordevik.watermark.TestSupport.idle;
import static com.tordevik.watermark.TestSupport.latestDialog;
import static com.tordevik.watermark.TestSupport.photo;
import static com.tordevik.watermark.TestSupport.press;
import static com.tordevik.watermark.TestSupport.row;
import static com.tordevik.watermark.TestSupport.stickers;
import static com.tordevik.watermark.TestSupport.tapRow;
import static com.tordevik.watermark.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevik.watermark.R;
import com.tordevik.watermark.TestSupport;
import com.tordevik.watermark.multiImage.MultiEditorActivity;
import com.tordevik.watermark.utility.AppUtils;
import com.tordevik.watermark.utility.PurchaseStore;
import com.tordevik.watermark.utility.TemplateDatabase;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import app.model.ImageItem;
import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HomeActivityTest {
    /**
     * Permissions, started services and toasts are granted and read through this application's
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        // Every test gets a fresh server, and the @After method stops it even when the test fails.
        server = TestSupport.startContentServer();
        // Points external storage at the parent of the public Pictures folder, so files saved
        // under Pictures fall inside the storage root the app sees.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Home as the launcher starts it, once its template list has arrived. */
    private HomeActivity start(boolean permitted) {
        // Without the grant, the app is left to ask for the storage permission itself.
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest still makes Home the launcher.
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        // Template downloads go through FileDownloader, whose service is run here by hand.
        TestSupport.runDownloadService();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // waitFor fails after 20 s if the list never holds the server's two templates.
        waitFor("the server's templates", () -> list.getAdapter().getItemCount() == 2);
        return activity;
    }

    /** A design saved in the editor (height 0, as the editor stores it): its row, thumbnail, background and a photo layer. */
    private ImageItem savedDesign(String title) throws Exception {
        TemplateDatabase db = new TemplateDatabase(app);
        // Inserted first to get the id that names the folder; the paths are filled in afterwards
        // through update. The -1 is ignored because values never writes id.
        long id = db.insertTemplate(new ImageItem(-1, title, "", "[]", "1700000000000", 0, false, 0, 0, "", false));
        File folder = new File(AppUtils.getTemplateDir(app), "" + id);
        folder.mkdirs();
        // The 100x50 thumbnail and the 400x200 background are both 2:1, which the thumbnail check
        // in the My Design test relies on.
        File thumb = photo("Template_" + id + ".jpg", 100, 50, Color.RED);
        File background = photo("myTemplate_" + id + ".jpg", 400, 200, Color.RED);
        File layer = photo("layer" + id + ".png", 60, 60, Color.BLUE);
        // photo writes into the cache folder, so each file is moved into the design's folder;
        // renameTo returns false when the move fails, and the test then stops.
        assertTrue(thumb.renameTo(new File(folder, thumb.getName())));
        assertTrue(background.renameTo(new File(folder, background.getName())));
        assertTrue(layer.renameTo(new File(folder, layer.getName())));
        ImageItem item = db.findTemplate("" + id);
        item.setThumbPath(new File(folder, thumb.getName()).getAbsolutePath());
        // One type 1 layer pointing at the PNG in the folder, which the editor shows as a single
        // photo sticker.
        item.setItemJson("[{\"type\":\"1\",\"image_path\":\"" + new File(folder, layer.getName()) + "\",\"width\":\"60\","
                + "\"height\":\"60\",\"scale\":\"1\",\"color\":\"-1\",\"alpha\":\"255\",\"rotation\":\"0\",\"font\":\"\","
                + "\"alignment\":\"CENTER\",\"letterSpacing\":\"0\",\"pointX\":\"0\",\"pointY\":\"0\","
                + "\"strokeColor\":\"#000000\",\"strokeAlpha\":\"255\",\"strokeWidth\":\"0\"}]");
        db.updateTemplate(item);
        return item;
    }

    /** The My Design list's titles, after switching to Templates and back. */
    private static ArrayList<String> myDesignTitles(HomeActivity activity) {
        // Switching tabs away and back makes Home read the list again, so the titles match the
        // database.
        activity.findViewById(R.id.textViewTemplate).performClick();
        activity.findViewById(R.id.textViewMyDesign).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // row scrolls to each position first, so rows off screen can still be read.
            titles.add(((TextView) row(activity, R.id.recycler_view, i).findViewById(R.id.textViewTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void startShowsTheServerTemplatesOrSaysThereIsNoNetwork() {
        HomeActivity activity = start(true);
        // Templates is the active tab at start, and the progress bar is hidden once the list has
        // arrived.
        assertTrue(activity.findViewById(R.id.textViewTemplate).isActivated());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_server_template).getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a newly started Home shows the connection toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("Please check your internet connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverTemplateIsDownloadedUnpackedAndOpened() {
        HomeActivity activity = start(true);
        tapRow(activity, R.id.recycler_view, 0);
        // Back during the first download cancels it and hides the progress layout.
        activity.onBackPressed();
        assertEquals("Cancel download template.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_download_progress).getVisibility());

        tapRow(activity, R.id.recycler_view, 0);
        // The second tap downloads and unpacks the template before the editor starts, which can
        // take several looper passes.
        waitFor("the editor", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("is_server_template", false));
        assertTrue(new File(editor.getStringExtra("image_path")).exists());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, editor).setup().get();
        // The editor puts the template's two layers on the canvas.
        waitFor("the template's items", () -> stickers(main).getStickerCount() == 2);
    }

    @Test
    public void myDesignListsOpensRenamesDuplicatesAndDeletes() throws Exception {
        HomeActivity empty = start(true);
        empty.findViewById(R.id.textViewMyDesign).performClick();
        // No designs are saved yet, so My Design shows its empty message.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_template_design).getVisibility());

        ImageItem design = savedDesign("Logo");
        savedDesign("Second");
        // A second Home is started so it reads the two designs just saved.
        HomeActivity activity = start(true);
        activity.findViewById(R.id.textViewMyDesign).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        // the thumbnail shows, in the design's 2:1 proportions
        waitFor("the thumbnail", () -> {
            View icon = row(activity, R.id.recycler_view, 0).findViewById(R.id.imageViewIcon);
            // Allows 2 px for rounding, so a 150 by 75 icon passes.
            return icon.getHeight() > 0 && Math.abs(icon.getWidth() - 2 * icon.getHeight()) <= 2;
        });

        tapRow(activity, R.id.recycler_view, 0);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        // Tapping a My Design row opens the editor with that row's id.
        assertEquals(design.getId(), editor.getIntExtra("template_id", -1));

        tapRow(activity, R.id.recycler_view, 0, R.id.imageViewMore);
        Dialog sheet = latestDialog();
        sheet.findViewById(R.id.buttonRenameTemplate).performClick();
        EditText name = sheet.findViewById(R.id.editTextName);
        name.setText("abc");
        sheet.findViewById(R.id.buttonUpdateTemplate).performClick();
        // abc has 3 characters, below the accepted 4 to 30, so the old title stays.
        assertEquals("Template name in between 4 to 30 characters only.", ShadowToast.getTextOfLatestToast());
        name.setText("Brand mark");
        sheet.findViewById(R.id.buttonUpdateTemplate).performClick();
        TemplateDatabase db = new TemplateDatabase(app);
        // Read back from the database to prove the rename was stored, not only shown.
        assertEquals("Brand mark", db.findTemplate("" + design.getId()).getTitle());

        tapRow(activity, R.id.recycler_view, 0, R.id.imageViewMore);
        latestDialog().findViewById(R.id.buttonDuplicateTemplate).performClick();
        idle();
        // The copy is both a new row and a new list entry.
        assertEquals(3, db.getTemplates(false).size());
        assertEquals(3, list.getAdapter().getItemCount());
        // the copy's row names its own folder's files
        ImageItem copy = db.getTemplates(false).get(2);
        // The trailing slash keeps a folder named 1 from matching paths inside a folder named 10.
        String copyFolder = new File(AppUtils.getTemplateDir(app), "" + copy.getId()).getPath() + "/";
        assertTrue(copy.getThumbPath().startsWith(copyFolder));
        assertTrue(new JSONArray(copy.getItemJson()).getJSONObject(0).getString("image_path").startsWith(copyFolder));

        // the copy sits below the original, above the second design: deleting the second leaves the copy
        delete(activity, 2);
        assertEquals(2, db.getTemplates(false).size());
        // Only the renamed original and the copy remain, in that order.
        assertEquals(Arrays.asList("Brand mark", copy.getTitle()), myDesignTitles(activity));

        delete(activity, 0);
        // Deleting a design also removes its folder from disk.
        assertFalse(new File(AppUtils.getTemplateDir(app), "" + design.getId()).exists());
        assertEquals(Arrays.asList(copy.getTitle()), myDesignTitles(activity));
        tapRow(activity, R.id.recycler_view, 0);
        // Builds the editor from the intent the row tap started, so the design opened is the copy.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The copy still shows its photo layer, so its files survived the deletion of the
        // original.
        waitFor("the copy's photo layer", () -> stickers(opened).getStickerCount() == 1);
    }

    /**
     * Opens the row's sheet, taps Delete, then confirms in the alert that follows.
     */
    private static void delete(HomeActivity activity, int position) {
        tapRow(activity, R.id.recycler_view, position, R.id.imageViewMore);
        latestDialog().findViewById(R.id.buttonDeleteTemplate).performClick();
        idle();
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void newWatermarkGoesFromPickerAndCropToTheEditorAndBack() throws Exception {
        // Started without the storage permission, so Home has to ask for it.
        HomeActivity activity = start(false);
        chooseNew(activity, R.id.buttonSingleImage);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Records the grant on the shadow, then answers Home's request with code 4099 as granted.
        activity.onRequestPermissionsResult(4099, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The picker's answer carries the picked file path under KEY_DATA_RESULT.
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("KEY_DATA_RESULT",
                photo("picked.jpg", 600, 300, Color.BLUE).getAbsolutePath()));
        // The editor intent below is checked for crop_ratio_position 1 after the 1:1 ratio is
        // chosen here.
        crop(activity, "1:1");
        Intent editorIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editorIntent.getComponent().getClassName());
        assertEquals(1, editorIntent.getIntExtra("crop_ratio_position", 0));

        MainActivity editor = Robolectric.buildActivity(MainActivity.class, editorIntent).setup().get();
        idle();
        addText(editor, "Mine");
        // Backing out of the editor sets its result, which is handed to Home as Android would, and
        // Home then saves the design.
        editor.onBackPressed();
        idle();
        shadowOf(activity).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        assertEquals("Template Saved.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.textViewMyDesign).performClick();
        idle();
        // The design saved from the editor is the only one in My Design.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    /** Taps New and, in its sheet, the button for one photo or many. */
    private static void chooseNew(HomeActivity activity, int buttonId) {
        activity.findViewById(R.id.fab).performClick();
        idle();
        latestDialog().findViewById(buttonId).performClick();
        idle();
    }

    /**
     * Picks count photos of 300x200 at once through the multi-photo button.
     */
    private static void pickMany(HomeActivity activity, int count) throws Exception {
        chooseNew(activity, R.id.buttonMultipleImage);
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) paths.add(photo("batch" + i + ".jpg", 300, 200, Color.GREEN).getAbsolutePath());
        answer(activity, Activity.RESULT_OK, new Intent().putStringArrayListExtra("KEY_DATA_RESULT", paths));
    }

    @Test
    public void batchNeedsADesignAndPaysForMoreThanThreePhotos() throws Exception {
        HomeActivity none = start(true);
        chooseNew(none, R.id.buttonMultipleImage);
        // With no saved design, the batch choice shows a plain alert carrying a message.
        assertTrue(latestDialog() instanceof AlertDialog);
        assertNotNull(latestDialog().findViewById(android.R.id.message));

        savedDesign("Batch");
        HomeActivity activity = start(true);
        // Four photos, more than three, bring up a purchase offer, and no editor is started.
        pickMany(activity, 4);
        assertNotNull(latestDialog().findViewById(R.id.tv_nothanks));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void batchEditorPutsTheDesignOnEveryPhotoAndSavesThem() throws Exception {
        ImageItem design = savedDesign("Batch");
        TemplateDatabase db = new TemplateDatabase(app);
        // Replaces the photo layer with a single type 0 text layer that carries a matrix and an
        // original size.
        design.setItemJson("[{\"type\":\"0\",\"image_path\":\"Batch mark\",\"width\":\"200\",\"height\":\"80\","
                + "\"scale\":\"1\",\"color\":\"-1\",\"alpha\":\"255\",\"rotation\":\"0\",\"font\":\"app_font/AppFont.otf\","
                + "\"alignment\":\"CENTER\",\"letterSpacing\":\"0\",\"lineSpacing\":\"1\",\"pointX\":\"10\",\"pointY\":\"10\","
                + "\"strokeColor\":\"#000000\",\"strokeAlpha\":\"255\",\"strokeWidth\":\"0\","
                + "\"matrix\":\"1.0,0.0,5.0,0.0,1.0,5.0,0.0,0.0,1.0,\",\"original_width\":\"360\",\"original_height\":\"360\"}]");
        db.updateTemplate(design);
        HomeActivity home = start(true);
        pickMany(home, 2);
        // Two photos start the batch editor directly.
        Intent batch = shadowOf(home).getNextStartedActivity();
        assertEquals(MultiEditorActivity.class.getName(), batch.getComponent().getClassName());

        MultiEditorActivity editor = Robolectric.buildActivity(MultiEditorActivity.class, batch).setup().get();
        // Tapping the first design applies it; the save-all layout appears once both pages are
        // ready.
        tapRow(editor, R.id.recyclerViewTemplate, 0);
        waitFor("both pages", () -> editor.findViewById(R.id.layoutSaveAllImages).getVisibility() == View.VISIBLE);
        idle();
        editor.findViewById(R.id.actionDone).performClick();
        // Polls until the success toast appears.
        waitFor("the saved photos", () -> "Images save in photo gallery.".equals(ShadowToast.getTextOfLatestToast()));
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Watermark");
        // Two photos in, two files in Pictures/Watermark.
        assertEquals(2, folder.listFiles().length);

        // a photo that can't be read: the one saved before it is still scanned, and the toast says not all were saved
        File broken = new File(app.getCacheDir(), "broken.jpg");
        // Three bytes are not a readable image.
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(broken.getPath(), photo("one.jpg", 300, 200, Color.GREEN).getPath()));
        MultiEditorActivity partly = Robolectric.buildActivity(MultiEditorActivity.class,
                new Intent(app, MultiEditorActivity.class).putStringArrayListExtra("image_list", paths)).setup().get();
        tapRow(partly, R.id.recyclerViewTemplate, 0);
        idle();
        partly.findViewById(R.id.actionDone).performClick();
        waitFor("the failure", () -> "Some images could not be saved.".equals(ShadowToast.getTextOfLatestToast()));
        // Only the readable photo adds a file, giving 2 earlier plus 1.
        assertEquals(3, folder.listFiles().length);
        // All three saved files were handed to the media scanner.
        assertEquals(3, ShadowMediaScannerConnection.getSavedPaths().size());
    }

    @Test
    public void proSettingsAndPermissionsLeadWhereTheyShould() {
        HomeActivity activity = start(true);
        activity.findViewById(R.id.textViewPro).performClick();
        // Pro opens the purchase screen.
        assertEquals(PurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.actionBack).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // With no purchase flag set, Pro stays visible after settings returns.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewPro).getVisibility());
        // With sku_stickers marked bought, the next settings result hides Pro.
        PurchaseStore.setFlag(app, "sku_stickers", true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewPro).getVisibility());

        ArrayList<String> denied = new ArrayList<>();
        denied.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A denied storage permission leads to the app-settings dialog's holder activity.
        activity.onPermissionsDenied(4099, denied);
        assertEquals(AppSettingsDialogHolderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private HomeActivity ratingSession() {
        // With a stored count of 6 in rating_dialog, Home shows the rating dialog at start, as the
        // assertion below checks.
        app.getSharedPreferences("rating_dialog", Context.MODE_PRIVATE).edit().putInt("count", 6).apply();
        HomeActivity activity = start(true);
        assertTrue(latestDialog().isShowing());
        return activity;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first; returns the first match in child order, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static RatingBar stars(Dialog dialog) {
        return find(dialog.getWindow().getDecorView(), RatingBar.class);
    }

    @Test
    public void highRatingOpensTheStorePage() {
        HomeActivity activity = ratingSession();
        // Five stars open the store page at once, with no Submit step.
        stars(latestDialog()).setRating(5);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=com.tordevik.watermark", store.getDataString());
    }

    @Test
    public void lowRatingSendsTheFeedbackMail() {
        HomeActivity activity = ratingSession();
        Dialog dialog = latestDialog();
        // Two stars lead to a feedback field and a Submit button instead.
        stars(dialog).setRating(2);
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, "Submit", View.FIND_VIEWS_WITH_TEXT);
        find(dialog.getWindow().getDecorView(), EditText.class).setText("More fonts please");
        ((Button) found.get(0)).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the mail in EXTRA_INTENT, and its text is the typed feedback.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("More fonts please", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
