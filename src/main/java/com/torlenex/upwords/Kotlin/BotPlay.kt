/*
 * Shows a bot-game setup screen where the player types a nickname and, when more than one language
 * is available, taps an English or Spanish flag, then starts a match against the named bot. The
 * nickname and language are loaded from shared preferences into remembered state and written back
 * on every composition, when the effect below is disposed, and in the start handler when the
 * nickname is "Player1" after trimming. Starting closes the screen, then on the main dispatcher
 * creates the bot match after one second and opens the online games fragment after two seconds.
 */
package com.torlenex.upwords.Kotlin

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.torlenex.upwords.GlobalMonkey
import com.torlenex.upwords.LanguageManager
import com.torlenex.upwords.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun BotPlay(onDismiss: () -> Unit, botName: String ) {
    // The singleton supplies the preferences, their editor, the activity and the bot-match call
    // used below.
    val global = GlobalMonkey.getSingleton()
    // load defaults; start with mru nick or just "Player1"
    var nickDefault = global.upwordsPrefs.getString("botPlayNick", "noname")
    // "noname" marks that no bot-game nickname was stored yet. For example, with neither key
    // stored, this falls back to the general "nick" value and then to "Player1".
    if (nickDefault.equals("noname")) {
        nickDefault = global.upwordsPrefs.getString("nick", "Player1")
    }
    // `toString()` turns the nullable `getString` result into a plain String, and `remember` keeps
    // the first value across recompositions.
    val nick = remember { mutableStateOf(nickDefault.toString()) }
    // start with 'last used' language or current language
    val lang = remember { mutableStateOf( global.upwordsPrefs.getString("botLang", LanguageManager.getSingleton().currentLanguage()) ) }

    // Writes both state values through the editor, and `apply()` commits them in the background.
    fun saveDefaults() {
        global.upwordsPrefsEditor.putString("botPlayNick", nick.value)
        global.upwordsPrefsEditor.putString("botLang", lang.value)
        global.upwordsPrefsEditor.apply()
    }

    // This runs on every recomposition, so each recomposition after a nickname edit or flag tap
    // stores the current values.
    saveDefaults()

    var bottomSheetState = rememberModalBottomSheetState(ModalBottomSheetValue.Expanded)

    // The effect is keyed on Unit, so it registers once while this branch stays composed. It saves
    // the last values when the screen, or this branch, leaves composition.
    if (bottomSheetState.currentValue != ModalBottomSheetValue.Hidden) {
        DisposableEffect(Unit) {
            onDispose {
                saveDefaults()
            }
        }
    }

    AndroidViewBindingPreviewWrapper {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Center,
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
                .padding(15.dp)
        ) {
            Spacer(modifier = Modifier.height(60.dp))
            // bot game container
            JP_Container(modifier = Modifier.widthIn(max = 600.dp), label = LanguageManager.getSingleton().getLocalizedString(R.string.ai_bot_game)) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.padding(20.dp))
                {
                    JP_TextInput(label = LanguageManager.getSingleton().getLocalizedString(R.string.your_name),
                        text = nick)

                    Spacer(modifier = Modifier.height(30.dp))

                    // The flags appear only when more than one language is configured. Otherwise
                    // `lang` keeps its loaded value.
                    if (LanguageManager.getSingleton().currentLanguages().size > 1) {
                        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth())
                        {
                            // The painter follows `lang`, so a tap recomposes and swaps the
                            // selected and unselected images.
                            val englishPainter = painterResource(if (lang.value == "en") R.drawable.en_selected else R.drawable.en_unselected)
                            Image(painter = englishPainter, contentDescription = "English",
                                contentScale = ContentScale.Fit, modifier = Modifier
                                    .padding(10.dp)
                                    .width(50.dp)
                                    .clickable {
                                        lang.value = "en"
                                    })
                            val spanishPainter = painterResource(if (lang.value == "es") R.drawable.es_selected else R.drawable.es_unselected)
                            Image(painter = spanishPainter, contentDescription = "Spanish",
                                contentScale = ContentScale.Fit, modifier = Modifier
                                    .padding(10.dp)
                                    .width(50.dp)
                                    .clickable {
                                        lang.value = "es"
                                    })
                        }
                        Spacer(modifier = Modifier.height(30.dp))
                    }
                    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                        JP_Button(onClick = {
                            if (nick.value.trim() == "Player1") {
                                nick.value = "Player1"
                                saveDefaults()
                            }
                            onDismiss()
                            // start the game
                            GlobalScope.launch(Dispatchers.Main) {
                                delay(1000)
                                global.createBotMatch(botName)
                            }
                            // switch to the online tab
                            GlobalScope.launch(Dispatchers.Main) {
                                // The two-second delay schedules navigation one second after match
                                // creation starts.
                                delay(2000)
                                global.activity.popToOnlineGamesFragment()
                            }
                        }, text = LanguageManager.getSingleton().getLocalizedString(R.string.start_game))
                    }
                }
            }
        }
    }
}

@Preview (showBackground = true, showSystemUi = true)
@Composable
fun BotPlay()
{
    // Preview with a sample bot name and a no-op dismiss.
    BotPlay( onDismiss = {}, botName = "Hal")
}
