package fr.solrario.buddywar.android

import android.app.Activity
import android.app.AlertDialog
import android.opengl.GLSurfaceView
import android.os.Bundle
import fr.solrario.buddywar.core.Difficulty
import fr.solrario.buddywar.core.Msg

/** Écran de match : GLSurfaceView rendue par GameRenderer, alimentée hors ligne ou en ligne. */
class GameActivity : Activity() {
    private lateinit var source: GameSource
    private lateinit var sound: Sound
    private lateinit var glView: GLSurfaceView
    private val controls = Controls()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An online match takes seed, team count and own team from Net. These must be set before
        // this screen starts.
        source = if (intent.getBooleanExtra("online", false))
            OnlineGame(Net.matchSeed, Net.matchTeams, Net.matchTeam)
        else OfflineGame(intent.getIntExtra("teams", 2), Difficulty.entries[intent.getIntExtra("difficulty", 1)])
        sound = Sound(this)
        sound.enabled = getSharedPreferences("prefs", MODE_PRIVATE).getBoolean("sound", true)
        glView = GLSurfaceView(this)
        // Les shaders sont en #version 300 es.
        glView.setEGLContextClientVersion(3)
        // onMenu arrive sur le thread GL ; la fin de partie touchée ramène au menu.
        glView.setRenderer(GameRenderer(source, controls, sound,
            onMenu = { runOnUiThread { pauseMenu() } },
            onFinished = { runOnUiThread { finish() } }))
        // Touches reach Controls on the UI thread, while the renderer reads them on the GL thread.
        glView.setOnTouchListener { _, e -> controls.onTouch(e) }
        setContentView(glView)
    }

    private fun pauseMenu() {
        // Hors ligne, le match reste figé tant que le menu est ouvert.
        if (!source.online) glView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        // Dismissal always restores continuous rendering, whichever way the dialog closes.
        AlertDialog.Builder(this)
            .setTitle("Pause")
            .setPositiveButton("Reprendre", null)
            .setNegativeButton("Quitter") { _, _ -> quit() }
            .setOnDismissListener { glView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY }
            .show()
    }

    /**
     * Offline, only finish runs. Online, the room is left first.
     */
    private fun quit() {
        // Sans cela, MainActivity.onResume rouvrirait le match ou la salle.
        if (source.online) { Net.send(Msg.LEAVE_ROOM); Net.inMatch = false; Net.room = null }
        finish()
    }

    /**
     * The GL thread must follow the activity's pause and resume, or it keeps drawing while hidden.
     */
    override fun onPause() { super.onPause(); glView.onPause() }

    override fun onResume() { super.onResume(); glView.onResume() }

    override fun onDestroy() {
        super.onDestroy()
        source.close()
        sound.release()
    }
}
