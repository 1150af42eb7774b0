/*
 * Callers attach a ComposeView, then push lists through setOpponents. The content reads both state
 * holders, so each push recomposes the grid without calling attach again.
 */
package com.torlenex.upwords.Kotlin

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

/**
 * Holds a list of "opponents" in Compose state and shows it
 * in a ComposeView through the given callbacks.
 */
class OpponentGridHost(
    private val callbacks: OpponentGridCallbacks
) {
    private val opponentsState = mutableStateOf<List<Map<String, String>>>(emptyList())
    private val loadedState = mutableStateOf(false)

    fun setOpponents(list: List<Map<String, String>>) {
        opponentsState.value = list
        // Set by the first list, even an empty one, and never cleared. The grid receives it as
        // authed.
        loadedState.value = true
    }

    fun attach(composeView: ComposeView) {
        // Disposes the composition when the view tree's lifecycle is destroyed, not when the view
        // is detached.
        composeView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
        composeView.setContent {
            OpponentGrid(
                opponents = opponentsState.value,
                authed = loadedState.value,
                callbacks = callbacks
            )
        }
    }
}
