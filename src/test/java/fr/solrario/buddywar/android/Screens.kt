/*
 * Test helpers shared by the Robolectric tests. The extension functions walk an activity's view
 * tree to find views by label or hint, and private() reads private fields by reflection. Gl takes
 * the GameRenderer out of the GLSurfaceView and calls it on the test thread: the two surface
 * callbacks once, then onDrawFrame for each frame. Touches go through the view, so they reach the
 * touch listener GameActivity set.
 */
package fr.solrario.buddywar.android

import android.app.Activity
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Test helpers: finding views by text, and playing the GL thread of the game screen. */

fun Activity.views(): List<android.view.View> {
    val out = ArrayList<android.view.View>()
    // Walks depth-first from the decor view with parents before children, so firstOrNull picks the
    // first match in layout order.
    fun walk(v: android.view.View) { out.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
    walk(window.decorView)
    return out
}

fun Activity.button(text: String): Button =
    views().filterIsInstance<Button>().firstOrNull { it.text.toString() == text }
        ?: throw AssertionError("no button '$text' in ${texts()}")

/**
 * first() throws NoSuchElementException when no EditText has this hint.
 */
fun Activity.field(hint: String): EditText = views().filterIsInstance<EditText>().first { it.hint == hint }

fun Activity.texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }

@Suppress("UNCHECKED_CAST")
fun <T> Any.private(name: String, cls: Class<*> = javaClass): T =
    cls.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/**
 * Runs every task due on the paused main looper, such as the runOnUiThread posts from the
 * renderer.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Plays the GL thread for a game screen, as the device would: surface, then frames. */
class Gl(val activity: GameActivity, val w: Int = 1920, val h: Int = 1080) {
    val view: GLSurfaceView = activity.private("glView")
    // mRenderer is GLSurfaceView's private field that holds the renderer passed to setRenderer.
    val renderer: GameRenderer = view.private("mRenderer", GLSurfaceView::class.java)
    val source: GameSource = activity.private("source")
    val controls: Controls = activity.private("controls")

    // The surface callbacks run once with null GL objects and the given size, before any frame is
    // drawn.
    init { renderer.onSurfaceCreated(null, null); renderer.onSurfaceChanged(null, w, h) }

    /** About [n] frames at 30 a second; none while the view renders only on demand. */
    fun frames(n: Int) = repeat(n) {
        // In RENDERMODE_WHEN_DIRTY no frame is drawn, but the sleep and idle still run, so UI
        // posts such as dialog callbacks keep working.
        if (view.renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) renderer.onDrawFrame(null)
        Thread.sleep(33); idle()
    }

    fun touch(action: Int, x: Float, y: Float, id: Int = 0) {
        val props = arrayOf(MotionEvent.PointerProperties().apply { this.id = id })
        val coords = arrayOf(MotionEvent.PointerCoords().apply { this.x = x; this.y = y })
        val t = SystemClock.uptimeMillis()
        // Each event has exactly one pointer with the given id, so for POINTER_DOWN and POINTER_UP
        // the actionIndex is 0, that same pointer.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    fun tap(x: Float, y: Float) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y) }

    // The player's buddy is the one whose id equals the active id of myTeam in the newest
    // snapshot; this throws if no view has arrived yet.
    fun me() = source.view()!!.b.let { s -> s.buddies.first { it.id == s.teams[source.myTeam].active } }
}
