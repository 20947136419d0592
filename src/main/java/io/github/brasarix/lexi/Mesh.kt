package io.github.brasarix.lexi

import androidx.compose.ui.graphics.Path
import kotlin.random.Random

internal class Mesh {
    var width = 0f
    var height = 0f
    var lastFrame = 0L
    var tick = 0f
    val wave = Path()
    val nodes = mutableListOf<Node>()
    /**
     * Reseeds 24 nodes. The third and fourth values fall within ±0.2 and the fifth within 1.6–3.6.
     */
    fun resize(w: Float, h: Float) {
        width = w; height = h; nodes.clear()
        repeat(24) {
            nodes += Node(Random.nextFloat() * w, Random.nextFloat() * h, (Random.nextFloat() - .5f) * .4f, (Random.nextFloat() - .5f) * .4f, Random.nextFloat() * 2f + 1.6f)
        }
    }
}

/** A point of the mesh: its position and velocity in dp, and its dot radius. */
internal class Node(var x: Float, var y: Float, var vx: Float, var vy: Float, val radius: Float)
