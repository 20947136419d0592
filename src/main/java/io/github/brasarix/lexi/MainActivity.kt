/*
 * Sets up the single screen: it draws under transparent, light-styled system bars, reads whether
 * the launch intent asked for settings, and shows LexiApp in a theme driven by the model's
 * appearance flow.
 */
package io.github.brasarix.lexi

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle

private const val OpenSettings = "io.github.brasarix.lexi.OPEN_SETTINGS"

class MainActivity : ComponentActivity() {
    private val model: LexiModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT), navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT))
        // A launch without this extra defaults to false.
        val startsInSettings = intent.getBooleanExtra(OpenSettings, false)
        setContent {
            LexiTheme(model.appearance.collectAsStateWithLifecycle().value) {
                // finishAffinity lets the UI close this activity together with any activities
                // below it in the task.
                LexiApp(model, startsInSettings, ::finishAffinity)
            }
        }
    }
}
