/*
 * Sets up app-wide image loading and downloading when the process starts, and keeps a few values
 * shared between screens. onCreate has to run before any ImageLoader.displayImage call, which
 * Android ensures by creating the Application before any activity. The base display options become
 * the loader's default, and the fade options are a copy of them with a fade-in added.
 */
package com.tordevik.watermark.utility;

import android.app.Application;
import android.graphics.Bitmap;

import androidx.work.Configuration;

import com.liulishuo.filedownloader.FileDownloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import app.model.ImageItem;
import app.model.StickerCategory;

public class ApplicationClass extends Application implements Configuration.Provider {
    private DisplayImageOptions displayImageOptions;
    private DisplayImageOptions fadeOptions;
    // Stickers of the open category: their thumbnail paths, shown by StickerAdapter
    private final List<StickerCategory> items = new ArrayList<>();
    // The server template being opened from Home, read back by the editor
    private ImageItem selectedTemplate;

    @Override
    public void onCreate() {
        super.onCreate();
        // Images are cached in memory and on disk, turned according to their EXIF data and decoded
        // at full 32-bit color.
        displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        // cloneFrom copies every base setting, so the only difference is the 300 ms fade.
        fadeOptions = new DisplayImageOptions.Builder()
                .cloneFrom(displayImageOptions)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        // The download library is set up here, before any screen can start a download.
        FileDownloader.setup(this);
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(displayImageOptions)
                .build());
    }

    // WorkManager starts on its first use, with the default settings
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public DisplayImageOptions getDisplayImageOptions() {
        return displayImageOptions;
    }

    public DisplayImageOptions getFadeOptions() {
        return fadeOptions;
    }

    public List<StickerCategory> getItems() {
        // Returns the live list, so additions made by any caller are seen by all callers.
        return items;
    }

    public void addItem(StickerCategory item) {
        items.add(item);
    }

    public ImageItem getSelectedTemplate() {
        return selectedTemplate;
    }

    public void setSelectedTemplate(ImageItem selectedTemplate) {
        // Stays null until it is set, so readers must handle null.
        this.selectedTemplate = selectedTemplate;
    }
}
