package hu.elreno.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Android throws unless super.onCreate is called.
        super.onCreate(savedInstanceState)
        // The composition is empty, so this activity draws no content.
        setContent {
        }
    }
}
