/*
 * Shows a 4x4 grid of level buttons for the current group, a row of eight group buttons with
 * previous/next arrows, the player's star total, the group name and a modal rating prompt. update
 * takes the owner's pending touch events and passes them to the buttons, or, while the rating
 * dialog is open, only to the dialog's two hit circles. The button actions change the group or
 * level in the shared GameProgress and set needsRedraw. draw repaints the whole frame only when
 * needsRedraw is set or an animation runs, and it advances the Scheduler on every call, so tasks
 * queued by show fire from the draw loop. show runs on each entry: it resets state, rebinds the
 * arrow listeners and compares the unlocked achievement count with the previous entry's count to
 * decide on a rating prompt.
 */
package com.torderen.beatit.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;

import com.torderen.GRendererView.EventsHandler;
import com.torderen.GRendererView.EventsHandler.TouchType;
import com.torderen.GameContext;
import com.torderen.GameContext.GameRunnable;
import com.torderen.beatit.GameProgress;
import com.torderen.beatit.GameResources;
import com.torderen.beatit.ScreenFactory.ScreenName;
import com.torderen.beatit.state.Achievement2;
import com.torderen.beatit.state.AppState;
import com.torderen.screen.AbGameScreen;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.AppTools;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.CanvasUtils;
import com.torderen.tool.Scheduler;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.drawable.AnimationManager;
import com.torderen.tool.drawable.BitmapButton;
import com.torderen.tool.drawable.BitmapButton.ButtonState;
import com.torderen.tool.drawable.TextSinkAnimation;
import com.torderen.tool.geometry.Point;
import com.torderen.tool.geometry.Rectangle;

import java.util.ArrayList;

public class LevelSelectScreen extends AbGameScreen
{	
	// Commonly accessed variables
	private Canvas canvas;
	private final GameContext owner;
	private final GameProgress gameData;
	private final GameResources resources;
	/**
	 * Set by touch handling and button actions, read by draw; draw clears it after a full repaint.
	 */
	private volatile boolean needsRedraw;
	
	private final float scale;
	private final AnimationManager effectsBefore;
	private final AnimationManager effectsAfter;
	private final Scheduler taskQueue;
	
	// Layout
	private final Point center;
	
	// Level buttons
	private final float cellSize;
	/**
	 * levelButtons are in row-major order, so index row*4+col is the level index inside the group;
	 * stageButtons holds one button per group, eight in all.
	 */
	private final BitmapButton[] levelButtons, stageButtons;
	private final BitmapButton prevButton, nextButton;
	/**
	 * Vertical center of the groupsText label, which sits above the stage button row.
	 */
	private final float infoY;
	
	// Numbers and stars
	private final Point starPos, starTextPos, groupNamePos, groupNameTextPos;
	private final Rectangle starBounds;
	private final Paint paintLarge, paintMedium, paintSmall, starPaint;
	/**
	 * Each value is BitmapTools.getBaselineOffset of the matching paint, added to a y position
	 * when text is drawn.
	 */
	private float paintLargeHeight, paintMediumHeight, paintSmallHeight, starPaintHeight;
	private final TextSinkAnimation messagePopup;
	
	// Rating
	private final Point rateButtonPos, laterButtonPos;
	private Bitmap ratingImage;
	/**
	 * Opened only by the prompt runnable in maybeAskForRating, which assigns rateAction and
	 * laterAction first, so both are set whenever this is true.
	 */
	private boolean ratingDialogOpen;
	/**
	 * onBackPressed ignores back until 2000 ms after this time.
	 */
	private long ratingShownTime;
	private GameRunnable rateAction, laterAction;
	
	private long lastEnterTime = 0;
	/**
	 * Starts at 0, and maybeAskForRating needs a nonzero prevCount, so the first show after
	 * construction never prompts.
	 */
	private int lastUnlockedCount = 0;
	
	public LevelSelectScreen(final GameContext owner)
	{
		//////// Basic Setup ////////
		this.owner = owner;
		this.gameData = owner.getGamePrefs();
		this.resources = GameResources.getInstance();
		this.needsRedraw = false;
		this.scale = resources.scale;
		this.effectsBefore = new AnimationManager();
		this.effectsAfter = new AnimationManager();
		
		this.taskQueue = new Scheduler();
		
		//////// Layout ////////
		float w2 = ScreenTools.screenWidth/2;
		float h2 = ScreenTools.screenHeight*0.5f;
		this.center = new Point(w2, h2);
		this.cellSize = resources.glassyOverlaySize;
		// Example: with cellSize 100, spaceY is 40 and spaceX is 33, so gridWidth is 4*100+3*33 =
		// 499 and gridHeight is 4*100+3*40 = 520.
		final float spaceY = cellSize*0.4f;
		final float spaceX = cellSize*0.33f;
		final float gridWidth = cellSize*4+3*spaceX;
		final float gridHeight = cellSize*4+3*spaceY;
		
		//////// Buttons ////////
		levelButtons = new BitmapButton[16];
		// Overlay bitmap for the current group; selectStage swaps it when the group changes.
		Bitmap over = resources.glassyOverlays[gameData.getGroupIndex()];
		for(int row = 0; row < 4; row++)
		{
			// A cell center is the grid's left or top edge plus col or row steps of cellSize plus
			// spacing, plus half a cell. With cellSize 100, column 0 lands at center.x-199.5 and
			// column 3 at center.x+199.5, so the grid is symmetric about center.
			for(int col = 0; col < 4; col++)
			{
				// Calculate position
				float x = center.x - gridWidth/2 + col*(cellSize+spaceX) + cellSize/2;
				float y = center.y - gridHeight/2 + row*(cellSize+spaceY) + cellSize/2;
				
				final int index = row*4+col;
				Point p = new Point(x, y);
				GameRunnable action = new GameRunnable() {
					@Override
					public void run() {
						// The level index is stored before the lock check, so it changes even when
						// the level is locked. The check is per group, so all 16 levels share one
						// lock state that follows the star total.
						gameData.setLevelIndex(index);
						if(gameData.getCurrentGroup().isUnlockedAt(gameData.getNumStars()))
						{
							gameData.playClickSound();
							gameData.applyGroup();
							owner.setScreen(ScreenName.PLAY);
						}
						else
						{
							gameData.playErrorSound();
							messagePopup.show("Level is locked.");
						}
					}
				};
				levelButtons[row*4+col] = new BitmapButton(p, over, over, true, action, 1f, 1.03f);
			}
		}
		// Post-draw star and number overlays
		for(int i = 0; i < levelButtons.length; i++)
		{
			final BitmapButton button = levelButtons[i];
			final int index = i;
			button.setPostDrawer(new BitmapButton.Overlay() {
				@Override
				public void draw(Canvas canvas, float dx, float dy, boolean touchFeedbackActive, Paint p)
				{
					// levelNums is a strip of square number frames whose side equals its height.
					// Frame i starts at x = i*size, and +0.5f rounds to the nearest pixel.
					// Example: size 40 and index 5 give source x 200.
					float size = resources.levelNums.getHeight();
					int numLeft = (int)(button.position.x + dx - size/2 + 0.5f);
					int numTop = (int)(button.position.y + dy - size/2 + 0.5f);
					CanvasUtils.drawBitmapRegion(canvas, resources.levelNums,
							numLeft, numTop, (int)(index * size + 0.5f), 0, (int)size, (int)size, p);
					
					// Saved stars are read on every draw, so new progress shows on the next
					// repaint. The starIcons entry for that count is drawn 0.45*size below the
					// button center, and only when it is above zero.
					int numStars = gameData.getLevel(gameData.getGroupIndex(), index).getSavedStars();
					if(numStars > 0)
					{
						CanvasUtils.drawBitmapCentered(canvas, resources.starIcons[numStars], button.position.x + dx, button.position.y + dy + 0.45f*size, p);
					}
				}
			});
		}
		// Navigation buttons
		float x = center.x - gridWidth/2 - spaceX - resources.arrowLeft.getWidth()*0.25f;
		float y = center.y;
		prevButton = new BitmapButton(new Point(x, y), resources.arrowLeft, resources.arrowLeft, true, resources.arrowLeft.getWidth()*0.5f, 1.f);
		x = center.x + gridWidth/2 + spaceX + resources.arrowLeft.getWidth()*0.25f;
		y = center.y;
		nextButton = new BitmapButton(new Point(x, y), resources.arrowRight, resources.arrowRight, true, resources.arrowRight.getWidth()*0.5f, 1.f);
		
		float dis = 1.33f;
		stageButtons = new BitmapButton[8];
		float buttonSize = resources.glassyGroupSize;
		// The row is n buttons plus n-1 gaps of 0.33 size, matching the step of buttonSize*1.33
		// below. Example: buttonSize 50 gives width 515.5, button 0 at p.x-232.75 and button 7 at
		// p.x+232.75.
		float width = (stageButtons.length + (stageButtons.length-1)*0.33f) * buttonSize;
		// p is halfway between the grid bottom and the screen bottom. The stage row is 0.4 label
		// height below p, and the groupsText label is 0.625 label height above it.
		Point p = new Point(ScreenTools.screenWidth/2, (center.y + gridHeight/2 + ScreenTools.screenHeight)/2);
		y = p.y + resources.groupsText.getHeight()/2*0.8f;
		infoY = p.y - resources.groupsText.getHeight()/2*1.25f;
		for(int i = 0; i < stageButtons.length; i++)
		{
			float curX = p.x - width/2 + i * (buttonSize*dis) + buttonSize/2;
			final Bitmap buttonImg = resources.glassyGroupOverlays[i];
			Point pos = new Point(curX, y);
			final int id = i;
			GameRunnable action = new GameRunnable() {
				@Override
				public void run()
				{
					gameData.playClickSound();
					selectStage(id);
				}
			};
			stageButtons[i] = new BitmapButton(pos, buttonImg, buttonImg, true, action, 1.f, 1.3f);
		}
		
		//////// Text-Related ////////
		x = ScreenTools.screenWidth - resources.starsHolder.getWidth()/2;
		y = resources.starsHolder.getHeight()*0.7f;
		starPos = new Point(x, y);
		float w = resources.starsHolder.getWidth();
		float h = resources.starsHolder.getHeight();
		// Tap area for the star-count popup: the holder's full width and height, starting 20% of
		// its height from the top.
		starBounds = new Rectangle(ScreenTools.screenWidth - resources.starsHolder.getWidth(), resources.starsHolder.getHeight()*0.2f, w, h);
		// Star count text sits right of the holder center by 22% of its width.
		starTextPos = new Point(starPos.x + resources.starsHolder.getWidth()*0.44f*0.5f, starPos.y);
		x = ScreenTools.screenWidth / 2 - resources.groupNameHolder.getWidth()*0.57f*0.5f;
		y = (center.y - gridHeight/2)/2;
		groupNamePos = new Point(x, y);
		// Left edge taken from group 0's name width. draw adds half of the current name's width,
		// so names of different widths share a left edge.
		x = ScreenTools.screenWidth / 2 - resources.groupNames[0].getWidth()/2;
		y = groupNamePos.y - resources.groupNameHolder.getHeight()*0.12f;
		groupNameTextPos = new Point(x, y);
		
		this.paintLarge = BitmapTools.createPaintScaled(18f, scale, Align.CENTER, 0x8AFFFFFF, resources.fontDefault);
		this.paintLargeHeight = BitmapTools.getBaselineOffset(this.paintLarge);
		this.paintMedium = BitmapTools.createPaintScaled(12f, scale, Align.CENTER, 0x8AFFFFFF, resources.fontDefault);
		this.paintMediumHeight = BitmapTools.getBaselineOffset(this.paintMedium);
		this.paintSmall = BitmapTools.createPaintScaled(10f, scale, Align.CENTER, 0x8AFFFFFF, resources.fontDefault);
		this.paintSmallHeight = BitmapTools.getBaselineOffset(this.paintSmall);
		// The size comes from a bitmap height already in pixels, so it is scaled by 1.
		this.starPaint = BitmapTools.createPaintScaled(resources.starsHolder.getHeight()*0.75f, 1, Align.CENTER, 0x8AFFFFFF, resources.fontDefault);
		this.starPaintHeight = BitmapTools.getBaselineOffset(this.starPaint);
		
		Paint messagePaint = BitmapTools.createPaintScaled(16, scale, Align.CENTER, 0xB3FFFFFF, resources.fontDefault);
		x = ScreenTools.screenWidth / 2;
		// Popup baseline is halfway between the group name and the grid top, moved down by the
		// paint's baseline offset.
		y = (groupNameTextPos.y + center.y - gridHeight/2)/2 + BitmapTools.getBaselineOffset(messagePaint);
		Point position = new Point(x, y);
		messagePopup = new TextSinkAnimation(effectsAfter, messagePaint, position, 30*scale);
		
		// Both dialog buttons sit two button heights below screen center, each 0.7 button width to
		// one side.
		y = ScreenTools.screenHeight/2 + resources.rateUsRateButton.getHeight()*2;
		int offset = (int)(resources.rateUsRateButton.getWidth()*0.7f);
		rateButtonPos = new Point(ScreenTools.screenWidth/2 - offset, y);
		laterButtonPos = new Point(ScreenTools.screenWidth/2 + offset, y);
	}
	
	@Override
	public void update(double dt)
	{
		// Grab list of events and clear it
		ArrayList<EventsHandler.TouchEvent> events = owner.getEventsHandler().getEvents();
		owner.getEventsHandler().clearEvents();
		
		// Handle events
		if(events.size() > 0)
		{
			for(EventsHandler.TouchEvent event : events)
			{
				if(ratingDialogOpen)
				{
					if(event.type == TouchType.DOWN)
					{
						// Hit radius squared is half the width squared, a radius of about 0.707
						// width. Example: width 100 gives r2 5000, a radius of about 70.7.
						float r2 = resources.rateUsRateButton.getWidth()*resources.rateUsRateButton.getWidth() * 0.5f;
						if(Point.distanceSquared(event.getPosition(), rateButtonPos) < r2)
						{
							rateAction.run();
						}
						if(Point.distanceSquared(event.getPosition(), laterButtonPos) < r2)
						{
							laterAction.run();
						}
					}
					
					// Every event while the dialog is open clears pressed state, so no button
					// behind the dialog stays pressed.
					for(int i = 0; i < levelButtons.length; i++) levelButtons[i].setPressed(false);
					for(int i = 0; i < stageButtons.length; i++) stageButtons[i].setPressed(false);
					nextButton.setPressed(false);
					prevButton.setPressed(false);
				}
				else
				{
					// The star popup does not consume the event; it still goes on to the buttons
					// below.
					if(event.type == TouchType.DOWN && starBounds.containsTouch(event))
					{
						int stars = gameData.getNumStars();
						gameData.playClickSound();
						messagePopup.show("You have " + stars + (stars == 1 ? " star" : " stars"), 2.5);
					}
					
					// Forward events
					boolean anyTouched = false;
					if(prevButton.onTouch(event))
					{
						needsRedraw = true;
						anyTouched = true;
					}
					if(nextButton.onTouch(event))
					{
						needsRedraw = true;
						anyTouched = true;
					}
					
					// When an arrow takes a DOWN, the grid and stage buttons don't get that DOWN.
					// Other event types still reach all buttons so they can update pressed state.
					if(!anyTouched || event.type != TouchType.DOWN)
					{
						for(int i = 0; i < levelButtons.length; i++)
						{
							if(levelButtons[i].onTouch(event)) needsRedraw = true;
						}
						for(int i = 0; i < stageButtons.length; i++)
						{
							if(stageButtons[i].onTouch(event)) needsRedraw = true;
						}
					}
				}
			}
		}
	}

	@Override
	public synchronized boolean draw(double dt, Bitmap out)
	{
		// Tells the caller whether out was repainted this call.
		boolean needsUpdate = true;
		
		// Lazy Canvas loading
		if(canvas == null) canvas = new Canvas(out);
		
		// Handle animations
		taskQueue.advance(dt);
		if(effectsBefore.size() > 0 || effectsAfter.size() > 0)
		{
			needsRedraw = true;
		}
		
		// Draw everything
		if(needsRedraw)
		{
			// Background/Foreground
			CanvasUtils.drawBitmapCentered(canvas, resources.background20, ScreenTools.screenWidth/2, ScreenTools.screenHeight/2, null);
			effectsBefore.update(dt, canvas);
			
			// Buttons
			for(int i = 0; i < levelButtons.length; i++)
			{
				if(!levelButtons[i].hovered)
				{
					levelButtons[i].draw(canvas);
				}
			}
			if(!prevButton.hovered) prevButton.draw(canvas);
			if(!nextButton.hovered) nextButton.draw(canvas);
			int s = gameData.getGroupIndex();
			// The selection highlight is drawn before the stage buttons, so it lies beneath them.
			CanvasUtils.drawBitmapCentered(canvas, resources.glassyGroupSelect, stageButtons[s].position.x, stageButtons[s].position.y, null);
			CanvasUtils.drawBitmapCentered(canvas, resources.groupsText, ScreenTools.screenWidth/2, infoY, null);
			for(int i = 0; i < stageButtons.length; i++)
			{
				if(!stageButtons[i].hovered)
				{
					stageButtons[i].draw(canvas);
				}
			}
			
			// Text
			CanvasUtils.drawBitmapCentered(canvas, resources.starsHolder, starPos.x, starPos.y, null);
			// The count is drawn twice: a light copy shifted by +off and a dark copy by -off.
			// starPaint's color is reset each frame because both copies share it. Example: scale 2
			// gives off 0.6 px.
			float off = 0.3f*scale;
			int num = gameData.getNumStars();
			starPaint.setColor(0x8AFFFFFF);
			canvas.drawText(""+num, starTextPos.x+off, starTextPos.y+off+starPaintHeight, starPaint);
			starPaint.setColor(0xA8000000);
			canvas.drawText(""+num, starTextPos.x-off, starTextPos.y-off+starPaintHeight, starPaint);
			CanvasUtils.drawBitmapCentered(canvas, resources.groupNameHolder, groupNamePos.x, groupNamePos.y, null);
			CanvasUtils.drawBitmapCentered(canvas, resources.groupNames[s], groupNameTextPos.x + resources.groupNames[s].getWidth()/2, groupNameTextPos.y, null);
			// Locked overlay
			if(!gameData.getCurrentGroup().isUnlockedAt(gameData.getNumStars()))
			{
				CanvasUtils.drawBitmapCentered(canvas, resources.groupLocked, center.x, center.y, null);
				CanvasUtils.drawBitmapCentered(canvas, resources.groupLockedTitles[s], center.x, center.y + ScreenTools.screenWidth*resources.groupTitleOffset, null);
			}
			
			// Rating dialog overlay
			if(ratingDialogOpen)
			{
				// The dialog is painted after everything except effectsAfter, so popup messages
				// stay above it.
				canvas.drawColor(0xDECCCCCC);
				CanvasUtils.drawBitmapCentered(canvas, resources.rateUsBear, ScreenTools.screenWidth/2, ScreenTools.screenHeight/2, null);
				CanvasUtils.drawBitmapCentered(canvas, resources.rateUsRateButton, rateButtonPos.x, rateButtonPos.y, null);
				CanvasUtils.drawBitmapCentered(canvas, ratingImage, laterButtonPos.x, laterButtonPos.y, null);
			}
			
			// Topmost animations
			effectsAfter.update(dt, canvas);
			
			needsRedraw = false;
		}
		else
		{
			needsUpdate = false;
		}
		return needsUpdate;
	}

	@Override
	public void show()
	{
		// onBackPressed uses this time to ignore a back press within 300 ms of entering.
		this.needsRedraw = true;
		this.lastEnterTime = System.currentTimeMillis();
		
		// Remove any effects that are still running
		this.effectsBefore.clear();
		this.effectsAfter.clear();
		this.taskQueue.clear();
		
		// Reset buttons
		for(int i = 0; i < levelButtons.length; i++)
		{
			levelButtons[i].setPressed(false);
		}
		for(int i = 0; i < stageButtons.length; i++)
		{
			stageButtons[i].setPressed(false);
		}
		nextButton.setPressed(false);
		prevButton.setPressed(false);
		// The group may have changed while the screen was away, so arrow visibility is recomputed.
		updateNavVisibility();
		
		// Custom setup
		onSetup();
		
		// Bind listeners for navigation buttons
		bindNavButtons();
		
		// Count unlocked achievements and maybe ask for a rating
			Achievement2[] achievements = owner.getGamePrefs().getAchievements();
			int numUnlocked = 0;
			for(Achievement2 a : achievements)
			{
				if(a.isUnlocked())
				{
					numUnlocked++;
				}
			}
			maybeAskForRating(lastUnlockedCount, numUnlocked);
			// lastUnlockedCount holds the unlocked-achievement count from this show, used as
			// prevCount on the next one.
			lastUnlockedCount = numUnlocked;
		
		// The package check is scheduled only once more than 12 achievements are unlocked, and
		// runs 2500 ms later through taskQueue.
		if(lastUnlockedCount > 12)
		{
			if(AppTools.isPackageAltered(owner))
			{
				taskQueue.schedule(new Scheduler.Task2() {
					public void run() {
						AppTools.crashIfTampered(owner);
					}
				}, 2500);
			}
		}
	}
	
	/**
	 * thresholds[n] is how many prompts are allowed once n achievements are unlocked. With
	 * firstThreshold 3: 0-2 give 0, 3-7 give 1, 8-18 give 2, 19 and up give 3. A prompt needs a
	 * later show, a rise in count and askedCount below the threshold. Example: prev 7, current 8
	 * and asked 1 give 1 < 2, so it prompts.
	 */
	private void maybeAskForRating(int prevCount, final int currentCount)
	{
		// Any dialog left open from an earlier entry is dismissed on each show.
		this.ratingDialogOpen = false;
		
		// Determine threshold based on where the user is in the flow
		final int[] thresholds = new int[gameData.getAchievements().length+1];
		// Reading index 11 requires at least 12 achievements. The first prompt moves from 3 to 4
		// unlocked achievements once that achievement is unlocked.
		int firstThreshold = gameData.getAchievements()[11].isUnlocked() ? 4 : 3;
		for(int i = firstThreshold; i < thresholds.length; i++)
		{
			if(i >= 19) thresholds[i] = 3;
			else if(i >= 8) thresholds[i] = 2;
			else if(i >= firstThreshold) thresholds[i] = 1;
		}
		// Kept in AppState, so the count lasts beyond this screen.
		final int askedCount = AppState.getInstance().getInt("prefRATING_numTimesAsked", 0);
		
		final boolean upForRating = gameData.shouldPromptRating() && prevCount != 0
				&& prevCount < currentCount && askedCount < thresholds[currentCount];
				
		if(upForRating)
		{
			// Queued on taskQueue, so the prompt opens from the draw loop 50 ms later. The dialog
			// opens only if runIfRatingAllowed runs the inner runnable.
			taskQueue.schedule(new Scheduler.Task2() {
				public void run() {
					AppTools.runIfRatingAllowed(new GameRunnable() {
						@Override
						public void run()
						{
							// Stores the threshold, not askedCount+1. After the prompt at 8
							// achievements, 2 is stored, so no further prompt comes until 19.
							AppState.getInstance().put("prefRATING_numTimesAsked", thresholds[currentCount]);
							
							ratingShownTime = System.currentTimeMillis();
							// A first prompt shows the cancel image and later prompts show
							// no-thanks; laterAction's analytics label follows the same rule.
							ratingImage = askedCount == 0 ? resources.rateUsCancelButton : resources.rateUsNoThanksButton;
							
							rateAction = new GameRunnable() {
								public void run() {
									AnalyticsTools.sendEvent("Clicked 'Rate' in dialog. (Asked "+askedCount+" times.)", "Rating");
									AppTools.openRatingPage(owner);
									ratingDialogOpen = false;
									needsRedraw = true;
									gameData.playClickSound();
								}
							};
							laterAction = new GameRunnable() {
								public void run() {
									AnalyticsTools.sendEvent("Clicked '" + (askedCount == 0 ? "Cancel" : "No, Thanks")
											+ "' in dialog. (Asked "+askedCount+" times.)", "Rating");
									ratingDialogOpen = false;
									needsRedraw = true;
									gameData.playClickSound();
								}
							};
							
							ratingDialogOpen = true;
							needsRedraw = true;
						}
					});
				}
			}, 50);
		}
	}
	
	private void onSetup()
	{
	}
	
	private void bindNavButtons()
	{
		// Rebound on each show. Each listener reads the group index at click time.
		prevButton.setClickListener(new GameRunnable() {
			@Override
			public void run() {
				gameData.playClickSound();
				// selectStage gets the index as is; updateNavVisibility hides prev at group 0 and
				// next at group 7.
				selectStage(gameData.getGroupIndex() - 1);
			}
		});
		nextButton.setClickListener(new GameRunnable() {
			@Override
			public void run() {
				gameData.playClickSound();
				selectStage(gameData.getGroupIndex() + 1);
			}
		});
	}
	
	private void selectStage(int index)
	{
		gameData.setGroupIndex(index);
		// Reads the index back after setting it, so the overlay follows the value setGroupIndex
		// stored.
		Bitmap over = resources.glassyOverlays[gameData.getGroupIndex()];
		for(int i = 0; i < levelButtons.length; i++)
		{
			levelButtons[i].setNormalBitmap(over);
			levelButtons[i].setPressedBitmap(over);
		}
		updateNavVisibility();
		needsRedraw = true;
	}
	
	private void updateNavVisibility()
	{
		if(gameData.getGroupIndex() > 0)
		{
			prevButton.setState(ButtonState.NORMAL);
		}
		else
		{
			prevButton.setState(ButtonState.HIDDEN);
		}
		// 7 is the last of the eight groups.
		if(gameData.getGroupIndex() < 7)
		{
			nextButton.setState(ButtonState.NORMAL);
		}
		else
		{
			nextButton.setState(ButtonState.HIDDEN);
		}
	}
	
	@Override
	public void hide(boolean instantly)
	{
		
	}
	
	@Override
	public ScreenName getScreenName()
	{
		return ScreenName.LEVELS;
	}
	
	@Override
	public boolean onBackPressed(GameContext owner)
	{
		// Returning true consumes the back press. While the dialog is open, back is swallowed for
		// 2000 ms, then it closes the dialog.
		boolean handled = true;
		if(ratingDialogOpen)
		{
			// Don't let the user immediately exit
			if(ratingShownTime + 2000 <= System.currentTimeMillis())
			{
				ratingDialogOpen = false;
				needsRedraw = true;
				gameData.playClickSound();
			}
		}
		else
		{
			if(!super.onBackPressed(owner))
			{
				// If the base class doesn't handle back, the caller gets it only 300 ms or more
				// after show. A press inside that window is swallowed.
				if(System.currentTimeMillis() - lastEnterTime >= 300)
				{
					handled = false;
				}
			}
		}
		return handled;
	}
}
