package com.torlenex.upwords.Kotlin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class TestActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enabled before setContent, so the composed content draws edge to edge from the start.
        enableEdgeToEdge()
        setContent {
            ComposeActivityExample()
        }
    }
}
