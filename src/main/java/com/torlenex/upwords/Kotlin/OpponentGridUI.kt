/*
 * Renders a screen of previous opponents, each given as a string map with keys such as nick, wins,
 * losses, ties, streak, lastPlayed, firstPlayed, image and favorite. OpponentGrid keeps the chosen
 * sort mode and a favorites set, seeded from the maps whenever a new list arrives. It derives the
 * sorted or filtered list from both and lays out one tile per opponent. Taps go out through
 * OpponentGridCallbacks: invite, byNickname, setFavorite, openMatchup and loadAvatar. Numeric
 * fields are parsed leniently, so missing or malformed values count as zero.
 */
package com.torlenex.upwords.Kotlin

import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.torlenex.upwords.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Wraps the given callbacks in an OpponentGridHost.
 */
fun createOpponentGridHost(callbacks: OpponentGridCallbacks): OpponentGridHost = OpponentGridHost(callbacks)

@Composable
internal fun OpponentGrid(opponents: List<Map<String, String>>, authed: Boolean, callbacks: OpponentGridCallbacks) {
    var sortMode by remember { mutableStateOf(SortMode.RECENT) }
    // Keyed by nick; only presence matters, since every stored value is true.
    val favorites = remember { mutableStateMapOf<String, Boolean>() }

    // Re-runs when a different opponents list arrives, discarding local toggles and rebuilding
    // from the favorite flag equal to "1". Entries without a nick are skipped.
    LaunchedEffect(opponents) {
        favorites.clear()
        for (op in opponents) if (op["favorite"] == "1") op["nick"]?.let { favorites[it] = true }
    }

    // FAVORITES is offered only while at least one favorite exists; keying on the map size
    // rebuilds the list whenever a toggle adds or removes an entry.
    val sortModes = remember(favorites.size) {
        val list = mutableListOf(SortMode.RECENT, SortMode.MOST_PLAYED, SortMode.ALPHA)
        if (favorites.isNotEmpty()) list.add(SortMode.FAVORITES)
        list
    }

    // Also keyed on favorites.size so the favorites view refilters right after a toggle. Sorts are
    // stable, so ties keep input order. A missing lastPlayed reads as 0.0 and sinks to the end in
    // RECENT. MOST_PLAYED sums wins, losses and ties, e.g. 3 + 2 + 1 = 6.
    val sorted = remember(opponents, sortMode, favorites.size) {
        when (sortMode) {
            SortMode.RECENT -> opponents.sortedByDescending { getDouble(it, "lastPlayed") }
            SortMode.MOST_PLAYED -> opponents.sortedByDescending { getInt(it, "wins") + getInt(it, "losses") + getInt(it, "ties") }
            SortMode.ALPHA -> opponents.sortedBy { (it["nick"] ?: "").lowercase(Locale.getDefault()) }
            SortMode.FAVORITES -> opponents.filter { favorites.containsKey(it["nick"]) }.sortedByDescending { getDouble(it, "lastPlayed") }
        }
    }

    // Leaves the favorites view once the last favorite has been removed.
    fun toggleFavorite(nick: String) {
        // Flips presence in the set, then reports the new state, so the callback sees the same
        // value the UI shows.
        val nowFav = !favorites.containsKey(nick)
        if (nowFav) favorites[nick] = true else favorites.remove(nick)
        callbacks.setFavorite(nick, nowFav)
        if (favorites.isEmpty() && sortMode == SortMode.FAVORITES) sortMode = SortMode.RECENT
    }

    Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(themedAttrColor(R.attr.tableGradStartColor), themedAttrColor(R.attr.tableGradEndColor))))) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp).padding(top = 12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                ActionButton("Invite a Friend", R.drawable.share_icon, Modifier.weight(1f), callbacks::invite)
                ActionButton("By Nickname", R.drawable.at_icon, Modifier.weight(1f), callbacks::byNickname)
            }
            Spacer(Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                SortDropdown(sortMode, sortModes) { sortMode = it }
            }
            Spacer(Modifier.height(12.dp))

            // An empty list shows a loading message until authed is true, then an invitation
            // prompt.
            if (opponents.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = if (authed) "No previous opponents yet.\nInvite a friend to start one!" else "Loading…",
                        color = themedAttrColor(R.attr.cellDescriptionColor), fontSize = fixedFontSize(15f), fontFamily = buloBold, textAlign = TextAlign.Center
                    )
                }
            } else {
                // Adaptive columns fit as many 104dp-minimum columns as the width allows and share
                // the leftover space among them.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(104.dp), modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keying by nick keeps each tile's remembered state, such as interaction
                    // sources and the avatar view's tag, with the same opponent when the order
                    // changes.
                    items(count = sorted.size, key = { sorted[it]["nick"] ?: sorted[it].hashCode().toString() }) { idx ->
                        val op = sorted[idx]
                        val nick = op["nick"] ?: ""
                        Tile(
                            opponent = op, isFavorite = favorites.containsKey(nick),
                            onToggleFavorite = { toggleFavorite(nick) },
                            onClick = { if (nick.isNotEmpty()) callbacks.openMatchup(nick, getInt(op, "wins"), getInt(op, "losses"), getInt(op, "ties")) },
                            callbacks = callbacks
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ActionButton(title: String, icon: Int, modifier: Modifier, action: () -> Unit) {
    val bg = themedAttrColor(R.attr.buttonColor); val shadow = themedAttrColor(R.attr.buttonShadowColor); val text = themedAttrColor(R.attr.buttonTextColor)
    val src = remember { MutableInteractionSource() }
    // clickable comes before hardShadow, so the shadow strip also takes taps; indication = null
    // removes the press ripple.
    Row(modifier = modifier.height(52.dp).clickable(interactionSource = src, indication = null, onClick = action).hardShadow(RoundedCornerShape(12.dp), bg, shadow, 4.dp).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Icon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(18.dp), tint = text)
        Spacer(Modifier.width(8.dp))
        // Shrinks the title in 0.5sp steps from fixedFontSize(15f) down to 10sp so it stays on one
        // line.
        BasicText(title, modifier = Modifier.weight(1f), style = TextStyle(fontFamily = buloBoldItalic, color = text), softWrap = false, maxLines = 1, autoSize = TextAutoSize.StepBased(10.sp, fixedFontSize(15f), 0.5.sp))
    }
}

@Composable
private fun SortDropdown(current: SortMode, modes: List<SortMode>, onSelect: (SortMode) -> Unit) {
    // Opened by tapping the pill; closed on dismiss or after a selection.
    var open by remember { mutableStateOf(false) }
    val bg = themedAttrColor(R.attr.cellBackgroundColor); val shadow = themedAttrColor(R.attr.cellBackgroundShadowColor); val title = themedAttrColor(R.attr.cellTitleColor)
    Box {
        val src = remember { MutableInteractionSource() }
        Row(modifier = Modifier.clickable(interactionSource = src, indication = null, onClick = { open = true }).hardShadow(RoundedCornerShape(50), bg, shadow, 2.dp).padding(horizontal = 16.dp).height(36.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("Sort: ${current.label}  ▾", color = title, fontSize = fixedFontSize(14f), fontFamily = buloBold, maxLines = 1)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The selection is reported before the menu closes.
            for (m in modes) DropdownMenuItem(text = { Text(m.label, color = title, fontSize = fixedFontSize(15f), fontFamily = buloBold) }, onClick = { onSelect(m); open = false })
        }
    }
}

@Composable
private fun Tile(opponent: Map<String, String>, isFavorite: Boolean, onToggleFavorite: () -> Unit, onClick: () -> Unit, callbacks: OpponentGridCallbacks) {
    val nick = opponent["nick"] ?: ""
    // streak is signed: positive counts consecutive wins, negative counts losses, as subline reads
    // it.
    val wins = getInt(opponent, "wins"); val losses = getInt(opponent, "losses"); val streak = getInt(opponent, "streak")
    val title = themedAttrColor(R.attr.cellTitleColor); val desc = themedAttrColor(R.attr.cellDescriptionColor)

    Box {
        val src = remember { MutableInteractionSource() }
        Column(modifier = Modifier.fillMaxWidth().heightIn(min = 150.dp).clickable(interactionSource = src, indication = null, onClick = onClick).hardShadow(RoundedCornerShape(14.dp), themedAttrColor(R.attr.cellBackgroundColor), themedAttrColor(R.attr.cellBackgroundShadowColor), 5.dp).padding(top = 8.dp, bottom = 10.dp, start = 6.dp, end = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Avatar(opponent["image"] ?: "", callbacks)
            Spacer(Modifier.height(4.dp))
            AutoText(nick, title, 17f)
            // For example, 5–3 is drawn in green, 2–4 in red, and 3–3 in the title colour.
            Text("$wins–$losses", color = recordColor(wins, losses, title), fontSize = fixedFontSize(24f), fontFamily = buloBold, maxLines = 1)
            AutoText(subline(nick, wins, losses, streak), desc, 14f)
            Spacer(Modifier.height(8.dp))
            // A single space keeps the line's height when there is no first-match date, so tiles
            // stay aligned.
            AutoText(firstMatchLabel(getDouble(opponent, "firstPlayed")) ?: " ", desc, 12f)
        }
        val fsrc = remember { MutableInteractionSource() }
        // Declared after the column, so the star is drawn on top and its 40dp top-right corner
        // takes taps before the tile does.
        Box(modifier = Modifier.align(Alignment.TopEnd).size(40.dp).clickable(interactionSource = fsrc, indication = null, onClick = onToggleFavorite), contentAlignment = Alignment.CenterEnd) {
            Icon(painter = painterResource(if (isFavorite) R.drawable.star_filled_icon else R.drawable.star_border_icon), contentDescription = "Favorite", modifier = Modifier.padding(end = 5.dp).size(20.dp), tint = if (isFavorite) Color(0xFFF5C518) else desc.copy(alpha = 0.6f))
        }
    }
}

@Composable
private fun Avatar(url: String, callbacks: OpponentGridCallbacks) {
    val shape = RoundedCornerShape(11.dp)
    Box(modifier = Modifier.size(50.dp, 53.dp)) {
        // Drawn 3dp lower than the image (53dp box, 50dp image), so it shows as a dark ledge under
        // the avatar.
        Box(modifier = Modifier.align(Alignment.BottomCenter).size(50.dp).clip(shape).background(Color.Black.copy(alpha = 0.45f)))
        AndroidView(
            modifier = Modifier.align(Alignment.TopCenter).size(50.dp).clip(shape),
            factory = { ctx -> ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setImageResource(R.drawable.genavatar_icon) } },
            update = { view -> if (view.tag != url) { view.tag = url; view.setImageResource(R.drawable.genavatar_icon); if (url.isNotEmpty()) callbacks.loadAvatar(view, url) } }
        )
    }
}

@Composable
private fun AutoText(text: String, color: Color, size: Float) {
    // The minimum size is 70% of the requested size, e.g. 17f gives 11.9sp, reached in 0.5sp
    // steps.
    BasicText(text = text, modifier = Modifier.fillMaxWidth(), style = TextStyle(fontFamily = buloBold, color = color, textAlign = TextAlign.Center), softWrap = false, maxLines = 1, autoSize = TextAutoSize.StepBased((size * 0.7f).sp, fixedFontSize(size), 0.5.sp))
}

// Fills the shape with the shadow colour, then draws the face on top, lifted by depth at the bottom.
private fun Modifier.hardShadow(shape: Shape, face: Color, shadow: Color, depth: Dp): Modifier =
    this.clip(shape).background(shadow).padding(bottom = depth).clip(shape).background(face)

/**
 * Green when ahead, red when behind, the fallback colour when level.
 */
private fun recordColor(wins: Int, losses: Int, fallback: Color): Color = when {
    wins > losses -> Color(0xFF2E9E62); losses > wins -> Color(0xFFD8574F); else -> fallback
}

/**
 * For example, wins 4, losses 2 and streak 3 give "You lead · Won 3". A streak of -2 adds "Lost
 * 2". Streaks between -1 and 1 add nothing.
 */
private fun subline(nick: String, wins: Int, losses: Int, streak: Int): String {
    val lead = when { wins > losses -> "You lead"; losses > wins -> "$nick leads"; else -> "Tied" }
    return when {
        streak >= 2 -> "$lead · Won $streak"
        streak <= -2 -> "$lead · Lost ${-streak}"
        else -> lead
    }
}

/**
 * firstPlayed is taken as seconds since the epoch and scaled to milliseconds. A zero, negative or
 * missing value returns null. "MMM yy" gives a short month name and a two-digit year in the
 * default locale.
 */
private fun firstMatchLabel(firstPlayed: Double): String? {
    if (firstPlayed <= 0) return null
    val fmt = SimpleDateFormat("MMM yy", Locale.getDefault())
    return "First match ${fmt.format(Date((firstPlayed * 1000).toLong()))}"
}

/**
 * A missing or unparsable value yields 0, so the grid's sorting and labels never fail on bad
 * input.
 */
private fun getInt(map: Map<String, String>, key: String): Int = map[key]?.toIntOrNull() ?: 0
private fun getDouble(map: Map<String, String>, key: String): Double = map[key]?.toDoubleOrNull() ?: 0.0
