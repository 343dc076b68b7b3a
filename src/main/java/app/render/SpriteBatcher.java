/*
 * Draws a stage's display tree with OpenGL ES 2.0 by collecting textured and flat quads in one
 * vertex array and drawing them with few glDrawElements calls. drawFrame stores the projection,
 * clears the screen and walks visible children through drawNode, which recurses into containers.
 * batchSprite and batchShape append quads, and flush draws the pending batch when the next quad's
 * blend mode, filtering, clip or (for sprites) texture differs, when 2048 quads are queued, or
 * before anything drawn outside the batch. Masked nodes go through the stencil buffer; useProgram
 * sets the program and locations that flush uses.
 */
package app.render;

import android.opengl.GLES20;
import android.opengl.GLU;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.List;

import app.core.Log;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.Stage;

/**
 * Implementation of gl renderer supporting batches of sprites: images having
 * the same texture but variable tranform, alpha and color tint.
 */
class SpriteBatcher {
    /**
     * Renderer that supplies textures, clip and transform overrides and render state; release sets
     * it to null, after which nothing may be drawn.
     */
    private GlRenderer context;
    /**
     * Counts draw submissions in the current frame: flushes that actually drew, renderable nodes
     * and rendered textures.
     */
    private int flushCount;
    /**
     * flushCount of the previous frame, copied at the start of drawFrame.
     */
    private int lastFlushCount;

    /**
     * Vertex data: 12 floats per vertex, 4 vertices per quad, up to 2048 quads.
     */
    private final float[] vertexData = new float[12 * 8 * 1024];

    /** 6 indexes per quad, up to 2048 quads. */
    private final short[] indexData = new short[6 * 2 * 1024];
    /**
     * Direct native-order copy of vertexData that GL reads; flush refills it from position 0 each
     * time.
     */
    private final FloatBuffer vertexBuffer;
    /**
     * Fixed index pattern built once in the constructor and shared by every flush, since every
     * quad uses the same four-vertex layout.
     */
    private final ShortBuffer indexBuffer;
    /**
     * Attribute and uniform locations of currentProgram, looked up by useProgram and read by
     * flush.
     */
    private int vertexPositionLocation;
    private int textureCoordLocation;
    private int lightLocation;
    private int coverLocation;
    private int mvMatrixLocation;
    /**
     * Quads queued in vertexData since the last flush; the batch methods flush before writing once
     * it reaches 2048, so it stays within the arrays.
     */
    private int quadCount = 0;
    /**
     * Quads queued during the current drawFrame across all flushes; it becomes lastDrawCount at
     * the end of the frame.
     */
    private int batchCount = 0;
    private int lastDrawCount = 0;
    /**
     * Base texture of the pending sprite batch, null when the batch is empty or holds only shapes;
     * flush uploads it before drawing.
     */
    private BaseTexture batchTexture = null;
    private Rectangle batchClipRect = null;
    /**
     * -1 matches any blend mode; flush never resets it, so after the first quad it holds the last
     * mode used.
     */
    private int batchBlendMode = -1;
    /**
     * Starts at -1, so the first quad fails the equality check unless its filtering is also -1,
     * which only calls flush on an empty batch.
     */
    private int batchFiltering = -1;
    /**
     * Projection from the current drawFrame; flush uploads it and the scissor code derives the
     * viewport height from element 5.
     */
    private float[] projectionMatrix;
    /**
     * Programs are created lazily: -1 means not yet built, 0 means linking failed, which is kept
     * and not retried.
     */
    private int defaultProgram = -1;
    private int maskProgram = -1;
    /**
     * Program last selected by useProgram; flush draws the pending batch with it, which is why
     * drawNode flushes before every program switch.
     */
    private int currentProgram = -1;

    /**
     * Allocates the vertex buffer at 4 bytes per float and builds the index buffer; no GL call
     * happens here, the programs are built on first use.
     */
    public SpriteBatcher(GlRenderer context) {
        this.context = context;
        ByteOrder nativeOrder = ByteOrder.nativeOrder();
        // direct buffer that receives the vertex data on each flush
        this.vertexBuffer = ByteBuffer.allocateDirect(this.vertexData.length * 4).order(nativeOrder).asFloatBuffer();
        this.indexBuffer = createIndexBuffer();
    }

    /**
     * Compiles the shared vertex shader, which multiplies the position by uMVMatrix and forwards
     * texture coordinate, light and cover, together with the given fragment shader, then links
     * them.
     */
    private int createProgram(String fragmentCode) {
        int vertexShader = ShaderCompiler.compileShader(
                "attribute vec2 aVertexPosition;" +
                        "attribute vec2 aTextureCoord;" +
                        "attribute vec4 aLight;" +
                        "attribute vec4 aCover;" +
                        "attribute float aAlpha;" +
                        "uniform mat4 uMVMatrix;" +
                        "varying vec2 vTextureCoord;" +
                        "varying vec4 vLight;" +
                        "varying vec4 vCover;" +
                        "void main(void) {" +
                        "    gl_Position = uMVMatrix * vec4(aVertexPosition, 1.0, 1.0);" +
                        "    vTextureCoord = aTextureCoord;" +
                        "    vLight = aLight;" +
                        "    vCover = aCover;" +
                        "}", GLES20.GL_VERTEX_SHADER);
        int fragmentShader = ShaderCompiler.compileShader(fragmentCode, GLES20.GL_FRAGMENT_SHADER);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // A failed link deletes the program and returns 0.
        if (linkStatus[0] == 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        return program;
    }

    /**
     * Builds two triangles per quad from its four vertices, (0,1,2) and (0,2,3); quad 3 gets
     * indices 12,13,14,12,14,15. 2048 quads need vertex indices up to 8191, which fits in a short.
     */
    private ShortBuffer createIndexBuffer() {
        ByteOrder nativeOrder = ByteOrder.nativeOrder();
        for (int i = 0; i < 1024 * 2; i++) {
            short base = (short) (i * 6);
            short firstVertex = (short) (i * 4);
            this.indexData[base + 0] = (short) (firstVertex + 0);
            this.indexData[base + 1] = (short) (firstVertex + 1);
            this.indexData[base + 2] = (short) (firstVertex + 2);
            this.indexData[base + 3] = (short) (firstVertex + 0);
            this.indexData[base + 4] = (short) (firstVertex + 2);
            this.indexData[base + 5] = (short) (firstVertex + 3);
        }
        ShortBuffer indexBuffer = ByteBuffer.allocateDirect(this.indexData.length * 2).order(nativeOrder).asShortBuffer();
        indexBuffer.put(this.indexData);
        ((Buffer) indexBuffer).position(0);
        return indexBuffer;
    }

    /**
     * Flushes first so earlier quads stay underneath, registers the node for initialization if
     * needed, then lets it draw itself with the projection matrix inside an optional scissor.
     */
    private void drawRenderable(RenderableNode node) {
        flush();
        if (!this.context.isInitialized(node)) {
            this.context.addInitializable(node);
        }
        // A clip in outerClipRect overrides the node's own clip rectangle.
        Rectangle clip = this.context.outerClipRect;
        if (clip == null) {
            clip = node.getWorldClipRect();
        }
        // clip must be non-null here; a zero-area clip turns scissoring off for this node.
        boolean scissor = clip.getArea() > 0.0f;
        if (scissor) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            // Same viewport height and bottom-up scissor conversion as in flush.
            int viewportHeight = (int) Math.round(((double) -2) / ((double) this.projectionMatrix[5]));
            int x = (int) clip.getX();
            int y = (int) clip.getY();
            int width = (int) clip.getWidth();
            int height = (int) clip.getHeight();
            GLES20.glScissor(x, (viewportHeight - y) - height, width, height);
        }
        node.render(this.context, this.projectionMatrix);
        if (scissor) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
        this.flushCount++;
    }

    /**
     * Draws visible children in list order, so later children end up on top; an invisible child's
     * whole subtree is skipped.
     */
    private void drawChildren(Container sprite) {
        List<DisplayObject> children = sprite.getChildren();
        int n = children.size();
        for (int i = 0; i < n; i++) {
            DisplayObject child = children.get(i);
            if (child.isWorldVisible()) {
                drawNode(child);
            }
        }
    }

    /**
     * Queues a flat quad: light is zero, so the shader output is just the per-vertex cover colour,
     * whose alpha is scaled by world alpha. Texture is not compared, so shapes can join a pending
     * sprite batch.
     */
    private void batchShape(UnitQuad shape) {
        Rectangle clip = this.context.outerClipRect;
        if (clip == null) {
            clip = shape.getWorldClipRect();
        }
        int blendMode = shape.getBlendMode();
        int filtering = shape.getFiltering();
        // Any differing state or a full batch flushes before this quad is written; the quad then
        // starts the next batch.
        if (this.quadCount >= 2048) {
            flush();
        } else if (!(this.batchBlendMode == -1 || this.batchBlendMode == blendMode)) {
            flush();
        } else if (this.batchFiltering != filtering) {
            flush();
        } else if (this.batchClipRect != null && !this.batchClipRect.isEqual(clip)) {
            flush();
        }
        float[] vertices = shape.getMyVertices();
        float[] covers = shape.getMyCovers();
        float x0 = vertices[0];
        float y0 = vertices[1];
        float x1 = vertices[2];
        float y1 = vertices[3];
        float x2 = vertices[4];
        float y2 = vertices[5];
        float x3 = vertices[6];
        float y3 = vertices[7];
        // The world transform is read as [a, b, tx, c, d, ty]: x' = a*x + b*y + tx and y' = c*x +
        // d*y + ty.
        float[] m = shape.getWorldTransform();
        float sa;
        float sb;
        float sc;
        float sd;
        float stx;
        float sty;
        // outerTransform is used as a 2x3 affine matrix [a, b, tx, c, d, ty] and is applied after
        // the world transform (bm * m).
        if (this.context.outerTransform != null) {
            float[] bm = this.context.outerTransform;
            // With outer [2,0,0,0,2,0] and world [1,0,10,0,1,5] this gives sa=2, sd=2, stx=20,
            // sty=10, so point (3,4) maps to (26,18).
            sa = (bm[0] * m[0]) + (bm[1] * m[3]);
            sb = (bm[0] * m[1]) + (bm[1] * m[4]);
            stx = (bm[0] * m[2]) + (bm[1] * m[5]) + bm[2];
            sc = (bm[3] * m[0]) + (bm[4] * m[3]);
            sd = (bm[3] * m[1]) + (bm[4] * m[4]);
            sty = (bm[3] * m[2]) + (bm[4] * m[5]) + bm[5];
        } else {
            sa = m[0];
            sc = m[3];
            sb = m[1];
            sd = m[4];
            stx = m[2];
            sty = m[5];
        }
        float alpha = shape.getWorldAlpha();
        // Each quad uses 48 floats; per vertex, position sits at 0-1, texture coordinate at 2-3,
        // light at 4-7 and cover at 8-11, so quad 2 starts at float 96.
        int i = this.quadCount * 12 * 4;
        this.vertexData[i + 0] = (sa * x0) + (sb * y0) + stx;
        this.vertexData[i + 1] = (sc * x0) + (sd * y0) + sty;
        this.vertexData[i + 4] = 0.0f;
        this.vertexData[i + 5] = 0.0f;
        this.vertexData[i + 6] = 0.0f;
        this.vertexData[i + 7] = 0.0f;
        this.vertexData[i + 8] = covers[0];
        this.vertexData[i + 9] = covers[1];
        this.vertexData[i + 10] = covers[2];
        this.vertexData[i + 11] = covers[3] * alpha;
        int vertex1 = i + 12;
        this.vertexData[vertex1 + 0] = (sa * x1) + (sb * y1) + stx;
        this.vertexData[vertex1 + 1] = (sc * x1) + (sd * y1) + sty;
        this.vertexData[vertex1 + 4] = 0.0f;
        this.vertexData[vertex1 + 5] = 0.0f;
        this.vertexData[vertex1 + 6] = 0.0f;
        this.vertexData[vertex1 + 7] = 0.0f;
        this.vertexData[vertex1 + 8] = covers[4];
        this.vertexData[vertex1 + 9] = covers[5];
        this.vertexData[vertex1 + 10] = covers[6];
        this.vertexData[vertex1 + 11] = covers[7] * alpha;
        int vertex2 = vertex1 + 12;
        this.vertexData[vertex2 + 0] = (sa * x2) + (sb * y2) + stx;
        this.vertexData[vertex2 + 1] = (sc * x2) + (sd * y2) + sty;
        this.vertexData[vertex2 + 4] = 0.0f;
        this.vertexData[vertex2 + 5] = 0.0f;
        this.vertexData[vertex2 + 6] = 0.0f;
        this.vertexData[vertex2 + 7] = 0.0f;
        this.vertexData[vertex2 + 8] = covers[8];
        this.vertexData[vertex2 + 9] = covers[9];
        this.vertexData[vertex2 + 10] = covers[10];
        this.vertexData[vertex2 + 11] = covers[11] * alpha;
        int vertex3 = vertex2 + 12;
        this.vertexData[vertex3 + 0] = (sa * x3) + (sb * y3) + stx;
        this.vertexData[vertex3 + 1] = (sc * x3) + (sd * y3) + sty;
        this.vertexData[vertex3 + 4] = 0.0f;
        this.vertexData[vertex3 + 5] = 0.0f;
        this.vertexData[vertex3 + 6] = 0.0f;
        this.vertexData[vertex3 + 7] = 0.0f;
        this.vertexData[vertex3 + 8] = covers[12];
        this.vertexData[vertex3 + 9] = covers[13];
        this.vertexData[vertex3 + 10] = covers[14];
        this.vertexData[vertex3 + 11] = covers[15] * alpha;
        // Records the state that the next quad is compared with.
        this.batchBlendMode = blendMode;
        this.batchClipRect = clip;
        this.batchFiltering = filtering;
        this.quadCount++;
        this.batchCount++;
    }

    /**
     * Flushes so earlier quads are drawn first, uploads the render texture with filtering 0, and
     * only then lets the display bind that texture to its framebuffer and draw its inner
     * container.
     */
    private void drawRenderedTexture(RenderedTextureDisplay textureSprite) {
        flush();
        this.context.uploadTexture(textureSprite.getRenderTexture(), 0);
        textureSprite.drawContentToTexture(this.context);
        this.flushCount++;
    }

    /**
     * Queues one textured quad; a texture without a frame is skipped. Texture coordinates are the
     * frame divided by the base texture size: frame (64,0,32,32) in a 256x256 texture gives u from
     * 0.25 to 0.375 and v from 0 to 0.125.
     */
    private void batchSprite(TextureSprite sprite) {
        Rectangle textureRegion = sprite.getTexture().getFrame();
        if (textureRegion != null) {
            int filtering = sprite.getFiltering();
            Rectangle clip = this.context.outerClipRect;
            if (clip == null) {
                clip = sprite.getWorldClipRect();
            }
            BaseTexture texture = sprite.getTexture().getBaseTexture();
            int blendMode = sprite.getBlendMode();
            if (this.quadCount >= 2048) {
                flush();
            } else if (this.batchTexture != null && this.batchTexture != texture) {
                flush();
            } else if (!(this.batchBlendMode == -1 || this.batchBlendMode == blendMode)) {
                flush();
            } else if (this.batchFiltering != filtering) {
                flush();
            } else if (this.batchClipRect != null && !this.batchClipRect.isEqual(clip)) {
                flush();
            }
            float[] vertices = sprite.getMyVertices();
            float x0 = 0.0f;
            float y0 = 0.0f;
            float x1 = 0.0f;
            float y1 = 0.0f;
            float x2 = 0.0f;
            float y2 = 0.0f;
            float x3 = 0.0f;
            float y3 = 0.0f;
            // Without own vertices the quad spans the frame size from the origin, (0,0), (w,0),
            // (w,h), (0,h), the same corner order as the texture coordinates below.
            if (vertices != null) {
                x0 = vertices[0];
                y0 = vertices[1];
                x1 = vertices[2];
                y1 = vertices[3];
                x2 = vertices[4];
                y2 = vertices[5];
                x3 = vertices[6];
                y3 = vertices[7];
            } else {
                x1 = textureRegion.getWidth();
                y2 = textureRegion.getHeight();
                x2 = x1;
                y3 = y2;
            }
            float[] m = sprite.getWorldTransform();
            float sa;
            float sb;
            float sc;
            float sd;
            float stx;
            float sty;
            // Same composition with outerTransform as in batchShape.
            if (this.context.outerTransform != null) {
                float[] bm = this.context.outerTransform;
                sa = (bm[0] * m[0]) + (bm[1] * m[3]);
                sb = (bm[0] * m[1]) + (bm[1] * m[4]);
                stx = (bm[0] * m[2]) + (bm[1] * m[5]) + bm[2];
                sc = (bm[3] * m[0]) + (bm[4] * m[3]);
                sd = (bm[3] * m[1]) + (bm[4] * m[4]);
                sty = (bm[3] * m[2]) + (bm[4] * m[5]) + bm[5];
            } else {
                sa = m[0];
                sc = m[3];
                sb = m[1];
                sd = m[4];
                stx = m[2];
                sty = m[5];
            }
            float textureWidth = (float) texture.getWidth();
            float textureHeight = (float) texture.getHeight();
            float[] colorTransform = sprite.getMyLights();
            float[] colorBases = sprite.getMyCovers();
            // Here world alpha scales only the light alpha; cover colours are copied unscaled,
            // unlike in batchShape.
            float alpha = sprite.getWorldAlpha();
            int i = this.quadCount * 12 * 4;
            // Out-of-range counts record the index and the sprite and parent names with
            // ErrorReporter and throw IllegalStateException before anything is written.
            if (this.quadCount > 50000) {
                ErrorReporter.setInt("vIndex", i);
                ErrorReporter.setString("sprite.name", sprite.name);
                ErrorReporter.setString("sprite", sprite.toString());
                ErrorReporter.setString("parent.name", sprite.parent.name);
                ErrorReporter.setString("parent", sprite.parent.toString());
                throw new IllegalStateException("too many myQuadCounts=" + this.quadCount);
            } else if (i > 100000) {
                ErrorReporter.setInt("vIndex", i);
                ErrorReporter.setString("sprite.name", sprite.name);
                ErrorReporter.setString("sprite", sprite.toString());
                ErrorReporter.setString("parent.name", sprite.parent.name);
                ErrorReporter.setString("parent", sprite.parent.toString());
                throw new IllegalStateException("The index is too big");
            } else {
                this.vertexData[i + 0] = (sa * x0) + (sb * y0) + stx;
                this.vertexData[i + 1] = (sc * x0) + (sd * y0) + sty;
                this.vertexData[i + 2] = textureRegion.getX() / textureWidth;
                this.vertexData[i + 3] = textureRegion.getY() / textureHeight;
                this.vertexData[i + 4] = colorTransform[0];
                this.vertexData[i + 5] = colorTransform[1];
                this.vertexData[i + 6] = colorTransform[2];
                this.vertexData[i + 7] = colorTransform[3] * alpha;
                this.vertexData[i + 8] = colorBases[0];
                this.vertexData[i + 9] = colorBases[1];
                this.vertexData[i + 10] = colorBases[2];
                this.vertexData[i + 11] = colorBases[3];
                int vertex1 = i + 12;
                this.vertexData[vertex1 + 0] = (sa * x1) + (sb * y1) + stx;
                this.vertexData[vertex1 + 1] = (sc * x1) + (sd * y1) + sty;
                this.vertexData[vertex1 + 2] = (textureRegion.getX() + textureRegion.getWidth()) / textureWidth;
                this.vertexData[vertex1 + 3] = textureRegion.getY() / textureHeight;
                this.vertexData[vertex1 + 4] = colorTransform[4];
                this.vertexData[vertex1 + 5] = colorTransform[5];
                this.vertexData[vertex1 + 6] = colorTransform[6];
                this.vertexData[vertex1 + 7] = colorTransform[7] * alpha;
                this.vertexData[vertex1 + 8] = colorBases[4];
                this.vertexData[vertex1 + 9] = colorBases[5];
                this.vertexData[vertex1 + 10] = colorBases[6];
                this.vertexData[vertex1 + 11] = colorBases[7];
                int vertex2 = vertex1 + 12;
                this.vertexData[vertex2 + 0] = (sa * x2) + (sb * y2) + stx;
                this.vertexData[vertex2 + 1] = (sc * x2) + (sd * y2) + sty;
                this.vertexData[vertex2 + 2] = (textureRegion.getX() + textureRegion.getWidth()) / textureWidth;
                this.vertexData[vertex2 + 3] = (textureRegion.getY() + textureRegion.getHeight()) / textureHeight;
                this.vertexData[vertex2 + 4] = colorTransform[8];
                this.vertexData[vertex2 + 5] = colorTransform[9];
                this.vertexData[vertex2 + 6] = colorTransform[10];
                this.vertexData[vertex2 + 7] = colorTransform[11] * alpha;
                this.vertexData[vertex2 + 8] = colorBases[8];
                this.vertexData[vertex2 + 9] = colorBases[9];
                this.vertexData[vertex2 + 10] = colorBases[10];
                this.vertexData[vertex2 + 11] = colorBases[11];
                int vertex3 = vertex2 + 12;
                this.vertexData[vertex3 + 0] = (sa * x3) + (sb * y3) + stx;
                this.vertexData[vertex3 + 1] = (sc * x3) + (sd * y3) + sty;
                this.vertexData[vertex3 + 2] = textureRegion.getX() / textureWidth;
                this.vertexData[vertex3 + 3] = (textureRegion.getY() + textureRegion.getHeight()) / textureHeight;
                this.vertexData[vertex3 + 4] = colorTransform[12];
                this.vertexData[vertex3 + 5] = colorTransform[13];
                this.vertexData[vertex3 + 6] = colorTransform[14];
                this.vertexData[vertex3 + 7] = colorTransform[15] * alpha;
                this.vertexData[vertex3 + 8] = colorBases[12];
                this.vertexData[vertex3 + 9] = colorBases[13];
                this.vertexData[vertex3 + 10] = colorBases[14];
                this.vertexData[vertex3 + 11] = colorBases[15];
                this.batchTexture = texture;
                this.batchBlendMode = blendMode;
                this.batchFiltering = filtering;
                this.batchClipRect = clip;
                this.quadCount++;
                this.batchCount++;
            }
        }
    }

    /**
     * Builds on first use the program whose colour is texture * light + cover, so light tints and
     * fades the texture and cover adds a colour on top.
     */
    private int getDefaultProgram() {
        if (this.defaultProgram == -1) {
            this.defaultProgram = createProgram(
                    "precision mediump float;" +
                            "uniform sampler2D uSampler;" +
                            "varying vec2 vTextureCoord;" +
                            "varying vec4 vLight;" +
                            "varying vec4 vCover;" +
                            "void main(void) {" +
                            "   gl_FragColor = texture2D(uSampler, vTextureCoord) * vLight + vCover;" +
                            "}");
        }
        return this.defaultProgram;
    }

    /**
     * Same colour as the default program, but discards fragments whose texture alpha is below
     * 0.01, so transparent mask pixels leave the stencil untouched.
     */
    private int getMaskProgram() {
        if (this.maskProgram == -1) {
            this.maskProgram = createProgram(
                    "precision mediump float;" +
                            "uniform sampler2D uSampler;" +
                            "varying vec2 vTextureCoord;" +
                            "varying vec4 vLight;" +
                            "varying vec4 vCover;" +
                            "void main(void) {" +
                            "   vec4 c = texture2D(uSampler, vTextureCoord);" +
                            "   gl_FragColor = c * vLight + vCover;" +
                            "   if ( c.a < 0.01 ) {" +
                            "     discard;" +
                            "   }" +
                            "}");
        }
        return this.maskProgram;
    }

    /**
     * Queries locations only when the program changes, since flush relies on the cached ones;
     * glUseProgram is issued on every call.
     */
    private void useProgram(int program) {
        if (this.currentProgram != program) {
            this.vertexPositionLocation = GLES20.glGetAttribLocation(program, "aVertexPosition");
            this.textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
            this.lightLocation = GLES20.glGetAttribLocation(program, "aLight");
            this.coverLocation = GLES20.glGetAttribLocation(program, "aCover");
            this.mvMatrixLocation = GLES20.glGetUniformLocation(program, "uMVMatrix");
            this.currentProgram = program;
        }
        GLES20.glUseProgram(program);
    }

    /**
     * Resets buffer positions and limits and drops the renderer; the batcher cannot draw
     * afterwards.
     */
    public void release() {
        ((Buffer) this.vertexBuffer).clear();
        ((Buffer) this.indexBuffer).clear();
        this.context = null;
    }

    /**
     * Draws the pending quads in one glDrawElements call and resets the batch; with nothing queued
     * it does nothing. If the batch has a texture and uploadTexture returns false, the quads are
     * dropped undrawn.
     */
    public void flush() {
        if (this.quadCount != 0) {
            if (this.batchTexture == null || this.context.uploadTexture(this.batchTexture, this.batchFiltering)) {
                this.flushCount++;
                GLES20.glEnable(GLES20.GL_BLEND);
                // Blend mode 0 is normal alpha blending; any other value blends additively with
                // (SRC_ALPHA, ONE).
                if (this.batchBlendMode == 0) {
                    if (this.context.isRenderRequested()) {
                        // While a render is requested, alpha is blended separately so the target
                        // alpha becomes srcA + dstA*(1 - srcA) instead of srcA*srcA + dstA*(1 -
                        // srcA).
                        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    } else {
                        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    }
                } else {
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
                }
                if (this.batchClipRect != null && this.batchClipRect.getArea() > 0.0f) {
                    GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                    // Recovers the viewport height from the projection, which holds when element 5
                    // is -2/height as in a y-down orthographic projection: -0.0025 gives 800.
                    int viewportHeight = (int) Math.round(((double) -2) / ((double) this.projectionMatrix[5]));
                    int x = (int) this.batchClipRect.getX();
                    int y = (int) this.batchClipRect.getY();
                    int width = (int) this.batchClipRect.getWidth();
                    int height = (int) this.batchClipRect.getHeight();
                    // GL scissor rows count from the bottom, so a clip at y=100 with height 50 in
                    // an 800-high view becomes scissor y 650.
                    GLES20.glScissor(x, (viewportHeight - y) - height, width, height);
                }
                GLES20.glUseProgram(this.currentProgram);
                // The projection is uploaded on every flush, since drawFrame may pass a different
                // matrix each frame.
                GLES20.glUniformMatrix4fv(this.mvMatrixLocation, 1, false, this.projectionMatrix, 0);
                GLES20.glEnableVertexAttribArray(this.vertexPositionLocation);
                GLES20.glEnableVertexAttribArray(this.textureCoordLocation);
                GLES20.glEnableVertexAttribArray(this.lightLocation);
                GLES20.glEnableVertexAttribArray(this.coverLocation);
                ((Buffer) this.vertexBuffer).position(0);
                // Copies only the used part: 3 quads copy 144 floats and later draw 18 indices.
                this.vertexBuffer.put(this.vertexData, 0, this.quadCount * 12 * 4);
                int stride = 12 * 4;
                // Stride is 48 bytes, and each pointer starts at the buffer position given in
                // floats, so light begins 16 bytes into each vertex.
                GLES20.glVertexAttribPointer(this.vertexPositionLocation, 2, GLES20.GL_FLOAT, false, stride, ((Buffer) this.vertexBuffer).position(0));
                GLES20.glVertexAttribPointer(this.textureCoordLocation, 2, GLES20.GL_FLOAT, false, stride, ((Buffer) this.vertexBuffer).position(2));
                GLES20.glVertexAttribPointer(this.lightLocation, 4, GLES20.GL_FLOAT, false, stride, ((Buffer) this.vertexBuffer).position(4));
                GLES20.glVertexAttribPointer(this.coverLocation, 4, GLES20.GL_FLOAT, false, stride, ((Buffer) this.vertexBuffer).position(8));
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.quadCount * 6, GLES20.GL_UNSIGNED_SHORT, this.indexBuffer);
                GLES20.glDisableVertexAttribArray(this.vertexPositionLocation);
                GLES20.glDisableVertexAttribArray(this.textureCoordLocation);
                GLES20.glDisableVertexAttribArray(this.lightLocation);
                GLES20.glDisableVertexAttribArray(this.coverLocation);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                if (this.batchClipRect != null && this.batchClipRect.getArea() > 0.0f) {
                    GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
                }
                this.quadCount = 0;
                this.batchTexture = null;
                this.batchClipRect = null;
                return;
            }
            // Reached when the texture upload failed; the queued quads are discarded.
            this.quadCount = 0;
            this.batchTexture = null;
            this.batchClipRect = null;
        }
    }

    public int getLastFlushCount() {
        return this.lastFlushCount;
    }

    public int getLastDrawCount() {
        return this.lastDrawCount;
    }

    /**
     * Starts a frame: stores m for flush and scissoring, clears to the stage background at full
     * alpha, moves flushCount into lastFlushCount, selects the default program and draws visible
     * stage children, then flushes the rest and lets the renderer upload pending textures.
     */
    public void drawFrame(Stage stage, float[] m) {
        this.batchCount = 0;
        this.projectionMatrix = m;
        GLES20.glClearColor(stage.getBackgroundColor()[0], stage.getBackgroundColor()[1], stage.getBackgroundColor()[2], 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        this.lastFlushCount = this.flushCount;
        this.flushCount = 0;
        useProgram(getDefaultProgram());
        List<DisplayObject> children = stage.getChildren();
        int n = children.size();
        for (int i = 0; i < n; i++) {
            DisplayObject child = children.get(i);
            if (child.isWorldVisible()) {
                drawNode(child);
            }
        }
        flush();
        this.context.uploadPendingTextures();
        // Quads queued this frame, reported by getLastDrawCount.
        this.lastDrawCount = this.batchCount;
        this.batchCount = 0;
    }

    /**
     * Draws one node and, for containers, its subtree; the first match among UnitQuad,
     * TextureSprite and RenderableNode decides how the node itself is drawn.
     */
    public void drawNode(DisplayObject node) {
        boolean stencil = node.mask != null;
        if (stencil) {
            // render the mask into the stencil buffer only, then draw the node where the stencil was marked
            flush();
            // Every mask fragment that survives the mask program's discard increments the stencil
            // from 0, while colour writes are limited to the alpha channel.
            GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT);
            GLES20.glColorMask(false, false, false, true);
            GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_INCR);
            GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0, 0);
            GLES20.glEnable(GLES20.GL_STENCIL_TEST);
            useProgram(getMaskProgram());
            drawNode(node.mask);
            flush();
            useProgram(getDefaultProgram());
            GLES20.glColorMask(true, true, true, true);
            // Passes where 0 < stencil, so the node and its subtree are drawn only over pixels the
            // mask covered.
            GLES20.glStencilFunc(GLES20.GL_LESS, 0, -1);
            int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                Log.error("Error: " + GLU.gluErrorString(error));
            }
        }
        if (node instanceof UnitQuad) {
            batchShape((UnitQuad) node);
        } else if (node instanceof TextureSprite) {
            batchSprite((TextureSprite) node);
        } else if (node instanceof RenderableNode) {
            drawRenderable((RenderableNode) node);
        }
        // RenderedTextureDisplay is tested before Container because it is one; its children go to
        // its texture, not to the screen.
        if (node instanceof RenderedTextureDisplay) {
            drawRenderedTexture((RenderedTextureDisplay) node);
        } else if (node instanceof Container) {
            drawChildren((Container) node);
        }
        if (stencil) {
            // Flushes the masked quads before the stencil test is switched off, otherwise they
            // would be drawn unmasked.
            flush();
            GLES20.glDisable(GLES20.GL_STENCIL_TEST);
        }
        if (node.mask != null) {
            flush();
        }
    }
}
