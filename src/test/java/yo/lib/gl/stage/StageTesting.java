package yo.lib.gl.stage;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.core.model.data.server.RequestDefaults;
import app.core.render.font.TextLabel;
import app.render.GlRenderer;
import landscape.url.LandscapeUrls;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Signal;
import stub.StubServer;
import yo.app.AppRenderer;
import yo.app.MainActivity;
import yo.lib.model.server.AppdataServer;

/** What the stage tests share: the app's servers on the stand-in, app restarts, frames, the stage tree. */
public final class StageTesting {
    private StageTesting() {
    }

    /**
     * All four services share the server's base URL; only the path after it differs.
     */
    public static void pointServersAt(StubServer server) {
        LandscapeUrls.serverUrl = server.baseUrl();
        AppdataServer.serverUrl = server.baseUrl() + "/appdata/";
        RequestDefaults.locationServerUrl = server.baseUrl() + "/location";
        RequestDefaults.ApiEndpoints.weatherServer = server.baseUrl() + "/weather";
    }

    /** A rule: the stand-in server runs through each test, the app's servers pointed at it and set back after. */
    public static final class Servers extends ExternalResource {
        public StubServer server;
        private String[] urls;

        @Override
        protected void before() throws Throwable {
            server = StubServer.start();
            // Read after the server starts and before pointing, in the order after() puts them
            // back: indices 0 to 3 must match the assignments there.
            urls = new String[]{LandscapeUrls.serverUrl, AppdataServer.serverUrl, RequestDefaults.locationServerUrl,
                    RequestDefaults.ApiEndpoints.weatherServer};
            pointServersAt(server);
        }

        @Override
        protected void after() {
            LandscapeUrls.serverUrl = urls[0];
            AppdataServer.serverUrl = urls[1];
            RequestDefaults.locationServerUrl = urls[2];
            RequestDefaults.ApiEndpoints.weatherServer = urls[3];
            server.stop();
        }
    }

    /** Options whose home is London (51.5 N), showing the landscape. */
    public static String londonHome(String landscapeId) {
        return "{\"locationManager\": {\"homeId\": \"2643743\", \"infos\": {\"2643743\": {\"server\": {\"id\": \"2643743\","
                + " \"name\": \"London\", \"path\": \"2635167/6269131/2643743\", \"lat\": 51.5, \"lon\": -0.13, \"utcOffset\": 0},"
                + " \"landscape\": \"" + landscapeId + "\"}}}}";
    }

    /** Starts the app again, as Android does, over these options. */
    public static void restart(String options) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written before onCreate so that the restarted app reads these options.
        Files.write(new File(app.getFilesDir(), "options.json").toPath(), options.getBytes(StandardCharsets.UTF_8));
        app.onCreate();
    }

    /** Opens the launcher: its renderer, on an 800x600 surface. */
    public static AppRenderer renderer() {
        AppRenderer renderer = Robolectric.buildActivity(MainActivity.class).setup().get().getRenderer();
        // The surface is created, then sized; 800x600 is the size the stage tests measure views
        // against.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        return renderer;
    }

    /** Starts the app again over these options and opens the launcher (see renderer()). */
    public static AppRenderer launch(String options) throws Exception {
        restart(options);
        return renderer();
    }

    /** The options the app saved on the device. */
    public static String savedOptions() throws Exception {
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json").toPath()),
                StandardCharsets.UTF_8);
    }

    /** Runs the main looper, moving its clock on, until the condition holds (10 s of the clock at most). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        drawUntil(null, done);
    }

    /** Runs the main looper and draws frames of the renderer (when there is one) until the condition holds. */
    public static void drawUntil(GlRenderer renderer, BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms cap the looper clock at 10 s.
        for (int i = 0; i < 500; i++) {
            // Checked before any work, so a condition that already holds returns at once, with no
            // frame drawn.
            if (done.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // idleFor moves only the looper's clock; the short real sleep gives work on other
            // threads time to get on.
            Thread.sleep(5);
            if (renderer != null) {
                renderer.onDrawFrame(null);
            }
        }
        fail("timed out");
    }

    /** How many of the signal's listeners the class (or its inner classes and lambdas) made. */
    public static int listeners(Signal<?> signal, Class<?> owner) {
        try {
            Field field = Signal.class.getDeclaredField("listeners");
            field.setAccessible(true);
            // Inner classes and lambdas get names that start with the owner's name (Owner$1,
            // Owner$$Lambda...), so a prefix match counts them.
            return (int) ((List<?>) field.get(signal)).stream().filter(l -> l.getClass().getName().startsWith(owner.getName())).count();
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    /** The display tree, a node a line: class, name, position, alpha; a text label's text. */
    public static String dump(DisplayObject d) {
        StringBuilder out = new StringBuilder();
        dump(d, "", out);
        return out.toString();
    }

    private static void dump(DisplayObject d, String indent, StringBuilder out) {
        out.append(indent).append(d.getClass().getSimpleName());
        if (d.name != null) {
            out.append(" \"").append(d.name).append('"');
        }
        // Locale.US keeps the decimal point a dot, so dumps compare equal under any default
        // locale.
        out.append(String.format(Locale.US, " x=%.1f y=%.1f alpha=%.2f", d.getX(), d.getY(), d.getAlpha()));
        if (d.getScaleX() != 1 || d.getScaleY() != 1) {
            // Only the x scale is printed, and only when either scale is off 1.
            out.append(String.format(Locale.US, " scale=%.2f", d.getScaleX()));
        }
        if (!d.isVisible()) {
            out.append(" hidden");
        }
        if (d instanceof TextLabel) {
            out.append(" text=\"").append(((TextLabel) d).getText()).append('"');
        }
        if (d instanceof Stage) {
            out.append(" size=").append(((Stage) d).getWidth()).append('x').append(((Stage) d).getHeight());
        }
        out.append('\n');
        // A text label is a container, but its children are left out; its text stands for them.
        if (d instanceof Container && !(d instanceof TextLabel)) {
            for (DisplayObject child : ((Container) d).getChildren()) {
                dump(child, indent + "  ", out);
            }
        }
    }
}
