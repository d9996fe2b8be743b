/*
 * Runs one play of the current level: while RUNNING, update() feeds touch events into the
 * GameMechanics shared through GameProgress, and once the mechanics report finished, StateHolder
 * moves to FINISHED, saving stars, the 3-star streak and any won achievements as fragments.
 * Afterwards draw() shows those fragments one by one over a copy of the last frame, or the
 * mechanics' result view when none were won, and leaves the screen at the end. show() starts a
 * round only when GameProgress has a pending selection; otherwise it resumes or leaves. The
 * frameTimer, advanced in update(), briefly locks input after a round ends.
 */
package com.torderen.beatit.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torderen.GRendererView;
import com.torderen.GameContext;
import com.torderen.beatit.GameProgress;
import com.torderen.beatit.R;
import com.torderen.beatit.ScreenFactory;
import com.torderen.beatit.screen.achievement.AchievementFragment;
import com.torderen.beatit.state.Achievement2;
import com.torderen.beatit.state.AppState;
import com.torderen.beatit.state.GameMechanics;
import com.torderen.beatit.state.LevelGroup;
import com.torderen.screen.AbGameScreen;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.AppTools;
import com.torderen.tool.Scheduler;
import com.torderen.tool.ScreenTools;

import java.util.ArrayList;

/**
 * Handle everything to do with the Play Screen, including showing ads, stars,
 * etc. Delegates to the game mechanics and core view for showing the play
 * surface.
 */
public class PlayScreen extends AbGameScreen implements GameMechanics.GameMechanicsListener {

	/** available states in the life cycle of a single play. */
	private enum LevelState {
		/**
		 * RUNNING while touches drive the mechanics; FINISHED once the round is over and results
		 * or achievement fragments are on screen.
		 */
		RUNNING, FINISHED
	}

	/** internal box. */
	private class StateHolder {

		/** the state. */
		private LevelState current = null;

		/**
		 * Get the state.
		 * 
		 * @return the value.
		 */
		public LevelState getState() {
			// Null until the constructor's first transition.
			return this.current;
		}

		/**
		 * Transition to new state.
		 * 
		 * @param s
		 *            the state.
		 */
		public void transitionTo(final LevelState s) {
			// Repeated requests for the same state are ignored, so the finish bookkeeping below
			// runs once per move into FINISHED.
			if (s == this.current) {
				return;
			}

			if (s == LevelState.FINISHED) {
				// The key carries the day count, so the screen view below is sent only for the
				// first finished round of each day; consumeOnceFlag returns true once and stores
				// false.
				if (app.getGamePrefs().consumeOnceFlag(
						"prefPlayedOnADay_" + AppTools.getDaysSince2000())) {

					// Counted before checkAll below, so this total excludes achievements won by
					// the current round.
					int newTotal = 0;
					Achievement2[] achievements = app.getGamePrefs().getAchievements();
					for (int i = 0; i < achievements.length; i++) {
						if (achievements[i].isUnlocked()) {
							newTotal++;
						}
					}

					Tracker t = AnalyticsTools.getInstance().getTracker(
							AnalyticsTools.Target.APP);
					t.setScreenName(ScreenFactory.ScreenName.PLAY.name());
					t.send(new HitBuilders.ScreenViewBuilder()
							.setCustomDimension(
									1,
									prefs.getBoolean("prefStartBeatRightAway", false) ? "on"
											: "off")
							.setCustomDimension(
									2,
									prefs.getBoolean("prefShowEqualizer", true) ? "on"
											: "off")
							.setCustomDimension(3,
									"" + prefs.getInt("prefPlayColor", -1))
							.setCustomDimension(4, "" + newTotal)
							.setCustomDimension(5,
									app.isGoogleConnected() ? "in" : "out")
							.build());
				}

				// check achievements
				GameProgress p = app.getGamePrefs();
				LevelGroup.Level curLevel = p.getCurrentLevel();
				Achievement2.AchievementStats stats = new Achievement2.AchievementStats();
				int n = mechanics.getStars();
				// Only an improvement changes saved progress. Example: saved 1, earned 3 raises
				// the total by 2, saves 3 and sets improved because a score existed; earning 1
				// after a saved 3 changes nothing.
				if (n > curLevel.getSavedStars()) {
					if (curLevel.getSavedStars() > 0) {
						stats.improved = true;
					}
					p.setNumStars(p.getNumStars() + n
							- curLevel.getSavedStars());
					curLevel.setSavedStars(n);
				}

				ArrayList<Integer> wonAchievements = new ArrayList<Integer>();
				// A zero-star round skips the streak and achievement checks, leaving
				// wonAchievements empty so the result view is drawn instead of fragments.
				if (n > 0) {
					// calculate streaks
					int starStreak = prefs.getInt("prefNum3StarsInRow", 0);
					// This round's stars count, so replaying a 3-star level with fewer stars
					// ends the streak.
					if (n == 3) {
						// Example: a stored streak of 2 becomes 3 on a 3-star round and 0 on a 1-
						// or 2-star round.
						starStreak++;
					} else {
						starStreak = 0;
					}
					prefs.put("prefNum3StarsInRow", starStreak);

					stats.starStreak = starStreak;
					stats.beatStreak = mechanics.getBestStreak();
					stats.levelCleared = n > 0;

					LevelGroup lg = app.getGamePrefs().getCurrentGroup();
					int clearedLevels = 0;
					// Counts 16 levels in the current group, including the one just saved above;
					// allLevelsCleared needs each to have saved stars.
					for (int i = 0; i < 16; i++) {
						if (lg.getLevel(i).getSavedStars() > 0) {
							clearedLevels++;
						}
					}
					stats.allLevelsCleared = clearedLevels == 16;

					// checkAll returns indexes into the achievements array, resolved in the loop
					// below.
					wonAchievements = Achievement2.checkAll(
							app.getGamePrefs().getAchievements(), stats);
				}

				fragments = new ArrayList<ScreenFragmentInterface>();
				for (int i = 0; i < wonAchievements.size(); i++) {
					Achievement2 achievement = p.getAchievements()[wonAchievements.get(i)];

					// The fourth argument is true for each fragment but the last; the fifth tells
					// whether a banner view exists.
					AchievementFragment ag = new AchievementFragment(app, achievement,
							false, i < wonAchievements.size() - 1,
							adView != null);
					fragments.add(ag);

					Tracker t = AnalyticsTools.getInstance().getTracker(
							AnalyticsTools.Target.APP);
					t.send(new HitBuilders.EventBuilder()
							.setCategory("Gameplay")
							.setAction("Achievement Won").setLabel(achievement.getTitle())
							.build());
				}
				app.onRoundFinished();

				// lock out the player's input briefly
				inputLocked = true;
				// Touches are ignored on the result view until the frame timer has advanced 200
				// and runs this task.
				frameTimer.schedule(new Scheduler.Task2() {
					@Override
					public void run() {
						inputLocked = false;
					}
				}, 200);
			}
			// Stored only after the bookkeeping, so during it getState still reports the previous
			// state.
			this.current = s;
		}
	}

	/** the app context. */
	private final GameContext app;

	/** known handle to the game engine. */
	private final GameMechanics mechanics;

	/** the persisted state. shortcut. */
	private final AppState prefs;

	/** the current state. */
	private volatile StateHolder state = null;

	/** frame timer that runs scheduled tasks. */
	private Scheduler frameTimer = new Scheduler();

	/** scratch context for rendering. */
	private Canvas canvas;

	/** transient field for banner. */
	private AdView adView;
	
	/**
	 * -1 before the first fragment; draw increments it before showing each one.
	 */
	private int fragmentIndex;
	private ScreenFragmentInterface fragment;
	/**
	 * Null until the first finish; update, draw and show read it only in FINISHED.
	 */
	private ArrayList<ScreenFragmentInterface> fragments;
	/**
	 * Set when a round starts; show leaves the screen once more than an hour (3,600,000 ms) has
	 * passed since.
	 */
	private long startTime;
	
	/**
	 * Set when a round finishes; cleared by the timer task or by show.
	 */
	private boolean inputLocked;

	/**
	 * Create a new class with all collaborators allocated.
	 * 
	 * @param app
	 *            the GameContext instance.
	 */
	public PlayScreen(final GameContext app) {
		this.app = app;
		this.mechanics = app.getGamePrefs().getMechanics();
		this.prefs = app.getGamePrefs().getPrefs();

		this.state = new StateHolder();
		// This first move to RUNNING does no bookkeeping, so fragments stays null until a round
		// ends.
		this.state.transitionTo(LevelState.RUNNING);
	}

	/**
	 * normal screen update in the app thread.
	 * 
	 * @param dt
	 *            the time step.
	 */
	@Override
	public synchronized void update(final double dt) {
		// Advancing first lets a due unlock task run before this frame's touches are checked.
		this.frameTimer.advance(dt);

		if (this.state.getState() == LevelState.RUNNING) {
			app.getEventsHandler().processEvents();
			ArrayList<GRendererView.EventsHandler.TouchEvent> events = this.app.getEventsHandler().getEvents();

			// Check for touch events
			this.mechanics.handleTouches(dt, events);

			if (this.mechanics.isFinished()) {
				// stop the game, go to next state
				this.state.transitionTo(LevelState.FINISHED);
				// The finish transition has just filled fragments; -1 makes draw start from the
				// first one.
				this.fragmentIndex = -1;
			}
		} else if (this.state.getState() == LevelState.FINISHED) {
			// While fragments exist, events go only to the visible fragment; otherwise each UP
			// touch after the lock calls navigateBack.
			if (fragments.size() != 0) {
				if (this.fragment != null && this.fragment.isVisible()) {
					this.fragment.setEventsHandler(app.getEventsHandler());
					this.fragment.update(dt);
				}
			} else {
				ArrayList<GRendererView.EventsHandler.TouchEvent> events = app.getEventsHandler().getEvents();

				if (!inputLocked) {
					for (GRendererView.EventsHandler.TouchEvent ev : events) {
						if (ev.type == GRendererView.EventsHandler.TouchType.UP) {
							app.navigateBack();
						}
					}
				}
			}
		}
	}

	/**
	 * draw to a bitmap.
	 * 
	 * @param bmp
	 *            the bitmap being drawn to.
	 */
	@Override
	public boolean draw(final double dt, final Bitmap bmp) {
		if (this.canvas == null) {
			this.canvas = new Canvas(bmp);
		}

		if (this.state.getState() == LevelState.RUNNING) {
			// Clearing the fragment during play makes the FINISHED branch treat the first fragment
			// as not yet shown.
			this.fragment = null;
			this.mechanics.draw(dt, bmp);
		} else if (this.state.getState() == LevelState.FINISHED) {
			if (fragments.size() != 0) {
				// A fragment that has hidden itself counts as done, so the next is taken; past the
				// last one the screen navigates back and returns false.
				if (this.fragment == null || !this.fragment.isVisible()) {
					// move on to the next fragment
					this.fragmentIndex++;
					if (this.fragmentIndex >= fragments.size()) {
						// no fragments left, leave the screen
						this.app.navigateBack();
						return false;
					}
					//now show next fragment
					fragment = fragments.get(this.fragmentIndex);

					// A screen-sized ARGB copy of the last drawn frame becomes the fragment's
					// backdrop.
					Bitmap backdrop = Bitmap.createBitmap(
							ScreenTools.screenWidth, ScreenTools.screenHeight,
							Bitmap.Config.ARGB_8888);
					Canvas backdropCanvas = new Canvas(backdrop);
					backdropCanvas.drawBitmap(bmp, 0f, 0f, null);

					fragment.setBitmap(backdrop);
					fragment.show();
				}
				this.fragment.draw(dt, bmp, false);
			} else {
				// No achievements were won, so the mechanics draw the round result.
				this.mechanics.drawResult(dt, bmp);
			}
		}

		return true;
	}

	/**
	 * normal lifecycle plug.
	 */
	@Override
	public void show() {
		// Show the screen as play screen
		ScreenTools.fadeInLayout(this.app.getActivity(), R.layout.play);

		// if a new group was selected, start a round
		if (this.app.getGamePrefs().consumePendingSelect()) {
			// consumePendingSelect clears the flag set by GameProgress.applyGroup or its
			// constructor, so each selection starts exactly one round; later shows resume or
			// leave.
			startRound();
			startTime = System.currentTimeMillis();
		} else if ((this.state.getState() == LevelState.FINISHED && fragments.size() == 0)
				|| (System.currentTimeMillis() - startTime > 1000 * 3600)) {
			// finished with nothing left to show, or started over an hour ago
			app.navigateBack();
		} else {
			// resume game
			this.mechanics.resume();
		}

		// Clearing tasks also drops a pending unlock, so input is unlocked directly here.
		frameTimer.clear();
		inputLocked = false;

		setupBanner();
	}

	private void setupBanner() {
		// No banner when ads were removed, remote config turns banners off, or the level is a
		// tutorial.
		if (!this.app.getGamePrefs().shouldShowBanners()
				|| (this.app.getGamePrefs().getCurrentLevel().isTutorial())) {
			return;
		}
		FrameLayout bannerFrame = this.app.getActivity().findViewById(
				R.id.bannerAdFrame);

		// The previous banner is removed and destroyed so the frame never holds two ad views.
		if (this.adView != null) {
			bannerFrame.removeAllViews();
			this.adView.destroy();
		}
		this.adView = new AdView(app.getActivity());
		this.adView.setAdSize(AdSize.SMART_BANNER);
		// A remote config flag picks between two ad unit ids from resources.
		if (this.app.getRemoteConfigHelper().isEnabled("use_admob_banner2")) {
			this.adView.setAdUnitId(this.app.getActivity().getString(
					R.string.banner_ad_unit_id_v2));
		} else {
			this.adView.setAdUnitId(this.app.getActivity().getString(
					R.string.banner_ad_unit_id_v1));
		}
		bannerFrame.addView(this.adView);

		// The request is sent after a 3000 delay and only if a banner still exists then, since
		// hide sets adView to null.
		ScreenTools.runDelayed(new Runnable() {

			@Override
			public void run() {
				if (adView != null) {
					AdListener adListener = new AdListener() {

						@Override
						public void onAdLoaded() {
						}

						@Override
						public void onAdFailedToLoad(int errorCode) {
						}

						@Override
						public void onAdOpened() {
						}

						@Override
						public void onAdClosed() {
						}

						@Override
						public void onAdLeftApplication() {
						}

					};
					adView.setAdListener(adListener);
					AdRequest.Builder adRequest = new AdRequest.Builder();

					adRequest.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
					adRequest.addTestDevice("6B2C6EB31EED5C1C4BBE53A7FFD34134");
					adRequest.addTestDevice("7565D4A48881EF456C8827669B91B126");
					adRequest.addTestDevice("C6CCC82926F1D63F0E036CAFF79A41D4");
					// Load failures are reported to analytics instead of propagating.
					try {
						adView.loadAd(adRequest.build());
					} catch (Exception e) {

						AnalyticsTools.reportException(app.getActivity(), e, false);
					}
				}
			}
		}, 3000, true, this.app);
	}

	@Override
	public void hide(final boolean bSwitching) {
		// Play stops first; the banner frame may already be gone, hence the null check below.
		this.mechanics.stopPlaying();

		if (this.adView != null) {
			FrameLayout bannerFrame = this.app.getActivity().findViewById(
					R.id.bannerAdFrame);
			if (bannerFrame != null) {
				bannerFrame.removeAllViews();
			}

			try {
				this.adView.destroy();
			} catch (Exception e) {
			}
			this.adView = null;
		}
		// Removes the view with id play_root from the activity.
		ScreenTools.removeViewById(this.app.getActivity(), R.id.play_root);
	}

	/**
	 * Start a new round.
	 */
	private void startRound() {
		LevelGroup.Level tmpLevel = this.app.getGamePrefs().getCurrentLevel();
		// This screen is passed as the mechanics' listener.
		this.app.getGamePrefs().getMechanics().init(this, tmpLevel);

		this.frameTimer.clear();
		// From FINISHED this resets to RUNNING; from RUNNING it does nothing.
		this.state.transitionTo(LevelState.RUNNING);

		if (this.app.isTrackingGameplay()) {
			Tracker t = AnalyticsTools.getInstance().getTracker(
					AnalyticsTools.Target.APP);
			// Label such as "2-5", built from group index and level number.
			String level = tmpLevel.getGroupIndex() + "-"
					+ tmpLevel.getLevelNumber();
			t.send(new HitBuilders.EventBuilder().setCategory("Gameplay")
					.setAction("Start Round").setLabel(level).build());
		}
	}

	@Override
	public ScreenFactory.ScreenName getScreenName() {
		return ScreenFactory.ScreenName.PLAY;
	}

	/**
	 * precautionary overrides to the mechanics.
	 */
	@Override
	public boolean onBackPressed(final GameContext app) {
		// While the mechanics are busy or a done fragment is visible, back returns true without
		// the default handling in super.
		if (this.mechanics.isBusy()) {
			return true;
		}
		if (this.fragment != null && this.fragment.isVisible()
				&& this.fragment.isDone()) {
			return true;
		}
		return super.onBackPressed(app);
	}
}
