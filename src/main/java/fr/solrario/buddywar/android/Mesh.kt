/*
 * Wraps a fixed triangle list in a GPU buffer that is uploaded once. draw binds it and describes
 * three 3-float attributes per vertex.
 */
package fr.solrario.buddywar.android

import android.opengl.GLES30

/** Interleaved triangle vertices: three 3-float attributes per vertex. */
class Mesh(data: FloatArray) {
    private val vbo: Int
    /**
     * Vertex count, at 9 floats (36 bytes) per vertex.
     */
    val count = data.size / 9
    init {
        val ids = IntArray(1); GLES30.glGenBuffers(1, ids, 0); vbo = ids[0]
        val buffer = floatBuffer(data.size); buffer.put(data); buffer.position(0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, data.size * 4, buffer, GLES30.GL_STATIC_DRAW)
    }
    fun draw() {
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        GLES30.glEnableVertexAttribArray(0); GLES30.glEnableVertexAttribArray(1); GLES30.glEnableVertexAttribArray(2)
        // The pointers are set on every draw because Hud uses attribute slots 0–2 with a different
        // layout.
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 36, 0)
        GLES30.glVertexAttribPointer(1, 3, GLES30.GL_FLOAT, false, 36, 12)
        GLES30.glVertexAttribPointer(2, 3, GLES30.GL_FLOAT, false, 36, 24)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, count)
    }
}
