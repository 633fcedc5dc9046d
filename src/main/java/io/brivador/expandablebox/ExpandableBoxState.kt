/*
 * The state an ExpandableBox reads and its gestures drive: a height offset in pixels that moves
 * between the anchors Modifier.expandableBoxSwipeable hands in, the anchor value the box last
 * settled at, and the value updateProgressState classifies on each composition.
 */
package io.brivador.expandablebox

import androidx.compose.animation.core.animate
import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlin.math.abs

/** The values an ExpandableBox settles at or moves between. */
enum class ExpandableBoxStateValue { Fold, Folding, HalfExpand, Expanding, Expand }

/** The swipe that grows the box. */
enum class ExpandableBoxSwipeDirection { SwipeUpToExpand, SwipeDownToExpand }

/**
 * The receiver of an ExpandableBox's content
 * @param progress 0–1 progress within the current segment
 * @param progressState state of the current offset
 * @param completedState state the box last settled at
 * @param boxScope scope of the inner box
 */
class ExpandableBoxScope(
    val progress: Float,
    val progressState: ExpandableBoxStateValue,
    val completedState: ExpandableBoxStateValue,
    boxScope: BoxScope
) : BoxScope by boxScope

@Composable
fun rememberExpandableBoxState(initialState: ExpandableBoxStateValue): ExpandableBoxState =
    remember { ExpandableBoxState(initialState) }

/**
 * State of an ExpandableBox
 * @param initialValue value the box starts at
 */
@Stable
class ExpandableBoxState(initialValue: ExpandableBoxStateValue) {
    private val offsetState = mutableFloatStateOf(0f)

    /** The box's height in pixels. */
    val offset: State<Float> get() = offsetState

    /** State of the current offset, written by ExpandableBox on each composition. */
    var progressValue = initialValue

    /** The anchor value the box last settled at. */
    var completedValue by mutableStateOf(initialValue)
        private set

    internal var anchors = emptyMap<Float, ExpandableBoxStateValue>()
    internal var thresholds: (ExpandableBoxStateValue, ExpandableBoxStateValue) -> ThresholdConfig =
        { _, _ -> FractionalThreshold(0.5f) }
    internal var resistance: ResistanceConfig? = null
    internal var velocityThreshold = 0f
    internal val draggableState = DraggableState { performDrag(it) }

    /** Moves the offset by [delta] as far as the anchors and resistance allow; returns the part used. */
    fun performDrag(delta: Float): Float {
        if (anchors.isEmpty()) return 0f
        val old = offsetState.floatValue
        offsetState.floatValue = resistance?.damp(old, old + delta)
            ?: (old + delta).coerceIn(anchors.keys.min(), anchors.keys.max())
        return offsetState.floatValue - old
    }

    /**
     * Settles at an anchor next to the offset: the one [velocity] points to when faster than the
     * velocity threshold, else the one past which the thresholds put the offset.
     */
    suspend fun performFling(velocity: Float) {
        if (anchors.isEmpty()) return
        val offset = offsetState.floatValue
        val lower = anchors.keys.filter { it <= offset }.maxOrNull()
        val upper = anchors.keys.filter { it >= offset }.minOrNull()
        fun threshold(from: Float, to: Float) =
            thresholds(anchors.getValue(from), anchors.getValue(to)).computeThreshold(from, to)
        val target = when {
            lower == null || upper == null -> lower ?: upper!!
            velocity > velocityThreshold -> upper
            velocity < -velocityThreshold -> lower
            anchorFor(completedValue) <= offset -> if (offset < threshold(lower, upper)) lower else upper
            else -> if (offset > threshold(upper, lower)) upper else lower
        }
        animateTo(target, velocity)
    }

    /** The anchor of [value], or the one nearest the offset when [value] has none. */
    internal fun anchorFor(value: ExpandableBoxStateValue) =
        anchors.entries.firstOrNull { it.value == value }?.key
            ?: anchors.keys.minBy { abs(it - offsetState.floatValue) }

    internal fun snapTo(target: Float) {
        offsetState.floatValue = target
        completedValue = anchors.getValue(target)
    }

    internal suspend fun animateTo(target: Float, velocity: Float = 0f) {
        val value = anchors.getValue(target)
        draggableState.drag {
            animate(offsetState.floatValue, target, velocity) { now, _ -> dragBy(now - offsetState.floatValue) }
        }
        completedValue = value
    }
}
