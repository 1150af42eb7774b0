/*
 * Holds stored composable lambdas that draw a bold, rounded-font "set default" label inside a Row,
 * for use as text button content. Each one looks up the localized string through the
 * LanguageManager singleton when it runs during composition, so the label reflects the language
 * set at that moment. As object properties, the lambda instances are created once and shared by
 * every caller. Colour comes from themedAttrColor with the languageOff attribute, and size from
 * fixedFontSize given 22f.
 */
package com.torlenex.upwords.Kotlin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.torlenex.upwords.LanguageManager
import com.torlenex.upwords.R

/**
 * A Singleton for the composable lambdas in the LanguageUI class, used as the content of its "set default" text buttons.
 */
internal object ComposableSingletonsLanguageUI {

  // region Read-only Properties

  val textButtonLambda1: @Composable RowScope.() -> Unit = {

    val languageToSetAsDefault =
      LanguageManager.getSingleton().getLocalizedString(R.string.set_default)

    val language =
      languageToSetAsDefault

    val bulo =
      FontFamily(
        Font(R.font.bulo_rounded_bold)
      )

    Text(
      text = language,
      color = themedAttrColor(attrRes = R.attr.languageOff),
      style =
      TextStyle(
        fontSize = fixedFontSize(unClippedSize = 22f),
        fontWeight = FontWeight.Bold,
        fontFamily = bulo
      )
    )
  }

  /**
   * Its body matches textButtonLambda1 line for line, so any change to the label's text, colour or
   * style must be made in both properties to keep the buttons alike.
   */
  val textButtonLambda2: @Composable RowScope.() -> Unit = { // this: RowScope

    val languageToSetAsDefault =
      LanguageManager.getSingleton().getLocalizedString(R.string.set_default)

    val language =
      languageToSetAsDefault

    val bulo =
      FontFamily(
        Font(R.font.bulo_rounded_bold)
      )

    Text(
      text = language,
      color = themedAttrColor(attrRes = R.attr.languageOff),
      style =
      TextStyle(
        fontSize = fixedFontSize(unClippedSize = 22f),
        fontWeight = FontWeight.Bold,
        fontFamily = bulo
      )
    )
  }

  // endregion Read-only Properties
}
