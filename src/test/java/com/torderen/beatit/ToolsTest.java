/*
 * Unit tests of the tool classes, each built directly without launching the game. They cover
 * Scheduler timing and failing tasks, AnimationManager changes made during an update,
 * CanvasSnapshot resizing, and a LoopingSound whose asset is missing.
 */
package com.torderen.beatit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.torderen.GameContext;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.CanvasUtils;
import com.torderen.tool.Scheduler;
import com.torderen.tool.drawable.AnimationManager;
import com.torderen.tool.drawable.TextSinkAnimation;
import com.torderen.tool.geometry.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The tools every screen runs on: the scheduler, the animations, the frame snapshot, looping sounds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {

    @Test
    public void aDueTaskRunsOnceEvenWhenItThrowsOrClearsAndReschedules() {
        // The first task clears the scheduler and schedules another 100 later. The first advance
        // of 0.1 runs the first task and the second runs the new one, so each runs exactly once.
        Scheduler scheduler = new Scheduler();
        List<String> ran = new ArrayList<>();
        scheduler.schedule(() -> {
            ran.add("first");
            scheduler.clear();
            scheduler.schedule(() -> ran.add("next"), 100);
        }, 100);
        scheduler.advance(0.1);
        scheduler.advance(0.1);
        assertEquals(List.of("first", "next"), ran);

        // A task due at 0 throws; its exception comes out of advance.
        scheduler.schedule(() -> {
            ran.add("throws");
            throw new IllegalStateException();
        }, 0);
        try {
            scheduler.advance(0.1);
            fail();
        } catch (IllegalStateException expected) {
            // the task's own failure
        }
        // The failed task is not run again, so the list still holds exactly three entries.
        scheduler.advance(0.1);
        assertEquals(3, ran.size());
    }

    @Test
    public void removalsAndRestartsMadeDuringAnUpdateApplyAfterIt() {
        // The first animation added removes the second during its update and shows the text again.
        // Both changes take effect only once the update loop is done.
        AnimationManager manager = new AnimationManager();
        TextSinkAnimation text = new TextSinkAnimation(manager, new Paint(), new Point(10, 10), 5);
        AnimationManager.Animation removed = running(manager, null, null);
        manager.add(running(manager, removed, text));
        manager.add(removed);
        text.show("first");
        manager.update(0.1, new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        // The one that removed the other, and the text shown again in place of the first.
        assertEquals(2, manager.size());
    }

    /** Never finishes; its first update removes one animation and shows the text again. */
    private static AnimationManager.Animation running(final AnimationManager manager,
            final AnimationManager.Animation remove, final TextSinkAnimation text) {
        // An animation that never finishes and has no completion action.
        return new AnimationManager.Animation() {
            @Override
            public void update(double dt, Canvas canvas) {
                if (remove != null) manager.remove(remove);
                if (text != null) text.show("again");
            }

            @Override
            public boolean isFinished() {
                return false;
            }

            @Override
            public GameContext.GameRunnable getCompletionAction() {
                return null;
            }
        };
    }

    @Test
    public void aSnapshotTakesTheSizeOfEachCapture() {
        CanvasUtils.CanvasSnapshot snapshot = new CanvasUtils.CanvasSnapshot();
        // The first capture is 10x10. The second, larger red capture must resize the stored image.
        snapshot.capture(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        Bitmap larger = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        larger.eraseColor(Color.RED);
        snapshot.capture(larger);
        Bitmap restored = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        snapshot.restoreInto(restored);
        // Pixel (19, 19) lies outside the first capture, so red there shows the 20x20 capture was
        // kept whole.
        assertEquals(Color.RED, restored.getPixel(19, 19));
    }

    @Test
    public void aSoundThatCannotBePreparedKeepsNoPlayer() {
        // The asset path does not exist, so preparing fails and no player is kept.
        BitmapTools.LoopingSound sound = new BitmapTools.LoopingSound(
                RuntimeEnvironment.getApplication().getAssets(), "tunes0/missing.ogg", 1f, false);
        assertNull(Device.field(sound, "player"));
    }
}
