/*
 * Runs the menu and game screens against a GameServer started on the port of the buddywar.server
 * system property, with Net making real connections. Tests poll with waitFor, which sleeps and
 * idles the main looper so the callbacks Net posts can run. Bob adds a second player through a
 * plain OkHttp WebSocket that speaks Msg frames. The server is kept in the companion across tests:
 * up() starts it once and reuses it, and down() stops it. After each test, disconnect() closes Net
 * and clears inMatch.
 */
package fr.solrario.buddywar.android

import android.app.AlertDialog
import android.content.Intent
import fr.solrario.buddywar.core.Msg
import fr.solrario.buddywar.core.RoomInfo
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.GameServer

/** The online jobs against the stand-in game server, where the setting buddywar.server points. */
@RunWith(RobolectricTestRunner::class)
class OnlineTest {
    companion object {
        private var server: GameServer? = null
        /**
         * Returns the running server if there is one; otherwise it starts one with countdown 2 and
         * seconds 3 on the port of the buddywar.server URI and keeps it for later calls.
         */
        fun up() = server ?: GameServer(countdown = 2, seconds = 3)
            .start(URI(System.getProperty("buddywar.server")).port).also { server = it }
        /**
         * Stopping and forgetting the server lets a test cut live connections and then start a new
         * server with up().
         */
        fun down() { server?.stop(); server = null }
    }

    /** A second player: a plain WebSocket speaking the core's Msg. */
    class Bob {
        /**
         * OkHttp's listener thread fills this queue and next() takes from it on the test thread;
         * the blocking queue hands messages across the two threads.
         */
        val got = LinkedBlockingQueue<ByteBuffer>()
        val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(Net.WS_URL).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { got.add(ByteBuffer.wrap(bytes.toByteArray())) }
        })
        /**
         * Sends HELLO with an int and two strings, then blocks until WELCOME, so Bob is connected
         * before the test uses him.
         */
        init { send(Msg.HELLO) { it.putInt(1); Msg.putStr(it, "Bob"); Msg.putStr(it, "jeton-bob") }; next(Msg.WELCOME) }
        fun send(type: Byte, body: (ByteBuffer) -> Unit = {}) {
            // A frame is the type byte followed by the body; flip() sets the limit to the bytes
            // written, so only those are sent and not all 256.
            val b = ByteBuffer.allocate(256).put(type).also(body); b.flip(); ws.send(b.toByteString())
        }
        fun next(type: Byte): ByteBuffer {
            while (true) {
                // Waits up to 10 s for each message, and a timeout fails the test with the awaited
                // type.
                val b = got.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no message $type")
                // get() consumes the type byte, so the returned buffer starts at the body;
                // messages of other types are dropped.
                if (b.get() == type) return b
            }
        }
    }

    private fun menu() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun waitFor(what: String, cond: () -> Boolean) {
        // The deadline is 15 s, and the failure message shows the latest toast, which often says
        // why a connection failed.
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("waited for $what: ${ShadowToast.getTextOfLatestToast()}")
            // idle() runs the main-looper tasks posted by Net's callbacks, which the condition
            // depends on.
            Thread.sleep(20); idle()
        }
    }

    /**
     * Null while no dialog has been shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    @After
    fun disconnect() { Net.disconnect(); Net.inMatch = false; Thread.sleep(100); idle() }

    @Test
    fun quickMatchIsPlayedToTheEndAndRanked() {
        up()
        val m = menu()
        m.field("Ton pseudo").setText("Zoé")
        m.button("Partie rapide").performClick()
        waitFor("lobby") { m.texts().any { it.startsWith("Lancement automatique dans") } }
        assertTrue(m.texts().contains("Partie rapide"))
        assertTrue(m.texts().contains("Rouges : Zoé (toi) ★"))
        // peekNextStartedActivity leaves the Intent queued, so nextStartedActivity can take it
        // just after.
        waitFor("match start") { shadowOf(m).peekNextStartedActivity() != null }
        val intent = shadowOf(m).nextStartedActivity
        assertTrue(intent.getBooleanExtra("online", false))
        val gl = Gl(Robolectric.buildActivity(GameActivity::class.java, intent).setup().get())
        assertTrue(gl.source.online)
        // A quick match is played with four teams.
        assertEquals(4, gl.source.teamCount)
        // Each poll draws a frame so the online source can take in snapshots; view() stays null
        // until one has arrived.
        waitFor("snapshots") { gl.frames(1); gl.source.view() != null }
        // winner() leaves −2 once the match ends, and it must then agree with Net.matchWinner.
        waitFor("match end") { gl.frames(1); gl.source.winner() != -2 }
        val winner = gl.source.winner()
        assertEquals(Net.matchWinner, winner)
        gl.frames(50)
        // After the end, any touch sets tapped, which the end screen reads to finish the activity.
        gl.tap(100f, 100f); gl.frames(2)
        assertTrue(gl.activity.isFinishing)
        // Back in the room, which waits again.
        waitFor("lobby") { m.texts().contains("Quitter la salle") }
        m.button("Quitter la salle").performClick()
        m.button("Classement").performClick()
        waitFor("leaderboard") { dialog()?.isShowing == true }
        // The expected win count is 1 only when team 0, Zoé's Rouges team, won; otherwise it is 0.
        assertTrue(shadowOf(dialog()).message.toString().contains("Zoé — ${if (winner == 0) 1 else 0} victoire(s) / 1 partie(s)"))
    }

    @Test
    fun privateRoomIsJoinedByCodeTakenAndStarted() {
        up()
        val m = menu()
        m.button("3 équipes").performClick()
        m.field("Ton pseudo").setText("Zoé")
        // The button label follows the chips: 3 équipes was clicked, and the difficulty was left
        // at normal.
        m.button("Créer une salle privée (3 équipes, normal)").performClick()
        waitFor("lobby") { m.texts().contains("Salle privée") }
        m.button("Quitter la salle").performClick()
        // Leaving the room brings back the home screen with its offline button.
        assertTrue(m.texts().contains("Jouer hors ligne"))

        m.button("Créer une salle privée (3 équipes, normal)").performClick()
        waitFor("lobby") { Net.room != null }
        val code = Net.room!!.code
        assertTrue(m.texts().contains("Code : $code"))
        val bob = Bob()
        // JOIN_ROOM carries the room code as a Msg string.
        bob.send(Msg.JOIN_ROOM) { Msg.putStr(it, code) }
        waitFor("Bob") { m.texts().contains("Bleus : Bob") }
        // Prendre moves Zoé to another team; the checks then expect her on Jaunes, with Rouges
        // filled by a bot.
        m.button("Prendre").performClick()
        waitFor("team taken") { m.texts().contains("Jaunes : Zoé (toi) ★") }
        assertTrue(m.texts().contains("Rouges : Bot"))
        m.button("Lancer la partie").performClick()
        val start = bob.next(Msg.MATCH_START)
        // The MATCH_START body is read in order: a long, skipped here, then the byte 3, matching
        // the room's three teams, and 1, Bob's team on Bleus.
        start.long; assertEquals(3, start.get().toInt()); assertEquals(1, start.get().toInt())
        waitFor("match start") { shadowOf(m).peekNextStartedActivity() != null }
        val gl = Gl(Robolectric.buildActivity(GameActivity::class.java, shadowOf(m).nextStartedActivity).setup().get())
        // Zoé took Jaunes, so the online source plays team 2.
        assertEquals(2, gl.source.myTeam)
        // Quitting the match leaves the room: Bob stays alone, as its host.
        gl.tap(gl.controls.menu.x, gl.controls.menu.y); gl.frames(2)
        dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        assertTrue(gl.activity.isFinishing)
        // quit() sent LEAVE_ROOM and cleared Net.room, so MainActivity does not reopen the room.
        assertNull(Net.room)
        var room = RoomInfo.decode(bob.next(Msg.ROOM))
        // Earlier ROOM messages may still list Zoé, so the loop reads on until only Bob is left.
        while (room.players.size > 1) room = RoomInfo.decode(bob.next(Msg.ROOM))
        // The only remaining player must now be the host.
        assertEquals(room.hostId, room.players.single().id)
        // 1000 is the WebSocket normal-closure code.
        bob.ws.close(1000, null)
    }

    @Test
    fun aNewConnectionOutlivesTheOldOnesClose() {
        up()
        val m = menu()
        // No room has this four-letter code, so the server answers with an error toast, which
        // proves a connection was made.
        m.field("Code").setText("ZZZQ")
        m.button("Rejoindre").performClick()
        waitFor("connected") { ShadowToast.getTextOfLatestToast() == "Aucune salle avec ce code" }
        // This closes the first connection just as the next tap opens a new one; the old socket's
        // late close must not bring down the new one.
        Net.disconnect()
        m.button("Créer une salle privée (2 équipes, normal)").performClick()
        waitFor("lobby") { m.texts().contains("Salle privée") }
        // Gives the old connection's close time to arrive before checking that the new one is
        // still up.
        Thread.sleep(300); idle()
        assertTrue(Net.connected)
        assertTrue(m.texts().contains("Salle privée"))
    }

    @Test
    fun joiningNeedsFourLettersAndAKnownCode() {
        up()
        val m = menu()
        m.field("Code").setText("AB")
        m.button("Rejoindre").performClick()
        // A code that is too short is refused before any connection is opened, so Net stays
        // unconnected.
        assertEquals("Le code fait 4 lettres", ShadowToast.getTextOfLatestToast())
        assertFalse(Net.connected)
        m.field("Code").setText("ZZZQ")
        m.button("Rejoindre").performClick()
        waitFor("error") { ShadowToast.getTextOfLatestToast() == "Aucune salle avec ce code" }
        assertTrue(m.texts().contains("Jouer hors ligne"))
    }

    @Test
    fun updateDialogOnlyForANewerVersion() {
        val s = up()
        // The server reports versionCode 2, so opening the menu brings up the update dialog.
        s.versionCode = 2
        val m = menu()
        waitFor("update") { dialog()?.isShowing == true }
        assertEquals("Mise à jour disponible", shadowOf(dialog()).title)
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        val view = shadowOf(m).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Accepting opens HTTP_URL/buddywar-2.apk with ACTION_VIEW.
        assertEquals("${Net.HTTP_URL}/buddywar-2.apk", view.dataString)
        s.versionCode = 1
        // Clears the last dialog, so assertNull only sees what the new menu shows.
        ShadowDialog.reset()
        // When no dialog is expected there is nothing to wait for, so a fixed 500 ms gives any
        // answer time to arrive.
        menu(); Thread.sleep(500); idle()
        assertNull(dialog())
    }

    @Test
    fun lostAndRefusedConnectionsGoHome() {
        up()
        val m = menu()
        m.button("Créer une salle privée (2 équipes, normal)").performClick()
        waitFor("lobby") { m.texts().contains("Salle privée") }
        // Stopping the server drops the open connection, and the menu goes back home with a
        // Connexion impossible toast.
        down()
        waitFor("lost") { m.texts().contains("Jouer hors ligne") }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connexion impossible"))
        m.button("Partie rapide").performClick()
        // The Connexion… toast appears right on the tap, before the refused attempt fails.
        assertEquals("Connexion…", ShadowToast.getTextOfLatestToast())
        waitFor("refused") { ShadowToast.getTextOfLatestToast().startsWith("Connexion impossible") }
        m.button("Classement").performClick()
        // Classement with no server shows its own toast, Serveur injoignable.
        waitFor("unreachable") { ShadowToast.getTextOfLatestToast() == "Serveur injoignable" }
        // A new server has no results yet.
        up()
        m.button("Classement").performClick()
        waitFor("leaderboard") { dialog()?.isShowing == true }
        // A new server has no results, so the leaderboard shows its empty message.
        assertEquals("Personne n'a encore joué en ligne.", shadowOf(dialog()).message.toString())
        // Once the server is back, the next tap connects.
        dialog()!!.dismiss()
        m.button("Créer une salle privée (2 équipes, normal)").performClick()
        waitFor("lobby again") { m.texts().contains("Salle privée") }
    }
}
