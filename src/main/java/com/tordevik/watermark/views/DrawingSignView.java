/*
 * Records drawing strokes, each kept as a Path with its own Paint in two parallel lists, so index
 * i of one matches index i of the other. Undo moves the last pair onto the undone lists and redo
 * moves it back; starting a new stroke empties the undone lists. saveSignature measures every
 * stroke widened by half its width, then redraws them through onDraw onto a bitmap of exactly that
 * size.
 */
package com.tordevik.watermark.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tordevik.watermark.utility.AppUtils;

import java.io.File;
import java.util.ArrayList;

// Records finger strokes with undo/redo and saves them, cropped, as a transparent PNG
public class DrawingSignView extends View {

    /**
     * paths and paints must change together; onDraw and saveSignature index both with the same i.
     */
    private final ArrayList<Path> paths = new ArrayList<>();
    private final ArrayList<Paint> paints = new ArrayList<>();
    private final ArrayList<Path> undonePaths = new ArrayList<>();
    private final ArrayList<Paint> undonePaints = new ArrayList<>();
    /**
     * Applies only to strokes started after the change; strokes already drawn keep the width in
     * their own Paint.
     */
    private float strokeWidth = 10F;
    private float lastX, lastY;

    public DrawingSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaintStrokeWidth(int width) {
        strokeWidth = width;
    }

    public void undo() {
        if (paths.isEmpty()) return;
        undonePaths.add(paths.remove(paths.size() - 1));
        undonePaints.add(paints.remove(paints.size() - 1));
        invalidate();
    }

    public void redo() {
        if (undonePaths.isEmpty()) return;
        paths.add(undonePaths.remove(undonePaths.size() - 1));
        paints.add(undonePaints.remove(undonePaints.size() - 1));
        invalidate();
    }

    public void clear() {
        paths.clear();
        paints.clear();
        undonePaths.clear();
        undonePaints.clear();
        invalidate();
    }

    // Writes the drawn strokes, cropped to their bounds, into the signature folder; null when empty
    public String saveSignature() {
        if (paths.isEmpty()) return null;
        RectF bounds = new RectF();
        RectF pathBounds = new RectF();
        for (int i = 0; i < paths.size(); i++) {
            // computeBounds covers only the geometry, so each rectangle grows by half the stroke
            // width. A dot at (50,50) with width 10 spans 45 to 55.
            paths.get(i).computeBounds(pathBounds, true);
            float half = paints.get(i).getStrokeWidth() / 2;
            pathBounds.inset(-half, -half);
            // union into an empty RectF takes the other rectangle as it is, so the first stroke
            // sets the starting bounds.
            bounds.union(pathBounds);
        }
        // At least one pixel each way, since createBitmap rejects a zero size.
        int width = Math.max(1, Math.round(bounds.width()));
        int height = Math.max(1, Math.round(bounds.height()));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Moves the bounds' top-left to the bitmap origin. With bounds starting at (45,45), a
        // point at (50,50) lands at (5,5).
        canvas.translate(-bounds.left, -bounds.top);
        // onDraw paints only the strokes and no background, so the PNG stays transparent around
        // them.
        onDraw(canvas);
        File file = new File(AppUtils.getSignatureDir(getContext()),
                "signature_" + System.currentTimeMillis() + ".png");
        boolean saved = AppUtils.savePng(file, bitmap);
        // The bitmap is freed whether or not the save succeeded.
        bitmap.recycle();
        return saved ? file.getAbsolutePath() : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(strokeWidth);
                Path path = new Path();
                path.moveTo(x, y);
                // The zero-length line makes a single tap draw a round dot, because a path holding
                // only moveTo draws nothing.
                path.lineTo(x, y);
                paths.add(path);
                paints.add(paint);
                // Once a new stroke begins, earlier undone strokes can no longer be redone.
                undonePaths.clear();
                undonePaints.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                // Curves toward the midpoint of the last and current points, using the last point
                // as control, which smooths the line. Moving from (0,0) to (10,20) ends this
                // segment at (5,10).
                paths.get(paths.size() - 1).quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                // Closes the gap the midpoint curve leaves by drawing straight to where the finger
                // lifted.
                paths.get(paths.size() - 1).lineTo(x, y);
                break;
            default:
                // Other actions are not consumed and leave lastX and lastY unchanged.
                return false;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
