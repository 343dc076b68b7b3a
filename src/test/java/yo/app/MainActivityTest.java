package yo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import app.render.RecordingGLES20;
import app.render.SceneStage;
import rs.lib.mp.event.Signal;
import yo.host.Host;
import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.Location;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class MainActivityTest {

    @Test
    public void theLauncherScreenOpensAndItsRendererDrawsTheStageUntilDestroyed() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("yo.app");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity activity = launcher.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof GLSurfaceView);
        AppRenderer renderer = activity.getRenderer();
        int[] frames = {0};
        renderer.postRenderEvent.add(e -> frames[0]++);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        RecordingGLES20.reset();
        renderer.onDrawFrame(null);

        assertEquals(1, frames[0]);
        SceneStage stage = (SceneStage) renderer.rootContainer;
        assertSame(renderer, stage.getRenderer());
        assertEquals(800, stage.getWidth());
        assertEquals(600, stage.getHeight());
        // the stage holds the YoStage, without a landscape yet
        assertEquals(1, stage.getChildren().size());
        assertTrue(stage.getChildAt(0) instanceof YoStage);
        assertNull(((YoStage) stage.getChildAt(0)).getLandscape());
        assertEquals(0, RecordingGLES20.draws.size());

        // destroyed, the renderer is disposed on the GL thread and its stage stops following the home
        Signal<?> home = Host.geti().getModel().getLocationManager().onChange;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, StageTesting.listeners(home, MomentModel.class));
        launcher.pause().stop().destroy();
        StageTesting.idleUntil(() -> renderer.rootContainer == null
                && StageTesting.listeners(home, MomentModel.class) + StageTesting.listeners(home, Location.class) == 0);
    }
}
