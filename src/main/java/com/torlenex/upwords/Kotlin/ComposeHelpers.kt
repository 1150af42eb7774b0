/*
 * Holds shared Compose helpers: two font families, a Modifier combinator, a debug log wrapper, and
 * several functions that each build a BottomSheetDialog, set its peek height from the full display
 * height, host a composable in a ComposeView and show it. Each sheet's composable gets a lambda
 * that dismisses or hides that dialog, so the UI closes its own sheet. Colours are resolved from
 * the context theme's attributes, and font sizes can be divided by the system font scale so text
 * keeps one size.
 */
package com.torlenex.upwords.Kotlin

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.torlenex.upwords.GlobalMonkey
import com.torlenex.upwords.R

val buloBold = FontFamily(
    Font(R.font.bulo_rounded_bold),
)

val buloBoldItalic = FontFamily(
    Font(R.font.bulo_rounded_bold_italic)
)


fun Modifier.conditional(
    condition : Boolean,
    ifTrue : Modifier.() -> Modifier,
    ifFalse : Modifier.() -> Modifier = { this } )
: Modifier {
    // The lambda runs on a fresh Modifier rather than the receiver, and its result is appended
    // with then, so the chain before this call is kept; the default ifFalse adds nothing.
    return if ( condition ) {
        then( ifTrue( Modifier ) )
    } else {
        then (ifFalse( Modifier ) )
    }
}


fun print( message: String ) {
    Log.d( "upwordsLog", message )
}


fun showPassPlayBottomSheet(context: Context) {
    val dialog = BottomSheetDialog(context) // Use standard BottomSheetDialog
    // System resources give the whole display's height, not the host window's; at 2000 px the peek
    // height becomes 1400.
    val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
    val height = displayMetrics.heightPixels
    dialog.behavior.peekHeight = Math.round( height * 0.70f )

    // Create a ComposeView to hold the Compose UI
    val composeView = ComposeView(context).apply {
        setContent {
            // The lambda passed in closes this same dialog when the UI calls it.
            PassPlayUI{ dialog.dismiss() }
        }
    }

    dialog.setContentView(composeView)
    dialog.show()
}


fun showLanguageBottomSheet(context: Context) {
    val dialog = BottomSheetDialog(context) // Use standard BottomSheetDialog
    val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
    val height = displayMetrics.heightPixels
    dialog.behavior.peekHeight = Math.round( height * 0.70f )

    // Create a ComposeView to hold the Compose UI
    val composeView = ComposeView(context).apply {
        setContent {
            LanguageUI{ dialog.dismiss() }
        }
    }

    dialog.setContentView(composeView)
    dialog.show()
}


fun showBotPlayBottomSheet(context: Context, botName: String) {
    val dialog = BottomSheetDialog(context) // Use standard BottomSheetDialog
    val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
    val height = displayMetrics.heightPixels
    // This sheet peeks at half the display height, for example 1000 px on a 2000 px display.
    dialog.behavior.peekHeight = Math.round( height / 2f )

    // Create a ComposeView to hold the Compose UI
    val composeView = ComposeView(context).apply {
        setContent {
            BotPlay( { dialog.dismiss() }, botName )
        }
    }

    dialog.setContentView(composeView)
    dialog.show()
}


fun showOnboardingBottomSheet(context: Context) {
    val dialog = BottomSheetDialog(context) // Use standard BottomSheetDialog
    val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
    val height = displayMetrics.heightPixels
    dialog.behavior.peekHeight = Math.round( height * 1.00f )
    // With dragging turned off, the sheet cannot be swiped down, so closing goes through the UI's
    // callback.
    dialog.behavior.isDraggable = false

    // On non-compact landscape screens the sheet width is capped to the part of the sliding menu
    // outside the sidebar, for example 2000 px wide with a sideBarWidth of 0.25 gives 1500 px.
    if ( ! GlobalMonkey.getSingleton().compactScreen() &&
        GlobalMonkey.getSingleton().activity.resources.configuration.orientation ==
        Configuration.ORIENTATION_LANDSCAPE ) {
        val width = GlobalMonkey.getSingleton().activity.slidingMenu.width
        val sideBarWidth = GlobalMonkey.getSingleton().activity.sideBarWidth
        val maxWidth = Math.round( width * (1 - sideBarWidth ) )
        dialog.behavior.maxWidth = maxWidth
    }

    // Create a ComposeView to hold the Compose UI
    val composeView = ComposeView(context).apply {
        setContent {
            OnboardingUI { dialog.dismiss() }
        }
    }

    dialog.setContentView(composeView)
    dialog.show()
}


fun showOnlineBottomSheet(context: Context) {
    val dialog = BottomSheetDialog(context) // Use standard BottomSheetDialog
    val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
    val height = displayMetrics.heightPixels
    dialog.behavior.peekHeight = Math.round( height * 1.00f )

    // Create a ComposeView to hold the Compose UI
    val composeView = ComposeView(context).apply {
        setContent {
            // hide() only hides the dialog instead of dismissing it.
            OnboardingUI { dialog.hide() }
        }
    }

    dialog.setContentView(composeView)
    dialog.show()
}


// Helper function to get a themed color attribute
fun getThemeAttrColor(context: Context, attrRes: Int ): Color {
    val typedValue = TypedValue()
    val theme = context.theme
    // Passing true follows attribute references to the final value, whose data is taken as an ARGB
    // colour; an attribute the theme lacks yields Color.Unspecified.
    return if ( theme.resolveAttribute(attrRes, typedValue, true )) {
        Color(typedValue.data) // Directly get the color block
    } else {
        Color.Unspecified // Or a default color
    }
}


@Composable
fun fixedFontSize( unClippedSize : Float ) : TextUnit
{
    // The preference defaults to true, so sizes are only left unscaled when it is set to false.
    if ( ! GlobalMonkey.getSingleton().upwordsPrefs.getBoolean( "overrideFontSize", true ) )
        return unClippedSize.sp

    val fontScale = LocalConfiguration.current.fontScale
    // Dividing by the font scale cancels the user's scaling: 16 at a scale of 1.25 gives 12.8 sp,
    // which renders like 16 sp at scale 1.
    return (unClippedSize / fontScale ).sp
}


@Composable
fun themedAttrColor(attrRes: Int ) : Color
{
    val context = LocalContext.current
    return getThemeAttrColor( context , attrRes  )
}


@Composable
fun AndroidViewBindingPreviewWrapper(
    content: @Composable () -> Unit
)
{
    val context = LocalContext.current
    // The theme is set on the shared context before content runs, so themed lookups inside content
    // resolve against this style.
    context.setTheme(R.style.Theme_MyApp_Default)
    content()
}


@Composable
fun MyComposeUI() {
    Box(modifier = Modifier.fillMaxSize()) {
        Text(text = "This is a Compose UI in a Fragment")
    }
}


@Composable
fun MyComposeWrapper() {
    MyComposeUI()
}
