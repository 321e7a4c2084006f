/*
 * Runs each GL frame of the game: it reads views from the GameSource, feeds touch controls and an
 * aim correction into its input, advances the simulation, then draws the 3D scene with one lit
 * shader and a 2D HUD on top. onSurfaceCreated builds the shader, meshes and HUD and must run
 * before any frame, and onSurfaceChanged sets the projection and lays out the controls. Buddies,
 * crates, projectiles and shadows are placed by interpolating the entry with the same id in v.a
 * toward the one in v.b by v.alpha. Drained events feed a fixed ring pool of particles,
 * distance-scaled sounds, camera shake and short toast messages. The helpers place and child
 * overwrite one shared model matrix, which draw consumes at once.
 */
package fr.solrario.buddywar.android

import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import fr.solrario.buddywar.core.BUDDY_MAX_HP
import fr.solrario.buddywar.core.BuddyState
import fr.solrario.buddywar.core.Command
import fr.solrario.buddywar.core.CrateState
import fr.solrario.buddywar.core.EventKind
import fr.solrario.buddywar.core.EventState
import fr.solrario.buddywar.core.GameMap
import fr.solrario.buddywar.core.HQ_MAX_HP
import fr.solrario.buddywar.core.MAX_TEAMS
import fr.solrario.buddywar.core.PAD_CAPACITY
import fr.solrario.buddywar.core.PAD_RANGE
import fr.solrario.buddywar.core.PICKUP_RANGE
import fr.solrario.buddywar.core.ProjKind
import fr.solrario.buddywar.core.ProjState
import fr.solrario.buddywar.core.TEAM_NAMES
import fr.solrario.buddywar.core.TWO_PI
import fr.solrario.buddywar.core.Weapon
import fr.solrario.buddywar.core.angleDiff
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/** Renderer de la simulation partagée : 3D (matrices + shader lit) puis HUD overlay. */
class GameRenderer(
    private val source: GameSource,
    private val controls: Controls,
    private val sound: Sound,
    private val onMenu: () -> Unit,
    private val onFinished: () -> Unit,
) : GLSurfaceView.Renderer {

    // --- Matrices & tampons réutilisés ---
    private val proj = FloatArray(16)
    private val viewM = FloatArray(16)
    /**
     * Projection times view, rebuilt each frame. Both the shader and project() read it, so HUD
     * labels line up with the 3D scene of the same frame.
     */
    private val vp = FloatArray(16)
    private val model = FloatArray(16)
    private val tmp = FloatArray(16)
    /**
     * Scratch vectors for project(), so projecting each buddy does not allocate its input.
     */
    private val v4 = FloatArray(4)
    private val out4 = FloatArray(4)
    /**
     * Both stay at 1 until onSurfaceChanged reports the surface size. HUD sizes scale from height.
     */
    private var width = 1
    private var height = 1

    /**
     * Set in onSurfaceCreated. Reading them before that throws, so no frame may be drawn earlier.
     */
    private lateinit var lit: Shader
    private lateinit var models: Models
    private lateinit var hud: Hud

    // caméra
    private var camX = GameMap.SIZE / 2; private var camZ = GameMap.SIZE / 2
    /**
     * Camera shake amplitude in world units. Explosions raise it, and it decays by 2.5 per second
     * toward 0.
     */
    private var shake = 0f
    /**
     * The fixed seed only feeds visual randomness: shake, smoke, bursts.
     */
    private val rnd = Random(1)
    /**
     * Sum of the clamped frame times. It drives every animation: bob, spin, wobble, end-screen
     * delay.
     */
    private var time = 0f
    private var lastNs = 0L

    // état UI
    private var endTime = -1f
    /**
     * -1 marks "not yet seen", so the first observed weapon or buddy count never raises a toast.
     */
    private var lastWeapon = -1
    private var lastBuddyCount = -1
    /**
     * Per-team hit flash. It is decremented per frame, not per second.
     */
    private val hqFlash = FloatArray(MAX_TEAMS)
    /**
     * Starts at full HP so no flash fires on the first frame.
     */
    private val lastHq = IntArray(MAX_TEAMS) { HQ_MAX_HP }
    /**
     * Newest first, at most 3 entries (see toast()).
     */
    private val toasts = ArrayList<Toast>()

    // particules (pool, sans allocation)
    private val maxP = 600
    private val px = FloatArray(maxP); private val py = FloatArray(maxP); private val pz = FloatArray(maxP)
    private val pvx = FloatArray(maxP); private val pvy = FloatArray(maxP); private val pvz = FloatArray(maxP)
    private val plife = FloatArray(maxP); private val pmax = FloatArray(maxP)
    private val psize = FloatArray(maxP); private val pcol = IntArray(maxP); private val pgrav = FloatArray(maxP)
    /**
     * Next slot to write. When all 600 are live, the oldest written slot is overwritten whatever
     * its remaining life.
     */
    private var pNext = 0

    /**
     * Face culling is off. The blend function is set once here, but blending itself is enabled
     * only around the translucent pass and the HUD.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        lit = Shader(LIT_VERT, LIT_FRAG)
        models = Models(source.map)
        hud = Hud()
        GLES30.glClearColor(0.25f, 0.56f, 0.82f, 1f)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glDisable(GLES30.GL_CULL_FACE)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        lastNs = System.nanoTime()
    }

    /**
     * 42° vertical field of view with the surface aspect ratio. The near plane is at 1 and the far
     * plane at 200.
     */
    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        width = w; height = h
        GLES30.glViewport(0, 0, w, h)
        Matrix.perspectiveM(proj, 0, 42f, w.toFloat() / h, 1f, 200f)
        controls.layout(w, h)
    }

    /**
     * Order matters. The view before update is kept for aim assist, controls write the input, aim
     * assist may override the aim, update consumes the input, and the newest view is drawn.
     */
    override fun onDrawFrame(gl: GL10?) {
        val now = System.nanoTime()
        // A stall is clamped: a 250 ms gap counts as 0.1 s, so particles and camera never jump far
        // in one frame.
        val dt = ((now - lastNs) / 1e9f).coerceIn(0f, 0.1f); lastNs = now
        time += dt

        val viewBefore = source.view()
        controls.apply(source.input)
        if (viewBefore != null) aimAssist(viewBefore)
        source.update(dt)
        // Falls back to the pre-update view if the source has none after update.
        val v = source.view() ?: viewBefore

        // The flag is cleared before the callback so one press opens the menu only once.
        if (controls.menuPressed) { controls.menuPressed = false; onMenu() }

        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        // No view yet: only the waiting text is drawn, with the same depth and blend toggles
        // drawHud uses.
        if (v == null) {
            hud.begin(width, height)
            hud.text("Connexion à la partie…", width / 2f, height / 2f, height * 0.06f, col(0xFFFFFF), 1)
            GLES30.glDisable(GLES30.GL_DEPTH_TEST)
            GLES30.glEnable(GLES30.GL_BLEND)
            hud.end()
            GLES30.glDisable(GLES30.GL_BLEND)
            GLES30.glEnable(GLES30.GL_DEPTH_TEST)
            return
        }
        // Events are handled before the particle step, so new particles move in the frame they
        // appear.
        handleEvents()
        updateParticles(dt)
        stateMessages(v)

        // caméra : suit le joueur en interpolé, sinon le QG
        val me = myBuddy(v)
        val tx: Float; val tz: Float
        if (me != null) { tx = lerp(me.first.x, me.second.x, v.alpha); tz = lerp(me.first.z, me.second.z, v.alpha) }
        else { val hq = source.map.hqPos[GameMap.CORNER_ORDER[source.myTeam]]; tx = hq.x; tz = hq.z }
        // Exponential follow: each frame closes min(1, 7·dt) of the gap. At 60 fps that is about
        // 0.117, and with the dt clamp it is at most 0.7.
        camX += (tx - camX) * min(1f, dt * 7f); camZ += (tz - camZ) * min(1f, dt * 7f)
        shake = max(0f, shake - dt * 2.5f)
        // The same random offset moves eye and target, so shake slides the view without tilting
        // it.
        val sx = (rnd.nextFloat() - 0.5f) * shake; val sz = (rnd.nextFloat() - 0.5f) * shake
        // Eye 17 units up and 11 toward +z from the target, looking down at a point 0.5 toward -z.
        Matrix.setLookAtM(viewM, 0, camX + sx, 17f, camZ + 11f + sz, camX + sx, 0f, camZ - 0.5f + sz, 0f, 1f, 0f)
        Matrix.multiplyMM(vp, 0, proj, 0, viewM, 0)

        // --- rendu 3D ---
        lit.use()
        GLES30.glUniformMatrix4fv(lit.u("uVP"), 1, false, vp, 0)
        // The sun direction is normalized here because the shader dots it with normalized normals.
        val sun = floatArrayOf(-0.45f, 0.8f, 0.35f); val ln = sqrt(sun[0]*sun[0]+sun[1]*sun[1]+sun[2]*sun[2])
        GLES30.glUniform3f(lit.u("uLight"), sun[0]/ln, sun[1]/ln, sun[2]/ln)
        // Static meshes share the identity model. The ground uses mode 1 for the shader's tile and
        // shore shading.
        Matrix.setIdentityM(model, 0); draw(models.water, model, WHITE)
        draw(models.ground, model, WHITE, mode = 1)
        draw(models.world, model, WHITE)

        // Opaque objects are drawn first. Shadows and particles come last with depth writes off.
        drawBases(v)
        drawCrates(v)
        for (b in v.b.buddies) drawBuddy(v, b)
        drawProjectiles(v)
        drawShadowsAndParticles(v)

        // --- HUD 2D ---
        drawHud(v, dt)
    }

    // ==================== Caméra / sélection ====================
    private fun myBuddy(v: View): Pair<BuddyState, BuddyState>? {
        // Null if this team has no entry or its active id matches no buddy in v.b. The first
        // element falls back to the v.b entry when v.a lacks that id.
        val tid = v.b.teams.getOrNull(source.myTeam)?.active ?: return null
        val b = v.b.buddies.firstOrNull { it.id == tid } ?: return null
        val a = v.a.buddies.firstOrNull { it.id == tid }
        return (a ?: b) to b
    }

    // ==================== Rendu ====================
    private fun draw(mesh: Mesh, m: FloatArray, tint: FloatArray, mode: Int = 0, flash: Float = 0f) {
        GLES30.glUniformMatrix4fv(lit.u("uModel"), 1, false, m, 0)
        GLES30.glUniform4fv(lit.u("uTint"), 1, tint, 0)
        GLES30.glUniform1i(lit.u("uMode"), mode)
        GLES30.glUniform1f(lit.u("uFlash"), flash)
        mesh.draw()
    }

    /** Remplit `model` avec translate*ry*scale et le renvoie. */
    private fun place(x: Float, y: Float, z: Float, ry: Float = 0f, sx: Float = 1f, sy: Float = sx): FloatArray {
        Matrix.setIdentityM(model, 0)
        Matrix.translateM(model, 0, x, y, z)
        if (ry != 0f) Matrix.rotateM(model, 0, ry, 0f, 1f, 0f)
        if (sx != 1f || sy != 1f) Matrix.scaleM(model, 0, sx, sy, sx)
        return model
    }

    /**
     * Allocates a new array on each call.
     */
    private fun teamTint(t: Int, a: Float = 1f): FloatArray {
        val c = rgb(TEAM_COLORS[t]); return floatArrayOf(c[0], c[1], c[2], a)
    }

    private fun drawBases(v: View) {
        for ((t, ts) in v.b.teams.withIndex()) {
            val c = GameMap.CORNER_ORDER[t]
            val hq = source.map.hqPos[c]; val pad = source.map.padPos[c]
            // flash de dégât
            if (ts.hqHp < lastHq[t]) hqFlash[t] = 0.12f
            lastHq[t] = ts.hqHp
            hqFlash[t] = max(0f, hqFlash[t] - 0.016f)
            // Yaw in degrees that turns the HQ toward the map center. Negation matches the yaw
            // convention used for buddies.
            val faceCenter = deg(-atan2(GameMap.SIZE / 2 - hq.z, GameMap.SIZE / 2 - hq.x))
            val ruins = ts.eliminated
            // Ruins keep the footprint and are squashed to 35% height.
            place(hq.x, 0f, hq.z, faceCenter, 1f, if (ruins) 0.35f else 1f)
            draw(models.hqBody, model, if (ruins) floatArrayOf(0.4f,0.38f,0.35f,1f) else WHITE, flash = hqFlash[t] * 4f)
            draw(models.hqRoof, model, if (ruins) floatArrayOf(0.3f,0.3f,0.3f,1f) else teamTint(t), flash = hqFlash[t] * 4f)
            // Below half HP, each frame has a 30% chance of a smoke puff. Its negative gravity
            // makes it speed up upward.
            if (!ruins && ts.hqHp < HQ_MAX_HP / 2) {
                // fumée de dégâts
                if (rnd.nextFloat() < 0.3f) spawn(hq.x + rnd.nextFloat() - 0.5f, 3f, hq.z + rnd.nextFloat() - 0.5f, 0f, 1.2f, 0f, 1.6f, 0.5f, 0x555555, -0.3f)
            }
            // pad
            place(pad.x, 0f, pad.z, 0f, 1f, 1f)
            draw(models.pad, model, teamTint(t)); draw(models.padInner, model, WHITE)
            // Crates stack in layers of four on a 2×2 grid. For i=5: row 1, col 1 gives offsets x
            // +0.43 and z −0.43 (col/2 is integer division), at height 0.87.
            for (i in 0 until min(ts.pad, PAD_CAPACITY)) {
                val row = i / 4; val col = i % 4
                place(pad.x + (col % 2 - 0.5f) * 0.86f, 0.06f + row * 0.81f, pad.z + (col / 2 - 0.5f) * 0.86f, 0f, 1f, 1f)
                draw(models.crate, model, WHITE)
            }
        }
    }

    private fun drawCrates(v: View) {
        // Crates missing from v.a are drawn at their v.b position without interpolation.
        val prev = HashMap<Int, CrateState>(); for (c in v.a.crates) prev[c.id] = c
        for (c in v.b.crates) {
            val p = prev[c.id] ?: c
            val x = lerp(p.x, c.x, v.alpha); val y = lerp(p.y, c.y, v.alpha); val z = lerp(p.z, c.z, v.alpha)
            // Only airborne crates wobble, by up to ±8°. The base yaw (id·37)%90 keeps each landed
            // crate at a stable angle.
            val wob = if (y > 0.1f) sin(time * 3f + c.id) * 8f else 0f
            place(x, y, z, (c.id * 37) % 90 + wob, 1f, 1f)
            draw(models.crate, model, WHITE)
            // The parachute shows above 0.3 height and ignores the crate's base yaw.
            if (y > 0.3f) { place(x, y, z, wob, 1f, 1f); draw(models.parachute, model, WHITE) }
        }
    }

    private fun drawBuddy(v: View, bNew: BuddyState) {
        val aOld = v.a.buddies.firstOrNull { it.id == bNew.id } ?: bNew
        val x = lerp(aOld.x, bNew.x, v.alpha); val z = lerp(aOld.z, bNew.z, v.alpha)
        val face = lerpAngle(aOld.facing, bNew.facing, v.alpha)
        val phase = time * 13f + bNew.id
        // Moving buddies bob up to 0.12 with |sin|. Idle ones breathe by ±0.015. The id offsets
        // phase so buddies don't move in sync.
        val stride = if (bNew.moving) abs(sin(phase)) * 0.12f else sin(time * 2f + bNew.id) * 0.015f
        val yaw = deg(-face)
        // Feet swing forward and back with opposite signs of g.
        val g = if (bNew.moving) sin(phase) * 0.18f else 0f
        val tint = teamTint(bNew.team)
        val flash = if (bNew.hit) 0.6f else 0f

        place(x, stride, z, yaw, 1f, 1f)
        draw(models.buddyBody, model, tint, flash = flash)
        draw(models.buddyFace, model, WHITE)
        // jambes
        child(x, 0f, z, yaw, g, 0f, 0.18f); draw(models.buddyFoot, model, WHITE)
        child(x, 0f, z, yaw, -g, 0f, -0.18f); draw(models.buddyFoot, model, WHITE)
        // An out-of-range weapon index is drawn as fists.
        val wpn = Weapon.entries.getOrElse(bNew.weapon) { Weapon.FISTS }
        // Carrying raises both hands and places the crate 1.5 above the body.
        if (bNew.carrying) {
            child(x, stride, z, yaw, 0.05f, 1.45f, 0.36f); draw(models.buddyHand, model, WHITE)
            child(x, stride, z, yaw, 0.05f, 1.45f, -0.36f); draw(models.buddyHand, model, WHITE)
            child(x, stride + 1.5f, z, yaw, 0f, 0f, 0f); draw(models.crate, model, WHITE)
        } else {
            // Fists punch forward by up to 0.3, and other weapons kick back by up to 0.05, only
            // while firing.
            val swing = if (wpn == Weapon.FISTS && bNew.firing) max(0f, sin(time * 25f)) * 0.3f else 0f
            val recoil = if (wpn != Weapon.FISTS && bNew.firing) -abs(sin(time * 40f)) * 0.05f else 0f
            child(x, stride, z, yaw, swing + 0.36f + recoil, 0.72f, 0.36f); draw(models.buddyHand, model, WHITE)
            // The weapon mesh reuses the right hand's matrix from the line above, so it follows
            // swing and recoil.
            models.weapons[wpn]?.let { draw(it, model, WHITE) }
            child(x, stride, z, yaw, 0.22f, 0.68f, -0.4f); draw(models.buddyHand, model, WHITE)
        }
        // marqueur du copain actif
        if (bNew.team == source.myTeam && v.b.teams[bNew.team].active == bNew.id) {
            place(x, 2f + sin(time * 4f) * 0.08f, z, time * 90f, 0.18f, 0.18f)
            draw(models.cube, model, WHITE, mode = 0, flash = 0.3f)
        }
    }

    /** transform enfant = translate * rotateY(yaw) * translate(local). */
    private fun child(x: Float, y: Float, z: Float, yaw: Float, lx: Float, ly: Float, lz: Float) {
        Matrix.setIdentityM(model, 0)
        Matrix.translateM(model, 0, x, y, z)
        Matrix.rotateM(model, 0, yaw, 0f, 1f, 0f)
        Matrix.translateM(model, 0, lx, ly, lz)
    }

    /**
     * A projectile absent from v.a is drawn at its v.b position, heading 0.
     */
    private fun drawProjectiles(v: View) {
        val prev = HashMap<Int, ProjState>(); for (p in v.a.projectiles) prev[p.id] = p
        for (p in v.b.projectiles) {
            val pr = prev[p.id]
            val x = if (pr != null) lerp(pr.x, p.x, v.alpha) else p.x
            val y = if (pr != null) lerp(pr.y, p.y, v.alpha) else p.y
            val z = if (pr != null) lerp(pr.z, p.z, v.alpha) else p.z
            // Heading comes from displacement between the two entries. Below 0.001 total movement
            // it falls back to 0.
            val dir = if (pr != null && (abs(p.x - pr.x) + abs(p.z - pr.z)) > 0.001f) atan2(p.z - pr.z, p.x - pr.x) else 0f
            when (ProjKind.entries[p.kind]) {
                ProjKind.BULLET -> { place(x, y, z, deg(-dir), 1f, 1f); draw(models.bullet, model, WHITE, flash = 0.4f) }
                ProjKind.ROCKET -> {
                    place(x, y, z, deg(-dir), 1f, 1f); draw(models.rocket, model, WHITE)
                    // One trail particle per rocket per drawn frame, so trail density follows the
                    // frame rate.
                    spawn(x, y, z, 0f, 0.3f, 0f, 0.5f, 0.25f, 0xBBBBBB, 0f) // traînée
                }
                // Grenades spin 400° per second regardless of motion.
                ProjKind.GRENADE -> { place(x, y, z, time * 400f, 1f, 1f); draw(models.grenade, model, WHITE) }
                ProjKind.NONE -> {}
            }
        }
    }

    /**
     * Blending on and depth writes off. These quads still test against the scene's depth but do
     * not hide each other.
     */
    private fun drawShadowsAndParticles(v: View) {
        GLES30.glEnable(GLES30.GL_BLEND); GLES30.glDepthMask(false)
        val shadowCol = floatArrayOf(0f, 0f, 0f, 0.28f)
        for (b in v.b.buddies) {
            val p = v.a.buddies.firstOrNull { it.id == b.id } ?: b
            place(lerp(p.x, b.x, v.alpha), 0f, lerp(p.z, b.z, v.alpha), 0f, 0.5f, 0.5f); draw(models.shadow, model, shadowCol, mode = 2)
        }
        for (c in v.b.crates) {
            val p = v.a.crates.firstOrNull { it.id == c.id } ?: c
            // Crate shadows shrink with height: 0.6 at ground level, 0.6/2.5 = 0.24 at height 10.
            val s = 0.6f / (1f + lerp(p.y, c.y, v.alpha) * 0.15f)
            place(lerp(p.x, c.x, v.alpha), 0f, lerp(p.z, c.z, v.alpha), 0f, s, s); draw(models.shadow, model, shadowCol, mode = 2)
        }
        // particules
        for (i in 0 until maxP) {
            if (plife[i] <= 0f) continue
            // a runs from 1 at birth to 0 at death. Size shrinks to 40%, and alpha stays 1 until a
            // drops below 2/3.
            val a = plife[i] / pmax[i]
            val c = rgb(pcol[i]); val s = psize[i] * (0.4f + a * 0.6f)
            // Each slot gets a fixed yaw, i·13°, so cubes do not all line up.
            place(px[i], py[i], pz[i], i * 13f, s, s)
            draw(models.cube, model, floatArrayOf(c[0], c[1], c[2], min(1f, a * 1.5f)), mode = 0, flash = 0.2f)
        }
        GLES30.glDepthMask(true); GLES30.glDisable(GLES30.GL_BLEND)
    }

    // ==================== Particules ====================
    private fun spawn(x: Float, y: Float, z: Float, vx: Float, vy: Float, vz: Float, life: Float, size: Float, col0: Int, grav: Float = 9f) {
        val i = pNext; pNext = (pNext + 1) % maxP
        px[i] = x; py[i] = y; pz[i] = z; pvx[i] = vx; pvy[i] = vy; pvz[i] = vz
        plife[i] = life; pmax[i] = life; psize[i] = size; pcol[i] = col0; pgrav[i] = grav
    }

    /**
     * Each particle gets a random horizontal direction. Horizontal speed ranges over
     * 0.3–1.3×speed, upward speed over 0.4–1.4×speed, and life over 0.6–1.2×life.
     */
    private fun burst(x: Float, y: Float, z: Float, n: Int, speed: Float, life: Float, size: Float, colors: IntArray, grav: Float = 9f) {
        for (i in 0 until n) {
            val a = rnd.nextFloat() * TWO_PI
            val s = speed * (0.3f + rnd.nextFloat())
            spawn(x, y, z, cos(a) * s, speed * (0.4f + rnd.nextFloat()), sin(a) * s, life * (0.6f + rnd.nextFloat() * 0.6f), size, colors[rnd.nextInt(colors.size)], grav)
        }
    }

    /**
     * Velocity is updated before position. Below 0.05 height a particle is pinned, bounces with
     * 30% of its vertical speed, and keeps 70% of its horizontal speed.
     */
    private fun updateParticles(dt: Float) {
        for (i in 0 until maxP) {
            if (plife[i] <= 0f) continue
            plife[i] -= dt; pvy[i] -= pgrav[i] * dt
            px[i] += pvx[i] * dt; py[i] += pvy[i] * dt; pz[i] += pvz[i] * dt
            if (py[i] < 0.05f) { py[i] = 0.05f; pvy[i] = -pvy[i] * 0.3f; pvx[i] *= 0.7f; pvz[i] *= 0.7f }
        }
    }

    // ==================== Événements & messages ====================
    private val events = ArrayList<EventState>()

    /**
     * Linear falloff from the camera target: 1 at distance 0, 0.5 at 14 units, 0 from 28 units on.
     */
    private fun vol(x: Float, z: Float): Float {
        val d = sqrt((x - camX) * (x - camX) + (z - camZ) * (z - camZ))
        return (1f - d / 28f).coerceIn(0f, 1f)
    }

    /**
     * Kinds outside EventKind map to null and are ignored. The meaning of param depends on the
     * kind.
     */
    private fun handleEvents() {
        events.clear(); source.drainEvents(events)
        for (e in events) {
            val volume = vol(e.x, e.z)
            when (EventKind.entries.getOrNull(e.kind)) {
                EventKind.SHOT -> {
                    val w = Weapon.entries.getOrElse(e.param) { Weapon.PISTOL }
                    spawn(e.x, 0.9f, e.z, 0f, 0.5f, 0f, 0.08f, 0.35f, 0xFFE27A, 0f)
                    // Bazooka, sniper and grenade shots use the heavy sound, and every other
                    // weapon uses the plain shot.
                    sound.play(if (w == Weapon.BAZOOKA || w == Weapon.SNIPER || w == Weapon.GRENADES) Sound.Fx.HEAVY else Sound.Fx.SHOT, volume * 0.6f, 50)
                }
                EventKind.EXPLOSION -> {
                    burst(e.x, 0.5f, e.z, 36, 7f, 0.7f, 0.5f, intArrayOf(0xFFB23C, 0xFF6A2B, 0xFFE27A, 0x555555))
                    burst(e.x, 0.6f, e.z, 10, 2f, 1.3f, 0.9f, intArrayOf(0x666666, 0x444444), grav = -0.5f)
                    // Shake only grows. A nearby explosion gives 0.7, and a far one still gives
                    // 0.1.
                    shake = max(shake, 0.6f * volume + 0.1f)
                    sound.play(Sound.Fx.BOOM, volume, 60)
                }
                EventKind.HIT -> { burst(e.x, 0.9f, e.z, 5, 3f, 0.35f, 0.16f, intArrayOf(0xFFFFFF, 0xFFD0D0)); sound.play(Sound.Fx.HIT, volume * 0.7f, 70) }
                EventKind.DEATH -> {
                    // param is read as a team index for the burst colour, with white when out of
                    // range.
                    val c = TEAM_COLORS.getOrElse(e.param) { 0xFFFFFF }
                    burst(e.x, 0.8f, e.z, 22, 5f, 1.2f, 0.3f, intArrayOf(c, c, 0xFFFFFF))
                    sound.play(Sound.Fx.DEATH, volume)
                }
                EventKind.PICKUP -> sound.play(Sound.Fx.PICKUP, 0.8f * volume)
                EventKind.PAD_DROP -> { burst(e.x, 0.6f, e.z, 8, 2f, 0.5f, 0.15f, intArrayOf(0xFFFFFF, 0xC99550)); sound.play(Sound.Fx.DROP, volume * 0.8f) }
                // More particles for a larger param: param 3 gives 48.
                EventKind.PAD_OPEN -> { burst(e.x, 1f, e.z, 30 + e.param * 6, 6f, 1.4f, 0.18f, intArrayOf(0xFF4D4D, 0x4DFF6A, 0x4D8BFF, 0xFFE24D, 0xFF4DE1)); sound.play(Sound.Fx.OPEN, volume) }
                EventKind.NEW_BUDDY -> { burst(e.x, 1f, e.z, 20, 3f, 1f, 0.15f, intArrayOf(0xFFFFFF, 0xFFF3A0)); sound.play(Sound.Fx.SPAWN, volume) }
                EventKind.HQ_DESTROYED -> {
                    burst(e.x, 2f, e.z, 80, 10f, 1.4f, 0.7f, intArrayOf(0xFFB23C, 0xFF6A2B, 0x555555, 0xE8DCC0))
                    // HQ loss ignores distance: full shake, full volume, and a toast naming the
                    // team at index param.
                    shake = 1.2f; sound.play(Sound.Fx.BOOM, 1f, 0)
                    toast("QG des ${TEAM_NAMES[e.param]} détruit !", TEAM_COLORS[e.param])
                }
                EventKind.PUNCH -> sound.play(Sound.Fx.PUNCH, volume * 0.5f, 80)
                EventKind.CRATE_LANDED -> { burst(e.x, 0.1f, e.z, 8, 2f, 0.6f, 0.25f, intArrayOf(0xD8C9A0, 0xBFB08A), grav = 2f); sound.play(Sound.Fx.LAND, volume * 0.5f) }
                null -> {}
            }
        }
    }

    /**
     * Newest toasts go first. Past three, the oldest are dropped. Each lives 2.6 s.
     */
    private fun toast(text: String, color: Int = 0xFFFFFF) {
        toasts.add(0, Toast(text, color, 2.6f)); while (toasts.size > 3) toasts.removeAt(toasts.size - 1)
    }

    /**
     * A weapon toast fires when the active buddy's weapon index changes to any non-zero value
     * after the first observation. A reinforcement toast fires when this team's buddy count rises.
     */
    private fun stateMessages(v: View) {
        val me = myBuddy(v)?.second
        if (me != null) {
            if (lastWeapon != -1 && me.weapon != lastWeapon && me.weapon != 0)
                toast("${Weapon.entries[me.weapon].label} !", 0xFFE24D)
            lastWeapon = me.weapon
        }
        val count = v.b.buddies.count { it.team == source.myTeam }
        if (lastBuddyCount != -1 && count > lastBuddyCount) toast("Renfort !", 0x8CFF8C)
        lastBuddyCount = count
    }

    // ==================== Aide à la visée ====================
    private fun aimAssist(v: View) {
        val inp = source.input
        if (!inp.fire) return
        val me = myBuddy(v)?.second ?: return
        val wpn = Weapon.entries.getOrElse(me.weapon) { Weapon.FISTS }
        val wantAng = atan2(inp.aimZ, inp.aimX)
        var best: BuddyState? = null; var bestDiff = 0.35f
        for (o in v.b.buddies) {
            if (o.team == me.team) continue
            val dx = o.x - me.x; val dz = o.z - me.z
            // Squared distances avoid a square root per enemy.
            if (dx * dx + dz * dz > wpn.range * wpn.range) continue
            val diff = abs(angleDiff(wantAng, atan2(dz, dx)))
            if (diff < bestDiff) { bestDiff = diff; best = o }
        }
        best?.let { val ang = atan2(it.z - me.z, it.x - me.x); inp.aimX = cos(ang); inp.aimZ = sin(ang) }
    }

    // ==================== Projection & HUD ====================
    private fun project(x: Float, y: Float, z: Float): FloatArray? {
        v4[0] = x; v4[1] = y; v4[2] = z; v4[3] = 1f
        Matrix.multiplyMV(out4, 0, vp, 0, v4, 0)
        val w = out4[3]; if (w <= 0f) return null
        val nx = out4[0] / w; val ny = out4[1] / w
        return floatArrayOf((nx * 0.5f + 0.5f) * width, (0.5f - ny * 0.5f) * height)
    }

    /**
     * s, the surface height, is the unit for all HUD sizes, so the layout scales with height. The
     * local width shadows the field as a Float.
     */
    private fun drawHud(v: View, dt: Float) {
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glEnable(GLES30.GL_BLEND)
        val s = height.toFloat(); val width = width.toFloat()
        hud.begin(this.width, this.height)

        // barres de vie au-dessus des personnages
        val b = v.b
        for (o in b.buddies) {
            // Health bars float 1.75 above each buddy. Their width is 5% of height and the fill is
            // hp/BUDDY_MAX_HP. Colour thresholds are absolute HP: above 50, above 25, else red.
            val p = project(o.x, 1.75f, o.z) ?: continue
            val w = 0.05f * s; val h = 0.008f * s
            hud.rect(p[0] - w / 2 - 1, p[1] - 1, w + 2, h + 2, col(0, 0.5f))
            hud.rect(p[0] - w / 2, p[1], w * o.hp / BUDDY_MAX_HP, h, col(if (o.hp > 50) 0x5CE65C else if (o.hp > 25) 0xF2C230 else 0xE8483A))
        }

        // chrono
        val t = b.timeLeft.toInt().coerceAtLeast(0)
        val tstr = "%d:%02d".format(t / 60, t % 60)
        hud.text(tstr, width / 2f, s * 0.015f, s * 0.06f, col(if (t < 30) 0xFF7070 else 0xFFFFFF), align = 1)

        // rangée d'équipes
        val bw = s * 0.27f; val gap = s * 0.015f
        // Centers the team row: total width is n·bw + (n−1)·gap.
        var x0 = width / 2f - (b.teams.size * bw + (b.teams.size - 1) * gap) / 2f
        for ((t2, ts) in b.teams.withIndex()) {
            hud.rect(x0, s * 0.09f, bw, s * 0.075f, col(0, 0.35f))
            hud.rect(x0, s * 0.09f, s * 0.012f, s * 0.075f, col(TEAM_COLORS[t2]))
            val label = TEAM_NAMES[t2] + if (t2 == source.myTeam) " ★" else ""
            hud.text(label, x0 + s * 0.02f, s * 0.09f + 0.005f * s, s * 0.03f, col(if (ts.eliminated) 0x888888 else 0xFFFFFF))
            hud.text("${ts.pad}/$PAD_CAPACITY", x0 + bw - s * 0.01f, s * 0.09f + 0.005f * s, s * 0.03f, col(0xE8C890), align = 2)
            // barre HP QG
            hud.rect(x0 + s * 0.02f, s * 0.09f + 0.048f * s, bw - s * 0.03f, s * 0.014f, col(0, 0.5f))
            // HQ bar fill is hqHp/HQ_MAX_HP of the inner bar width.
            hud.rect(x0 + s * 0.02f, s * 0.09f + 0.048f * s, (bw - s * 0.03f) * ts.hqHp / HQ_MAX_HP, s * 0.014f, col(TEAM_COLORS[t2]))
            if (ts.eliminated) hud.text("ÉLIMINÉS", x0 + bw / 2f, s * 0.09f + 0.035f * s, s * 0.03f, col(0xFF5050), align = 1)
            x0 += bw + gap
        }

        // arme / copains (joueur)
        val me = myBuddy(v)?.second
        if (me != null) {
            val wp = Weapon.entries[me.weapon]
            val barW = s * 0.42f
            hud.text("${wp.label}${if (wp != Weapon.FISTS) "  ${me.ammo}" else ""}", width / 2f, s * 0.9f - s * 0.065f, s * 0.045f, col(0xFFFFFF), align = 1)
            hud.rect(width / 2f - barW / 2 - 2, s * 0.9f - 2, barW + 4, s * 0.022f + 4, col(0, 0.5f))
            hud.rect(width / 2f - barW / 2, s * 0.9f, barW * me.hp / BUDDY_MAX_HP, s * 0.022f, col(if (me.hp > 50) 0x5CE65C else if (me.hp > 25) 0xF2C230 else 0xE8483A))
            val ours = b.buddies.count { it.team == source.myTeam }
            hud.text("Copains : $ours", s * 0.14f, s * 0.035f, s * 0.035f, col(0xDDDDDD))
        } else {
            val ts = b.teams.getOrNull(source.myTeam)
            if (ts != null && ts.eliminated) hud.text("Ton équipe est éliminée", width / 2f, s * 0.3f, s * 0.05f, col(0xFF8080), align = 1)
            else hud.text("Renforts en route…", width / 2f, s * 0.3f, s * 0.045f, col(0xFFFFFF), align = 1)
        }

        drawMinimap(v)
        drawControls(v, me)

        // messages
        for ((i, to) in toasts.withIndex()) {
            to.life -= dt
            hud.text(to.text, width / 2f, s * (0.25f + i * 0.07f), s * 0.055f, col(to.color, min(1f, to.life * 2f)), align = 1)
        }
        toasts.removeAll { it.life <= 0f }

        // écran de fin
        val winner = source.winner()
        if (winner != -2) {
            // On the first end frame, endTime is recorded and the result sound plays once.
            if (endTime < 0f) { endTime = time; sound.play(if (winner == source.myTeam) Sound.Fx.OPEN else Sound.Fx.DEATH, 1f, 0) }
            hud.rect(0f, 0f, width, s, col(0, 0.45f))
            val won = winner == source.myTeam
            hud.text(if (won) "VICTOIRE !" else "DÉFAITE", width / 2f, s * 0.32f, s * 0.14f, col(if (won) 0xFFE24D else 0xFF6060), align = 1)
            if (winner >= 0) hud.text("Les ${TEAM_NAMES[winner]} gagnent", width / 2f, s * 0.5f, s * 0.05f, col(TEAM_COLORS[winner]), align = 1)
            // Taps during the first 1.5 s are discarded, so a tap still pending from play cannot
            // skip the result. After that a tap calls onFinished once.
            if (time - endTime > 1.5f) hud.text("Touche l'écran pour continuer", width / 2f, s * 0.65f, s * 0.04f, col(0xFFFFFF), align = 1)
            if (time - endTime > 1.5f && controls.tapped) { controls.tapped = false; endTime = Float.MAX_VALUE; onFinished() }
            if (time - endTime <= 1.5f) controls.tapped = false
        }

        hud.end()
        GLES30.glDisable(GLES30.GL_BLEND)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
    }

    /**
     * The square minimap is 24% of height wide. World coordinates scale by size/SIZE, and markers
     * have fixed pixel sizes.
     */
    private fun drawMinimap(v: View) {
        val s = height.toFloat()
        val size = s * 0.24f; val ox = s * 0.03f; val oy = s * 0.2f
        val scale = size / GameMap.SIZE
        hud.rect(ox, oy, size, size, col(0x2E5E2A, 0.6f))
        for ((t, ts) in v.b.teams.withIndex()) {
            val hq = source.map.hqPos[GameMap.CORNER_ORDER[t]]
            hud.rect(ox + hq.x * scale - 5, oy + hq.z * scale - 5, 10f, 10f, col(if (ts.eliminated) 0x555555 else TEAM_COLORS[t]))
        }
        for (c in v.b.crates) hud.rect(ox + c.x * scale - 2, oy + c.z * scale - 2, 4f, 4f, col(0xE8B060))
        val myActive = v.b.teams.getOrNull(source.myTeam)?.active
        for (o in v.b.buddies) {
            val mine = myActive != null && o.id == myActive
            val r = if (mine) 5f else 3.5f
            hud.circle(ox + o.x * scale, oy + o.z * scale, r, col(if (mine) 0xFFFFFF else TEAM_COLORS[o.team]))
        }
        // vue caméra
        val half = 9f
        hud.rect(ox + (camX - half) * scale, oy + (camZ - 7) * scale, half * 2 * scale, 1.5f, col(0xFFFFFF, 0.5f))
        hud.rect(ox + (camX - half) * scale, oy + (camZ + 6) * scale, half * 2 * scale, 1.5f, col(0xFFFFFF, 0.5f))
    }

    /**
     * Knob positions are the stick centers plus dx, dy times stickR. The aim stick turns red while
     * firing.
     */
    private fun drawControls(v: View, me: BuddyState?) {
        val s = height.toFloat()
        // joystick gauche
        hud.ring(controls.move.cx, controls.move.cy, controls.stickR, col(0xFFFFFF, if (controls.move.active) 0.5f else 0.25f))
        hud.circle(controls.move.cx + controls.move.dx * controls.stickR, controls.move.cy + controls.move.dy * controls.stickR, controls.stickR * 0.42f, col(0xFFFFFF, if (controls.move.active) 0.55f else 0.25f))
        // joystick droit (aim + feu)
        val firing = source.input.fire
        hud.ring(controls.aim.cx, controls.aim.cy, controls.stickR, col(if (firing) 0xFF6060 else 0xFFFFFF, if (controls.aim.active) 0.5f else 0.25f))
        hud.circle(controls.aim.cx + controls.aim.dx * controls.stickR, controls.aim.cy + controls.aim.dy * controls.stickR, controls.stickR * 0.42f, col(if (firing) 0xFF6060 else 0xFFFFFF, if (controls.aim.active) 0.6f else 0.25f))
        if (!controls.aim.active) hud.text("VISER", controls.aim.cx, controls.aim.cy - s * 0.018f, s * 0.03f, col(0xFFFFFF, 0.5f), align = 1)
        if (!controls.move.active) hud.text("BOUGER", controls.move.cx, controls.move.cy - s * 0.018f, s * 0.03f, col(0xFFFFFF, 0.5f), align = 1)

        // boutons d'action
        val actLabel = actionLabel(v, me)
        // The action button is dimmed when actionLabel finds nothing to do ("—").
        button(controls.action, actLabel, 0xF5A623, actLabel != "—")
        button(controls.switch, "COPAIN", 0x5B8DEF, true)
        val ts = v.b.teams.getOrNull(source.myTeam)
        // A missing team or out-of-range command shows FOLLOW's label.
        val cmd = Command.entries.getOrElse(ts?.command ?: 0) { Command.FOLLOW }
        button(controls.command, "ORDRE", 0x6BBF59, true)
        hud.text(cmd.label, controls.command.x, controls.command.y + controls.command.r + s * 0.01f, s * 0.026f, col(0xFFFFFF), align = 1)
        // menu
        hud.circle(controls.menu.x, controls.menu.y, controls.menu.r, col(0, 0.35f))
        hud.text("II", controls.menu.x, controls.menu.y - s * 0.02f, s * 0.04f, col(0xFFFFFF), align = 1)
    }

    /**
     * Alpha is 0.95 while pressed, 0.7 if enabled, else 0.3. Font size shrinks for long labels:
     * r=60 with "PRENDRE" (7 letters) gives 60·1.7/7·1.6 ≈ 23 px, capped at 3.2% of height.
     */
    private fun button(b: Controls.Button, label: String, color: Int, enabled: Boolean) {
        val s = height.toFloat()
        hud.circle(b.x, b.y, b.r, col(color, if (b.pressed) 0.95f else if (enabled) 0.7f else 0.3f))
        hud.ring(b.x, b.y, b.r, col(0xFFFFFF, 0.6f))
        val fs = min(s * 0.032f, b.r * 1.7f / max(1, label.length) * 1.6f)
        hud.text(label, b.x, b.y - fs * 0.55f, fs, col(0xFFFFFF), align = 1)
    }

    /**
     * Priority: while carrying, POSER at the own pad if it has room, else LÂCHER. Otherwise
     * PRENDRE for a grounded crate in pickup range, OUVRIR at the own non-empty pad, VOLER at
     * another team's non-empty pad, and "—" when nothing applies.
     */
    private fun actionLabel(v: View, me: BuddyState?): String {
        if (me == null) return "—"
        val b = v.b
        val pad = source.map.padPos[GameMap.CORNER_ORDER[source.myTeam]]
        val nearPad = pad.dist(me.x, me.z) < PAD_RANGE
        if (me.carrying) return if (nearPad && b.teams[source.myTeam].pad < PAD_CAPACITY) "POSER" else "LÂCHER"
        for (c in b.crates) if (c.y == 0f && (c.x - me.x) * (c.x - me.x) + (c.z - me.z) * (c.z - me.z) < PICKUP_RANGE * PICKUP_RANGE) return "PRENDRE"
        if (nearPad && b.teams[source.myTeam].pad > 0) return "OUVRIR"
        for ((t, ts) in b.teams.withIndex()) {
            if (t != source.myTeam && ts.pad > 0 && source.map.padPos[GameMap.CORNER_ORDER[t]].dist(me.x, me.z) < PAD_RANGE) return "VOLER"
        }
        return "—"
    }

    // ==================== utilitaires ====================
    private fun deg(r: Float) = (r * 180f / Math.PI).toFloat()
    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
    /**
     * Interpolates along the shorter arc. Kotlin % keeps the sign, so a=3, b=−3 gives d=−6,
     * corrected to +0.28, and the result may exceed π unwrapped.
     */
    private fun lerpAngle(a: Float, b: Float, t: Float): Float {
        var d = (b - a) % TWO_PI; if (d > Math.PI) d -= TWO_PI; if (d < -Math.PI) d += TWO_PI
        return a + d * t
    }

    /**
     * life is mutable because drawHud counts it down each frame.
     */
    private class Toast(val text: String, val color: Int, var life: Float)

    companion object {
        /**
         * Shared by most draws as a tint. Mutating it would recolour everything.
         */
        val WHITE = floatArrayOf(1f, 1f, 1f, 1f)

        /**
         * Attribute locations 0, 1 and 2 (position, normal, colour) must match the mesh layouts.
         * Normals are rotated by the upper 3×3 of uModel.
         */
        private const val LIT_VERT = """#version 300 es
            uniform mat4 uVP; uniform mat4 uModel;
            layout(location=0) in vec3 aPos; layout(location=1) in vec3 aNormal; layout(location=2) in vec3 aColor;
            out vec3 vN; out vec3 vColor; out vec3 vWorld;
            void main(){ vec4 w = uModel*vec4(aPos,1.0); vWorld=w.xyz; vN=mat3(uModel)*aNormal; vColor=aColor; gl_Position=uVP*w; }"""

        /**
         * Mode 1 shades the ground in 2-unit tiles (×0.93 or ×1.03) and blends to sand where
         * max(|x−30|, |z−30|) runs from 29.2 to 29.9. Mode 2 outputs uTint flat, for shadows.
         * Otherwise colour is 0.5 ambient plus 0.6 diffuse, plus uFlash on every channel, with
         * alpha from the tint.
         */
        private const val LIT_FRAG = """#version 300 es
            precision mediump float;
            uniform vec4 uTint; uniform vec3 uLight; uniform int uMode; uniform float uFlash;
            in vec3 vN; in vec3 vColor; in vec3 vWorld; out vec4 o;
            void main(){
              vec3 base = vColor * uTint.rgb;
              if (uMode == 1) {
                vec2 c = floor(vWorld.xz / 2.0);
                float k = mod(c.x + c.y, 2.0);
                base *= mix(0.93, 1.03, k);
                float e = max(abs(vWorld.x - 30.0), abs(vWorld.z - 30.0));
                base = mix(base, vec3(0.88, 0.81, 0.59), smoothstep(29.2, 29.9, e));
              }
              if (uMode == 2) { o = uTint; return; }
              float d = max(dot(normalize(vN), uLight), 0.0);
              vec3 col = base * (0.5 + 0.6 * d) + vec3(uFlash);
              o = vec4(col, uTint.a);
            }"""
    }
}
