package com.tordevik.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.xiaopo.flying.sticker.StickerView;
import com.yalantis.ucrop.UCropActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

/** What the screen tests share: waiting for the app's background work, taps and the content server. */
public class TestSupport {

    /** Runs the main looper (animations, posted work) until the condition holds, for up to 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Taps the row at the position of a list on the screen, after the list has laid it out. */
    public static void tapRow(Activity activity, int listId, int position) {
        tapRow(activity, listId, position, View.NO_ID);
    }

    /** Taps the view with the id inside that row (the row itself for NO_ID). */
    public static void tapRow(Activity activity, int listId, int position, int viewId) {
        View row = row(activity, listId, position);
        (viewId == View.NO_ID ? row : row.findViewById(viewId)).performClick();
        idle();
    }

    /** The row at the position of a list on the screen, once the list has laid it out. */
    public static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        waitFor("row " + position, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
            list.scrollToPosition(position);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Answers the activity's last started activity with the result, as Android would. */
    public static Intent answer(Activity activity, int resultCode, Intent data) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(started, resultCode, data);
        idle();
        return started;
    }

    /** A photo on the device, as the picker would list it. */
    public static File photo(String name, int width, int height, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color == 0 ? Color.RED : color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The content server of stubs/, on the port of the app's URL strings. */
    public static ContentServer startContentServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return new ContentServer(app.getString(R.string.download_sticker_url), new File(System.getProperty("content")));
    }

    /** Runs the download service FileDownloader asked to start (in the app's process), as Android would. */
    public static void runDownloadService() {
        if (FileDownloader.getImpl().isServiceConnected()) return;
        Application app = RuntimeEnvironment.getApplication();
        waitFor("FileDownloader to start its service", () -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, intent).create().startCommand(0, 1);
    }

    public static StickerView stickers(Activity activity) {
        return activity.findViewById(R.id.sticker_view);
    }

    public static void addText(Activity activity, String text) {
        tapRow(activity, R.id.recycler_view_tab, 1);
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_view_write)).setText(text);
        dialog.findViewById(R.id.image_view_save).performClick();
        idle();
    }

    /** Runs the crop screen the activity started, taps the ratio (when given) and Done, and hands its result back. */
    public static void crop(Activity activity, String ratio) {
        Intent crop = shadowOf(activity).peekNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        Activity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        if (ratio != null) {
            ArrayList<View> found = new ArrayList<>();
            cropScreen.getWindow().getDecorView().findViewsWithText(found, ratio, View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
        }
        cropScreen.findViewById(android.R.id.button1).performClick();
        answer(activity, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
    }

    /** Answers the picker the activity started with the photo, then crops it. */
    public static void pickAndCrop(Activity activity, File photo) {
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("KEY_DATA_RESULT", photo.getAbsolutePath()));
        crop(activity, null);
    }

    /** Adds a photo from the Photo tab through the picker and the crop screen, as a person would. */
    public static void addPhoto(Activity activity) throws Exception {
        int count = stickers(activity).getStickerCount();
        tapRow(activity, R.id.recycler_view_tab, 0);
        pickAndCrop(activity, photo("picked.jpg", 400, 300, Color.BLUE));
        waitFor("photo on the canvas", () -> stickers(activity).getStickerCount() == count + 1);
    }

    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** Touches the rotate bar (the property seek bar) at a mark, 0 at the bottom to 1 at the top, and lets go. */
    public static void touchRotateBar(Activity activity, float mark) {
        View bar = activity.findViewById(R.id.seek_bar_1);
        float radius = 10 * bar.getResources().getDisplayMetrics().density;
        draw(bar, bar.getWidth() / 2f, bar.getHeight() - radius - mark * (bar.getHeight() - 2 * radius));
        idle();
    }

    public static void draw(View view, float... points) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        for (int i = 2; i < points.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, MotionEvent.ACTION_MOVE, points[i], points[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + points.length, MotionEvent.ACTION_UP,
                points[points.length - 2], points[points.length - 1], 0));
    }

}
