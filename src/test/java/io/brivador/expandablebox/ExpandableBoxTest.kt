/*
 * Drives ExpandableBox through the Compose test rule: each test composes one or more tagged boxes,
 * injects touch input and checks the measured height and the scope's states. TestBox records each
 * box's content scope under its tag on every composition, so assertions read the values the
 * content last saw. ListBox nests a list of 40-high rows whose shared LazyListState shows how
 * nested scroll split a drag between list and box. The expected numbers treat pixels and dp as
 * equal and subtract an 18px touch slop from the first move of each gesture.
 */
package io.brivador.expandablebox

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.height
import io.brivador.expandablebox.ExpandableBoxStateValue.*
import io.brivador.expandablebox.ExpandableBoxSwipeDirection.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class ExpandableBoxTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Overwritten on each recomposition, so a read after waitForIdle gives the latest progress and
     * states.
     */
    private val scopes = mutableMapOf<String, ExpandableBoxScope>()
    /**
     * Held outside composition so tests can both read the list's position and scroll it directly,
     * as the expanded-fling test does.
     */
    private val list = LazyListState()

    /**
     * Half defaults to the fold height, which gives the box only two settling heights unless a
     * test sets half.
     */
    @Composable
    private fun TestBox(
        tag: String = "box",
        modifier: Modifier = Modifier,
        fold: Dp = 100.dp,
        half: Dp = fold,
        expand: Dp = 400.dp,
        initial: ExpandableBoxStateValue = Fold,
        direction: ExpandableBoxSwipeDirection = SwipeUpToExpand,
        swipe: Boolean = true,
        nested: Boolean = true,
        animated: Boolean = true,
        child: @Composable () -> Unit = {}
    ) = ExpandableBox(
        modifier.testTag(tag), direction, rememberExpandableBoxState(initial),
        fold, half, expand, swipe, nested, animated
    ) { scopes[tag] = this; child() }

    private fun ListBox(initial: ExpandableBoxStateValue = Fold, nested: Boolean = true) = rule.setContent {
        TestBox(initial = initial, nested = nested) {
            LazyColumn(Modifier.testTag("list").fillMaxSize(), list) { items(50) { Box(Modifier.height(40.dp)) } }
        }
    }

    /**
     * Bounds in root are in dp, so with a density of 1 this equals the pixel height the offsets
     * reach.
     */
    private fun height(tag: String = "box") = rule.onNodeWithTag(tag).getBoundsInRoot().height.value

    /**
     * Turns the list's first visible row and offset into a distance, e.g. row 4 plus 22 gives 182.
     */
    private fun scrolled() = list.firstVisibleItemIndex * 40 + list.firstVisibleItemScrollOffset

    private fun touch(tag: String = "box", block: TouchInjectionScope.() -> Unit) {
        rule.onNodeWithTag(tag).performTouchInput(block)
        rule.waitForIdle()
    }

    /**
     * Checks both progressState and completedState, so it passes only once a release has fully
     * settled at that value.
     */
    private fun assertAt(height: Float, state: ExpandableBoxStateValue, tag: String = "box") {
        rule.waitForIdle()
        assertEquals(height, height(tag), 0.5f)
        assertEquals(state, scopes[tag]!!.progressState)
        assertEquals(state, scopes[tag]!!.completedState)
    }

    @Test
    fun showsAtItsStateHeightAndTellsItsContent() {
        rule.setContent {
            Column {
                // The same fold and expand with different half heights, which leaves the box at
                // its initial state's height either way.
                TestBox("fold", expand = 300.dp)
                TestBox("lowHalf", half = 50.dp)
                Row {
                    TestBox("expand", Modifier.weight(1f), expand = 300.dp, initial = Expand)
                    // A half height above expand still starts the box at the expand height of 300.
                    TestBox("highHalf", Modifier.weight(1f), half = 350.dp, expand = 300.dp, initial = Expand)
                }
                // An unspecified expand height takes the parent's 250.
                Box(Modifier.height(250.dp)) { TestBox("max", expand = Dp.Unspecified, initial = Expand) }
            }
        }
        assertAt(100f, Fold, "fold")
        assertAt(100f, Fold, "lowHalf")
        assertAt(300f, Expand, "expand")
        assertAt(300f, Expand, "highHalf")
        assertAt(250f, Expand, "max")
    }

    @Test
    fun swipingExpandsAndFoldsInEitherDirection() {
        rule.setContent {
            Row {
                TestBox("box", Modifier.weight(1f))
                TestBox("down", Modifier.weight(1f), direction = SwipeDownToExpand)
            }
        }
        // 500 is past the whole 300 span, so each swipe settles at the far end.
        touch { swipeUp(bottom, bottom - 500f) }
        assertAt(400f, Expand)
        touch { swipeDown(top, top + 500f) }
        assertAt(100f, Fold)
        touch("down") { swipeDown(top, top + 500f) }
        assertAt(400f, Expand, "down")
        touch("down") { swipeUp(bottom, bottom - 500f) }
        assertAt(100f, Fold, "down")
    }

    @Test
    fun dragFollowsTheFingerWithinTheEnds() {
        rule.setContent { TestBox() }
        // The first 18px are touch slop.
        touch { down(center); moveBy(Offset(0f, -150f)) }
        // 150 minus 18 of slop is 132, added to the fold height of 100.
        assertEquals(232f, height(), 0.5f)
        assertEquals(Expanding, scopes["box"]!!.progressState)
        // Both moves overshoot the ends, and the box stops at 400 and at 100.
        touch { moveBy(Offset(0f, -400f)) }
        assertEquals(400f, height(), 0.5f)
        touch { moveBy(Offset(0f, 800f)) }
        assertEquals(100f, height(), 0.5f)
        touch { up() }
    }

    @Test
    fun releaseSettlesByThresholdAndSpeed() {
        rule.setContent { TestBox() }
        // Slow drags: 70% of the way from fold (100) to expand (400) lies at 310, and back at 190.
        touch { swipeUp(bottom, bottom - 210f, 3000) }
        assertAt(100f, Fold)
        touch { swipeUp(bottom, bottom - 250f, 3000) }
        assertAt(400f, Expand)
        // 150 less the slop brings 400 down to 268, still above 190, so the box returns to Expand.
        touch { swipeDown(top, top + 150f, 3000) }
        assertAt(400f, Expand)
        // A fast short fling goes on.
        touch { swipeDown(top, top + 60f, 50) }
        assertAt(100f, Fold)
    }

    @Test
    fun disabledSwipesLeaveTheHeight() {
        rule.setContent {
            Row {
                TestBox("off", Modifier.weight(1f), swipe = false)
                // A fold height of 0 lets the box fold to no height at all.
                TestBox("open", Modifier.weight(1f), fold = 0.dp, initial = Expand)
            }
        }
        touch("off") { swipeUp(bottom, bottom - 300f) }
        assertAt(100f, Fold, "off")
        touch("open") { swipeDown(top, top + 500f) }
        assertAt(0f, Fold, "open")
    }

    @Test
    fun scrollingChildGrowsTheBoxBeforeItScrolls() {
        ListBox()
        // Of the 482 after slop, 300 raises the box from 100 to 400 and the list scrolls the other
        // 182.
        touch("list") { down(center); moveBy(Offset(0f, -500f)) }
        assertEquals(400f, height(), 0.5f)
        assertEquals(182, scrolled())
        // Down, the list scrolls back to its top before the box folds.
        touch("list") { moveBy(Offset(0f, 482f)) }
        assertEquals(100f, height(), 0.5f)
        assertEquals(0, scrolled())
        touch("list") { up() }
    }

    @Test
    fun releaseBetweenHeightsSettlesTheBoxNotTheList() {
        ListBox()
        // A fast fling while the box is between heights settles the box and leaves the list at its
        // top.
        touch("list") { swipeUp(bottom, bottom - 150f, 50) }
        assertAt(400f, Expand)
        assertEquals(0, scrolled())
    }

    @Test
    fun listFlingLeavesAnExpandedBoxExpanded() {
        ListBox(Expand)
        runBlocking { list.scrollToItem(5) }
        // The list scrolls back to its top and the box stays at its expanded height.
        touch("list") { swipeDown(top, top + 100f, 50) }
        assertAt(400f, Expand)
        assertEquals(0, scrolled())
    }

    @Test
    fun disabledNestedScrollLeavesTheBox() {
        ListBox(nested = false)
        // With nested scroll off the drag reaches only the list.
        touch("list") { swipeUp(bottom, bottom - 80f, 3000) }
        assertAt(100f, Fold)
        assertTrue(scrolled() > 0)
    }

    @Test
    fun halfExpandIsAStopOnTheWay() {
        rule.setContent { TestBox(half = 250.dp) }
        // Each short swipe moves one stop, through HalfExpand at 250.
        touch { swipeUp(bottom, bottom - 100f, 100) }
        assertAt(250f, HalfExpand)
        touch { swipeUp(bottom, bottom - 100f, 100) }
        assertAt(400f, Expand)
        touch { swipeDown(top, top + 100f, 100) }
        assertAt(250f, HalfExpand)
    }

    @Test
    fun progressWithinEachSegment() {
        rule.setContent { TestBox(half = 250.dp) }
        fun assertProgress(state: ExpandableBoxStateValue, progress: Float) {
            assertEquals(state, scopes["box"]!!.progressState)
            assertEquals(progress, scopes["box"]!!.progress, 0.001f)
        }
        // At rest the box is at 100, 0.4 of the way from 0 to the half height of 250.
        assertProgress(Fold, 0.4f)
        // 68 less the slop puts the box at 150, which is 0.6 of 250.
        touch { down(center); moveBy(Offset(0f, -68f)) }
        assertProgress(Folding, 0.6f)
        touch { moveBy(Offset(0f, -100f)) }
        assertProgress(HalfExpand, 0f)
        // 75 of the 150 between 250 and 400 gives 0.5.
        touch { moveBy(Offset(0f, -75f)) }
        assertProgress(Expanding, 0.5f)
        touch { up() }
    }

    @Test
    fun newHeightsMoveTheBoxToItsValue() {
        var expand by mutableStateOf(400.dp)
        rule.setContent {
            Row {
                TestBox("snap", Modifier.weight(1f), expand = expand, initial = Expand, animated = false)
                TestBox("animated", Modifier.weight(1f), expand = expand, initial = Expand)
                Box(Modifier.weight(1f).height(expand)) { TestBox("max", expand = Dp.Unspecified, initial = Expand) }
            }
        }
        // Stopping the clock lets the test catch the animated box partway after 50ms.
        rule.mainClock.autoAdvance = false
        expand = 300.dp
        rule.mainClock.advanceTimeBy(50)
        // With animation off the box snaps to the new height at once.
        assertEquals(300f, height("snap"), 0.5f)
        assertTrue(height("animated") in 300.5f..399.5f)
        rule.mainClock.autoAdvance = true
        assertAt(300f, Expand, "animated")
        // The parent shrinks along with the expand height, so this box follows its container.
        assertAt(300f, Expand, "max")
    }
}
