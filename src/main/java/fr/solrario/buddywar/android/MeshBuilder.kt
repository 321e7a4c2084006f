package fr.solrario.buddywar.android

import android.opengl.Matrix
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Constructeur de meshes procéduraux.
 * Format des sommets : vec3 position, vec3 normal, vec3 couleur.
 *
 * Les formes sont composées de quads (2 triangles) à normales plates. Une [transform]
 * (matrice 4x4 column-major, comme OpenGL/Matrix) peut être posée avant les ajouts
 * pour placer/orienter la forme : positions transformées par la matrice, normales
 * par sa partie linéaire.
 */
class MeshBuilder {
    private var data = FloatArray(1 shl 14)
    private var size = 0
    private var transformMatrix: FloatArray? = null

    private fun add(v: Float) {
        // Capacity doubles when full, so appends are amortised constant time; the start of 16384
        // floats holds 1820 vertices of nine floats each.
        if (size == data.size) data = data.copyOf(size * 2)
        data[size++] = v
    }

    /** Transformation appliquée aux ajouts suivants (null = identité). */
    fun transform(m: FloatArray?): MeshBuilder { transformMatrix = m; return this }

    private val tmp = FloatArray(4)
    private val tmp2 = FloatArray(4)
    private fun addVertex(px: Float, py: Float, pz: Float, nx: Float, ny: Float, nz: Float, col: Int) {
        var wx = px; var wy = py; var wz = pz
        var wnx = nx; var wny = ny; var wnz = nz
        val m = transformMatrix
        if (m != null) {
            tmp[0] = px; tmp[1] = py; tmp[2] = pz; tmp[3] = 1f
            // w=1 makes the translation column apply to the position; the normal below uses w=0 so
            // only the linear part acts on it.
            Matrix.multiplyMV(tmp2, 0, m, 0, tmp, 0)
            wx = tmp2[0]; wy = tmp2[1]; wz = tmp2[2]
            tmp[0] = nx; tmp[1] = ny; tmp[2] = nz; tmp[3] = 0f
            Matrix.multiplyMV(tmp2, 0, m, 0, tmp, 0)
            // Renormalised because a scaled matrix stretches the normal; the floor at 1e-6 avoids
            // dividing by zero when the matrix collapses an axis.
            val len = sqrt(tmp2[0] * tmp2[0] + tmp2[1] * tmp2[1] + tmp2[2] * tmp2[2]).coerceAtLeast(1e-6f)
            wnx = tmp2[0] / len; wny = tmp2[1] / len; wnz = tmp2[2] / len
        }
        add(wx); add(wy); add(wz)
        add(wnx); add(wny); add(wnz)
        // Colour is packed 0xRRGGBB; any alpha byte is ignored and each channel maps to 0..1.
        add(((col shr 16) and 0xFF) / 255f)
        add(((col shr 8) and 0xFF) / 255f)
        add((col and 0xFF) / 255f)
    }

    private fun quad(
        ax: Float, ay: Float, az: Float,
        bx: Float, by: Float, bz: Float,
        cx: Float, cy: Float, cz: Float,
        dx: Float, dy: Float, dz: Float,
        nx: Float, ny: Float, nz: Float, col: Int
    ) {
        // Both triangles share a and c, splitting the quad along that diagonal with the winding a,
        // b, c.
        addVertex(ax, ay, az, nx, ny, nz, col); addVertex(bx, by, bz, nx, ny, nz, col); addVertex(cx, cy, cz, nx, ny, nz, col)
        addVertex(ax, ay, az, nx, ny, nz, col); addVertex(cx, cy, cz, nx, ny, nz, col); addVertex(dx, dy, dz, nx, ny, nz, col)
    }

    /** Boîte axis-alignée centrée en (cx,cy,cz), demi-dimensions (hx,hy,hz). */
    fun box(cx: Float, cy: Float, cz: Float, hx: Float, hy: Float, hz: Float, col: Int, top: Int = col): MeshBuilder {
        val x0 = cx - hx; val x1 = cx + hx
        val y0 = cy - hy; val y1 = cy + hy
        val z0 = cz - hz; val z1 = cz + hz
        quad(x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0f, 1f, 0f, top) // haut
        quad(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0f, -1f, 0f, col) // bas
        quad(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0f, 0f, 1f, col) // avant
        quad(x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0f, 0f, -1f, col) // arrière
        quad(x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1f, 0f, 0f, col) // droite
        quad(x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1f, 0f, 0f, col) // gauche
        return this
    }

    /** Sphère/ellipsoïde lat-lon (blocky mais civilisée). */
    fun ellipsoid(cx: Float, cy: Float, cz: Float, rx: Float, ry: Float, rz: Float, col: Int, slices: Int = 14, stacks: Int = 9): MeshBuilder {
        fun p(i: Int, j: Int): FloatArray {
            val th = PI * i / stacks
            val ph = 2.0 * PI * j / slices
            val st = sin(th); val ct = cos(th)
            val sp = sin(ph); val cp = cos(ph)
            val nx = (st * cp).toFloat(); val ny = ct.toFloat(); val nz = (st * sp).toFloat()
            // The normal is divided by the radii, the gradient of the ellipsoid surface, so it
            // stays perpendicular when rx, ry and rz differ; a zero radius would give infinities
            // here.
            return floatArrayOf(cx + nx * rx, cy + ny * ry, cz + nz * rz, nx / rx, ny / ry, nz / rz)
        }
        // i runs pole to pole over stacks bands, j around the axis over slices; j + 1 = slices
        // reaches angle 2π and meets j = 0.
        for (i in 0 until stacks) for (j in 0 until slices) {
            val a = p(i, j); val b = p(i, j + 1); val c = p(i + 1, j + 1); val d = p(i + 1, j)
            // triangles avec normales lissées approx (normal = position normalisée)
            fun push(v: FloatArray) {
                // Length is never zero for nonzero radii, since the unit-sphere direction has
                // length one before scaling.
                val l = sqrt(v[3] * v[3] + v[4] * v[4] + v[5] * v[5])
                addVertex(v[0], v[1], v[2], v[3] / l, v[4] / l, v[5] / l, col)
            }
            push(a); push(c); push(b)
            push(a); push(d); push(c)
        }
        return this
    }

    /** Cylindre/cône axé Y, base en y0, hauteur h, rayons r0 (bas) -> r1 (haut). */
    fun cylinder(cx: Float, y0: Float, cz: Float, r0: Float, r1: Float, h: Float, col: Int, segments: Int = 12, capped: Boolean = true): MeshBuilder {
        val y1 = y0 + h
        // normale latérale approx
        val slope = (r0 - r1) / h
        for (j in 0 until segments) {
            val a0 = 2.0 * PI * j / segments
            val a1 = 2.0 * PI * (j + 1) / segments
            val c0 = cos(a0).toFloat(); val s0 = sin(a0).toFloat()
            val c1 = cos(a1).toFloat(); val s1 = sin(a1).toFloat()
            // normale du côté (perpendiculaire à la paroi) : (c, slope, s) normalisée
            val invLen = 1f / sqrt(1f + slope * slope)
            val nx0 = c0 * invLen; val nz0 = s0 * invLen; val nyv = slope * invLen
            val nx1 = c1 * invLen; val nz1 = s1 * invLen
            val x00 = cx + c0 * r0; val z00 = cz + s0 * r0
            val x10 = cx + c1 * r0; val z10 = cz + s1 * r0
            val x01 = cx + c0 * r1; val z01 = cz + s0 * r1
            val x11 = cx + c1 * r1; val z11 = cz + s1 * r1
            addVertex(x00, y0, z00, nx0, nyv, nz0, col); addVertex(x11, y1, z11, nx1, nyv, nz1, col); addVertex(x10, y0, z10, nx1, nyv, nz1, col)
            addVertex(x00, y0, z00, nx0, nyv, nz0, col); addVertex(x01, y1, z01, nx0, nyv, nz0, col); addVertex(x11, y1, z11, nx1, nyv, nz1, col)
            if (capped) {
                // A cone with r1 = 0 ends in a point, so the top cap would be degenerate and is
                // skipped.
                if (r1 > 0f) { // chapeau
                    addVertex(cx, y1, cz, 0f, 1f, 0f, col); addVertex(x11, y1, z11, 0f, 1f, 0f, col); addVertex(x01, y1, z01, 0f, 1f, 0f, col)
                }
                // base
                addVertex(cx, y0, cz, 0f, -1f, 0f, col); addVertex(x00, y0, z00, 0f, -1f, 0f, col); addVertex(x10, y0, z10, 0f, -1f, 0f, col)
            }
        }
        return this
    }

    /** Pyramide à base rectangulaire (hx x hz) montant de y0 à y0+h. */
    fun pyramid(cx: Float, y0: Float, cz: Float, hx: Float, hz: Float, h: Float, col: Int): MeshBuilder {
        val y1 = y0 + h
        val x0 = cx - hx; val x1 = cx + hx; val z0 = cz - hz; val z1 = cz + hz
        // apex
        val ax = cx; val ay = y1; val az = cz
        val corners = arrayOf(floatArrayOf(x0, z0), floatArrayOf(x1, z0), floatArrayOf(x1, z1), floatArrayOf(x0, z1))
        for (i in corners.indices) {
            val p0 = corners[i]; val p1 = corners[(i + 1) % 4]
            // normale de la face : produit vectoriel u = (ux,0,uz), v = (vx,vy,vz)
            val ux = p1[0] - p0[0]; val uz = p1[1] - p0[1]
            val vx = ax - p0[0]; val vy = ay - y0; val vz = az - p0[1]
            val nx = 0f * vz - uz * vy
            val ny = uz * vx - ux * vz
            val nz = ux * vy - 0f * vx
            val len = sqrt(nx * nx + ny * ny + nz * nz)
            // s'assurer que la normale pointe vers le haut/extérieur
            var fnx = nx / len; var fny = ny / len; var fnz = nz / len
            // The cross product sign depends on corner winding; flipping forces every side face to
            // have a positive y, which holds for h > 0.
            if (fny < 0) { fnx = -fnx; fny = -fny; fnz = -fnz }
            addVertex(p0[0], y0, p0[1], fnx, fny, fnz, col)
            addVertex(ax, ay, az, fnx, fny, fnz, col)
            addVertex(p1[0], y0, p1[1], fnx, fny, fnz, col)
        }
        return this
    }

    /** Dalle plate (normale +Y). */
    fun flat(x0: Float, z0: Float, x1: Float, z1: Float, y: Float, col: Int): MeshBuilder {
        quad(x0, y, z0, x0, y, z1, x1, y, z1, x1, y, z0, 0f, 1f, 0f, col)
        return this
    }

    /** Disque au sol (rendu en triangles). */
    fun disc(cx: Float, y: Float, cz: Float, r: Float, col: Int, seg: Int = 16): MeshBuilder {
        for (i in 0 until seg) {
            val a0 = 2.0 * PI * i / seg
            val a1 = 2.0 * PI * (i + 1) / seg
            addVertex(cx, y, cz, 0f, 1f, 0f, col)
            addVertex(cx + cos(a1).toFloat() * r, y, cz + sin(a1).toFloat() * r, 0f, 1f, 0f, col)
            addVertex(cx + cos(a0).toFloat() * r, y, cz + sin(a0).toFloat() * r, 0f, 1f, 0f, col)
        }
        return this
    }

    /**
     * Trims to the filled length, so unused capacity is not passed to Mesh.
     */
    fun build(): Mesh = Mesh(data.copyOf(size))
}
