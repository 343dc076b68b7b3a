/*
 * Keeps the last texture, framebuffer, blend destination and vertex buffer handed to GLES20 in
 * static fields, and on each glDrawElements copies them into a Draw appended to draws. All of this
 * state is static and shared by every renderer and test in the process. reset clears only the
 * list, so tests call it right before the frame they inspect.
 */
package app.render;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Robolectric's GLES20 stand-in, also recording each draw call: the bound texture and
 * framebuffer, the blend function and a copy of the vertex data of its quads.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    public static class Draw {
        public int texture;
        public int framebuffer;
        public int blendDst;
        public int quads;
        public float[] vertices;
    }

    public static final List<Draw> draws = new ArrayList<>();
    private static int texture;
    private static int framebuffer;
    private static int blendDst;
    private static FloatBuffer vertexBuffer;

    public static void reset() {
        draws.clear();
    }

    @Implementation
    protected static void glBindTexture(int target, int name) {
        texture = name;
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int name) {
        framebuffer = name;
    }

    @Implementation
    protected static void glBlendFunc(int src, int dst) {
        blendDst = dst;
    }

    @Implementation
    protected static void glBlendFuncSeparate(int src, int dst, int srcAlpha, int dstAlpha) {
        // Only the colour destination is kept, as with glBlendFunc.
        blendDst = dst;
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer ptr) {
        // Only a FloatBuffer is accepted here; any other buffer type fails the cast.
        vertexBuffer = (FloatBuffer) ptr;
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
        Draw d = new Draw();
        d.texture = texture;
        d.framebuffer = framebuffer;
        d.blendDst = blendDst;
        // Six indices make a quad's two triangles, so the quad count is the index count divided by
        // six.
        d.quads = count / 6;
        d.vertices = new float[d.quads * 48];
        // A duplicate shares the floats but has its own position, so reading from 0 leaves the
        // renderer's buffer untouched.
        FloatBuffer b = vertexBuffer.duplicate();
        b.position(0);
        b.get(d.vertices);
        draws.add(d);
    }
}
