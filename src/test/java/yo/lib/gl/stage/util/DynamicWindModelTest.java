/*
 * Checks that the dynamic wind model takes its base speed from the home weather and, while
 * playing, varies the speed within 20 percent of that base. Every speed is recorded through the
 * onChange listener. Play is then stopped, and two further seconds of main-looper time must add no
 * events.
 */
package yo.lib.gl.stage.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.app.MainActivity;
import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.model.YoStageModel;

@RunWith(RobolectricTestRunner.class)
public class DynamicWindModelTest {
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    @Test
    public void theWindFollowsTheHomeWeatherAndGustsAroundItWhilePlaying() throws Exception {
        StageTesting.restart(StageTesting.londonHome("none"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getRenderer().onSurfaceCreated(null, null);
        YoStageModel model = activity.getRenderer().getYoStage().getModel();
        DynamicWindModel wind = new DynamicWindModel();
        List<Float> speeds = new ArrayList<>();
        wind.onChange.add(e -> speeds.add(wind.getSpeed()));
        // no weather yet: no wind
        wind.setStageModel(model);
        assertEquals(0f, wind.getSpeed(), 0f);

        // London's weather comes with 4.5 m/s of wind
        StageTesting.idleUntil(() -> wind.getSpeed() != 0);
        assertEquals(4.5f, wind.getSpeed(), 0f);
        wind.setPlay(true);
        StageTesting.idleUntil(() -> speeds.size() >= 20);
        for (float speed : speeds) {
            // For a 4.5 m/s base the band is 3.6 to 5.4, widened by 0.001 on each side for float
            // rounding.
            assertTrue("" + speed, speed >= 4.5f * 0.8f - 0.001f && speed <= 4.5f * 1.2f + 0.001f);
        }
        // More than 5 distinct values among at least 20 samples shows the speed really changes
        // rather than staying at the base.
        assertTrue(speeds.stream().distinct().count() > 5);

        wind.setPlay(false);
        int count = speeds.size();
        // idleFor advances the main looper's clock by 2 seconds and runs the tasks due in that
        // time, so a still-running gust timer would add speeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(count, speeds.size());
        wind.dispose();
    }
}
