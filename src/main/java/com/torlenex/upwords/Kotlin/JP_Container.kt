/*
 * Draws a labelled panel in Compose: a header line in the app's rounded font, a 5dp gap, then two
 * nested boxes clipped to the same 15dp rounded shape. The outer box is filled with the shadow
 * colour. The inner box paints the cell colour over all of it except a bottom strip, so the
 * caller's content sits in a raised cell. Colours come from theme attributes through
 * themedAttrColor, and the header size goes through fixedFontSize.
 */
package com.torlenex.upwords.Kotlin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torlenex.upwords.R

/**
 * A titled card: label above a rounded cell whose shadow-coloured background shows as a 4dp strip
 * below it, the same raised look as JP_Button. modifier sizes the whole container.
 */
@Composable
fun JP_Container(
    modifier: Modifier = Modifier,
    label: String,
    content: @Composable () -> Unit
) {
    val shape = RoundedCornerShape(15.dp)
    // Only the bottom strip depends on this value. The inner cell still fills the full width, so
    // the shadow shows below the cell and never at its sides.
    val shadowOffsetY = 4.dp

    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        Text(
            text = label,
            color = themedAttrColor(R.attr.cellHeaderTextColor),
            style = TextStyle(
                fontSize = fixedFontSize(24f),
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.bulo_rounded_bold))
            ),
            modifier = Modifier.padding(start = 10.dp)
        )

        Spacer(modifier = Modifier.height(5.dp))

        // The outer box is the shadow; the inner one is the cell, lifted by shadowOffsetY.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(themedAttrColor(R.attr.cellBackgroundShadowColor))
        ) {
            // Padding comes before clip and background, so the inner fill and its rounded corners
            // stop 4dp above the outer box's bottom edge. That leaves the shadow colour visible
            // there. Putting the padding after background would paint over the strip.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = shadowOffsetY)
                    .clip(shape)
                    .background(themedAttrColor(R.attr.cellBackgroundColor))
            ) {
                // The content is drawn inside the clipped inner box with no padding of its own, so
                // it reaches the rounded edges unless it pads itself.
                content()
            }
        }
    }
}
