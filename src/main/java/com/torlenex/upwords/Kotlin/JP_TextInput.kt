/*
 * Draws one row holding a label, an outlined text field and a switch, and writes what the user
 * types back into the caller's `text` state. Input passes through the field's change handler,
 * which strips characters and truncates before storing. When `switchState` is given, it both
 * enables the field and is toggled by the switch. When it is null, the field is always enabled and
 * the switch is drawn fully transparent but still takes its space in the row.
 */
package com.torlenex.upwords.Kotlin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torlenex.upwords.R

/**
 * `textColor` and `textStyle` style the label `Text`, while `labelStyle` styles the typed text.
 * `maxLength` caps the stored string, not the visible width.
 */
@Composable
fun JP_TextInput(
    textColor: Color = themedAttrColor(R.attr.cellTitleColor),
    textStyle: TextStyle = TextStyle(
        fontSize = fixedFontSize(20f),
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily(Font(R.font.bulo_rounded_bold))
    ),
    labelColor: Color = themedAttrColor(R.attr.cellTitleColor),
    labelStyle: TextStyle = TextStyle(
        fontSize = fixedFontSize(20f),
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily(Font(R.font.bulo_rounded_bold))
    ),
    label: String = "Label",
    text: MutableState<String>,
    switchState: MutableState<Boolean>? = null,
    maxLines: Int = 1,
    singleLine: Boolean = false,
    maxLength: Int = 12
) {
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = textColor,
            style = textStyle
        )

        Spacer(modifier = Modifier.width(5.dp))

        // The field is editable when there is no switch state or when the switch is on, so turning
        // the switch off locks the current text.
        OutlinedTextField(
            value = text.value,
            enabled = switchState?.value ?: true,
            onValueChange = remember(singleLine, maxLength, text) {
                { newText: String ->
                    // Drop '~' when singleLine is set, otherwise drop spaces and line breaks
                    val cleanedText =
                        if (singleLine) newText.filter { it != '~' } else newText.filter { it != ' ' && it != '\n' && it != '\r' }
                    // Truncation runs after filtering, so dropped characters do not count toward
                    // the limit. For example, with `maxLength` 12 and `singleLine` false, pasting
                    // "hello world\nagain" filters to "helloworldagain" (15 chars) and stores
                    // "helloworldag".
                    text.value = cleanedText.take(maxLength)
                }
            },
            textStyle = labelStyle,
            singleLine = false, // Allow multiline
            maxLines = maxLines, // Limit visible lines
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier
                .weight(1f) // Make the text field take available space
                .height(50.dp)
        )

        Spacer(modifier = Modifier.width(5.dp))

        // With no switch state the switch reads as unchecked, and its handler writes nothing, so
        // tapping the invisible switch has no effect.
        Switch(
            checked = switchState?.value ?: false,
            onCheckedChange = remember(switchState) {
                { checked: Boolean ->
                    switchState?.value = checked
                }
            },
            modifier = if (switchState == null) Modifier.alpha(0f) else Modifier,
            colors = SwitchColors(
                checkedThumbColor = themedAttrColor(R.attr.iconColor),
                checkedTrackColor = themedAttrColor(R.attr.trackColor),
                checkedBorderColor = themedAttrColor(R.attr.iconColor),
                checkedIconColor = themedAttrColor(R.attr.switchColor),
                uncheckedThumbColor = Color.LightGray,
                uncheckedTrackColor = themedAttrColor(R.attr.trackColor),
                uncheckedBorderColor = themedAttrColor(R.attr.iconColor),
                uncheckedIconColor = themedAttrColor(R.attr.switchColor),
                disabledCheckedThumbColor = themedAttrColor(R.attr.switchColor),
                disabledCheckedTrackColor = themedAttrColor(R.attr.switchColor),
                disabledCheckedBorderColor = themedAttrColor(R.attr.switchColor),
                disabledCheckedIconColor = themedAttrColor(R.attr.switchColor),
                disabledUncheckedThumbColor = themedAttrColor(R.attr.switchColor),
                disabledUncheckedTrackColor = themedAttrColor(R.attr.switchColor),
                disabledUncheckedBorderColor = themedAttrColor(R.attr.iconColor),
                disabledUncheckedIconColor = themedAttrColor(R.attr.switchColor)
            )
        )
    }
}

/**
 * Keeps its own remembered state starting at "Name" and passes no switch state, so the field is
 * always enabled and the switch is hidden.
 */
@Composable
fun PreviewTextInput() {
    val name = remember { mutableStateOf("Name") }
    JP_TextInput(label = "Dank", text = name)
}
