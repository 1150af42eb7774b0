package com.torlenex.upwords.Kotlin

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Spaces are removed from what is shown only; the edited value keeps them.
 */
class NoSpaceTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val trimmed = text.text.replace(" ", "")
        return TransformedText(AnnotatedString(trimmed), OffsetMapping.Identity)
    }
}
