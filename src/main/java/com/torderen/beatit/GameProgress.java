package com.torderen.beatit;

import com.torderen.GameContext;
import com.torderen.beatit.state.Achievement2;
import com.torderen.beatit.state.AppState;
import com.torderen.beatit.state.GameMechanics;
import com.torderen.beatit.state.LevelData;
import com.torderen.beatit.state.LevelGroup;
import com.torderen.tool.AppTools;
import com.torderen.tool.BitmapTools;

/**
 * This class tracks the progress of a user and holds state that should be persisted to disk.
 */
public class GameProgress {

    /** The game blueprint. */
    private final LevelGroup[] groups;
    
    /** groupIndex into groups. */
    private int groupIndex;
    
    /** the level to play. */
    private int levelIndex;
    
    /** the achievements. */
    private final Achievement2[] achievements;
    
    /** the saved game state. */
    private final AppState prefs;
    
    /** control application of the groups setting. */
    private boolean pendingSelect;
    
    /** the application context. */
    private final GameContext app;
    
    /** the engine for running the game. */
    private final GameMechanics mechanics;
    
    /** the last applied group index, whose tunes are released when the group changes. */
    int lastGroupIndex = -1;
    
    /** the version at which the game was first installed. */
    private final int firstInstalledVersion;

    private boolean showAggressiveAds;

	private boolean adsRemoved;
    
    /**
     * Create the progress state from the saved preferences.
     * Allocates collaborators.
     * @param app the GameContext instance.
     */
    public GameProgress(final GameContext app) {
        this.app = app;
        this.prefs = AppState.getInstance(app.getActivity());
        this.mechanics = new GameMechanics();
        
        // -1 means the key was never stored, so the current version is written only on the first
        // run and later runs keep the original value.
        int n = this.prefs.getInt("prefFirstInstalledGameVersion", -1);
        if (n == -1) {
        	n = app.getVersionCode();
        	this.prefs.put("prefFirstInstalledGameVersion", n);
        }
        this.firstInstalledVersion = n;
        
        this.showAggressiveAds = this.prefs.getBoolean("prefShowAggressiveFullscreenAds", false);
        this.adsRemoved = this.prefs.getBoolean("prefAreAdsRemovedWithIap", false);
        
        // Starts true so the first show() of the play screen starts a round without a prior
        // applyGroup().
        this.pendingSelect = true;
        this.groups = createGroups();
        this.achievements = Achievement2.createAll(app);
        // The group index is restored from preferences, but the level index is not persisted and
        // always starts at 0.
        this.groupIndex = this.prefs.getInt("prefCurrentGroupIndex", 0);
        this.levelIndex = 0;
        this.numStars = this.prefs.getInt("prefNumStars", 0);
        
        AppTools.reportTampering(app);
    }
    
    /**
     * Create all groups.
     * @return the groups.
     */
    private LevelGroup[] createGroups() {
        // Eight groups; setGroupIndex() accepts only 0 to 7 to match, and LevelData's tables need
        // at least eight entries.
        LevelGroup[] result = new LevelGroup[8];
        for (int i = 0; i < result.length; i++) {
            result[i] = new LevelGroup(i, LevelData.unlockThresholds[i], 
                    LevelData.groupNames[i]);
        }
        return result;
    }
    
    /**
     * Accessor.
     * @return the value.
     */
    public AppState getPrefs() {
        return this.prefs;
    }
    
    /**
     * Accessor.
     * @return the value.
     */
    public GameMechanics getMechanics() {
        return this.mechanics;
    }
    
    /**
     * Accessor.
     * @return the value.
     */
    public Achievement2[] getAchievements() {
        return this.achievements;
    }
    
    /**
     * Check a boolean preference (true by default) to see if it is still true.
     * If it is, reset it to false.
     * @param id the ID of the preference.
     * @return true if the value was true before.
     */
    public boolean consumeOnceFlag(final String id) {
    	// Missing keys read as true, so the first call for an id returns true and every later call
    	// returns false, e.g. "x" gives true, then false.
    	boolean b = prefs.getBoolean("prefTrueOnce_" + id, true);
    	if (b) {
    		prefs.put("prefTrueOnce_" + id, false);
    	}
        return b;
    }
    
    /**
     * Play the click sound, if sound is enabled.
     */
    public void playClickSound() {
    	GameResources.getInstance().clickSound.play(prefs.isEnabled());
    }
    
    /**
     * Play the error sound, if sound is enabled.
     */
    public void playErrorSound() {
    	GameResources.getInstance().errorSound.play(prefs.isEnabled());
    }

	public boolean getAdsRemoved() {
		return adsRemoved;
	}
	
	public void setAdsRemoved(boolean b) {
		this.adsRemoved = b;
		// Written through to preferences so the purchase survives a restart.
		this.prefs.put("prefAreAdsRemovedWithIap", b);
	}
	
	public void purchaseRemoveAds(final GameContext.GameRunnable r) {
		// Ads are marked removed before the caller's runnable runs, so r already sees
		// getAdsRemoved() as true.
		this.app.purchaseItem("com.torderen.beatit.iap.removeads", new GameContext.GameRunnable() {
			
			@Override
			public void run() {
				setAdsRemoved(true);
				r.run();
			}
		});
	}
	
	public boolean shouldShowBanners() {
    	// Banners are hidden if either the purchase or the remote config flag says so.
    	return !getAdsRemoved() && !this.app.getRemoteConfigHelper().isEnabled("dont_show_banners");
    }

	public boolean shouldPromptRating() {
		// No rating prompt while aggressive ads are on or the config flag blocks it.
		return !showAggressiveAds && !this.app.getRemoteConfigHelper().isEnabled("prevent_from_rating_app");
	}

    /**
     * Flag that the group setting has changed.
     */
    public void applyGroup() {
        //mark that the group has been set
        pendingSelect = true;
        
        //clear old sounds, if set and the group has changed
        if (lastGroupIndex != -1 && lastGroupIndex != this.groupIndex) {
	        // Tunes are indexed by group; only the previously applied group's tunes are released,
	        // and never on the first call while lastGroupIndex is -1.
	        BitmapTools.LoopingSound[] looping = GameResources.getInstance().tunes[lastGroupIndex];
	        for (int i = 0; i < looping.length; i++) {
	        	looping[i].release();
	        }
        }
        // Recorded before loading, so the next call compares against this group.
        lastGroupIndex = this.groupIndex;
        
        //load the songs of the current level
        LevelGroup.SongEntry[] songs = getCurrentLevel().getSongs();
        // Songs of the current level are loaded on every call, even when the group is unchanged.
        for (int i = 0; i < songs.length; i++) {
        	songs[i].song.ensurePrepared();
        }
    }
    
    /**
     * Check and clear the flag that the group setting has changed.
     * @return true if the select was pending.
     */
    public boolean consumePendingSelect() {
        // Returns true at most once per applyGroup() call.
        if (pendingSelect) {
            pendingSelect = false;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * reified version of the level setting.
     * @return the current level.
     */
    public LevelGroup.Level getCurrentLevel() {
        return this.groups[groupIndex].getLevel(levelIndex);
    }
    
    /**
     * reified version of the group setting.
     * @return the current group.
     */
    public LevelGroup getCurrentGroup() {
        return this.groups[groupIndex];
    }
    
    /**
     * Set the current level.
     * @param i the index.
     */
    public void setLevelIndex(final int i) {
        // Not range-checked here; getCurrentLevel() passes it straight to the group.
        this.levelIndex = i;
    }
    
    /**
     * Set the current group.
     * @param i the index
     */
    public void setGroupIndex(final int i) {
    	// Out-of-range values are ignored, leaving both the field and the stored preference
    	// unchanged.
    	if (i >= 0 && i < 8) {
	        this.groupIndex = i;
	        this.prefs.put("prefCurrentGroupIndex", i);
    	}
    }
    
    /**
     * Get the current group.
     * @return the index
     */
    public int getGroupIndex() {
        return this.groupIndex;
    }
    
    /**
     * get a particular level.
     * @param groupIndex which group
     * @param levelIndex which level
     * @return the level
     */
    public LevelGroup.Level getLevel(final int groupIndex, final int levelIndex) {
        return this.groups[groupIndex].getLevel(levelIndex);
    }
    
    /** total number of stars. */
    private int numStars;
    
    /**
     * Get total number of stars.
     * @return the value
     */
    public int getNumStars() {
        return this.numStars;
    }
    
    /**
     * Set total number of stars.
     * @param numStars the value.
     */
    public void setNumStars(final int numStars) {
        // The caller passes the new total, not a delta; it is persisted on every set.
        this.numStars = numStars;
        this.prefs.put("prefNumStars", numStars);
    }
    
    /**
     * Get a level group.
     * @param i the index
     * @return the group
     */
    public LevelGroup getGroup(final int i) {
        return this.groups[i];
    }
}
