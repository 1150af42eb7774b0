/*
 * Builds a pass-and-play setup form with four player names, on/off switches for the second to
 * fourth seats, an optional language picker and a start button. Each value is read once from
 * gm.upwordsPrefs into remembered state. The state holders go straight to the input widgets, and
 * saveDefaults writes them back. startGame fills blank names, saves, calls onDismiss, then asks
 * GlobalMonkey to create the game and move the activity to its games screen. A dispose hook also
 * saves, so edits are kept when the form leaves composition without a game being started.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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

@Composable
fun PassPlayUI(onDismiss: () -> Unit) {
    val gm                          = GlobalMonkey.getSingleton()
    // remember means the prefs are read only on the first composition, and later recompositions
    // keep the edited values. "Player1" to "Player4" are used when a key has never been saved.
    val player0Name                 = remember { mutableStateOf(gm.upwordsPrefs.getString("passAndPlay0", "Player1").toString() ) }
    val player1Name                 = remember { mutableStateOf(gm.upwordsPrefs.getString("passAndPlay1", "Player2").toString() ) }
    val player2Name                 = remember { mutableStateOf(gm.upwordsPrefs.getString("passAndPlay2", "Player3").toString() ) }
    val player3Name                 = remember { mutableStateOf(gm.upwordsPrefs.getString("passAndPlay3", "Player4").toString() ) }
    // Seat 0 has no switch and takes part in every game. Seat 1 defaults to on and seats 2 and 3
    // to off, so a first launch shows two active players.
    val isPlayer1Active             = remember { mutableStateOf( gm.upwordsPrefs.getBoolean("isPlayer1Active", true)) }
    val isPlayer2Active             = remember { mutableStateOf( gm.upwordsPrefs.getBoolean("isPlayer2Active", false)) }
    val isPlayer3Active             = remember { mutableStateOf( gm.upwordsPrefs.getBoolean("isPlayer3Active", false)) }
    // When no language has been saved, the one LanguageManager reports as current is used.
    val selectedLang                = remember { mutableStateOf( gm.upwordsPrefs.getString("passAndPlayLang", LanguageManager.getSingleton().currentLanguage())) }


    // Writes all eight values through the shared editor under the same keys they were loaded from.
    // apply() queues the write without waiting for it. startGame calls this, and so does the
    // dispose hook below.
    fun saveDefaults() {
        gm.upwordsPrefsEditor.putString("passAndPlay0", player0Name.value)
        gm.upwordsPrefsEditor.putString("passAndPlay1", player1Name.value)
        gm.upwordsPrefsEditor.putString("passAndPlay2", player2Name.value)
        gm.upwordsPrefsEditor.putString("passAndPlay3", player3Name.value)
        gm.upwordsPrefsEditor.putBoolean("isPlayer1Active", isPlayer1Active.value)
        gm.upwordsPrefsEditor.putBoolean("isPlayer2Active", isPlayer2Active.value)
        gm.upwordsPrefsEditor.putBoolean("isPlayer3Active", isPlayer3Active.value)
        gm.upwordsPrefsEditor.putString("passAndPlayLang", selectedLang.value)
        gm.upwordsPrefsEditor.apply()
    }


    // trim() makes whitespace-only names count as blank, so "   " in the first field becomes
    // "Player1". Every seat is filled, whether its switch is on or off.
    fun startGame() {
        if(player0Name.value.trim().equals(""))
            player0Name.value = "Player1"

        if(player1Name.value.trim().equals(""))
            player1Name.value = "Player2"

        if(player2Name.value.trim().equals(""))
            player2Name.value = "Player3"

        if(player3Name.value.trim().equals(""))
            player3Name.value = "Player4"

        // Saving comes before onDismiss and game creation, so the cleaned names and switches are
        // already in prefs when those calls run.
        saveDefaults()

        onDismiss()

        gm.createPassAndPlay()
        gm.activity.popToOnlineGamesFragment()
    }



    val bottomSheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Expanded
    )
    // The state starts Expanded, so the effect is composed at once. DisposableEffect keyed on Unit
    // runs its body only once, and onDispose fires when the effect leaves composition. That
    // happens either when the whole composable is removed or when this condition turns false
    // because the value became Hidden, and both paths save the current fields.
    if(bottomSheetState.currentValue != ModalBottomSheetValue.Hidden) {
        DisposableEffect( Unit ) {
            onDispose {
                saveDefaults()
            }
        }
    }



    AndroidViewBindingPreviewWrapper {

            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.verticalGradient(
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

                val visibleState = remember { mutableStateOf(true) }

                Spacer(Modifier.height(60.dp))

                JP_Container(
                    modifier = Modifier.widthIn(max = 600.dp),
                    label = LanguageManager.getSingleton().getLocalizedString(R.string.pass_and_play),

                ) {

                    Column(modifier = Modifier.padding(10.dp)) {
                        // Each field gets the MutableState itself rather than its string. Any
                        // change the widget makes lands in the same holder that saveDefaults
                        // reads. Only seats 1 to 3 pass a switchState.
                        JP_TextInput(label = LanguageManager.getSingleton().getLocalizedString(R.string.player_name), text = player0Name)
                        Spacer(Modifier.height(10.dp))
                        JP_TextInput(label = LanguageManager.getSingleton().getLocalizedString(R.string.player_name), text = player1Name, switchState = isPlayer1Active)
                        Spacer(Modifier.height(10.dp))
                        JP_TextInput(label = LanguageManager.getSingleton().getLocalizedString(R.string.player_name), text = player2Name, switchState = isPlayer2Active)
                        Spacer(Modifier.height(10.dp))
                        JP_TextInput(label = LanguageManager.getSingleton().getLocalizedString(R.string.player_name), text = player3Name, switchState = isPlayer3Active)
                        Spacer(Modifier.height(30.dp))

                        // The flags appear only when LanguageManager lists more than one language.
                        // Otherwise selectedLang keeps its loaded value and is saved unchanged.
                        if( LanguageManager.getSingleton().currentLanguages().size > 1)
                        {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each flag compares selectedLang with its own code to pick a
                                // drawable. For example, tapping the Spanish flag sets "es", so on
                                // recomposition es_selected and en_unselected are drawn.
                                val enResID = if( selectedLang.value == "en") R.drawable.en_selected else R.drawable.en_unselected
                                Image(
                                    painter = painterResource(id = enResID),
                                    contentDescription = "English",
                                    modifier = Modifier
                                        .padding(10.dp)
                                        .width(50.dp)
                                        .clickable { selectedLang.value = "en" },
                                    contentScale = ContentScale.Fit
                                )
                                val esResID = if( selectedLang.value == "es") R.drawable.es_selected else R.drawable.es_unselected
                                Image(
                                    painter = painterResource(id = esResID),
                                    contentDescription = "Spanish",
                                    modifier = Modifier
                                        .padding(10.dp)
                                        .width(50.dp)
                                        .clickable { selectedLang.value = "es" },
                                    contentScale = ContentScale.Fit
                                )


                            }

                            Spacer(Modifier.height(30.dp))
                        }

                        Row(
                            modifier = Modifier
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top
                        ) {

                            // The click goes through startGame, so blank-name filling and saving
                            // always happen before the game is created.
                            JP_Button(
                                onClick = {startGame()},
                                text=LanguageManager.getSingleton().getLocalizedString(R.string.start_game)
                            )
                        }


                    }
                }
            } // end outer row

    } // end AndroidViewBindingPreviewWrapper
}

/**
 * Renders the form in the IDE preview with a dismiss callback that does nothing.
 */
@Preview
@Composable
fun Preview() {
    PassPlayUI{}
}
