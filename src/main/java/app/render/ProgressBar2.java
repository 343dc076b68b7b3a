/*
 * A clipped container that draws a background through a child fill node, moves that node down by
 * half the progress value, and keeps a gradient quad above it sized to the container.
 */
package app.render;

import rs.lib.gl.ui.Container;
import rs.lib.mp.display.DisplayObject;

public class ProgressBar2 extends Container {
	private float progress;
	private UnitQuad gradient;
	private Fill fillBar;
	private DisplayObject background;

	private class Fill extends RenderableNode {

		@Override
		protected void doInit() {
		}

		@Override
		protected void doRender(float[] parentWorldTransform) {

			// Lends this node's world transform and clip to the renderer for the background draw,
			// then clears both so later draws use their own.
			GlRenderer r = (GlRenderer)((SceneStage)getStage()).getRenderer();

			r.outerTransform = getWorldTransform();
			r.outerClipRect = getWorldClipRect();

			if (background != null) {
				r.drawWorld(background);
			}

			r.outerTransform = null;
			r.outerClipRect = null;
		}
	}

	public ProgressBar2() {
		this.setClipToBounds(true);

		this.fillBar = new Fill();
		this.fillBar.setScaleY(-0.5f);
		this.addChild(this.fillBar);

		this.gradient = new UnitQuad();
		this.addChild(this.gradient);

		float lightOffset = 0.4f;
		this.gradient.setVertexColor(0, 0, lightOffset);
		this.gradient.setVertexColor(1, 0, lightOffset);
		this.gradient.setVertexColor(2, 0, 1);
		this.gradient.setVertexColor(3, 0, 1);
	}
	
	public void setProgress(float value) {
		if (this.progress == value) {
			return;
		}
		this.progress = value;

		// scaleY is -0.5, so t = -value * -0.5: a value of 0.6 puts the fill at y = 0.3.
		float t = -value * this.fillBar.getScaleY();
		this.fillBar.setY(t);
	}

	public void setBackground(DisplayObject texture) {
		this.background = texture;
	}

	@Override
	protected void doLayout() {
		this.gradient.setWidth(this.getWidth());
		this.gradient.setHeight(this.getHeight());
	}

}
