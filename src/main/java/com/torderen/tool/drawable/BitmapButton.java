package com.torderen.tool.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.torderen.GRendererView;
import com.torderen.GameContext;
import com.torderen.tool.CanvasUtils;
import com.torderen.tool.geometry.Point;
import com.torderen.tool.geometry.Rectangle;

/**
 * Button drawn from bitmaps centered on position and hit-tested as a circle or a rectangle. The
 * click listener fires when the pointer that pressed it is released.
 */
public class BitmapButton {
    public enum ButtonState {
        HIDDEN,
        NORMAL
    }

    // Interface for drawing additional content before or after the button
    public interface Overlay {
        void draw(Canvas canvas, float x, float y, boolean pressed, Paint paint);
    }

    public final Point position;
    private Bitmap normalBitmap, pressedBitmap;
    private final boolean keepNormalWhenPressed;
    private ButtonState state;
    private boolean pressed;
    /**
     * -1 means no pointer currently holds the button.
     */
    private int pointerId; // IntId for the pointer that last pressed the button

    private boolean circular;
    private float radiusSquared;
    private Rectangle hitArea;

    private GameContext.GameRunnable clickListener;
    private Overlay preDrawer, postDrawer;

    /** Create a new bitmap button at the given location. */
    private BitmapButton(Point position, Bitmap normalBitmap, Bitmap pressedBitmap, boolean keepNormalWhenPressed, GameContext.GameRunnable listener) {
        this.position = position;
        this.normalBitmap = normalBitmap;
        this.pressedBitmap = pressedBitmap;
        this.keepNormalWhenPressed = keepNormalWhenPressed;
        pressed = false;
        pointerId = -1;
        clickListener = listener;
        state = ButtonState.NORMAL;
    }

    /** Create a round Button */
    public BitmapButton(Point position, Bitmap normalBitmap, Bitmap pressedBitmap,
                        boolean keepNormalWhenPressed, float radius, float scale) {
        // Round buttons start without a listener; clicks only fire after setClickListener.
        this(position, normalBitmap, pressedBitmap, keepNormalWhenPressed, null);
        circular = true;
        // Stored squared so onTouch needs no square root: radius 40 and scale 1.5 give 3600.
        radiusSquared = radius * radius * scale * scale;
    }

    /** Create a rectangular Button */
    public BitmapButton(Point position, Bitmap normalBitmap, Bitmap pressedBitmap,
                                boolean keepNormalWhenPressed, GameContext.GameRunnable listener,
                                float scaleX, float scaleY) {
        this(position, normalBitmap, pressedBitmap, keepNormalWhenPressed, listener);
        circular = false;

        // Used for rectangular button
        hitArea = Rectangle.fromCorners(position.x - (normalBitmap.getWidth() * scaleX / 2f), position.y - (normalBitmap.getHeight() * scaleY / 2f),
         position.x + (normalBitmap.getWidth() * scaleX / 2f), position.y + (normalBitmap.getHeight() * scaleY / 2f));
    }

    public boolean hovered = false;

    // The offset used by the last call to drawAt
    public float lastX = 0f, lastY = 0f;

    public void setState(ButtonState state) {
        if (this.state != state) {
            // Returning to NORMAL drops any press so the button does not reappear pressed. Hiding
            // keeps pressed and pointerId as they are.
            if (state == ButtonState.NORMAL) {
                pressed = false;
            }
            this.state = state;
        }
    }

    public void setNormalBitmap(Bitmap bitmap) {
        normalBitmap = bitmap;
    }

    public void setPressedBitmap(Bitmap bitmap) {
        pressedBitmap = bitmap;
    }

    public void setClickListener(GameContext.GameRunnable clickListener) { this.clickListener = clickListener; }

    public void setPreDrawer(Overlay preDrawer) {
        this.preDrawer = preDrawer;
    }

    public void setPostDrawer(Overlay postDrawer) { this.postDrawer = postDrawer; }

    // If `true` then will behave as if pressed regardless of whether last touch event was a DOWN
    public void setPressed(boolean pressed) { this.pressed = pressed; }

    public void draw(Canvas canvas) {
        drawAt(canvas, 0f, 0f, null);
    }

    /**
     * x and y shift only the drawing; onTouch tests against position without this offset.
     */
    public void drawAt(Canvas canvas, float x, float y, Paint paint) {
        // If the button is hidden, just return (don't draw)
        if (state == ButtonState.HIDDEN) return;

        // Execute the drawing Overlay
        if (preDrawer != null) {
            preDrawer.draw(canvas, x, y, pressed, paint);
        }

        // Draw the Normal State bitmap if we aren't showing pressed state,
        // or if we are supposed to keep showing the normal state while we
        // are showing the pressed state.
        if (!pressed) {
            if (normalBitmap != null) {
                CanvasUtils.drawBitmapCentered(canvas, normalBitmap, position.x + x, position.y + y, paint);
            }
        } else {
            // Draw normal bitmap if we should keep it even while drawing the pressed bitmap
            if (keepNormalWhenPressed && normalBitmap != null) {
                CanvasUtils.drawBitmapCentered(canvas, normalBitmap, position.x + x, position.y + y, paint);
            }

            // Draw the pressed bitmap so it results in an overlay if we had drawn the normal
            // bitmap above.
            if (pressedBitmap != null) {
                CanvasUtils.drawBitmapCentered(canvas, pressedBitmap, position.x + x, position.y + y, paint);
            }
        }

        // Only updated when the button is visible, since hidden buttons return earlier.
        lastX = x;
        lastY = y;

        // Execute the drawing Overlay
        if (postDrawer != null) {
            postDrawer.draw(canvas, x, y, pressed, paint);
        }
    }

    // Returns `true` if the touch event was consumed (consumed by me, that is)
    public boolean onTouch(GRendererView.EventsHandler.TouchEvent touch) {
        if (state == ButtonState.HIDDEN) {
            return false;
        }

        // See if the touch event is over the button's hit area
        boolean overButton;
        if (circular) {
            // Strict comparison, so a touch exactly on the circle edge counts as outside.
            overButton = (radiusSquared > (touch.x - position.x) * (touch.x - position.x) + (touch.y - position.y) * (touch.y - position.y));
        } else {
            overButton = hitArea.containsTouch(touch);
        }

        // An UP from a different pointer is ignored. An UP from the pressing pointer is consumed
        // even outside the button, and it always clears the press.
        if (touch.type == GRendererView.EventsHandler.TouchType.UP && touch.pointerId == pointerId) {
            // User held then let go of button. Only execute click listener
            // if we let go while still inside the bounds of the button.
            if (pressed && clickListener != null && overButton) {
                // Fires only if the press is still set, so setState(NORMAL) or setPressed(false)
                // before the release cancels the click.
                clickListener.run();
            }
            this.pressed = false;
            pointerId = -1;
            return true;
        } else if (touch.type == GRendererView.EventsHandler.TouchType.DOWN) {
            // User is pressing down on button
            if (overButton) {
                this.pressed = true;
                pointerId = touch.pointerId;
                return true;
            }
        }
        // A DOWN outside the button, and any other event type, is not consumed and leaves an
        // existing press in place.
        return false;
    }
}
