/*
 * Draws a screen-space overlay in one batch. At construction it paints white glyphs and three
 * shape sprites into a 1024×1024 texture and records each glyph's texture rect and advance. Each
 * frame, begin sets the screen size and empties the vertex buffer. Then rect, circle, ring, line
 * and text append color-tinted textured quads, and end uploads them and issues one draw call. col
 * builds the RGBA arrays that the drawing calls take.
 */
package fr.solrario.buddywar.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.opengl.GLES30
import android.opengl.GLUtils
import kotlin.math.sqrt

/**
 * Batched textured 2D overlay: text, solid rects, discs and rings drawn from one atlas.
 * ATLAS: 1024² grid of 64×72 glyph cells, with a disc, a ring and a solid square in the bottom-left corner.
 */
class Hud {
    /**
     * The vertex stage maps pixels to clip space with y pointing down: x=0 gives -1, x=w gives 1,
     * and y=0 gives the top edge. The fragment stage multiplies the white atlas texel by the
     * vertex color, so the atlas alpha gives the shape and the color gives the tint.
     */
    private val shader = Shader(
        """#version 300 es
        uniform vec2 uScreen;
        layout(location=0) in vec2 aPos; layout(location=1) in vec2 aUv; layout(location=2) in vec4 aCol;
        out vec2 vUv; out vec4 vCol;
        void main(){ vUv=aUv; vCol=aCol; gl_Position=vec4(aPos.x/uScreen.x*2.0-1.0, 1.0-aPos.y/uScreen.y*2.0, 0.0, 1.0); }""",
        """#version 300 es
        precision mediump float;
        uniform sampler2D uTex; in vec2 vUv; in vec4 vCol; out vec4 o;
        void main(){ o = texture(uTex, vUv) * vCol; }""")
    private val vbo: Int
    private val tex: Int
    /**
     * Each vertex takes 8 floats (32 bytes), which matches the stride used in end, with room for
     * maxQuads quads.
     */
    private val buf = floatBuffer(4000 * 6 * 8) // pos2+uv2+col4, 6 verts/quad
    private val maxQuads = 4000
    private var quads = 0
    private var w = 1f; private var h = 1f
    private val chars = " !\"#\$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~éèêëàâäçùûüôöîïÉÈÊÀÇ×·…«»’—"
    private val cellW = 64; private val cellH = 72
    private val glyphU = hashMapOf<Char, FloatArray>() // x0,y0,x1,y1,advance(px)
    private val fontPx = 52f

    init {
        val v = IntArray(1); GLES30.glGenBuffers(1, v, 0); vbo = v[0]
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        // GPU storage is allocated once at full size, and end overwrites only the prefix in use.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, 4000 * 6 * 8 * 4, null, GLES30.GL_DYNAMIC_DRAW)
        // rasterize atlas
        val bmp = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); textSize = fontPx; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val cols = 1024 / cellW
        for (i in chars.indices) {
            // At 16 columns the character list fills 8 rows, ending at y=576, so it stays clear of
            // the shape sprites at y≥896.
            val ch = chars[i]; val cx = (i % cols) * cellW; val cy = (i / cols) * cellH
            c.drawText(ch.toString(), cx + 4f, cy + fontPx, p)
            val adv = p.measureText(ch.toString())
            // The rect spans the whole cell. The advance is measured in pixels at fontPx, and text
            // and textWidth scale it by size/fontPx.
            glyphU[ch] = floatArrayOf(cx / 1024f, cy / 1024f, (cx + cellW) / 1024f, (cy + cellH) / 1024f, adv)
        }
        // shape sprites in the bottom-left corner of the atlas
        val solid = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
        c.drawCircle(64f, 960f, 62f, solid)   // disc → circles
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE; strokeWidth = 7f }
        c.drawCircle(192f, 960f, 58f, ring)     // ring → rings
        // rect samples only the inside of this square, 4 px in from each edge (0.25390625×1024=260
        // to 268), so the antialiased border never shows.
        c.drawRect(256f, 896f, 272f, 912f, solid)  // solid square → rects
        val t = IntArray(1); GLES30.glGenTextures(1, t, 0); tex = t[0]
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex)
        // Mipmaps keep text drawn smaller than fontPx from aliasing.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bmp, 0)
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D)
        bmp.recycle()
    }

    /**
     * Call this before any drawing each frame. clear resets the buffer position, so new quads
     * overwrite last frame's quads.
     */
    fun begin(width: Int, height: Int) { w = width.toFloat(); h = height.toFloat(); quads = 0; buf.clear() }

    private fun quad(x0: Float, y0: Float, x1: Float, y1: Float, u0: Float, v0: Float, u1: Float, v1: Float, c: FloatArray) {
        // Past 4000 quads, further shapes are silently dropped. Each quad is two triangles,
        // (x0,y0)(x1,y0)(x1,y1) and (x0,y0)(x1,y1)(x0,y1).
        if (quads >= maxQuads) return; quads++
        val verts = floatArrayOf(x0, y0, u0, v0, x1, y0, u1, v0, x1, y1, u1, v1, x0, y0, u0, v0, x1, y1, u1, v1, x0, y1, u0, v1)
        // each vertex: position, uv, then the same color
        for (i in 0 until 6) { buf.put(verts[i * 4]); buf.put(verts[i * 4 + 1]); buf.put(verts[i * 4 + 2]); buf.put(verts[i * 4 + 3]); buf.put(c[0]); buf.put(c[1]); buf.put(c[2]); buf.put(c[3]) }
    }

    fun rect(x: Float, y: Float, rw: Float, rh: Float, c: FloatArray) {
        quad(x, y, x + rw, y + rh, 0.25390625f, 0.87890625f, 0.26171875f, 0.88671875f, c)
    }
    fun circle(cx: Float, cy: Float, r: Float, c: FloatArray) {
        quad(cx - r, cy - r, cx + r, cy + r, 0f, 0.875f, 0.125f, 1f, c)
    }
    fun ring(cx: Float, cy: Float, r: Float, c: FloatArray) {
        quad(cx - r, cy - r, cx + r, cy + r, 0.125f, 0.875f, 0.25f, 1f, c)
    }
    fun line(x0: Float, y0: Float, x1: Float, y1: Float, r: Float, c: FloatArray) {
        // Circles are spaced about r apart. For example, a length of 100 with r=10 gives n=10 and
        // 11 circles. A zero length gives n=1, so two circles are drawn on the same point. Long
        // lines are capped at 61 circles.
        val dx = x1 - x0; val dy = y1 - y0; val n = ((sqrt(dx * dx + dy * dy) / r)).toInt().coerceIn(1, 60)
        for (i in 0..n) circle(x0 + dx * i / n, y0 + dy * i / n, r, c)
    }
    /**
     * Characters missing from the atlas count with the advance of '?', the same fallback that text
     * uses.
     */
    fun textWidth(s: String, size: Float): Float { var w = 0.0; for (ch in s) w += (glyphU[ch] ?: glyphU['?']!!)[4]; return w.toFloat() * size / fontPx }
    /** align: 0=left 1=center 2=right */
    fun text(s: String, x: Float, y: Float, size: Float, c: FloatArray, align: Int = 0, shadow: Boolean = true) {
        // The shadow is drawn first, so it sits under the text. It is black at 60% of the text
        // alpha, offset by 6% of size.
        if (shadow) text(s, x + size * 0.06f, y + size * 0.06f, size, floatArrayOf(0f, 0f, 0f, c[3] * 0.6f), align, false)
        val s2 = size / fontPx
        var cx = when (align) { 1 -> x - textWidth(s, size) / 2; 2 -> x - textWidth(s, size); else -> x }
        for (ch in s) {
            val u = glyphU[ch] ?: glyphU['?']!!
            // The cell's 4 px left inset lines up with the pen position. The baseline lands at
            // y+46·s2, so y is near the top of the glyphs. For example, size 26 gives s2=0.5 and a
            // quad from y-3 to y+33.
            quad(cx - 4f * s2, y - 6f * s2, cx + (cellW - 4) * s2, y + (cellH - 6) * s2, u[0], u[1], u[2], u[3], c)
            cx += u[4] * s2
        }
    }

    fun end() {
        if (quads == 0) return
        // Rewinds the buffer so the upload reads from the first vertex.
        buf.position(0)
        shader.use(); GLES30.glUniform2f(shader.u("uScreen"), w, h)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0); GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex)
        GLES30.glUniform1i(shader.u("uTex"), 0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        // Only quads×192 bytes are sent.
        GLES30.glBufferSubData(GLES30.GL_ARRAY_BUFFER, 0, quads * 6 * 8 * 4, buf)
        GLES30.glEnableVertexAttribArray(0); GLES30.glEnableVertexAttribArray(1); GLES30.glEnableVertexAttribArray(2)
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 32, 0)
        GLES30.glVertexAttribPointer(1, 2, GLES30.GL_FLOAT, false, 32, 8)
        GLES30.glVertexAttribPointer(2, 4, GLES30.GL_FLOAT, false, 32, 16)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, quads * 6)
    }
}

/**
 * Unpacks 0xRRGGBB into 0..1 floats and ignores the top byte. For example, 0xFF8000 gives (1,
 * 0.502, 0, a).
 */
fun col(c: Int, a: Float = 1f) = floatArrayOf(((c shr 16) and 0xFF) / 255f, ((c shr 8) and 0xFF) / 255f, (c and 0xFF) / 255f, a)
