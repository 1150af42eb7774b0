/*
 * Builds a Compose screen where the user enables English and/or Spanish and picks one of them as
 * the default, then writes those choices back when the screen leaves composition. LanguageUI seeds
 * three pieces of state from LanguageManager, and the switch and button handlers change only that
 * in-memory state, so nothing is saved while the user is interacting. A DisposableEffect passes
 * the same state objects to saveDefaults on dispose. saveDefaults pushes the default and the
 * enabled list into LanguageManager, reapplies the word list settings, sends user info through
 * RestMonkey and restarts the app when the default changed. The handlers move the default off any
 * language that is switched off, and they switch on any language that is made the default.
 */
package com.torlenex.upwords.Kotlin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.TextButton
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.torlenex.upwords.GlobalMonkey
import com.torlenex.upwords.LanguageManager
import com.torlenex.upwords.R
import com.torlenex.upwords.RestMonkey

/**
 * All of the screen's editable state lives in the three remembered MutableState holders below, and
 * the user's edits stay in memory until the composable is disposed.
 */
@Composable
fun LanguageUI(onDismiss: () -> Unit) {

    val monkey = GlobalMonkey.getSingleton()

    // Each switch starts from what LanguageManager reports as enabled; remember keeps the user's
    // edits across recompositions, so changes made to LanguageManager elsewhere are not picked up
    // while the screen is shown.
    var englishSwitchState = remember { mutableStateOf(LanguageManager.getSingleton().hasEnglish()) }
    var spanishSwitchState = remember { mutableStateOf(LanguageManager.getSingleton().hasSpanish()) }
    // Holds the default as a language code; the UI compares it only with "en" and "es" to decide
    // which row gets the border and the default label.
    var defaultLanguage = remember { mutableStateOf(LanguageManager.getSingleton().currentLanguage()) }

    // The state starts Expanded and is not attached to any sheet in this code, so the check below
    // holds on first composition.
    val sheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Expanded
    )

    if (sheetState.currentValue != ModalBottomSheetValue.Hidden) {
        // Because the key is Unit, the effect is set up once, and its onDispose runs when
        // LanguageUI leaves composition or when the condition above stops holding. saveDefaults
        // receives the MutableState objects themselves rather than their values, so it reads the
        // user's final choices at dispose time, not the values from first composition.
        DisposableEffect(Unit) {
            // Cleanup when the sheet is hidden or removed
            onDispose {
                saveDefaults( defaultLanguage, monkey, englishSwitchState, spanishSwitchState )
            }
        }
    }

    AndroidViewBindingPreviewWrapper {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            themedAttrColor(R.attr.tableGradStartColor),
                            themedAttrColor(R.attr.tableGradEndColor)
                        )
                    )
                )
                .padding(15.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {

            val settings = remember { mutableStateOf(true) }

            Spacer( modifier = Modifier.height( 60.dp ))

            // Caps the card at 600dp so it does not stretch across wide screens; the card label is
            // the localized heading.
            JP_Container(
                modifier = Modifier
                    .widthIn(max = 600.dp),
                label = LanguageManager.getSingleton().getLocalizedString( R.string.languages ) ) {

                Column(
                    modifier = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Description Section
                    run {
                        Text(
                            text = LanguageManager.getSingleton().getLocalizedString( R.string.language_selection_description ),
                            color = themedAttrColor(R.attr.cellDescriptionColor),
                            style = TextStyle(
                                fontSize = fixedFontSize(20f),
                                fontWeight = FontWeight.Normal,
                                fontFamily = FontFamily(Font(R.font.bulo_rounded_bold))
                            )
                        )
                    }

                    Spacer(modifier = Modifier.height(20.dp))


                    Text(
                        text = LanguageManager.getSingleton().getLocalizedString( R.string.select_languages_instruction ),
                        color = themedAttrColor(R.attr.cellTitleColor),
                        style = TextStyle(
                            fontSize = fixedFontSize(22f),
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily(Font(R.font.bulo_rounded_bold))
                        )
                    )


                    Spacer(modifier = Modifier.height(20.dp))

                    // English Row
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(5.dp)
                            .then(
                                if (defaultLanguage.value == "en") {
                                    // Marks the default language's row with a rounded border; the
                                    // 5dp padding before it leaves space outside the border, and
                                    // the 12dp padding after it spaces the content inside.
                                    Modifier.border(4.dp, themedAttrColor(R.attr.languageOn), RoundedCornerShape(25.dp))
                                } else { Modifier }
                            )
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        run {
                            Text(
                                text = LanguageManager.getSingleton().getLocalizedString( R.string.english),
                                color = themedAttrColor(R.attr.cellTitleColor),
                                style = TextStyle(
                                    fontSize = fixedFontSize(22f),
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily(Font(R.font.bulo_rounded_bold))
                                )
                            )
                        }

                        // Two weighted spacers split the free width equally, so the default label
                        // or button sits centered between the language name and the switch.
                        Spacer(modifier = Modifier.weight(1f))


                        // The current default shows a static label in the highlight color, while a
                        // non-default row shows a button that makes that language the default.
                        if ( defaultLanguage.value == "en") {
                            Text(
                                text = LanguageManager.getSingleton().getLocalizedString( R.string.default_language ),
                                color = themedAttrColor(R.attr.languageOn),
                                style = TextStyle(
                                    fontSize = fixedFontSize(22f),
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily(Font(R.font.bulo_rounded_bold))
                                )
                            )
                        } else {
                            // Making English the default also switches English on, so the default
                            // does not point to a disabled language.
                            TextButton( onClick = { defaultLanguage.value = "en"
                                if ( !englishSwitchState.value ) { englishSwitchState.value = true }
                            } ) {
                                JP_SmallText(
                                    text = LanguageManager.getSingleton().getLocalizedString( R.string.root_language ),
                                    textColor = themedAttrColor(R.attr.trackColor),
                                    textSize = 15f,

                                    )
                            }
                        }

                        Spacer(modifier = Modifier.weight(1f))



                        // The handler applies the toggle first, then reverts it if both switches
                        // would be off. For example, turning English off while Spanish is already
                        // off leaves English on, and the default becomes "en". Example: with both
                        // on and the default "en", turning English off sets English to false,
                        // leaves Spanish true, and moves the default to "es". The sixteen
                        // SwitchColors arguments are positional: the checked colors come first,
                        // then the unchecked colors (with a light gray thumb), then the disabled
                        // colors.
                        Switch(
                            checked = englishSwitchState.value,
                            onCheckedChange = {
                                englishSwitchState.value = it
                                if ( !spanishSwitchState.value && !englishSwitchState.value ) { englishSwitchState.value = true }
                                if ( !englishSwitchState.value ) { defaultLanguage.value = "es"}
                                if ( !spanishSwitchState.value ) { defaultLanguage.value = "en"}
                            },
                            modifier = Modifier,
                            colors = SwitchColors(
                                themedAttrColor(R.attr.languageOn),
                                themedAttrColor(R.attr.trackColor),
                                themedAttrColor(R.attr.iconColor),
                                themedAttrColor(R.attr.switchColor),
                                Color.LightGray,
                                themedAttrColor(R.attr.trackColor),
                                themedAttrColor(R.attr.iconColor),
                                themedAttrColor(R.attr.switchColor),
                                themedAttrColor(R.attr.switchColor),
                                themedAttrColor(R.attr.switchColor),
                                themedAttrColor(R.attr.switchColor),
                                themedAttrColor(R.attr.switchColor),
                                themedAttrColor(R.attr.switchColor),
                                themedAttrColor(R.attr.switchColor),
                                themedAttrColor(R.attr.iconColor),
                                themedAttrColor(R.attr.switchColor),
                            )
                        )


                    }


                    Spacer(modifier = Modifier.height( 5.dp ))

                    // Spanish Row
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(5.dp)
                            .then(
                                if (defaultLanguage.value == "es") {
                                    Modifier.border(4.dp, themedAttrColor(R.attr.languageOn), RoundedCornerShape(25.dp))
                                } else { Modifier }
                            )
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        run {
                            Text(
                                text = LanguageManager.getSingleton().getLocalizedString( R.string.spanish),
                                color = themedAttrColor(R.attr.cellTitleColor),
                                style = TextStyle(
                                    fontSize = fixedFontSize(22f),
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily(Font(R.font.bulo_rounded_bold))
                                )
                            )
                        }

                        Spacer(modifier = Modifier.weight(1f))


                        // Same choice as the English row: the default gets the label, and the
                        // other row gets the make-default button.
                        if ( defaultLanguage.value == "es") {
                            Text(
                                text = LanguageManager.getSingleton().getLocalizedString( R.string.default_language ),
                                color = themedAttrColor(R.attr.languageOn),
                                style = TextStyle(
                                    fontSize = fixedFontSize(22f),
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily(Font(R.font.bulo_rounded_bold))
                                )
                            )
                        } else {
                            // Mirrors the English button, so choosing Spanish as the default also
                            // switches Spanish on.
                            TextButton( onClick = { defaultLanguage.value = "es"
                                if ( !spanishSwitchState.value ) { spanishSwitchState.value = true }
                            } ) {
                                JP_SmallText(
                                    text = LanguageManager.getSingleton().getLocalizedString( R.string.root_language ),
                                    textColor = themedAttrColor(R.attr.trackColor),
                                    textSize = 15f,

                                    )
                            }
                        }

                        Spacer(modifier = Modifier.weight(1f))



                        // Mirrors the English handler. Turning Spanish off while English is off is
                        // undone, and the default stays "en". Example: with both on and the
                        // default "es", turning Spanish off moves the default to "en".
                        Switch(
                            checked = spanishSwitchState.value,
                            onCheckedChange = {
                                spanishSwitchState.value = it
                                if ( !spanishSwitchState.value && !englishSwitchState.value ) { spanishSwitchState.value = true }
                                if ( !englishSwitchState.value ) { defaultLanguage.value = "es"}
                                if ( !spanishSwitchState.value ) { defaultLanguage.value = "en"}
                            },
                            modifier = Modifier,
                            colors = SwitchColors(
                                themedAttrColor(R.attr.languageOn),
                                themedAttrColor(R.attr.trackColor),
                                themedAttrColor(R.attr.iconColor),
                                themedAttrColor(R.attr.switchColor),
                                Color.LightGray,
                                themedAttrColor(R.attr.trackColor),
                                themedAttrColor(R.attr.iconColor),
                                themedAttrColor(R.attr.switchColor),
                                themedAttrColor(R.attr.switchColor),
                                themedAttrColor(R.attr.switchColor),
                                themedAttrColor(R.attr.switchColor),
                                themedAttrColor(R.attr.switchColor),
                                themedAttrColor(R.attr.switchColor),
                                themedAttrColor(R.attr.switchColor),
                                themedAttrColor(R.attr.iconColor),
                                themedAttrColor(R.attr.switchColor),
                            )
                        )


                    }


                }


            }

        }
    }



}

/**
 * Persists the screen's state. It is called only from the dispose callback, so it acts on whatever
 * the switches and the default hold when the screen goes away.
 */
private fun saveDefaults(
    defaultLanguage: MutableState<String>,
    monkey: GlobalMonkey,
    englishSwitchState: MutableState<Boolean>,
    spanishSwitchState: MutableState<Boolean>
) {
    // This comparison must run before setLanguage overwrites the current language. A true result
    // means the default did not change, so the restart below is skipped. For example, current "en"
    // and chosen "es" give false, which triggers a restart.
    val restartApp = LanguageManager.getSingleton().currentLanguage() == defaultLanguage.value

    monkey.print("Saving Defaults..")
    val listOfLanguages: MutableList<String> = mutableListOf()

    // Builds the list in fixed order, English then Spanish; the switch handlers never leave both
    // switches off through a toggle.
    if (  englishSwitchState.value ) { listOfLanguages.add("en") }
    if (  spanishSwitchState.value ) { listOfLanguages.add("es") }

    // The default and the enabled list are stored first, so the word list update, the user info
    // update and any restart all happen after LanguageManager holds the new settings.
    LanguageManager.getSingleton().setLanguage( defaultLanguage.value )
    LanguageManager.getSingleton().setLanguages(listOfLanguages)

    monkey.wordList.applyLanguageSettings(true)

    // The user info update is sent whether or not a restart follows.
    RestMonkey.getSingleton().updateUserInfo2()
    // The app restarts only when the chosen default differs from the language that was active when
    // the screen was disposed.
    if ( !restartApp ) {
        monkey.restartApp()
    }
}

/**
 * The preview renders the full screen with a no-op dismiss callback, so it still reads the
 * LanguageManager and GlobalMonkey singletons.
 */
@Preview(showBackground = true)
@Composable
fun PreviewLang() {
    LanguageUI(onDismiss = { /* No-op for preview */ })
}
