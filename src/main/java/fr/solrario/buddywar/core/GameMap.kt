package fr.solrario.buddywar.core

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Random symmetric battlefield: 4-way rotational symmetry around the center,
 * so every corner gets the same layout.
 */
class GameMap(val seed: Long) {
    companion object {
        const val N = 30
        const val CELL = 2f          // world units per cell
        /**
         * 30 cells of 2 units each give a 60-unit square world.
         */
        const val SIZE = N * CELL    // 60
        const val EMPTY: Byte = 0
        const val WALL: Byte = 1
        const val TREE: Byte = 2
        const val HQ: Byte = 3
        const val ROCK: Byte = 4
        val CORNER_ORDER = intArrayOf(0, 2, 1, 3)

    }

    /**
     * Row-major grid: cell (cx, cz) lives at index cz * N + cx.
     */
    val cells = ByteArray(N * N)
    // Anchor points per corner (already in world coordinates)
    val hqPos = Array(4) { Vec2(0f, 0f) }
    val padPos = Array(4) { Vec2(0f, 0f) }
    val spawnPos = Array(4) { Vec2(0f, 0f) }

    init {
        generate()
    }

    /**
     * Anything outside the grid reads as WALL, so movement and sight never leave the map.
     */
    operator fun get(cx: Int, cz: Int): Byte =
        if (cx < 0 || cz < 0 || cx >= N || cz >= N) WALL else cells[cz * N + cx]

    /**
     * Writes outside the grid are silently dropped, so rotated or grown segments need no bounds
     * checks.
     */
    private operator fun set(cx: Int, cz: Int, v: Byte) {
        if (cx in 0 until N && cz in 0 until N) cells[cz * N + cx] = v
    }

    /**
     * Trees, rocks, walls and HQ all block; only EMPTY is passable.
     */
    fun blocked(cx: Int, cz: Int) = this[cx, cz] != EMPTY

    fun blockedAt(x: Float, z: Float) = blocked(cellOf(x), cellOf(z))

    /**
     * floor, not truncation, so negative coordinates map to cell -1 and read as blocked.
     */
    fun cellOf(v: Float) = floor(v / CELL).toInt()

    // Rotate a cell coordinate by 90°, k times around the center
    private fun rot(cx: Int, cz: Int, k: Int): Pair<Int, Int> {
        var x = cx; var z = cz
        repeat(k) {
            // Quarter turn about the grid center: (x, z) -> (N-1-z, x); e.g. (0, 0) -> (29, 0).
            val nx = N - 1 - z
            val nz = x
            x = nx; z = nz
        }
        return x to z
    }

    /**
     * Writes the same value to all four rotations so every corner gets an identical layout.
     */
    private fun setSym(cx: Int, cz: Int, v: Byte) {
        for (k in 0 until 4) { val (rx, rz) = rot(cx, cz, k); set(rx, rz, v) }
    }

    private fun rotPos(x: Float, z: Float, k: Int): Vec2 {
        var px = x; var pz = z
        repeat(k) {
            // Same quarter turn in world units: (x, z) -> (SIZE-z, x); e.g. (6, 6) -> (54, 6).
            val nx = SIZE - pz
            val nz = px
            px = nx; pz = nz
        }
        return Vec2(px, pz)
    }

    private fun generate() {
        var attempt = 0
        while (true) {
            cells.fill(EMPTY)
            // Each retry offsets the seed by a prime multiple, so the same seed always yields the
            // same map.
            val rnd = kotlin.random.Random(seed + attempt * 7919L)
            // Cells the random scatter must leave untouched
            val protected = HashSet<Int>()
            // Only marks cells as off-limits to the random scatter; the bastion walls and HQ are
            // still placed on them.
            fun carve(c0: Int, c1: Int, r0: Int, r1: Int) {
                for (c in c0..c1) for (r in r0..r1) protected.add(r * N + c)
            }
            // Corner bastion; it also covers the flood-fill start cell (6, 6).
            carve(0, 8, 0, 8)      // corner bastion (c <= 8  &&  r <= 8)
            carve(0, N - 1, 13, 16) // center avenues
            carve(13, 16, 0, N - 1)
            // Bastion walls along row/column 10, with a gate at 4..6
            for (k in 0 until 10) {
                if (k in 4..6) continue // gate
                if (rnd.nextFloat() < 0.80f) setSym(k, 10, WALL)
                if (rnd.nextFloat() < 0.80f) setSym(10, k, WALL)
            }

            // Scatter symmetric clusters of obstacles
            val clusters = 18 + rnd.nextInt(10)
            repeat(clusters) {
                // Picks only in the first quadrant; setSym mirrors it to the other three.
                val cx = rnd.nextInt(0, N / 2)
                val cz = rnd.nextInt(0, N / 2)
                if (cz * N + cx in protected) return@repeat
                val kind = rnd.nextInt(10)
                val t = when {
                    kind < 4 -> TREE
                    kind < 7 -> ROCK
                    else -> WALL
                }
                setSym(cx, cz, t)
                // Sometimes grow a wall segment
                if (t == WALL && rnd.nextBoolean()) {
                    val dx = if (rnd.nextBoolean()) 1 else 0
                    val dz = if (dx == 1) 0 else 1
                    // Index check shifts by one column or one row; the bounds keep the grown cell
                    // in the first quadrant.
                    if (cz * N + cx + dx + dz * N !in protected &&
                        cx + dx < N / 2 && cz + dz < N / 2)
                        setSym(cx + dx, cz + dz, WALL)
                }
            }
            // Border scatter, kept clear of protected cells
            repeat(10) {
                val cx = rnd.nextInt(0, N / 2)
                // Half the picks land on row 0, the outer border.
                val cz = if (rnd.nextBoolean()) 0 else rnd.nextInt(0, N / 2)
                if (cz * N + cx !in protected) setSym(cx, cz, TREE)
            }

            // HQ bunkers, inside their bastion
            for (hz in 2..3) for (hx in 2..3) setSym(hx, hz, HQ)
            // Retry with a new seed unless every free cell is reachable
            if (connected()) {
                for (k in 0 until 4) {
                    // Anchors are world coordinates, rotated into each corner like the cells.
                    hqPos[k] = rotPos(6f, 6f, k)
                    padPos[k] = rotPos(13f, 6f, k)
                    spawnPos[k] = rotPos(10f, 13f, k)
                }
                return
            }
            attempt++
        }
    }

    /** Flood-fill from the first corner: every free cell must be reachable. */
    private fun connected(): Boolean {
        val seen = BooleanArray(N * N)
        val start = 6 * N + 6
        // Start cell must be free, otherwise the map is rejected outright.
        if (cells[start] != EMPTY) return false
        val queue = ArrayDeque<Int>()
        queue.add(start); seen[start] = true
        var reached = 0
        while (queue.isNotEmpty()) {
            // Taken from the back, so the fill is depth-first; only the count of reached cells
            // matters.
            val idx = queue.removeLast()
            reached++
            val cx = idx % N
            val cz = idx / N
            for ((dx, dz) in DIRS4) {
                val nx = cx + dx
                val nz = cz + dz
                if (nx !in 0 until N || nz !in 0 until N) continue
                val ni = nz * N + nx
                if (!seen[ni] && cells[ni] == EMPTY) { seen[ni] = true; queue.add(ni) }
            }
        }
        val freeCells = cells.count { it == EMPTY }
        // True only when no free cell is sealed off from the first corner.
        return reached == freeCells
    }

    /** Line of sight through grid (rough ray stepping). */
    fun lineOfSight(ax: Float, az: Float, bx: Float, bz: Float): Boolean {
        val dx = bx - ax; val dz = bz - az
        // Samples every 0.4 units, at least once; a distance under 0.4 gives a single step and
        // checks no point.
        val steps = (sqrt(dx * dx + dz * dz) / (CELL * 0.2f)).toInt().coerceAtLeast(1)
        // Endpoints are not sampled, so a shooter or target standing in a blocked cell does not
        // block sight.
        for (i in 1 until steps) {
            val t = i.toFloat() / steps
            if (blockedAt(ax + dx * t, az + dz * t)) return false
        }
        return true
    }

    /** Random free point, either near the center or anywhere inside the border. */
    fun randomFreePoint(rnd: kotlin.random.Random, nearCenter: Boolean): Vec2 {
        while (true) {
            var x: Float; var z: Float
            if (nearCenter) {
                // Radius up to 32% of the map (19.2 units) from the center.
                val r = rnd.nextFloat() * SIZE * 0.32f
                val a = rnd.nextFloat() * TWO_PI
                x = SIZE / 2 + cos(a) * r
                z = SIZE / 2 + sin(a) * r
            } else {
                // Keeps a 2-unit margin, one cell, from each edge.
                x = 2f + rnd.nextFloat() * (SIZE - 4f)
                z = 2f + rnd.nextFloat() * (SIZE - 4f)
            }
            // Also tests four points 0.6 away so the spot is not hugging an obstacle; loops until
            // one is found.
            if (!blockedAt(x, z) && !blockedAt(x + 0.6f, z) && !blockedAt(x - 0.6f, z) &&
                !blockedAt(x, z + 0.6f) && !blockedAt(x, z - 0.6f)) return Vec2(x, z)
        }
    }

    /**
     * Centre of cell c in world units: cell 3 -> 7.0.
     */
    fun cellCenter(c: Int) = (c + 0.5f) * CELL
}
