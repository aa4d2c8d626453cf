package hu.elreno.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo

/** Base of the screen tests: the finders and the wait they share, on the class's compose rule. */
abstract class ScreenTest {
    abstract val rule: ComposeContentTestRule

    fun s(id: Int, vararg args: Any): String = TestHost.context.getString(id, *args)

    /** Waits until a node shows [text]. */
    open fun await(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    fun button(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text) and hasClickAction())

    /** A button on a scrolling screen: scrolled into view first. */
    fun tap(text: String) = button(text).performScrollTo().performClick()

    fun input(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
}
