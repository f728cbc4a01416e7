// Stand-in for the multi image picker's launcher: starts ImagePickerActivity for a result under KEY_DATA_RESULT.
package com.evrolix.multi.picker.activity;

import android.app.Activity;
import android.content.Intent;

public class ImagePickerLauncher {
    private final Activity activity;
    private final Intent intent;
    private int requestCode;

    public ImagePickerLauncher(Activity activity) {
        this.activity = activity;
        intent = new Intent(activity, ImagePickerActivity.class);
    }

    // The picker lists images only, which is the one media type (0) the app asks for.
    public void setMediaType(int mediaType) {
    }

    public void setThemeColor(int color) {
        intent.putExtra(ImagePickerActivity.EXTRA_COLOR, color);
    }

    // 0 single (a String path), 1 multiple (an ArrayList<String> of paths).
    public void setSelectionMode(int mode) {
        intent.putExtra(ImagePickerActivity.EXTRA_MULTI, mode == 1);
    }

    public void setMaxCount(int count) {
        intent.putExtra(ImagePickerActivity.EXTRA_MAX, count);
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void start() {
        activity.startActivityForResult(intent, requestCode);
    }
}
