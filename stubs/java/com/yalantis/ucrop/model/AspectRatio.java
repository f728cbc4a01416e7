// Stand-in for uCrop's model.AspectRatio: a titled x:y ratio, 0:0 meaning the image's own.
package com.yalantis.ucrop.model;

import java.io.Serializable;

public class AspectRatio implements Serializable {
    private final String title;
    private final float x;
    private final float y;

    public AspectRatio(String title, float x, float y) {
        this.title = title;
        this.x = x;
        this.y = y;
    }

    public String getTitle() {
        return title != null ? title : Math.round(x) + ":" + Math.round(y);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
