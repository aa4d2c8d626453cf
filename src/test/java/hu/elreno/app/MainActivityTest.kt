package hu.elreno.app

import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun createdAndResumed() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            assertEquals(Lifecycle.State.RESUMED, c.get().lifecycle.currentState)
            assertEquals("ElreNo", c.get().title.toString())
        }
        // Closing disposes the composition, which posts work to the main looper: run it now, or
        // a later Compose test in the same sandbox never gets idle.
        ShadowLooper.idleMainLooper()
    }
}
