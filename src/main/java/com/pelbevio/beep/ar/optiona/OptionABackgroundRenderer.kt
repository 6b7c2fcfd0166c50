/*
 * Draws the ARCore camera image as a full-screen background through an external OES texture.
 * createOnGlThread must run first on the GL thread: it creates the texture, fills the quad
 * position and texture coordinate buffers, and builds the shader program, caching its attribute
 * and uniform locations. Each draw(frame) call then asks the frame to remap the texture
 * coordinates when the display geometry changes. It draws the quad with depth testing and depth
 * writes off, then turns both back on.
 */
package com.pelbevio.beep.ar.optiona

import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.google.ar.core.Frame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Option A — camera feed only.
 * No plane detection, instant surfaces, Cloud Anchors, or dot grid.
 */
class OptionABackgroundRenderer {
    /**
     * Volatile so other threads see the id once createOnGlThread assigns it; it stays -1 until
     * then.
     */
    @Volatile
    var textureId: Int = -1
        private set

    private lateinit var quadVertices: FloatBuffer
    private lateinit var quadTexCoord: FloatBuffer
    /**
     * Holds the frame-mapped UVs that draw actually feeds to the shader; it starts as a copy of
     * quadTexCoord, so drawing works even before any geometry change is reported.
     */
    private lateinit var quadTexCoordTransformed: FloatBuffer
    private var program: Int = 0
    private var positionAttrib: Int = 0
    private var texCoordAttrib: Int = 0
    private var textureUniform: Int = 0

    /**
     * Four clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right) with z at 0, so the quad covers the whole viewport.
     */
    private val quadCoords = floatArrayOf(
        -1f, -1f, 0.0f,
        +1f, -1f, 0.0f,
        -1f, +1f, 0.0f,
        +1f, +1f, 0.0f,
    )

    fun createOnGlThread() {
        val tex = IntArray(1)
        GLES20.glGenTextures(1, tex, 0)
        textureId = tex[0]
        // The camera image is sampled as samplerExternalOES, so every parameter is set on the
        // external target; edges are clamped and filtering is linear.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR,
        )

        // 12 floats / 3 gives 4 vertices; each float takes 4 bytes, and the buffers are direct and
        // native-order so GL can read them.
        val verts = quadCoords.size / 3
        quadVertices = ByteBuffer.allocateDirect(quadCoords.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        quadVertices.put(quadCoords)
        quadVertices.position(0)

        // v runs opposite to y: vertex (-1,-1) gets (0,1) and vertex (-1,+1) gets (0,0).
        val texCoords = floatArrayOf(
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
        )
        quadTexCoord = ByteBuffer.allocateDirect(verts * 2 * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        quadTexCoord.put(texCoords)
        // Rewinds after put so transformDisplayUvCoords reads from the first coordinate.
        quadTexCoord.position(0)

        quadTexCoordTransformed = ByteBuffer.allocateDirect(verts * 2 * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        quadTexCoordTransformed.put(texCoords)
        quadTexCoordTransformed.position(0)

        val vs = """
            attribute vec4 a_Position;
            attribute vec2 a_TexCoord;
            varying vec2 v_TexCoord;
            void main() {
              gl_Position = a_Position;
              v_TexCoord = a_TexCoord;
            }
        """.trimIndent()

        val fs = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 v_TexCoord;
            uniform samplerExternalOES u_Texture;
            void main() {
              gl_FragColor = texture2D(u_Texture, v_TexCoord);
            }
        """.trimIndent()

        val vSh = loadShader(GLES20.GL_VERTEX_SHADER, vs)
        val fSh = loadShader(GLES20.GL_FRAGMENT_SHADER, fs)
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vSh)
        GLES20.glAttachShader(program, fSh)
        GLES20.glLinkProgram(program)
        positionAttrib = GLES20.glGetAttribLocation(program, "a_Position")
        texCoordAttrib = GLES20.glGetAttribLocation(program, "a_TexCoord")
        textureUniform = GLES20.glGetUniformLocation(program, "u_Texture")
    }

    fun draw(frame: Frame) {
        // Recomputed only when the frame reports a geometry change; otherwise the UVs from an
        // earlier call are still valid.
        if (frame.hasDisplayGeometryChanged()) {
            frame.transformDisplayUvCoords(quadTexCoord, quadTexCoordTransformed)
        }
        // With depth off, the background neither occludes nor is clipped by other drawing; the
        // last two lines restore the state for later passes.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(false)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUseProgram(program)
        GLES20.glUniform1i(textureUniform, 0)
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, quadVertices)
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, quadTexCoordTransformed)
        GLES20.glEnableVertexAttribArray(positionAttrib)
        GLES20.glEnableVertexAttribArray(texCoordAttrib)
        // Four strip vertices form two triangles that fill the screen.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionAttrib)
        GLES20.glDisableVertexAttribArray(texCoordAttrib)
        GLES20.glDepthMask(true)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    private fun loadShader(type: Int, code: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, code)
        GLES20.glCompileShader(shader)
        return shader
    }
}
