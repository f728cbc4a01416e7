/*
 * Subclass of Glide's RequestOptions whose overrides narrow each option method's return type to
 * GalleryRequestOptions, so chained calls keep the subclass. GalleryRequestManager.z turns any
 * other options into this type through apply on a new instance, and GalleryRequestBuilder.apply
 * accepts it like any BaseRequestOptions. Every override forwards its arguments to the superclass
 * and casts the result, except P, which returns this. The casts throw ClassCastException if a
 * superclass call returns an object of another class.
 */
package com.privevel.mygallery.util;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Final, so no further subclass can narrow these return types again.
 */
public final class GalleryRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public GalleryRequestOptions downsample(DownsampleStrategy strategy) {
        return (GalleryRequestOptions) super.downsample(strategy);
    }

    @Override
    public GalleryRequestOptions i(int resourceId) {
        return (GalleryRequestOptions) super.i(resourceId);
    }

    @Override
    public GalleryRequestOptions format(DecodeFormat format) {
        return (GalleryRequestOptions) super.format(format);
    }

    /**
     * Ignores what the superclass call returns and returns this, so unlike its neighbours it
     * cannot fail on a cast.
     */
    @Override
    public GalleryRequestOptions P() {
        super.P();
        return this;
    }

    @Override
    public GalleryRequestOptions Q() {
        return (GalleryRequestOptions) super.Q();
    }

    @Override
    public GalleryRequestOptions R() {
        return (GalleryRequestOptions) super.R();
    }

    @Override
    public GalleryRequestOptions S() {
        return (GalleryRequestOptions) super.S();
    }

    @Override
    public GalleryRequestOptions override(int overrideWidth, int overrideHeight) {
        return (GalleryRequestOptions) super.override(overrideWidth, overrideHeight);
    }

    @Override
    public GalleryRequestOptions W(int resourceId) {
        return (GalleryRequestOptions) super.W(resourceId);
    }

    @Override
    public GalleryRequestOptions priority(Priority priority) {
        return (GalleryRequestOptions) super.priority(priority);
    }

    /**
     * The type parameter Y makes the compiler reject a value whose type does not match the Option.
     */
    @Override
    public <Y> GalleryRequestOptions set(Option<Y> option, Y value) {
        return (GalleryRequestOptions) super.set(option, value);
    }

    @Override
    public GalleryRequestOptions signature(Key signature) {
        return (GalleryRequestOptions) super.signature(signature);
    }

    @Override
    public GalleryRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (GalleryRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GalleryRequestOptions i0(boolean skipMemoryCache) {
        return (GalleryRequestOptions) super.i0(skipMemoryCache);
    }

    @Override
    public GalleryRequestOptions j0(Transformation<Bitmap> transformation) {
        return (GalleryRequestOptions) super.j0(transformation);
    }

    @Override
    public GalleryRequestOptions o0(boolean isRequired) {
        return (GalleryRequestOptions) super.o0(isRequired);
    }


    /**
     * GalleryRequestManager.z calls this on a new instance to carry over the settings of a plain
     * RequestOptions; the cast back keeps later chained calls typed.
     */
    @Override
    public GalleryRequestOptions apply(BaseRequestOptions<?> o) {
        return (GalleryRequestOptions) super.apply(o);
    }

    @Override
    public GalleryRequestOptions b() {
        return (GalleryRequestOptions) super.b();
    }

    @Override
    public GalleryRequestOptions c() {
        return (GalleryRequestOptions) super.c();
    }

    @Override
    public GalleryRequestOptions d() {
        return (GalleryRequestOptions) super.d();
    }

    /**
     * The copy is usable as GalleryRequestOptions only if the superclass clone keeps the runtime
     * class; otherwise this cast throws ClassCastException.
     */
    @Override
    public GalleryRequestOptions clone() {
        return (GalleryRequestOptions) super.clone();
    }

    @Override
    public GalleryRequestOptions decode(Class<?> resourceClass) {
        return (GalleryRequestOptions) super.decode(resourceClass);
    }

    @Override
    public GalleryRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GalleryRequestOptions) super.diskCacheStrategy(strategy);
    }

}
