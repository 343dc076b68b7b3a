/*
 * Runs Button2 inside a full MainActivity under Robolectric with native graphics, with GLES calls
 * recorded by a shadow, so touches pass through the real content view and renderer. Each touch is
 * dispatched to the view and followed by one drawn frame before the test checks state or layout.
 * The tests check when a press, release and click happen, that a disabled button ignores touches,
 * and how icon and label are placed by alignment, paddings and gap.
 */
package rs.lib.gl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.bitmap.DecodedTexture;
import app.core.render.font.TextLabel;
import app.render.BaseTexture;
import app.render.RecordingGLES20;
import app.render.TextureRegion;
import app.render.TextureSprite;
import app.render.UnitQuad;
import rs.lib.mp.display.font.FontStyle;
import yo.app.AppRenderer;
import yo.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class Button2Test {
    private AppRenderer renderer;
    private View view;

    /** A skin that shows whether it is pressed, as a caller's skin would. */
    private static class PressSkin extends UnitQuad implements IPressable {
        final List<Boolean> pressed = new ArrayList<>();

        @Override
        public void setPressed(boolean value) {
            pressed.add(value);
            setColor(value ? 0x808080 : 0xffffff);
        }
    }

    @Before
    public void setUp() {
        // setup() takes the activity through its start-up so that its content view and renderer
        // exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first child of the content frame is the view that receives the dispatched touches.
        view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        renderer = activity.getRenderer();
        // The surface callbacks are called by hand with null GL arguments, and the surface is
        // given an 800 by 600 size.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
    }

    /**
     * Builds a single-pointer event at the current uptime with no meta state, dispatches it,
     * returns it to the pool with recycle, then draws one frame.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        renderer.onDrawFrame(null);
    }

    @Test
    public void aTouchPressesTheButtonAndClicksOnlyWhenItGoesUpOverIt() {
        Button2 button = new Button2();
        PressSkin skin = new PressSkin();
        button.setDefaultSkin(skin);
        button.setSize(100, 40);
        button.setX(50);
        // The button spans x 50 to 150 and y 60 to 100, so touches at (70, 80) and (140, 95) land
        // on it while (300, 300) and (10, 10) miss.
        button.setY(60);
        renderer.rootContainer.addChild(button);
        int[] clicks = {0};
        List<Integer> states = new ArrayList<>();
        button.clicked.add(e -> clicks[0]++);
        button.stateChanged.add(e -> states.add(button.getState()));
        renderer.onDrawFrame(null);
        // After a frame the default skin takes the button's width of 100.
        assertEquals(100, skin.getWidth(), 0);

        touch(MotionEvent.ACTION_DOWN, 70, 80);
        assertEquals(Button2.STATE_DOWN, button.getState());
        assertEquals(Boolean.TRUE, skin.pressed.get(skin.pressed.size() - 1));
        touch(MotionEvent.ACTION_MOVE, 300, 300);
        assertEquals(Button2.STATE_DOWN, button.getState());
        // Moving off the button keeps the state down but shows the skin unpressed.
        assertEquals(Boolean.FALSE, skin.pressed.get(skin.pressed.size() - 1));
        touch(MotionEvent.ACTION_UP, 300, 300);
        assertEquals(Button2.STATE_UP, button.getState());
        // Releasing away from the button returns it to up without a click.
        assertEquals(0, clicks[0]);

        touch(MotionEvent.ACTION_DOWN, 140, 95);
        touch(MotionEvent.ACTION_MOVE, 145, 90);
        touch(MotionEvent.ACTION_UP, 145, 90);
        assertEquals(1, clicks[0]);
        // Leaving and re-entering during a press adds no state change; each press gives exactly
        // one down and one up.
        assertEquals(List.of(Button2.STATE_DOWN, Button2.STATE_UP, Button2.STATE_DOWN, Button2.STATE_UP), states);

        // a touch beside the button does not reach it
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertEquals(1, clicks[0]);
        assertEquals(Button2.STATE_UP, button.getState());
    }

    @Test
    public void aDisabledButtonNeitherPressesNorClicks() {
        Button2 button = new Button2();
        button.setSize(100, 40);
        renderer.rootContainer.addChild(button);
        int[] clicks = {0};
        button.clicked.add(e -> clicks[0]++);
        // (10, 10) lies inside this button at the origin, so only the disabled flag keeps it from
        // pressing or clicking.
        button.setEnabled(false);
        renderer.onDrawFrame(null);

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);

        assertEquals(Button2.STATE_UP, button.getState());
        assertEquals(0, clicks[0]);
    }

    @Test
    public void labelAndIconAreLaidOutByTheAlignment() {
        Button2 button = new Button2();
        button.fontStyle = new FontStyle("sans-serif", 20);
        renderer.rootContainer.addChild(button);
        button.setLabelText("Go");
        BaseTexture t = renderer.loadTextureFromFile("icon.png", true, -1);
        // The pixel buffer gives the icon a size of 16 by 16, which the expected positions use.
        t.setPixelBuffer(DecodedTexture.create(16, 16, "icon"));
        TextureSprite icon = new TextureSprite(new TextureRegion(t, null));
        button.setIconSkin(icon);
        button.setPaddingLeft(10);
        button.setPaddingRight(6);
        button.setIconGap(4);
        button.setAlign(Button2.ALIGN_LEFT);
        renderer.onDrawFrame(null);
        TextLabel label = button.getLabel();
        float labelWidth = label.getWidth();
        assertTrue(labelWidth > 0);

        // without an explicit size the button wraps icon, gap, label and paddings
        assertEquals(10 + 16 + 4 + labelWidth + 6, button.getWidth(), 0);
        assertEquals(10, icon.getX(), 0);
        // With left alignment the icon comes first, so the label starts at padding 10 plus icon 16
        // plus gap 4, which is 30.
        assertEquals(30, label.getX(), 0);
        // The icon is centred vertically: half the button height minus half its 8 px half-height,
        // floored.
        assertEquals(Math.floor(button.getHeight() / 2 - 8), icon.getY(), 0);

        button.setAlign(Button2.ALIGN_RIGHT);
        renderer.onDrawFrame(null);
        assertEquals(10, label.getX(), 0);
        // Right alignment reverses the order: the label starts at the left padding, and the icon
        // follows it after the 4 px gap, floored.
        assertEquals(Math.floor(10 + labelWidth + 4), icon.getX(), 0);

        button.setIconSkin(null);
        button.setSize(200, 50);
        button.setAlign(Button2.ALIGN_CENTER);
        renderer.onDrawFrame(null);
        // Setting the icon skin to null takes the old icon out of the button.
        assertNull(icon.parent);
        // Centred in an explicit 200 by 50 size: x is 100 minus half the label width, and y is
        // half of 50 minus the label height, both floored.
        assertEquals(Math.floor(100 - labelWidth / 2), label.getX(), 0);
        assertEquals(Math.floor((50 - label.getHeight()) / 2), label.getY(), 0);

        button.setAlign(Button2.ALIGN_RIGHT);
        renderer.onDrawFrame(null);
        // With right alignment and no icon the label ends at the 200 px width.
        assertEquals(Math.floor(200 - labelWidth), label.getX(), 0);

        // left to right, the start is the left
        button.setPaddingStart(12);
        button.setAlign(Button2.ALIGN_LEFT);
        renderer.onDrawFrame(null);
        // Left alignment puts the label at the start padding, 12, instead of the left padding of
        // 10.
        assertEquals(12, label.getX(), 0);
    }
}
