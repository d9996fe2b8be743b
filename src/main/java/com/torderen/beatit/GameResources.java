/*
 * Loads the game's typefaces, bitmaps, paints and sounds and sizes them from the screen
 * dimensions, so that one shared object can serve drawing and audio code. The static init method
 * builds the single instance through the private constructor. getInstance returns it, and throws
 * until init has completed without error. The constructor first derives screen flags and a scale
 * factor, then loads art whose sizes come from that factor. Many later sizes depend on earlier
 * fields, such as tile sizes, the banner width and the checkbox size, so the order of assignments
 * matters. The sound tables are checked against each other and against LevelData before any tune
 * is loaded.
 */
package com.torderen.beatit;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;

import com.torderen.AbGActivity;
import com.torderen.beatit.state.LevelData;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.BitmapTools.LoopingSound;
import com.torderen.tool.BitmapTools.SoundEffect;
import com.torderen.tool.CanvasUtils;
import com.torderen.tool.ScreenTools;

import java.io.IOException;

/**
 * Callers read the public fields directly after getInstance. Every field except
 * movesProgressFillWidth is final and assigned exactly once in the constructor.
 */
public class GameResources {

	/**
	 * Both are still read during construction: layoutScale feeds scale, and density divides the
	 * screen width for isTablet.
	 */
	@Deprecated
	public final float layoutScale, density;

	// for portrait mode: appx 16:9 - 4:3
	public final boolean isStandardAspect;
	/**
	 * True when the screen width divided by density is at least 600, for example 1200 / 1.5 = 800.
	 */
	public final boolean isTablet;
	/**
	 * Based on the total pixel count: 1080 x 1920 = 2,073,600 is large but not extra large, while
	 * 1440 x 2560 = 3,686,400 is both.
	 */
	public final boolean isLargeScreen;
	public final boolean isXLargeScreen;
	
	/**
	 * Main size multiplier for art loaded with a base size; how it is chosen is traced in the
	 * constructor.
	 */
	public final float scale;
	public final float adsShownSize;
	public final float adsNeverShownSize;
	/**
	 * Screen height over 800, for example 1920 / 800 = 2.4.
	 */
	public final float heightRatio;

	public final Typeface fontText, fontSans, fontScript, fontDefault;

	public final Bitmap trophyIcon;
	public final Bitmap[] achievementIcons;
	/**
	 * Base size handed to the loader together with scale; the large set below uses 150.
	 */
	public final int achievementIconSize;
	
	public final Bitmap[] achievementIconsLarge;
	public final int achievementIconLargeSize;
	public final Bitmap launcherIcon;

	public final Bitmap gamesIcon, gamesAchievementsIcon;
	
	/**
	 * Pixel size of a tile, 34 * scale. The tile overlay, sweep, shine and glow sizes below are
	 * all derived from it, so the factor passed to the loader for them is 1.
	 */
	public final float tileSize;
	/**
	 * Eight entries in the fixed order of orderedOverlays; entries 6 and 7 reuse the drawables of
	 * entries 1 and 3.
	 */
	public final Bitmap[] tileOverlays;
	public final Bitmap tileLiftedUp;
	public final Bitmap sweepLine;
	public final Bitmap shineRedBlue;
	public final Bitmap shineGreen;
	public final Bitmap playButtonGlow;
	public final Bitmap progressGlow;
	public final Bitmap progressTrackGlow;
	public final Bitmap tileDotGlow;
	
	/**
	 * 42 * scale. The fields in this block are built exactly like the small tile set, but from
	 * this larger size.
	 */
	public final float tileSizeLarge;
	public final Bitmap[] tileOverlaysLarge;
	public final Bitmap tileLiftedUpLarge;
	public final Bitmap sweepLineLarge;
	public final Bitmap shineRedBlueLarge;
	public final Bitmap shineGreenLarge;
	public final Bitmap playButtonGlowLarge;
	public final Bitmap progressGlowLarge;
	public final Bitmap progressTrackGlowLarge;
	public final Bitmap tileDotGlowLarge;
	
	public final Bitmap separatorLine;
	public final Bitmap levelFailedBanner;
	public final Bitmap levelClearedBanner;
	public final Bitmap levelClearedStar;
	public final Bitmap levelClearedStarGray;
	public final Bitmap equalizerLocked;
	public final Bitmap removeAdsIcon;
	
	/**
	 * 46 * scale. glassyOverlays, levelNums and starIcons are sized from it.
	 */
	public final float glassyOverlaySize;
	public final Bitmap[] glassyOverlays;
	public final Bitmap arrowLeft;
	public final Bitmap arrowRight;

	public final Bitmap levelNums;

	/**
	 * 22 * scale. glassyGroupOverlays and glassyGroupSelect are sized from it.
	 */
	public final float glassyGroupSize;
	public final Bitmap[] glassyGroupOverlays;
	public final Bitmap glassyGroupSelect;
	public final Bitmap[] starIcons;
	public final Bitmap starsHolder;
	
	public final Bitmap[] groupNames;
	public final Bitmap groupsText;
	public final Bitmap groupNameHolder;
	public final Bitmap groupLocked;

	public final float groupTitleOffset;
	
	/**
	 * Eight slots; slot 0 is never loaded and stays null.
	 */
	public final Bitmap[] groupLockedTitles;
	
	public final Bitmap shareButton;
	public final Bitmap nextButton;
	public final Bitmap closeButton;
	
	public final Bitmap starGlossy;
	public final Bitmap starGlossyGray;
	
	public final Bitmap movesProgressFull;
	public final Bitmap movesProgressEmpty;
	public final Bitmap movesProgressSeparator;
	/**
	 * Not final, so any holder of the instance can overwrite it. It starts at 95% of the full
	 * bar's width.
	 */
	public int movesProgressFillWidth;
	
	public final Bitmap iconOverlay;
	public final Bitmap playIconOverlay;
	public final float iconScale;
	
	public final Bitmap smallIconOverlay;
	public final Bitmap drumIconOverlay;
	public final Bitmap achievementIconOverlay;
	public final Bitmap settingsIconOverlay;
	public final Bitmap facebookIconOverlay;
	public final Bitmap googlePlayIconOverlay;

	public final Bitmap iconRingGlow;
	
	/**
	 * Pixel size 25 * scale. The checkbox, account-icon and color-holder art are loaded at
	 * multiples of it.
	 */
	public final int checkboxSize;
	public final Bitmap checkboxOn;
	public final Bitmap checkboxOff;
	public final Bitmap googleIconIn;
	public final Bitmap googleIconOut;
	
	public final Bitmap colorHolder;
	public final Bitmap colorHolderArea;
	public final Bitmap colorHolderRepeat;
	public final Bitmap colorSelected;
	
	public final Bitmap rateUsBear;
	public final Bitmap rateUsRateButton;
	public final Bitmap rateUsCancelButton;
	public final Bitmap rateUsNoThanksButton;
	
	public final Bitmap mainBackground;
	public final Bitmap playBackground;
	public final Bitmap background20;
	/**
	 * Fills with the loading pattern tiled in both directions through a BitmapShader.
	 */
	public final Paint loadingPaint;
	/**
	 * Fills with the gold texture, mirrored at its edges so that repeats join without seams.
	 */
	public final Paint goldPaint;
	public final Paint whiteFillPaint;
	public final Paint blackFillPaint;
	/**
	 * Black at alpha 0x88 (136 of 255, about 53%), with no style set.
	 */
	public final Paint dimPaint;
	
	/**
	 * Indexed [group][tune] over eight groups. Each row length must equal LevelData.tunesPerGroup
	 * for that group, as the constructor checks.
	 */
	public final LoopingSound[][] tunes;
	/**
	 * Same shape as tunes; each value is the volume handed to that tune's LoopingSound.
	 */
	public final float tuneVolumes[][];
	/**
	 * Same shape as tunes. The constructor only checks its row lengths and stores it.
	 */
	public final int[][] tuneBeats;
	public final SoundEffect errorSound;
	public final SoundEffect clickSound;
	public final SoundEffect coinsSound;
	
	/**
	 * Five-step tables indexed 0 to 4 that feed the numbered paints and sizes. The Mid, SM and ML
	 * variants take the average of two neighbouring entries.
	 */
	private static final float[] glowAlphas = new float[] { 0.12f, 0.16f, 0.19f, 0.25f, 0.3f };
	/**
	 * Unscaled widths; the constructor multiplies each by scale and rounds it into the strokeSize
	 * fields.
	 */
	private static final int[] strokeSizes = new int[] { 1, 3, 10, 14, 19 };
	private static final float[] blurRadii = new float[] { 1.5f, 3.0f, 10.0f, 14.0f, 19.0f };
	private static final float[] outerGlowAlphas = new float[] { 0.24f, 0.23f, 0.23f, 0.22f, 0.22f };
	/**
	 * Unscaled widths, turned into the borderWidth fields in the same way as strokeSizes.
	 */
	private static final int[] borderWidths = new int[] { 1, 3, 6, 10, 15 };
	private static final float[] outerBlurRadii = new float[] { 1.0f, 3.0f, 3.0f, 5.0f, 6.0f };
	
	/**
	 * Black paints with a blurred mask; alpha and blur radius come from glowAlphas and blurRadii
	 * in configurePaints.
	 */
	public final Paint glowPaintXS, glowPaintS, glowPaintSM, glowPaintM, glowPaintML, glowPaintL, glowPaintXL;
	/**
	 * Black paints whose alpha and blur come from outerGlowAlphas and outerBlurRadii.
	 */
	public final Paint outerGlowPaint0, outerGlowPaint1, outerGlowPaintMid1, outerGlowPaint2, outerGlowPaintMid2, outerGlowPaint3, outerGlowPaint4;
	/**
	 * Pixel values, each rounded to the nearest int after scaling, e.g. with scale 2 strokeSize2 =
	 * (int)(10 * 2 + 0.5) = 20.
	 */
	public final int strokeSize0, strokeSize1, strokeSizeMid1, strokeSize2, strokeSizeMid2, strokeSize3, strokeSize4;
	public final int borderWidth0, borderWidth1, borderWidthMid1, borderWidth2, borderWidthMid2, borderWidth3, borderWidth4;

	/**
	 * Set only by init and only on success, because a constructor that throws leaves it null.
	 */
	private static GameResources instance = null;

	/**
	 * Runs once per instance and assigns every final field; a failure anywhere in it propagates
	 * out of init.
	 */
	@SuppressWarnings("deprecation")
	private GameResources(final AbGActivity activity) {

		// clear anything already here first
		System.gc();
		
		// Assigned first because the fonts and sounds below read it.
		this.assets = activity.getAssets();
		final Resources r = activity.getResources();
		
		this.layoutScale = activity.getScaleFactor(true);
		this.density = activity.getScaleFactor(false);
		
		// Divides as doubles, since integer division would give 1 for 1920 / 1080 instead of about
		// 1.778.
		final float screenRatio = (float) ((double) ScreenTools.screenHeight / (double) ScreenTools.screenWidth);
		// 1920 / 1080 = 1.7778 and 1024 / 768 = 1.333 both fall inside the range; 2160 / 1080 =
		// 2.0 falls outside it.
		this.isStandardAspect = screenRatio > 1.28 && screenRatio < 1.77917;
		this.isTablet = ScreenTools.screenWidth / this.density >= 600;
		// Integer product of width and height; 1200000 and 2500000 are the thresholds.
		this.isLargeScreen = (ScreenTools.screenWidth * ScreenTools.screenHeight) > 1200000;
		this.isXLargeScreen = (ScreenTools.screenWidth * ScreenTools.screenHeight) > 2500000;
		
		// Tall screens (ratio above 1.66) use layoutScale unchanged. Shorter ones are capped by
		// height / 531.2: for 800 x 1280 (ratio 1.6) the cap is 1280 / 531.2 = 2.41, and the
		// smaller of that and layoutScale is used.
		this.scale = (screenRatio > 1.66f) ? this.layoutScale : Math.min(this.layoutScale, ScreenTools.screenHeight / 531.2f);
		// Local copy that the many loads below share.
		final float scale = this.scale;

		// The smaller of the screen width and height / 1.67. For 1080 x 1920 this is min(1080,
		// 1149.7) = 1080, and for 1080 x 1600 it is 958.08.
		final float TREBLEWIDTH = (float) Math.min(ScreenTools.screenWidth, ScreenTools.screenHeight / 1.67);
		
		this.adsShownSize = ScreenTools.getScaleFactor(ScreenTools.ScreenType.ADS_SHOWN);
		this.adsNeverShownSize = ScreenTools.getScaleFactor(ScreenTools.ScreenType.ADS_NEVER_SHOWN);
		
		this.heightRatio = ScreenTools.screenHeight / 800f;

		// ------- FONTS

		this.fontText = Typeface.createFromAsset(assets, "KOMTXT__.ttf");
		// fontDefault is the same Typeface object as fontSans.
		this.fontSans = Typeface.createFromAsset(assets, "PhillySans.otf");
		this.fontScript = Typeface.createFromAsset(assets, "Quikhand.ttf");
		this.fontDefault = this.fontSans;
		
		// ------- GLOBAL BITMAPS
		
		this.trophyIcon = BitmapTools.loadScaledBitmap(r, R.drawable.trophy, scale, 130, true, true);
				
		// Twenty-two achievement drawables; both icon arrays take their length from this list, so
		// adding an id adds one slot to each.
		final int[] aId = new int[] {
				R.drawable.ach0,
				R.drawable.ach1,
				R.drawable.ach2,
				R.drawable.ach3,
				R.drawable.ach4,
				R.drawable.ach5,
				R.drawable.ach6,
				R.drawable.ach7,
				R.drawable.ach8,
				R.drawable.ach9,
				
				R.drawable.ach10,
				R.drawable.ach11,
				R.drawable.ach12,
				R.drawable.ach13,
				R.drawable.ach14,
				R.drawable.ach15,
				R.drawable.ach16,
				R.drawable.ach17,
				R.drawable.ach18,
				R.drawable.ach19,
				R.drawable.ach20,
				R.drawable.ach21,
		};

		this.achievementIcons = new Bitmap[aId.length];
		this.achievementIconSize = 60;
		this.achievementIconsLarge = new Bitmap[achievementIcons.length];
		this.achievementIconLargeSize = 150;
		// Each achievement drawable is decoded twice, once for each size.
		for (int i=0; i < achievementIcons.length; i++) {
			achievementIcons[i] = BitmapTools.loadScaledBitmap(r, aId[i], scale, achievementIconSize, true, true);
			achievementIconsLarge[i] = BitmapTools.loadScaledBitmap(r, aId[i], scale, achievementIconLargeSize, true, true);
		}
		
		// Loaded with factor 1 at 8% of the screen width, so 1080 gives (int)86.4 = 86.
		this.launcherIcon = BitmapTools.loadScaledBitmap(r, R.mipmap.ic_launcher, 1f, (int)(ScreenTools.screenWidth*0.08f), true, false);
		
		this.gamesIcon = BitmapTools.loadScaledBitmap(r, R.drawable.google_games_icon, scale, 50, true, true);
		this.gamesAchievementsIcon= BitmapTools.loadScaledBitmap(r, R.drawable.google_games_icon_achievements, scale, 65, true, true);
		
		// Index order maps a tile index to its overlay art. orderedGlassyOverlays below uses the
		// same order, so a given index picks matching art in both sets.
		final int[] orderedOverlays = new int[] {
				R.drawable.overlay6,
				R.drawable.overlay5,
				R.drawable.overlay7,
				R.drawable.overlay2,
				R.drawable.overlay8,
				R.drawable.overlay10,
				R.drawable.overlay5,
				R.drawable.overlay2,
		};
		
		final int[] orderedGlassyOverlays = new int[] {
				R.drawable.glassy_overlay6,
				R.drawable.glassy_overlay5,
				R.drawable.glassy_overlay7,
				R.drawable.glassy_overlay2,
				R.drawable.glassy_overlay8,
				R.drawable.glassy_overlay10,
				R.drawable.glassy_overlay5,
				R.drawable.glassy_overlay2,
		};
		
		// Shared divisor for the tile, glassy and level-number sizes: each is a tile dimension /
		// 150 * 160, 200 or 260.
		final int hgd = 150;
		
		this.tileSize = 34.0f * scale;
		this.tileOverlays = new Bitmap[orderedOverlays.length];
		// With scale 2, tileSize is 68 and each overlay is loaded at round(68 / 150 * 160) =
		// round(72.53) = 73.
		for (int i=0; i < tileOverlays.length; i++)
			this.tileOverlays[i] = BitmapTools.loadScaledBitmap(r, orderedOverlays[i], 1, Math.round(this.tileSize/(float)hgd*160.0f), true, false);

		this.tileLiftedUp = BitmapTools.loadScaledBitmap(r, R.drawable.tile_lifted_up, 1, Math.round(this.tileSize/(float)hgd*160.0f), true, false);
		
		// 1.4 tiles, so 68 * 1.4 = 95.2 rounds to 95.
		this.sweepLine = BitmapTools.loadScaledBitmap(r, R.drawable.sweep_line, 1.0f, Math.round(this.tileSize*1.4f), false, false);

		// Each shine is loaded at three tiles, converted with toAlphaMask and then recycled. The
		// field keeps only the converted bitmap, and the shine variable is reused for the next
		// load.
		Bitmap shine = BitmapTools.loadScaledBitmap(r, R.drawable.shines1_red_blue, 1f, (int)(this.tileSize*3f), true, false);
		this.shineRedBlue = BitmapTools.toAlphaMask(shine);
		shine.recycle();
		shine = BitmapTools.loadScaledBitmap(r, R.drawable.shines1_green, 1f, (int)(this.tileSize*3f), true, false);
		this.shineGreen = BitmapTools.toAlphaMask(shine);
		shine.recycle();
	
		// Glow sizes are truncated fractions of a tile: 68 * 0.5 = 34, 68 * 0.55 = 37.4 gives 37,
		// and 37.4 * 1.1 = 41.14 gives 41.
		this.playButtonGlow = BitmapTools.loadScaledBitmap(r, R.drawable.tile_play_button_blurred2, 1, (int)(this.tileSize*0.5f), true, true);
		this.progressGlow = BitmapTools.loadScaledBitmap(r, R.drawable.playing_progress_blurred20, 1, (int)(this.tileSize*0.55f), true, true);
		this.progressTrackGlow = BitmapTools.loadScaledBitmap(r, R.drawable.playing_progress_track_blurred2, 1, (int)((this.tileSize*0.55f)*1.1f), false, true);
		this.tileDotGlow = BitmapTools.loadScaledBitmap(r, R.drawable.tile_dot_blurred1, 1, (int)((this.tileSize*0.55f)*1.1f), false, true);
		
		// With scale 2 this is 84, giving overlays of round(84 / 150 * 160) = round(89.6) = 90.
		this.tileSizeLarge = 42.0f * scale;
		this.tileOverlaysLarge = new Bitmap[orderedOverlays.length];
		for (int i=0; i < tileOverlaysLarge.length; i++)
			this.tileOverlaysLarge[i] = BitmapTools.loadScaledBitmap(r, orderedOverlays[i], 1, Math.round(this.tileSizeLarge/(float)hgd*160.0f), true, false);
		
		this.tileLiftedUpLarge = BitmapTools.loadScaledBitmap(r, R.drawable.tile_lifted_up, 1, Math.round(this.tileSizeLarge/(float)hgd*160.0f), true, false);
		
		this.sweepLineLarge = BitmapTools.loadScaledBitmap(r, R.drawable.sweep_line, 1.0f, Math.round(this.tileSizeLarge*1.4f), false, false);

		shine = BitmapTools.loadScaledBitmap(r, R.drawable.shines1_red_blue, 1f, (int)(this.tileSizeLarge*3f), true, false);
		this.shineRedBlueLarge = BitmapTools.toAlphaMask(shine);
		shine.recycle();
		shine = BitmapTools.loadScaledBitmap(r, R.drawable.shines1_green, 1f, (int)(this.tileSizeLarge*3f), true, false);
		this.shineGreenLarge = BitmapTools.toAlphaMask(shine);
		shine.recycle();
	
		this.playButtonGlowLarge = BitmapTools.loadScaledBitmap(r, R.drawable.tile_play_button_blurred2, 1, (int)(this.tileSizeLarge*0.5f), true, true);
		this.progressGlowLarge = BitmapTools.loadScaledBitmap(r, R.drawable.playing_progress_blurred20, 1, (int)(this.tileSizeLarge*0.55f), true, true);
		this.progressTrackGlowLarge = BitmapTools.loadScaledBitmap(r, R.drawable.playing_progress_track_blurred2, 1, (int)((this.tileSizeLarge*0.55f)*1.1f), true, true);
		this.tileDotGlowLarge = BitmapTools.loadScaledBitmap(r, R.drawable.tile_dot_blurred1, 1, (int)((this.tileSizeLarge*0.55f)*1.1f), true, true);
		
		
		
		// Loaded with factor 1 at the full screen width.
		this.separatorLine = BitmapTools.loadScaledBitmap(r, R.drawable.smooth_separator_line, 1, ScreenTools.screenWidth, true, true);
		
		// 86% of TREBLEWIDTH, so 1080 gives (int)928.8 = 928.
		this.levelFailedBanner = BitmapTools.loadScaledBitmap(r, R.drawable.level_failed, 1f, (int)(TREBLEWIDTH*0.86f), true, true);
		this.levelClearedBanner = BitmapTools.loadScaledBitmap(r, R.drawable.level_cleared, 1f, (int)(TREBLEWIDTH*0.86f), true, true);
		// Must follow the banner load because the star width is 38% of the loaded banner's width,
		// e.g. (int)(928 * 0.38) = 352.
		this.levelClearedStar = BitmapTools.loadScaledBitmap(r, R.drawable.level_cleared_star, 1f, (int)(this.levelClearedBanner.getWidth()*0.38f), true, true);
		this.levelClearedStarGray = BitmapTools.loadScaledBitmap(r, R.drawable.level_cleared_star_gray, 1f, (int)(this.levelClearedBanner.getWidth()*0.38), true, true);
		
		this.equalizerLocked = BitmapTools.loadScaledBitmap(r, R.drawable.equalizer_locked, scale, 200, true, true);
		
		this.removeAdsIcon = BitmapTools.loadScaledBitmap(r, R.drawable.remove_ads, scale, 35, true, true);
		
		this.glassyOverlaySize = 46.0f * scale;
		this.glassyOverlays = new Bitmap[orderedGlassyOverlays.length];
		for (int i=0; i < glassyOverlays.length; i++)
			this.glassyOverlays[i] = BitmapTools.loadScaledBitmap(r, orderedGlassyOverlays[i], 1, Math.round(this.glassyOverlaySize/(float)hgd*200.0f), true, false);
		
		this.arrowLeft = BitmapTools.loadScaledBitmap(r, R.drawable.arrow_left, scale, 35, true, false);
		this.arrowRight = BitmapTools.loadScaledBitmap(r, R.drawable.arrow_right, scale, 35, true, false);
		
		// Uses the 160 multiplier on the glassy size: round(92 / 150 * 160) = round(98.13) = 98.
		this.levelNums = BitmapTools.loadScaledBitmap(r, R.drawable.level_nums, 1, Math.round(this.glassyOverlaySize/(float)hgd*160.0f), false, false);
		
		this.glassyGroupSize = 22.0f * scale;
		this.glassyGroupOverlays = new Bitmap[orderedGlassyOverlays.length];
		for (int i=0; i < glassyGroupOverlays.length; i++)
			this.glassyGroupOverlays[i] = BitmapTools.loadScaledBitmap(r, orderedGlassyOverlays[i], 1, Math.round(this.glassyGroupSize/(float)hgd*200.0f), true, false);
		
		// The 260 multiplier makes it larger than the group overlays: round(44 / 150 * 260) =
		// round(76.27) = 76.
		this.glassyGroupSelect = BitmapTools.loadScaledBitmap(r, R.drawable.glassy_group_select, 1, Math.round(this.glassyGroupSize/(float)hgd*260.0f), true, false);
		
		// Four entries in the order of iconStars, each at three quarters of a glassy overlay, e.g.
		// (int)(92 * 0.75) = 69.
		this.starIcons = new Bitmap[4];
		final int[] iconStars = new int[] { R.drawable.stars0, R.drawable.stars1, R.drawable.stars2, R.drawable.stars3 };
		for (int i=0; i < 4; i++)
			this.starIcons[i] = BitmapTools.loadScaledBitmap(r, iconStars[i], 1f, (int) (this.glassyOverlaySize*0.75f), true, false);
		
		this.starsHolder = BitmapTools.loadScaledBitmap(r, R.drawable.stars_holder, scale, 33, false, false);
		
		this.groupNames = new Bitmap[8];
		
		final int[] groupNameIds = new int[] {
				R.drawable.group_name1,
				R.drawable.group_name2,
				R.drawable.group_name3,
				R.drawable.group_name4,
				R.drawable.group_name5,
				R.drawable.group_name6,
				R.drawable.group_name7,
				R.drawable.group_name8,
		};

		// Per-name multipliers on a base size of 50, indexed like groupNameIds; for example index
		// 1 gives 50 * 0.88 = 44 and index 5 gives (int)48.67 = 48 before scale is applied.
		final float[] ratios = new float[] { 1.02f, 0.88f, 0.96f, 0.894f, 0.834f, 0.97333336f, 0.96f, 1.04f };
		final float iconHeight = 50;
		// Both groupNameIds and ratios must have at least eight entries, because the loop runs to
		// groupNames.length.
		for (int i=0; i < groupNames.length; i++)
			this.groupNames[i] = BitmapTools.loadScaledBitmap(r, groupNameIds[i], scale, (int)(iconHeight*ratios[i]), false, true);
		
		this.groupsText = BitmapTools.loadScaledBitmap(r, R.drawable.groups_text, scale, 32, false, true);
		
		this.groupNameHolder = BitmapTools.loadScaledBitmap(r, R.drawable.group_name_holder, scale, 75, false, false);
				
		// Loaded with factor 1 at the full TREBLEWIDTH.
		this.groupLocked = BitmapTools.loadScaledBitmap(r, R.drawable.group_locked, 1f, (int)(TREBLEWIDTH), true, false);

		this.groupTitleOffset = 0.14f;
		
		this.groupLockedTitles = new Bitmap[8];

		// the first group is never locked, so it has no title
		final int[] groupLockedTitleIds = new int[] {
				-1,
				R.drawable.group_locked_title_25,
				R.drawable.group_locked_title_35,
				R.drawable.group_locked_title_80,
				R.drawable.group_locked_title_150,
				R.drawable.group_locked_title_200,
				R.drawable.group_locked_title_250,
				R.drawable.group_locked_title_320,
		};
		
		// Starts at 1 so the -1 placeholder is never passed to the loader.
		for (int i=1; i < this.groupLockedTitles.length; i++)
			this.groupLockedTitles[i] = BitmapTools.loadScaledBitmap(r, groupLockedTitleIds[i], 1.0f, (int) (TREBLEWIDTH*0.57f), true, false);
		
		this.shareButton = BitmapTools.loadScaledBitmap(r, R.drawable.button_share, scale, 75, true, false);
		this.nextButton = BitmapTools.loadScaledBitmap(r, R.drawable.button_next, scale, 75, true, false);
		this.closeButton = BitmapTools.loadScaledBitmap(r, R.drawable.button_close, scale, 75, true, false);
		
		this.starGlossy = BitmapTools.loadScaledBitmap(r, R.drawable.star_glossy, scale, 30, true, false);
		this.starGlossyGray = BitmapTools.loadScaledBitmap(r, R.drawable.star_glossy_gray, scale, 30, true, false);
		
		this.movesProgressFull = BitmapTools.loadScaledBitmap(r, R.drawable.moves_progress_full, scale, 230, true, false);
		this.movesProgressEmpty = BitmapTools.loadScaledBitmap(r, R.drawable.moves_progress_empty, scale, 230, true, false);
		// Must follow movesProgressFull because its size is the full bar's loaded height.
		this.movesProgressSeparator = BitmapTools.loadScaledBitmap(r, R.drawable.moves_progress_seperator, 1, this.movesProgressFull.getHeight(), false, false);
		
		// Adding 0.5 before the cast rounds to the nearest int: a bar 461 wide gives 437.95 + 0.5,
		// cast to 438.
		this.movesProgressFillWidth = (int)(this.movesProgressFull.getWidth()*0.95f + 0.5f);
	
		this.iconOverlay = BitmapTools.loadScaledBitmap(r, R.drawable.icon_overlay, scale, 152, true, false);
		
		// bm is a scratch bitmap reused for each icon in turn; only the composited copies are kept
		// in fields.
		Bitmap bm = BitmapTools.loadScaledBitmap(r, R.drawable.icon_play, scale, 152, true, true);
		// The icon is drawn onto a copy, so iconOverlay itself stays plain. The center passed to
		// drawBitmapCentered comes from the icon's own width and height, so it lines up with the
		// overlay only while both load at the same base size, here 152.
		this.playIconOverlay = CanvasUtils.copyBitmap(this.iconOverlay);
		CanvasUtils.drawBitmapCentered(new Canvas(this.playIconOverlay), bm, bm.getWidth()/2f, bm.getHeight()/2f, null);
		
		this.iconScale = 0.65f;
		
		// The small set uses a base size of 76, half of 152. Each icon below is composited onto
		// its own copy of smallIconOverlay in the same way.
		this.smallIconOverlay = BitmapTools.loadScaledBitmap(r, R.drawable.icon_overlay, scale, 76, true, false);
		
		bm = BitmapTools.loadScaledBitmap(r, R.drawable.icon_drum, scale, 76, true, true);
		this.drumIconOverlay = CanvasUtils.copyBitmap(this.smallIconOverlay);
		CanvasUtils.drawBitmapCentered(new Canvas(this.drumIconOverlay), bm, bm.getWidth()/2f, bm.getHeight()/2f, null);
		
		bm = BitmapTools.loadScaledBitmap(r, R.drawable.icon_achievement, scale, 76, true, true);
		this.achievementIconOverlay = CanvasUtils.copyBitmap(this.smallIconOverlay);
		CanvasUtils.drawBitmapCentered(new Canvas(this.achievementIconOverlay), bm, bm.getWidth()/2f, bm.getHeight()/2f, null);
		
		bm = BitmapTools.loadScaledBitmap(r, R.drawable.icon_settings, scale, 76, true, true);
		this.settingsIconOverlay = CanvasUtils.copyBitmap(this.smallIconOverlay);
		CanvasUtils.drawBitmapCentered(new Canvas(this.settingsIconOverlay), bm, bm.getWidth()/2f, bm.getHeight()/2f, null);
		
		bm = BitmapTools.loadScaledBitmap(r, R.drawable.icon_facebook, scale, 76, true, true);
		this.facebookIconOverlay = CanvasUtils.copyBitmap(this.smallIconOverlay);
		CanvasUtils.drawBitmapCentered(new Canvas(this.facebookIconOverlay), bm, bm.getWidth()/2f, bm.getHeight()/2f, null);
		
		bm = BitmapTools.loadScaledBitmap(r, R.drawable.icon_googleplay, scale, 76, true, true);
		this.googlePlayIconOverlay = CanvasUtils.copyBitmap(this.smallIconOverlay);
		CanvasUtils.drawBitmapCentered(new Canvas(this.googlePlayIconOverlay), bm, bm.getWidth()/2f, bm.getHeight()/2f, null);
		
		this.iconRingGlow = BitmapTools.loadScaledBitmap(r, R.drawable.icon_ring_blurred2, scale, 76, true, false);
		
		// Truncated, so scale 2 gives 50 and scale 1.33 gives (int)33.25 = 33.
		this.checkboxSize = (int) (25*scale);
		// 1.65 checkboxes, so 50 gives (int)82.5 = 82.
		this.checkboxOn = BitmapTools.loadScaledBitmap(r, R.drawable.checkbox_on, 1.0f, (int)(checkboxSize*1.65f), false, false);
		this.checkboxOff = BitmapTools.loadScaledBitmap(r, R.drawable.checkbox_off, 1.0f, (int)(checkboxSize*1.65f), false, false);
		this.googleIconIn = BitmapTools.loadScaledBitmap(r, R.drawable.setting_google_icon_in, 1.0f, (int)(checkboxSize*1.6f), false, true);
		this.googleIconOut = BitmapTools.loadScaledBitmap(r, R.drawable.setting_google_icon_out, 1.0f, (int)(checkboxSize*1.6f), false, false);
		
		this.colorHolder = BitmapTools.loadScaledBitmap(r, R.drawable.settings_color_holder, 1.0f, (int)(checkboxSize*0.7f), false, false);
		this.colorHolderArea = BitmapTools.loadScaledBitmap(r, R.drawable.settings_color_holder_area, 1.0f, (int)(checkboxSize*0.7f), false, false);
		this.colorHolderRepeat = BitmapTools.loadScaledBitmap(r, R.drawable.settings_color_holder_repeat, 1.0f, (int)(checkboxSize*0.7f), false, false);
		// Twice the color-holder size, so 50 gives (int)(50 * 0.7 * 2) = 70.
		this.colorSelected = BitmapTools.loadScaledBitmap(r, R.drawable.settings_color_selected, 1.0f, (int)(checkboxSize*0.7f*2f), false, false);
		
		// Loaded with factor 1 at the full screen width.
		this.rateUsBear = BitmapTools.loadScaledBitmap(r, R.drawable.rateus_bear, 1f, ScreenTools.screenWidth, true, true);
		
		// The three buttons share a size of 27% of the screen width, so 1080 gives (int)291.6 =
		// 291.
		int s = (int)(ScreenTools.screenWidth*0.27f);
		this.rateUsRateButton = BitmapTools.loadScaledBitmap(r, R.drawable.rateus_button_rate, 1f, s, true, false);
		this.rateUsCancelButton = BitmapTools.loadScaledBitmap(r, R.drawable.rateus_button_cancel, 1f, s, true, false);
		this.rateUsNoThanksButton = BitmapTools.loadScaledBitmap(r, R.drawable.rateus_button_nothanks, 1f, s, true, false);
		
		this.mainBackground = BitmapTools.loadBackgroundBitmap(r, R.drawable.main_bg);
		this.playBackground = BitmapTools.loadBackgroundBitmap(r, R.drawable.play_bg);
		this.background20 = BitmapTools.loadBackgroundBitmap(r, R.drawable.bg_20);
		// Loaded at the full screen height and kept only inside the shader, which repeats it in
		// both directions.
		Bitmap bg = BitmapTools.loadScaledBitmap(r, R.drawable.bg_black_pattern_loading, 1f, ScreenTools.screenHeight, false, true);
		this.loadingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.loadingPaint.setShader(new BitmapShader(bg, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

	    // Uses a base size of 150 with scale; the shader mirrors the texture wherever it is drawn
	    // past its edges.
	    Bitmap g = BitmapTools.loadScaledBitmap(r, R.drawable.gold_texture, scale, 150, true, true);
	    this.goldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    this.goldPaint.setShader(new BitmapShader(g, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR));
	    
	    this.whiteFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    this.whiteFillPaint.setStyle(Paint.Style.FILL);
	    this.whiteFillPaint.setColor(0xFFFFFFFF);

	    this.blackFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    this.blackFillPaint.setStyle(Paint.Style.FILL);
	    this.blackFillPaint.setColor(0xFF000000);

	    this.dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    this.dimPaint.setColor(0x88000000);
	    
	    // Makes the hardware volume keys control the music stream, the same stream the SoundPool
	    // below plays on.
	    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				
		// Rows are groups and columns are tunes. Row order and lengths must match tuneVolumes,
		// tuneBeats and LevelData.tunesPerGroup, as checked below.
		final String[][] tuneFiles = new String[][] {
				// beats
				{
					"tunes1/1_beat_102_2_fx.ogg",
					"tunes1/2_beat_108_break.ogg",
					"tunes1/3_beat_duppyrnb01_102bpm.ogg",
					"tunes1/4_beat_stezzer_102_4_fixed.ogg",
					"tunes1/5_beat_120_808_buzzbeat_fixed.ogg",
					"tunes1/6_beat_hip_hop_beat_loop3_fixed.ogg",
					"tunes1/7_beat_stezzer_102_break_fixed.ogg",
					"tunes1/8_beat_b_beat018_120bpm.ogg",
					"tunes1/9_beat_contact_boom_102_fixed.ogg",
					"tunes1/10_beat_102bpm_break_beat.ogg",
					"tunes1/11_beat_102bpm_clean_boom_beat.ogg",
					"tunes1/12_beat_stezzer_102_break_3.ogg"
				},
				// funk
				{
					"tunes2/1_funk_funky_beat_100bpm.ogg",
					"tunes2/2_funk_hiphopbeathard_100bpm.ogg",
					"tunes2/3_funk_zin_hip_hop_beat_1_100.ogg",
					"tunes2/4_funk_duppyhipfunk05_120bpm_fixed.ogg",
					"tunes2/5_funk_duppyhipfunk03_120bpm_fixed.ogg",
					"tunes2/6_funk_duppyhipfunk04_120bpm.ogg",
					"tunes2/7_funk_funky_beatz_105bpm.ogg",
					"tunes2/8_funk_trickyhop_abcd_fixed.ogg",
					"tunes2/9_funk_ramjacthemedrum4_100bpm.ogg",
					"tunes2/10_funk_ramjacgaragyting_120bpm.ogg",
				},
				// techno
				{
					"tunes3/1_techno_house_drumloop_3_125bpm_fixed.ogg",
					"tunes3/2_techno_duppygarage01b_126bpm_fixed.ogg",
					"tunes3/3_techno_waveplay__120_bpm_trance_beat_fixed.ogg",
					"tunes3/4_techno_waveplay__dubstep_loop_130_bpm.ogg",
					"tunes3/5_techno_bliss__beat1_128bpm_fixed.ogg",
					"tunes3/6_techno_duppyhouse05_130bpm.ogg",
					"tunes3/7_techno_120brkbeatsub.ogg",
					"tunes3/8_techno_130_break_loop_1.ogg",
					"tunes3/9_techno_tech_house_beat_01_127bpm_fixed.ogg",
					"tunes3/10_techno_bb_housebeat_125bpm.ogg",
					"tunes3/11_techno_duppyhardtrance01_125bpm_fixed.ogg",
				},
				// old school
				{
					"tunes4/1_oldschool_old_school_drums_fixed.ogg",
					"tunes4/2_oldschool_syntombeat_113bpm.ogg",
					"tunes4/3_oldschool_hip_hop_drum_beat_90bpm_fixed.ogg",
					"tunes4/4_oldschool_tight_beat_95bpm.ogg",
					"tunes4/5_oldschool_loop_80_bpm_8_bars.ogg",
					"tunes4/6_oldschool_fat_beat_2_fixed.ogg",
					"tunes4/7_oldschool_funk_loop_85_bpm_fixed.ogg",
					"tunes4/8_oldschool_oldskoolish_90bpm.ogg",
					"tunes4/9_oldschool_hip_hop_beat_loop10_fixed.ogg",
				},
				// electronic
				{
					"tunes5/1_electronic_dubbrk5_140bpm.ogg",
					"tunes5/2_electronic_120bpm_4bar_glitchyloop_fixed.ogg",
					"tunes5/3_electronic_duppyelectro02_120bpm.ogg",
					"tunes5/4_electronic_beat_1_104_bpm.ogg",
					"tunes5/5_electronic_115bpm_manchester_detroit_breaks_fixed.ogg",
					"tunes5/6_electronic_apparat_104bpm_fixed.ogg",
					"tunes5/7_electronic_compelectro_125bpm_fixed.ogg",
					"tunes5/8_electronic_140_bpm_short_minimal_dubstep_segment.ogg",
					"tunes5/9_electronic_duppyhouse01_125bpm.ogg",
					"tunes5/10_electronic_glitchbeat3_140bpm.ogg",
					"tunes5/11_electronic_flowstep_140bpm.ogg",
				},
				// chill
				{
					"tunes6/1_chill_beat8_90bpm.ogg",
					"tunes6/2_chill_tight_snare_beat_85bpm_fixed.ogg",
					"tunes6/3_chill_truthbeat1_93bpm_fixed.ogg",
					"tunes6/4_chill_littlerobotsoundfactory__02.ogg",
					"tunes6/5_chill_bliphop_90_fixed.ogg",
					"tunes6/6_chill_hip_hop_beat_loop13.ogg",
					"tunes6/7_chill_motif_drums_loop_97bpm_fixed.ogg",
					"tunes6/8_chill_85_bpm_reggae_dubstep_beat_crossover.ogg",
					"tunes6/9_chill_90bpm_heavy_beatz_001_recycled_001_fixed.ogg",
					"tunes6/10_chill_100_loop.ogg",
					"tunes6/11_chill_714break_019b_090bpm_fixed.ogg",
				},
				// hip hop
				{
					"tunes7/1_hip_hop_hip_hop_beat_loop1.ogg",
					"tunes7/2_hip_hop_hip_hop_beat_loop12.ogg",
					"tunes7/3_hip_hop_96bpm_hip_hop_beat_fixed.ogg",
					"tunes7/4_hip_hop_hip_hop_beat_loop11.ogg",
					"tunes7/5_hip_hop_hip_hop_beat_loop5.ogg",
					"tunes7/6_hip_hop_hip_hop_beat_loop3_fixed.ogg",
					"tunes7/7_hip_hop_90_bpm_hip_hop_beat_fixed.ogg",
					"tunes7/8_hip_hop_hip_hop_beat_loop4.ogg",
					"tunes7/9_hip_hop_groove105.ogg",
					"tunes7/10_hip_hop_hip_hop_beat_loop8_fixed.ogg",
					"tunes7/11_hip_hop_ramjacdr55loop_120bpm.ogg",
				},
				// fast
				{
					"tunes8/1_fast_duppybigbeat01_150bpm.ogg",
					"tunes8/2_fast_beat126_4.ogg",
					"tunes8/3_fast_duppyd_b01_160bpm_fixed.ogg",
					"tunes8/4_fast_house_loop_127bpm_fixed.ogg",
					"tunes8/5_fast_tortoise_vs_hare_160bpm.ogg",
					"tunes8/6_fast_drumnbass_drumloop_1_160_bpm.ogg",
					"tunes8/7_fast_drumstep_loop_180bpm.ogg",
					"tunes8/8_fast_duppyreggaetonsoca01_114.ogg",
					"tunes8/9_fast_groove135.ogg",
					"tunes8/10_fast_beat120_1a.ogg",
					"tunes8/11_fast_dl_ba017_175bpm.ogg",
				},
		};
		
		// One volume per file, in the same order as tuneFiles; row lengths are 12, 10, 11, 9, 11,
		// 11, 11 and 11.
		this.tuneVolumes = new float[][] {
				new float[] {
					0.41f,
					0.53f,
					0.5f,
					0.41f,
					0.5f,
					0.75f,
					0.45f,
					0.53f,
					0.53f,
					0.4f,
					0.6f,
					0.53f
				},
				new float[] {
					0.65f,
					0.58f,
					0.65f,
					0.75f,
					0.47f,
					0.7f,
					0.55f,
					0.4f,
					0.56f,
					0.75f,
				},
				new float[] {
					0.5f,
					0.45f,
					0.43f,
					0.4f,
					0.5f,
					0.45f,
					0.57f,
					0.55f,
					0.5f,
					0.55f,
					0.47f,
				},
				new float[] {
					0.47f,
					0.43f,
					0.62f,
					0.38f,
					0.4f,
					1.0f,
					0.68f,
					0.75f,
					0.41f,
				},
				new float[] {
					0.31f,
					0.55f,
					0.55f,
					0.6f,
					0.45f,
					0.47f,
					0.47f,
					0.45f,
					0.45f,
					0.35f,
					0.42f,
				},
				new float[] {
					0.55f,
					0.65f,
					0.8f,
					0.68f,
					1.0f,
					0.53f,
					0.45f,
					0.68f,
					0.65f,
					0.85f,
					0.65f,
				},
				new float[] {
					0.85f,
					0.45f,
					0.5f,
					0.5f,
					0.65f,
					0.72f,
					1.0f,
					0.58f,
					0.65f,
					0.61f,
					0.75f,
				},
				new float[] {
					0.65f,
					0.53f,
					0.55f,
					0.65f,
					0.58f,
					0.55f,
					0.85f,
					0.6f,
					0.53f,
					0.35f,
					0.4f,
				},
		};
		
		// Same row lengths as tuneFiles; for example the first row has twelve entries for the
		// twelve files in the first group.
		this.tuneBeats = new int[][] {
			new int[] { 4, 8, 2, 4, 4, 2, 1, 2, 4, 2, 4, 4 },
			new int[] { 8, 4, 2, 2, 4, 2, 4, 1, 2, 2 },
			new int[] { 2, 2, 2, 4, 2, 2, 2, 4, 4, 4, 2 },
			new int[] { 2, 8, 2, 2, 4, 2, 4, 4, 2 },
			new int[] { 4, 4, 4, 4, 8, 2, 8, 1, 4, 4, 2 },
			new int[] { 2, 2, 4, 2, 2, 2, 4, 4, 1, 4, 1 },
			new int[] { 2, 2, 2, 2, 2, 2, 2, 2, 4, 2, 4 },
			new int[] { 4, 2, 1, 4, 4, 4, 2, 2, 2, 2, 4 },
		};
		
		// Fixed at eight groups. Each row is sized from tuneFiles, and each row length is compared
		// with LevelData.tunesPerGroup as it is allocated.
		this.tunes = new LoopingSound[8][];
		for (int i=0; i < tunes.length; i++) {
			this.tunes[i] = new LoopingSound[tuneFiles[i].length];
			if (tuneFiles[i].length != LevelData.tunesPerGroup[i]) throw new IllegalStateException("Incorrect num tunes per group");
		}
		
		// Confirms all four tables have exactly eight groups.
		if (tunes.length != 8 || tuneFiles.length != 8 || tuneVolumes.length != 8 || tuneBeats.length != 8) {
			throw new IllegalStateException("Inconsistent data!");
		}
		
		// Confirms that, for each group, the file, volume and beat rows have the same length, so
		// the load loop below can index them together.
		for (int i=0; i < 8; i++) {
			if (tuneFiles[i].length != tunes[i].length || tuneVolumes[i].length != tunes[i].length || tuneBeats[i].length != tunes[i].length) {
				throw new IllegalStateException("Inconsistent data!");
			}
		}

		try {

			// Allows up to 20 simultaneous streams on the music stream, with 0 as the quality
			// argument. Only the three short effects use this pool; the tunes are LoopingSound
			// objects built from the asset manager.
			final SoundPool soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
			this.clickSound = new SoundEffect(assets, "click_tiny.ogg", soundPool, 0.4f);
			this.errorSound = new SoundEffect(assets, "error.ogg", soundPool, 0.4f);
			this.coinsSound = new SoundEffect(assets, "coins_edited.ogg", soundPool, 0.3f);

			// Loads every tune with its volume from the matching cell; true is passed for each
			// one.
			for (int i=0; i < tunes.length; i++)
				for (int j=0; j < tunes[i].length; j++)
					tunes[i][j] = new LoopingSound(assets, tuneFiles[i][j], tuneVolumes[i][j], true);

		} catch (IOException e) {
			// A missing or unreadable sound asset makes construction fail, so instance stays null
			// and getInstance keeps throwing.
			throw new RuntimeException(e);
		}
		
	    // The paints must exist before configurePaints runs, because it sets alpha and blur on
	    // each of them.
	    this.glowPaintXS = new Paint(Paint.ANTI_ALIAS_FLAG);
	    this.glowPaintS = new Paint(Paint.ANTI_ALIAS_FLAG);
	    this.glowPaintSM = new Paint(Paint.ANTI_ALIAS_FLAG);
	    this.glowPaintM = new Paint(Paint.ANTI_ALIAS_FLAG);
	    this.glowPaintML = new Paint(Paint.ANTI_ALIAS_FLAG);
	    this.glowPaintL = new Paint(Paint.ANTI_ALIAS_FLAG);
	    this.glowPaintXL = new Paint(Paint.ANTI_ALIAS_FLAG);
	    
	    this.outerGlowPaint0 = new Paint(Paint.ANTI_ALIAS_FLAG);
	    this.outerGlowPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
	    this.outerGlowPaintMid1 = new Paint(Paint.ANTI_ALIAS_FLAG);
	    this.outerGlowPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
	    this.outerGlowPaintMid2 = new Paint(Paint.ANTI_ALIAS_FLAG);
	    this.outerGlowPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
	    this.outerGlowPaint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
	    
	    configurePaints();
		
	    // Each value is rounded to the nearest int: with scale 2, strokeSize1 is (int)(3 * 2 +
	    // 0.5) = 6.
	    this.strokeSize0 = (int)(strokeSizes[0] * scale + 0.5);
	    this.strokeSize1 = (int)(strokeSizes[1] * scale + 0.5);
	    this.strokeSize2 = (int)(strokeSizes[2] * scale + 0.5);
	    this.strokeSize3 = (int)(strokeSizes[3] * scale + 0.5);
	    this.strokeSize4 = (int)(strokeSizes[4] * scale + 0.5);
	    
	    // Averages neighbouring entries before scaling: with scale 2, strokeSizeMid1 is (int)((3 +
	    // 10) / 2.0 * 2 + 0.5) = 13.
	    this.strokeSizeMid1 = (int)((strokeSizes[1] + strokeSizes[2])/2.0 * scale + 0.5);
	    this.strokeSizeMid2 = (int)((strokeSizes[2] + strokeSizes[3])/2.0 * scale + 0.5);
	    
	    this.borderWidth0 = (int)(borderWidths[0] * scale + 0.5);
	    this.borderWidth1 = (int)(borderWidths[1] * scale + 0.5);
	    this.borderWidth2 = (int)(borderWidths[2] * scale + 0.5);
	    this.borderWidth3 = (int)(borderWidths[3] * scale + 0.5);
	    this.borderWidth4 = (int)(borderWidths[4] * scale + 0.5);
	    
	    // With scale 2, borderWidthMid1 is (int)(4.5 * 2 + 0.5) = 9 and borderWidthMid2 is (int)(8
	    // * 2 + 0.5) = 16.
	    this.borderWidthMid1 = (int)((borderWidths[1] + borderWidths[2])/2.0 * scale + 0.5);
	    this.borderWidthMid2 = (int)((borderWidths[2] + borderWidths[3])/2.0 * scale + 0.5);

	    // probe whether two full-screen bitmaps still fit in memory, then release them again
	    Bitmap probe0 = null;
	    Bitmap probe1 = null;
	    try {
		    // Each probe takes width * height * 4 bytes, e.g. 1080 * 1920 * 4 = 8,294,400 bytes.
		    probe0 = Bitmap.createBitmap(ScreenTools.screenWidth, ScreenTools.screenHeight, Bitmap.Config.ARGB_8888);
		    probe1 = Bitmap.createBitmap(ScreenTools.screenWidth, ScreenTools.screenHeight, Bitmap.Config.ARGB_8888);
	    } catch (Error e) {
	    	// out of memory: just free what was allocated
	    } finally {
		    // Runs whether or not the allocations succeeded, so any probe that was created is
		    // recycled.
		    if (probe0 != null) probe0.recycle();
		    if (probe1 != null) probe1.recycle();
	    }
		// Requests collection again after the probes and the recycled scratch bitmaps are
		// released.
		System.gc();
	}

	/**
	 * Reads this.scale, so it must run after scale is set and after all fourteen paints are
	 * constructed.
	 */
	private void configurePaints() {
		final float scale = this.scale;

	    // Alpha is the table value times 255, rounded: 0.12 * 255 = 30.6, plus 0.5, cast to 31.
	    this.glowPaintXS.setARGB((int)((glowAlphas[0])*255f + 0.5), 0x00, 0x00, 0x00);
	    
	    this.glowPaintS.setARGB((int)((glowAlphas[1])*255f + 0.5), 0x00, 0x00, 0x00);
	    this.glowPaintM.setARGB((int)((glowAlphas[2])*255f + 0.5), 0x00, 0x00, 0x00);
	    this.glowPaintL.setARGB((int)((glowAlphas[3])*255f + 0.5), 0x00, 0x00, 0x00);
	    this.glowPaintXL.setARGB((int)((glowAlphas[4])*255f + 0.5), 0x00, 0x00, 0x00);
	    // Averages the alphas of glowPaintS and glowPaintM: (0.16 + 0.19) / 2 * 255 = 44.625,
	    // which rounds to 45.
	    this.glowPaintSM.setARGB((int)(((glowAlphas[1] + glowAlphas[2])/2.0)*255 + 0.5), 0x00, 0x00, 0x00);
	    this.glowPaintML.setARGB((int)(((glowAlphas[2] + glowAlphas[3])/2.0)*255 + 0.5), 0x00, 0x00, 0x00);
	    
	    // 0.24 * 255 = 61.2 rounds to 61; the outer tables are nearly flat, so these paints differ
	    // mainly in blur.
	    this.outerGlowPaint0.setARGB((int)((outerGlowAlphas[0])*255f + 0.5), 0x00, 0x00, 0x00);
	    this.outerGlowPaint1.setARGB((int)((outerGlowAlphas[1])*255f + 0.5), 0x00, 0x00, 0x00);
	    this.outerGlowPaint2.setARGB((int)((outerGlowAlphas[2])*255f + 0.5), 0x00, 0x00, 0x00);
	    this.outerGlowPaint3.setARGB((int)((outerGlowAlphas[3])*255f + 0.5), 0x00, 0x00, 0x00);
	    this.outerGlowPaint4.setARGB((int)((outerGlowAlphas[4])*255f + 0.5), 0x00, 0x00, 0x00);
	    this.outerGlowPaintMid1.setARGB((int)(((outerGlowAlphas[1] + outerGlowAlphas[2])/2f)*255f + 0.5), 0x00, 0x00, 0x00);
	    this.outerGlowPaintMid2.setARGB((int)(((outerGlowAlphas[2] + outerGlowAlphas[3])/2f)*255f + 0.5), 0x00, 0x00, 0x00);
	    
	    // Each radius scales with the screen: with scale 2, glowPaintM blurs by 20 and glowPaintXL
	    // by 38.
	    this.glowPaintXS.setMaskFilter(new BlurMaskFilter(blurRadii[0] * scale, BlurMaskFilter.Blur.NORMAL));
	    this.glowPaintS.setMaskFilter(new BlurMaskFilter(blurRadii[1] * scale, BlurMaskFilter.Blur.NORMAL));
	    this.glowPaintM.setMaskFilter(new BlurMaskFilter(blurRadii[2] * scale, BlurMaskFilter.Blur.NORMAL));
	    this.glowPaintL.setMaskFilter(new BlurMaskFilter(blurRadii[3] * scale, BlurMaskFilter.Blur.NORMAL));
	    this.glowPaintXL.setMaskFilter(new BlurMaskFilter(blurRadii[4] * scale, BlurMaskFilter.Blur.NORMAL));
	    // Averages the neighbouring radii before scaling: (3 + 10) / 2 * scale gives 6.5 at scale
	    // 1.
	    this.glowPaintSM.setMaskFilter(new BlurMaskFilter((blurRadii[1] + blurRadii[2])/2f * scale, BlurMaskFilter.Blur.NORMAL));
	    this.glowPaintML.setMaskFilter(new BlurMaskFilter((blurRadii[2] + blurRadii[3])/2f * scale, BlurMaskFilter.Blur.NORMAL));
	    
	    this.outerGlowPaint0.setMaskFilter(new BlurMaskFilter(outerBlurRadii[0] * scale, BlurMaskFilter.Blur.NORMAL));
	    this.outerGlowPaint1.setMaskFilter(new BlurMaskFilter(outerBlurRadii[1] * scale, BlurMaskFilter.Blur.NORMAL));
	    this.outerGlowPaint2.setMaskFilter(new BlurMaskFilter(outerBlurRadii[2] * scale, BlurMaskFilter.Blur.NORMAL));
	    this.outerGlowPaint3.setMaskFilter(new BlurMaskFilter(outerBlurRadii[3] * scale, BlurMaskFilter.Blur.NORMAL));
	    this.outerGlowPaint4.setMaskFilter(new BlurMaskFilter(outerBlurRadii[4] * scale, BlurMaskFilter.Blur.NORMAL));
	    // With scale 2, outerGlowPaintMid1 blurs by (3 + 3) / 2 * 2 = 6 and outerGlowPaintMid2 by
	    // (3 + 5) / 2 * 2 = 8.
	    this.outerGlowPaintMid1.setMaskFilter(new BlurMaskFilter((outerBlurRadii[1] + outerBlurRadii[2])/2f * scale, BlurMaskFilter.Blur.NORMAL));
	    this.outerGlowPaintMid2.setMaskFilter(new BlurMaskFilter((outerBlurRadii[2] + outerBlurRadii[3])/2f * scale, BlurMaskFilter.Blur.NORMAL));
	}
	
	/**
	 * Builds the instance only when none exists. Later calls are ignored even if they pass a
	 * different activity, and a constructor failure propagates and leaves instance null.
	 */
	public static void init(final AbGActivity activity) {
		if (instance == null) {
			instance = new GameResources(activity);
		}
	}

	/**
	 * Fails fast when init has not run or its construction threw, instead of returning null.
	 */
	public static GameResources getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Singleton instance of resources wasn't initiated.");
		}
		return instance;
	}
	
	/**
	 * Used by the constructor to load the fonts and the sound files.
	 */
	private final AssetManager assets;

}
