/*
 * Subclasses Glide's RequestBuilder so that chained option calls return GalleryRequestBuilder
 * instead of the base type, and a caller can chain calls such as load, override and
 * diskCacheStrategy without losing the subclass. Instances are created only by
 * GalleryRequestManager.as through the package-private constructor. Each override forwards its
 * arguments unchanged to the superclass and casts the returned builder. The casts succeed as long
 * as every superclass call returns this object or another object of the same runtime class;
 * otherwise they throw ClassCastException.
 */
package com.privevel.mygallery.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

public class GalleryRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private, so outside this package builders come from GalleryRequestManager.as, which
     * passes its Glide instance, itself as the request manager, the wanted resource class and its
     * context.
     */
    GalleryRequestBuilder(Glide glide, RequestManager requestManager,
                            Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public GalleryRequestBuilder<TranscodeType> p0(RequestListener<TranscodeType> requestListener) {
        return (GalleryRequestBuilder<TranscodeType>) super.p0(requestListener);
    }

    /**
     * Takes any BaseRequestOptions, such as a GalleryRequestOptions or a plain RequestOptions, and
     * returns this builder type so chaining continues after the options are merged in.
     */
    @Override
    public GalleryRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        return (GalleryRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }


    /**
     * Narrowing clone's return type lets a configured builder be copied and branched into several
     * requests; the cast throws ClassCastException if the superclass copy is not a
     * GalleryRequestBuilder.
     */
    @Override
    public GalleryRequestBuilder<TranscodeType> clone() {
        return (GalleryRequestBuilder<TranscodeType>) super.clone();
    }


    @Override
    public GalleryRequestBuilder<TranscodeType> decode(Class<?> clazz) {
        return (GalleryRequestBuilder<TranscodeType>) super.decode(clazz);
    }

    @Override
    public GalleryRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GalleryRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @Override
    public GalleryRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (GalleryRequestBuilder<TranscodeType>) super.downsample(strategy);
    }

    @Override
    public GalleryRequestBuilder<TranscodeType> i(int resourceId) {
        return (GalleryRequestBuilder<TranscodeType>) super.i(resourceId);
    }

    @Override
    public GalleryRequestBuilder<TranscodeType> C0(Drawable drawable) {
        return (GalleryRequestBuilder<TranscodeType>) super.C0(drawable);
    }

    /**
     * The Uri, File and String load overloads keep their parameter types, so Java picks among them
     * at compile time from the type of the model passed in.
     */
    @Override
    public GalleryRequestBuilder<TranscodeType> load(Uri url) {
        return (GalleryRequestBuilder<TranscodeType>) super.load(url);
    }

    @Override
    public GalleryRequestBuilder<TranscodeType> load(File file) {
        return (GalleryRequestBuilder<TranscodeType>) super.load(file);
    }


    @Override
    public GalleryRequestBuilder<TranscodeType> F0(Object model) {
        return (GalleryRequestBuilder<TranscodeType>) super.F0(model);
    }

    @Override
    public GalleryRequestBuilder<TranscodeType> load(String model) {
        return (GalleryRequestBuilder<TranscodeType>) super.load(model);
    }




    /**
     * Unlike the other overrides, this one ignores what the superclass call returns and returns
     * this, so it needs no cast and always yields the same builder.
     */
    @Override
    public GalleryRequestBuilder<TranscodeType> P() {
        super.P();
        return this;
    }

    @Override
    public GalleryRequestBuilder<TranscodeType> Q() {
        return (GalleryRequestBuilder<TranscodeType>) super.Q();
    }

    @Override
    public GalleryRequestBuilder<TranscodeType> R() {
        return (GalleryRequestBuilder<TranscodeType>) super.R();
    }

    @Override
    public GalleryRequestBuilder<TranscodeType> S() {
        return (GalleryRequestBuilder<TranscodeType>) super.S();
    }


    /**
     * Width and height are forwarded unchanged; no range check is made here.
     */
    @Override
    public GalleryRequestBuilder<TranscodeType> override(int overrideWidth, int overrideHeight) {
        return (GalleryRequestBuilder<TranscodeType>) super.override(overrideWidth, overrideHeight);
    }

    @Override
    public GalleryRequestBuilder<TranscodeType> W(int resourceId) {
        return (GalleryRequestBuilder<TranscodeType>) super.W(resourceId);
    }

    @Override
    public GalleryRequestBuilder<TranscodeType> priority(Priority priority) {
        return (GalleryRequestBuilder<TranscodeType>) super.priority(priority);
    }

    /**
     * The type parameter Y ties the value's type to the Option's type, so a value of the wrong
     * type fails to compile rather than failing at load time.
     */
    @Override
    public <Y> GalleryRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
        return (GalleryRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public GalleryRequestBuilder<TranscodeType> signature(Key signature) {
        return (GalleryRequestBuilder<TranscodeType>) super.signature(signature);
    }

    /**
     * The float is forwarded unchanged; any check on its range happens in the superclass, not
     * here.
     */
    @Override
    public GalleryRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (GalleryRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GalleryRequestBuilder<TranscodeType> i0(boolean skipMemoryCache) {
        return (GalleryRequestBuilder<TranscodeType>) super.i0(skipMemoryCache);
    }

    @Override
    public GalleryRequestBuilder<TranscodeType> j0(Transformation<Bitmap> transformation) {
        return (GalleryRequestBuilder<TranscodeType>) super.j0(transformation);
    }

    @Override
    public GalleryRequestBuilder<TranscodeType> o0(boolean isRequired) {
        return (GalleryRequestBuilder<TranscodeType>) super.o0(isRequired);
    }
}
