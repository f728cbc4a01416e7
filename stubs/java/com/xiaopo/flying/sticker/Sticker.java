// Stand-in for the sticker view library: the base sticker (kind, colour, alpha, transform matrix).
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

public abstract class Sticker {

    // Sticker kinds; the names are compared with the app's tab names.
    public enum a { NONE, PHOTO, STICKER, RECENT, SIGNATURE, TEXT }

    // Alpha 0..255, shared by f(), z(), TextSticker.Q() and DrawableSticker.F().
    public int t = 255;
    int color;
    String path;
    a type = a.NONE;
    // Maps the intrinsic box (0, 0, v(), m()) into view coordinates.
    final Matrix matrix = new Matrix();

    abstract void draw(Canvas canvas);

    // Intrinsic width of the sticker's box.
    public abstract int v();

    // Intrinsic height of the sticker's box.
    public abstract int m();

    public int j() {
        return color;
    }

    public void A(int color) {
        this.color = color;
    }

    public int f() {
        return t;
    }

    public void z(int alpha) {
        t = alpha;
    }

    // The live matrix: changing it moves the sticker.
    public Matrix q() {
        return matrix;
    }

    public void D(Matrix m) {
        matrix.set(m);
    }

    // Rotation in degrees, -180..180.
    public float k() {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) -Math.toDegrees(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]));
    }

    public float l() {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    // Position: where the box's top-left corner lands in the view.
    public PointF n() {
        float[] values = new float[9];
        matrix.getValues(values);
        return new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
    }

    public String u() {
        return path;
    }

    // The four box corners in view coordinates: top-left, top-right, bottom-right, bottom-left.
    float[] corners() {
        float[] points = {0, 0, v(), 0, v(), m(), 0, m()};
        matrix.mapPoints(points);
        return points;
    }

    PointF centre() {
        float[] point = {v() / 2f, m() / 2f};
        matrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse))
            return false;
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= v() && point[1] <= m();
    }
}
