// Stand-in for the sticker view library: the base sticker (kind, colour, alpha, transform matrix).
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

public abstract class Sticker {

    // Sticker kinds; the names are compared with the app's tab names.
    public enum Type { NONE, PHOTO, STICKER, RECENT, SIGNATURE, TEXT }

    // Alpha 0..255.
    int alpha = 255;
    int color;
    String path;
    Type type = Type.NONE;
    // Maps the intrinsic box (0, 0, getWidth(), getHeight()) into view coordinates.
    final Matrix matrix = new Matrix();

    abstract void draw(Canvas canvas);

    // Intrinsic width of the sticker's box.
    public abstract int getWidth();

    // Intrinsic height of the sticker's box.
    public abstract int getHeight();

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    // The live matrix: changing it moves the sticker.
    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix m) {
        matrix.set(m);
    }

    // Rotation in degrees, -180..180.
    public float getCurrentAngle() {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) -Math.toDegrees(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]));
    }

    public float getCurrentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    // Position: where the box's top-left corner lands in the view.
    public PointF getPosition() {
        float[] values = new float[9];
        matrix.getValues(values);
        return new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
    }

    public String getPath() {
        return path;
    }

    // The four box corners in view coordinates: top-left, top-right, bottom-right, bottom-left.
    float[] corners() {
        float[] points = {0, 0, getWidth(), 0, getWidth(), getHeight(), 0, getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    PointF centre() {
        float[] point = {getWidth() / 2f, getHeight() / 2f};
        matrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse))
            return false;
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= getWidth() && point[1] <= getHeight();
    }
}
