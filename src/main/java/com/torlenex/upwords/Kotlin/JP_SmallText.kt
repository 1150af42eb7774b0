/*
 * Renders one Material3 Text with the caller's colour, in the same font family and weight as
 * JP_Container's header. It takes no modifier, so the parent alone decides its placement and
 * width.
 */
package com.torlenex.upwords.Kotlin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.torlenex.upwords.R

/**
 * Text in the app font; textSize goes through fixedFontSize, so it ignores the system font scale
 * like the other JP_ pieces.
 */
@Composable
fun JP_SmallText(
    text: String,
    textColor: Color,
    textSize: Float
) {
    Text(
        text = text,
        color = textColor,
        style = TextStyle(
            fontSize = fixedFontSize(textSize),
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily(Font(R.font.bulo_rounded_bold))
        )
    )
}
