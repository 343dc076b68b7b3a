/*
 * Draws a TextureRegion as a quad with per-vertex color. myLights holds RGBA multipliers and
 * myCovers RGBA offsets, four floats per vertex in 16-float arrays, while an 8-float array holds
 * the x,y position of each vertex. getWidth and getHeight come from the region's frame times the
 * scale, while the size setters write vertex positions instead. updateColorTransform merges the
 * parent's composite color transform with the sprite's own and spreads the result over all four
 * vertices. A filtering value of FILTER_DEFAULT defers to the texture's filtering.
 */
package app.render;

import java.util.ArrayList;

import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Rectangle;

public class TextureSprite extends DisplayObject {

    /**
     * -1 tells getFiltering to use the base texture's filtering instead.
     */
    public static final int FILTER_DEFAULT = -1;
    public static final int FILTER_NEAREST = 0;
    public static final int FILTER_BILINEAR = 1;
    public static final int FILTER_TRILINEAR = 2;

    public static final int BLEND_NORMAL = 0;
    public static final int BLEND_SCREEN = 1;

    private TextureRegion texture;
    private float[] myLights;
    private float[] myCovers;
    private int filtering = FILTER_DEFAULT;
    private int blendMode = BLEND_NORMAL;
    private boolean keepAspectRatio;
    /**
     * Four x,y pairs, allocated by the first setVertexPosition call and null until then.
     */
    private float[] myVertices;

    public TextureSprite(TextureRegion textureRegion) {
        this(textureRegion, false);
    }

    /**
     * Unless nohs is true, the sprite starts scaled on both axes by the texture's getHackScale()
     * value.
     */
    public TextureSprite(TextureRegion textureRegion, boolean nohs) {
        this.texture = textureRegion;
        this.myLights = new float[]{
                1f, 1f, 1f, 1f,
                1f, 1f, 1f, 1f,
                1f, 1f, 1f, 1f,
                1f, 1f, 1f, 1f
        };
        this.myCovers = new float[]{
                0f, 0f, 0f, 0f,
                0f, 0f, 0f, 0f,
                0f, 0f, 0f, 0f,
                0f, 0f, 0f, 0f
        };
        this.filtering = FILTER_DEFAULT;
        // Only UnitQuad may be built without a texture, and any other sprite throws here.
        if ((!(this instanceof UnitQuad)) && this.texture == null) {
            throw new RuntimeException("texture is null, name=" + this.name + ", parent=" + (this.parent != null ? this.parent + "/" + this.parent.name : null));
        }
        this.blendMode = BLEND_NORMAL;
        this.myRenderable = true;
        if (this.texture != null && !nohs) {
            float hs = this.texture.getBaseTexture().getHackScale();
            setScaleX(hs);
            setScaleY(hs);
        }
    }

    @Override
    public boolean wantHitTest() {
        return true;
    }

    public final float[] debugGetCovers() {
        return this.myCovers;
    }

    public final float[] debugGetLights() {
        return this.myLights;
    }

    public final float[] getMyCovers() {
        return this.myCovers;
    }

    public final void setMyCovers(float[] myCovers) {
        this.myCovers = myCovers;
    }

    public final float[] getMyLights() {
        return this.myLights;
    }

    public final void setMyLights(float[] myLights) {
        this.myLights = myLights;
    }

    public final void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public final boolean getKeepAspectRatio() {
        return this.keepAspectRatio;
    }

    public final int getBlendMode() {
        return this.blendMode;
    }

    public final void setFiltering(int mode) {
        this.filtering = mode;
    }

    public final void setTexture(TextureRegion textureRegion) {
        this.texture = textureRegion;
    }

    public final TextureRegion getTexture() {
        return this.texture;
    }

    public final float[] getMyVertices() {
        return this.myVertices;
    }

    public final void setMyVertices(float[] myVertices) {
        this.myVertices = myVertices;
    }

    public final void setBlendMode(int blendMode) {
        this.blendMode = blendMode;
    }

    public final void setVertexPosition(int vertexIndex, float x, float y) {
        if (this.myVertices == null) {
            this.myVertices = new float[8];
        }
        // Vertex 2 writes indices 4 and 5, so vertexIndex must be 0 to 3 to stay inside the
        // 8-float array.
        int base = vertexIndex * 2;
        this.myVertices[base + 0] = x;
        this.myVertices[base + 1] = y;
    }

    public void setVertexColor(int vertexIndex, int rgb) {
        // Only bits 16 to 23, 8 to 15 and 0 to 7 are used. For example 0xFF8000 gives r=1, g≈0.502
        // and b=0, with alpha fixed at 1. Clearing the offsets means this color replaces any
        // earlier transform on that vertex.
        int base = vertexIndex * 4;
        float r = ((float) ((rgb >>> 16) & 255)) / 255.0f;
        float g = ((float) ((rgb >> 8) & 255)) / 255.0f;
        float b = ((float) (rgb & 255)) / 255.0f;
        this.myLights[base + 0] = r;
        this.myLights[base + 1] = g;
        this.myLights[base + 2] = b;
        this.myLights[base + 3] = 1.0f;

        this.myCovers[base + 0] = 0;
        this.myCovers[base + 1] = 0;
        this.myCovers[base + 2] = 0;
        this.myCovers[base + 3] = 0;
    }

    // The first four values are the multipliers, the last four the offsets.
    public final void setVertexColorTransform(int vertexIndex, float[] colorTransform) {
        int base = vertexIndex * 4;
        this.myLights[base + 0] = colorTransform[0];
        this.myLights[base + 1] = colorTransform[1];
        this.myLights[base + 2] = colorTransform[2];
        this.myLights[base + 3] = colorTransform[3];
        this.myCovers[base + 0] = colorTransform[4];
        this.myCovers[base + 1] = colorTransform[5];
        this.myCovers[base + 2] = colorTransform[6];
        this.myCovers[base + 3] = colorTransform[7];
    }

    /**
     * The value is the absolute scale times the frame width, so a negative scale still gives a
     * positive width, and it is 0 while the frame is unknown.
     */
    public float getWidth() {
        TextureRegion textureRegion = this.texture;
        Rectangle frame = textureRegion.getFrame();
        if (frame != null) {
            return Math.abs(getScaleX() * frame.getWidth());
        }
        return 0.0f;
    }

    /**
     * The ratio differs from 1 only with keepAspectRatio. With a width of 100, a height of 50 and
     * setWidth(200), ratio is 2 and the height becomes 100. Vertex 0 is not written, and a freshly
     * allocated array already holds 0,0 there.
     */
    public void setWidth(float value) {
        float ratio = 1.0f;
        if (this.keepAspectRatio && getWidth() != 0.0f) {
            ratio = value / getWidth();
        }
        float height = ratio * getHeight();
        setVertexPosition(1, value, 0.0f);
        setVertexPosition(2, value, height);
        setVertexPosition(3, 0.0f, height);
    }

    public final void setSize(float width, float height) {
        setVertexPosition(0, 0.0f, 0.0f);
        setVertexPosition(1, width, 0.0f);
        setVertexPosition(2, width, height);
        setVertexPosition(3, 0.0f, height);
    }


    public float getHeight() {
        TextureRegion textureRegion = this.texture;
        Rectangle frame = textureRegion.getFrame();
        if (frame != null) {
            return Math.abs(getScaleY() * frame.getHeight());
        }
        return 0.0f;
    }

    /**
     * The width is kept at the current scaled frame width, and all four vertices are rewritten
     * with the new height.
     */
    public void setHeight(float value) {
        float width = getWidth();
        setVertexPosition(0, 0.0f, 0.0f);
        setVertexPosition(1, width, 0.0f);
        setVertexPosition(2, width, value);
        setVertexPosition(3, 0.0f, value);
    }

    @Override
    public boolean hitTest(float x, float y) {
        // A custom hit rect defers to the superclass test.
        if (getHitRect() != null) {
            return super.hitTest(x, y);
        }
        // With a known frame, the unscaled frame size replaces the scaled one as the bounds, and
        // edges are excluded, so for a 10x10 frame (0,5) misses and (1,5) hits.
        float width = getWidth();
        float height = getHeight();
        TextureRegion textureRegion = this.texture;
        if (textureRegion != null) {
            Rectangle frame = textureRegion.getFrame();
            if (frame != null) {
                width = frame.getWidth();
                height = frame.getHeight();
            }
        }
        return x > 0.0f && x < width + 0.0f && y > 0.0f && y < height + 0.0f;
    }

    /**
     * Adding a sprite whose base texture is not registered with its manager throws, and the
     * message lists every registered texture by path and hash.
     */
    @Override
    protected void doAdded() {
        TextureRegion textureRegion = this.texture;
        if (textureRegion != null) {
            BaseTexture baseTexture = textureRegion.getBaseTexture();
            if (!baseTexture.getTextureManager().isRegistered(baseTexture)) {
                String items = "";
                ArrayList<BaseTexture> textures = baseTexture.getTextureManager().getTextures();
                int n = textures.size();
                for (int i = 0; i < n; i++) {
                    BaseTexture curText = textures.get(i);
                    items += "texture, path=" + curText.getPath() + ", hash=" + curText.hashCode()+"\n";
                }
                String message = "texture is not registered, texture.path=" + baseTexture.getPath() + ", disposed=" + baseTexture.isDisposed()+", baseTexture="+baseTexture.hashCode();
                message = message + "\ntextures...\n"+items;
                throw new RuntimeException(message);
            }
        }
        super.doAdded();
    }

    /**
     * Without a parent composite, the sprite's own transform is used and its composite is cleared.
     * With both, they are concatenated into a composite array created once and then reused. With
     * only the parent's, that composite is applied directly.
     */
    @Override
    public void updateColorTransform() {
        float[] concatFilter;
        DisplayObject parent = this.parent;
        float[] filter = null;
        if (parent != null) {
            filter = parent.getCompositeColorTransform();
        }
        if (filter == null) {
            filter = this.myColorTransform;
            setCompositeColorTransform(null);
        } else {
            concatFilter = this.myColorTransform;
            if (concatFilter != null) {
                if (getCompositeColorTransform() == null) {
                    setCompositeColorTransform(ColorTransformUtil.create());
                }
                filter = ColorTransformUtil.concat(concatFilter, filter, getCompositeColorTransform());
            } else {
                // Without an own transform the parent's composite is applied as is.
                setCompositeColorTransform(null);
            }
        }

        concatFilter = filter;
        // The invalid flag is cleared even when there is no transform, and in that case the vertex
        // colors stay as they are.
        this.myColorTransformInvalid = false;
        if (concatFilter == null) {
            return;
        }
        setVertexColorTransform(0, concatFilter);
        setVertexColorTransform(1, concatFilter);
        setVertexColorTransform(2, concatFilter);
        setVertexColorTransform(3, concatFilter);
    }


    /**
     * The sprite's own filtering is used first. With no region the result is 0, FILTER_NEAREST;
     * otherwise the texture's filtering is used, and FILTER_NEAREST when that is also -1.
     */
    public final int getFiltering() {
        int res = this.filtering;
        if (res != -1) {
            return res;
        }
        TextureRegion region = this.texture;
        if (region == null) {
            return 0;
        }
        BaseTexture tex = region.getBaseTexture();
        return tex.getFiltering() != -1 ? tex.getFiltering() : FILTER_NEAREST;
    }

}
