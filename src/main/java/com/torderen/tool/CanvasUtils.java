/*
 * Draws rectangles and bitmaps onto an Android Canvas: plain, as a sub-region, centered on a point
 * or rotated about its center, and copies or snapshots whole bitmaps. The static helpers share one
 * set of Rect and Matrix objects, reused on each call instead of allocated per draw, so these
 * calls belong on a single drawing thread. CanvasSnapshot keeps one reusable bitmap: capture fills
 * it, and restore or restoreInto paints it back onto a target of the same size.
 */
package com.torderen.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

public class CanvasUtils {
    private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filled in by drawBitmapRegion on each call; its contents from one draw carry no meaning for
     * the next.
     */
    private static Rect srcRect = new Rect();
    private static Rect dstRect = new Rect();
    @Deprecated public static final int[][] EMPTY_GRID = new int[][] {};

    public static void drawRectAt(Canvas canvas, float xLeft, float yTop,
                                  float width, float height, Paint paint) {
        canvas.drawRect(xLeft, yTop, xLeft + width, yTop + height, paint);
    }


    /**
     * Copies a region without scaling: the destination rectangle gets the source width and height.
     * For example, srcLeft 10 and srcWidth 20 give source x 10 to 30, drawn at left to left plus
     * 20.
     */
    public static void drawBitmapRegion(Canvas canvas, Bitmap bmp, int left,
                                        int top, int srcLeft, int srcTop, int srcWidth, int srcHeight, Paint paint) {
        srcRect.left = srcLeft;
        srcRect.top = srcTop;
        srcRect.right = srcLeft + srcWidth;
        srcRect.bottom = srcTop + srcHeight;

        dstRect.left = left;
        dstRect.top = top;
        dstRect.right = left + srcWidth;
        dstRect.bottom = top + srcHeight;

        canvas.drawBitmap(bmp, srcRect, dstRect, paint);
    }

    /**
     * Moves the bitmap by half its size, so a 100 by 50 bitmap with its center at 200, 100 has its
     * top-left corner at 150, 75.
     */
    public static void drawBitmapCentered(Canvas canvas, Bitmap bmp, float cx,
                                          float cy, Paint paint) {
        canvas.drawBitmap(bmp, cx - bmp.getWidth() / 2f,
                cy - bmp.getHeight() / 2f, paint);
    }

    private static Matrix matrix;
    public static void drawRotatedBitmap(Canvas canvas, Bitmap bmp, float cx, float cy, double relAngle, Paint paint) {
        if(matrix == null)
            matrix = new Matrix();
        matrix.reset();
        // relAngle is in radians. The rotation pivots on the bitmap's own center, in bitmap
        // coordinates, before any translation.
        matrix.setRotate((float) Math.toDegrees(relAngle), bmp.getWidth()/2f, bmp.getHeight()/2f);
        // postTranslate runs after the rotation, so the rotated center lands exactly on cx, cy.
        matrix.postTranslate(cx - bmp.getWidth()/2f, cy - bmp.getHeight()/2f);
        canvas.drawBitmap(bmp, matrix, paint);
    }

    public static Bitmap copyBitmap(Bitmap originalBitmap) {
        Bitmap copy = Bitmap.createBitmap(originalBitmap.getWidth(),
                originalBitmap.getHeight(), originalBitmap.getConfig());
        Canvas copyCanvas = new Canvas(copy);
        // A null source rectangle means the whole original, drawn 1:1 into a target of the same
        // size.
        copyCanvas.drawBitmap(originalBitmap, null, new Rect(0, 0,
                        originalBitmap.getWidth(), originalBitmap.getHeight()),
                null);
        return copy;
    }

    public static void fillCanvas(Canvas canvas, Paint paint) {
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
    }

    public static class CanvasSnapshot {
        private Bitmap snapshot = null;
        private boolean captured = false;
        private Rect bounds = null;

        public void capture(Bitmap bitmap) {
            // The buffer is reallocated only when the size changes, so repeated captures of a
            // same-sized frame reuse it.
            if (snapshot == null || snapshot.getWidth() != bitmap.getWidth()
                    || snapshot.getHeight() != bitmap.getHeight())
                snapshot = Bitmap.createBitmap(bitmap.getWidth(),
                        bitmap.getHeight(), bitmap.getConfig());
            Canvas copyCanvas = new Canvas(snapshot);
            copyCanvas.drawBitmap(bitmap, null, new Rect(0, 0,
                    bitmap.getWidth(), bitmap.getHeight()), null);
            captured = true;
            bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        public void restore(Canvas canvas) {
            // restore needs at least one capture first.
            if (snapshot == null)
                throw new IllegalStateException(
                        "cloneBitmap was never called");
            if (snapshot.getWidth() != canvas.getWidth()
                    || snapshot.getHeight() != canvas.getHeight())
                throw new IllegalArgumentException(
                        "Bitmap has to be of the same size as bitmap provided to cloneBitmap() method!");
            canvas.drawBitmap(snapshot, null, bounds, null);
        }

        public void restoreInto(Bitmap bitmap) {
            restore(new Canvas(bitmap));
        }
    }
}
