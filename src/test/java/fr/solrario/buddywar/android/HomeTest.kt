/*
 * Drives the main menu under Robolectric. Each test builds MainActivity through menu(), clicks
 * buttons by their label and then checks the Intent the menu started or the dialog it showed.
 * Choices made on one menu instance are read back by a second one, so the saved preferences must
 * be loaded on setup. Two tests go on to set up the started GameActivity and read its private
 * fields with the private() helper from Screens.kt.
 */
package fr.solrario.buddywar.android

import android.app.AlertDialog
import android.content.Intent
import fr.solrario.buddywar.core.Difficulty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * setup() runs create, start and resume; an intent, when given, becomes the activity's launch
     * intent and carries extras such as autostart.
     */
    private fun menu(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    @Test
    fun choicesAreSavedAndShownAgain() {
        val first = menu()
        assertTrue(first.texts().any { it.startsWith("Version 1.0") })
        // A name typed before the chips outlives the screen they rebuild.
        first.field("Ton pseudo").setText("Zoé")
        first.button("4 équipes").performClick()
        first.button("Difficile").performClick()
        first.button("Jouer hors ligne").performClick()
        val started = shadowOf(first).nextStartedActivity
        // The chips travel as int extras; GameActivity indexes Difficulty.entries with the
        // difficulty extra, so 2 selects the third entry.
        assertEquals(4, started.getIntExtra("teams", 0))
        assertEquals(2, started.getIntExtra("difficulty", 0))

        // A fresh instance reads the stored state, so these checks see what the first screen
        // saved.
        val again = menu()
        assertEquals("Zoé", again.field("Ton pseudo").text.toString())
        assertTrue(again.button("4 équipes").isSelected)
        assertFalse(again.button("2 équipes").isSelected)
        assertTrue(again.button("Difficile").isSelected)
        assertFalse(again.button("Normal").isSelected)
        // The nickname field keeps 16 characters.
        again.field("Ton pseudo").setText("a".repeat(30))
        assertEquals(16, again.field("Ton pseudo").text.length)
    }

    @Test
    fun soundToggleReachesTheNextMatch() {
        val m = menu()
        m.button("Son : oui").performClick()
        // Finding the new label proves the click rewrote the button text, because button() throws
        // when no button has that text.
        m.button("Son : non")
        m.button("Jouer hors ligne").performClick()
        // The Intent the menu started is fed to a real GameActivity, whose onCreate copies the
        // saved sound preference into Sound.enabled.
        val game = Robolectric.buildActivity(GameActivity::class.java, shadowOf(m).nextStartedActivity).setup().get()
        val sound: Sound = game.private("sound")
        assertFalse(sound.enabled)
    }

    @Test
    fun helpDialog() {
        menu().button("Comment jouer").performClick()
        val d = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog)
        assertEquals("Comment jouer", d.title)
        assertTrue(d.message.contains("8 caisses"))
    }

    @Test
    fun autostartOpensAHardFourTeamMatch() {
        // With autostart set to offline, the menu starts a match itself during setup, with no
        // click.
        val m = menu(Intent().putExtra("autostart", "offline"))
        val intent = shadowOf(m).nextStartedActivity
        val gl = Gl(Robolectric.buildActivity(GameActivity::class.java, intent).setup().get())
        assertEquals(4, gl.source.teamCount)
        // sim is a private field of the offline source, read by reflection to check the difficulty
        // it received.
        val sim: fr.solrario.buddywar.core.Sim = gl.source.private("sim")
        assertEquals(Difficulty.HARD, sim.difficulty)
    }
}
