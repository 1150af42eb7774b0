/*
 * Callback that placeTilesOnBoard calls when its tile animations are done.
 */
package com.torlenex.upwords;

abstract class GameMoveListener {
    public abstract void done();
}
