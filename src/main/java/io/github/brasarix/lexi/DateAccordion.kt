package io.github.brasarix.lexi

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Per-date expand/collapse behaviour of an accordion. A date is expanded unless its string form
 * is in [collapsed]; this class gives that set a pair of operations — "is it open" and "flip it" —
 * and owns the animation state the open/close needs.
 */
class DateAccordion(
    private val collapsed: MutableState<ArrayList<String>>,
    private val scope: CoroutineScope,
) {
    /** Live 0→1 open progress for dates that are mid-animation. [toggle] installs the entry and
     *  removes it once the animation finishes, so a date absent from this map is fully settled. */
    private val progress = mutableStateMapOf<LocalDate, Animatable<Float, AnimationVector1D>>()

    fun isExpanded(day: LocalDate): Boolean = day.toString() !in collapsed.value
    /** Whether the date's rows are still shown: a collapsing date keeps them until its
     *  animation finishes. */
    fun hasRows(day: LocalDate): Boolean = isExpanded(day) || day in progress
    fun fraction(day: LocalDate): Float = progress[day]?.value ?: if (isExpanded(day)) 1f else 0f

    fun toggle(day: LocalDate) {
        val key = day.toString()
        val opening = !isExpanded(day)
        // Reuses a running animation, so toggling mid-flight reverses from its current value; a
        // settled date starts from 0 when opening, 1 when closing.
        val anim = progress.getOrPut(day) { Animatable(if (opening) 0f else 1f) }
        // Assigns a fresh list so the state write is seen as a change.
        collapsed.value = ArrayList(if (opening) collapsed.value - key else collapsed.value + key)
        scope.launch {
            anim.animateTo(if (opening) 1f else 0f, tween(240, easing = FastOutSlowInEasing))
            // Skipped if a later toggle cancels this animateTo; the newer coroutine removes the
            // entry instead.
            progress.remove(day)
        }
    }
}
