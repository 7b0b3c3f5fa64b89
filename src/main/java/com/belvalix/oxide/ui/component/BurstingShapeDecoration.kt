/*
 * Draws a faint cluster of outlined shapes, thin connecting lines and small dots, mostly in the
 * upper-right of a canvas that fills its modifier's bounds. Every position is a fraction of the
 * canvas width or height, so the layout scales with the canvas, while shape sizes, line widths and
 * dot radii stay in fixed pixels. Every element uses the one given color, varying only its alpha.
 * The draw lambda lays out the positions and lines, then hands each shape to drawShape, which
 * picks the outline helper for the chosen DecorShape.
 */
package com.belvalix.oxide.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun BurstingShapeDecoration(
    shapeType: DecorShape,
    color: Color,
    modifier: Modifier = Modifier,
    strokeWidth: Float = 6f
) {
    // The draw lambda is remembered against shapeType, color and strokeWidth only, which is enough
    // because size is read from the DrawScope on each draw, so a resize needs no new lambda.
    Canvas(
        modifier = modifier.fillMaxSize(),
        onDraw = remember(shapeType, color, strokeWidth) {
            {
                val w = size.width
                val h = size.height

                // Shapes placed as fractions of the canvas size
                val configs = listOf(
                    ShapeConfig(0.92f, 0.08f, size = 40f, alpha = 0.14f),  // top-right
                    ShapeConfig(0.78f, 0.22f, size = 48f, alpha = 0.10f),  // upper-right
                    ShapeConfig(0.88f, 0.42f, size = 28f, alpha = 0.08f),  // right
                    ShapeConfig(0.62f, 0.12f, size = 22f, alpha = 0.06f),  // top-center
                    ShapeConfig(0.52f, 0.38f, size = 18f, alpha = 0.04f),  // center
                    ShapeConfig(0.72f, 0.58f, size = 15f, alpha = 0.05f),  // center-right
                )

                // Connection lines between nearby shapes
                val points = configs.map { Offset(it.offsetX * w, it.offsetY * h) }
                // 0 → 1 → 2 chain (top-right corner)
                drawLine(color.copy(alpha = 0.05f), points[0], points[1], strokeWidth = 1f)
                // The lines are drawn before the shapes so the outlines paint over them; they pick
                // shapes by index into configs, so reordering or shortening that list changes or
                // breaks which shapes are joined.
                drawLine(color.copy(alpha = 0.04f), points[1], points[2], strokeWidth = 1f)
                // 1 → 4 (to center)
                drawLine(color.copy(alpha = 0.03f), points[1], points[4], strokeWidth = 1f)
                // 3 → 1 (top-center to upper-right)
                drawLine(color.copy(alpha = 0.03f), points[3], points[1], strokeWidth = 1f)

                configs.forEach { cfg ->
                    val cx = cfg.offsetX * w
                    // On a 1000×800 canvas, the first config is centred at (920, 64).
                    val cy = cfg.offsetY * h
                    val center = Offset(cx, cy)

                    // copy sets the alpha outright rather than scaling it, so any alpha already in
                    // color is ignored.
                    drawShape(shapeType, center, cfg.size, color.copy(alpha = cfg.alpha), strokeWidth)
                }

                // Small dot accents scattered nearby
                val dotPositions = listOf(
                    Offset(0.95f * w, 0.18f * h) to 0.10f,
                    Offset(0.68f * w, 0.32f * h) to 0.07f,
                    Offset(0.82f * w, 0.52f * h) to 0.05f,
                    Offset(0.58f * w, 0.22f * h) to 0.04f,
                )
                // Dots use the default fill style and a fixed 3 px radius that does not depend on
                // strokeWidth.
                dotPositions.forEach { (pos, alpha) ->
                    drawCircle(
                        color = color.copy(alpha = alpha),
                        radius = 3f,
                        center = pos
                    )
                }
            }
        }
    )
}

private fun DrawScope.drawShape(
    shapeType: DecorShape,
    center: Offset,
    size: Float,
    color: Color,
    strokeWidth: Float
) {
    when (shapeType) {
        DecorShape.HEXAGON -> drawHexagon(center, size, color, strokeWidth)
        DecorShape.SQUARE -> drawSquare(center, size, color, strokeWidth)
        DecorShape.CIRCLE -> drawCircleShape(center, size, color, strokeWidth)
        DecorShape.TRIANGLE -> drawTriangle(center, size, color, strokeWidth)
    }
}

/**
 * size is the distance from the centre to each vertex; with y growing downward, the angles -30° to
 * 270° put vertices straight up and down. For example, size 40 starts at (cx + 34.6, cy − 20).
 */
private fun DrawScope.drawHexagon(center: Offset, size: Float, color: Color, strokeWidth: Float) {
    val path = Path()
    for (i in 0 until 6) {
        val angle = Math.toRadians(-30.0 + i * 60.0)
        val x = center.x + size * cos(angle).toFloat()
        val y = center.y + size * sin(angle).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, color, style = Stroke(width = strokeWidth))
}

/**
 * The square is a diamond with corners size away along each axis, so each side is size·√2, about
 * 56.6 for size 40.
 */
private fun DrawScope.drawSquare(center: Offset, size: Float, color: Color, strokeWidth: Float) {
    val path = Path()
    path.moveTo(center.x, center.y - size)
    path.lineTo(center.x + size, center.y)
    path.lineTo(center.x, center.y + size)
    path.lineTo(center.x - size, center.y)
    path.close()
    drawPath(path, color, style = Stroke(width = strokeWidth))
}

private fun DrawScope.drawCircleShape(center: Offset, size: Float, color: Color, strokeWidth: Float) {
    // size is the radius, so the circle spans 2·size.
    drawCircle(color, radius = size, center = center, style = Stroke(width = strokeWidth))
}

/**
 * Starting at −90° puts the apex straight up, since y grows downward; with size 40 the apex is at
 * cy − 40 and the base at cy + 20.
 */
private fun DrawScope.drawTriangle(center: Offset, size: Float, color: Color, strokeWidth: Float) {
    val path = Path()
    for (i in 0 until 3) {
        val angle = Math.toRadians(-90.0 + i * 120.0)
        val x = center.x + size * cos(angle).toFloat()
        val y = center.y + size * sin(angle).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    // The stroke is centred on the path, so half of strokeWidth lies outside the size radius.
    drawPath(path, color, style = Stroke(width = strokeWidth))
}

/**
 * One shape of the decoration: its centre as fractions of the canvas, its size in pixels and its alpha.
 */
private data class ShapeConfig(val offsetX: Float, val offsetY: Float, val size: Float, val alpha: Float)
