package io.github.brasarix.lexi

/**
 * Names are persisted, so renaming a constant resets saved choices to CLOUDS.
 */
enum class Atmosphere { CLOUDS, GRID, STATIC }
