/*
 * Actions an opponent grid delegates to its host: loading avatars, finding or inviting players,
 * challenging, marking favorites and opening matchup records.
 */
package com.torlenex.upwords.Kotlin

import android.widget.ImageView

interface OpponentGridCallbacks {
    fun loadAvatar(imageView: ImageView, token: String?)
    fun byNickname()
    fun invite()
    fun challenge(opponent: Map<String, String>)
    fun setFavorite(nick: String?, favorite: Boolean)
    fun openMatchup(nick: String, wins: Int, losses: Int, ties: Int)
}
