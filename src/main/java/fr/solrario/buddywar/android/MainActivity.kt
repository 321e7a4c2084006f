/*
 * Builds the launcher screens in code: a home screen for offline games against bots and for online
 * play, and a lobby that lists each team's player or bot slot. Every screen change clears the
 * single vertical `root` layout and rebuilds it, so the chosen settings live in fields and
 * SharedPreferences, not in the views. Online actions go through `online`, which saves the name,
 * connects through Net if needed and parks the action in `pending` until `onConnected` runs it.
 * Net.Listener callbacks switch between home and lobby or start GameActivity. The leaderboard and
 * update check are HTTP calls whose results are posted back to the UI thread.
 */
package fr.solrario.buddywar.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import fr.solrario.buddywar.core.Difficulty
import fr.solrario.buddywar.core.Msg
import fr.solrario.buddywar.core.RoomInfo
import fr.solrario.buddywar.core.TEAM_NAMES

import okhttp3.Request

/**
 * Registers itself as Net.listener on every resume, so the instance in front receives room, match
 * and connection events.
 */
class MainActivity : Activity(), Net.Listener {
    /**
     * Lazy, so prefs are opened only after the Activity is attached; it holds teams, difficulty,
     * name, sound and the per-install token.
     */
    private val prefs by lazy { getSharedPreferences("prefs", MODE_PRIVATE) }
    private lateinit var root: LinearLayout

    /**
     * These defaults are overwritten from prefs in onCreate; `difficulty` is an index into
     * Difficulty.entries, not an enum value.
     */
    private var teams = 2
    private var difficulty = 1
    /**
     * Action waiting for the connection to finish; onConnected runs it once and clears it, and
     * onClosed drops it.
     */
    private var pending: (() -> Unit)? = null
    /**
     * Either "home" or "lobby"; onResume and onClosed read it to leave a lobby view that no longer
     * matches Net's state.
     */
    private var screen = "home"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = BG
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(16), dp(24), dp(24))
        }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(BG)
            isFillViewport = true
            addView(root)
        }
        setContentView(scroll)
        teams = prefs.getInt("teams", 2)
        difficulty = prefs.getInt("difficulty", 1)
        // The token is generated once per install and reused on every connect, so it stays the
        // same across restarts.
        if (!prefs.contains("token"))
            prefs.edit().putString("token", java.util.UUID.randomUUID().toString()).apply()
        home()
        checkUpdate()
        // extra "autostart" = "offline" : lance directement une partie hors ligne
        val auto = intent.getStringExtra("autostart")
        if (auto == "offline") {
            // The autostart path opens a 4-team game at difficulty index 2 without the "online"
            // extra, ignoring the saved settings.
            startActivity(Intent(this, GameActivity::class.java)
                .putExtra("teams", 4).putExtra("difficulty", 2))
        }
    }

    override fun onResume() {
        super.onResume()
        Net.listener = this
        // Order matters: an active match wins over a room, and a stale lobby screen falls back to
        // home only when Net has neither.
        when {
            Net.inMatch -> onMatchStart()
            Net.room != null -> lobby(Net.room!!)
            screen == "lobby" -> home()
        }
    }

    // --- ecran principal ---
    private fun home(typed: CharSequence? = null) {
        // `typed` carries the name field's current text across rebuilds, so clicking a chip keeps
        // an unsaved name; null loads the saved name.
        screen = "home"
        root.removeAllViews()
        title()

        val name = EditText(this).apply {
            setText(typed ?: prefs.getString("name", ""))
            hint = "Ton pseudo"
            setTextColor(Color.WHITE); setHintTextColor(0xFF8899AA.toInt())
            filters = arrayOf(InputFilter.LengthFilter(16))
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
            setSingleLine(); gravity = Gravity.CENTER; textSize = 18f
        }
        root.addView(name, lp(width = dp(320)))

        // --- solo ---
        section("Solo contre les bots")
        val teamRow = row()
        // Each chip click stores the count and rebuilds the whole screen, which is how the
        // selected chip and the private-room button label refresh.
        val teamChips = (2..4).map { t ->
            toggle("$t équipes") { teams = t; prefs.edit().putInt("teams", t).apply(); home(name.text) }.apply {
                isSelected = teams == t
            }
        }
        teamChips.forEach { teamRow.addView(it, weight()) }
        val diffRow = row()
        // The stored difficulty is the entry's position i, so reordering Difficulty.entries
        // changes what saved values mean.
        Difficulty.entries.forEachIndexed { i, d ->
            diffRow.addView(toggle(d.label) { difficulty = i; prefs.edit().putInt("difficulty", i).apply(); home(name.text) }
                .apply { isSelected = difficulty == i }, weight())
        }
        root.addView(big("Jouer hors ligne", ORANGE) {
            saveName(name)
            startActivity(Intent(this, GameActivity::class.java)
                .putExtra("online", false).putExtra("teams", teams).putExtra("difficulty", difficulty))
        }, lp(top = dp(8)))

        // --- en ligne ---
        section("En ligne")
        root.addView(big("Partie rapide", BLUE) {
            online(name) { Net.send(Msg.QUICK_MATCH) }
        }, lp())
        root.addView(big("Créer une salle privée ($teams équipes, ${Difficulty.entries[difficulty].label.lowercase()})", BLUE) {
            online(name) {
                // Room creation payload is two bytes: team count, then difficulty index.
                Net.send(Msg.CREATE_ROOM) {
                    it.put(teams.toByte()); it.put(difficulty.toByte())
                }
            }
        }, lp())
        val joinRow = row()
        val code = EditText(this).apply {
            hint = "Code"; setTextColor(Color.WHITE); setHintTextColor(0xFF8899AA.toInt())
            setSingleLine(); gravity = Gravity.CENTER
            filters = arrayOf(InputFilter.LengthFilter(4), InputFilter.AllCaps())
            textSize = 18f
        }
        joinRow.addView(code, weight())
        joinRow.addView(big("Rejoindre", BLUE) {
            val c = code.text.toString().trim()
            // Only exactly four characters after trimming are sent; the field already caps its
            // length at 4 and forces upper case.
            if (c.length == 4) online(name) { Net.send(Msg.JOIN_ROOM) { b -> Msg.putStr(b, c) } }
            else toast("Le code fait 4 lettres")
        }, weight(2f))

        // --- reglages / aide / classement ---
        section("")
        val misc = row()
        misc.addView(small("Classement") { leaderboard() }, weight())
        misc.addView(small("Comment jouer") { help() }, weight())
        // Sound counts as on when never set; the button flips the stored flag and rebuilds the
        // screen to update its label.
        misc.addView(small(if (prefs.getBoolean("sound", true)) "Son : oui" else "Son : non") {
            prefs.edit().putBoolean("sound", !prefs.getBoolean("sound", true)).apply(); home(name.text)
        }, weight())

        root.addView(TextView(this).apply {
            // Shows only what follows the first "://" of the server URL, dropping the scheme.
            text = "Version ${versionName()} · serveur ${Net.HTTP_URL.substringAfter("://")}"
            setTextColor(0xFF667788.toInt()); textSize = 11f; gravity = Gravity.CENTER
        }, lp(top = dp(16)))
    }

    // --- salle d'attente (ami = code) ---
    private fun lobby(r: RoomInfo) {
        screen = "lobby"
        root.removeAllViews()
        title()
        // A non-negative countdown marks a quick-match room; a negative one marks a private room,
        // which also gets the share hint below.
        root.addView(text(if (r.countdown >= 0) "Partie rapide" else "Salle privée", 20f, bold = true), lp())
        root.addView(text("Code : ${r.code}", 34f, bold = true, color = ORANGE), lp())
        if (r.countdown < 0)
            root.addView(text("Donne ce code à tes amis pour qu'ils te rejoignent.", 14f), lp())
        root.addView(text("${r.teams} équipes · bots ${Difficulty.entries[r.difficulty].label.lowercase()} · les places libres sont prises par des bots", 13f),
            lp(bottom = dp(8)))
        // une ligne par equipe
        for (t in 0 until r.teams) {
            val human = r.players.firstOrNull { it.team == t }
            val row = row()
            row.addView(View(this).apply {
                background = GradientDrawable().apply {
                    // Forces full alpha onto the team colour, so entries without an alpha byte
                    // still draw opaque.
                    setColor(TEAM_COLORS[t] or 0xFF000000.toInt()); cornerRadius = dp(6).toFloat()
                }
            }, LinearLayout.LayoutParams(dp(26), dp(26)).apply { rightMargin = dp(10); gravity = Gravity.CENTER_VERTICAL })
            // Example: the local player who is also host, on team 0, is shown as "<team name> :
            // <name> (toi) ★".
            val who = (human?.name ?: "Bot") + (if (human != null && human.id == Net.myId) " (toi)" else "") +
                (if (human != null && human.id == r.hostId) " ★" else "")
            val label = text("${TEAM_NAMES[t]} : $who", 17f, bold = human != null)
            label.gravity = Gravity.CENTER_VERTICAL or Gravity.START
            row.addView(label, weight())
            if (human == null) row.addView(small("Prendre") {
                Net.send(Msg.SET_TEAM) { it.put(t.toByte()) }
            }, LinearLayout.LayoutParams(dp(110), LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        if (r.countdown >= 0)
            root.addView(text("Lancement automatique dans ${r.countdown} s", 16f, color = ORANGE), lp(top = dp(10)))
        // Only the host gets the start button; everyone else sees a waiting line.
        if (r.hostId == Net.myId)
            root.addView(big("Lancer la partie", ORANGE) { Net.send(Msg.START) }, lp(top = dp(12)))
        else
            root.addView(text("En attente de l'hôte…", 15f), lp(top = dp(12)))
        // Net.room is cleared here as well, so onResume will not reopen this lobby.
        root.addView(small("Quitter la salle") { Net.send(Msg.LEAVE_ROOM); Net.room = null; home() }, lp(top = dp(8)))
    }

    private fun help() {
        AlertDialog.Builder(this)
            .setTitle("Comment jouer")
            .setMessage(
                "Des caisses tombent du ciel. Ramasse-les (bouton orange) et pose-les sur le plateau de ta base.\n\n" +
                "Ouvre le plateau (bouton orange, sur le plateau) :\n" +
                "• 1 à 3 caisses → arme légère (pistolet, mitraillette, grenades)\n" +
                "• 4 à 7 caisses → arme lourde (minigun, bazooka, fusil de précision)\n" +
                "• 8 caisses → un nouveau copain (5 max) ou soin + bazooka\n\n" +
                "Tu peux voler les caisses posées sur les plateaux ennemis !\n\n" +
                "Joystick gauche : se déplacer. Joystick droit : viser et tirer.\n" +
                "COPAIN : changer de copain contrôlé. ORDRE : tes autres copains te suivent, " +
                "ramassent des caisses ou attaquent.\n\n" +
                "Tant que ton QG tient debout, tes copains tombés réapparaissent. Détruis les QG adverses pour gagner (8 minutes max, sinon victoire aux points)."
            )
            .setPositiveButton("Compris", null)
            .show()
    }

    private fun leaderboard() {
        val req = Request.Builder().url("${Net.HTTP_URL}/api/leaderboard").build()
        Net.http.newCall(req).enqueue(object : okhttp3.Callback {
            // Both branches post to runOnUiThread because OkHttp runs enqueue callbacks off the
            // main thread.
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) =
                runOnUiThread { toast("Serveur injoignable") }
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // A missing body counts as an empty list, and malformed JSON also becomes an empty
                // array, which shows the "nobody has played" message.
                val body = response.body?.string() ?: "[]"
                runOnUiThread {
                    val list = runCatching { org.json.JSONArray(body) }.getOrDefault(org.json.JSONArray())
                    val sb = StringBuilder()
                    for (i in 0 until list.length()) {
                        val o = list.getJSONObject(i)
                        // Ranks are 1-based and follow the array order, so the server's order is
                        // the ranking shown.
                        sb.append("${i + 1}. ${o.getString("name")} — ${o.getInt("wins")} victoire(s) / ${o.getInt("games")} partie(s)\n")
                    }
                    AlertDialog.Builder(this@MainActivity).setTitle("Classement en ligne")
                        .setMessage(if (sb.isEmpty()) "Personne n'a encore joué en ligne." else sb.toString())
                        .setPositiveButton("OK", null).show()
                }
            }
        })
    }

    /** Au demarrage, regarde si le serveur a une version plus recente du jeu. */
    private fun checkUpdate() {
        Net.http.newCall(
            okhttp3.Request.Builder().url("${Net.HTTP_URL}/api/version").build()
        ).enqueue(object : okhttp3.Callback {
            // Network failure is ignored, so the update check never shows an error.
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {}
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // Parsing happens on the callback thread; unparseable JSON ends the check with no
                // dialog.
                val o = runCatching {
                    org.json.JSONObject(response.body?.string() ?: "{}")
                }.getOrNull() ?: return
                // A missing versionCode reads as 0; the dialog appears only when the server's code
                // is strictly greater than the installed one.
                if (o.optInt("versionCode", 0) > versionCode()) runOnUiThread {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Mise à jour disponible")
                        .setMessage("Une nouvelle version du jeu est disponible.")
                        .setPositiveButton("Télécharger") { _, _ ->
                            startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse(Net.HTTP_URL + o.optString("url"))))
                        }
                        .setNegativeButton("Plus tard", null)
                        .show()
                }
            }
        })
    }

    private fun versionCode(): Int =
        packageManager.getPackageInfo(packageName, 0).versionCode

    private fun versionName(): String =
        packageManager.getPackageInfo(packageName, 0).versionName ?: "?"

    /**
     * Saves the name first so connect uses the current field text; when already connected the
     * action runs at once, otherwise it replaces any earlier pending action.
     */
    private fun online(name: EditText, then: () -> Unit) {
        saveName(name)
        if (Net.connected) then() else {
            pending = then
            toast("Connexion…")
            // The `!!` rely on saveName having just stored a name and onCreate having stored the
            // token.
            Net.connect(prefs.getString("name", "Copain")!!, prefs.getString("token", "")!!)
        }
    }

    // --- Net.Listener ---
    override fun onConnected(wins: Int, games: Int) {
        // Stats are shown only once the player has at least one game.
        if (games > 0) toast("Connecté · $wins victoire(s) en $games partie(s)")
        // Runs the parked action exactly once, then clears it so a later reconnect does not repeat
        // it.
        pending?.invoke(); pending = null
    }
    override fun onRoom(room: RoomInfo) = lobby(room)
    override fun onMatchStart() {
        startActivity(Intent(this, GameActivity::class.java).putExtra("online", true))
    }
    override fun onError(message: String) = toast(message)
    /**
     * Drops any action still waiting for a connection and leaves the lobby screen if it is
     * showing.
     */
    override fun onClosed() { pending = null; if (screen == "lobby") home() }

    // --- widgets ---
    private fun saveName(e: EditText) {
        // A blank name gets a random four-digit suffix, such as "Copain4821", drawn again on each
        // save until a name is typed.
        val n = e.text.toString().trim().ifBlank { "Copain${(1000..9999).random()}" }
        prefs.edit().putString("name", n).apply()
    }

    private fun title() {
        root.addView(text("BUDDY WAR", 40f, bold = true, color = ORANGE).also {
            it.typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC)
        }, lp(top = dp(8)))
        root.addView(text("Caisses, copains et grosse bagarre", 14f, color = 0xFFAABBCC.toInt()),
            lp(bottom = dp(10)))
    }

    /**
     * Section headers span the full width and are left-aligned, unlike the centred text elsewhere;
     * an empty title just adds spacing.
     */
    private fun section(t: String) = root.addView(
        text(t, 16f, bold = true, color = 0xFFAABBCC.toInt()).also { it.gravity = Gravity.START },
        lp(top = dp(18), width = LinearLayout.LayoutParams.MATCH_PARENT))

    private fun text(t: String, size: Float, bold: Boolean = false, color: Int = Color.WHITE) =
        TextView(this).apply {
            text = t; textSize = size; setTextColor(color); gravity = Gravity.CENTER
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    private fun bg(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(12).toFloat() }

    /**
     * Clearing stateListAnimator removes the default press elevation animation.
     */
    private fun big(t: String, color: Int, onClick: () -> Unit) = Button(this).apply {
        text = t; isAllCaps = false; textSize = 17f; setTextColor(Color.WHITE)
        typeface = Typeface.DEFAULT_BOLD
        background = bg(color); setPadding(dp(12), dp(12), dp(12), dp(12))
        setOnClickListener { onClick() }; stateListAnimator = null
    }

    private fun small(t: String, onClick: () -> Unit) = Button(this).apply {
        text = t; isAllCaps = false; textSize = 14f; setTextColor(Color.WHITE)
        background = bg(0xFF2C3E55.toInt())
        setOnClickListener { onClick() }; stateListAnimator = null
    }

    /** Bouton a bascule : `isSelected` pilote sa couleur tout seul. */
    private fun toggle(t: String, onClick: () -> Unit) = object : Button(this) {
        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            background = bg(if (selected) ORANGE else 0xFF2C3E55.toInt())
        }
    }.apply {
        text = t; isAllCaps = false; textSize = 14f; setTextColor(Color.WHITE)
        // Setting isSelected to false here paints the unselected background, since no other
        // background is set before the caller's own apply.
        stateListAnimator = null; isSelected = false
        setOnClickListener { onClick() }
    }

    /**
     * Each row is added to root as it is created, so rows appear in call order and callers only
     * fill them.
     */
    private fun row() = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        root.addView(this, lp())
    }

    /** Rows fill the width by default and wrap their height. */
    private fun lp(top: Int = dp(5), bottom: Int = dp(5), width: Int = LinearLayout.LayoutParams.MATCH_PARENT) =
        LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = top; bottomMargin = bottom }

    /**
     * Width 0 with a weight splits the row by weight: a weight-2 button beside a weight-1 field
     * gets two thirds of the width.
     */
    private fun weight(w: Float = 1f) =
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, w).apply { leftMargin = dp(3); rightMargin = dp(3) }

    /**
     * Converts dp to pixels with truncation: 24 dp at density 2.75 gives 66 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_SHORT).show()

    companion object {
        // Colours are ARGB with full alpha; BG also tints the status bar in onCreate.
        const val BG = 0xFF1D2B3A.toInt()
        const val ORANGE = 0xFFF5A623.toInt()
        const val BLUE = 0xFF3B7BE8.toInt()
    }
}
