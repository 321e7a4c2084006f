/*
 * Plans walking routes on the map's square cell grid for points given in world coordinates. find
 * snaps the start and goal to free cells with nearestFree and runs 8-way A* using cost, parent and
 * closed arrays that are reused by every call. It rebuilds the cell chain backwards through from
 * and turns it into cell-centre waypoints. smooth then drops any waypoint that clear can see past
 * from the current anchor. Because the arrays are instance fields, one instance serves only one
 * search at a time.
 */
package fr.solrario.buddywar.core

import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Grid A* over the map, with line-of-sight smoothing and a clearance test. */
class Nav(private val map: GameMap) {
    private val gridSize = GameMap.N
    /**
     * Best known route cost from the start, indexed by z * gridSize + x like every array here.
     */
    private val gCost = FloatArray(gridSize * gridSize)
    /**
     * Route cost plus heuristic, the key a cell was last queued with.
     */
    private val fCost = FloatArray(gridSize * gridSize)
    /**
     * Predecessor cell on the best route, or -1 while unreached.
     */
    private val from = IntArray(gridSize * gridSize)
    /**
     * Cells already expanded, so later heap copies of them are skipped.
     */
    private val closed = BooleanArray(gridSize * gridSize)

    /**
     * Returns the given cell's index if it is free. Otherwise it scans squares of radius 1 to 4
     * around it and returns the first free cell found, checking increasing z and then increasing
     * x. That cell need not be the closest by distance. Returns -1 if no free cell lies within 4
     * cells.
     */
    fun nearestFree(cx: Int, cz: Int): Int {
        if (!map.blocked(cx, cz)) return cz * gridSize + cx
        for (r in 1..4) {
            for (dz in -r..r) {
                for (dx in -r..r) {
                    val nx = cx + dx
                    val nz = cz + dz
                    if (nx < 0 || nx >= gridSize || nz < 0 || nz >= gridSize) continue
                    if (!map.blocked(nx, nz)) return nz * gridSize + nx
                }
            }
        }
        return -1
    }

    /** A* (8-way, no corner cutting) -> smoothed waypoint list. */
    fun find(sx: Float, sz: Float, tx: Float, tz: Float): List<Vec2>? {
        val s = nearestFree(map.cellOf(sx), map.cellOf(sz))
        val g = nearestFree(map.cellOf(tx), map.cellOf(tz))
        // No path when either end has no free cell nearby.
        if (s < 0 || g < 0) return null
        // The shared arrays hold the previous search's values, so they are reset before each run.
        gCost.fill(Float.MAX_VALUE); closed.fill(false); from.fill(-1)
        // Each entry keeps the cost it was queued with, so a cheaper route found later never
        // changes a key already in the heap.
        val open = PriorityQueue<Pair<Float, Int>>(compareBy { it.first })
        gCost[s] = 0f; fCost[s] = heuristic(s, g); open.add(fCost[s] to s)
        while (open.isNotEmpty()) {
            val cur = open.poll().second
            // The search stops the first time the goal leaves the heap.
            if (cur == g) break
            // A cell can be queued several times with falling keys. Only its first, cheapest pop
            // is expanded.
            if (closed[cur]) continue
            closed[cur] = true
            val cx = cur % gridSize; val cz = cur / gridSize
            for (dz in -1..1) for (dx in -1..1) {
                if (dx == 0 && dz == 0) continue
                val nx = cx + dx; val nz = cz + dz
                if (nx < 0 || nx >= gridSize || nz < 0 || nz >= gridSize) continue
                if (map.blocked(nx, nz)) continue
                // Corner cutting is refused: a diagonal step needs both orthogonal neighbours
                // free, so a route never slips between two touching blocked cells.
                if (dx != 0 && dz != 0 && (map.blocked(nx, cz) || map.blocked(cx, nz))) continue
                val ni = nz * gridSize + nx
                // A diagonal step costs about √2, matching the heuristic's 0.414 extra per
                // diagonal.
                val step = if (dx != 0 && dz != 0) 1.414f else 1f
                val nt = gCost[cur] + step
                if (nt < gCost[ni]) {
                    gCost[ni] = nt; fCost[ni] = nt + heuristic(ni, g); from[ni] = cur; open.add(fCost[ni] to ni)
                }
            }
        }
        // The goal was never reached, unless it is the start cell itself.
        if (from[g] == -1 && g != s) return null
        val path = ArrayList<Int>()
        var c = g
        // Walks back from the goal and stops before the start cell. The start is left out because
        // smooth anchors on the caller's exact start point.
        while (c != -1 && c != s) { path.add(c); c = from[c] }
        path.reverse()
        val raw = path.map { Vec2(map.cellCenter(it % gridSize), map.cellCenter(it / gridSize)) }.toMutableList()
        // The last waypoint becomes the exact target when that point is open. If the start and
        // goal cells coincide, the route is just the target.
        if (raw.isNotEmpty()) raw[raw.size - 1] = if (!map.blockedAt(tx, tz)) Vec2(tx, tz) else raw.last()
        else raw.add(Vec2(tx, tz))
        return smooth(sx, sz, raw)
    }

    /** String-pull: keep advancing past waypoints while the straight line from the
     *  current anchor to the farthest visible one is clear. */
    private fun smooth(startX: Float, startZ: Float, pts: List<Vec2>): List<Vec2> {
        val out = ArrayList<Vec2>()
        var ax = startX; var az = startZ; var i = 0
        while (i < pts.size) {
            // Scans from the last point back towards i and keeps the first one clear of the
            // anchor. If none is clear, far ends at i, so one point is still taken and the loop
            // always advances. Example: with P0..P3 and only P2 visible, P2 is kept and the next
            // scan starts at P3 from P2.
            var far = pts.size - 1
            while (far > i) {
                if (clear(ax, az, pts[far].x, pts[far].z)) break
                far--
            }
            out.add(pts[far])
            ax = pts[far].x; az = pts[far].z; i = far + 1
        }
        return out
    }

    /** Clear straight line: centre ray plus two rays offset sideways. */
    fun clear(ax: Float, az: Float, bx: Float, bz: Float): Boolean {
        val dx = bx - ax; val dz = bz - az
        // The floor avoids dividing by zero when both points coincide.
        val len = sqrt(dx * dx + dz * dz).coerceAtLeast(0.001f)
        val rad = 0.5f
        // The direction turned 90° and scaled to 0.5 gives side rays half a unit either way.
        // Example: a segment along +x gives px = 0, pz = 0.5.
        val px = -dz / len * rad; val pz = dx / len * rad
        return map.lineOfSight(ax, az, bx, bz) &&
            map.lineOfSight(ax + px, az + pz, bx + px, bz + pz) &&
            map.lineOfSight(ax - px, az - pz, bx - px, bz - pz)
    }

    private fun heuristic(a: Int, b: Int): Float {
        val dx = abs(a % gridSize - b % gridSize)
        val dz = abs(a / gridSize - b / gridSize)
        // Octile distance: straight steps cost 1 and diagonals 1.414. Example: dx = 3, dz = 1
        // gives 3 + 0.414 = 3.414, the same as two straight steps plus one diagonal. Obstacles
        // only add cost, so this never overestimates.
        return max(dx, dz) + min(dx, dz) * 0.414f
    }
}
