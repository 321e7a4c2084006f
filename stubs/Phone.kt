/*
 * Plain stand-in for the phone that hosts Buddy War: under Robolectric it starts MainActivity as
 * the launcher does, launches and closes the activities the app asks for, plays the GL thread of
 * the game screen (surface once, then about 30 frames a second), delivers taps, text and touches,
 * and prints what the screen shows after each step. All the work stays in the app's own code.
 * Start: see the README (arguments: intent extras KEY=VALUE, then steps).
 */
package stubs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import fr.solrario.buddywar.android.GameActivity
import fr.solrario.buddywar.android.GameSource
import fr.solrario.buddywar.android.MainActivity
import fr.solrario.buddywar.core.TEAM_NAMES
import fr.solrario.buddywar.core.Weapon
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Phone {
    private val w = 1920; private val h = 1080
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var renderer: GLSurfaceView.Renderer? = null
    private val held = ArrayList<Int>()
    private var lastToast: String? = null

    private val top get() = stack.last().get()

    @Test
    fun run() {
        val args = System.getProperty("phone.args").orEmpty().split('\u0000').filter { it.isNotEmpty() }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        args.filter { ':' !in it && '=' in it }.forEach { launch.putExtra(it.substringBefore('='), it.substringAfter('=')) }
        stack.add(Robolectric.buildActivity(MainActivity::class.java, launch).setup())
        settle()
        print("démarrage")
        for (step in args.filter { ':' in it || it == "release" }) {
            val (verb, arg) = step.substringBefore(':') to step.substringAfter(':')
            when (verb) {
                "tap" -> tap(arg)
                "type" -> top.window.decorView.all().filterIsInstance<EditText>()
                    .first { it.hint == arg.substringBefore('=') }.setText(arg.substringAfter('='))
                "wait" -> repeat((arg.toFloat() * 30).toInt()) { frame() }
                "touch" -> { val p = xy(arg); touch(MotionEvent.ACTION_DOWN, p[0], p[1], 9); touch(MotionEvent.ACTION_UP, p[0], p[1], 9) }
                "drag" -> {
                    val p = xy(arg); val id = held.size; held.add(id)
                    touch(MotionEvent.ACTION_DOWN, p[0], p[1], id); touch(MotionEvent.ACTION_MOVE, p[2], p[3], id)
                }
                "release" -> { held.forEach { touch(MotionEvent.ACTION_UP, 0f, 0f, it) }; held.clear() }
            }
            settle()
            print(step)
        }
    }

    private fun xy(arg: String) = arg.split(',').mapIndexed { i, v -> v.toFloat() * if (i % 2 == 0) w else h }

    private fun touch(action: Int, x: Float, y: Float, id: Int) {
        // Touches reach only the game screen's GLSurfaceView and are dropped on any other screen,
        // whereas Android delivers them to the view under the finger.
        val game = top as? GameActivity ?: return
        val props = arrayOf(MotionEvent.PointerProperties().also { it.id = id })
        val coords = arrayOf(MotionEvent.PointerCoords().also { it.x = x; it.y = y })
        val t = SystemClock.uptimeMillis()
        glView(game).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun dialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    private fun tap(text: String) {
        val d = dialog()
        val button = d?.let { listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
            .mapNotNull { b -> d.getButton(b) }.firstOrNull { it.text.toString() == text } }
        (button ?: top.window.decorView.all().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text })
            ?.performClick() ?: println("(rien à toucher : « $text »)")
    }

    /** One frame: the app's looper, the launcher, and the game's GL thread when it is on top. */
    private fun frame() {
        Thread.sleep(33)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33))
        settle()
        val r = renderer ?: return
        // The renderer is driven only from these frames, with a null GL10, and only in
        // RENDERMODE_CONTINUOUSLY. Android runs GLSurfaceView's own render thread and, in
        // RENDERMODE_WHEN_DIRTY, draws after each requestRender, which this loop never does.
        if (glView(top as GameActivity).renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) r.onDrawFrame(null)
    }

    /** Plays the launcher: opens what the app starts, closes what it finishes. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            if (next.component?.className == GameActivity::class.java.name) {
                stack.last().pause()
                stack.add(Robolectric.buildActivity(GameActivity::class.java, next).setup())
                gl()
            } else println("(ouvre ${next.action} ${next.dataString})")
        }
        while (stack.size > 1 && top.isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.last().resume()
            gl()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun gl() {
        val game = top as? GameActivity
        renderer = game?.let { field(glView(it), "mRenderer", GLSurfaceView::class.java) }
        // The surface callbacks get a null GL10 and EGLConfig here, where Android passes live
        // ones, and the surface is always 1920 by 1080.
        renderer?.onSurfaceCreated(null, null)
        renderer?.onSurfaceChanged(null, w, h)
    }

    private fun glView(a: GameActivity): GLSurfaceView = field(a, "glView")

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(o: Any, name: String, cls: Class<*> = o.javaClass): T =
        cls.getDeclaredField(name).apply { isAccessible = true }.get(o) as T

    private fun android.view.View.all(): List<android.view.View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

    private fun print(step: String) {
        val sb = StringBuilder("── $step · ${top.javaClass.simpleName}\n")
        val game = top as? GameActivity
        if (game != null) hud(field(game, "source"), sb)
        else for (v in top.window.decorView.all()) if (v is TextView && v.isShown && (v.text.isNotEmpty() || v is EditText))
            sb.append(if (v is Button) "  [${v.text}]\n" else if (v is EditText) "  ${v.hint} : «${v.text}»\n" else "  ${v.text}\n")
        dialog()?.let { d ->
            val s = shadowOf(d)
            sb.append("  ┌ ${s.title ?: ""}\n")
            s.message?.let { m -> m.lines().forEach { sb.append("  │ $it\n") } }
            for (b in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL))
                d.getButton(b)?.takeIf { it.text.isNotEmpty() }?.let { sb.append("  │ [${it.text}]\n") }
        }
        ShadowToast.getTextOfLatestToast()?.takeIf { it != lastToast }?.let { lastToast = it; sb.append("  « $it »\n") }
        println(sb)
    }

    /** What the HUD shows, read from the game's view. */
    private fun hud(source: GameSource, sb: StringBuilder) {
        val v = source.view()
        if (v == null) { sb.append("  Connexion à la partie…\n"); return }
        val s = v.b
        val t = s.timeLeft.toInt().coerceAtLeast(0)
        sb.append("  ${if (source.online) "En ligne" else "Hors ligne"} · temps ${"%d:%02d".format(t / 60, t % 60)}\n")
        for ((i, ts) in s.teams.withIndex()) sb.append("  ${TEAM_NAMES[i]}${if (i == source.myTeam) " ★" else ""} : QG ${ts.hqHp}, " +
            "plateau ${ts.pad}/8, ${ts.kills} kill(s)${if (ts.eliminated) ", ÉLIMINÉS" else ""}\n")
        val me = s.buddies.firstOrNull { it.id == s.teams[source.myTeam].active }
        if (me != null) sb.append("  Copain : ${Weapon.entries[me.weapon].label}" +
            "${if (me.weapon != 0) " ${me.ammo}" else ""}, ${me.hp} PV${if (me.carrying) ", porte une caisse" else ""}" +
            " en (${"%.1f".format(me.x)}, ${"%.1f".format(me.z)})\n")
        val winner = source.winner()
        if (winner != -2) sb.append("  ${if (winner == source.myTeam) "VICTOIRE !" else "DÉFAITE"}" +
            "${if (winner >= 0) " · les ${TEAM_NAMES[winner]} gagnent" else ""}\n")
    }
}

fun main(args: Array<String>) {
    System.setProperty("phone.args", args.joinToString("\u0000"))
    val result = JUnitCore.runClasses(Phone::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
