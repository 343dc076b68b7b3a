package yo.host.render

import android.opengl.GLSurfaceView

/**
 * Puts a GL view's rendering to sleep while anyone asks: asleep it draws only the frames requested,
 * awake it draws continuously. Requests are counted, so each requestSleep() needs its
 * releaseSleep().
 */
class SleepControl(private val view: GLSurfaceView) {
    private var requests = 0

    fun requestSleep() {
        // Only the first request and the last release switch modes. For example, two requests and
        // then one release stay asleep.
        if (requests++ == 0) view.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    fun releaseSleep() {
        if (--requests == 0) view.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    }
}
