package yo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import app.core.model.data.server.RequestDefaults;
import landscape.url.LandscapeUrls;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import stub.StubServer;
import yo.host.TestHost;
import yo.lib.model.server.AppdataServer;

/**
 * The start command (see the README): runs the app under Robolectric with the stand-in server
 * on loopback and London as the home location kept on the device, opens the launcher screen, draws
 * frames of its renderer as the GL thread does until the home's forecast shows (10 s at most), and
 * leaves target/launcher.png (the screen's views) and target/stage.txt (the stage tree).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            LandscapeUrls.serverUrl = server.baseUrl();
            RequestDefaults.locationServerUrl = server.baseUrl() + "/location";
            AppdataServer.serverUrl = server.baseUrl() + "/appdata/";
            RequestDefaults.ApiEndpoints.weatherServer = server.baseUrl() + "/weather";
            TestHost.start(TestHost.LONDON);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View screen = activity.getWindow().getDecorView();
            AppRenderer renderer = activity.getRenderer();
            View content = activity.findViewById(android.R.id.content);
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, content.getWidth(), content.getHeight());
            renderer.onDrawFrame(null);
            for (int i = 0; i < 500 && !(renderer.getStageUi().getPanel() != null && renderer.getStageUi().getPanel().isVisible()
                    && renderer.getStageUi().getTimeBar().getChildByName("temperatureLayer") != null); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                renderer.onDrawFrame(null);
            }
            renderer.onDrawFrame(null);

            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream(new File("target", "launcher.png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder tree = new StringBuilder();
            dump(renderer.rootContainer, "", tree);
            try (FileWriter out = new FileWriter(new File("target", "stage.txt"))) {
                out.write(tree.toString());
            }
            System.out.println("Launcher screen: target/launcher.png, stage tree: target/stage.txt\n" + tree);
        } finally {
            server.stop();
        }
    }

    private static void dump(DisplayObject d, String indent, StringBuilder out) {
        out.append(indent).append(d.getClass().getSimpleName());
        if (d.name != null) {
            out.append(" \"").append(d.name).append('"');
        }
        out.append(String.format(Locale.US, " x=%.1f y=%.1f alpha=%.2f", d.getX(), d.getY(), d.getAlpha()));
        if (!d.isVisible()) {
            out.append(" hidden");
        }
        if (d instanceof app.core.render.font.TextLabel) {
            out.append(" text=\"").append(((app.core.render.font.TextLabel) d).getText()).append('"');
        }
        if (d instanceof Stage) {
            out.append(" size=").append(((Stage) d).getWidth()).append('x').append(((Stage) d).getHeight());
        }
        out.append('\n');
        if (d instanceof Container && !(d instanceof app.core.render.font.TextLabel)) {
            for (DisplayObject child : ((Container) d).getChildren()) {
                dump(child, indent + "  ", out);
            }
        }
    }
}
