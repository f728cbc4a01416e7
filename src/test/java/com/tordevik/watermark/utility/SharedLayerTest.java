/*
 * Checks the shared utility layer without any screen. It covers a TemplateDatabase round trip of
 * insert, update, find, list in both orders and delete, PurchaseStore flags per SKU starting
 * unpaid, and AppUtils math for fit sizes, seek-bar mapping, text wrapping and grid column counts.
 * Native graphics mode lets wrapping be measured with real font metrics.
 */
package com.tordevik.watermark.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import app.model.ImageItem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void templateDatabaseRoundTrip() {
        TemplateDatabase db = new TemplateDatabase(context);
        // Inserting with id -1 returns the generated row id, which the update then uses to
        // overwrite that row's fields.
        long id = db.insertTemplate(new ImageItem(-1, "Logo", "", "", "100", 0, false, 0, 0, "", false));
        db.insertTemplate(new ImageItem(-1, "Second", "", "", "200", 0, false, 0, 0, "", false));
        db.updateTemplate(new ImageItem((int) id, "Logo", "/thumb.png", "[{\"type\":1}]", "300", 5, false, 640, 480, "slug", true));

        ImageItem found = db.findTemplate(String.valueOf(id));
        assertEquals("/thumb.png", found.getThumbPath());
        assertEquals("[{\"type\":1}]", found.getItemJson());
        assertEquals(640, found.getWidth());
        assertEquals(480, found.getHeight());
        assertEquals("slug", found.getSlug());
        assertTrue(found.isServerTemplate());

        // Passing true lists newest first, so Second, inserted later, leads.
        ArrayList<ImageItem> newestFirst = db.getTemplates(true);
        assertEquals("Second", newestFirst.get(0).getTitle());
        ArrayList<ImageItem> arranged = db.getTemplates(false);
        assertEquals("Logo", arranged.get(1).getTitle());

        db.deleteTemplate((int) id);
        assertNull(db.findTemplate(String.valueOf(id)));
        assertEquals(1, db.getTemplates(false).size());
        db.close();
    }

    @Test
    public void purchaseStoreIsUnpaidUntilFlagged() {
        assertFalse(PurchaseStore.isPurchased(context, "sku_stickers"));
        assertEquals("0", PurchaseStore.getPreference(context, "all_sticker_price"));
        PurchaseStore.setFlag(context, "sku_remove_ads", true);
        assertTrue(PurchaseStore.isPurchased(context, "sku_remove_ads"));
        // Flags are kept per SKU: setting remove-ads leaves stickers unpaid.
        assertFalse(PurchaseStore.isPurchased(context, "sku_stickers"));
    }

    @Test
    public void fitSizeKeepsProportionsInsideTheBox() {
        // The first two arguments are the box and the last two the image, scaled by the smaller
        // ratio. 400×200 in 1000×1000 scales by min(2.5, 5) = 2.5 to 1000×500, and 3000×2000 in
        // 300×400 by min(0.1, 0.2) = 0.1 to 300×200, so images grow as well as shrink.
        assertArrayEquals(new double[]{1000, 500}, AppUtils.calculateFitSize(1000, 1000, 400, 200), 1e-9);
        assertArrayEquals(new double[]{500, 1000}, AppUtils.calculateFitSize(1000, 1000, 200, 400), 1e-9);
        assertArrayEquals(new double[]{300, 200}, AppUtils.calculateFitSize(300, 400, 3000, 2000), 1e-9);
    }

    @Test
    public void seekMappingRoundTrips() {
        // Values map linearly between the range and 0..steps: 180 in 0..360 gives 180 / 360 × 100
        // = 50, step 50 of 100 in 0..255 gives 127.5, and 200 goes to about 78.43 and back.
        assertEquals(50f, AppUtils.mapToSeekValue(180, 0, 360, 100), 1e-4);
        assertEquals(127.5f, AppUtils.mapFromSeekValue(50, 0, 255, 100), 1e-4);
        assertEquals(200f, AppUtils.mapFromSeekValue(AppUtils.mapToSeekValue(200, 0, 255, 100), 0, 255, 100), 1e-3);
    }

    @Test
    public void wrapTextBreaksLongLinesAndKeepsShortOnes() {
        float size = 40;
        assertEquals("Hi there", AppUtils.wrapText(context, "Hi there", size, Typeface.DEFAULT, Paint.Align.CENTER));
        assertEquals("a\nb", AppUtils.wrapText(context, "a\nb", size, Typeface.DEFAULT, Paint.Align.LEFT));

        Paint paint = new Paint();
        paint.setTextSize(size);
        // Each line must fit within 80% of the screen width, measured with a Paint of the same
        // text size.
        float maxWidth = AppUtils.getScreenSize(context)[0] * 0.8f;
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < 40; i++) words.append("word ");
        String wrapped = AppUtils.wrapText(context, words.toString().trim(), size, Typeface.DEFAULT, Paint.Align.LEFT);
        assertTrue(wrapped.contains("\n"));
        for (String line : wrapped.split("\n")) {
            assertTrue(line, paint.measureText(line) <= maxWidth);
            assertFalse(line.startsWith(" "));
        }
        // Rejoining with spaces gives the input back, so each break replaces exactly one space and
        // no word is dropped.
        assertEquals(words.toString().trim(), wrapped.replace('\n', ' '));

        String longWord = "x".repeat(400);
        String broken = AppUtils.wrapText(context, longWord, size, Typeface.DEFAULT, Paint.Align.LEFT);
        assertTrue(broken.split("\n").length > 1);
        // A word longer than a line is split mid-word, and removing the breaks restores it, so no
        // hyphen is inserted.
        assertEquals(longWord, broken.replace("\n", ""));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void gridHasTwoColumnsOnAPhone() {
        assertEquals(2, AppUtils.getGridSpanCount(context));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void gridHasThreeColumnsOnATablet() {
        assertEquals(3, AppUtils.getGridSpanCount(context));
    }
}
