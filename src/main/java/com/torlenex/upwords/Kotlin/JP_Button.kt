/*
 * Draws a raised, themed Compose button whose shadow is a colored strip under it, and which
 * shrinks while held. A touch filter on the outer box fires onClick when a finger goes down, not
 * when it lifts, and sets a pressed flag. That flag drives the scale animation. The inner Material
 * Button only draws the face, because its own onClick is empty. The dropDown flag picks one of two
 * themed color sets for the face, text and shadow.
 */
package com.torlenex.upwords.Kotlin

import android.view.MotionEvent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonElevation
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.torlenex.upwords.R

/**
 * Default colors read themed attributes chosen by dropDown, so changing dropDown without passing
 * colors or textColor switches both together.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun JP_Button(
    onClick: () -> Unit,
    dropDown: Boolean = true,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(8.dp),
    colors: ButtonColors = ButtonDefaults.buttonColors(
        containerColor = themedAttrColor(
            if (dropDown) R.attr.dropDownButtonColor else R.attr.buttonColor,
        ),
        disabledContainerColor = Color.Gray.copy(alpha = 0.3f),
        disabledContentColor = Color.Gray
    ),
    elevation: ButtonElevation? = ButtonDefaults.buttonElevation(),
    border: BorderStroke? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    text: String,
    textColor: Color =
        themedAttrColor(if (dropDown) R.attr.dropDownButtonTextColor else R.attr.buttonTextColor),
    textStyle: TextStyle = TextStyle(
        fontSize = fixedFontSize(24f),
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily(Font(R.font.bulo_rounded_bold)),
    )
) {
    // Set only by the touch filter below; it is read only to choose the scale target.
    var isPressed by remember { mutableStateOf(false) }

    // Held buttons animate down to 90% of their size, and release animates back to 100%.
    val scale by animateFloatAsState(targetValue = if (isPressed) 0.90f else 1.0f)

    // The inner button is drawn this far above its slot, so the bottom 4dp of the box background
    // shows as the shadow. The clip cuts off the top 4dp that rises past the box.
    val shadowOffsetY = 4.dp

    val mainModifier = Modifier
        .scale(scale)
        .pointerInteropFilter(
            onTouchEvent = {
                when (it.action) {
                    // The click fires at touch down, before release. Returning true consumes every
                    // event, so a disabled button neither fires nor shrinks.
                    MotionEvent.ACTION_DOWN -> if (enabled) {
                        onClick()
                        isPressed = true
                    }
                    // Release clears the flag even when disabled.
                    MotionEvent.ACTION_UP -> {
                        isPressed = false
                    }
                }
                true
            }
        )
        .clip(shape)

    // The box background shows below the raised button as its shadow
    Box(modifier = mainModifier.background(themedAttrColor(
        if (dropDown) R.attr.dropDownButtonShadowColor else R.attr.buttonShadowColor)
    ), contentAlignment = Alignment.TopStart) {
        // The caller's modifier goes on this inner button, not the outer box. It is padded to at
        // least 120 by 48 dp.
        Button(
            onClick = {}, // Prevent duplicate onClick
            modifier = modifier
                .defaultMinSize(minWidth = 120.dp, minHeight = 48.dp)
                .offset(y = -shadowOffsetY),
            enabled = enabled,
            shape = shape,
            colors = colors,
            elevation = elevation,
            border = border,
            contentPadding = contentPadding,
            interactionSource = interactionSource
        ) {
            Text(text, color = textColor, style = textStyle)
        }
    }
}

/**
 * Shows the dropDown color set, since dropDown defaults to true.
 */
@Preview
@Composable
fun JP_ButtonPreview() {
    JP_Button(onClick = { }, text = "asdf")
}
