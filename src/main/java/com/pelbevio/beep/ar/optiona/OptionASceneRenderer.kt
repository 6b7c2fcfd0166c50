/*
 * Draws AR overlay primitives (pyramid pins, a start-to-end line, round course dots and flag
 * poles) with a single GLES 2.0 program that paints one flat colour per draw. createOnGlThread
 * must run on the GL thread before any draw, because it allocates every vertex buffer and
 * compiles, links and looks up the shader locations the draw methods rely on. Each public draw
 * method writes coordinates into its own preallocated direct buffer, rewinds it and hands it to
 * drawMesh. drawMesh builds projection × view × model, sets the uniforms and issues one
 * glDrawArrays call, so every draw shares the same program and cached locations.
 */
package com.pelbevio.beep.ar.optiona

import android.opengl.GLES20
import android.opengl.Matrix
import com.google.ar.core.Pose
import com.pelbevio.beep.sprint.FlagPoles
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Minimal GL primitives for AR overlays: marker pins, a line between A/B, round course dots and
 * flag poles. Flag pole geometry and colour come from [FlagPoles].
 */
class OptionASceneRenderer {

    /**
     * Filled once in createOnGlThread and never rewritten, unlike the line, dots, pole, flag and
     * halo buffers, which are overwritten on each draw.
     */
    private lateinit var pinBuffer: FloatBuffer
    private lateinit var lineBuffer: FloatBuffer
    private lateinit var dotsBuffer: FloatBuffer

    // Flag pole meshes, refilled on every draw.
    private lateinit var poleBuffer: FloatBuffer   // 2 verts
    private lateinit var flagBuffer: FloatBuffer   // 3 verts (one triangle)

    /**
     * Stays 0 until createOnGlThread links the program; the location fields below are only valid
     * after that call too.
     */
    private var program = 0
    private var positionAttrib = 0
    private var colorUniform = 0
    private var mvpUniform = 0
    /**
     * Set by drawMesh to 1 for GL_POINTS and 0 otherwise, so only point draws get clipped to
     * discs.
     */
    private var roundUniform = 0
    private var pointSizeUniform = 0

    fun createOnGlThread() {
        // Four-sided pyramid: one triangle per side, apex at the top.
        val r = 0.1f
        val h = 0.25f
        // 4 triangles × 3 vertices = 12 vertices (36 floats) in the anchor's local frame: a 0.2 ×
        // 0.2 base square on y = 0 with the apex 0.25 above its centre.
        val tris = floatArrayOf(
            -r, 0f, -r,  +r, 0f, -r,  0f, h, 0f,
            +r, 0f, -r,  +r, 0f, +r,  0f, h, 0f,
            +r, 0f, +r,  -r, 0f, +r,  0f, h, 0f,
            -r, 0f, +r,  -r, 0f, -r,  0f, h, 0f
        )
        // 36 floats × 4 bytes = 144 bytes. put advances the position, and the attribute pointer
        // reads from the current position, so it is rewound to 0.
        pinBuffer = ByteBuffer.allocateDirect(tris.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(tris)
            .also { it.position(0) }
        // Two vertices × three floats × four bytes; refilled by drawLineBetween on every call.
        lineBuffer = ByteBuffer.allocateDirect(2 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        // Room for up to 21 course dots.
        dotsBuffer = ByteBuffer.allocateDirect(OptionACourseTrail.MAX_DOTS * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

        // gl_PointSize takes effect only for GL_POINTS draws; lines and triangles ignore it.
        val vs = loadShader(
            GLES20.GL_VERTEX_SHADER,
            "uniform mat4 u_MVP;\n" +
                "uniform float u_PointSize;\n" +
                "attribute vec4 a_Position;\n" +
                "void main() {\n" +
                "  gl_Position = u_MVP * a_Position;\n" +
                "  gl_PointSize = u_PointSize;\n" +
                "}"
        )
        // When u_Round is on, fragments whose point coordinate lies more than 0.5 from the point's
        // centre are discarded, turning the square sprite into a disc.
        val fs = loadShader(
            GLES20.GL_FRAGMENT_SHADER,
            "precision mediump float;\n" +
                "uniform vec4 u_Color;\n" +
                "uniform float u_Round;\n" +
                "void main() {\n" +
                "  // Course dots are drawn as ROUND discs (not default square GL points).\n" +
                "  if (u_Round > 0.5 && length(gl_PointCoord - vec2(0.5)) > 0.5) discard;\n" +
                "  gl_FragColor = u_Color;\n" +
                "}"
        )
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vs)
        GLES20.glAttachShader(program, fs)
        GLES20.glLinkProgram(program)
        // Cached once so drawMesh does not query them per frame.
        positionAttrib = GLES20.glGetAttribLocation(program, "a_Position")
        colorUniform = GLES20.glGetUniformLocation(program, "u_Color")
        mvpUniform = GLES20.glGetUniformLocation(program, "u_MVP")
        roundUniform = GLES20.glGetUniformLocation(program, "u_Round")
        pointSizeUniform = GLES20.glGetUniformLocation(program, "u_PointSize")

        poleBuffer = ByteBuffer.allocateDirect(2 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        flagBuffer = ByteBuffer.allocateDirect(3 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        // Holds the single halo vertex used by drawFlagPole when lit is true.
        haloBuffer = ByteBuffer.allocateDirect(3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    }

    fun drawPin(anchorPose: Pose, viewMatrix: FloatArray, projectionMatrix: FloatArray, colorRgba: FloatArray) {
        val modelMatrix = FloatArray(16)
        // The pose matrix serves as the model matrix, so the pyramid sits at the anchor, oriented
        // with it.
        anchorPose.toMatrix(modelMatrix, 0)
        drawMesh(pinBuffer, 12, GLES20.GL_TRIANGLES, modelMatrix, viewMatrix, projectionMatrix, colorRgba)
    }

    fun drawLineBetween(
        poseA: Pose,
        poseB: Pose,
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray,
        colorRgba: FloatArray,
    ) {
        // Rewound before writing the six floats and again afterwards so drawMesh reads from the
        // first vertex.
        lineBuffer.position(0)
        lineBuffer.put(poseA.tx()); lineBuffer.put(poseA.ty()); lineBuffer.put(poseA.tz())
        lineBuffer.put(poseB.tx()); lineBuffer.put(poseB.ty()); lineBuffer.put(poseB.tz())
        lineBuffer.position(0)

        // Identity model matrix, because the endpoints are already world coordinates.
        val identity = FloatArray(16)
        Matrix.setIdentityM(identity, 0)
        // Line width is global GL state that persists after this call; drawFlagPole sets its own
        // width before drawing.
        GLES20.glLineWidth(6f)
        drawMesh(lineBuffer, 2, GLES20.GL_LINES, identity, viewMatrix, projectionMatrix, colorRgba)
    }

    /**
     * Draws the race-course dots as ROUND 3D points at world coordinates. [packedXyz] is
     * length-3N `[x,y,z]`; [pointCount] = N (at most 21 are drawn).
     */
    fun drawCourseDots(
        packedXyz: FloatArray,
        pointCount: Int,
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray,
        colorRgba: FloatArray = COLOR_DOT,
    ) {
        // Clamped to the buffer capacity: pointCount 30 gives n = 21 and 63 floats copied. If the
        // array is too short for n points (pointCount 5 but only 12 floats), nothing is drawn at
        // all.
        val n = pointCount.coerceAtMost(OptionACourseTrail.MAX_DOTS)
        if (n <= 0 || packedXyz.size < n * 3) return
        dotsBuffer.position(0)
        dotsBuffer.put(packedXyz, 0, n * 3)
        dotsBuffer.position(0)
        val identity = FloatArray(16)
        Matrix.setIdentityM(identity, 0)
        drawMesh(dotsBuffer, n, GLES20.GL_POINTS, identity, viewMatrix, projectionMatrix, colorRgba)
    }

    /**
     * Draws one flag pole at [base] (world coordinates) with its flag pointing along
     * ([dirX],[dirZ]). [glow] brightens the colour; [lit] thickens the pole and adds a halo.
     */
    fun drawFlagPole(
        base: FloatArray,
        dirX: Double,
        dirZ: Double,
        glow: Float,
        lit: Boolean,
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray,
    ) {
        val identity = FloatArray(16)
        Matrix.setIdentityM(identity, 0)
        // One colour serves both the pole and the flag triangle.
        val colour = FlagPoles.colour(glow)

        // Pole (line mesh).
        poleBuffer.position(0); poleBuffer.put(FlagPoles.poleVertices(base)); poleBuffer.position(0)
        GLES20.glLineWidth(if (lit) 8f else 5f)
        drawMesh(poleBuffer, 2, GLES20.GL_LINES, identity, viewMatrix, projectionMatrix, colour)

        // Flag triangle pointing along the direction.
        flagBuffer.position(0); flagBuffer.put(FlagPoles.flagVertices(base, dirX, dirZ)); flagBuffer.position(0)
        drawMesh(flagBuffer, 3, GLES20.GL_TRIANGLES, identity, viewMatrix, projectionMatrix, colour)

        // Warm halo near the top of the lit pole, drawn as one round point.
        if (lit) {
            haloBuffer.position(0)
            // Halo sits at the pole base's x and z, 1.15 above its y.
            haloBuffer.put(base[0]); haloBuffer.put(base[1] + 1.3f - 0.15f); haloBuffer.put(base[2])
            haloBuffer.position(0)
            // Alpha and size grow with glow: glow 0.5 gives alpha 0.175 and a 46-pixel disc; other
            // point draws use the default size of 14.
            drawMesh(haloBuffer, 1, GLES20.GL_POINTS, identity, viewMatrix, projectionMatrix,
                    floatArrayOf(1f, 0.9f, 0.3f, 0.35f * glow), 28f + 36f * glow)
        }
    }
    private lateinit var haloBuffer: FloatBuffer // 1 vert, allocated in createOnGlThread

    private fun drawMesh(
        buffer: FloatBuffer,
        vertexCount: Int,
        mode: Int,
        model: FloatArray,
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray,
        colorRgba: FloatArray,
        pointSize: Float = 14f,
    ) {
        val mv = FloatArray(16)
        val mvp = FloatArray(16)
        // multiplyMM computes lhs × rhs in column-major order, giving mvp = projection × view ×
        // model.
        Matrix.multiplyMM(mv, 0, viewMatrix, 0, model, 0)
        Matrix.multiplyMM(mvp, 0, projectionMatrix, 0, mv, 0)

        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvp, 0)
        GLES20.glUniform4fv(colorUniform, 1, colorRgba, 0)
        // Points are drawn as round discs; lines/triangles are unaffected by u_Round.
        GLES20.glUniform1f(roundUniform, if (mode == GLES20.GL_POINTS) 1f else 0f)
        GLES20.glUniform1f(pointSizeUniform, pointSize)
        GLES20.glEnableVertexAttribArray(positionAttrib)
        // Stride 0 means tightly packed xyz floats; reading starts at the buffer's current
        // position, which is why callers rewind first.
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, buffer)
        GLES20.glDrawArrays(mode, 0, vertexCount)
        // Disabled after each draw, so every call re-enables and re-points the attribute.
        GLES20.glDisableVertexAttribArray(positionAttrib)
    }

    /**
     * Returns the shader handle so createOnGlThread can attach it to the program.
     */
    private fun loadShader(type: Int, code: String): Int =
        GLES20.glCreateShader(type).also { shader ->
            GLES20.glShaderSource(shader, code)
            GLES20.glCompileShader(shader)
        }

    companion object {
        /**
         * RGBA components in the 0–1 range, passed straight to u_Color.
         */
        val COLOR_A = floatArrayOf(0.05f, 0.8f, 0.7f, 1f)
        val COLOR_B = floatArrayOf(0.96f, 0.62f, 0.04f, 1f)
        val COLOR_LINE = floatArrayOf(1f, 0.84f, 0f, 1f)
        val COLOR_DOT = floatArrayOf(1f, 0.92f, 0.4f, 0.95f)  // course dots
    }
}
