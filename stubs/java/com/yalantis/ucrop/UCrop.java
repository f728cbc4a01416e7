// Stand-in for uCrop's UCrop: builds the crop request for UCropActivity and reads its result.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;

import com.yalantis.ucrop.model.AspectRatio;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    static final String EXTRA_INPUT_URI = "crop.input";
    static final String EXTRA_OUTPUT_URI = "crop.output";
    static final String EXTRA_ERROR = "crop.error";
    static final String EXTRA_ASPECT_RATIO_POSITION = "crop.ratio_position";
    static final String EXTRA_MAX_WIDTH = "crop.max_width";
    static final String EXTRA_MAX_HEIGHT = "crop.max_height";

    static Typeface titleFont;

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public static void setTitleFont(Typeface typeface) {
        titleFont = typeface;
    }

    public UCrop withMaxResultSize(int width, int height) {
        extras.putInt(EXTRA_MAX_WIDTH, width);
        extras.putInt(EXTRA_MAX_HEIGHT, height);
        return this;
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.bundle);
        return this;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, UCropActivity.class).putExtras(extras), REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static int getOutputAspectRatioPosition(Intent result) {
        return result.getIntExtra(EXTRA_ASPECT_RATIO_POSITION, 0);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    public static class Options {
        static final String FORMAT = "crop.format";
        static final String QUALITY = "crop.quality";
        static final String RATIOS = "crop.ratios";
        static final String RATIO_POSITION = "crop.default_ratio";
        static final String FREE_STYLE = "crop.free_style";
        static final String HIDE_CONTROLS = "crop.hide_controls";
        static final String TOOLBAR_COLOR = "crop.toolbar_color";
        static final String STATUS_BAR_COLOR = "crop.status_bar_color";
        static final String WIDGET_COLOR = "crop.widget_color";
        static final String ACTIVE_COLOR = "crop.active_color";

        final Bundle bundle = new Bundle();

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            bundle.putSerializable(FORMAT, format);
        }

        public void setCompressionQuality(int quality) {
            bundle.putInt(QUALITY, quality);
        }

        public void setAspectRatioOptions(int selectedByDefault, AspectRatio... ratios) {
            bundle.putInt(RATIO_POSITION, selectedByDefault);
            bundle.putSerializable(RATIOS, ratios);
        }

        public void setFreeStyleCropEnabled(boolean enabled) {
            bundle.putBoolean(FREE_STYLE, enabled);
        }

        public void setHideBottomControls(boolean hide) {
            bundle.putBoolean(HIDE_CONTROLS, hide);
        }

        public void setToolbarColor(int color) {
            bundle.putInt(TOOLBAR_COLOR, color);
        }

        public void setStatusBarColor(int color) {
            bundle.putInt(STATUS_BAR_COLOR, color);
        }

        public void setToolbarWidgetColor(int color) {
            bundle.putInt(WIDGET_COLOR, color);
        }

        public void setActiveWidgetColor(int color) {
            bundle.putInt(ACTIVE_COLOR, color);
        }

        // The stand-in's screen has no logo and no rotate/scale controls to colour.
        public void setLogoColor(int color) {
        }

        public void setActiveControlsWidgetColor(int color) {
        }
    }
}
