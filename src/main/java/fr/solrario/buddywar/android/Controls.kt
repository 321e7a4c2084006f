package fr.solrario.buddywar.android

import android.view.MotionEvent
import fr.solrario.buddywar.core.TeamInput
import kotlin.math.sqrt

/**
 * Commandes tactiles du match : joystick gauche (déplacement), joystick droit (visée et tir),
 * boutons action, COPAIN, ORDRE et pause. Multi-touch : chaque doigt est suivi par son id.
 */
class Controls {
    /**
     * One on-screen joystick. Its pointer id is -1 while no finger holds it.
     */
    class Stick {
        var cx = 0f; var cy = 0f
        /** Offset over stickR, length at most 1; screen right is +x, screen down +y. */
        var dx = 0f; var dy = 0f
        var active = false
        var pointer = -1
    }

    /**
     * A round button hit-tested by distance from (x, y) against r. Its pointer is -1 while it is
     * released.
     */
    class Button {
        var x = 0f; var y = 0f; var r = 0f
        var pressed = false
        var pointer = -1
        /** Press count: Sim treats any change of the input value as one press. */
        var presses = 0
    }

    val move = Stick()
    val aim = Stick()
    val action = Button()
    val switch = Button()
    val command = Button()
    val menu = Button()
    private val buttons = listOf(action, switch, command, menu)
    /**
     * This is 1 until layout runs. A drag before that measures the offset in raw pixels.
     */
    var stickR = 1f
    private var width = 1f
    /** Any touch down; the end screen reads and clears it. */
    @Volatile var tapped = false
    @Volatile var menuPressed = false

    /** Sized from the height like the HUD, clear of its minimap, team row and weapon bar. */
    fun layout(w: Int, h: Int) {
        val s = h.toFloat(); width = w.toFloat()
        // Everything scales with the height only. At 1080 px high the stick radius is 140.4 px.
        stickR = s * 0.13f
        move.cx = s * 0.2f; move.cy = s * 0.75f
        // The aim stick mirrors the move stick from the right edge, at the same height.
        aim.cx = w - s * 0.2f; aim.cy = s * 0.75f
        place(action, w - s * 0.47f, s * 0.8f, s * 0.08f)
        place(switch, w - s * 0.43f, s * 0.55f, s * 0.065f)
        place(command, w - s * 0.2f, s * 0.45f, s * 0.065f)
        place(menu, w - s * 0.06f, s * 0.06f, s * 0.045f)
    }

    private fun place(b: Button, x: Float, y: Float, r: Float) { b.x = x; b.y = y; b.r = r }

    fun onTouch(e: MotionEvent): Boolean {
        val i = e.actionIndex
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> down(e.getPointerId(i), e.getX(i), e.getY(i))
            // Every finger still down is walked, and only a finger holding a stick moves it.
            // Fingers on buttons have no drag.
            MotionEvent.ACTION_MOVE -> for (k in 0 until e.pointerCount) {
                val id = e.getPointerId(k)
                if (move.pointer == id) drag(move, e.getX(k), e.getY(k))
                if (aim.pointer == id) drag(aim, e.getX(k), e.getY(k))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> up(e.getPointerId(i))
            // A cancel releases every pointer the event still carries, so no stick stays pushed.
            MotionEvent.ACTION_CANCEL -> for (k in 0 until e.pointerCount) up(e.getPointerId(k))
        }
        // Returning true consumes the event, so the view goes on receiving the moves and ups of
        // the gesture.
        return true
    }

    private fun down(id: Int, x: Float, y: Float) {
        tapped = true
        // Buttons are tested before the sticks, so a touch on a button never moves a stick. Where
        // circles overlap, list order decides.
        val b = buttons.firstOrNull { (x - it.x) * (x - it.x) + (y - it.y) * (y - it.y) <= it.r * it.r }
        if (b != null) {
            // presses counts downs, not hold time, and is never reset. Sim only looks for a
            // change.
            b.pressed = true; b.pointer = id; b.presses++
            if (b === menu) menuPressed = true
            return
        }
        // The screen half picks the stick. A second finger on the same half takes the stick over,
        // and the first finger's later moves and lift no longer affect it.
        val st = if (x < width / 2f) move else aim
        st.active = true; st.pointer = id
        drag(st, x, y)
    }

    private fun drag(st: Stick, x: Float, y: Float) {
        var dx = (x - st.cx) / stickR; var dy = (y - st.cy) / stickR
        val l = sqrt(dx * dx + dy * dy)
        // This clamps to the unit circle. A drag of 2 stickR right gives (2, 0), with length 2,
        // stored as (1, 0). Inside the circle the offset is kept as is.
        if (l > 1f) { dx /= l; dy /= l }
        st.dx = dx; st.dy = dy
    }

    private fun up(id: Int) {
        for (st in arrayOf(move, aim)) if (st.pointer == id) {
            // Clearing the offset makes apply send no movement or aim after the lift.
            st.active = false; st.pointer = -1; st.dx = 0f; st.dy = 0f
        }
        for (b in buttons) if (b.pointer == id) { b.pressed = false; b.pointer = -1 }
    }

    /** Copies the sticks and the press counts into the team's input. */
    fun apply(input: TeamInput) {
        input.moveX = move.dx; input.moveZ = move.dy
        input.aimX = aim.dx; input.aimZ = aim.dy
        // Joystick droit : viser et tirer, au-delà d'une petite zone morte.
        input.fire = aim.active && aim.dx * aim.dx + aim.dy * aim.dy > DEAD_ZONE * DEAD_ZONE
        input.action = action.presses
        input.switch = switch.presses
        input.command = command.presses
    }

    companion object {
        /**
         * This is a fraction of stickR. A push of 0.25 stickR or less does not fire, even while
         * the stick is held.
         */
        const val DEAD_ZONE = 0.25f
    }
}
