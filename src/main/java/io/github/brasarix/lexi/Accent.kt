/*
 * Declares three accent constants, with no properties or behaviour attached.
 */
package io.github.brasarix.lexi

enum class Accent {
    BLUE,
    VIOLET,
    MINT,
}
