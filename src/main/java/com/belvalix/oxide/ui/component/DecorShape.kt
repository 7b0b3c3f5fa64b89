/*
 * Selects the outline BurstingShapeDecoration draws for all its shapes.
 */
package com.belvalix.oxide.ui.component

enum class DecorShape { HEXAGON, SQUARE, CIRCLE, TRIANGLE }
