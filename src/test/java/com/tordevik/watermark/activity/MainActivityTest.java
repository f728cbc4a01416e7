/*
 * Robolectric tests that drive the watermark editor, MainActivity, and check its results: canvas
 * layout sizes, the stickers on the StickerView, rows in TemplateDatabase, image files on disk,
 * and the intents it starts or returns. Each test builds the editor through start() with the
 * extras Home passes after a pick and a crop, then works its controls through the TestSupport
 * helpers. The application, its database and the external storage stay the same between starts
 * within one test. So a design saved with saveOnBack can be reopened by passing the returned id
 * back into start().
 */
package com.tordevik.watermark.activity;

import static com.tordevik.watermark.TestSupport.addPhoto;
import static com.tordevik.watermark.TestSupport.addText;
import static com.tordevik.watermark.TestSupport.answer;
import static com.tordevik.watermark.TestSupport.crop;
import static com.tordevik.watermark.TestSupport.idle;
import static com.tordevik.watermark.TestSupport.latestDialog;
import static com.tordevik.watermark.TestSupport.photo;
import static com.tordevik.watermark.TestSupport.pickAndCrop;
import static com.tordevik.watermark.TestSupport.press;
import static com.tordevik.watermark.TestSupport.stickers;
import static com.tordevik.watermark.TestSupport.tapRow;
import static com.tordevik.watermark.TestSupport.touchRotateBar;
import static com.tordevik.watermark.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevik.watermark.R;
import com.tordevik.watermark.utility.AppUtils;
import com.tordevik.watermark.utility.ApplicationClass;
import com.tordevik.watermark.utility.TemplateDatabase;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.model.ImageItem;

/**
 * Native graphics mode lets bitmaps be drawn and decoded with real pixels. The fixed w360dp-h640dp
 * qualifier gives a known screen size, which the fit-size and export-width checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {
    /**
     * Holds both escaped quotes and a newline, so the round trip through the saved item JSON has
     * to keep them exactly.
     */
    private static final String QUOTED = "Say \"cheese\"\nplease";

    /**
     * The same Application serves every start() in a test, so templates saved by one editor are
     * visible to the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The editor as Home opens it after a pick and a crop. */
    private MainActivity start(File image, int templateId, int position, boolean serverTemplate) {
        // Write access is granted on the shadow application and external storage is pointed at the
        // parent of the public Pictures folder, both before the activity is created.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a device, the public Pictures folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // Both image extras name the same file. A template_id and position of -1 stand for a
        // design not yet stored, which the save test relies on when it expects a different id
        // back. WIDTH is the screen width from AppUtils, passed as a float.
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("image_path", image.getAbsolutePath())
                .putExtra("image_original", image.getAbsolutePath())
                .putExtra("crop_ratio_position", 0)
                .putExtra("template_id", templateId)
                .putExtra("position", position)
                .putExtra("template_name", "Draft")
                .putExtra("is_server_template", serverTemplate)
                .putExtra("WIDTH", (float) AppUtils.getScreenSize(app)[0]);
        // setup() takes the activity through create, start and resume. idle() then runs the
        // main-looper work queued during that.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Default editor: an 800x400 (2:1) green background, no template, not a server template.
     */
    private MainActivity start() throws Exception {
        return start(photo("background.jpg", 800, 400, Color.GREEN), -1, -1, false);
    }

    /** Saves the editor's design on back and returns the id the editor hands back. */
    private static String saveOnBack(Activity activity) {
        // Used only after items were added. On an empty canvas, back shows a dialog instead (see
        // backWithAnEmptyCanvasAsksFirst), and the finishing and RESULT_OK checks below would
        // fail.
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("template_id");
    }

    @Test
    public void pickedImageFillsTheCanvas() throws Exception {
        MainActivity activity = start();
        View wrapper = activity.findViewById(R.id.layoutWrapper);
        // The canvas is expected at the size AppUtils fits an 800x400 image into the wrapper. The
        // last check adds that this 2:1 image is limited by width, so the canvas is exactly as
        // wide as the wrapper.
        double[] fit = AppUtils.calculateFitSize(wrapper.getWidth(), wrapper.getHeight(), 800, 400);
        StickerView canvas = stickers(activity);
        assertEquals(Math.round(fit[0]), canvas.getLayoutParams().width);
        assertEquals(Math.round(fit[1]), canvas.getLayoutParams().height);
        assertEquals(wrapper.getWidth(), canvas.getLayoutParams().width);
    }

    @Test
    public void savedTemplateIsRebuiltWithTheSameItems() throws Exception {
        MainActivity first = start();
        addText(first, QUOTED);
        addPhoto(first);
        String id = saveOnBack(first);
        // An id of -1 would mean the design was not stored.
        assertNotEquals("-1", id);
        ImageItem row = new TemplateDatabase(app).findTemplate(id);
        // One JSON entry per item: the text and the photo.
        assertEquals(2, new JSONArray(row.getItemJson()).length());
        // The template also gets its own folder under the template dir, named by its id.
        assertTrue(new File(AppUtils.getTemplateDir(app), id).isDirectory());

        // Reopens the saved id on a different background at position 0, so the items must come
        // from the stored JSON, not the picked image.
        MainActivity again = start(photo("next.jpg", 600, 600, Color.GRAY), Integer.parseInt(id), 0, false);
        // The items are checked by polling the count rather than directly after start's idle.
        waitFor("the template's items", () -> stickers(again).getStickerCount() == 2);
        TextSticker text = (TextSticker) stickers(again).getStickers().get(0);
        assertEquals(QUOTED, text.getText());
        // The text comes back with its characters and with the int color -1, which is Color.WHITE.
        assertEquals(Color.WHITE, text.getColor());

        // saved again from its own folder, each image keeps its size and its file its bytes
        Sticker photo = stickers(again).getStickers().get(1);
        long bytes = new File(photo.getPath().replace("file://", "")).length();
        assertTrue(bytes > 0);
        // Saving an existing template keeps its id instead of making a new one.
        assertEquals(id, saveOnBack(again));
        MainActivity third = start(photo("last.jpg", 600, 600, Color.GRAY), Integer.parseInt(id), 0, false);
        waitFor("the template's items", () -> stickers(third).getStickerCount() == 2);
        Sticker reopened = stickers(third).getStickers().get(1);
        assertEquals(photo.getWidth(), reopened.getWidth());
        // After a second save from the template's own folder, the image keeps its width and its
        // file keeps its length.
        assertEquals(bytes, new File(reopened.getPath().replace("file://", "")).length());
    }

    /**
     * The server design is read from the application's selected template, not from the database:
     * template_id is -1 and is_server_template is true. All JSON values are strings, type "0" is a
     * text item, and color -1 is white.
     */
    @Test
    public void serverTemplateIsRebuilt() throws Exception {
        ((ApplicationClass) app).setSelectedTemplate(new ImageItem(-1, "Logo", "thumb.png",
                "[{\"type\":\"0\",\"image_path\":\"Hello\",\"width\":\"200\",\"height\":\"80\",\"scale\":\"1\","
                        + "\"color\":\"-1\",\"alpha\":\"255\",\"rotation\":\"0\",\"font\":\"app_font/AppFont.otf\","
                        + "\"alignment\":\"LEFT\",\"letterSpacing\":\"0\",\"lineSpacing\":\"1\",\"pointX\":\"10\","
                        + "\"pointY\":\"10\",\"strokeColor\":\"#000000\",\"strokeAlpha\":\"255\",\"strokeWidth\":\"2\"}]",
                "", 0, false, 400, 400, "logo", true));
        MainActivity activity = start(photo("server.jpg", 400, 400, Color.GRAY), -1, -1, true);
        waitFor("the server template's text", () -> stickers(activity).getStickerCount() == 1);
        assertEquals("Hello", ((TextSticker) stickers(activity).getStickers().get(0)).getText());
    }

    @Test
    public void backgroundIsChangedAndCropped() throws Exception {
        MainActivity activity = start();
        StickerView canvas = stickers(activity);
        activity.findViewById(R.id.actionPhoto).performClick();
        idle();
        latestDialog().findViewById(R.id.textViewChangeBackground).performClick();
        idle();
        pickAndCrop(activity, photo("square.png", 300, 300, Color.YELLOW));
        // A 300x300 pick should make the canvas square.
        waitFor("the square background", () -> canvas.getLayoutParams().width == canvas.getLayoutParams().height);

        activity.findViewById(R.id.actionPhoto).performClick();
        idle();
        latestDialog().findViewById(R.id.textViewCropBackground).performClick();
        idle();
        crop(activity, "16:9");
        // Cropping to 16:9 should make the canvas no longer square.
        waitFor("the cropped background", () -> canvas.getLayoutParams().width != canvas.getLayoutParams().height);
    }

    @Test
    public void toolsWorkOnTheEditorCanvas() throws Exception {
        MainActivity activity = start();
        addText(activity, "Mark");
        Sticker text = stickers(activity).getStickers().get(0);
        // Row 6 of the tool strip opens the rotate bar. The two touches fit an angle of (f − 0.5)
        // × 360 degrees: 0.5 gives 0 and 0.75 gives 90, each within half a degree.
        tapRow(activity, R.id.recycler_view_tab_item, 6);
        touchRotateBar(activity, 0.5f);
        assertEquals(0, text.getCurrentAngle(), 0.5f);
        touchRotateBar(activity, 0.75f);
        assertEquals(90, text.getCurrentAngle(), 0.5f);

        addPhoto(activity);
        StickerView canvas = stickers(activity);
        // Selecting the text makes duplicate act on it, raising the count from 2 to 3.
        canvas.setCurrentSticker(canvas.getStickers().get(0));
        activity.findViewById(R.id.actionDuplicate).performClick();
        idle();
        assertEquals(3, canvas.getStickerCount());

        activity.findViewById(R.id.actionLayer).performClick();
        idle();
        // The delete icon on layer row 0 asks first. Only the positive button removes the item,
        // taking the count from 3 to 2.
        tapRow(activity, R.id.recycler_view_layers, 0, R.id.imageViewDelete);
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, canvas.getStickerCount());
    }

    @Test
    public void templateStripAppliesAndAddsTemplates() throws Exception {
        TemplateDatabase db = new TemplateDatabase(app);
        // Inserted before start so the strip is filled with it. The item carries a matrix string
        // and an original_width in addition to the fields of the server item.
        long saved = db.insertTemplate(new ImageItem(-1, "Saved", "", "[{\"type\":\"0\",\"image_path\":\"Strip\","
                + "\"width\":\"200\",\"height\":\"80\",\"scale\":\"1\",\"color\":\"-1\",\"alpha\":\"255\",\"rotation\":\"0\","
                + "\"font\":\"app_font/AppFont.otf\",\"alignment\":\"CENTER\",\"letterSpacing\":\"0\",\"pointX\":\"0\","
                + "\"pointY\":\"0\",\"strokeColor\":\"#000000\",\"strokeAlpha\":\"255\",\"strokeWidth\":\"0\","
                + "\"matrix\":\"1.0,0.0,5.0,0.0,1.0,5.0,0.0,0.0,1.0,\",\"original_width\":\"360\"}]",
                "1", 0, false, 0, 0, "", false));
        MainActivity activity = start();
        RecyclerView strip = activity.findViewById(R.id.recycler_view_tab_item);
        // Two rows: row 0, which opens TemplateActivity, and the saved template at row 1.
        assertEquals(2, strip.getAdapter().getItemCount());

        tapRow(activity, R.id.recycler_view_tab_item, 1);
        waitFor("the template's text", () -> stickers(activity).getStickerCount() == 1);
        assertEquals("Strip", ((TextSticker) stickers(activity).getStickers().get(0)).getText());

        tapRow(activity, R.id.recycler_view_tab_item, 0);
        // The new row is stored before the maker's result is answered, so the editor can look it
        // up by the returned id. The strip then grows from 2 to 3.
        long made = db.insertTemplate(new ImageItem(-1, "Made", "", "[]", "2", 0, false, 0, 0, "", false));
        Intent maker = answer(activity, Activity.RESULT_OK, new Intent().putExtra("template_id", "" + made));
        assertEquals(TemplateActivity.class.getName(), maker.getComponent().getClassName());
        assertEquals(3, strip.getAdapter().getItemCount());
        assertNotNull(saved);
    }

    /**
     * Exports at the chosen size and expects exactly one Watermark_<digits>.jpg in
     * Pictures/Watermark. The file is moved into the cache, named by button id, so the next export
     * again finds a single file.
     */
    private static File export(MainActivity activity, int buttonId) {
        activity.findViewById(R.id.actionExport).performClick();
        idle();
        latestDialog().findViewById(buttonId).performClick();
        waitFor("the preview", () -> activity.findViewById(R.id.layout_preview).getVisibility() == View.VISIBLE);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Watermark");
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("Watermark_\\d+\\.jpg"));
        File saved = files[0];
        File kept = new File(activity.getCacheDir(), buttonId + ".jpg");
        assertTrue(saved.renameTo(kept));
        return kept;
    }

    @Test
    public void exportSavesStandardAndOriginalSizesAndShares() throws Exception {
        MainActivity activity = start();
        addText(activity, "Mark");

        Bitmap standard = BitmapFactory.decodeFile(export(activity, R.id.button_standard_image).getPath());
        // A standard export matches the canvas width to within one pixel.
        assertEquals(stickers(activity).getLayoutParams().width, standard.getWidth(), 1);
        activity.onBackPressed();
        idle();
        Bitmap original = BitmapFactory.decodeFile(export(activity, R.id.button_original_image).getPath());
        // An original-size export keeps the 800x400 pixels of the source image.
        assertEquals(800, original.getWidth());
        assertEquals(400, original.getHeight());

        activity.findViewById(R.id.image_view_download_instagram).performClick();
        // Without the Instagram package installed, sharing only shows a toast. After the shadow
        // package manager has it, the share intent targets that package.
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast());
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(app.getPackageManager()).installPackage(instagram);
        activity.findViewById(R.id.image_view_download_instagram).performClick();
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getPackage());

        activity.findViewById(R.id.image_view_download_more).performClick();
        // The "more" action goes through the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.text_view_preview_hash).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The preview's hashtag text is copied to the clipboard and starts with "#".
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("#"));
    }

    @Test
    public void backWithAnEmptyCanvasAsksFirst() throws Exception {
        MainActivity activity = start();
        activity.onBackPressed();
        idle();
        AlertDialog ask = (AlertDialog) latestDialog();
        assertTrue(ask.isShowing());
        // The negative button leaves without saving and still finishes the editor.
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // save & exit hands back the new design's id
        MainActivity saving = start();
        saving.onBackPressed();
        idle();
        // The positive button saves even an empty design and hands back an id that the database
        // can find.
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
        String id = shadowOf(saving).getResultIntent().getStringExtra("template_id");
        assertNotNull(new TemplateDatabase(app).findTemplate(id));
    }
}
