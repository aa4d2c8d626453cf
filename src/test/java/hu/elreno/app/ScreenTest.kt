package hu.elreno.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.robolectric.shadows.ShadowLooper

/** Base of the screen tests: the finders and the waits they share, on the class's compose rule. */
abstract class ScreenTest {
    abstract val rule: ComposeContentTestRule

    fun s(id: Int, vararg args: Any): String = TestHost.context.getString(id, *args)

    /**
     * Waits for [cond]. The model's calls resume on the main looper and the screens' effects on
     * the test clock; waitUntil alone runs neither.
     */
    fun until(cond: () -> Boolean) = rule.waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        rule.mainClock.advanceTimeByFrame()
        cond()
    }

    fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /** Waits until a node shows [text]. */
    fun await(text: String, substring: Boolean = false) = until { shown(text, substring) }

    fun button(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text) and hasClickAction())

    /** A button on a scrolling screen: scrolled into view first. */
    fun tap(text: String) = button(text).performScrollTo().performClick()

    /** Waits until the button is enabled, as an editor enables it once its data is loaded. */
    fun enabled(text: String): SemanticsNodeInteraction {
        until { rule.onAllNodes(hasText(text) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        return button(text)
    }

    fun dialogButton(text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    fun input(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
}
