package yo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.model.data.server.RequestDefaults;
import landscape.url.LandscapeUrls;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import stub.StubServer;
import yo.lib.model.server.AppdataServer;

/**
 * The start command (see the README): runs the app under Robolectric with the stand-in server
 * on loopback, opens the launcher screen, draws one frame of its renderer as the GL thread does,
 * and leaves target/launcher.png (the screen's views) and target/stage.txt (the stage tree).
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
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View screen = activity.getWindow().getDecorView();
            AppRenderer renderer = activity.getRenderer();
            View content = activity.findViewById(android.R.id.content);
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, content.getWidth(), content.getHeight());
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
        if (d instanceof Stage) {
            out.append(" size=").append(((Stage) d).getWidth()).append('x').append(((Stage) d).getHeight());
        }
        out.append('\n');
        if (d instanceof Container) {
            for (DisplayObject child : ((Container) d).getChildren()) {
                dump(child, indent + "  ", out);
            }
        }
    }
}
