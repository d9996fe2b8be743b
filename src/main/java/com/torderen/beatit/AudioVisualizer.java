package com.torderen.beatit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

import com.torderen.tool.geometry.Rectangle;

/**
 * The equalizer over the playing song: reads the spectrum of the attached player's audio session
 * through {@link Visualizer} and hands it to a {@link SpectrumRenderer} every frame.
 */
public class AudioVisualizer {

    /**
     * Draws the spectrum as bars standing on the bottom of its bounds. A bar jumps up to a louder
     * level and falls back at a fixed speed.
     */
    public static class SpectrumRenderer {
        /** Share of the bounds' height a bar falls per second. */
        private static final float FALL_PER_SECOND = 1.5f;

        private final Rectangle bounds;
        private final float[] levels;
        private final Paint paint;

        public SpectrumRenderer(int bands, Rectangle bounds) {
            this.bounds = bounds;
            this.levels = new float[bands];
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0x80ffffff);
        }

        /**
         * Takes the new spectrum and draws the bars.
         *
         * @param fft the FFT bytes of the Visualizer, or null to let the bars fall
         */
        public void render(Canvas canvas, byte[] fft, double dt) {
            int bins = fft == null ? 0 : fft.length / 2;
            float slot = bounds.width / levels.length;
            for (int b = 0; b < levels.length; b++) {
                float target = 0;
                if (bins > 1) {
                    // Bands are spaced logarithmically over bins 1 .. bins-1, so the bass is not
                    // squeezed into the first bar.
                    int lo = (int) Math.pow(bins, b / (float) levels.length);
                    int hi = Math.max(lo + 1, (int) Math.pow(bins, (b + 1) / (float) levels.length));
                    float peak = 0;
                    for (int k = lo; k < hi && k < bins; k++) {
                        peak = Math.max(peak, (float) Math.hypot(fft[2 * k], fft[2 * k + 1]));
                    }
                    // Up to about 40 dB above one step of the 8-bit FFT fills the bar.
                    target = peak <= 1 ? 0 : Math.min(1f, (float) (20 * Math.log10(peak)) / 40f);
                }
                levels[b] = Math.max(target, levels[b] - (float) (FALL_PER_SECOND * dt));
                if (levels[b] > 0) {
                    float x = bounds.left + b * slot;
                    float bottom = bounds.top + bounds.height;
                    canvas.drawRect(x + slot * 0.15f, bottom - levels[b] * bounds.height,
                            x + slot * 0.85f, bottom, paint);
                }
            }
        }
    }

    private SpectrumRenderer renderer;
    private Visualizer visualizer;
    private byte[] fft;

    /**
     * @param bounds the equalizer area; the renderer set next draws inside it
     */
    public AudioVisualizer(Rectangle bounds) {
    }

    public void setRenderer(SpectrumRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Follows the audio session of the given player, in place of the one followed so far. Throws
     * when the session can't be followed.
     */
    public synchronized void attach(MediaPlayer player) {
        release();
        if (player == null)
            return;
        try {
            visualizer = new Visualizer(player.getAudioSessionId());
            // 256 samples give 128 bins, plenty for the bands; the default size differs by device.
            visualizer.setCaptureSize(256);
            fft = new byte[visualizer.getCaptureSize()];
            visualizer.setEnabled(true);
        } catch (RuntimeException x) {
            // Without RECORD_AUDIO or an audio effect engine there is no spectrum; the bars fall.
            release();
            throw x;
        }
    }

    /**
     * Draws the equalizer. While idle, or without a spectrum, the bars fall to zero.
     */
    public synchronized void draw(Canvas canvas, double dt, boolean idle) {
        if (renderer == null)
            return;
        byte[] data = null;
        if (!idle && visualizer != null && visualizer.getFft(fft) == Visualizer.SUCCESS)
            data = fft;
        renderer.render(canvas, data, dt);
    }

    public synchronized void release() {
        if (visualizer != null) {
            try {
                visualizer.setEnabled(false);
                visualizer.release();
            } catch (Exception x) {
            }
        }
        visualizer = null;
    }
}
