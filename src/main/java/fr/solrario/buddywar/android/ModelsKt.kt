@file:JvmName("ModelsKt")

package fr.solrario.buddywar.android

import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Holds four team colours packed as 0xRRGGBB. A team index outside 0..3 has no entry.
 */
val TEAM_COLORS = intArrayOf(0xE8483A, 0x3B7BE8, 0xF2C230, 0x45B85A)

/**
 * Unpacks 0xRRGGBB into floats in 0..1. For example, 0xFF8000 gives [1.0, 0.502, 0.0].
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
    Matrix.setIdentityM(it, 0)
    Matrix.translateM(it, 0, x, y, z)
    Matrix.rotateM(it, 0, ry, 0f, 1f, 0f)
    Matrix.rotateM(it, 0, rz, 0f, 0f, 1f)
}

/** Direct, native-order buffer of [n] floats, as GLES reads it. */
fun floatBuffer(n: Int): FloatBuffer =
    ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
