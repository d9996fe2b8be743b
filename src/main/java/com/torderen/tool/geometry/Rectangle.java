package com.torderen.tool.geometry;

import com.torderen.GRendererView;

/**
 * Represents a two dimensional rectangle.
 * The left and top values represent the (x, y) coordinate of the top-left corner,
 * the height extends down from it and the width extends to the right.
 */
public class Rectangle {
    public final float left;
    public final float top;
    public final float width;
    public final float height;

    /**
     * No checks here; only fromCorners rejects inverted corners.
     */
    public Rectangle(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /** Returns a new Rectangle with top-left corner at (left, top) and bottom right corner at (right, bottom). */
    public static Rectangle fromCorners(float left, float top, float right, float bottom) {
        // Equal edges are allowed, giving a zero width or height, which contains never matches.
        if (left > right || top > bottom) {
            throw new IllegalArgumentException("Can't create Rectangle with negativ area (must be left <= right, and top <= bottom)!");
        }

        // Corners (10, 20) and (40, 25) give width 30 and height 5.
        return new Rectangle(left, top, right - left, bottom - top);
    }

    public float getCenterX() {
        return left + (width / 2f);
    }

    public float getCenterY() {
        return top + (height / 2f);
    }

    /** The left and top edges are inside the rectangle, the right and bottom edges are not. */
    public boolean contains(float x, float y) {
        // Half-open, so rectangles sharing an edge never both claim a point: left 0 and width 10
        // contain x = 0 but not x = 10.
        return (x >= left && x < left + width) && (y >= top && y < top + height);
    }

    public boolean containsTouch(GRendererView.EventsHandler.TouchEvent touch) {
        return contains(touch.x, touch.y);
    }

    @Override
    public String toString() {
        return "{ (" + left + ", " + top + "), w=" + width + ", h=" + height + "}";
    }
}
