/*
 * Renders one opponent tile for a grid index by reading the player map at that index and checking
 * the player's nick against the shared snapshot map of favorites. The toggle action passes that
 * same favorites map and the sort-mode state on to toggleFavorite, and the challenge action goes
 * to the callbacks object.
 */
package com.torlenex.upwords.Kotlin

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

class OpponentGridItemContent(
    private val items: List<Map<String, String>>,
    private val favorites: SnapshotStateMap<String, Boolean>,
    private val callbacks: OpponentGridCallbacks,
    private val modeState: MutableState<SortMode>
) {

    @Composable
    fun LazyGridItemScope.Content(index: Int) {

        val p = items[index]
        // A player with no nick entry is checked under the same fallback key that the toggle uses,
        // so the lookup and the toggle stay consistent.
        val isFav = favorites.containsKey(p["nick"] ?: "")

        Tile(
            player = p,
            isFavorite = isFav,
            onToggleFavorite = {
                toggleFavorite(favorites, callbacks, modeState, p["nick"] ?: "")
            },
            onChallenge = { callbacks.challenge(p) },
            callbacks = callbacks
        )
    }
}
