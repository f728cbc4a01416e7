// Stand-in for the pre-Lollipop gallery picker: starts ImagePickerActivity for one image, returned as a Uri string.
package app.gallery.picker;

import android.app.Activity;
import android.content.Intent;

import com.evrolix.multi.picker.activity.ImagePickerActivity;

public class GalleryPicker {
    private final Activity activity;
    private int requestCode;

    private GalleryPicker(Activity activity) {
        this.activity = activity;
    }

    public static GalleryPicker with(Activity activity) {
        return new GalleryPicker(activity);
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    // The picker screen is plain and lists JPEG and PNG files, so the config changes nothing.
    public void setConfig(Config config) {
    }

    public void start() {
        activity.startActivityForResult(new Intent(activity, ImagePickerActivity.class)
                .putExtra(ImagePickerActivity.EXTRA_GALLERY, true), requestCode);
    }

    // Appearance and mime filter of the original picker; the stand-in's screen uses none of them.
    public static class Config {
        public void setMimeTypes(String... mimeTypes) {
        }

        public void setFontPath(String fontPath) {
        }

        public void setStatusBarColor(int color) {
        }

        public void setToolbarColor(int color) {
        }

        public void setToolbarTextColor(int color) {
        }

        public void setHighlightColor(int color) {
        }

        public void setBackgroundColor(int color) {
        }

        public void setAccentColor(int color) {
        }
    }
}
