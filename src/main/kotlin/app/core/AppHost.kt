package app.core

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import app.dispatch.HandlerDispatcher
import rs.lib.mp.AppContext
import rs.lib.mp.Threads
import rs.lib.mp.thread.ThreadController
import java.util.concurrent.ArrayBlockingQueue

/**
 * The app-wide host: the main thread's controller, and a worker thread for file and database
 * work off the main and GL threads (the executor, started on first use). Set up once at app start.
 */
class AppHost(@JvmField val mainThread: ThreadController) {
    /** The app's Android context. */
    val context: Context
        get() = AppContext.instance.context

    val executor: ThreadController by lazy {
        val thread = HandlerThread("executor").apply { start() }
        val made = ArrayBlockingQueue<ThreadController>(1)
        // A dispatcher belongs to the thread that makes it, so it is made on the worker.
        Handler(thread.looper).post {
            val dispatcher = HandlerDispatcher(Handler(thread.looper))
            Threads.register(dispatcher, thread)
            made.put(dispatcher)
        }
        made.take()
    }

    companion object {
        @JvmStatic
        lateinit var instance: AppHost
    }
}
