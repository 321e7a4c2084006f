/*
 * Compiles a vertex and a fragment shader and links them into one GLES 3.0 program when
 * constructed. It throws with the GL info log if compiling or linking fails, and needs a current
 * GL context.
 */
package fr.solrario.buddywar.android

import android.opengl.GLES30
import android.util.Log

class Shader(vs: String, fs: String) {
    val program = GLES30.glCreateProgram()
    init {
        GLES30.glAttachShader(program, compile(GLES30.GL_VERTEX_SHADER, vs)); GLES30.glAttachShader(program, compile(GLES30.GL_FRAGMENT_SHADER, fs))
        GLES30.glLinkProgram(program)
        val s = IntArray(1); GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, s, 0)
        if (s[0] == 0) throw RuntimeException("link: " + GLES30.glGetProgramInfoLog(program))
    }
    private fun compile(type: Int, src: String): Int {
        val sh = GLES30.glCreateShader(type); GLES30.glShaderSource(sh, src); GLES30.glCompileShader(sh)
        val s = IntArray(1); GLES30.glGetShaderiv(sh, GLES30.GL_COMPILE_STATUS, s, 0)
        // The source is logged before throwing, so the failing text appears in logcat.
        if (s[0] == 0) { Log.e("buddywar", src); throw RuntimeException("shader: " + GLES30.glGetShaderInfoLog(sh)) }
        return sh
    }
    private val uniforms = HashMap<String, Int>()
    /**
     * Locations are looked up once per name and then cached. A name GL does not find gives -1,
     * which is cached too.
     */
    fun u(name: String) = uniforms.getOrPut(name) { GLES30.glGetUniformLocation(program, name) }
    fun use() = GLES30.glUseProgram(program)
}
