/*
 * Casts what Glide.u returns for a Context to GalleryRequestManager, throwing ClassCastException
 * for any other type.
 */
package com.privevel.mygallery.util;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class GlideProvider {

    public static GalleryRequestManager getRequestManager(Context context) {
        return (GalleryRequestManager) Glide.u(context);
    }
}
