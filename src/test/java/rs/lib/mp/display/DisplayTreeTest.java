/*
 * Checks what Stage.updateTransform hands down the display tree: world matrix, alpha and
 * visibility, clip rectangles cut by each parent, composed colour transforms, stage attach and
 * detach notices to a whole subtree, and hit testing against a hit rectangle. JUnit builds a fresh
 * instance for each test, so each test gets its own stage.
 */
package rs.lib.mp.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.pixi.Renderer;

@RunWith(RobolectricTestRunner.class)
public class DisplayTreeTest {
    /**
     * A renderer that is not render-on-demand, with nothing else overridden, is all the stage
     * needs here.
     */
    private final Stage stage = new Stage(new Renderer() {
        @Override
        public boolean isRenderOnDemand() {
            return false;
        }
    });

    @Test
    public void worldTransformAlphaAndVisibilityComeFromTheParents() {
        Container parent = new Container();
        parent.setX(100);
        parent.setScaleX(2);
        parent.setScaleY(2);
        parent.setAlpha(0.5f);
        DisplayObject child = new DisplayObject();
        child.setX(10);
        child.setY(5);
        child.setRotation((float) (Math.PI / 2));
        child.setAlpha(0.5f);
        parent.addChild(child);
        stage.addChild(parent);

        stage.updateTransform();

        // (1, 0) in the child: rotated to (0, 1), moved by (10, 5), scaled by 2, moved by 100
        float[] m = child.getWorldTransform();
        // The world transform is read as a 2 by 3 matrix: x' = m0*x + m1*y + m2 and y' = m3*x +
        // m4*y + m5. For (1, 0): rotated to (0, 1), moved to (10, 6), scaled to (20, 12), moved to
        // (120, 12).
        assertEquals(120f, m[0] * 1 + m[1] * 0 + m[2], 0.001f);
        assertEquals(12f, m[3] * 1 + m[4] * 0 + m[5], 0.001f);
        // World alpha is the product down the tree: 0.5 times 0.5.
        assertEquals(0.25f, child.getWorldAlpha(), 0);
        assertTrue(child.isWorldVisible());
        parent.setVisible(false);
        // The child's world visibility follows the parent's flag at once, with no new
        // updateTransform call.
        assertFalse(child.isWorldVisible());
    }

    @Test
    public void clipRectanglesAreCutToTheParentsClip() {
        Container outer = new Container() {
            {
                // The clip rectangle is set in the instance initializer of an anonymous subclass.
                clipRect = new Rectangle(0, 0, 100, 100);
            }
        };
        Container inner = new Container() {
            {
                clipRect = new Rectangle(0, 0, 100, 100);
            }
        };
        inner.setX(50);
        inner.setY(20);
        DisplayObject leaf = new DisplayObject();
        inner.addChild(leaf);
        outer.addChild(inner);
        stage.addChild(outer);

        stage.updateTransform();

        // The inner clip lies at (50, 20, 100, 100) in world space; cut to the outer (0, 0, 100,
        // 100) it becomes (50, 20, 50, 80), and the leaf takes it on.
        assertTrue(new Rectangle(50, 20, 50, 80).isEqual(leaf.getWorldClipRect()));
        // The stage has no clip of its own, so its world clip has zero area.
        assertEquals(0f, stage.getWorldClipRect().getArea(), 0);
    }

    @Test
    public void colourTransformsComposeChildFirst() {
        Container parent = new Container();
        parent.setColor(0x808080);
        DisplayObject child = new DisplayObject();
        parent.addChild(child);
        stage.addChild(parent);
        stage.updateTransform();
        // A child without its own colour shares the very array of its parent's composite
        // transform.
        assertSame(parent.getCompositeColorTransform(), child.getCompositeColorTransform());

        child.setColor(0xff0000);
        parent.setColor(0x0000ff);
        stage.updateTransform();

        // the child's fill is replaced by the parent's
        assertArrayEquals(new float[] {0, 0, 0, 1, 0, 0, 1, 0}, child.getCompositeColorTransform(), 0.001f);
    }

    @Test
    public void stageAddedAndRemovedReachTheWholeSubtree() {
        List<String> calls = new ArrayList<>();
        Container parent = new Container();
        // The hooks log each call so the test can count them and check their order.
        DisplayObject child = new DisplayObject() {
            @Override
            protected void doStageAdded() {
                calls.add("added " + getStage());
            }

            @Override
            protected void doStageRemoved() {
                calls.add("removed");
            }
        };
        parent.addChild(child);
        // The child has no stage until an ancestor joins one.
        assertNull(child.getStage());

        stage.addChild(parent);
        stage.removeChild(parent);

        assertEquals(2, calls.size());
        assertEquals("added " + stage, calls.get(0));
        assertEquals("removed", calls.get(1));
        assertNull(child.getStage());
    }

    @Test
    public void hitTestUsesTheHitRectangle() {
        DisplayObject d = new DisplayObject();
        // Without a hit rectangle nothing hits; with (0, 0, 10, 10), x = 1 hits but x = 10 does
        // not, so the right edge is excluded.
        assertFalse(d.hitTest(1, 1));
        d.setHitRect(new Rectangle(0, 0, 10, 10));
        assertTrue(d.hitTest(1, 1));
        assertFalse(d.hitTest(10, 1));
    }
}
