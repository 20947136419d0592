/*
 * Handles the system text-selection action: it reads the selected text, closes at once if it is
 * blank, and otherwise shows a selection window themed by the model's appearance.
 */
package io.github.brasarix.lexi

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

class ProcessTextActivity : ComponentActivity() {
    /**
     * Obtained through the viewModels delegate, so it survives configuration changes.
     */
    private val model: LexiModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any other action gives an empty string, so the blank check below closes the activity.
        val selectedText = if (intent.action == Intent.ACTION_PROCESS_TEXT) {
            intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()?.trim().orEmpty()
        } else ""
        if (selectedText.isBlank()) {
            finish()
            return
        }
        setContent {
            val appearance by model.appearance.collectAsStateWithLifecycle()
            LexiTheme(appearance) {
                // Only the first 801 characters are passed; opening settings starts the main
                // activity with a flag, then closes this one.
                SelectionWindow(
                    model = model,
                    selectedText = selectedText.take(801),
                    onDismiss = ::finish,
                    onOpenSettings = {
                        startActivity(
                            Intent(this, MainActivity::class.java)
                                .putExtra("io.github.brasarix.lexi.OPEN_SETTINGS", true),
                        )
                        finish()
                    },
                )
            }
        }
    }
}
