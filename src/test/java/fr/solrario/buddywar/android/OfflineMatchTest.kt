/*
 * Plays offline matches end to end. The menu starts GameActivity, Gl from Screens.kt calls its
 * renderer frame by frame, and built MotionEvents go through the GLSurfaceView into Controls.
 * Assertions read the newest snapshot through source.view().b and the team's input. Ticks only
 * move while frames() draws, so every check on movement or ticks comes after some frames().
 */
package fr.solrario.buddywar.android

import android.app.AlertDialog
import android.content.Intent
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import fr.solrario.buddywar.core.Command
import fr.solrario.buddywar.core.Crate
import fr.solrario.buddywar.core.Sim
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
class OfflineMatchTest {
    private fun startMatch(): Gl {
        val menu = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        menu.button("Jouer hors ligne").performClick()
        val intent: Intent = shadowOf(menu).nextStartedActivity
        // The button must start GameActivity and not some other screen.
        assertEquals(GameActivity::class.java.name, intent.component!!.className)
        return Gl(Robolectric.buildActivity(GameActivity::class.java, intent).setup().get())
    }

    @Test
    fun offlineMatchFromTheMenuIsPlayedByTeamZero() {
        val gl = startMatch()
        assertFalse(gl.source.online)
        // With no team chip clicked, the match is played with two teams.
        assertEquals(2, gl.source.teamCount)
        gl.frames(15)
        val tick = gl.source.view()!!.b.tick
        // 15 frames of about 33 ms each must carry the simulation past tick 5.
        assertTrue("match advances", tick > 5)
        // With no input the player's buddy stands still while the bots play.
        val still = gl.me()
        gl.frames(10)
        // The 0.3 tolerance lets the check prove the buddy stays in place without input, while
        // bots on team 1 are moving.
        assertEquals(still.x, gl.me().x, 0.3f)
        assertTrue(gl.source.view()!!.b.buddies.any { b -> b.team == 1 && b.moving })
        // Left stick pushed right: the player's buddy walks right.
        val c = gl.controls.move
        gl.touch(MotionEvent.ACTION_DOWN, c.cx, c.cy)
        // 200 px is more than stickR (0.13 × 1080 ≈ 140 px), so drag scales the offset down to
        // length 1, a full push to the right.
        gl.touch(MotionEvent.ACTION_MOVE, c.cx + 200f, c.cy)
        gl.frames(10)
        assertTrue(gl.me().x > still.x + 1f)
    }

    @Test
    fun touchesReachTheTeamInput() {
        val gl = startMatch()
        gl.frames(2)
        val input = gl.source.input
        val ctl = gl.controls
        // Move stick held (pointer 0) while the aim stick is pushed down past the dead zone (pointer 1).
        gl.touch(MotionEvent.ACTION_DOWN, ctl.move.cx, ctl.move.cy)
        // −300 px is past the stick radius, so drag clamps moveX to −1, with moveZ left at 0.
        gl.touch(MotionEvent.ACTION_MOVE, ctl.move.cx - 300f, ctl.move.cy)
        // Pointer 1 lands exactly stickR below the aim centre, so aim.dy is 1, past DEAD_ZONE
        // 0.25, and apply sets fire.
        gl.touch(MotionEvent.ACTION_POINTER_DOWN, ctl.aim.cx, ctl.aim.cy + ctl.stickR, id = 1)
        ctl.apply(input)
        assertEquals(-1f, input.moveX, 0.01f); assertEquals(0f, input.moveZ, 0.01f)
        assertEquals(1f, input.aimZ, 0.01f)
        assertTrue(input.fire)
        // Lifting the aim stick stops the fire; a small push stays in the dead zone.
        gl.touch(MotionEvent.ACTION_POINTER_UP, 0f, 0f, id = 1)
        // A push of 0.1 × stickR gives length 0.1, under DEAD_ZONE 0.25, so the stick is active
        // but fire stays false.
        gl.touch(MotionEvent.ACTION_POINTER_DOWN, ctl.aim.cx + ctl.stickR * 0.1f, ctl.aim.cy, id = 1)
        ctl.apply(input)
        assertTrue(ctl.aim.active); assertFalse(input.fire)
        gl.touch(MotionEvent.ACTION_POINTER_UP, 0f, 0f, id = 1)
        // up() zeroes the move stick's offsets, so apply copies a moveX of 0.
        gl.touch(MotionEvent.ACTION_UP, 0f, 0f)
        ctl.apply(input)
        assertEquals(0f, input.moveX, 0f); assertFalse(ctl.move.active)

        // COPAIN gives control to another buddy, ORDRE cycles the order.
        val before = gl.source.view()!!.b.teams[0]
        // A touch inside a button's circle claims that pointer for the button and bumps its
        // presses, and neither stick sees that finger.
        gl.touch(MotionEvent.ACTION_DOWN, ctl.switch.x, ctl.switch.y)
        assertTrue(ctl.switch.pressed)
        gl.touch(MotionEvent.ACTION_UP, ctl.switch.x, ctl.switch.y)
        gl.tap(ctl.command.x, ctl.command.y)
        gl.frames(3)
        val after = gl.source.view()!!.b.teams[0]
        // Team 0's active buddy id changes once the COPAIN press reaches the simulation during the
        // following frames.
        assertTrue(before.active != after.active)
        // After one ORDRE press, the team's command is GATHER.
        assertEquals(Command.GATHER.ordinal, after.command)
        // The action button picks up a crate at the buddy's feet.
        val sim: Sim = gl.source.private("sim")
        val me = gl.me()
        // The crate is added straight to the simulation at the buddy's x and z with y 0, so the
        // action press finds it at the buddy's feet.
        sim.crates.add(Crate(60000, me.x, me.z).apply { y = 0f })
        gl.tap(ctl.action.x, ctl.action.y)
        gl.frames(2)
        assertTrue(gl.me().carrying)
    }

    @Test
    fun pauseMenuHoldsTheMatchAndQuits() {
        val gl = startMatch()
        gl.frames(2)
        // Tapping the menu button sets menuPressed; onMenu then posts pauseMenu to the UI thread,
        // so frames run before the dialog is read.
        gl.tap(gl.controls.menu.x, gl.controls.menu.y)
        gl.frames(2)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The match stands still while the menu is open.
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, gl.view.renderMode)
        val tick = gl.source.view()!!.b.tick
        gl.frames(5)
        assertEquals(tick, gl.source.view()!!.b.tick)
        // Reprendre dismisses the dialog, and its dismiss listener sets continuous rendering
        // again; idle() runs that listener on the main looper.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        gl.frames(5)
        assertTrue(gl.source.view()!!.b.tick > tick)
        gl.tap(gl.controls.menu.x, gl.controls.menu.y)
        gl.frames(2)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        assertTrue(gl.activity.isFinishing)
    }
}
