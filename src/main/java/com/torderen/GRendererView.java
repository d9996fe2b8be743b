package com.torderen;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torderen.screen.AbGameScreen;
import com.torderen.tool.geometry.Point;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The game's surface. A render thread draws one frame per display frame: it updates the current
 * screen while it is active, draws it onto the activity's screen bitmap and puts that bitmap on
 * the surface when the screen drew. The UI thread waits for each frame, so screen switches and
 * views never run in the middle of one.
 */
public class GRendererView extends SurfaceView implements Choreographer.FrameCallback {
    private final EventsHandler events = new EventsHandler();
    private final Object frameLock = new Object();
    private Thread renderThread;
    private volatile boolean paused = true;
    private boolean frameScheduled;
    private boolean frameDue;
    private double frameDt;
    private Throwable frameError;
    private long lastFrameNanos = -1;
    private volatile GameContext.GameRunnable onDrawFrameOnce;

    public GRendererView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startRendering() {
        if (renderThread != null) return;
        renderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                renderLoop();
            }
        }, "GRenderer");
        renderThread.setDaemon(true);
        renderThread.start();
        scheduleFrame();
    }

    /** The render thread ends with the view. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (renderThread != null) renderThread.interrupt();
        renderThread = null;
    }

    public void pauseRendering() {
        paused = true;
    }

    public void resumeRendering() {
        paused = false;
        lastFrameNanos = -1;
        scheduleFrame();
    }

    public void setOnDrawFrameCallbackOnce(GameContext.GameRunnable callback) {
        onDrawFrameOnce = callback;
    }

    public EventsHandler getAllEvents() {
        return events;
    }

    private void scheduleFrame() {
        if (frameScheduled || paused || renderThread == null) return;
        frameScheduled = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        frameScheduled = false;
        if (paused) return;
        double dt = lastFrameNanos < 0 ? 0 : (frameTimeNanos - lastFrameNanos) / 1e9;
        lastFrameNanos = frameTimeNanos;
        Throwable error;
        synchronized (frameLock) {
            frameDt = dt;
            frameDue = true;
            frameLock.notifyAll();
            while (frameDue) {
                try {
                    frameLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            error = frameError;
            frameError = null;
        }
        // A failure on the render thread ends the app here, as an uncaught exception would.
        if (error instanceof RuntimeException) throw (RuntimeException) error;
        if (error instanceof Error) throw (Error) error;
        scheduleFrame();
    }

    private void renderLoop() {
        while (true) {
            double dt;
            synchronized (frameLock) {
                while (!frameDue) {
                    try {
                        frameLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                dt = frameDt;
            }
            Throwable error = null;
            try {
                renderFrame(dt);
            } catch (Throwable t) {
                error = t;
            }
            synchronized (frameLock) {
                frameError = error;
                frameDue = false;
                frameLock.notifyAll();
            }
        }
    }

    private void renderFrame(double dt) {
        AbGActivity game = (AbGActivity) getContext();
        AbGameScreen screen = game.getCurrentScreen();
        if (screen == null) return;
        if (game.isScreenActive()) screen.update(dt);
        if (!screen.draw(dt, game.getScreenBitmap())) return;

        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawBitmap(game.getScreenBitmap(), 0, 0, null);
            holder.unlockCanvasAndPost(canvas);
        }
        GameContext.GameRunnable callback = onDrawFrameOnce;
        if (callback != null) {
            onDrawFrameOnce = null;
            callback.run();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        EventsHandler.TouchType type = null;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            type = EventsHandler.TouchType.DOWN;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            type = EventsHandler.TouchType.UP;
        }
        if (type != null) {
            events.add(new EventsHandler.TouchEvent(type, event.getPointerId(index),
                    event.getX(index), event.getY(index)));
        }
        return true;
    }

    /**
     * Touches wait in a queue until the screen takes them. processEvents and flush make the queued
     * touches ready; getEvents hands out the ready ones and those still queued, each once.
     */
    public static class EventsHandler {
        public enum TouchType { DOWN, UP }

        public static class TouchEvent {
            public final TouchType type;
            public final int pointerId;
            public final float x;
            public final float y;

            public TouchEvent(TouchType type, int pointerId, float x, float y) {
                this.type = type;
                this.pointerId = pointerId;
                this.x = x;
                this.y = y;
            }

            public Point getPosition() {
                return new Point(x, y);
            }
        }

        private final ArrayList<TouchEvent> queued = new ArrayList<TouchEvent>();
        private final ArrayList<TouchEvent> ready = new ArrayList<TouchEvent>();
        /** Pointers that are down, and those whose touch began before the last reset. */
        private final HashSet<Integer> down = new HashSet<Integer>();
        private final HashSet<Integer> ignored = new HashSet<Integer>();

        synchronized void add(TouchEvent event) {
            if (event.type == TouchType.DOWN) {
                down.add(event.pointerId);
                ignored.remove(event.pointerId);
            } else {
                down.remove(event.pointerId);
                if (ignored.remove(event.pointerId)) return;
            }
            queued.add(event);
        }

        public synchronized void processEvents() {
            ready.addAll(queued);
            queued.clear();
        }

        public void flush() {
            processEvents();
        }

        public synchronized ArrayList<TouchEvent> getEvents() {
            processEvents();
            ArrayList<TouchEvent> result = new ArrayList<TouchEvent>(ready);
            ready.clear();
            return result;
        }

        public synchronized void clearEvents() {
            ready.clear();
        }

        public synchronized void clear() {
            queued.clear();
            ready.clear();
        }

        /** A touch that began before the reset does not reach the next screen when it lifts. */
        public synchronized void reset() {
            ignored.clear();
            ignored.addAll(down);
        }

        /** Used by screens whose input is Android views: the game touches are used up. */
        public void prepare() {
            processEvents();
        }

        public void process() {
            clearEvents();
        }
    }
}
