/*
 * Keeps the current Appearance in a StateFlow that is filled once from the lexi-ui preferences
 * file, and writes every field back on each update. Readers collect state, and writers call
 * update, which replaces the value and saves it in one step.
 */
package io.github.brasarix.lexi

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Loads the appearance from shared preferences and saves every update back to them. */
class AppearanceSettings(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("lexi-ui", Context.MODE_PRIVATE)
    /**
     * Enum settings are stored by name, and a missing or unknown name falls back to the default.
     * The daily limit is clamped to 5..50 on load, so a saved 80 reads back as 50. Update does not
     * clamp, so it stores whatever value it receives.
     */
    private val mutable = MutableStateFlow(
        Appearance(
            english = preferences.getBoolean("english", false),
            atmosphere = Atmosphere.entries.firstOrNull {
                it.name == preferences.getString("atmosphere", null)
            } ?: Atmosphere.CLOUDS,
            accent = Accent.entries.firstOrNull {
                it.name == preferences.getString("accent", null)
            } ?: Accent.BLUE,
            dailyLimit = preferences.getInt("daily_limit", 20).coerceIn(5, 50),
            reviewEnabled = preferences.getBoolean("review_enabled", true),
            readingSize = ReadingSize.entries.firstOrNull {
                it.name == preferences.getString("reading_size", null)
            } ?: ReadingSize.SMALL,
        ),
    )
    val state: StateFlow<Appearance> = mutable.asStateFlow()
    fun update(transform: (Appearance) -> Appearance) {
        // The transform receives the current value. The flow emits the new value before the write,
        // which apply() queues asynchronously.
        val next = transform(mutable.value)
        mutable.value = next
        preferences.edit()
            .putBoolean("english", next.english)
            .putString("atmosphere", next.atmosphere.name)
            .putString("accent", next.accent.name)
            .putInt("daily_limit", next.dailyLimit)
            .putBoolean("review_enabled", next.reviewEnabled)
            .putString("reading_size", next.readingSize.name)
            .apply()
    }
}
