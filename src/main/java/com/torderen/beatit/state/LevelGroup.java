/*
 * A group of 16 levels built from the static LevelData tables, indexed by group and level, with
 * each level's saved star count persisted in AppState. The group builds its song list once from
 * GameResources, and each level picks its own songs by index into that shared array and caches the
 * result. The constructor reads AppState through Level, so AppState must be initialized first, and
 * getSongs needs GameResources.
 */
package com.torderen.beatit.state;

import com.torderen.beatit.GameResources;
import com.torderen.tool.BitmapTools.LoopingSound;

public class LevelGroup {

  private final String groupName;
  private final int groupIndex;
  /**
   * Total stars needed to open this group; isUnlockedAt compares the count with >=.
   */
  private final int unlockThreshold;

  private final Level[] levels;

  /**
   * A non-static inner class, so each level reads its enclosing group's index and song list.
   */
  public class Level {
    private final int levelNumber;
    private final int[] starThresholds;
    private final int[] rowTiles;
    private final int[] songIndices;
    private final int tilesPerSong;

    private int savedStars;

    public Level(int levelNumber, int[] starThresholds, int[] rowTiles, int[] songIndices) {
      this.levelNumber = levelNumber;
      this.starThresholds = starThresholds;
      this.rowTiles = rowTiles;
      this.songIndices = songIndices;
      // Row tiles are split evenly across the songs: tiles {4,4,4} with 2 songs give 6 per song. A
      // sum of 10 with 3 songs throws, and zero songs makes the modulo throw ArithmeticException.
      int sum = 0;
      for (int i = 0; i < rowTiles.length; i++) {
        sum += rowTiles[i];
      }
      if (sum % songIndices.length != 0) throw new IllegalStateException();
      tilesPerSong = sum / songIndices.length;
      savedStars = AppState.getInstance().getInt(prefKey(), 0);
    }

    public int getGroupIndex() {
      return groupIndex;
    }

    public int getLevelNumber() {
      return levelNumber;
    }

    public int getSongCount() {
      return songIndices.length;
    }

    public int getTilesPerSong() {
      return tilesPerSong;
    }

    /**
     * A level is current when it equals the group's current level; in group 0 the following level
     * also counts.
     */
    public boolean isCurrent() {
      return LevelData.currentLevel[groupIndex] == this.levelNumber
          || groupIndex == 0 && LevelData.currentLevel[0] + 1 == this.levelNumber;
    }

    public int[] getRowTiles() {
      return rowTiles;
    }

    private SongEntry[] cachedSongs = null;

    public SongEntry[] getSongs() {
      if (cachedSongs == null) {
        cachedSongs = songsFor(songIndices);
      }
      return cachedSongs;
    }

    public int[] getStarThresholds() {
      return starThresholds;
    }

    /**
     * Lower scores earn more stars, and starThresholds[2] is the strictest. With {30,20,10}, a
     * score of 10 gives 3 stars, 15 gives 2, 25 gives 1 and 31 gives 0.
     */
    public int getStars(int playerScore) {
      return playerScore <= starThresholds[2]
          ? 3
          : playerScore <= starThresholds[1] ? 2 : playerScore <= starThresholds[0] ? 1 : 0;
    }

    public int getSavedStars() {
      return savedStars;
    }

    /**
     * Writes through without comparing to the old value, so a caller can also lower the saved
     * count.
     */
    public void setSavedStars(int stars) {
      savedStars = stars;
      AppState.getInstance().put(prefKey(), stars);
    }

    private String prefKey() {
      // For example, group 2, level 5 gives "prefLevelData_2_5".
      return "prefLevelData_" + getGroupIndex() + "_" + levelNumber;
    }

    public boolean isTutorial() {
      // Only levels 0 and 1 of group 0 are tutorials.
      return this.levelNumber < 2 && groupIndex == 0;
    }
  }

  public static class SongEntry {
    public final LoopingSound song;
    public final float speed;
    public final float difficulty;

    public SongEntry(LoopingSound song, float speed, int difficulty) {
      this.song = song;
      this.speed = speed;
      this.difficulty = difficulty;
    }
  }

  private SongEntry[] songsCache;

  public LevelGroup(int groupIndex, int unlockThreshold, String name) {
    this.groupIndex = groupIndex;
    this.groupName = name;
    this.unlockThreshold = unlockThreshold;
    levels = new Level[16];
    for (int level = 0; level < levels.length; level++) {
      int[] songIndices = LevelData.songIndices[groupIndex][level];
      // Levels at or past the group's current level take the locked threshold table; both tables
      // are indexed by the level's song count.
      boolean lockedLevel = level >= LevelData.currentLevel[groupIndex];
      int[] starThresholds =
          lockedLevel
              ? LevelData.lockedStarThresholds[songIndices.length]
              : LevelData.starThresholds[songIndices.length];
      // A zero first threshold is rejected, and the message records the level, song count, locked
      // flag and threshold.
      if (starThresholds[0] == 0) {
        throw new IllegalStateException(
            level + " " + songIndices.length + " " + lockedLevel + " " + starThresholds[0]);
      }
      levels[level] =
          new Level(
              level, starThresholds, LevelData.rowTiles[groupIndex][level], songIndices);
    }
  }

  public SongEntry[] getSongs() {
    if (songsCache == null) {
      GameResources res = GameResources.getInstance();
      // One entry per tune, built from the GameResources parallel arrays at the same group and
      // tune index.
      songsCache = new SongEntry[res.tunes[groupIndex].length];
      for (int i = 0; i < songsCache.length; i++) {
        songsCache[i] =
            new SongEntry(
                res.tunes[groupIndex][i], res.tuneVolumes[groupIndex][i], res.tuneBeats[groupIndex][i]);
      }
    }
    return songsCache;
  }

  /**
   * Picks from the group's shared list by index, so songIndices {2,0} yields entries 2 and then 0,
   * and an index may repeat.
   */
  private SongEntry[] songsFor(int[] songIndices) {
    SongEntry[] songs = getSongs();
    SongEntry[] levelSongs = new SongEntry[songIndices.length];
    for (int i = 0; i < songIndices.length; i++) {
      levelSongs[i] = songs[songIndices[i]];
    }
    return levelSongs;
  }

  public int getUnlockThreshold() {
    return unlockThreshold;
  }

  public boolean isUnlockedAt(int points) {
    return points >= getUnlockThreshold();
  }

  public Level getLevel(int levelIndex) {
    return levels[levelIndex];
  }
}
