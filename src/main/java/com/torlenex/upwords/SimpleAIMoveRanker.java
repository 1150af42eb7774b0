/*
 * Adjusts a move's raw score by the letters it places, adding for rare letters and subtracting for
 * common ones, so moves that use up rare tiles rank higher. The letter groups and the weight
 * switch from an early set to a late set once the player's bonus count is 25 or lower.
 */
package com.torlenex.upwords;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SimpleAIMoveRanker {


    // ----------------------------------
    // rare/common letter groups by phase
    // ----------------------------------
    private static final Set<String> RARE_EARLY = new HashSet<>(
            Arrays.asList("J", "QU", "V", "X", "Z")
    );
    private static final Set<String> COMMON_EARLY = new HashSet<>(
            Arrays.asList("S", "R", "D")
    );
    private static final Set<String> RARE_LATE = new HashSet<>(
            Arrays.asList("B", "J", "K", "QU", "V", "X", "Z")
    );
    private static final Set<String> COMMON_LATE = new HashSet<>(
            Arrays.asList("A", "D", "E", "H", "I", "N", "O", "R", "S", "T")
    );

    // rankForScore()
    public static int rankForScore(int score,
                                   List<Tile> playedTiles,   // letters this move places
                                   int myBonusesLeft) {

        // early vs late game
        Set<String> rare = (myBonusesLeft > 25) ? RARE_EARLY : RARE_LATE;
        Set<String> common = (myBonusesLeft > 25) ? COMMON_EARLY : COMMON_LATE;
        // More than 25 bonuses left counts as early, with weight 2; 25 or fewer counts as late,
        // with weight 4.
        int weight = (myBonusesLeft > 25) ? 2 : 4;

        int tweak = 0;
        for (Tile t : playedTiles) {
            // Letters are upper-cased before matching, so lowercase tiles count the same, and a
            // multi-letter tile such as QU matches as a whole.
            String L = t.letter.toUpperCase();
            if (rare.contains(L)) {
                tweak += weight;
            }
            if (common.contains(L)) {
                tweak -= weight;
            }
            // S takes 1 more off on top of its common-letter penalty, since it appears in both
            // common sets.
            if (L.equals("S")) {
                tweak -= 1;
            }
        }

        // extra weight per played tile when none are left
        if (myBonusesLeft == 0)
            tweak += playedTiles.size() * 2;

        // Example with score 10 placing QU and S: early gives +2, -2 and -1, so 9; late with 0
        // bonuses gives +4, -4, -1 and +4 for two tiles, so 13.
        return score + tweak;
    }

}
