package yo.host.ui.location;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import yo.lib.gl.stage.StageTesting;

/** App start over given options, waiting for the stand-in server's answers, and screen pictures. */
public final class ScreenTestSupport {
    /** Home London (named "My London"), Moscow recent, both known. */
    public static final String OPTIONS = "{\"locationManager\": {\"homeId\": \"2643743\", \"recents\": [\"524901\"], \"infos\": {"
            + "\"2643743\": {\"server\": {\"id\": \"2643743\", \"name\": \"London\", \"path\": \"2635167/6269131/2643743\", \"utcOffset\": 0}, \"name\": \"My London\"},"
            + "\"524901\": {\"server\": {\"id\": \"524901\", \"name\": \"Moscow\", \"path\": \"2017370/524894/524901\", \"utcOffset\": 3}}}}}";

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private ScreenTestSupport() {
    }

    /** Starts the app again, as Android does, over these options. */
    public static void startApp(String options) throws Exception {
        StageTesting.restart(options);
    }

    /** Runs the main looper until the condition holds (the server answers on its own threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds with a 10 ms sleep each, so about 5 s plus the looper's own work before
        // the test fails.
        for (int i = 0; i < 500; i++) {
            // Idle before the check so tasks posted from the server threads have run when the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /** Draws the activity's window into target/name.png (native graphics). */
    public static void savePng(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so call this only after the window
        // has been laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // "target" is resolved against the working directory and must already exist, or the stream
        // cannot be opened.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
