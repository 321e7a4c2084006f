/*
 * Turns game data into GPU-ready meshes once, at construction: Models runs a fixed series of
 * MeshBuilder calls for buddies, weapons, pickups, the HQ and projectiles, then walks every map
 * tile to bake walls, trees, rocks and scattered flowers into one world mesh. The top-level
 * helpers convert packed 0xRRGGBB ints to float colours, build placement matrices that
 * MeshBuilder.transform applies to the shapes appended after it, and allocate native-order float
 * buffers. The map is read only inside init, so later map changes are not reflected until a new
 * Models is built.
 */
package fr.solrario.buddywar.android

import android.opengl.Matrix
import fr.solrario.buddywar.core.GameMap
import fr.solrario.buddywar.core.Weapon
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Packed 0xRRGGBB values with no alpha byte; pass an entry through rgb to get a float triple.
 */
val TEAM_COLORS = intArrayOf(0xE8483A, 0x3B7BE8, 0xF2C230, 0x45B85A)

/**
 * Splits a packed colour into red, green and blue in 0..1, masking away bits above 24. Example:
 * 0xE8483A gives 232/255, 72/255, 58/255, about 0.91, 0.28, 0.23.
 */
fun rgb(c: Int) = floatArrayOf(
    ((c shr 16) and 0xFF) / 255f,
    ((c shr 8) and 0xFF) / 255f,
    (c and 0xFF) / 255f,
)

/**
 * Column-major 4x4 matrix for [MeshBuilder.transform]: a translation to (x, y, z), then a turn of
 * [ry] degrees about Y and [rz] degrees about Z. mat(0, 0, 0, 0, -90) lays the Y axis along +X.
 */
fun mat(x: Float, y: Float, z: Float, ry: Float, rz: Float) = FloatArray(16).also {
    // Each Matrix call right-multiplies the matrix, so a vertex is turned about Z first, then
    // about Y, then moved. With rz = -90 the point (0, 1, 0) lands on (1, 0, 0), which is how
    // Y-axis cylinders below become X-pointing barrels.
    Matrix.setIdentityM(it, 0)
    Matrix.translateM(it, 0, x, y, z)
    Matrix.rotateM(it, 0, ry, 0f, 1f, 0f)
    Matrix.rotateM(it, 0, rz, 0f, 0f, 1f)
}

/** Direct, native-order buffer of [n] floats, as GLES reads it. */
fun floatBuffer(n: Int): FloatBuffer =
    ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

/**
 * Builds and holds every mesh the renderer draws. The [world] mesh is baked once from the
 * tiles of the given map.
 */
class Models(map: GameMap) {

    // Buddy parts.
    val buddyBody: Mesh
    val buddyFace: Mesh
    val buddyFoot: Mesh
    val buddyHand: Mesh
    // FISTS maps to null, so a lookup can yield no mesh and callers must skip drawing then.
    val weapons: Map<Weapon, Mesh?>

    // Crates / parachute / pads.
    val crate: Mesh
    val parachute: Mesh
    val pad: Mesh
    val padInner: Mesh
    val hqBody: Mesh
    val hqRoof: Mesh
    val shadow: Mesh

    // Primitives and projectiles.
    val cube: Mesh
    val sphere: Mesh
    val bullet: Mesh
    val rocket: Mesh
    val grenade: Mesh

    // World.
    val ground: Mesh
    val water: Mesh
    val world: Mesh

    // Within each builder, shapes appended before a transform call stay in place and those after
    // it are turned, as with the SMG grip versus its barrel.
    init {
        // --- Buddy: rounded blob silhouette --------------------------------------------
        val skin = 0xFFFFFF
        // The body ellipsoid, centred at y 0.78 with y radius 0.55, spans about 0.23 to 1.33; the
        // flat second ellipsoid sits on its top.
        buddyBody = MeshBuilder()
            .ellipsoid(0f, 0.78f, 0f, 0.42f, 0.55f, 0.42f, skin)
            .ellipsoid(0.05f, 1.32f, 0f, 0.16f, 0.08f, 0.30f, skin)
            .build()
        // Eyes sit at x 0.33 to 0.40, so the face looks toward +X; pupils are pushed 0.07 further
        // out than the whites so they show in front.
        buddyFace = MeshBuilder()
            .ellipsoid(0.33f, 0.98f, 0.14f, 0.09f, 0.13f, 0.09f, skin, slices = 8, stacks = 6)
            .ellipsoid(0.33f, 0.98f, -0.14f, 0.09f, 0.13f, 0.09f, skin, slices = 8, stacks = 6)
            .ellipsoid(0.40f, 0.98f, 0.14f, 0.04f, 0.07f, 0.05f, 0x111111, slices = 6, stacks = 5)
            .ellipsoid(0.40f, 0.98f, -0.14f, 0.04f, 0.07f, 0.05f, 0x111111, slices = 6, stacks = 5)
            .box(0.39f, 0.74f, 0f, 0.02f, 0.025f, 0.10f, 0x5A1E1E)
            .build()
        buddyFoot = MeshBuilder()
            .ellipsoid(0.06f, 0.09f, 0f, 0.17f, 0.10f, 0.12f, 0x2B2B2B, slices = 8, stacks = 5)
            .build()
        buddyHand = MeshBuilder().ellipsoid(0f, 0f, 0f, 0.11f, 0.11f, 0.11f, 0xF1D3B3, 8, 5).build()

        // --- Weapons -------------------------------------------------------------------
        weapons = mapOf(
            Weapon.FISTS to null,
            Weapon.PISTOL to MeshBuilder()
                .box(0.12f, 0f, 0f, 0.14f, 0.05f, 0.04f, 0x333333)        // slide
                .box(0.02f, -0.08f, 0f, 0.04f, 0.07f, 0.035f, 0x5B3A1E)   // grip
                .build(),
            Weapon.SMG to MeshBuilder()
                .box(0.16f, 0f, 0f, 0.20f, 0.06f, 0.05f, 0x2E3B2E)        // body
                .box(0.06f, -0.10f, 0f, 0.03f, 0.08f, 0.03f, 0x222222)    // grip
                .transform(mat(0f, 0f, 0f, 0f, -90f))
                .cylinder(0f, 0.30f, 0f, 0.025f, 0.025f, 0.15f, 0x111111, 6)
                .build(),
            Weapon.GRENADES to MeshBuilder()
                .ellipsoid(0.08f, 0f, 0f, 0.10f, 0.12f, 0.10f, 0x3D5A2A, slices = 8, stacks = 6)
                .box(0.08f, 0.13f, 0f, 0.03f, 0.03f, 0.03f, 0x999999)
                .build(),
            Weapon.MINIGUN to MeshBuilder()
                .box(0.12f, 0f, 0f, 0.18f, 0.10f, 0.10f, 0x444444)
                .transform(mat(0f, 0f, 0f, 0f, -90f))
                .cylinder(0.05f, 0.25f, 0.05f, 0.03f, 0.03f, 0.35f, 0x222222, 6)
                .cylinder(-0.05f, 0.25f, 0.05f, 0.03f, 0.03f, 0.35f, 0x222222, 6)
                .cylinder(0.05f, 0.25f, -0.05f, 0.03f, 0.03f, 0.35f, 0x222222, 6)
                .cylinder(-0.05f, 0.25f, -0.05f, 0.03f, 0.03f, 0.35f, 0x222222, 6)
                .build(),
            Weapon.BAZOOKA to MeshBuilder()
                .transform(mat(0f, 0f, 0f, 0f, -90f))
                .cylinder(0f, -0.35f, 0f, 0.09f, 0.09f, 0.95f, 0x4A6A3A, segments = 10)
                .cylinder(0f, 0.60f, 0f, 0.11f, 0.11f, 0.06f, 0x222222, 10)
                .build(),
            Weapon.SNIPER to MeshBuilder()
                .box(0.10f, 0f, 0f, 0.22f, 0.045f, 0.035f, 0x5B3A1E)      // stock/body
                .box(0.12f, 0.08f, 0f, 0.10f, 0.03f, 0.03f, 0x111111)
                .transform(mat(0f, 0f, 0f, 0f, -90f))
                .cylinder(0f, 0.30f, 0f, 0.02f, 0.02f, 0.45f, 0x222222, 6) // long barrel
                .build(),
        )

        // --- Crates / parachute / spawn pad --------------------------------------------
        crate = MeshBuilder().let { b ->
            crateBuilder(b, 0f, 0.4f, 0f, 0.4f)
            b.build()
        }
        // A second radius of 0 closes the shape to a point, as with the rocket nose, giving a
        // cone-shaped canopy.
        parachute = MeshBuilder()
            .cylinder(0f, 2.0f, 0f, 1.1f, 0f, 0.6f, 0xF4F4F4, 10, capped = false)
            .cylinder(0f, 2.0f, 0f, 1.1f, 1.05f, 0.05f, 0xD9473B, 10, capped = false)
            .box(0f, 1.4f, 0f, 0.6f, 0.01f, 0.01f, 0xBBBBBB)
            .build()
        pad = MeshBuilder().flat(-1.5f, -1.5f, 1.5f, 1.5f, 0.03f, 0xFFFFFF).build()
        // Lies at y 0.05, 0.02 above pad at 0.03, so the two flat squares do not share a depth.
        padInner = MeshBuilder()
            .flat(-1.2f, -1.2f, 1.2f, 1.2f, 0.05f, 0x3A3A3A)
            .box(0f, 0.06f, 0f, 1.2f, 0.005f, 0.03f, 0x777777)
            .box(0f, 0.06f, 0f, 0.03f, 0.005f, 1.2f, 0x777777)
            .build()

        // --- HQ ----------------------------------------------------------------------
        hqBody = MeshBuilder()
            .box(0f, 1.2f, 0f, 1.85f, 1.2f, 1.85f, 0xE8DCC0)               // body
            .box(0f, 0.15f, 0f, 2.0f, 0.15f, 2.0f, 0x8C8C8C)               // base
            .box(1.86f, 0.75f, 0f, 0.03f, 0.75f, 0.5f, 0x5B3A1E)           // door
            .box(1.86f, 1.6f, 1.1f, 0.03f, 0.35f, 0.35f, 0x7DB8E8)         // window
            .box(1.86f, 1.6f, -1.1f, 0.03f, 0.35f, 0.35f, 0x7DB8E8)
            .box(-1.86f, 1.6f, 0f, 0.03f, 0.35f, 0.5f, 0x7DB8E8)
            .box(0f, 1.6f, 1.86f, 0.5f, 0.35f, 0.03f, 0x7DB8E8)
            .box(0f, 1.6f, -1.86f, 0.5f, 0.35f, 0.03f, 0x7DB8E8)
            .cylinder(-1.3f, 2.4f, -1.3f, 0.05f, 0.05f, 2.6f, 0x999999, 6) // mast
            .build()
        // The pyramid starts at y 2.4, the top of the body box (centre 1.2 plus half-height 1.2),
        // so roof and walls meet without a gap.
        hqRoof = MeshBuilder()
            .pyramid(0f, 2.4f, 0f, 2.15f, 2.15f, 1.4f, 0xFFFFFF)
            .box(-0.85f, 4.65f, -1.3f, 0.45f, 0.28f, 0.02f, 0xFFFFFF)      // flag
            .build()
        shadow = MeshBuilder().disc(0f, 0.02f, 0f, 1f, 0x000000).build()

        // --- Primitives and projectiles --------------------------------------------------
        cube = MeshBuilder().box(0f, 0f, 0f, 0.5f, 0.5f, 0.5f, 0xFFFFFF).build()
        sphere = MeshBuilder().ellipsoid(0f, 0f, 0f, 1f, 1f, 1f, 0xFFFFFF, 10, 7).build()
        bullet = MeshBuilder().ellipsoid(0f, 0f, 0f, 0.22f, 0.07f, 0.07f, 0xFFE27A, 6, 4).build()
        // Rocket: body tube with a cone nose.
        rocket = MeshBuilder()
            .transform(mat(0f, 0f, 0f, 0f, -90f))
            .cylinder(0f, -0.3f, 0f, 0.08f, 0.08f, 0.45f, 0x6B7B5B, segments = 8)
            .cylinder(0f, 0.15f, 0f, 0.08f, 0f, 0.18f, 0xD9473B, segments = 8)
            .build()
        grenade = MeshBuilder().ellipsoid(0f, 0f, 0f, 0.13f, 0.15f, 0.13f, 0x3D5A2A, 8, 6).build()

        // --- Island ground (flat) ------------------------------------------------------
        ground = MeshBuilder().flat(0f, 0f, GameMap.SIZE, GameMap.SIZE, 0f, 0x7CC35A).build()
        // Water slab slightly below terrain.
        water = MeshBuilder().flat(-80f, -80f, 140f, 140f, -0.6f, 0x3F8FD0)
            .box(30f, -0.32f, 30f, 30f + 1.6f, 0.3f, 30f + 1.6f, 0xE2CF96)
            .build()

        // --- World decorations from the map tiles, with per-vertex colors ---------------
        val wb = MeshBuilder()
        // Map tile (x, y) becomes world position (x, z); one builder gathers every tile so the
        // island is a single mesh.
        for (y in 0 until GameMap.N) {
            for (x in 0 until GameMap.N) {
                val cx = (x + 0.5f) * GameMap.CELL
                val cz = (y + 0.5f) * GameMap.CELL
                // Stable per-tile pseudo-random value in [0, 1].
                val h = ((x * 73856093) xor (y * 19349663)).ushr(8) and 0xFF
                val rnd = h / 255f
                val t = map[x, y]
                // Tiles other than WALL, TREE and ROCK add nothing.
                when (t) {
                    // The wall box, half-height 0.8 centred at 0.8, spans y 0 to 1.6; the cap,
                    // centred at 1.68 with half-height 0.08, sits right on top and overhangs by
                    // 0.04 per side.
                    GameMap.WALL -> {
                        wb.box(cx, 0.8f, cz, 1f, 0.8f, 1f, 0x9A9A9A, 0xB8B8B8)
                        wb.box(cx, 1.68f, cz, 1.04f, 0.08f, 1.04f, 0x858585, 0xA8A8A8)
                    }
                    GameMap.TREE -> {
                        wb.cylinder(cx, 0f, cz, 0.22f, 0.17f, 1.4f, 0x7A5230, 8)
                        // With rnd 0.957 the crown is raised and stretched by about 0.29 and takes
                        // the darker green, since rnd is above 0.5.
                        val lean = rnd * 0.3f
                        wb.ellipsoid(cx, 1.9f + lean, cz, 1f, 1f + lean, 1f,
                            if (rnd > 0.5f) 0x2F8A3A else 0x3E9E3C, 10, 7)
                        wb.ellipsoid(cx + 0.3f, 2.6f + rnd * 0.4f, cz - 0.2f, 0.65f, 0.6f, 0.65f,
                            0x4FB04A, 8, 6)
                    }
                    GameMap.ROCK -> {
                        wb.ellipsoid(cx, 0.35f, cz, 0.95f, rnd * 0.4f + 0.75f, 0.9f, 0x8E8578, 9, 6)
                        wb.ellipsoid(cx + 0.4f, 0.25f, cz - 0.35f, 0.5f, 0.45f, 0.5f, 0x7F776B, 8, 5)
                    }
                }
            }
        }
        // Small flowers and grass tufts scattered over open ground.
        for (i in 0 until 160) {
            // Fixed multipliers and remainders spread the points the same way every run; the
            // remainder stays below 997, so px never reaches SIZE. Example: i = 1 gives 7919 % 997
            // = 940, px about 0.943 * SIZE, and 104729 % 991 = 674, pz about 0.680 * SIZE.
            val px = (i * 7919 % 997) / 997f * GameMap.SIZE
            val pz = (i * 104729 % 991) / 991f * GameMap.SIZE
            // Points on blocked ground are dropped, not moved, so fewer than 160 decorations can
            // appear.
            if (map.blockedAt(px, pz)) continue
            // Indices divisible by 3, 54 of the 160, become yellow disc flowers; the rest become
            // four-sided cones as grass tufts.
            if (i % 3 == 0) wb.disc(px, 0.015f, pz, 0.25f, 0xF2E14C, 6)
            else wb.cylinder(px, 0f, pz, 0.12f, 0f, 0.3f, 0x5DA845, 4, capped = false)
        }
        world = wb.build()
    }

    companion object {
        /** Appends a crate of half-size [r] centred at ([cx], [cy], [cz]) to [b] and returns [b]. */
        fun crateBuilder(b: MeshBuilder, cx: Float, cy: Float, cz: Float, r: Float): MeshBuilder {
            val body = 0xB9853F
            val trim = 0x7A5326
            // Only the main body gets the second colour, as the wall boxes do; trim pieces use a
            // single colour.
            b.box(cx, cy, cz, r, r, r, body, 0xC99550)
            // Reinforcing edge bars.
            val t = r * 0.12f
            // The three loop pairs place 12 edge bars, four along each axis, at corners offset r -
            // t from the centre; half-length r + 0.01 makes them stick 0.01 past the faces. With r
            // = 0.4, t is 0.048 and the offset 0.352.
            for (sy in floatArrayOf(-1f, 1f)) for (sz in floatArrayOf(-1f, 1f)) {
                b.box(cx, cy + sy * (r - t), cz + sz * (r - t), r + 0.01f, t, t, trim)
            }
            for (sx in floatArrayOf(-1f, 1f)) for (sz in floatArrayOf(-1f, 1f)) {
                b.box(cx + sx * (r - t), cy, cz + sz * (r - t), t, r + 0.01f, t, trim)
            }
            for (sx in floatArrayOf(-1f, 1f)) for (sy in floatArrayOf(-1f, 1f)) {
                b.box(cx + sx * (r - t), cy + sy * (r - t), cz, t, t, r + 0.01f, trim)
            }
            // Diagonal brace on the front and back faces.
            b.transform(mat(cx, cy, cz + r + 0.005f, 0f, 45f))
                .box(0f, 0f, 0f, r * 1.25f, t * 0.8f, 0.01f, 0x8E6230)
            // Each brace sits 0.005 outside its face and is turned 45 degrees about Z to run
            // diagonally; its half-length r * 1.25 is 0.5 for r = 0.4.
            b.transform(mat(cx, cy, cz - r - 0.005f, 0f, 45f))
                .box(0f, 0f, 0f, r * 1.25f, t * 0.8f, 0.01f, 0x8E6230)
            // Passing null here keeps the brace rotation from applying to shapes the caller
            // appends next.
            b.transform(null)
            return b
        }
    }
}
