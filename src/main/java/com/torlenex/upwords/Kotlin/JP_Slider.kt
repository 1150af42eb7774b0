/*
 * Draws a themed on/off switch, centered in a row, whose value lives in a MutableState owned by
 * the caller. The switch reads that state on each composition and writes the new value back when
 * toggled. The preview supplies its own remembered state that starts switched on.
 */
package com.torlenex.upwords.Kotlin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp

import com.torlenex.upwords.R

/**
 * The caller must create and hold the checked state, so the same MutableState can drive other UI.
 * The modifier is passed to the Switch, not to the surrounding Row.
 */
@Composable
fun JP_Slider(
    color: Color = themedAttrColor(R.attr.cellTitleColor),
    style: TextStyle = TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily(Font(R.font.bulo_rounded_bold))
    ),
    modifier: Modifier = Modifier,
    checked: MutableState<Boolean>
) {
    Row(
        horizontalArrangement = Arrangement.Center, // Centers horizontally
        verticalAlignment = Alignment.CenterVertically // Centers vertically
    ) {
        // Checked and unchecked share the same track, border and icon colors, so the thumb color
        // (iconColor versus light grey) is the only visual cue. All disabled states use
        // switchColor.
        Switch(
            checked = checked.value,
            onCheckedChange = { checked.value = it },
            colors = SwitchColors(
                checkedThumbColor = themedAttrColor(R.attr.iconColor),
                checkedTrackColor = themedAttrColor(R.attr.trackColor),
                checkedBorderColor = themedAttrColor(R.attr.switchColor),
                checkedIconColor = themedAttrColor(R.attr.switchColor),
                uncheckedThumbColor = Color.LightGray, // Grey thumb when off
                uncheckedTrackColor = themedAttrColor(R.attr.trackColor),
                uncheckedBorderColor = themedAttrColor(R.attr.switchColor),
                uncheckedIconColor = themedAttrColor(R.attr.switchColor),
                disabledCheckedThumbColor = themedAttrColor(R.attr.switchColor),
                disabledCheckedTrackColor = themedAttrColor(R.attr.switchColor),
                disabledCheckedBorderColor = themedAttrColor(R.attr.switchColor),
                disabledCheckedIconColor = themedAttrColor(R.attr.switchColor),
                disabledUncheckedThumbColor = themedAttrColor(R.attr.switchColor),
                disabledUncheckedTrackColor = themedAttrColor(R.attr.switchColor),
                disabledUncheckedBorderColor = themedAttrColor(R.attr.switchColor),
                disabledUncheckedIconColor = themedAttrColor(R.attr.switchColor)
            ),
            modifier =  modifier
        )
    }
}

@Preview
@Composable
fun PreviewSlider(){
    // remember keeps the state across recompositions. Without it, every recomposition would reset
    // the switch to true.
    val state = remember { mutableStateOf(true) }
    JP_Slider(checked = state)
}
