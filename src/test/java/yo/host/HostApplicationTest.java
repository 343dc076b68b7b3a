/*
 * Checks that Robolectric's application is HostApplication, and that starting it set the shared
 * app context, the host's main thread, the bitmap manager's context and the Host instance.
 */
package yo.host;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bitmap.BitmapManager;
import app.core.AppHost;
import rs.lib.mp.AppContext;
import rs.lib.mp.Threads;

@RunWith(RobolectricTestRunner.class)
public class HostApplicationTest {

    @Test
    public void appStartSetsUpTheContextTheMainThreadAndTheHost() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof HostApplication);
        assertSame(app, AppContext.instance.getContext());
        assertSame(Threads.getMainController(), AppHost.getInstance().mainThread);
        assertSame(app, BitmapManager.getInstance().getContext());
        assertNotNull(Host.geti());
    }
}
