/*
 * Sizes a box from a swipeable offset that snaps between fold, optional half-expand and expand
 * heights in pixels. BoxWithConstraints resolves those heights into an anchor map, then attaches
 * the expandableBoxSwipeable modifier and a NestedScrollConnection. Both feed drag and fling
 * deltas into the one ExpandableBoxState that layout also reads. On each composition the inner box
 * takes the rounded offset as its height, and updateProgressState classifies that offset. A 0–1
 * progress within the current segment is then passed with the states to the content scope.
 */
package io.brivador.expandablebox

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import io.brivador.expandablebox.ExpandableBoxStateValue.Expand
import io.brivador.expandablebox.ExpandableBoxStateValue.Expanding
import io.brivador.expandablebox.ExpandableBoxStateValue.Fold
import io.brivador.expandablebox.ExpandableBoxStateValue.Folding
import io.brivador.expandablebox.ExpandableBoxStateValue.HalfExpand
import io.brivador.expandablebox.ExpandableBoxSwipeDirection.SwipeUpToExpand

/**
 * A composable that can expand and fold
 * @param modifier modifier for this composable
 * @param swipeDirection direction for swipe gesture
 * @param expandableBoxState state for this composable
 * @param foldHeight fold height
 * @param halfExpandHeight half expand height
 * @param expandHeight expand height
 * @param swipeGestureEnabled enable/disable swipe gesture
 * @param nestedScrollEnabled enable/disable nested scroll
 * @param newAnchorsWithAnimated change the expand/fold height with an animation
 * @param content content for this composable
 */
@Composable
fun ExpandableBox(
    modifier: Modifier = Modifier,
    swipeDirection: ExpandableBoxSwipeDirection = SwipeUpToExpand,
    expandableBoxState: ExpandableBoxState = rememberExpandableBoxState(initialState = Fold),
    foldHeight: Dp,
    halfExpandHeight: Dp = foldHeight,
    expandHeight: Dp = Dp.Unspecified,
    swipeGestureEnabled: Boolean = true,
    nestedScrollEnabled: Boolean = true,
    newAnchorsWithAnimated: Boolean = true,
    content: @Composable ExpandableBoxScope.() -> Unit
) {
    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        // An unspecified expandHeight falls back to the maximum height allowed by the incoming
        // constraints.
        val expandHeightPx = with(density) {
            if (expandHeight != Dp.Unspecified) expandHeight.toPx()
            else maxHeight.toPx()
        }
        // Fold is capped at expand, and half-expand is clamped into [fold, expand]; for example,
        // fold 100px and half 50px gives half 100px.
        val foldHeightPx = with(density) { foldHeight.toPx() }.coerceAtMost(expandHeightPx)
        val halfExpandHeightPx =
            with(density) { halfExpandHeight.toPx() }.coerceIn(foldHeightPx, expandHeightPx)
        // The two- or three-anchor choice compares the clamped pixel values the swipeable snaps to,
        // so a half-expand height below fold leaves no HalfExpand key over Fold's.
        val anchors = if (foldHeightPx == halfExpandHeightPx) {
            mapOf(
                foldHeightPx to Fold,
                expandHeightPx to Expand
            )
        } else {
            mapOf(
                foldHeightPx to Fold,
                halfExpandHeightPx to HalfExpand,
                expandHeightPx to Expand
            )
        }

        // Keyed only on nestedScrollEnabled, so the connection object is rebuilt when that flag
        // changes.
        val nestedScrollConnection = remember(nestedScrollEnabled) {
            object : NestedScrollConnection {
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    if (!nestedScrollEnabled) return super.onPreScroll(available, source)
                    val delta = available.y
                    // A negative y means the child is scrolling content upward; the box grows
                    // first by dragging with the negated delta. The amount it took is returned
                    // negated so the child only gets the rest.
                    return if (delta < 0) {
                        val consumed = expandableBoxState.performDrag(-delta)
                        Offset(0f, -consumed)
                    } else super.onPreScroll(available, source)
                }

                override fun onPostScroll(
                    consumed: Offset,
                    available: Offset,
                    source: NestedScrollSource
                ): Offset {
                    if (!nestedScrollEnabled) return super.onPostScroll(consumed, available, source)
                    val delta = available.y
                    val progressState = expandableBoxState.progressValue
                    // Leftover scroll after the child goes to the box, for example a downward drag
                    // once the child reaches its top. The exception is a non-user source at
                    // Expand, so a child fling cannot move a fully expanded box.
                    return when {
                        source != NestedScrollSource.UserInput && progressState == Expand -> {
                            super.onPostScroll(consumed, available, source)
                        }
                        else -> {
                            Offset(0f, -expandableBoxState.performDrag(-delta))
                        }
                    }
                }

                override suspend fun onPreFling(available: Velocity): Velocity {
                    if (!nestedScrollEnabled) return super.onPreFling(available)
                    val progressState = expandableBoxState.progressValue
                    // Between anchors the box takes the whole velocity to settle and reports it
                    // all consumed, leaving the child none. At Expand or Fold the child flings
                    // normally.
                    return when (progressState) {
                        Expand, Fold -> {
                            super.onPreFling(available)
                        }
                        else -> {
                            expandableBoxState.performFling(velocity = -available.y)
                            available
                        }
                    }
                }

                override suspend fun onPostFling(
                    consumed: Velocity,
                    available: Velocity
                ): Velocity {
                    if (!nestedScrollEnabled) return super.onPostFling(consumed, available)
                    // Velocity the child did not use settles the box; the default result is still
                    // returned.
                    expandableBoxState.performFling(velocity = -available.y)
                    return super.onPostFling(consumed, available)
                }
            }
        }
        // SwipeUpToExpand reverses the drag direction, because an upward drag has negative y while
        // the offset grows with height.
        val reverseDirection = remember(swipeDirection) { swipeDirection == SwipeUpToExpand }
        // Swiping is disabled when the fold height is zero and the box has settled at Fold. A 0.7
        // fractional threshold decides which anchor a release snaps to.
        val swipeableModifier = Modifier
            .fillMaxWidth()
            .expandableBoxSwipeable(
                state = expandableBoxState,
                anchors = anchors,
                orientation = Orientation.Vertical,
                enabled = swipeGestureEnabled &&
                    (foldHeightPx > 0 || expandableBoxState.completedValue != Fold),
                reverseDirection = reverseDirection,
                thresholds = { _, _ -> FractionalThreshold(0.7f) },
                resistance = ExpandableBoxSwipeableDefaults.resistanceConfig(
                    anchors.keys,
                    0f,
                    0f
                ),
                newAnchorsWithAnimated = newAnchorsWithAnimated
            ).nestedScroll(nestedScrollConnection)

        Box(modifier = swipeableModifier) {
            // Uses the rounded offset so the height matches the value used for state
            // classification.
            val innerHeightDp = with(density) { getCorrectedOffset(expandableBoxState).toDp() }
            // inner box always takes the height of the current swipe offset
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(innerHeightDp)
            ) {
                // update the progress state on every composition
                updateProgressState(
                    expandableBoxState,
                    foldHeightPx,
                    halfExpandHeightPx,
                    expandHeightPx
                )
                // Fold and Folding measure offset against the half height; for example, offset 60
                // and half 120 gives 0.5. Other states measure between half and expand; for
                // example, half 200, expand 600 and offset 400 gives 0.5. A zero span yields 1.
                val progressState = expandableBoxState.progressValue
                val progress = when (progressState) {
                    Fold, Folding -> {
                        if (halfExpandHeightPx != 0f) {
                            (getCorrectedOffset(expandableBoxState) / halfExpandHeightPx).coerceIn(0f, 1f)
                        } else 1f
                    }
                    else -> {
                        if (expandHeightPx != halfExpandHeightPx) {
                            ((getCorrectedOffset(expandableBoxState) - halfExpandHeightPx) /
                                (expandHeightPx - halfExpandHeightPx)).coerceIn(0f, 1f)
                        } else 1f
                    }
                }
                // The scope receives the live progress state, the last settled state and this
                // BoxScope.
                content(
                    ExpandableBoxScope(
                        progress,
                        progressState,
                        expandableBoxState.completedValue,
                        this
                    )
                )
            }
        }
    }
}

/**
 * Maps the current offset onto a state value, with offsets at or beyond expand counted as Expand.
 */
private fun updateProgressState(
    state: ExpandableBoxState,
    foldHeightPx: Float,
    halfExpandHeightPx: Float,
    expandHeightPx: Float
) {
    val stateOffset = getCorrectedOffset(state)
    // With no distinct half anchor only Fold, Expanding and Expand occur. HalfExpand needs exact
    // equality below expand, which the three-decimal rounding lets a settled offset reach.
    state.progressValue = if (foldHeightPx == halfExpandHeightPx) {
        when {
            stateOffset <= foldHeightPx -> Fold
            stateOffset > foldHeightPx && stateOffset < expandHeightPx -> Expanding
            else -> Expand
        }
    } else {
        when {
            stateOffset <= foldHeightPx -> Fold
            stateOffset < halfExpandHeightPx -> Folding
            stateOffset == halfExpandHeightPx && stateOffset < expandHeightPx -> HalfExpand
            stateOffset > halfExpandHeightPx && stateOffset < expandHeightPx -> Expanding
            else -> Expand
        }
    }
}

private fun getCorrectedOffset(state: ExpandableBoxState): Float {
    // Rounds to three decimals with rint, whose ties go to even; for example, 123.45678 becomes
    // 123456.78, then 123457, then 123.457.
    return Math.rint((state.offset.value * 1000).toDouble()).toFloat() / 1000
}
