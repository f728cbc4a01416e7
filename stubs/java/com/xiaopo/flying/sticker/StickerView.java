// Stand-in for the sticker view library: the view that draws, selects and moves stickers.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

public class StickerView extends View {

    public interface OnStickerOperationListener {
        // Deleted with the delete handle.
        void onStickerDeleted(Sticker sticker);

        // Touch on empty space cleared the selection.
        void onEmptySpaceTouched();

        // Tapped.
        void onStickerClicked(Sticker sticker);

        // A touch gesture ended.
        void onTouchFinished();

        // Double-tapped.
        void onStickerDoubleTapped(Sticker sticker);

        void f(Sticker sticker);

        // Moved, scaled or rotated by touch.
        void onStickerMoved(Sticker sticker);

        // Touched down, now current.
        void onStickerTouchedDown(Sticker sticker);

        // Added with addSticker(Sticker).
        void onStickerAdded(Sticker sticker);
    }

    private static final int MODE_NONE = 0, MODE_DRAG = 1, MODE_ZOOM = 2, MODE_DELETE = 3;

    private final ArrayList<Sticker> stickers = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float iconRadius;
    private final int touchSlop;
    private final Matrix gestureStart = new Matrix();
    private OnStickerOperationListener listener;
    private Sticker current;
    private boolean locked;
    private boolean showIcons = true;
    private boolean showBorder = true;
    private float oldRotation;
    private int mode;
    private boolean moved;
    private float downX, downY, lastX, lastY;
    private PointF gestureCentre;
    private float startDistance, startAngle;
    private Sticker lastTapped;
    private long lastTapTime;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        iconRadius = 12 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
        borderPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawStickers(canvas);
        if (current == null || locked)
            return;
        float[] c = current.corners();
        if (showBorder) {
            for (int i = 0; i < 8; i += 2)
                canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], borderPaint);
        }
        // The handles are plain circles: red delete at the top-left corner and blue zoom-rotate at
        // the bottom-right. The library draws bitmap icons instead, and by default it also has a
        // flip icon at the top-right, which has no counterpart here.
        if (showIcons) {
            iconPaint.setColor(Color.RED);
            canvas.drawCircle(c[0], c[1], iconRadius, iconPaint);
            iconPaint.setColor(Color.BLUE);
            canvas.drawCircle(c[4], c[5], iconRadius, iconPaint);
        }
    }

    private void drawStickers(Canvas canvas) {
        for (Sticker sticker : stickers) {
            canvas.save();
            canvas.concat(sticker.matrix);
            sticker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked)
            return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                float[] c = current == null ? null : current.corners();
                if (c != null && showIcons && Math.hypot(x - c[0], y - c[1]) <= iconRadius) {
                    mode = MODE_DELETE;
                } else if (c != null && showIcons && Math.hypot(x - c[4], y - c[5]) <= iconRadius) {
                    mode = MODE_ZOOM;
                    gestureStart.set(current.matrix);
                    gestureCentre = current.centre();
                    startDistance = (float) Math.hypot(x - gestureCentre.x, y - gestureCentre.y);
                    startAngle = angle(x, y);
                } else {
                    current = null;
                    for (int i = stickers.size() - 1; i >= 0 && current == null; i--) {
                        if (stickers.get(i).contains(x, y))
                            current = stickers.get(i);
                    }
                    mode = current == null ? MODE_NONE : MODE_DRAG;
                    if (listener != null) {
                        if (current != null)
                            listener.onStickerTouchedDown(current);
                        else
                            listener.onEmptySpaceTouched();
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.hypot(x - downX, y - downY) < touchSlop)
                    return true;
                if (mode == MODE_DRAG) {
                    current.matrix.postTranslate(x - lastX, y - lastY);
                    moved = true;
                } else if (mode == MODE_ZOOM) {
                    float scale = (float) Math.hypot(x - gestureCentre.x, y - gestureCentre.y) / startDistance;
                    current.matrix.set(gestureStart);
                    current.matrix.postScale(scale, scale, gestureCentre.x, gestureCentre.y);
                    current.matrix.postRotate(angle(x, y) - startAngle, gestureCentre.x, gestureCentre.y);
                    moved = true;
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                Sticker sticker = current;
                if (mode == MODE_DELETE) {
                    removeSticker(sticker);
                    if (listener != null)
                        listener.onStickerDeleted(sticker);
                } else if (moved) {
                    if (listener != null)
                        listener.onStickerMoved(sticker);
                } else if (mode == MODE_DRAG) {
                    long now = event.getEventTime();
                    boolean doubleTap = sticker == lastTapped && now - lastTapTime <= ViewConfiguration.getDoubleTapTimeout();
                    lastTapped = doubleTap ? null : sticker;
                    lastTapTime = now;
                    if (listener != null) {
                        if (doubleTap)
                            listener.onStickerDoubleTapped(sticker);
                        else
                            listener.onStickerClicked(sticker);
                    }
                }
                mode = MODE_NONE;
                if (listener != null)
                    listener.onTouchFinished();
                return true;
        }
        return true;
    }

    private float angle(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - gestureCentre.y, x - gestureCentre.x));
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    // The live list in drawing order, bottom first.
    public ArrayList<Sticker> getStickers() {
        return stickers;
    }

    public int getStickerCount() {
        return stickers.size();
    }

    public Sticker getCurrentSticker() {
        return current;
    }

    public void setCurrentSticker(Sticker sticker) {
        current = sticker;
        invalidate();
    }

    // Adds a new sticker centred, shrunk to fit the view, and selects it.
    public void addSticker(Sticker sticker) {
        // This places the sticker at once, unlike the library, which waits for layout and then
        // scales to half the fit ratio. In a view not yet laid out (size 0), scale stays 1 and the
        // sticker is offset by minus half its size; for example, a 200x100 bitmap lands at (-100,
        // -50).
        float scale = 1f;
        if (getWidth() > 0 && getHeight() > 0)
            scale = Math.min(1f, Math.min(getWidth() / (float) sticker.getWidth(), getHeight() / (float) sticker.getHeight()));
        sticker.matrix.setScale(scale, scale);
        sticker.matrix.postTranslate((getWidth() - sticker.getWidth() * scale) / 2f, (getHeight() - sticker.getHeight() * scale) / 2f);
        stickers.add(sticker);
        current = sticker;
        invalidate();
        if (listener != null)
            listener.onStickerAdded(sticker);
    }

    // Adds a sticker with the matrix it already has.
    public void addStickerInPlace(Sticker sticker) {
        stickers.add(sticker);
        invalidate();
    }

    // Adds a sticker placed from saved values: the inverse of getCurrentScale(), getWidth(),
    // getCurrentAngle() and getPosition().
    public void addStickerAt(Sticker sticker, float scale, float height, float width, float rotation, float x, float y) {
        if (width > 0)
            scale *= width / sticker.getWidth();
        sticker.matrix.setScale(scale, scale);
        sticker.matrix.postRotate(rotation);
        sticker.matrix.postTranslate(x, y);
        stickers.add(sticker);
        invalidate();
    }

    // Finishes placing a loaded sticker: brings its centre back inside the view.
    public void keepInView(Sticker sticker) {
        if (getWidth() > 0 && getHeight() > 0) {
            PointF c = sticker.centre();
            sticker.matrix.postTranslate(Math.max(0, Math.min(getWidth(), c.x)) - c.x,
                    Math.max(0, Math.min(getHeight(), c.y)) - c.y);
        }
        invalidate();
    }

    public void removeSticker(Sticker sticker) {
        stickers.remove(sticker);
        if (current == sticker)
            current = null;
        invalidate();
    }

    public void removeAllStickers() {
        stickers.clear();
        current = null;
        invalidate();
    }

    // Moves the sticker at from to position to.
    public void moveSticker(int from, int to) {
        stickers.add(to, stickers.remove(from));
        invalidate();
    }

    // Nudges the current sticker.
    public void moveCurrentSticker(float dx, float dy) {
        if (current == null)
            return;
        current.matrix.postTranslate(dx, dy);
        invalidate();
    }

    // Centres the current sticker in the view.
    public void centerCurrentSticker() {
        if (current == null)
            return;
        PointF c = current.centre();
        current.matrix.postTranslate(getWidth() / 2f - c.x, getHeight() / 2f - c.y);
        invalidate();
    }

    // Sets the current sticker's absolute scale, about its centre.
    public void setScale(float scale) {
        if (current == null)
            return;
        PointF c = current.centre();
        float factor = scale / current.getCurrentScale();
        current.matrix.postScale(factor, factor, c.x, c.y);
        invalidate();
    }

    public void setOldRotation(float rotation) {
        oldRotation = rotation;
    }

    // Rotates the current sticker about its centre to the rotation-bar angle (-180..180, like getCurrentAngle()).
    public void setStickerRotation(float rotation) {
        if (current == null)
            return;
        PointF c = current.centre();
        current.matrix.postRotate(rotation - oldRotation, c.x, c.y);
        oldRotation = rotation;
        invalidate();
    }

    // Colours the current sticker: "#rrggbb", or "-1" for the plain look (white text, untinted bitmap).
    public void setColor(String color) {
        if (current == null)
            return;
        if (color.equals("-1"))
            current.setColor(current instanceof TextSticker ? Color.WHITE : DrawableSticker.NO_TINT);
        else
            current.setColor(Color.parseColor(color));
        invalidate();
    }

    // Locked: touches pass through and no selection is drawn.
    public void setLocked(boolean locked) {
        this.locked = locked;
        invalidate();
    }

    public void setShowIconsAndBorder(boolean showIcons, boolean showBorder) {
        this.showIcons = showIcons;
        this.showBorder = showBorder;
        invalidate();
    }

    // The stickers alone, at the view's size.
    public Bitmap createBitmap() {
        // Only the stickers are drawn, and the selection is kept. The library's createBitmap
        // clears the current sticker and draws the whole view, background included.
        return createBitmap(getWidth(), getHeight());
    }

    // The stickers alone, scaled from the view's size to width x height.
    public Bitmap createBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(width / (float) getWidth(), height / (float) getHeight());
        drawStickers(canvas);
        return bitmap;
    }
}
