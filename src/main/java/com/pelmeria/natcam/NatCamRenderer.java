/*
 * Draws the camera texture into a framebuffer as a full-viewport quad. setSize stores the size and
 * lets the subclass build its target in updateSize, which hands back a framebuffer through
 * setRenderTexture. setCameraTexture gives the source and setOrientation rebuilds the texture
 * coordinates. draw compiles the program on first use and renders one frame, so both textures must
 * be set before it runs.
 */
package com.pelmeria.natcam;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's OES texture with GLES20 into a framebuffer, as a full-size quad turned by the
 * orientation. Must be used on a thread with a current GL context.
 */
public abstract class NatCamRenderer {

    /*
    Interface
     */

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Called after both fields are set, so the subclass sees the new size through getWidth and
        // getHeight.
        updateSize();
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /**
     * The framebuffer that draw() renders into.
     */
    public void setRenderTexture(int framebuffer) { this.framebuffer = framebuffer; }

    public void setCameraTexture(int texture) { this.cameraTexture = texture; }

    /**
     * Rotation is in quarter turns (0 to 3). A canted orientation turns the other way, as in the
     * metadata orientation.
     */
    public void setOrientation(int rotation, int canted) {
        // Rotation 1 gives 3 quarter turns when not canted, (4 - 1) & 3, and 1 when canted;
        // rotation 0 gives none either way.
        final int turns = canted == 1 ? rotation & 3 : (4 - (rotation & 3)) & 3;
        final float[] coords = new float[QUAD.length];
        for (int i = 0; i < QUAD.length; i += 2) {
            // Maps the quad's corner from clip space, -1 to 1, into texture space, 0 to 1; with no
            // turns this gives the default coordinates below.
            float s = (QUAD[i] + 1f) / 2f, t = (QUAD[i + 1] + 1f) / 2f;
            for (int turn = 0; turn < turns; turn++) {
                final float previous = s;
                // Each pass maps (s, t) to (1 - t, s), a quarter turn about the centre: (0, 0)
                // becomes (1, 0), then (1, 1), then (0, 1).
                s = 1f - t;
                t = previous;
            }
            coords[i] = s;
            coords[i + 1] = t;
        }
        // A new buffer replaces the old one, and the next draw uses it.
        texCoords = buffer(coords);
    }

    public void draw() {
        // Built on first draw, so the drawing thread needs a current context; after release it is
        // built again on the next draw.
        if (program == 0) program = createProgram();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        // Matches the viewport to the target's size as set through setSize.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "texture"), 0);
        final int position = GLES20.glGetAttribLocation(program, "position");
        final int texCoord = GLES20.glGetAttribLocation(program, "texCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        // Unbinds the texture and restores the default framebuffer so GL work after this frame
        // does not draw into the preview target.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void release() {
        if (program != 0) GLES20.glDeleteProgram(program);
        // Zeroed so a later draw creates a fresh program.
        program = 0;
    }

    public abstract void update();

    protected abstract void updateSize();

    /*
    Implementation
     */

    /**
     * A triangle strip over the whole viewport.
     */
    private static final float[] QUAD = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
    /**
     * position is a vec4 fed two floats per vertex, so GL supplies z = 0 and w = 1.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec2 texCoord;\n" +
            "varying vec2 uv;\n" +
            "void main() { gl_Position = position; uv = texCoord; }\n";
    /**
     * The extension line is needed for samplerExternalOES, the only sampler type that can read the
     * camera's OES texture.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES texture;\n" +
            "varying vec2 uv;\n" +
            "void main() { gl_FragColor = texture2D(texture, uv); }\n";

    private int width, height, framebuffer, cameraTexture, program;
    private final FloatBuffer vertices = buffer(QUAD);
    /**
     * Matches QUAD's corner order with no rotation.
     */
    private FloatBuffer texCoords = buffer(new float[] { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f });

    private static FloatBuffer buffer(float[] values) {
        // Direct and in native byte order, as glVertexAttribPointer reads client-side arrays
        // straight from memory.
        final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put advances the position, and GL reads from the current position, so it is reset to the
        // start.
        buffer.put(values).position(0);
        return buffer;
    }

    private static int createProgram() {
        final int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        final int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged; the program name is still returned and kept.
        if (status[0] != GLES20.GL_TRUE) NatCamUtilities.LogError("Failed to link renderer program: " + GLES20.glGetProgramInfoLog(program));
        return program;
    }

    private static int compileShader(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile is only logged; the shader is attached anyway.
        if (status[0] != GLES20.GL_TRUE) NatCamUtilities.LogError("Failed to compile renderer shader: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }
}
