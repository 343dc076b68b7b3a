/*
 * A sprite of unit size and white color whose width and height come from the bounds of its four
 * corner vertices and whose per-vertex colors are written straight into the light and cover
 * arrays, four floats per vertex. Color transforms from the parent and the quad itself are
 * combined in updateColorTransform and written to all four vertices via setQuadVertexTransform.
 */
package app.render;

import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.pixi.MathUtil;

public class UnitQuad extends TextureSprite {

	public UnitQuad() {
		super(null);
        setColor(0xffffff);
		setSize(1, 1);
	}

	@Override
	public float getHeight() {
		// Y values sit at odd indices of the vertex array; corners with y 0, 0, 5, 5 give height
		// 5.
		return MathUtil.INSTANCE.max(getMyVertices()[1], getMyVertices()[3], getMyVertices()[5], getMyVertices()[7]) -
                MathUtil.INSTANCE.min(getMyVertices()[1], getMyVertices()[3], getMyVertices()[5], getMyVertices()[7]);
	}

	@Override
	public float getWidth() {
		return MathUtil.INSTANCE.max(getMyVertices()[0], getMyVertices()[2], getMyVertices()[4], getMyVertices()[6]) -
                MathUtil.INSTANCE.min(getMyVertices()[0], getMyVertices()[2], getMyVertices()[4], getMyVertices()[6]);
	}

	@Override
	public void setHeight(float height) {
		setSize(getWidth(), height);
	}

    /**
     * Clears the vertex light and takes its cover color from the color transform.
     * @param vertexIndex
     * @param m color transform
     */
	public void setQuadVertexTransform(int vertexIndex, float[] m) {
		// Four floats per vertex, so vertex 2 starts at index 8.
		int i = vertexIndex << 2;
        getMyLights()[ 0 + i]=0f;
        getMyLights()[ 1 + i]=0f;
        getMyLights()[ 2 + i]=0f;
        getMyLights()[ 3 + i]=0f;
        // Cover RGB come from entries 4 to 6 of the transform and alpha from entry 3.
        getMyCovers()[ 0 + i] = m[4];
        getMyCovers()[ 1 + i] = m[5];
        getMyCovers()[ 2 + i] = m[6];
        getMyCovers()[ 3 + i] = m[3];
	}
	
	@Override
	public void setVertexColor(int vertexIndex, int color) {
		setVertexColor(vertexIndex, color, 1f);
	}

    public void setVertexColor24(int vertexIndex, int color) {
    	// Drops the quad's own transform so a later updateColorTransform does not reapply it over
    	// these colors.
    	myColorTransform = null;
        int i = vertexIndex << 2;
        getMyLights()[ 0 + i]=0f;
        getMyLights()[ 1 + i]=0f;
        getMyLights()[ 2 + i]=0f;
        getMyLights()[ 3 + i]=0f;
    	getMyCovers()[ 0 + i] = (float) ((color >>> 16) & 0xff) / 255f;
    	getMyCovers()[ 1 + i] = (float) ((color >> 8) & 0xff) / 255f;
    	getMyCovers()[ 2 + i] = (float) (color & 0xff) / 255f;
    	// Alpha comes from the top byte: 0x80FF0000 gives red 1, green 0, blue 0, alpha 128/255,
    	// about 0.5.
    	getMyCovers()[ 3 + i] = (float) ( (color >>> 24) & 0xff) / 255f;
    }

	@Override
	public void setWidth(float width) {
		setSize(width, getHeight());
	}
	
	public void setVertexColor(int vertexIndex, int color, float opacity) {
        myColorTransform = null;
        int i = vertexIndex << 2;
        getMyLights()[ 0 + i]=0f;
        getMyLights()[ 1 + i]=0f;
        getMyLights()[ 2 + i]=0f;
        getMyLights()[ 3 + i]=0f;
    	getMyCovers()[ 0 + i] = (float) ((color >>> 16) & 0xff) / 255f;
    	getMyCovers()[ 1 + i] = (float) ((color >> 8) & 0xff) / 255f;
    	getMyCovers()[ 2 + i] = (float) (color & 0xff) / 255f;
    	// Opacity is stored as given, without clamping.
    	getMyCovers()[ 3 + i] = opacity;
    }
	
	@Override
	public void updateColorTransform() {
		float[] ct = (parent == null) ? null :
            parent.getCompositeColorTransform();
		// With no parent transform the quad's own one is used and the composite is dropped; with
		// both, they are concatenated into the reused composite array; with only the parent's,
		// that is used as is.
		if (ct == null) {
            ct = myColorTransform;
            setCompositeColorTransform(null);
		} else {
			if (myColorTransform != null) {
				if (getCompositeColorTransform() == null)
					setCompositeColorTransform(ColorTransformUtil.create());
				ct = ColorTransformUtil.concat(myColorTransform, ct, getCompositeColorTransform());
			} else
                setCompositeColorTransform(null);
		}
		myColorTransformInvalid = false;
		// With no transform at all the vertex colors are left untouched.
		if (ct == null)
			return;
		setQuadVertexTransform(0, ct);
	    setQuadVertexTransform(1, ct);
		setQuadVertexTransform(2, ct);
		setQuadVertexTransform(3, ct);
	}
	
}
