/*
 * Subclasses Glide's RequestManager so that requests it starts are built as GalleryRequestBuilder
 * and the options it holds are of type GalleryRequestOptions. as() is where builders of the
 * gallery type are created. The typed getters and load overloads cast what the superclass returns,
 * which works only when the superclass creates those builders through as().
 */
package com.privevel.mygallery.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class GalleryRequestManager extends RequestManager {
    public GalleryRequestManager(
            Glide glide,
            Lifecycle lifecycle,
            RequestManagerTreeNode treeNode,
            Context context
    ) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void z(RequestOptions requestOptions) {
        // Options of another type are copied via apply into a fresh GalleryRequestOptions, so
        // later option calls on the stored options return the gallery type; options already of
        // that type are passed on as they are.
        if (!(requestOptions instanceof GalleryRequestOptions)) {
            requestOptions = new GalleryRequestOptions().apply(requestOptions);
        }
        super.z(requestOptions);
    }


    @Override
    public GalleryRequestBuilder<Bitmap> l() {
        return (GalleryRequestBuilder<Bitmap>) super.l();
    }

    @Override
    public GalleryRequestBuilder<Drawable> m() {
        return (GalleryRequestBuilder<Drawable>) super.m();
    }

    @Override
    public GalleryRequestBuilder<Drawable> load(Drawable drawable) {
        return (GalleryRequestBuilder<Drawable>) super.load(drawable);
    }

    @Override
    public GalleryRequestBuilder<Drawable> load(Uri url) {
        return (GalleryRequestBuilder<Drawable>) super.load(url);
    }

    @Override
    public GalleryRequestBuilder<Drawable> load(File file) {
        return (GalleryRequestBuilder<Drawable>) super.load(file);
    }

    @Override
    public GalleryRequestBuilder<Drawable> load(String path) {
        return (GalleryRequestBuilder<Drawable>) super.load(path);
    }

    @Override
    public <ResourceType> GalleryRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Creating the subclass here is what the casts in the methods above depend on; glide and
        // context are fields inherited from RequestManager.
        return new GalleryRequestBuilder<ResourceType>(glide, this, resourceClass, context);
    }
}
