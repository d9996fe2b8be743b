/*
 * Defines the game's achievements and builds all 22 of them in a fixed order. Each achievement's
 * unlocked flag is saved in AppState under its preference key. createAll makes each achievement an
 * anonymous subclass whose check reads an AchievementStats snapshot or the shared game progress.
 * It then gives each achievement the id at the same array position and registers it in the static
 * id map. checkAll runs check only on achievements that are still locked and returns the indexes
 * that unlocked during that pass. AppState must be initialized before any achievement is built,
 * because the constructor reads the saved flag.
 */
package com.torderen.beatit.state;

import android.graphics.Bitmap;

import com.torderen.GameContext;
import com.torderen.beatit.GameProgress;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class Achievement2 {
  /**
   * Snapshot filled by the caller before checkAll. levelCleared drives Novice and improved drives
   * Improver. starStreak is compared with 3, and beatStreak with 4 to 7. allLevelsCleared only
   * decides whether the group-clear tests run at all.
   */
  public static class AchievementStats {
    public boolean allLevelsCleared;
    public boolean levelCleared;
    public boolean improved;
    public int beatStreak;
    public int starStreak;
  }

  /**
   * Filled by createAll, and a second createAll call replaces each entry with the new object for
   * the same id.
   */
  public static final HashMap<String, Achievement2> achievementsById =
      new HashMap<String, Achievement2>();

  /**
   * Matched to achievements purely by array index in createAll, so this order must follow the
   * creation order and hold at least as many ids as there are achievements.
   */
  private static final String[] achievementIds = {
    "ACHIEVEMENT_ID_PLACEHOLDER_01",
    "ACHIEVEMENT_ID_PLACEHOLDER_02",
    "ACHIEVEMENT_ID_PLACEHOLDER_03",
    "ACHIEVEMENT_ID_PLACEHOLDER_04",
    "ACHIEVEMENT_ID_PLACEHOLDER_05",
    "ACHIEVEMENT_ID_PLACEHOLDER_06",
    "ACHIEVEMENT_ID_PLACEHOLDER_07",
    "ACHIEVEMENT_ID_PLACEHOLDER_08",
    "ACHIEVEMENT_ID_PLACEHOLDER_09",
    "ACHIEVEMENT_ID_PLACEHOLDER_10",
    "ACHIEVEMENT_ID_PLACEHOLDER_11",
    "ACHIEVEMENT_ID_PLACEHOLDER_12",
    "ACHIEVEMENT_ID_PLACEHOLDER_13",
    "ACHIEVEMENT_ID_PLACEHOLDER_14",
    "ACHIEVEMENT_ID_PLACEHOLDER_15",
    "ACHIEVEMENT_ID_PLACEHOLDER_16",
    "ACHIEVEMENT_ID_PLACEHOLDER_17",
    "ACHIEVEMENT_ID_PLACEHOLDER_18",
    "ACHIEVEMENT_ID_PLACEHOLDER_19",
    "ACHIEVEMENT_ID_PLACEHOLDER_20",
    "ACHIEVEMENT_ID_PLACEHOLDER_21",
    "ACHIEVEMENT_ID_PLACEHOLDER_22",
  };

  /**
   * Not final because createAll assigns it after construction; it is null until then.
   */
  private String key;
  private final String title;
  private final String description;
  private final String prefKey;
  private final int points;

  /**
   * Cached copy of the persisted flag, loaded once in the constructor and written back by
   * setUnlocked.
   */
  private boolean unlocked;
  private Bitmap icon;
  private Bitmap grayIcon;
  /**
   * Only the Improver achievement sets this; it stays null for the others.
   */
  private String progressText = null;

  /**
   * refreshProgress is called from here, so a subclass override runs while the subclass is still
   * being constructed. Improver's override only needs prefKey, which is already assigned above.
   */
  public Achievement2(String title, String description, String prefKey, int points) {
    this.title = title;
    this.description = description;
    this.prefKey = prefKey;
    this.points = points;
    this.unlocked = AppState.getInstance().getBoolean(prefKey, false);
    refreshProgress();
  }

  /**
   * The key comes from the serial, so serial 3 gives "PREF_ACH_3" with 0 points.
   */
  public Achievement2(String title, String description, int serial) {
    this(title, description, "PREF_ACH_" + serial, 0);
  }

  public final String getTitle() {
    return title;
  }

  public final String getDescription() {
    return description;
  }

  public final void setIcons(Bitmap iconUnlocked, Bitmap iconGray) {
    this.icon = iconUnlocked;
    this.grayIcon = iconGray;
  }

  public final String getPrefKey() {
    return prefKey;
  }

  public final Bitmap getIcon() {
    return icon;
  }

  public final Bitmap getGrayIcon() {
    return grayIcon;
  }

  public final String getKey() {
    return key;
  }

  public final boolean isUnlocked() {
    return unlocked;
  }

  /**
   * Writes to the preferences only when the value changes, so repeated setUnlocked(true) calls
   * from checks cost no extra writes; passing false persists a relock.
   */
  public final void setUnlocked(boolean unlocked) {
    if (this.unlocked != unlocked) {
      this.unlocked = unlocked;
      AppState.getInstance().put(prefKey, unlocked);
    }
  }

  /**
   * An implementation signals success by calling setUnlocked(true); checkAll detects this by
   * reading isUnlocked after the call.
   */
  public abstract void check(AchievementStats stats);

  public final String getProgressText() {
    return progressText;
  }

  public final void setProgressText(String progressText) {
    this.progressText = progressText;
  }

  /**
   * No-op by default; subclasses that track a count override it to refresh progressText.
   */
  public void refreshProgress() {}

  /**
   * Already-unlocked entries are skipped, so their check never runs again. For example, if entries
   * 0 and 4 flip during this call, the result is [0, 4]. An empty array gives an empty list.
   */
  public static ArrayList<Integer> checkAll(Achievement2[] achievements, AchievementStats stats) {
    ArrayList<Integer> newlyUnlockedAchievements = new ArrayList<Integer>();
    for (int achIdx = 0; achIdx < achievements.length; achIdx++) {
      if (!achievements[achIdx].isUnlocked()) {
        achievements[achIdx].check(stats);
        if (achievements[achIdx].isUnlocked()) {
          newlyUnlockedAchievements.add(achIdx);
        }
      }
    }
    return newlyUnlockedAchievements;
  }

  public static Achievement2[] createAll(final GameContext context) {
    // In each assignment below, the left-hand index is evaluated before ser++ on the right, so
    // slot i receives serial i and the preference key "PREF_ACH_i".
    int ser = 0;
    final String[] ranks = {"Rookie", "Pro", "Expert", "Master", "Legend", "Ruler of the Universe"};
    // Paired with ranks by index, so for example "Master" unlocks at 200 total stars.
    final int[] talentBarPointRequirements = {10, 50, 120, 200, 350, 380};
    // 12 single achievements, 4 streak achievements and 6 ranks fill the 22 slots exactly.
    Achievement2[] achievements = new Achievement2[22];
    achievements[ser] =
        new Achievement2("Novice", "Clear one level", ser++) {
          @Override
          public void check(AchievementStats stats) {
            if (stats.levelCleared) {
              this.setUnlocked(true);
            }
          }
        };
    achievements[ser] =
        new Achievement2("Group Unlocked", "Unlock a new group", ser++) {
          @Override
          public void check(AchievementStats stats) {
            // Unlocks once the total star count reaches the unlock threshold of group 1.
            if (context.getGamePrefs().getGroup(1).isUnlockedAt(context.getGamePrefs().getNumStars())) {
              this.setUnlocked(true);
            }
          }
        };
    achievements[ser] =
        new Achievement2("Perfectionist", "Get all stars in a group", ser++) {
          @Override
          public void check(AchievementStats stats) {
            final LevelGroup currentGroup = context.getGamePrefs().getCurrentGroup();
            // Every one of the 16 levels in whichever group is current must have exactly 3 saved
            // stars, or the method returns without unlocking.
            for (int i = 0; i < 16; i++) {
              if (currentGroup.getLevel(i).getSavedStars() != 3) {
                return;
              }
            }
            this.setUnlocked(true);
          }
        };
    achievements[ser] =
        new Achievement2("Improver", "Improve your score 5 times", ser++) {
          @Override
          public void check(AchievementStats stats) {
            if (stats.improved) {
              // The counter lives under its own key, for example "PREF_ACH_3_PROGRESS", and goes
              // up once per check where improved is true. The fifth increment unlocks and clears
              // the progress text.
              int progress = AppState.getInstance().getInt(getPrefKey() + "_PROGRESS", 0) + 1;
              AppState.getInstance().put(getPrefKey() + "_PROGRESS", progress);
              if (progress >= 5) {
                setUnlocked(true);
                setProgressText(null);
              } else {
                refreshProgress();
              }
            }
          }

          @Override
          public void refreshProgress() {
            // Once the count reaches 5 the text is left unchanged; check clears it at that point.
            int progress = AppState.getInstance().getInt(getPrefKey() + "_PROGRESS", 0);
            if (progress < 5) {
              setProgressText("Improved " + progress + " times");
            }
          }
        };
    achievements[ser] =
        new Achievement2("All Star", "Win 3 stars 3 times in a row", ser++) {
          @Override
          public void check(AchievementStats stats) {
            if (stats.starStreak >= 3) {
              this.setUnlocked(true);
            }
          }
        };
    achievements[ser] =
        new Achievement2("Drummer", "Clear all levels in the first group", ser++) {
          @Override
          public void check(AchievementStats stats) {
            if (stats.allLevelsCleared) {
              // allLevelsCleared only gates when the test runs; the unlock still needs every level
              // of the listed groups to have a saved star.
              checkGroupsCleared(this, context.getGamePrefs(), new int[] {0});
            }
          }
        };
    achievements[ser] =
        new Achievement2("Funky", "Clear all Funk levels", ser++) {
          @Override
          public void check(AchievementStats stats) {
            if (stats.allLevelsCleared) {
              checkGroupsCleared(this, context.getGamePrefs(), new int[] {1});
            }
          }
        };
    achievements[ser] =
        new Achievement2("DJ", "Clear all Techno and Electronic levels", ser++) {
          @Override
          public void check(AchievementStats stats) {
            if (stats.allLevelsCleared) {
              checkGroupsCleared(this, context.getGamePrefs(), new int[] {2, 4});
            }
          }
        };
    achievements[ser] =
        new Achievement2("Rapper", "Clear all Old School and Hip Hop levels", ser++) {
          @Override
          public void check(AchievementStats stats) {
            if (stats.allLevelsCleared) {
              checkGroupsCleared(this, context.getGamePrefs(), new int[] {3, 6});
            }
          }
        };
    achievements[ser] =
        new Achievement2("Producer", "Clear all levels", ser++) {
          @Override
          public void check(AchievementStats stats) {
            if (stats.allLevelsCleared) {
              // Covers groups 0 through 7, so every level of all eight groups needs at least one
              // star.
              checkGroupsCleared(this, context.getGamePrefs(), new int[] {0, 1, 2, 3, 4, 5, 6, 7});
            }
          }
        };
    achievements[ser] =
        new Achievement2("Keymaster", "Unlock all groups", ser++) {
          @Override
          public void check(AchievementStats stats) {
            // Group 7 is treated as the last group to unlock.
            if (context.getGamePrefs().getGroup(7).isUnlockedAt(context.getGamePrefs().getNumStars())) {
              this.setUnlocked(true);
            }
          }
        };
    achievements[ser] =
        new Achievement2("Gamer", "Sign into Google Play Games", ser++) {
          @Override
          public void check(AchievementStats stats) {
            if (context.isGoogleConnected()) {
              this.setUnlocked(true);
            }
          }
        };

    // i runs from 0 to 3, giving beats 4 to 7. beats is a per-iteration final, so each anonymous
    // instance keeps its own threshold.
    for (int i = 0; i < 4; i++) {
      final int beats = i + 4;
      achievements[ser] =
          new Achievement2(beats + " In A Row", "Match " + beats + " beats in a row", ser++) {
            @Override
            public void check(AchievementStats stats) {
              if (stats.beatStreak >= beats) {
                this.setUnlocked(true);
              }
            }
          };
    }
    // rank is captured per iteration so each instance reads its own entry in
    // talentBarPointRequirements.
    for (int i = 0; i < ranks.length; i++) {
      final int rank = i;
      achievements[ser] =
          new Achievement2(ranks[i], "Earn " + talentBarPointRequirements[i] + " stars", ser++) {
            @Override
            public void check(AchievementStats stats) {
              if (context.getGamePrefs().getNumStars() >= talentBarPointRequirements[rank]) {
                this.setUnlocked(true);
              }
            }
          };
    }
    // Keys are assigned only here, after all entries exist, so getKey returns null for an
    // achievement built outside createAll.
    for (int i = 0; i < achievements.length; i++) {
      achievements[i].key = achievementIds[i];
      achievementsById.put(achievementIds[i], achievements[i]);
    }
    return achievements;
  }

  /**
   * Returns at the first level in any listed group with zero saved stars. It unlocks only if none
   * is found, and an empty groups array unlocks at once.
   */
  private static void checkGroupsCleared(
      Achievement2 achievement, GameProgress gameProgress, int[] groups) {
    for (int i = 0; i < groups.length; i++) {
      LevelGroup group = gameProgress.getGroup(groups[i]);
      for (int j = 0; j < 16; j++) {
        if (group.getLevel(j).getSavedStars() == 0) {
          return;
        }
      }
    }
    achievement.setUnlocked(true);
  }
}
