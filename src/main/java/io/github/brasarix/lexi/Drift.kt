/*
 * Bundles x, y and scale floats into one immutable value, compared by content.
 */
package io.github.brasarix.lexi

internal data class Drift(val x: Float, val y: Float, val scale: Float)
