package com.torderen.tool.geometry;

/**
 * Represents a location using 2D coordinates.
 */
public class Point {
    public final float x;
    public final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Narrowed to float, so precision beyond float is lost.
     */
    public Point(double x, double y) {
        this.x = (float) x;
        this.y = (float) y;
    }

    /** Returns the squared distance between the two Points */
    public static float distanceSquared(Point p1, Point p2) {
        float x_d = p1.x - p2.x;
        float y_d = p1.y - p2.y;
        return (x_d * x_d + y_d * y_d);
    }

    @Override
    public int hashCode() {
        int X_PRIME = 71;
        // Built from tenths truncated toward zero: (1.25, 2.0) gives 12 * 5041 + 20 = 60512.
        return ((int) (x * 10) * X_PRIME * X_PRIME + (int) (y * 10));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Point)) {
            return false;
        }

        // Compare coordinates with a precision of two decimal places
        Point other = (Point) obj;
        // Truncation, not rounding: 1.239 and 1.231 both give 123 and compare equal, but 1.239 and
        // 1.241 do not.
        return ((int)(x * 100) == (int)(other.x * 100)) && ((int)(y * 100) == (int)(other.y * 100));
    }

    @Override
    public String toString() {
        // One decimal, truncated: 3.78 prints as "3.7", -0.5 as "-0.5".
        return "(" + (x < 0 && (int)x == 0 ? "-" : "") + (int)x + "." + ((int)(Math.abs(x)*10) % 10) + ", " + (y < 0 && (int)y == 0 ? "-" : "") + (int)y + "." + ((int)(Math.abs(y)*10) % 10) + ")";
    }
}
