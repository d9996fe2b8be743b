package com.torderen.tool;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.torderen.AbGActivity;
import com.torderen.beatit.GActivity;

import java.io.IOException;
import java.util.HashMap;

public class BitmapTools {
	private static HashMap<Bitmap, HashMap<Integer, Bitmap>> bitmapCache = new HashMap<Bitmap, HashMap<Integer, Bitmap>>();

	public static Paint createPaintScaled(float textSize, float scaleFactor,
			Paint.Align textAlign, int textColor, Typeface typeface) {
		return createPaint(textSize * scaleFactor, textAlign, textColor,
				typeface);
	}

	public static Paint createPaint(float textSize, Paint.Align textAlign,
			int textColor, Typeface typeface) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		paint.setTypeface(typeface);
		paint.setTextAlign(textAlign);
		paint.setTextSize(textSize);
		return paint;
	}

	/**
	 * Get offset that would be used in canvas.drawText method to have the text
	 * vertically centered. Note: there is no horizontal centering option.
	 */
	public static float getCenteringOffset(Paint paint) {
		return (-paint.descent() - paint.ascent()) * 0.4f;
	}

	/**
	 * Get baseline Y value for a text to be positioned at specified y
	 */
	public static float getBaselineOffset(Paint paint) {
		return getCenteringOffset(paint);
	}

	/**
	 * Load a scaled bitmap from resource, preserving its ratio.
	 * 
	 * @param res
	 *            The resources object containing the image data.
	 * @param id
	 *            The resource id of the image data.
	 * @param scaleFactor
	 *            Scale factor.
	 * @param basePixelSizeOnUse
	 *            Base for the scaling.
	 * @param scaleToWidth
	 *            Should the scaling be done by width (or height).
	 * @return Scaled bitmap.
	 */
	public static Bitmap loadScaledBitmap(Resources res, int id,
			float scaleFactor, int basePixelSizeOnUse, boolean scaleToWidth, boolean fullQuality) {
		int scaledSize = Math.round(basePixelSizeOnUse * scaleFactor);

		Bitmap bitmap = scaleToWidth ? BitmapTools.decodeSampledBitmap(res, id,
				scaledSize, 1, fullQuality) : BitmapTools.decodeSampledBitmap(res,
				id, 1, scaledSize, fullQuality);

		int width, height;
		if (scaleToWidth) {
			width = scaledSize;
			height = (width * bitmap.getHeight()) / bitmap.getWidth();
		} else {
			height = scaledSize;
			width = (height * bitmap.getWidth()) / bitmap.getHeight();
		}

		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		if (bitmap != scaled)
			bitmap.recycle();
		return scaled;
	}

	/**
	 * Load the background bitmap, scaled and then cut (or padded with black)
	 * to fit the screen.
	 * 
	 * @param res
	 *            The resources object containing the image data.
	 * @param id
	 *            The resource id of the image data.
	 * @return Scaled bitmap.
	 */
	public static Bitmap loadBackgroundBitmap(Resources res, int id) {
		double bmpRatio = 1.5;
		// Height/width ratio the image resource is required to have
		double imgExpectedRatio = 1.5182222506666667;

		// Calculate our actual ratio
		double ratio = ScreenTools.screenHeight / (double) ScreenTools.screenWidth;

		// Size of the part of the image that is fitted to the screen
		double scaledSize = ScreenTools.screenWidth;
		if (ratio < bmpRatio)
			scaledSize = ScreenTools.screenHeight / bmpRatio;
		double scaledUnscaledYShift = scaledSize * 0.13956333;
		double scaledUnscaledXShift = scaledSize * 0.08594;

		// Load the bitmap, sampled down towards the needed size
		Bitmap loaded = BitmapTools.decodeSampledBitmap(res, id,
				(int) Math.ceil(scaledUnscaledXShift * 2 + scaledSize),
				(int) Math.ceil(scaledSize * bmpRatio + scaledUnscaledYShift * 2),
				true);

		double imgRatio = loaded.getHeight() / (double) loaded.getWidth();
		if (imgRatio > imgExpectedRatio * 1.01 || imgRatio < imgExpectedRatio * 0.99)
			throw new IllegalArgumentException("Image ration should be: "
					+ imgExpectedRatio);

		// scale to exact size
		Bitmap scaled = Bitmap.createScaledBitmap(loaded,
				(int) Math.ceil(scaledUnscaledXShift * 2 + scaledSize),
				(int) Math.ceil(scaledSize * bmpRatio + scaledUnscaledYShift * 2),
				true);
		if (loaded != scaled)
			loaded.recycle();

		// Apply vertical or horizontal offset
		if (ratio > bmpRatio)
			scaledUnscaledYShift -= scaledSize * ((ratio - bmpRatio) / 2);
		else
			scaledUnscaledXShift -= scaledSize * ((bmpRatio - ratio) / (2 * ratio));

		// Cut out the part of the resource we need, or center the whole
		// bitmap on a black background if it is too small
		Bitmap cut;
		if (scaledUnscaledXShift < 0 || scaledUnscaledYShift < 0) {
			cut = Bitmap.createBitmap(Math.min(
					(int) Math.ceil(scaled.getWidth() - 2 * scaledUnscaledXShift),
					ScreenTools.screenWidth), Math.min(
					(int) Math.ceil(scaled.getHeight() - 2 * scaledUnscaledYShift),
					ScreenTools.screenHeight), scaled.getConfig());
			Canvas canvas = new Canvas(cut);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(Color.BLACK);
			CanvasUtils.fillCanvas(canvas, p);
			CanvasUtils.drawBitmapCentered(canvas, scaled, canvas.getWidth() / 2f,
					canvas.getHeight() / 2f, null);
		} else {
			cut = Bitmap.createBitmap(scaled, (int) scaledUnscaledXShift,
					(int) scaledUnscaledYShift,
					Math.min((int) Math.ceil(scaled.getWidth() - 2
							* scaledUnscaledXShift), ScreenTools.screenWidth),
					Math.min((int) Math.ceil(scaled.getHeight() - 2
							* scaledUnscaledYShift), ScreenTools.screenHeight));
		}
		if (cut != scaled)
			scaled.recycle();
		return cut;
	}

	public static Bitmap toAlphaMask(Bitmap sourceBitmap) {
		int width = sourceBitmap.getWidth();
		int height = sourceBitmap.getHeight();
		int[] pixels = new int[width * height];
		sourceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (pixels[i] << 24) & 0xff000000 & (~0x00ffffff);

		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	public static Bitmap decodeSampledBitmap(Resources res, int resId,
			int reqWidth, int reqHeight, boolean retryOnOom) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = retryOnOom ? calculateInSampleSize(options,
				reqWidth, reqHeight) : 1;

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap loadedBitmap = null;
		boolean retry = true;
		while (retry) {
			try {
				loadedBitmap = BitmapFactory.decodeResource(res, resId, options);
				if (loadedBitmap == null) {
					if (options.inSampleSize > 4)
						throw new NullPointerException("Loaded bitmap (" + resId
								+ ") is null after retrying a few times, and OOM wasn't thrown.");
					throw new OutOfMemoryError();
				}
				retry = false;
			} catch (OutOfMemoryError ex) {
				System.gc();
				if (options.inSampleSize < 1)
					options.inSampleSize = 1;
				options.inSampleSize *= 2;
			} catch (IllegalArgumentException ex) {
				if (options.inSampleSize > 8)
					throw ex;
				System.gc();
				if (options.inSampleSize < 1)
					options.inSampleSize = 1;
				options.inSampleSize *= 2;
			}
		}
		return loadedBitmap;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = height / 2;
			final int widthRatio = width / 2;

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			while (heightRatio / inSampleSize > reqHeight
					&& widthRatio / inSampleSize > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	public static class SoundEffect {
		private final int soundId;
		private final float volume;
		private final SoundPool pool;

		public SoundEffect(AssetManager am, String soundAsset, SoundPool pool,
				float volume) throws IOException {
			// Try to load sound: it might fail if the file does not exist
			// or if there are too many SoundPool's open
			int loadedSoundId = -1;
			try {
				AssetFileDescriptor afd = am.openFd(soundAsset);
				loadedSoundId = pool.load(afd, 0);
				afd.close();
			} catch (Exception ex) {
			}
			this.soundId = loadedSoundId;
			this.volume = volume;
			this.pool = pool;
		}

		public synchronized void play(boolean playSound) {
			if (pool == null || !playSound)
				return; // no sound in this case!
			pool.play(soundId, volume, volume, 0, 0, 1.0f);
		}
	}

	public static class LoopingSound {
		private final float volume;
		private MediaPlayer player;
		private boolean prepared = false;
		private long lastResetMinute;
		private int resetCount = 0;
		private final String assetPath;

		public LoopingSound(AssetManager am, String soundAsset, float volume,
				boolean delayInit) {
			assetPath = soundAsset;
			this.volume = volume; // eg:0.5
			if (!delayInit)
				prepare(am);
		}

		private void prepare(AssetManager am) {
			if (am == null)
				am = GActivity.getInstance().getActivity().getAssets();
			try {
				if (tooManyResets())
					return;
				release();
				player = new MediaPlayer();

				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						AnalyticsTools
								.reportException(
										AbGActivity.getInstance(),
										new RuntimeException("MediaPlayer onError called with what=" + what + ", extra=" + extra),
										true);
						synchronized (LoopingSound.this) {
							prepared = false;
							prepare(null);
						}
						return true;
					}
				});
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaplayer) {
					}
				});
				player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mediaplayer) {
					}
				});
				AssetFileDescriptor afd = am.openFd(assetPath);
				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
				player.prepare();
				player.setLooping(true);

				prepared = true;
			} catch (Exception e) {
				// No unprepared player is kept for updatePlayback to start.
				release();
			}
		}

		private boolean tooManyResets() {
			if (lastResetMinute != System.currentTimeMillis() / 60000L) {
				lastResetMinute = System.currentTimeMillis() / 60000L;
				resetCount = 0;
			}
			++resetCount;

			// More than 20 reinitializations within the same minute ==
			// abnormal behavior

			if (resetCount > 20) {
				RuntimeException reset = new IllegalStateException(
						"Sound reinitialized " + resetCount + " times, for asset: "
								+ assetPath);
				AnalyticsTools.reportException(GActivity.getInstance(), reset, false);
				return true;
			}
			return false;
		}

		public synchronized void updatePlayback(boolean inForeground,
				boolean playSound, boolean rewindLoop, float volume) {
			if (!prepared)
				prepare(null);
			if (player == null)
				return; // no sound in this case!

			float adjVol = volume * volume * this.volume;

			if (playSound) {
				if (inForeground) {
					player.setVolume(adjVol, adjVol);
					if (rewindLoop)
						player.seekTo(0);
					if (!player.isPlaying())
						player.start();
				}
			} else if (player.isPlaying())
				player.pause(); // but can resume after!
		}

		public synchronized void ensurePrepared() {
			if (player == null || !prepared)
				prepare(null);
		}

		public synchronized void release() {
			if (player != null) {
				try {
					player.release();
				} catch (Exception ex) {
				}
			}
			player = null;
			prepared = false;
		}

		@Deprecated
		public MediaPlayer getPlayer() {
			return player != null && prepared ? player : null;
		}
	}
}
