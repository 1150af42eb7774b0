package com.torlenex.upwords;

import java.util.ArrayList;

/**
 * listener interface so classes, like AI, can get a notification when
 * find spot events are complete.
 */
abstract class ScoreMonkeyListener {
    /** Called when we are done finding the best spot. */
    public void findBestPlayComplete(GameMove bestMove) {}

    /**
     * findAllPlaysComplete()
     *      Called when we done finding all the possible open spots
     *
     */
    public void findAllPlaysComplete(ArrayList<GameMove> moveList) {}
}
