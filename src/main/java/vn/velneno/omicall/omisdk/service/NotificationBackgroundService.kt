package vn.velneno.omicall.omisdk.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import java.util.concurrent.ConcurrentHashMap

/**
 * A started service whose jobs run one after another on its own thread, which has a Looper so
 * that a job can make timers and handlers.
 */
abstract class NotificationBackgroundService : Service() {
    /**
     * The thread starts when the object is built, so its looper exists before any job is posted.
     * With one thread, jobs run in post order and never overlap.
     */
    private val jobThread = HandlerThread(javaClass.simpleName).apply { start() }
    private val jobHandler = Handler(jobThread.looper)

    fun enqueueJob(job: () -> Unit) {
        jobHandler.post(job)
    }

    override fun onCreate() {
        super.onCreate()
        running.add(javaClass.name)
    }

    override fun onDestroy() {
        running.remove(javaClass.name)
        // quitSafely still runs jobs that are already due; anything posted after this point is
        // dropped.
        jobThread.quitSafely()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Holds class names, so each service class counts once, however many instances exist.
         */
        private val running = ConcurrentHashMap.newKeySet<String>()

        /**
         * True between the service's creation and its destruction.
         */
        fun serviceRunning(context: Context, serviceClass: Class<*>): Boolean {
            return running.contains(serviceClass.name)
        }
    }
}
