/*
 * Gathers helpers shared across the app: the editor's event and mode names, the fixed font and
 * color lists, folders in app storage, screen measurements, seek bar value mapping, text wrapping,
 * dialog fonts, and reading, writing and deleting files. Every folder getter goes through folder,
 * which creates the folder when it is missing and returns its path ending in a slash. saveJpg and
 * savePng both go through compress, so they share its quality setting and error handling.
 */
package com.tordevik.watermark.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

public class AppUtils {

    // TAB_ names are "TAB_" + the sticker type.
    public enum EditEvent {
        NONE, TAB_PHOTO, TAB_TEXT, TAB_STICKER, TAB_SIGNATURE, TAB_TEMPLATE,
        I_ADD, I_COLOR, I_OPACITY, I_MOVE, I_ROTATE,
        T_ADD, T_FONT, T_EDIT, T_COLOR, T_OPACITY, T_STROKE, T_MOVE, T_ROTATE, T_ALIGNMENT,
        ST_ADD, ST_COLOR, ST_OPACITY, ST_MOVE, ST_ROTATE,
        SG_ADD, SG_COLOR, SG_OPACITY, SG_MOVE, SG_ROTATE
    }

    public enum EditMode {
        NONE, PROPERTY, FONT, COLOR, OPACITY, STROKE, MOVE, ROTATE
    }

    public enum SettingType {
        PURCHASE, RESTORE, HELP, SUGGESTION, RATE, MORE_APPS, PRIVACY, SOCIAL, FACEBOOK, INSTAGRAM
    }

    private static final String[] FONTS = {"DejaVuSans-Bold.ttf", "DejaVuSerif.ttf", "DejaVuSansMono.ttf",
            "DejaVuSerif-Italic.ttf"};

    /**
     * getColors hands out this array itself, so a caller that writes into it changes the colors
     * for every other caller.
     */
    private static final String[] COLORS = {"#00000000", "#ffffff", "#000000", "#9e9e9e", "#f44336",
            "#e91e63", "#9c27b0", "#3f51b5", "#2196f3", "#00bcd4", "#009688", "#4caf50", "#8bc34a",
            "#ffeb3b", "#ffc107", "#ff9800", "#795548"};

    private static String folder(File parent, String name) {
        File dir = new File(parent, name);
        // mkdirs also creates any missing parent folders.
        if (!dir.exists()) dir.mkdirs();
        // The trailing slash lets callers append a file name directly, as in
        // getImageDirectory(context) + name.
        return dir.getAbsolutePath() + "/";
    }

    public static String getTemplateDir(Context context) {
        return folder(context.getFilesDir(), "templates");
    }

    public static String getServerTemplateDir(Context context) {
        return folder(context.getFilesDir(), "server_templates");
    }

    public static String getTemplateListDir(Context context) {
        return folder(context.getFilesDir(), "template_list");
    }

    public static String getStickerDir(Context context) {
        return folder(context.getFilesDir(), "stickers");
    }

    public static String getImageDirectory(Context context) {
        return folder(context.getFilesDir(), "images");
    }

    public static String getExportDir(Context context) {
        // Export and crop files go in the cache folder, which the system may clear; the other
        // folders are in the files folder.
        return folder(context.getCacheDir(), "export");
    }

    public static String getCropDir(Context context) {
        return folder(context.getCacheDir(), "crop");
    }

    public static String getSignatureDir(Context context) {
        return folder(context.getFilesDir(), "signatures");
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 8 dp at density 2.625 gives 21.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    // Two columns on a phone, three from a 600dp wide screen on
    public static int getGridSpanCount(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width in dp is pixels divided by density: 1080 px at density 2.625 is about 411 dp,
        // which gives 2, and 1600 px at density 2 is 800 dp, which gives 3.
        return metrics.widthPixels / metrics.density >= 600 ? 3 : 2;
    }

    // The largest size of the item's proportions that fits the box, as {width, height}
    public static double[] calculateFitSize(double boxWidth, double boxHeight, double itemWidth, double itemHeight) {
        // The smaller ratio wins so neither side overflows: a 400 by 400 item in a 1000 by 500 box
        // scales by 1.25 to 500 by 500. Both item sides must be nonzero.
        double scale = Math.min(boxWidth / itemWidth, boxHeight / itemHeight);
        return new double[]{itemWidth * scale, itemHeight * scale};
    }

    // A value in [min, max] to a position on a seek bar of the given range, and back
    public static float mapToSeekValue(float value, float min, float max, float range) {
        // A linear map for which max must differ from min: value 50 in [0, 100] with range 255
        // gives 127.5, and mapFromSeekValue(127.5, 0, 100, 255) gives 50 back.
        return (value - min) * range / (max - min);
    }

    public static float mapFromSeekValue(float progress, float min, float max, float range) {
        return min + progress * (max - min) / range;
    }

    // Breaks each line at spaces (inside a word only when the word alone is too long) so that it
    // fits four fifths of the screen width at the given size and font
    public static String wrapText(Context context, String text, float textSize, Typeface typeface, Paint.Align alignment) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        paint.setTextAlign(alignment);
        // The width limit comes from the screen, not from the view the text is drawn in.
        float maxWidth = getScreenSize(context)[0] * 0.8f;
        StringBuilder result = new StringBuilder();
        // The -1 limit keeps empty trailing pieces, so blank lines and a final newline survive the
        // wrapping.
        for (String paragraph : text.split("\n", -1)) {
            if (result.length() > 0) result.append('\n');
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                // A word joins the current line when the longer line still fits; otherwise the
                // line is written out and the word starts the next one.
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (paint.measureText(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    result.append(line).append('\n');
                    line.setLength(0);
                }
                // The word is then laid out letter by letter, and a new line starts only when the
                // next letter would overflow. A word that fits on its own therefore stays whole,
                // and its last piece stays open so the following words can join it.
                for (char c : word.toCharArray()) {
                    if (line.length() > 0 && paint.measureText(line.toString() + c) > maxWidth) {
                        result.append(line).append('\n');
                        line.setLength(0);
                    }
                    line.append(c);
                }
            }
            // The last line of each paragraph is added without a trailing newline.
            result.append(line);
        }
        return result.toString();
    }

    public static void applyDialogFont(AlertDialog dialog, Typeface typeface) {
        int[] ids = {android.R.id.message, androidx.appcompat.R.id.alertTitle};
        for (int id : ids) {
            TextView view = dialog.findViewById(id);
            // Views the dialog lacks come back null and are skipped, and the same goes for missing
            // buttons below.
            if (view != null) view.setTypeface(typeface);
        }
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int which : buttons) {
            Button button = dialog.getButton(which);
            if (button != null) button.setTypeface(typeface);
        }
    }

    // The file's text, or null when it cannot be read
    public static String readFile(Context context, String path) {
        try {
            // Reads the whole file at once and decodes it as UTF-8.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // A text as it stands between the quotes of a JSON string
    public static String escapeJson(String text) {
        String quoted = JSONObject.quote(text);
        // quote wraps the text in double quotes and escapes it, so the first and last characters
        // are cut off: a"b becomes "a\"b" and then a\"b.
        return quoted.substring(1, quoted.length() - 1);
    }

    public static void deleteDirectory(File file) {
        // listFiles gives null for a plain file, so a file is deleted at once and a folder only
        // after everything inside it.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteDirectory(child);
        }
        file.delete();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks only for basic package info; the lookup throwing is the not-installed
            // case.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean compress(File file, Bitmap bitmap, Bitmap.CompressFormat format) {
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG quality, and PNG, being lossless, ignores it. The
            // stream is closed by try-with-resources even when writing fails.
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveJpg(File file, Bitmap bitmap) {
        return compress(file, bitmap, Bitmap.CompressFormat.JPEG);
    }

    public static boolean savePng(File file, Bitmap bitmap) {
        return compress(file, bitmap, Bitmap.CompressFormat.PNG);
    }

    // A template preview in the image folder; returns its path
    public static String saveBitmap(Context context, Bitmap bitmap) {
        File file = new File(getImageDirectory(context), "preview_" + System.currentTimeMillis() + ".png");
        savePng(file, bitmap);
        return file.getAbsolutePath();
    }

    // Saves the template's thumbnail as Template_<image name>, in the image's format, and beside it
    // a copy of the image as myTemplate_<image name>, which Home opens the design on; returns the
    // thumbnail's path
    public static String saveThumbnail(Bitmap bitmap, String imagePath, String directory) {
        String name = new File(imagePath).getName();
        File file = new File(directory, "Template_" + name);
        // The suffix check ignores case, so .PNG is saved as PNG; any other name is written as
        // JPEG.
        if (name.toLowerCase().endsWith(".png")) savePng(file, bitmap);
        else saveJpg(file, bitmap);
        // A failed copy is only logged, and the thumbnail's path is still returned.
        try {
            Files.copy(new File(imagePath).toPath(), new File(directory, "myTemplate_" + name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    public static void scanMediaFile(Context context, File file) {
        // Asks the media scanner to index the file so gallery apps can see it, with no MIME type
        // and no callback.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static String[] getColors() {
        return COLORS;
    }

    public static String[] getFonts() {
        return FONTS;
    }

    // Saved signatures, newest first
    public static ArrayList<String> getSignaturePaths(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        // Only names ending in lower-case .png are listed.
        File[] files = new File(getSignatureDir(context)).listFiles((dir, name) -> name.endsWith(".png"));
        if (files != null) {
            // The largest modification time comes first, so the newest signature leads; a folder
            // that cannot be listed gives an empty list.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) paths.add(file.getAbsolutePath());
        }
        return paths;
    }
}
