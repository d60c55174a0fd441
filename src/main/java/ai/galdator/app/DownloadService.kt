package ai.galdator.app

import ai.galdator.providers.LocalModelDownloader
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.annotation.VisibleForTesting

/**
 * Foreground service that keeps the process alive while model downloads
 * run. It does no download work itself; [reflect] starts and stops it
 * from the current list of download jobs.
 */
class DownloadService : Service() {
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // This start has been delivered; count it before anything can throw.
        startsPending = (startsPending - 1).coerceAtLeast(0)
        // Every start made through startForegroundService must be answered by startForeground, so
        // this runs on each command, showing the latest text and percent.
        runCatching {
            startForeground(NOTIFICATION_ID, notification(this, lastText, lastPercent))
        }.onFailure {
            // The service couldn't go foreground: stop trying until the
            // job list empties, and drop the notification.
            if (running) refused = true
            running = false
            stopRequested = false
            getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
            stopSelf()
            return START_NOT_STICKY
        }
        // Waits for every start still in flight, so each one reaches startForeground before the
        // service stops.
        if (stopRequested && startsPending == 0) {
            // The last download left the list while this start was
            // still in flight.
            stopRequested = false
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * The foreground time limit ran out: stop, and don't start again
     * until the job list empties.
     */
    override fun onTimeout(
        startId: Int,
        fgsType: Int,
    ) {
        if (running) refused = true
        running = false
        getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // Not a bound service.
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * State lives here rather than on the instance, so reflect and the running service share it
     * for the life of the process.
     */
    companion object {
        const val CHANNEL_DOWNLOADS = "downloads"
        const val NOTIFICATION_ID = 3
        private var running = false
        private var startsPending = 0
        private var stopRequested = false

        // Counts start attempts so tests can check them.
        @VisibleForTesting
        internal var startRequests = 0

        /**
         * Set once a foreground start is refused, so later reflects stay
         * quiet instead of retrying. Cleared when the job list empties.
         */
        private var refused = false

        // The text and percent last shown, so reflecting the same
        // state again doesn't re-post the notification.
        private var lastText = ""
        private var lastPercent = -1

        /**
         * Reflect the current download jobs: start the service while any
         * job that isn't parked remains, update its notification, and stop
         * it once none remain.
         */
        fun reflect(
            context: Context,
            jobs: Collection<LocalModelDownloader.Job>,
        ) {
            // Parked jobs don't keep the service alive.
            val visible = jobs.filter { !it.parked }
            // An empty list clears refused, so the next download may try to start again.
            if (visible.isEmpty()) {
                refused = false
                if (running) stop(context)
                return
            }
            if (refused) return
            val first = visible.first()
            val name = first.model.displayName.lowercase()
            // For example, two visible jobs led by "Llama" give "llama and 1 more".
            val models = name + if (visible.size > 1) " and ${visible.size - 1} more" else ""
            // For example, a fraction of 0.456 shows 45; values outside 0 to 1 clamp to 0 or 100.
            val percent = (first.fraction * 100).toInt().coerceIn(0, 100)
            if (!running) {
                // No notify here: onStartCommand posts the notification through startForeground.
                start(context, models, percent)
                return
            }
            // Re-posts only on a change, so unchanged progress doesn't rebuild the notification.
            if (models != lastText || percent != lastPercent) {
                lastText = models
                lastPercent = percent
                runCatching {
                    context
                        .getSystemService(NotificationManager::class.java)
                        ?.notify(NOTIFICATION_ID, notification(context, models, percent))
                }
            }
        }

        private fun start(
            context: Context,
            models: String,
            percent: Int,
        ) {
            channel(context)
            lastText = models
            lastPercent = percent
            running = true
            // Counts starts that onStartCommand hasn't seen yet; stop defers to them.
            startsPending++
            stopRequested = false
            startRequests++
            // A refused start marks the service refused instead of retrying.
            runCatching { context.startForegroundService(Intent(context, DownloadService::class.java)) }
                .onFailure {
                    running = false
                    refused = true
                    // This start will never reach onStartCommand, so it no longer counts as
                    // pending.
                    startsPending = (startsPending - 1).coerceAtLeast(0)
                }
        }

        private fun stop(context: Context) {
            running = false
            // While a start is still in flight, let that start stop the
            // service once it arrives.
            if (startsPending > 0) {
                // That start must still reach startForeground, and onStartCommand then stops the
                // service.
                stopRequested = true
            } else {
                context.stopService(Intent(context, DownloadService::class.java))
            }
            // Cancelled on both paths, so the notification goes as soon as the list empties.
            context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        }

        /** Creates the low-importance downloads channel if it doesn't exist yet. */
        private fun channel(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            // An existing channel is left as is, so edits to its name or description here don't
            // reach it.
            if (manager.getNotificationChannel(CHANNEL_DOWNLOADS) != null) return
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_DOWNLOADS, "model downloads", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "while a model downloads to this phone"
                    setShowBadge(false)
                },
            )
        }

        /** Progress notification; indeterminate while [percent] is negative. */
        private fun notification(
            context: Context,
            models: String,
            percent: Int,
        ): Notification {
            val open =
                PendingIntent.getActivity(
                    context,
                    1,
                    Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE,
                )
            return Notification
                .Builder(context, CHANNEL_DOWNLOADS)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("downloading $models")
                .setContentText(if (percent >= 0) "$percent%" else "starting…")
                .setProgress(100, percent.coerceAtLeast(0), percent < 0)
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(open)
                .build()
        }
    }
}
