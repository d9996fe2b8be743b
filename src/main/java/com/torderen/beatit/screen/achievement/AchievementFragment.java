/*
 * Shows one achievement full screen: a badge cut out of a gold or grey background, a header, a
 * title, a description wrapped to at most two lines, an optional progress subtitle and up to three
 * buttons. The constructor builds every paint, position and bitmap once. show() makes the fragment
 * visible, sliding it in when animateIn is set. setEventsHandler() routes touches to the buttons
 * only once fully shown, and draw() advances the slide and repaints only when needed. draw() also
 * records contentBottom, which the share action uses when taking its screenshot.
 */
package com.torderen.beatit.screen.achievement;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.torderen.GRendererView.EventsHandler;
import com.torderen.GRendererView.EventsHandler.TouchEvent;
import com.torderen.GameContext;
import com.torderen.GameContext.GameRunnable;
import com.torderen.beatit.GameResources;
import com.torderen.beatit.screen.AchievementsScreen;
import com.torderen.beatit.state.Achievement2;
import com.torderen.screen.AbGameScreen;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.CanvasUtils;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.drawable.BitmapButton;
import com.torderen.tool.geometry.Point;

import java.util.ArrayList;

public class AchievementFragment implements AbGameScreen.ScreenFragmentInterface {
	/**
	 * Slide-in length, in the same units as the realDt passed to draw().
	 */
	private final float animationDuration = .5f;
	private final GameContext activity;
	private final boolean animateIn, slideLeft;
	private final Interpolator interpolator;
	private volatile boolean needsRedraw;
	private final GameResources resources;
	private float stateTime;
	/**
	 * Bottom of the drawn text, updated on each repaint and read by the share action; it stays 0
	 * until the first repaint.
	 */
	private float contentBottom;
	private final float scale;
	/**
	 * show() moves it from HIDDEN to IN_ANIM or straight to SHOW, draw() moves IN_ANIM to SHOW,
	 * and hide() sets HIDDEN.
	 */
	private State state;
	private Bitmap background;
	private final Achievement2 achievement; // the associated state for this UI
	private final float badgeRadius;
	private final Path badgePath;
	private final Paint backgroundPaint;
	private final boolean justWon;
	private final String subtitle;
	private final Point headerPosition;
	private final Paint headerPaint;
	private final float headerOffset;
	private final Paint titlePaint;
	private final float titleOffset, titleHeight;
	private final Paint bodyPaint;
	private final float bodyOffset, lineHeight;
	private final float centerX, centerY;
	private final Paint subtitlePaint;
	private final float subtitleOffset;
	// Buttons
	private final int panelHeight;
	private final float buttonSize, buttonSpacing;
	private final Point closeButtonPosition;
	private Point nextButtonPosition, shareButtonPosition;
	private BitmapButton closeButton, nextButton, shareButton;
	private final Bitmap maskedImage;
	private final int iconHalfSize;
	private Canvas canvas;
	
	// Constructors
	public AchievementFragment(GameContext activity, Achievement2 achievement) {
		// Static view: no slide, not just won, no next button, full screen height, and a close
		// button.
		this(activity, achievement, false, false, false, false, false );
	}
	public AchievementFragment(GameContext activity, Achievement2 achievement, boolean slideLeft, boolean hasNext, boolean leaveAdSpace ) {
		// Just-won view: it always slides in and shows a next button instead of the close button.
		this(activity, achievement, slideLeft, true, true, hasNext, leaveAdSpace );
	}
	// Main interface (setter)
	private AchievementFragment(GameContext activity, final Achievement2 achievement, boolean slideLeft, boolean animateIn, final boolean justWon, boolean hasNext, boolean leaveAdSpace ) {
		// Null is rejected up front since almost every field below reads the achievement.
		if(achievement == null) throw new IllegalArgumentException();
		
		this.resources = GameResources.getInstance();
		this.scale = resources.scale;
		this.state = State.HIDDEN;
		
		// UI Setup
		this.activity = activity;
		// With leaveAdSpace the layout uses only the height above the ad banner; every vertical
		// position below is a fraction of panelHeight.
		this.panelHeight = leaveAdSpace ? ScreenTools.screenHeight - ScreenTools.getAdBannerHeight() : ScreenTools.screenHeight;
		this.achievement = achievement;
		this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Unlocked badges use the gold shader; locked ones use translucent white.
		if(achievement.isUnlocked())
			this.backgroundPaint.setShader(resources.goldPaint.getShader());
		else backgroundPaint.setColor(0x4DFFFFFF);
		this.animateIn = animateIn; this.slideLeft = slideLeft;
		String subtitle = achievement.getProgressText();
		// A progress text of 3/10 becomes ( 3/10 ); null leaves the subtitle out of drawing and of
		// contentBottom.
		this.subtitle = subtitle != null ? "( " + subtitle + " )" : null;
		this.justWon = justWon;
		interpolator = new AccelerateDecelerateInterpolator();
		
		// Paints
		float iconScale = 1;
		Bitmap icon;
		// When height/width is below 1.5, the icon and all text shrink by that ratio over 1.5. For
		// example, a 1000x1200 screen gives 1.2/1.5 = 0.8. Taller screens keep scale 1.
		if(ScreenTools.screenHeight/(float)ScreenTools.screenWidth < 1.5f) {
			iconScale = (ScreenTools.screenHeight/(float)ScreenTools.screenWidth)/1.5f;
			icon = Bitmap.createScaledBitmap(achievement.getGrayIcon(), (int)(achievement.getGrayIcon().getWidth()*iconScale), (int)(achievement.getGrayIcon().getHeight()*iconScale), true);
		} else icon = achievement.getGrayIcon();
		
		this.titlePaint = BitmapTools.createPaintScaled(26*iconScale, scale, Paint.Align.CENTER, 0xB3EEEEEE, resources.fontDefault);
		titleOffset = BitmapTools.getBaselineOffset(titlePaint);
		titleHeight = titlePaint.descent()-titlePaint.ascent();
		this.headerPaint = BitmapTools.createPaintScaled(20*iconScale, scale, Paint.Align.CENTER, 0xB3EEEEEE, resources.fontDefault);
		headerOffset = BitmapTools.getBaselineOffset(headerPaint);
		this.bodyPaint = BitmapTools.createPaintScaled(16*iconScale, scale, Paint.Align.CENTER, 0xB3EEEEEE, resources.fontDefault);
		bodyOffset = BitmapTools.getBaselineOffset(bodyPaint);
		lineHeight = bodyPaint.descent()-bodyPaint.ascent();
		this.subtitlePaint = BitmapTools.createPaintScaled(14*iconScale, scale, Paint.Align.CENTER, 0xB3EEEEEE, resources.fontDefault);
		subtitleOffset = BitmapTools.getBaselineOffset(subtitlePaint);
		
		// State info
		this.centerX = ScreenTools.screenWidth/2;
		this.centerY = panelHeight * .43f;
		headerPosition = new Point(ScreenTools.screenWidth / 2, centerY*.4f);
		// The badge radius follows the icon scale. pentSpread is 0.24 of the radius and is passed
		// to octagonPath together with the radius less one pixel.
		badgeRadius = iconScale*resources.achievementIconLargeSize/2 * scale;
		float pentSpread = 0.12f*badgeRadius*2;
		this.badgePath = AchievementsScreen.octagonPath(centerX, centerY, badgeRadius-1, pentSpread);
		
		// Buttons
		buttonSize = 28*scale;
		buttonSpacing = buttonSize*2.5f;
		float mainButtonsY = panelHeight * .92f;
		iconHalfSize = resources.gamesAchievementsIcon.getWidth()/2;
		// Bottom-left corner, inset by the icon's half size.
		this.closeButtonPosition = new Point(iconHalfSize*1.3f, panelHeight - iconHalfSize);
		float nextX = ScreenTools.screenWidth*.5f;
		float nextOffset = ScreenTools.screenWidth*.16f;

		// The next button sits right of centre. It shows a next icon when more follow and a close
		// icon otherwise, and either way it only hides the fragment.
		if(justWon) {
			nextButtonPosition = new Point(nextX + nextOffset, mainButtonsY);
			Bitmap nextIcon = hasNext ? resources.nextButton : resources.closeButton;
			nextButton = new BitmapButton(new Point(nextButtonPosition.x, nextButtonPosition.y), 
					nextIcon, nextIcon, true, new GameRunnable(){
				@Override public void run() {
					AchievementFragment.this.activity.getGamePrefs().playClickSound();
					hide(false);
				}
			}, 1.2f, 1.5f);
		}
		if(achievement.isUnlocked()) {
			// Share sits left of centre when a next button is beside it, and at the centre
			// otherwise.
			shareButtonPosition = new Point(justWon ? nextX - nextOffset : ScreenTools.screenWidth/2, mainButtonsY);
			shareButton = new BitmapButton(new Point(shareButtonPosition.x, shareButtonPosition.y), 
					resources.shareButton, resources.shareButton, true, new GameRunnable() {
				@Override public void run() {
					AchievementFragment.this.activity.getGamePrefs().playClickSound();
					// The two values passed are 1.5 badge radii above the badge centre and 0.3
					// radii below contentBottom, the last text drawn.
					AchievementFragment.this.activity.shareScreenshot((int)(centerY-badgeRadius*1.5f),
							(int)(contentBottom+badgeRadius*.3f), 
							"ACHIEVEMENT" + (justWon ? " (just won)" : ""));
					hide(false);
				}
			}, 1.2f, 1.5f);
		}
		
		// punches the icon out of the gold background
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_OUT erases the destination wherever the source is opaque, so icons drawn with this
		// paint cut holes through what is under them.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		Paint goldPaint = new Paint();
		goldPaint.setShader(resources.goldPaint.getShader());
		if(!justWon) {
			// The close icon is a gold square inset one pixel in its bitmap, with the games icon
			// cut out of it.
			Bitmap closeIcon = Bitmap.createBitmap(iconHalfSize*2, iconHalfSize*2, Bitmap.Config.ARGB_8888);
			Canvas tempCanvas = new Canvas(closeIcon);
			CanvasUtils.drawRectAt(tempCanvas, 1, 1, iconHalfSize*2-1*2, iconHalfSize*2-1*2, goldPaint);
			CanvasUtils.drawBitmapCentered(tempCanvas, resources.gamesAchievementsIcon, iconHalfSize, iconHalfSize, paint);
			closeButton = new BitmapButton(closeButtonPosition, closeIcon, closeIcon, true,
					new GameRunnable() {
				@Override public void run() { AchievementFragment.this.activity.showAchievements(); }
			}, 1, 1);
		}
		// The badge octagon is filled with the gold or grey background, then the gray icon is cut
		// out of it; the bitmap is sized to the icon.
		this.maskedImage = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas shaderCanvas = new Canvas(maskedImage);
		shaderCanvas.drawPath(AchievementsScreen.octagonPath(
				(float)shaderCanvas.getWidth()/2, (float)shaderCanvas.getHeight()/2, badgeRadius-1, pentSpread), backgroundPaint);
		CanvasUtils.drawBitmapCentered(shaderCanvas, icon, shaderCanvas.getWidth()/2f, shaderCanvas.getHeight()/2f, paint);
	}
	
	@Override public void setBitmap(Bitmap bitmap) { background = bitmap; }
	
	/**
	 * Returns false if already visible. Showing an unlocked achievement reports it to the activity
	 * on every show, not only the first.
	 */
	@Override public synchronized boolean show() {
		if(isVisible()) return false;
		if(achievement.isUnlocked())
			activity.unlockAchievement(achievement.getKey());
		
		// start transition
		if(animateIn) state = State.IN_ANIM;
		else state = State.SHOW;
		stateTime = 0;
		needsRedraw = true;
		return true;
	}
	
	@Override public synchronized boolean isVisible() {
		return state != State.HIDDEN;
	}

	/**
	 * Returns false if already hidden. Every branch sets HIDDEN at once, so the next draw()
	 * returns false straight away.
	 */
	@Override public synchronized boolean hide(boolean animate) {
		if(!isVisible()) return false;
		
		// start transition
		if(animate) state = State.HIDDEN;
		else if(state == State.SHOW) state = State.HIDDEN;
		else state = State.HIDDEN;
		stateTime = 0;
		needsRedraw = true;
		return true;
	}

	/**
	 * Touches reach the buttons only in SHOW, so presses during the slide-in are ignored; any
	 * button that reports a change forces a repaint.
	 */
	@Override public synchronized void setEventsHandler(EventsHandler ev) {
		if(!isVisible()) return;
		ev.flush();
		ArrayList<TouchEvent> events = ev.getEvents();
		
		if(state == State.SHOW) {
			for(int i = 0; i < events.size(); ++i) {
				TouchEvent e = events.get(i);
				if(closeButton != null && closeButton.onTouch(e))
					needsRedraw = true;
				if(nextButton != null && nextButton.onTouch(e))
					needsRedraw = true;
				if(shareButton != null && shareButton.onTouch(e))
					needsRedraw = true;
			}
		}
	}
	
	/**
	 * Returns true when it had to hide the fragment and false when it was already hidden.
	 */
	@Override public boolean isDone() {
		// if we're visible, then hide and continue
		if(isVisible()) {
			hide(false);
			return true;
		}
		else return false;
	}
	
	@Override public synchronized void update(double realDt) { /*do nothing*/ }
	
	/**
	 * Returns true only when it repainted; forceAll forces a repaint even when nothing changed.
	 */
	@Override public synchronized boolean draw(double realDt, Bitmap target, boolean forceAll) {
		if(!isVisible()) return false;
		if(canvas == null) canvas = new Canvas(target);
		
		stateTime += realDt;
		needsRedraw = needsRedraw || forceAll;
		
		float translateX = 0;
		
		// During the slide the whole fragment is shifted by the unfinished part of the screen
		// width. At stateTime 0.25 of 0.5 the interpolated fraction is 0.5, so the fragment sits
		// half a screen to the right, or to the left when slideLeft is set.
		if(state == State.IN_ANIM) {
			needsRedraw = true;
			// When the slide ends, this frame is drawn unshifted and the state becomes SHOW.
			if(stateTime >= animationDuration) {
				stateTime = 0;
				state = State.SHOW;
			} else {
				float fraction = (stateTime/animationDuration);
				fraction = interpolator.getInterpolation(fraction);
				translateX = ScreenTools.screenWidth*(1-fraction);
				if(slideLeft) translateX *= -1;
			}
		}
		
		if(needsRedraw) {
			canvas.save();
			canvas.translate(translateX, 0);
			if(background != null) canvas.drawBitmap(background, -ScreenTools.screenWidth, 0, null);
			
			CanvasUtils.fillCanvas(canvas, resources.loadingPaint);
			
			CanvasUtils.drawBitmapCentered(canvas, maskedImage, centerX, centerY, null);
			
			// Draw Header
			if(justWon) {
				canvas.drawText("- Achievement Unlocked -", headerPosition.x, headerPosition.y+headerOffset, headerPaint);
			} else {
				canvas.drawText("- Achievement  -", headerPosition.x, headerPosition.y+headerOffset, headerPaint);
			}
			
			// Draw Body
			canvas.drawText(achievement.getTitle(), centerX, centerY+badgeRadius+titleHeight+titleOffset, titlePaint);
			
			// The body baseline sits two title heights below the badge, one line under the title.
			float bodyY = centerY+badgeRadius+titleHeight*2+bodyOffset;
			String body = achievement.getDescription();
			float maxTextWidth = ScreenTools.screenWidth*.87f;
			if(bodyPaint.measureText(body) <= maxTextWidth) {
				canvas.drawText(body, centerX, bodyY, bodyPaint);
			} else {
				// split into two lines at the first space past 55% of the text
				String[] wrappedBody = new String[2];
				// A 40-character description starts looking at index 22. The first space found
				// splits it, and both lines are drawn only if the first fits maxTextWidth.
				for(int i = (int)(body.length()*.55); i < body.length()-1; ++i) {
					if(body.charAt(i) == ' ') {
						wrappedBody[0] = body.substring(0, i);
						wrappedBody[1] = body.substring(i+1);
						if(bodyPaint.measureText(wrappedBody[0]) <= maxTextWidth) {
							canvas.drawText(wrappedBody[0], centerX, bodyY, bodyPaint);
							bodyY += lineHeight;
							canvas.drawText(wrappedBody[1], centerX, bodyY, bodyPaint);
						}
						break;
					}
				}
			}
			
			
			if(subtitle != null)
				canvas.drawText(subtitle, centerX, bodyY+lineHeight+subtitleOffset, subtitlePaint);
			
			// contentBottom is the last body line plus one line height, plus one title height when
			// a subtitle is drawn, plus the subtitle offset.
			contentBottom = bodyY+lineHeight;
			if(subtitle != null) contentBottom += titleHeight;
			contentBottom += subtitleOffset;
			
			// Draw buttons
			if(closeButton != null) closeButton.draw(canvas);
			if(nextButton != null) nextButton.draw(canvas);
			if(shareButton != null) shareButton.draw(canvas);
			
			// Restoring undoes the translate, so the next frame's shift starts from zero.
			canvas.restore();
			needsRedraw = false;
			return true;
		} else return false;
	}
	
}
