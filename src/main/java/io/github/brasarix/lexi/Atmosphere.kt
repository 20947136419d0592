/*
 * Draws an animated backdrop chosen by the current Appearance: blurred tinted clouds, a particle
 * mesh over a wave line, or nothing. AtmosphereLayer animates two intensities from the atmosphere
 * setting. It composes CloudLayer and ParticleLayer only while their intensity is above zero, and
 * passes that intensity as a lambda so each Canvas reads it at draw time. CloudLayer renders one
 * blurred mask per cloud ahead of time and moves it along a two-leg drift. ParticleLayer keeps
 * node positions in a remembered Mesh and advances them by elapsed frame time on each draw.
 */
package io.github.brasarix.lexi

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

enum class Atmosphere { CLOUDS, GRID, STATIC }

/**
 * The pointer lambda returns a position in pixels. The default Unspecified turns off node
 * attraction.
 */
@Composable
fun AtmosphereLayer(modifier: Modifier = Modifier, pointer: () -> Offset = { Offset.Unspecified }) {
  val appearance = LocalAppearance.current
  // GRID keeps the clouds at 0.3, so the mesh appears over faint clouds. A change of setting
  // cross-fades both layers over 500 ms.
  val cloudIntensity by animateFloatAsState(
    when (appearance.atmosphere) {
      Atmosphere.STATIC -> 0f
      Atmosphere.GRID -> 0.3f
      Atmosphere.CLOUDS -> 1f
    },
    tween(500, easing = Ease),
    label = "Cloud opacity",
  )
  val networkIntensity by animateFloatAsState(
    if (appearance.atmosphere == Atmosphere.GRID) 1f else 0f,
    tween(500, easing = Ease),
    label = "Neural mesh opacity",
  )
  // One tint per cloud, indexed in the same order as Clouds.
  val accentArray = when (appearance.accent) {
    Accent.BLUE -> listOf(Color(0xFF60A5FA), Color(0xFFA78BFA), Color(0xFF34D399))
    Accent.VIOLET -> listOf(Color(0xFFA78BFA), Color(0xFF818CF8), Color(0xFF7DD3FC))
    Accent.MINT -> listOf(Color(0xFF2DD4BF), Color(0xFF6EE7B7), Color(0xFF60A5FA))
  }

  if (cloudIntensity > 0f) CloudLayer(modifier, accentArray) { cloudIntensity }
  if (networkIntensity > 0f) ParticleLayer(modifier, appearance.accent, pointer) { networkIntensity }
}

@Composable
private fun CloudLayer(modifier: Modifier, colors: List<Color>, opacity: () -> Float) {
  val transition = rememberInfiniteTransition("Cloud drift")
  val phases = Clouds.map { cloud ->
    transition.animateFloat(
      0f,
      1f,
      infiniteRepeatable(tween(cloud.duration, easing = LinearEasing), RepeatMode.Reverse),
      "Cloud movement",
    )
  }
  // The masks are rendered once as ALPHA_8, so ColorFilter.tint supplies all of their colour and a
  // change of accent needs no new bitmaps.
  val images = remember {
    Clouds.map { cloud ->
      // Padded on every side so the blur is not clipped by the bitmap bounds.
      val squareSize = cloud.diameter + BlurPadding * 2
      Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ALPHA_8).also { image ->
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
          maskFilter = BlurMaskFilter(75.3f, BlurMaskFilter.Blur.NORMAL)
        }
        android.graphics.Canvas(image).drawCircle(squareSize / 2f, squareSize / 2f, cloud.diameter / 2f, paint)
      }.asImageBitmap()
    }
  }

  Canvas(modifier) {
    // Cloud layout is in dp. unit converts dp to pixels, and the canvas size divided by unit gives
    // the size in dp.
    val unit = 1.dp.toPx()
    Clouds.forEachIndexed { index, cloud ->
      val time = phases[index].value
      // Each reversing phase is split into two legs: from 0 to 0.5 the cloud moves from rest to
      // middle, and from 0.5 to 1 it moves from middle to end, with each leg eased over its own
      // half. For time 0.75, descending is 0.25, the eased input is 0.5, and the cloud sits
      // halfway between middle and end.
      val from = if (time < 0.5f) Drift(0f, 0f, 1f) else cloud.middle
      val to = if (time < 0.5f) cloud.middle else cloud.end
      val descending = if (time < 0.5f) time else time - 0.5f
      val movement = EaseInOut.transform(descending * 2f)
      val translateX = from.x + (to.x - from.x) * movement
      val translateY = from.y + (to.y - from.y) * movement
      val scale = from.scale + (to.scale - from.scale) * movement
      // The first cloud sits near the top left, the second near the top right and the third near
      // the bottom left. The last two are offset from the far edge by their diameter.
      val origin = when (index) {
        0 -> Offset(-40f, -30f)
        1 -> Offset(size.width / unit - cloud.diameter + 40f, 160f)
        else -> Offset(10f, size.height / unit - cloud.diameter - 70f)
      }
      // The drawn square includes the blur padding and is scaled by the drift. It stays centred on
      // the cloud's centre, so scaling grows it in place.
      val dimension = (images[index].width * unit * scale).roundToInt()
      val centerX = (origin.x + translateX + cloud.diameter / 2f) * unit
      val centerY = (origin.y + translateY + cloud.diameter / 2f) * unit

      drawImage(
        images[index],
        dstOffset = IntOffset((centerX - dimension / 2f).roundToInt(), (centerY - dimension / 2f).roundToInt()),
        dstSize = IntSize(dimension, dimension),
        alpha = listOf(0.26f, 0.22f, 0.2f)[index] * opacity(),
        colorFilter = ColorFilter.tint(colors[index]),
      )
    }
  }
}

@Composable
private fun ParticleLayer(
  modifier: Modifier,
  accent: Accent,
  pointer: () -> Offset,
  opacity: () -> Float,
) {
  // Mesh survives recomposition, so node positions, the wave path and frame timing carry over
  // between draws.
  val mesh = remember { Mesh() }
  var moment by remember { mutableLongStateOf(0L) }
  // Writing the frame time on every frame invalidates the Canvas, which then redraws each frame
  // until the layer leaves composition and the effect is cancelled.
  LaunchedEffect(Unit) {
    while (true) withInfiniteAnimationFrameNanos { moment = it }
  }
  val accentArray = when (accent) {
    Accent.BLUE -> listOf(Color(0xFF1A73E8), Color(0xFF60A5FA), Color(0xFF34D399))
    Accent.VIOLET -> listOf(Color(0xFF7C3AED), Color(0xFFA78BFA), Color(0xFF38BDF8))
    Accent.MINT -> listOf(Color(0xFF0D9488), Color(0xFF2DD4BF), Color(0xFF3B82F6))
  }

  Canvas(modifier) {
    val unit = 1.dp.toPx()
    val width = size.width / unit
    val height = size.height / unit
    // A size change resizes the mesh before any node moves.
    if (mesh.width != width || mesh.height != height) mesh.resize(width, height)
    val nanos = moment
    // Frames elapsed at 60 fps since the last draw, capped at 3.
    val elapsed = if (mesh.lastFrame == 0L) 1f else ((nanos - mesh.lastFrame) / 16_666_667f).coerceIn(0f, 3f)
    mesh.lastFrame = nanos
    // The wave phase advances by elapsed frames rather than by draw count.
    mesh.tick += 0.015f * elapsed
    val alpha = opacity()
    mesh.wave.reset()
    var sourceX = 0f
    // Samples the wave every 12 dp across the width. Its baseline is 48% of the height, and the
    // two terms swing it by up to 34 dp.
    while (sourceX <= width) {
      val sourceY = height * 0.48f + sin(sourceX * 0.015f + mesh.tick) * 22f + cos(sourceX * 0.008f - mesh.tick * 0.7f) * 12f
      if (sourceX == 0f) mesh.wave.moveTo(sourceX, sourceY * unit) else mesh.wave.lineTo(sourceX * unit, sourceY * unit)
      sourceX += 12f
    }
    drawPath(mesh.wave, Color(0xFF1A73E8).copy(alpha = alpha * 0.08f), style = Stroke(1.4f * unit))

    val cursor = pointer()
    // Nodes move by their velocity scaled by elapsed frames. A node that leaves the bounds is
    // clamped back to the edge and that velocity component is flipped.
    mesh.nodes.forEach { point ->
      point.x += point.vx * elapsed
      point.y += point.vy * elapsed
      if (point.x !in 0f..width) {
        point.x = point.x.coerceIn(0f, width)
        point.vx = -point.vx
      }
      if (point.y !in 0f..height) {
        point.y = point.y.coerceIn(0f, height)
        point.vy = -point.vy
      }
      // Within 110 dp of the pointer, a node moves 0.8% of its gap toward it per frame, so at 100
      // dp it moves 0.8 dp. Nodes closer than 1 dp are left in place.
      if (cursor != Offset.Unspecified) {
        val dx = cursor.x / unit - point.x
        val dy = cursor.y / unit - point.y
        val distance = hypot(dx, dy)
        if (distance in 1f..110f) {
          point.x += dx * 0.008f * elapsed
          point.y += dy * 0.008f * elapsed
        }
      }
    }

    // Each unordered pair is checked once. Link alpha falls linearly from 0.2 to zero at 92 dp, so
    // at 46 dp it is 0.1 times the layer opacity.
    mesh.nodes.forEachIndexed { first, source ->
      val start = Offset(source.x * unit, source.y * unit)
      for (second in first + 1 until mesh.nodes.size) {
        val target = mesh.nodes[second]
        val distance = hypot(source.x - target.x, source.y - target.y)
        if (distance < 92f) {
          drawLine(
            Color(0xFF3B82F6).copy(alpha = (1f - distance / 92f) * 0.2f * alpha),
            start,
            Offset(target.x * unit, target.y * unit),
            strokeWidth = unit,
          )
        }
      }
      // Node colours cycle through the three accent shades by index.
      drawCircle(accentArray[first % accentArray.size].copy(alpha = alpha * 0.28f), source.radius * unit, start)
    }
  }
}

/**
 * Blur margin on each side, in bitmap pixels. A cloud 240 across gets a square bitmap 504 pixels
 * wide.
 */
private const val BlurPadding = 132
private val Ease = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)
private val EaseInOut = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

/**
 * Three clouds, listed in the same order as the origin switch, the alpha list and the tint list in
 * CloudLayer. Each has a diameter, a one-way duration for its reversing phase, and middle and end
 * drifts.
 */
private val Clouds = listOf(
  Cloud(240, 6500, Drift(145f, 80f, 1.2f), Drift(55f, 185f, 0.92f)),
  Cloud(220, 7500, Drift(-150f, 95f, 1.16f), Drift(-70f, -85f, 0.9f)),
  Cloud(250, 8500, Drift(130f, -135f, 1.18f), Drift(-40f, -55f, 0.93f)),
)
