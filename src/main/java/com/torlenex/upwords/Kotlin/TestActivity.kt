/*
 * Hosts a minimal Compose screen in an activity that shows one line of text, centered across the
 * whole window.
 */
package com.torlenex.upwords.Kotlin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class TestActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the content can draw edge to edge behind the system bars.
        enableEdgeToEdge()
        setContent {
            ComposeActivityExample()
        }
    }
}

@Composable
fun ComposeActivityExample() {
    // The Box fills the whole screen so that center alignment puts the text in the middle of the
    // display.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = "This is a Compose UI in an Activity")
    }
}
