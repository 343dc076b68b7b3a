/*
 * Draws a green live-time marker quad, LINE_WIDTH times the skin scale wide and 20 high, once it
 * is on stage.
 */
package yo.lib.gl.ui.timeBar;

import app.render.UnitQuad;

public class LiveMark extends UnitQuad {
	public static final float LINE_WIDTH = 3;

	public LiveMark(TimeBar bar) {
		setColor(0x2fa900);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		setSize(LINE_WIDTH * getStage().getSkin().getScale(), 20);
	}

}
