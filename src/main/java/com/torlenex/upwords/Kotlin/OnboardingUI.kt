/*
 * Shows a five-image onboarding walkthrough on a themed vertical gradient, with a continue button
 * under the image. Each press advances a remembered index, and a Crossfade animates between the
 * images. On the last image the press calls onDismiss and, 500 ms later on the main looper, asks
 * the GlobalMonkey singleton to show live help. The bottom sheet state starts expanded and decides
 * whether the DisposableEffect is entered. PreviewOnboard renders the screen with a no-op dismiss.
 */
package com.torlenex.upwords.Kotlin

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.torlenex.upwords.GlobalMonkey
import com.torlenex.upwords.LanguageManager
import com.torlenex.upwords.R

@Composable
fun OnboardingUI(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? Activity

    // Indexes into images; it starts at 0 and stays within 0..lastIndex, because the button
    // increments it only while it is below lastIndex.
    val imageIndex = remember { mutableStateOf(0) }

    // track modal sheet state
    val sheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Expanded,
        skipHalfExpanded = false
    )

    // The array order is the order shown. With five entries lastIndex is 4, so four presses
    // advance the images and the fifth dismisses.
    val images = intArrayOf(
        R.drawable.onboard1_v6,
        R.drawable.onboard2_v6,
        R.drawable.onboard3_v6,
        R.drawable.onboard4_v6,
        R.drawable.onboard5_v6,
    )

    // effect with an empty dispose while the sheet is not hidden
    if (sheetState.currentValue != ModalBottomSheetValue.Hidden) {
        DisposableEffect(Unit) {
            onDispose { }
        }
    }

     AndroidViewBindingPreviewWrapper {

        Column(
            Modifier
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            themedAttrColor(attrRes = R.attr.tableGradStartColor),
                            themedAttrColor(attrRes = R.attr.tableGradEndColor)
                        )
                    )
                )
                .padding(vertical = 20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The two 0.1 weights and the image's weight of 1 share the leftover height, so the
            // image gets about 1/1.2, roughly 83% of it.
            Spacer(Modifier.weight(0.1f))
            // Keyed on the index value, so each change fades the old image out. currentIndex is
            // the value being drawn and can still be the previous index during the fade.
            Crossfade(
                targetState = imageIndex.value,
                modifier = Modifier.weight(1f)
            ) { currentIndex ->
                Image(
                    painter = painterResource(id = images[currentIndex]),
                    contentDescription = "Onboard1",
                    modifier = Modifier
                        .padding(10.dp)
                        .shadow(20.dp, shape = RoundedCornerShape(15.dp), clip = false, Color.White, Color.Black),
                        contentScale = ContentScale.Fit,
                )
            }
            Spacer(Modifier.weight(0.1f))
            // Looked up through LanguageManager on every recomposition, so the label follows its
            // current language.
            val continueText = LanguageManager.getSingleton().getLocalizedString(R.string.continue_text)
            JP_Button(
                onClick =  {
                        if (imageIndex.value < images.lastIndex) {
                            imageIndex.value += 1
                        } else {
                            onDismiss()
                            // The help request is posted with a delay, so it runs after onDismiss
                            // has returned and the current click handling is over.
                            Handler(Looper.getMainLooper()).postDelayed({
                                GlobalMonkey.getSingleton().showLiveHelp()
                            }, 500)
                        } },
                false,
                text = continueText )
            // Fixed gap below the button, added to the column's 20 dp vertical padding.
            Spacer(Modifier.height(20.dp))
        }
    }

}

@Preview
@Composable
fun PreviewOnboard() {
    OnboardingUI(  { } )
}
