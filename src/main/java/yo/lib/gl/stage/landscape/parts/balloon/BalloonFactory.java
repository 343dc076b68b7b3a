/*
 * Randomly paints a balloon display's body_mc cells, named p<row>_<col> across 5 rows and 9
 * columns, with rainbow cells or stripes, flag-like patterns, colour pairs or a solid colour, and
 * shows or hides sign_mc. randomiseBalloon picks the style, and the fill helpers write each cell's
 * colour. Missing cells are skipped, so bodies with fewer cells still work.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import app.core.Log;
import lib.core.color.ColorUtil;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Container;
import rs.lib.mp.locale.Localizer;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModel;

public class BalloonFactory {
	private static int[] SOLID_COLORS = {0x1d89d5, 0xdc6569, 0x69b24c, 0xffffff, 0x8b75a5, 0xfeaa42};
	/**
	 * Each entry is a two-colour int array stored as Object so RandomUtil.pick can choose one.
	 * Several pair a colour with a 0.2 shade of itself.
	 */
	private static Object[] PAIR_PATTERNS = {
			new int[]{0xfeaa42, 0xffffff},
			new int[]{0x69b24c, ColorUtil.shade(0x69b24c , 0.2f)},
			new int[]{0x1d89d5, ColorUtil.shade(0x1d89d5 , 0.2f)},
			new int[]{0xdc6569, ColorUtil.shade(0xdc6569 , 0.2f)},
			new int[]{0x1d89d5, 0xdc6569},
			new int[]{0xdc6569, 0xffffff}
	};
	/**
	 * Indexed as CROSS[row][column], with 5 rows of 9; cells marked 1 take the true colour in
	 * fillMatrix.
	 */
	private static final int[][] CROSS = {
			{0, 0, 0, 1, 1, 0, 0, 0, 0},
			{0, 0, 0, 1, 1, 0, 0, 0, 0},
			{1, 1, 1, 1, 1, 1, 1, 1, 1},
			{0, 0, 0, 1, 1, 0, 0, 0, 0},
			{0, 0, 0, 1, 1, 0, 0, 0, 0}
	};
	private static final int WHITE = 0xffffff;
	private static final int PASTEL_RED = 0xdc6569;
	private static final int PASTEL_GREEN = 0x69b24c;
	private static final int PASTEL_BLUE = 0x1d89d5;
	private static final int PASTEL_YELLOW = 0xf6ea38;
	private static final int PASTEL_ORANGE = 0xfeaa42;
	private static final int PASTEL_PURPLE = 0x8b75a5;
	private static final int PASTEL_BLACK = 0x3f3f3f;
	/**
	 * Case number in paintRandomFlag that is swapped for case 4 under the conditions checked
	 * there.
	 */
	private static final int INDEX_RUSSIA = 5;

	private final YoStageModel myStageModel;

	public BalloonFactory (YoStageModel stageModel) {
		myStageModel = stageModel;
	}

	private static void fillStripes(Container container, int[] colors, boolean horizontal) {
		fillStripes(container, colors, horizontal, false);
	}

	/**
	 * Each cell's colour index is its row (horizontal) or column, plus the offset, modulo the
	 * colour count. With 6 colours, offset 4 and row 3, the index is (3 + 4) % 6 = 1.
	 */
	private static void fillStripes (Container container, int[] colors, boolean horizontal, boolean randomOffset) {
		int indexOffset;
		if (randomOffset) {
			indexOffset = (int)Math.floor(Math.random() * colors.length);
		}
		else {
			indexOffset = 0;
		}
		Container body = (Container)container.getChildByName("body_mc");
		for(int x = 0; x < 5; x++) {
			for(int y = 0; y < 9; y++) {
				DisplayObject cell = body.getChildByName("p" + (x + 1) + "_" + (y + 1));
				if (cell == null) continue;
				int colorIndex;
				if (horizontal) {
					colorIndex = x + indexOffset;
				}
				else {
					colorIndex = y + indexOffset;
				}
				cell.setColor(colors[colorIndex % colors.length]);
			}
		}
	}

	private static void fillRandomCells (Container container, int[] colors) {
		Container body = (Container)container.getChildByName("body_mc");
		for(int x = 0; x < 5; x++) {
			for (int y = 0; y < 9; y++) {
				DisplayObject cell = body.getChildByName("p" + (x + 1) + "_" + (y + 1));
				if (cell == null) continue;
				// Each cell draws its colour independently and uniformly, so neighbours may match.
				int colorIndex = (int)Math.floor(Math.random() * colors.length);
				cell.setColor(colors[colorIndex]);
			}
		}
	}

	/**
	 * The matrix needs at least 5 rows of at least 9 entries, or indexing fails.
	 */
	private static void fillMatrix (Container container, int[][] matrix, int trueValue, int falseValue) {
		Container body = (Container)container.getChildByName("body_mc");
		for(int x = 0; x < 5; x++) {
			int[] row = matrix[x];
			for (int y = 0; y < 9; y++) {
				DisplayObject cell = body.getChildByName("p" + (x + 1) + "_" + (y + 1));
				if (cell == null) continue;
				cell.setColor(row[y] == 1 ? trueValue : falseValue);
			}
		}
	}

	private static void paintRainbowSquares(Container container) {
		int[] colors = new int[6];
		colors[0] = 0xdc6569;
		colors[1] = 0xfeaa42;
		colors[2] = 0xf6ea38;
		colors[3] = 0x69b24c;
		colors[4] = 0x1d89d5;
		colors[5] = 0x8b75a5;
		fillRandomCells(container, colors);
	}

	private static void paintRainbowStripes(Container container) {
		int[] colors = new int[6];
		colors[0] = 0xdc6569;
		colors[1] = 0xfeaa42;
		colors[2] = 0xf6ea38;
		colors[3] = 0x69b24c;
		colors[4] = 0x1d89d5;
		colors[5] = 0x8b75a5;
		// Orientation is a fair coin flip; the random offset shifts which colour leads.
		boolean horizontal = Math.random() < 0.5;
		fillStripes(container, colors, horizontal, true);
	}

	private void paintRandomFlag (Container container) {
		// Math.floor(Math.random() × 9) yields 0..8, each equally likely.
		int index = (int)(Math.floor(Math.random() * 9));
		// When the location info reports a sensitive region, or the lowercased locale contains
		// "uk", index 5 becomes 4, giving case 4 two chances in nine.
		if (index == INDEX_RUSSIA && (myStageModel.getLocation().getInfo().isSensitiveRegion() || Localizer.getLocale().toLowerCase().indexOf("uk") != -1)) {
			index = 4;
		}
		switch (index) {
			case 0:
				fillStripes(container, new int[] {PASTEL_RED, PASTEL_RED, WHITE, PASTEL_RED, PASTEL_RED}, true);
				break;

			case 1:
				fillStripes(container, new int[] {PASTEL_RED, PASTEL_RED, PASTEL_RED, WHITE, WHITE, WHITE, PASTEL_BLUE, PASTEL_BLUE, PASTEL_BLUE}, false);
				break;

			case 2:
				fillStripes(container, new int[] {PASTEL_BLACK, PASTEL_BLACK, PASTEL_RED, PASTEL_YELLOW, PASTEL_YELLOW}, true);
				break;

			case 3:
				fillStripes(container, new int[] {PASTEL_GREEN, PASTEL_GREEN, PASTEL_GREEN, WHITE, WHITE, WHITE, PASTEL_RED, PASTEL_RED, PASTEL_RED}, false);
				break;

			case 4:
				fillStripes(container, new int[] {PASTEL_RED, PASTEL_RED, WHITE, PASTEL_BLUE, PASTEL_BLUE}, true);
				break;

			case 5:
				fillStripes(container, new int[] {WHITE, WHITE, PASTEL_BLUE, PASTEL_RED, PASTEL_RED}, true);
				break;

			case 6:
				fillMatrix(container, CROSS, PASTEL_YELLOW, PASTEL_BLUE);
				break;

			case 7:
				fillMatrix(container, CROSS, PASTEL_BLUE, PASTEL_RED);
				break;

			case 8:
				fillUsa(container);
				break;

			default:
				Log.error("Unexpected balloon flag");
				break;
		}
	}

	/**
	 * Rows 1–2 get one colour. Rows 3–5 alternate by column: even zero-based columns are white,
	 * and odd ones take the other colour.
	 */
	private static void fillUsa(Container container) {
		Container body = (Container)container.getChildByName("body_mc");
		for(int x = 0; x < 5; x++) {
			for(int y = 0; y < 9; y++) {
				DisplayObject cell = body.getChildByName("p" + (x + 1) + "_" + (y + 1));
				if (cell == null) continue;
				int color;
				if (x > 1) {
					if (y % 2 == 0) {
						color = WHITE;
					}
					else {
						color = 0xdd2853;
					}
				}
				else {
					color = 0x0263b4;
				}

				cell.setColor(color);
			}
		}
	}

	/**
	 * A single-colour array makes every cell the same colour.
	 */
	private static void paintSolid(Container container) {
		int solidColor = RandomUtil.pickInt(SOLID_COLORS);
		fillStripes(container, new int[]{solidColor}, false);
	}

	private static void paintStripes(Container container) {
		int[] colors = (int[])RandomUtil.pick((Object[])PAIR_PATTERNS);
		boolean horizontal = Math.random() < 0.5;
		fillStripes(container, colors, horizontal, true);
	}

	/**
	 * Assumes sign_mc exists, since its visibility is set without a null check. A sign appears 20%
	 * of the time. r < 0.1 paints rainbow cells, r < 0.2 rainbow stripes, and r < 0.7 a flag; the
	 * remaining 30% uses pairs or solid.
	 */
	public void randomiseBalloon(Container container) {
		boolean hasSign = Math.random() < 0.2;
		container.getChildByName("sign_mc").setVisible(hasSign);
		float r = (float)Math.random();
		if (r < 0.2) {
			if (r < 0.1) {
				paintRainbowSquares(container);
			}
			else {
				paintRainbowStripes(container);
			}
		}
		else if (r < 0.7) {
			paintRandomFlag(container);
		}
		else {
			// v can be 1 only when a sign is shown, so solid balloons always carry a sign, and
			// signless ones in this branch always get stripes.
			int v = (int)Math.floor(Math.random() * (hasSign ? 2 : 1));
			switch (v) {
				case 0: {
					paintStripes(container);
					break;
				}

				case 1: {
					paintSolid(container);
					break;
				}
			}

		}
	}
}
