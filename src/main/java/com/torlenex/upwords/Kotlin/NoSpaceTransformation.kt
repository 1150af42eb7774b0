/*
 * Shows text with every space removed while the stored text keeps them, and maps cursor offsets
 * between the stored and shown strings.
 */
package com.torlenex.upwords.Kotlin

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class NoSpaceTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val trimmed = text.text.replace(" ", "")
        val original = text.text
        return TransformedText(AnnotatedString(trimmed), object : OffsetMapping {
            // Counts the non-space characters before `offset`; in "a b", offset 2 maps to 1.
            override fun originalToTransformed(offset: Int): Int =
                original.take(offset).count { it != ' ' }

            // Walks the original until `offset` non-space characters are passed; in "a b", shown
            // offset 2 returns 3, just after 'b'.
            override fun transformedToOriginal(offset: Int): Int {
                var count = 0
                var i = 0
                while (i < original.length && count < offset) {
                    if (original[i] != ' ') count++
                    i++
                }
                return i
            }
        })
    }
}
