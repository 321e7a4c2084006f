/*
 * Checks that a seeded GameMap is reproducible and unchanged by a quarter turn, that a
 * breadth-first flood from the first spawn reaches every empty cell, and that Nav finds a detour
 * around a wall with every leg in line of sight.
 */
package fr.solrario.buddywar.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MapNavTest {
    private val n = GameMap.N

    @Test
    fun aSeedGivesOneMapTheSameInAllFourCorners() {
        val m = GameMap(5L)
        assertArrayEquals(m.cells, GameMap(5L).cells)
        assertFalse(m.cells.contentEquals(GameMap(6L).cells))
        // Cell (x, z) must equal cell (n - 1 - z, x), so the grid is unchanged by a quarter turn
        // and four turns bring each corner onto the next.
        for (z in 0 until n) for (x in 0 until n) assertEquals(m[x, z], m[n - 1 - z, x])
        for (k in 1 until 4) {
            assertEquals(m.hqPos[0].dist(30f, 30f), m.hqPos[k].dist(30f, 30f), 0.001f)
            assertEquals(m.padPos[0].dist(m.hqPos[0]), m.padPos[k].dist(m.hqPos[k]), 0.001f)
        }
    }

    @Test
    fun everyFreeCellIsReachable() {
        for (seed in 0L until 20L) {
            val m = GameMap(seed)
            val seen = HashSet<Int>()
            // Cells are flattened as z * n + x; blocked or already seen cells are skipped when
            // popped, so duplicates in the queue do no harm.
            val todo = ArrayDeque(listOf(m.cellOf(m.spawnPos[0].z) * n + m.cellOf(m.spawnPos[0].x)))
            while (todo.isNotEmpty()) {
                val c = todo.removeFirst()
                if (c in seen || m.blocked(c % n, c / n)) continue
                seen.add(c)
                for ((dx, dz) in DIRS4) if (c % n + dx in 0 until n && c / n + dz in 0 until n) todo.add(c + dz * n + dx)
            }
            // This passes only if the blocked cells are exactly the non-EMPTY ones and the flood
            // reaches all of them.
            assertEquals("seed $seed", m.cells.count { it == GameMap.EMPTY }, seen.size)
            for (k in 0 until 4) assertFalse(m.blockedAt(m.spawnPos[k].x, m.spawnPos[k].z))
        }
    }

    @Test
    fun aPathGoesAroundTheBastionWallAndEndsAtTheGoal() {
        val m = GameMap(2L)
        val k = (0..8).first { m[it, 10] == GameMap.WALL }
        // The start in row 7 and the goal in row 14 share the wall's column and lie on either side
        // of row 10.
        val sx = m.cellCenter(k); val sz = m.cellCenter(7); val gz = m.cellCenter(14)
        assertFalse(m.lineOfSight(sx, sz, sx, gz))
        val path = Nav(m).find(sx, sz, sx, gz)!!
        assertEquals(Vec2(sx, gz), path.last())
        var x = sx; var z = sz
        // Each leg, beginning at the start, must be walkable in a straight line.
        for (p in path) { assertTrue(m.lineOfSight(x, z, p.x, p.z)); x = p.x; z = p.z }
    }
}
