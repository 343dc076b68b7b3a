package rs.lib.mp

import android.os.Handler
import android.os.Looper
import app.dispatch.HandlerDispatcher
import rs.lib.mp.thread.ThreadController

/**
 * Which thread controller serves which thread. The main thread's controller is made on first use.
 */
object Threads {
    private val controllers = HashMap<Thread, ThreadController>()
    private var main: ThreadController? = null

    @JvmStatic
    fun getMainController(): ThreadController = synchronized(this) {
        // Made under the lock, so two threads never create two main controllers; it is also
        // registered for the main thread.
        main ?: HandlerDispatcher(Handler(Looper.getMainLooper())).also {
            main = it
            controllers[Looper.getMainLooper().thread] = it
        }
    }

    /** The controller of the calling thread, or null when the thread has none. */
    @JvmStatic
    fun getCurrentController(): ThreadController? {
        val thread = Thread.currentThread()
        // The main thread goes through getMainController, so it has a controller even before
        // anything is registered.
        if (thread == Looper.getMainLooper().thread) return getMainController()
        return synchronized(this) { controllers[thread] }
    }

    @JvmStatic
    fun register(controller: ThreadController, thread: Thread) = synchronized(this) {
        // Registering again for the same thread replaces its controller.
        controllers[thread] = controller
    }

    @JvmStatic
    fun unregister(thread: Thread) = synchronized(this) {
        controllers.remove(thread)
    }
}
