/*
 * Draws and drives the main menu: a play button with three smaller buttons fanned out below it, a
 * progress ring around the achievements button, a ring around the toggle button while signed in,
 * and a corner icon that starts the remove-ads purchase. update() turns queued touch events into
 * button state and sets needsRedraw. draw() advances the scheduler, runs the fly-in and effect
 * animations, and repaints only when needsRedraw is set. show() resets the buttons, queues the
 * intro, binds click actions and recounts achievements before the screen is drawn. Purchase
 * callbacks, sign-in callbacks and onRefresh() only set needsRedraw, so the next draw() picks up
 * the change.
 */
package com.torderen.beatit.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.OvershootInterpolator;

import com.torderen.GRendererView.EventsHandler.TouchEvent;
import com.torderen.GRendererView.EventsHandler.TouchType;
import com.torderen.GameContext;
import com.torderen.GameContext.GameRunnable;
import com.torderen.beatit.GActivity;
import com.torderen.beatit.GameProgress;
import com.torderen.beatit.GameResources;
import com.torderen.beatit.ScreenFactory.ScreenName;
import com.torderen.beatit.ScreenFactory.ScreenRefreshListener;
import com.torderen.beatit.state.Achievement2;
import com.torderen.screen.AbGameScreen;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.CanvasUtils;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.Scheduler;
import com.torderen.tool.drawable.AnimationManager;
import com.torderen.tool.drawable.BitmapButton;
import com.torderen.tool.drawable.TextSinkAnimation;
import com.torderen.tool.geometry.Point;

import java.util.ArrayList;

/**
 * Registers as a refresh listener so outside changes can ask for a repaint through onRefresh().
 */
public class MainMenuScreen extends AbGameScreen implements ScreenRefreshListener {
	// PRIVATE CONSTANTS
	private final GameContext activity;
	private final GameProgress gameProgress;
	private final GameResources resources;
	// UI MANAGEMENT
	private volatile boolean needsRedraw;
	private final float scale;
	private final AnimationManager flyInAnimations;
	private final AnimationManager effectAnimations;
	private final Scheduler delayedTasks;
	/**
	 * Half the scaled width of the large icon overlay. It is the play button's hit radius, and the
	 * play button's fly-in starts twice this distance above its resting place.
	 */
	private final float playButtonRadius;
	private final float smallButtonRadius;
	private final BitmapButton levelsButton;
	private final BitmapButton achievementsButton;
	private final BitmapButton settingsButton;
	private final BitmapButton toggleButton;
	private final BitmapButton[] buttons;
	private final Paint largeTextPaint;
	private float largeTextOffset;
	private final Paint mediumTextPaint;
	private float mediumTextOffset;
	private final Paint smallTextPaint;
	private float smallTextOffset;
	/**
	 * Set in show(). The achievements ring sweeps unlocked/total of a full circle.
	 */
	private int achievementCount, unlockedAchievementCount;
	private final Paint progressRingBgPaint, progressRingPaint;
	/**
	 * This is 0.7 of the glow bitmap's half width, so the arc and circle sit inside the glow image
	 * drawn with them.
	 */
	private final float progressRingRadius;
	private final TextSinkAnimation badge;
	private final Point logoPosition;
	/**
	 * Centre of the remove-ads icon near the bottom-left corner. update() tests touches against a
	 * square extending one icon height on each side of this point.
	 */
	private final Point secretPosition;
	/**
	 * Created from the target bitmap on the first draw() and reused after that, so later frames
	 * draw into that first bitmap.
	 */
	private Canvas canvas;
	
	/**
	 * Positions are scaled through ScreenTools and sizes come from GameResources, so both must be
	 * ready before this runs.
	 */
	public MainMenuScreen(GameContext activity) {
		((GActivity)activity).initAfterSurfaceReady();

		this.activity = activity;
		gameProgress = activity.getGamePrefs();
		resources = GameResources.getInstance();
		
		needsRedraw = false;
		scale = resources.scale;
		flyInAnimations = new AnimationManager();
		effectAnimations = new AnimationManager();
		delayedTasks = new Scheduler();
		
		playButtonRadius = resources.iconOverlay.getWidth() / 2 * resources.iconScale;
		smallButtonRadius = resources.smallIconOverlay.getWidth() / 2 * resources.iconScale;
		Point buttonBasePosition = ScreenTools.scalePosition(new Point(240,330));
		levelsButton = new BitmapButton(
				buttonBasePosition,
				resources.playIconOverlay,
				resources.iconOverlay,
				true, playButtonRadius,
				1.20f);
		// The three small buttons sit on a circle of radius smallButtonGap, centred 0.3 play radii
		// below the play button. Taking sin of an angle for x and cos for y measures the angle
		// from straight down. Angle 0 therefore puts settings directly below, and the two opposite
		// half angles put achievements to the left and the toggle to the right.
		float smallButtonGap = 4.6f * smallButtonRadius;
		float smallButtonOffset = 0.3f * playButtonRadius;
		achievementsButton = new BitmapButton(
				new Point(buttonBasePosition.x + Math.sin(-1.7718583270319646/2)*smallButtonGap, buttonBasePosition.y + smallButtonOffset + Math.cos(-1.7718583270319646/2)*smallButtonGap),
				resources.achievementIconOverlay,
				resources.smallIconOverlay,
				true, smallButtonRadius,
				1.5f);
		settingsButton = new BitmapButton(
				new Point(buttonBasePosition.x + Math.sin(0)*smallButtonGap, buttonBasePosition.y + smallButtonOffset + Math.cos(0)*smallButtonGap),
				resources.settingsIconOverlay,
				resources.smallIconOverlay,
				true, smallButtonRadius,
				1.5f);
		toggleButton = new BitmapButton(
				new Point(buttonBasePosition.x + Math.sin(1.7718583270319646/2)*smallButtonGap, buttonBasePosition.y + smallButtonOffset + Math.cos(1.7718583270319646/2)*smallButtonGap),
				resources.googlePlayIconOverlay,
				resources.smallIconOverlay,
				true, smallButtonRadius,
				1.5f);
		// Order matters: index 0 is the play button, which flies in at once, and indexes 1 to 3
		// are staggered by startIntroAnimation().
		buttons = new BitmapButton[]{levelsButton, achievementsButton, settingsButton, toggleButton};
		
		largeTextPaint = BitmapTools.createPaintScaled(18f, scale, Paint.Align.CENTER, 0x8AFFFFFF, resources.fontDefault);
		largeTextOffset = BitmapTools.getBaselineOffset(largeTextPaint);
		mediumTextPaint = BitmapTools.createPaintScaled(12f, scale, Paint.Align.CENTER, 0x8AFFFFFF, resources.fontDefault);
		mediumTextOffset = BitmapTools.getBaselineOffset(mediumTextPaint);
		smallTextPaint = BitmapTools.createPaintScaled(10f, scale, Paint.Align.CENTER, 0x8AFFFFFF, resources.fontDefault);
		smallTextOffset = BitmapTools.getBaselineOffset(smallTextPaint);
		
		Paint badgePaint = BitmapTools.createPaintScaled(14f, scale, Paint.Align.CENTER, 0xFFFFFFFF, resources.fontDefault);
		badge = new TextSinkAnimation(effectAnimations, badgePaint,
				new Point(ScreenTools.screenWidth / 2, ScreenTools.screenHeight * .10f),
				30 * scale);
		logoPosition = ScreenTools.scalePosition(new Point(240, 360));
		
		progressRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressRingPaint.setStyle(Paint.Style.STROKE);
		progressRingPaint.setStrokeCap(Paint.Cap.ROUND);
		progressRingPaint.setStrokeJoin(Paint.Join.ROUND);
		// Stroke width and ring radius are both fractions of the glow bitmap's half width, so the
		// ring scales with that image.
		progressRingPaint.setStrokeWidth(resources.iconRingGlow.getWidth() / 2 * 0.10699999f);
		progressRingPaint.setColor(0xB33DB7B7);
		// Copies every stroke setting and differs only in colour; it draws the full circle behind
		// the toggle button.
		progressRingBgPaint = new Paint(progressRingPaint);
		progressRingBgPaint.setColor(0xB365B73D);
		progressRingRadius = .7002f * resources.iconRingGlow.getWidth() / 2;
		
		secretPosition = new Point(resources.removeAdsIcon.getWidth() * .8f, ScreenTools.screenHeight - resources.removeAdsIcon.getHeight() * .7f);
	}
	
	/**
	 * Takes the pending touch events and flushes the handler so each event is handled once. Every
	 * event goes to all four buttons, and any button that reports a change forces a repaint.
	 */
	@Override public void update(double realDt) {
		// Update input
		ArrayList<TouchEvent> newEvents = activity.getEventsHandler().getEvents();
		activity.getEventsHandler().flush();
		if(newEvents.size() > 0) {
			for(TouchEvent e : newEvents) {
				for(int i = 0; i < buttons.length; ++i)
					if(buttons[i].onTouch(e))
						needsRedraw = true;
				// The hit box is a square with half side one icon height around secretPosition. It
				// is live only under the same condition draw() uses to show the icon: at least
				// three stars and ads not yet removed.
				int iconHeight = resources.removeAdsIcon.getHeight();
				// a press on the hidden corner icon starts the remove-ads purchase
				if( e.type == TouchType.DOWN &&
					Math.abs(e.x - secretPosition.x) < iconHeight && Math.abs(e.y - secretPosition.y) < iconHeight &&
					gameProgress.getNumStars() >= 3 && !gameProgress.getAdsRemoved() ) {
					gameProgress.playClickSound();
					// The completion callback only marks the screen dirty, so the next draw()
					// re-reads the ads state before drawing the icon.
					gameProgress.purchaseRemoveAds(new GameRunnable(){
						@Override
						public void run() {
							needsRedraw = true;
						}
					});
				}
			}
		}
	}
	
	/**
	 * Returns true only when it repainted. Any running animation keeps needsRedraw set, so frames
	 * are drawn every call during the intro and skipped when idle.
	 */
	@Override public synchronized boolean draw(double realDt, Bitmap target) {
		boolean didDraw = false;
		if(canvas == null) canvas = new Canvas(target);
		
		// Scheduled tasks run before the animation check, so a fly-in added by a task in this call
		// is drawn in the same frame.
		delayedTasks.advance(realDt);
		
		if(flyInAnimations.size() > 0 || effectAnimations.size() > 0)
			needsRedraw = true;
		
		if(needsRedraw) {
			// Each repaint starts with the background centred at logoPosition, drawn over the
			// previous frame.
			CanvasUtils.drawBitmapCentered(canvas, resources.mainBackground, logoPosition.x, logoPosition.y, null);
			
			flyInAnimations.update(realDt, canvas);
			// Buttons flagged hovered are skipped because their fly-in animation draws them at an
			// offset; the flag clears when that animation finishes.
			for(int i = 0; i < buttons.length; ++i)
				if(!buttons[i].hovered) buttons[i].draw(canvas);
			if(gameProgress.getNumStars() >= 3 && !gameProgress.getAdsRemoved())
				CanvasUtils.drawBitmapCentered(canvas, resources.removeAdsIcon, secretPosition.x, secretPosition.y, null);
			
			// Effect animations are drawn last, over the buttons and the corner icon.
			effectAnimations.update(realDt, canvas);
			
			needsRedraw = false;
			didDraw = true;
		}
		return didDraw;
	}
	
	/**
	 * Time of the last show(); onBackPressed() uses it to swallow back presses in the first
	 * second.
	 */
	private long startTime = 0;
	@Override public void show() {
		needsRedraw = true;
		startTime = System.currentTimeMillis();
		// Clearing all animations and tasks lets show() run again on a revisit without leftovers
		// from an earlier intro.
		flyInAnimations.clear();
		effectAnimations.clear();
		delayedTasks.clear();
		
		for(int i = 0; i < buttons.length; ++i) {
			buttons[i].setPressed(false);
			buttons[i].setPreDrawer(null);
			buttons[i].setPostDrawer(null);
		}
		
		// The intro marks buttons 1 to 3 hovered at once, so they stay off screen until their
		// delayed fly-in starts.
		startIntroAnimation();
		bindButtonActions();
		
		// Counts are recomputed on every show, so the ring reflects achievements unlocked since the
		// last visit.
		achievementCount = activity.getGamePrefs().getAchievements().length;
		unlockedAchievementCount = 0;
		for(Achievement2 a : activity.getGamePrefs().getAchievements())
			if(a.isUnlocked()) unlockedAchievementCount++;
		// The overlay is given the button's draw offset and paint, so the ring moves and fades
		// with the button during its fly-in.
		achievementsButton.setPreDrawer(new BitmapButton.Overlay() {
			RectF arcBounds = new RectF();
			@Override public void draw(Canvas canvas, float offX, float offY, boolean pressed, Paint p) {
				// Skipping when nothing is unlocked also keeps the division below from running
				// when there are no achievements.
				if(unlockedAchievementCount > 0) {
					CanvasUtils.drawBitmapCentered(canvas, resources.iconRingGlow, achievementsButton.position.x+offX, achievementsButton.position.y+offY, p);
					
					// Example: 3 of 12 unlocked gives a sweep of 0.25, a 90 degree arc that starts
					// at the top (-90) and runs clockwise.
					float sweep = (float)unlockedAchievementCount / achievementCount;
					arcBounds.set(achievementsButton.position.x+offX - progressRingRadius, achievementsButton.position.y+offY - progressRingRadius, achievementsButton.position.x+offX + progressRingRadius, achievementsButton.position.y+offY + progressRingRadius);
					// Alpha is 179 scaled by the caller's alpha; a paint at 128 gives 89. With no
					// paint, the alpha set last time stays.
					if(p != null) progressRingPaint.setAlpha((int)(179*(p.getAlpha()/255f)));
					canvas.drawArc(arcBounds, -90f, 360f*sweep, false, progressRingPaint);
				}
			}
		});
		toggleButton.setPreDrawer(new BitmapButton.Overlay() {
			@Override public void draw(Canvas canvas, float offX, float offY, boolean pressed, Paint p) {
				// The ring is drawn only while isGoogleConnected() is true, so it follows the
				// current sign-in state on each repaint.
				if(activity.isGoogleConnected()) {
					CanvasUtils.drawBitmapCentered(canvas, resources.iconRingGlow, toggleButton.position.x+offX, toggleButton.position.y+offY, p);
					
					if(p != null) progressRingBgPaint.setAlpha((int)(179*(p.getAlpha()/255f)));
					canvas.drawCircle(toggleButton.position.x+offX, toggleButton.position.y+offY, progressRingRadius, progressRingBgPaint);
				}
			}
		});
	}
	
	/**
	 * The first ever start, read from a flag consumed once, doubles every duration and delay. The
	 * play button drops in from two radii above. Each small button i starts halfway toward
	 * logoPosition after a delay of (20 + 70 i) times that factor: 90, 160 and 230 normally, or
	 * 180, 320 and 460 on first start.
	 */
	private void startIntroAnimation() {
		float fancyStart = 1;
		if(gameProgress.consumeOnceFlag("isFirstEverStart")) {
			fancyStart = 2;
		}

		flyInAnimations.add(new FlyInAnimation(
				levelsButton, 0f, 2*-playButtonRadius, .5f*fancyStart));
		for(int i = 1; i < buttons.length; ++i) {
			final BitmapButton button = buttons[i];
			button.hovered = true;
			// Copied to a final local so the anonymous task can read it.
			final float fAS = fancyStart;
			delayedTasks.schedule(new Scheduler.Task2() {
				@Override public void run() {
					flyInAnimations.add(new FlyInAnimation(
							button, (logoPosition.x-button.position.x)*.5f, (logoPosition.y-button.position.y)*.5f, .6f*fAS));
				}
			}, (long)((20+70*i)*fancyStart));
		}
	}
	/**
	 * Draws a hovered button each frame, moving from its start offset back to its resting place
	 * with an overshoot while fading in linearly. On completion it clears hovered so the button's
	 * regular draw takes over.
	 */
	private static class FlyInAnimation implements AnimationManager.Animation {
		private final BitmapButton button;
		private final float offsetX, offsetY;
		private final float duration;
		private final OvershootInterpolator interpolator;
		private float remaining;
		private final Paint paint;
		public FlyInAnimation(BitmapButton button, float offsetX, float offsetY, float duration) {
			this.interpolator = new OvershootInterpolator(1.15f);
			button.hovered = true;
			this.button = button;
			this.offsetX = offsetX; this.offsetY = offsetY;
			this.duration = duration; remaining = this.duration;
			paint = new Paint();
		}
		@Override public void update(double realDT, Canvas canvas) {
			// remaining counts down in the same units as duration, and percentage runs from 0 to
			// 1. The overshoot interpolation briefly passes 1, so the offset flips sign and the
			// button passes its place before settling.
			remaining -= realDT;
			if(!isFinished()) {
				float percentage = 1-(remaining / duration);
				float interpIA = interpolator.getInterpolation(percentage);
				
				// Alpha rises linearly; halfway through, a percentage of 0.5 gives 128.
				paint.setAlpha((int)(256*percentage));
				button.drawAt(canvas, offsetX*(1-interpIA), offsetY*(1-interpIA), paint);
			}
		}
		@Override public boolean isFinished() {
			return remaining <= 0;
		}
		@Override public GameRunnable getCompletionAction() {
			return new GameRunnable() {
				@Override public void run() {
					button.hovered = false;
				}
			};
		}
	}
	/**
	 * Each click plays the click sound and then switches screens. The toggle flips the sign-in
	 * state, and its callback repaints so the ring updates.
	 */
	private void bindButtonActions() {
		levelsButton.setClickListener(new GameRunnable() {
			@Override public void run() { gameProgress.playClickSound();
				activity.setScreen(ScreenName.LEVELS);
			}
		});
		achievementsButton.setClickListener(new GameRunnable() {
			@Override public void run() { gameProgress.playClickSound();
				activity.setScreen(ScreenName.ACHIEVEMENTS);
			}
		});
		settingsButton.setClickListener(new GameRunnable() {
			@Override public void run() { gameProgress.playClickSound();
				activity.setScreen(ScreenName.SETTINGS);
			}
		});
		toggleButton.setClickListener(new GameRunnable() {
			@Override public void run() { gameProgress.playClickSound();
				activity.setGoogleSignedIn(!activity.isGoogleConnected(), false, new GameRunnable() {
					@Override public void run() {
						needsRedraw = true;
						((GActivity)activity).trySilentSignIn();
					}
				});
			}
		});
	}
	
	@Override public void hide(boolean bAnimate) {
		
	}

	@Override public synchronized void onRefresh() {
		needsRedraw = true;
	}

	/**
	 * Treats the back press as handled if the base class handles it, or if it arrives within one
	 * second of show().
	 */
	@Override public boolean onBackPressed(GameContext activityIface) {
		return super.onBackPressed(activityIface) || System.currentTimeMillis() - startTime < 1000;
	}

	@Override public ScreenName getScreenName() { return ScreenName.MAIN_MENU; }
}
