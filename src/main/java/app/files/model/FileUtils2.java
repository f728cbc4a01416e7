/*
 * Provides one shared helper for file and screen checks. It decides whether a File counts as an
 * image, or passes as a non-file, by its name and size. It tests list membership with null guards,
 * and classifies the screen by its physical diagonal in inches. A static initializer builds both
 * the shared instance and the list of accepted extensions, and isImageFile reads that list. Both
 * screen methods compute the diagonal from pixel counts divided by dots per inch; they differ in
 * where the metrics come from and how the result is bucketed.
 */
package app.files.model;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;

public final class FileUtils2 {

    public static final FileUtils2 instance;
    /**
     * Shared by all callers; holds six case-sensitive spellings of the png, jpeg and jpg
     * extensions.
     */
    private static ArrayList<String> imageFormats;

    static {
        FileUtils2 irAppLauncher = new FileUtils2();
        instance = irAppLauncher;
        ArrayList<String> imageFormatList = new ImageFormatList();
        imageFormats = imageFormatList;
    }

    private FileUtils2() {

    }

    // Directories pass; files pass when visible, non-empty and with an image extension.
    public final boolean isImageFile(File file) {
        if (file == null)
            return false;
        // Anything that is not a regular file, including a path that doesn't exist, skips to the
        // final else and returns true.
        if (file.isFile()) {

            String name = file.getName();
            // Hidden names, those with a leading dot, and zero-byte files are rejected before any
            // extension is checked.
            if (name.startsWith(".")
                    || file.length() == 0L) {
                return false;
            } else {

                for (int k = 0, k2 = imageFormats.size() - 1; k <= k2; k++) {
                    String format = imageFormats.get(k);
                    // Matching is case-sensitive, so photo.JPG and photo.jpg pass but photo.Jpg
                    // does not.
                    if (name.endsWith(format)) {
                        return true;
                    }
                }
            }
        } else
            return true;
        return false;
    }

    public final boolean listContains(String string, ArrayList<String> list) {
        if (list == null || string == null)
            return false;

        return list.contains(string);
    }

    public final boolean isTablet(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();


        // ydpi holds the height in inches and xdpi the width; 1080x1920 pixels at 420 dpi gives
        // 4.57 and 2.57, a diagonal of about 5.24, so the result is false.
        float ydpi = displayMetrics.heightPixels / displayMetrics.ydpi;
        float xdpi = displayMetrics.widthPixels / displayMetrics.xdpi;
        double sqrt = Math.sqrt((double) (xdpi * xdpi) + (double) ydpi * ydpi);
        if (sqrt >= 6.5d)
            return true;
        return false;
    }

    public final int getScreenSizeClass() {
        // Reads system-wide metrics, so unlike isTablet it needs no Context.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();


        float ydpi = displayMetrics.heightPixels / displayMetrics.ydpi;
        float xdpi = displayMetrics.widthPixels / displayMetrics.xdpi;

        double diagonalPhysical = Math.sqrt(xdpi * xdpi + ydpi * ydpi);

        // 6 from a 9.5" diagonal, 5 from 6.5", otherwise 3
        if (diagonalPhysical >= 9.5f) {
            return 6;
        } else if (diagonalPhysical >= 6.5f) {
            return 5;
        }
        return 3;
    }

    /**
     * The String overloads delegate to ArrayList, and the Object overrides route Strings to them,
     * giving false or -1 for anything else.
     */
    public static final class ImageFormatList extends ArrayList<String> {
        public boolean contains(String str) {
            return super.contains(str);
        }

        public int count() {
            return super.size();
        }

        public int indexOf(String str) {
            return super.indexOf(str);
        }

        public int lastIndexOf(String str) {
            return super.lastIndexOf(str);
        }

        public boolean remove(String str) {
            return super.remove(str);
        }

        @Override
        public final boolean contains(Object obj) {
            if (obj instanceof String) {
                return contains((String) obj);
            }
            return false;
        }

        @Override
        public final int indexOf(Object obj) {
            if (obj instanceof String) {
                return indexOf((String) obj);
            }
            return -1;
        }

        @Override
        public final int lastIndexOf(Object obj) {
            if (obj instanceof String) {
                return lastIndexOf((String) obj);
            }
            return -1;
        }

        @Override
        public final boolean remove(Object obj) {
            if (obj instanceof String) {
                return remove((String) obj);
            }
            return false;
        }

        @Override
        public final int size() {
            return count();
        }

        public ImageFormatList() {
            add(".PNG");
            add(".JPEG");
            add(".jpg");
            add(".png");
            add(".jpeg");
            add(".JPG");
        }
    }
}
