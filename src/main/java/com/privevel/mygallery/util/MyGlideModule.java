/*
 * Configures Glide when it is built: a memory cache sized from a MemorySizeCalculator, a 100 MB
 * disk cache given the name gallery_cache, and default options applied to every request that does
 * not override them.
 */
package com.privevel.mygallery.util;

import android.content.Context;

import app.res.ids.ResourceIds;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.n.b0.f_2;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

public class MyGlideModule extends AppGlideModule {

    @Override
    public boolean c() {
        return false;
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);

        MemorySizeCalculator.Builder calculatorBuilder = new MemorySizeCalculator.Builder(context);
        calculatorBuilder.b(2f);
        MemorySizeCalculator calculator = calculatorBuilder.a();
        int defaultMemoryCacheSize = calculator.d();
        builder.setMemoryCache(new LruResourceCache(defaultMemoryCacheSize));
        // 1024 * 1024 * 100 = 104,857,600 bytes, well inside int range.
        int diskCacheSizeBytes = 1024 * 1024 * 100; // 100 MB
        builder.setDiskCache(new f_2(context, "gallery_cache", diskCacheSizeBytes));
        // PREFER_RGB_565 asks decoders for 2 bytes per pixel instead of the 4 that ARGB_8888 uses,
        // where the image allows it, halving bitmap memory for opaque images.
        RequestOptions reqOptions = new RequestOptions().c().format(DecodeFormat.PREFER_RGB_565).W(ResourceIds.defaultResource);
        builder.setDefaultRequestOptions(reqOptions);
    }
}
