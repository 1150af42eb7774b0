/*
 * Lists the sort orders, each paired with its display label.
 */
package com.torlenex.upwords.Kotlin

enum class SortMode(val label: String) {
    RECENT("Recent"),
    MOST_PLAYED("Most Played"),
    ALPHA("A–Z"),
    FAVORITES("Favorites")
}
