/*
 * Open exception that pairs its message with English text, which defaults to a generic retry
 * notice.
 */
package io.github.brasarix.lexi

open class LookupFailure(
    message: String,
    val english: String = "The operation could not be completed. Please try again.",
    val opensSettings: Boolean = false,
) : Exception(message)
