/*
 * Lets an element drag an ExpandableBoxState between its anchors and settle it on release, with
 * the threshold and resistance rules that decide where a release settles and how far a drag goes.
 */
package io.brivador.expandablebox

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/** Where, between two anchors, a release passes from one to the other. */
fun interface ThresholdConfig {
    fun computeThreshold(fromValue: Float, toValue: Float): Float
}

/** A threshold at [fraction] of the way from one anchor to the next. */
data class FractionalThreshold(private val fraction: Float) : ThresholdConfig {
    override fun computeThreshold(fromValue: Float, toValue: Float) =
        fromValue + (toValue - fromValue) * fraction
}

/** Damps the part of a drag past [min] or [max] by the factor at that end; 0 lets nothing past. */
class ResistanceConfig(val min: Float, val max: Float, val factorAtMin: Float, val factorAtMax: Float) {
    internal fun damp(from: Float, to: Float): Float = when {
        to > max && to > from -> maxOf(from, max).let { it + (to - it) * factorAtMax }
        to < min && to < from -> minOf(from, min).let { it + (to - it) * factorAtMin }
        else -> to
    }
}

object ExpandableBoxSwipeableDefaults {
    /** A resistance over the span of [anchors], or null with fewer than two. */
    fun resistanceConfig(anchors: Set<Float>, factorAtMin: Float, factorAtMax: Float): ResistanceConfig? =
        if (anchors.size < 2) null
        else ResistanceConfig(anchors.min(), anchors.max(), factorAtMin, factorAtMax)
}

/** A release faster than this goes on to the next anchor in its direction. */
private val VelocityThreshold = 125.dp

/**
 * Drags [state] along [orientation] and settles it on release. The first anchors place the offset
 * at the initial value's anchor; later ones move it to the current value's new anchor, animated
 * when [newAnchorsWithAnimated].
 */
@Composable
fun Modifier.expandableBoxSwipeable(
    state: ExpandableBoxState,
    anchors: Map<Float, ExpandableBoxStateValue>,
    orientation: Orientation,
    enabled: Boolean,
    reverseDirection: Boolean,
    thresholds: (from: ExpandableBoxStateValue, to: ExpandableBoxStateValue) -> ThresholdConfig,
    resistance: ResistanceConfig?,
    newAnchorsWithAnimated: Boolean
): Modifier {
    state.thresholds = thresholds
    state.resistance = resistance
    state.velocityThreshold = with(LocalDensity.current) { VelocityThreshold.toPx() }
    if (state.anchors != anchors) {
        val first = state.anchors.isEmpty()
        state.anchors = anchors
        if (first || !newAnchorsWithAnimated) state.snapTo(state.anchorFor(state.completedValue))
    }
    LaunchedEffect(anchors) {
        val target = state.anchorFor(state.completedValue)
        if (state.offset.value != target) state.animateTo(target)
    }
    return draggable(
        state = state.draggableState,
        orientation = orientation,
        enabled = enabled,
        reverseDirection = reverseDirection,
        onDragStopped = { state.performFling(it) }
    )
}
