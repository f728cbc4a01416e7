/*
 * Drives the template designer under Robolectric through several flows: placing a cropped photo,
 * adding and styling text, previewing and downloading sticker packs from a local content server,
 * drawing and reusing signatures, duplicating and reordering layers, and saving. Rows are tapped
 * by list id and position, and results that can arrive after a tap are awaited through waitFor
 * conditions. The save test then opens the main editor to show the stored design is read back into
 * the same text.
 */
package com.tordevik.watermark.activity;

import static com.tordevik.watermark.TestSupport.addPhoto;
import static com.tordevik.watermark.TestSupport.addText;
import static com.tordevik.watermark.TestSupport.draw;
import static com.tordevik.watermark.TestSupport.press;
import static com.tordevik.watermark.TestSupport.stickers;
import static com.tordevik.watermark.TestSupport.idle;
import static com.tordevik.watermark.TestSupport.latestDialog;
import static com.tordevik.watermark.TestSupport.photo;
import static com.tordevik.watermark.TestSupport.tapRow;
import static com.tordevik.watermark.TestSupport.touchRotateBar;
import static com.tordevik.watermark.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevik.watermark.R;
import com.tordevik.watermark.TestSupport;
import com.tordevik.watermark.utility.AppUtils;
import com.tordevik.watermark.utility.PurchaseStore;
import com.tordevik.watermark.utility.TemplateDatabase;
import com.tordevik.watermark.views.DrawingSignView;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.model.ImageItem;
import contentserver.ContentServer;

/**
 * Native graphics mode has Robolectric run real Android drawing code, so the photos, signatures
 * and thumbnails the screen writes are real images; the qualifier fixes a 360×640dp phone screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class TemplateActivityTest {

    /**
     * Storage write permission is granted before the activity is built, so any permission check it
     * makes on creation already passes; idle() then lets startup work finish.
     */
    private static TemplateActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TemplateActivity activity = Robolectric.buildActivity(TemplateActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void photoIsPickedCroppedAndPlaced() throws Exception {
        TemplateActivity activity = start();
        addPhoto(activity);
        Sticker photo = stickers(activity).getStickers().get(0);
        assertEquals(Sticker.Type.PHOTO, ((DrawableSticker) photo).getType());
        assertTrue(new File(photo.getPath().replace("file://", "")).exists());
    }

    @Test
    public void textIsAddedAndEdited() {
        TemplateActivity activity = start();
        addText(activity, "Hello mark");
        StickerView view = stickers(activity);
        assertEquals(1, view.getStickerCount());
        TextSticker text = (TextSticker) view.getStickers().get(0);
        assertEquals("Hello mark", text.getText());

        // Tab 7 opens the alignment controls; image_view_text_right maps to ALIGN_OPPOSITE, which
        // is the right edge for left-to-right text.
        tapRow(activity, R.id.recycler_view_tab_item, 7);
        activity.findViewById(R.id.image_view_text_right).performClick();
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, text.getAlignment());

        tapRow(activity, R.id.recycler_view_tab_item, 2);
        // The tap goes to the row's frameLayoutColor child, and the sticker then takes palette
        // entry 4, so list positions follow the order of AppUtils.getColors().
        tapRow(activity, R.id.recycler_view_property_list, 4, R.id.frameLayoutColor);
        assertEquals(Color.parseColor(AppUtils.getColors()[4]), text.getColor());

        tapRow(activity, R.id.recycler_view_tab_item, 1);
        tapRow(activity, R.id.recycler_view_property_list, 2);
        assertEquals("fonts/" + AppUtils.getFonts()[2], text.getFont());

        tapRow(activity, R.id.recycler_view_tab_item, 6);
        // The two readings fit a bar spanning -180 to 180 degrees: half way gives (0.5 − 0.5) ×
        // 360 = 0, and three quarters gives (0.75 − 0.5) × 360 = 90.
        touchRotateBar(activity, 0.5f);
        assertEquals(0, text.getCurrentAngle(), 0.5f);
        touchRotateBar(activity, 0.75f);
        assertEquals(90, text.getCurrentAngle(), 0.5f);

        // The x position is recorded first so the assertion proves the move-to-center button
        // shifted the sticker, beyond a 0.5px tolerance.
        float x = text.getPosition().x;
        tapRow(activity, R.id.recycler_view_tab_item, 5);
        activity.findViewById(R.id.image_view_move_center).performClick();
        assertNotEquals(x, text.getPosition().x, 0.5f);
    }

    @Test
    public void unpaidStickersShowThumbnailsAndThePurchaseButton() throws Exception {
        // The content server is started before the screen so the sticker categories load from it,
        // and it is stopped in finally even when an assertion fails.
        ContentServer server = TestSupport.startContentServer();
        try {
            TemplateActivity activity = start();
            tapRow(activity, R.id.recycler_view_tab, 2);
            tapRow(activity, R.id.recycler_view_sticker_category_list, 1);
            RecyclerView grid = activity.findViewById(R.id.recycler_view_sticker_list);
            // Without the sticker purchase, the category shows its 35 preview thumbnails next to a
            // purchase button.
            waitFor("thumbnails", () -> grid.getAdapter().getItemCount() == 35);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.button_sticker_purchase).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_download_sticker).getVisibility());

            tapRow(activity, R.id.recycler_view_sticker_list, 0);
            assertEquals(0, stickers(activity).getStickerCount());
        } finally {
            server.stop();
        }
    }

    @Test
    public void paidStickerPackIsDownloadedAndPlaced() throws Exception {
        // The sticker SKU is flagged paid before start(), so the category offers the download
        // button from its first load.
        PurchaseStore.setFlag(RuntimeEnvironment.getApplication(), "sku_stickers", true);
        ContentServer server = TestSupport.startContentServer();
        try {
            TemplateActivity activity = start();
            tapRow(activity, R.id.recycler_view_tab, 2);
            tapRow(activity, R.id.recycler_view_sticker_category_list, 1);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.button_download_sticker).getVisibility());
            activity.findViewById(R.id.button_download_sticker).performClick();
            // After the click, the download is carried out by TestSupport.runDownloadService; the
            // wait ends when the download layout hides, and then the unpacked files are checked.
            TestSupport.runDownloadService();
            waitFor("the unpacked pack", () -> activity.findViewById(R.id.layout_download_sticker).getVisibility() == View.GONE);
            File pack = new File(AppUtils.getStickerDir(activity), "animals");
            assertTrue(new File(pack, "animals_01.png").exists());
            RecyclerView grid = activity.findViewById(R.id.recycler_view_sticker_list);
            // Once downloaded, the grid lists the pack's 3 files rather than the 35 preview
            // thumbnails an unpaid category shows.
            assertEquals(3, grid.getAdapter().getItemCount());

            tapRow(activity, R.id.recycler_view_sticker_list, 1);
            waitFor("the sticker on the canvas", () -> stickers(activity).getStickerCount() == 1);
            // The pattern accepts any of the three pack files, so the check does not depend on
            // grid order.
            assertTrue(stickers(activity).getStickers().get(0).getPath().matches(".*/animals/animals_0[123]\\.png"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void signatureIsDrawnSavedPickedAndDeleted() {
        TemplateActivity activity = start();
        tapRow(activity, R.id.recycler_view_tab, 3);
        activity.findViewById(R.id.button_add_new_signature).performClick();
        idle();
        DrawingSignView pad = activity.findViewById(R.id.signature_drawing_view);
        // Two separate strokes are drawn so that undo followed by redo has a stroke to take back
        // and restore, leaving a non-empty pad for export.
        draw(pad, 20, 20, 120, 60, 200, 30);
        draw(pad, 30, 90, 60, 120);
        activity.findViewById(R.id.image_view_signature_undo).performClick();
        activity.findViewById(R.id.image_view_signature_redo).performClick();
        activity.findViewById(R.id.image_view_signature_stroke).performClick();
        idle();
        // Export both places the signature on the canvas and saves it, so the saved signature list
        // then holds one path.
        activity.findViewById(R.id.actionExport).performClick();
        waitFor("the signature on the canvas", () -> stickers(activity).getStickerCount() == 1);
        assertEquals(1, AppUtils.getSignaturePaths(activity).size());

        tapRow(activity, R.id.recycler_view_tab, 3);
        // Tapping the saved row's root layout places that signature again as a second sticker.
        tapRow(activity, R.id.recycler_view_signature_list, 0, R.id.root_layout);
        waitFor("a second copy", () -> stickers(activity).getStickerCount() == 2);

        tapRow(activity, R.id.recycler_view_signature_list, 0, R.id.image_view_signature_delete);
        // Deleting asks first; only the positive button removes the saved signature from the
        // stored paths.
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, AppUtils.getSignaturePaths(activity).size());
    }

    @Test
    public void duplicateDeleteAndLayers() {
        TemplateActivity activity = start();
        addText(activity, "One");
        StickerView view = stickers(activity);
        // Duplicate copies the text sticker just added, and the copy is appended after the
        // original at index 1.
        activity.findViewById(R.id.actionDuplicate).performClick();
        idle();
        assertEquals(2, view.getStickerCount());
        assertEquals("One", ((TextSticker) view.getStickers().get(1)).getText());

        activity.findViewById(R.id.actionLayer).performClick();
        idle();
        RecyclerView layers = activity.findViewById(R.id.recycler_view_layers);
        assertEquals(2, layers.getAdapter().getItemCount());
        // Moving layer row 0 to 1 reorders the StickerView's own list, so first ends up at index
        // 1. Deleting layer row 0 then removes the duplicate and leaves first alone at index 0,
        // showing that layer rows follow sticker list order.
        Sticker first = view.getStickers().get(0);
        ((app.ui.touch.ItemTouchAdapter) layers.getAdapter()).onItemMove(0, 1);
        assertEquals(first, view.getStickers().get(1));

        tapRow(activity, R.id.recycler_view_layers, 0, R.id.imageViewDelete);
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, view.getStickerCount());
        assertEquals(first, view.getStickers().get(0));

        activity.findViewById(R.id.actionLayer).performClick();
        idle();
        tapRow(activity, R.id.recycler_view_layers, 0, R.id.cardView);
        assertEquals(first, view.getCurrentSticker());
    }

    @Test
    public void savingWritesTheTemplateAndReturnsItsId() throws Exception {
        TemplateActivity activity = start();
        // Quotes and a newline in the text check that it survives JSON escaping when written and
        // read back.
        addText(activity, "Say \"cheese\"\nplease");
        activity.findViewById(R.id.actionExport).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String id = shadowOf(activity).getResultIntent().getStringExtra("template_id");
        ImageItem row = new TemplateDatabase(activity).findTemplate(id);
        assertNotNull(row);
        assertTrue(new File(row.getThumbPath()).exists());
        assertTrue(new File(AppUtils.getTemplateDir(activity), id).isDirectory());
        JSONObject item = new JSONArray(row.getItemJson()).getJSONObject(0);
        // Each saved item is a JSON object. Type "0" marks text, image_path holds the text itself
        // rather than a path, and matrix has nine comma-separated values, the entries of a 3×3
        // android.graphics.Matrix.
        assertEquals("0", item.getString("type"));
        assertEquals("Say \"cheese\"\nplease", item.getString("image_path"));
        assertEquals(9, item.getString("matrix").split(",").length);

        // the editor's template strip reads the saved design back into the same text
        Intent editor = new Intent(activity, MainActivity.class)
                .putExtra("image_path", photo("photo.jpg", 500, 400, Color.GRAY).getAbsolutePath())
                .putExtra("WIDTH", (float) AppUtils.getScreenSize(activity)[0]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, editor).setup().get();
        idle();
        tapRow(main, R.id.recycler_view_tab_item, 1);
        waitFor("the design on the editor's canvas", () -> stickers(main).getStickerCount() == 1);
        assertEquals("Say \"cheese\"\nplease", ((TextSticker) stickers(main).getStickers().get(0)).getText());
    }

    @Test
    public void backAsksBeforeUnsavedWorkIsLostAndEmptyCannotBeSaved() {
        TemplateActivity activity = start();
        // Export on an empty canvas does nothing, and the screen stays open.
        activity.findViewById(R.id.actionExport).performClick();
        idle();
        assertFalse(activity.isFinishing());

        addText(activity, "Draft");
        activity.onBackPressed();
        idle();
        AlertDialog ask = (AlertDialog) latestDialog();
        assertTrue(ask.isShowing());
        // Confirming the dialog discards the draft: the screen finishes with template_id "-1"
        // instead of a saved id, and no toast is shown.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals("-1", shadowOf(activity).getResultIntent().getStringExtra("template_id"));
        assertNull(ShadowToast.getLatestToast());
    }
}
