package com.torderen.beatit.state;

/**
 * The level tables: 8 groups of 16 levels.
 * <p>
 * A level plays a number of the group's tunes ({@link #songIndices}), each on 2 tiles, or on 3
 * tiles from {@link #currentLevel} of its group on. {@link #rowTiles} holds the tile rows
 * of a level, top to bottom; its sum is the song count times the tiles per song. Rows hold at
 * most 6 tiles and there are at most 5 rows, so every level fits below the separator of a
 * portrait phone; levels of up to 16 tiles use 4 by 4 rows, which gives the large tiles.
 * </p>
 */
public final class LevelData {

    private LevelData() {
    }

    /** Group names, in the order of GameResources' tune rows. */
    public static final String[] groupNames = {
            "Beats", "Funk", "Techno", "Old School", "Electronic", "Chill", "Hip Hop", "Fast"
    };

    /** Total stars needed to open each group. */
    public static final int[] unlockThresholds = { 0, 25, 35, 80, 150, 200, 250, 320 };

    /** Number of tunes of each group; must match GameResources' tune rows. */
    public static final int[] tunesPerGroup = { 12, 10, 11, 9, 11, 11, 11, 11 };

    /**
     * Per group, the first level with 3 tiles per song. Levels before it have 2 tiles per song and
     * use {@link #starThresholds}; it and the levels after it use {@link #lockedStarThresholds}.
     */
    public static final int[] currentLevel = { 6, 6, 7, 7, 8, 8, 8, 8 };

    /**
     * Moves for 1, 2 and 3 stars of a level with 2 tiles per song, indexed by song count. The
     * first is the move limit.
     */
    public static final int[][] starThresholds = {
            { 0, 0, 0 }, { 0, 0, 0 },
            { 14, 8, 5 }, { 19, 12, 8 }, { 24, 16, 11 }, { 29, 20, 14 }, { 34, 24, 17 },
            { 39, 28, 20 }, { 44, 32, 23 }, { 49, 36, 26 }, { 54, 40, 29 }, { 59, 44, 32 },
            { 64, 48, 35 },
    };

    /**
     * Moves for 1, 2 and 3 stars of a level with 3 tiles per song, indexed by song count. More
     * than 10 songs would not fit the screen.
     */
    public static final int[][] lockedStarThresholds = {
            { 0, 0, 0 }, { 0, 0, 0 },
            { 24, 16, 10 }, { 33, 23, 16 }, { 42, 30, 22 }, { 51, 37, 28 }, { 60, 44, 34 },
            { 69, 51, 40 }, { 78, 58, 46 }, { 87, 65, 52 }, { 96, 72, 58 },
            { 0, 0, 0 }, { 0, 0, 0 },
    };

    /** Songs per level; the count never falls within a group. */
    private static final int[][] songCounts = {
            { 2, 2, 3, 3, 4, 4, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8 },
            { 3, 3, 4, 4, 5, 5, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9 },
            { 4, 4, 5, 5, 6, 6, 7, 7, 7, 7, 8, 8, 9, 9, 10, 10 },
            { 4, 5, 5, 6, 6, 7, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9 },
            { 5, 5, 6, 6, 7, 7, 8, 8, 8, 8, 9, 9, 9, 10, 10, 10 },
            { 5, 6, 6, 7, 7, 8, 8, 9, 9, 9, 9, 9, 10, 10, 10, 10 },
            { 6, 6, 7, 7, 8, 8, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10 },
            { 6, 7, 8, 8, 9, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10 },
    };

    /** Indices into the group's tunes, per group and level. */
    public static final int[][][] songIndices = new int[8][16][];

    /** Tiles per row, per group and level. */
    public static final int[][][] rowTiles = new int[8][16][];

    static {
        for (int g = 0; g < 8; g++) {
            for (int level = 0; level < 16; level++) {
                int songs = songCounts[g][level];
                // A window of consecutive tunes, moved on by 5 each level, so all tunes take turns.
                songIndices[g][level] = new int[songs];
                for (int i = 0; i < songs; i++) {
                    songIndices[g][level][i] = (level * 5 + i) % tunesPerGroup[g];
                }
                int tiles = songs * (level < currentLevel[g] ? 2 : 3);
                // Up to 16 tiles in rows of at most 4, up to 25 in rows of 5, else 5 rows of 6.
                int rowCount = tiles <= 16 ? (tiles + 3) / 4 : tiles <= 25 ? (tiles + 4) / 5 : 5;
                rowTiles[g][level] = new int[rowCount];
                for (int r = 0; r < rowCount; r++) {
                    rowTiles[g][level][r] = tiles / rowCount + (r < tiles % rowCount ? 1 : 0);
                }
            }
        }
    }
}
