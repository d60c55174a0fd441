package ai.galdator.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * The foreground service that lets a reply finish while galdator is in the
 * background. It holds no state of its own: it is started when a turn begins
 * and stopped when the last turn ends.
 */
class TurnService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each delivered start uses up one pending start. It is clamped at zero so an unmatched
        // delivery cannot drive it negative.
        startsPending = (startsPending - 1).coerceAtLeast(0)
        // After startForegroundService the service must call startForeground promptly; runCatching
        // keeps a refusal from crashing the process.
        val promoted = runCatching {
            startForeground(ONGOING_ID, ongoing(this))
        }
        promoted.onFailure {
            // Android refused the foreground promotion: give up on this start.
            stopRequested = false
            stopSelf()
            // onFailure is inline, so this return leaves onStartCommand itself.
            return START_NOT_STICKY
        }
        // Starts are asynchronous. If the last turn ended while this start was
        // pending, stop right away instead of leaving the service running.
        if (stopRequested && startsPending == 0) {
            // Cleared before stopping so a later start is not stopped by this request.
            stopRequested = false
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // If the process dies, the system does not recreate the service; the next start does.
        return START_NOT_STICKY
    }

    /** The foreground-service time budget elapsed: stop cleanly. */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** The ongoing notification's id. Fixed: there is only ever one. */
        const val ONGOING_ID = 1

        /** The result notifications' id. Results for different threads are
         * kept apart by their tag (see `resultTag`). */
        const val RESULT_ID = 2

        /** Request codes for the PendingIntents that open the app. */
        const val ONGOING_REQUEST = 1
        const val RESULT_REQUEST = 2

        /** One result notification per thread: a newer result replaces an
         * older one for the same thread. */
        fun resultTag(threadId: String?): String = "reply:${threadId.orEmpty()}"

        /** A request code per thread, so each thread's tap opens that thread. */
        fun resultRequestCode(threadId: String?): Int {
            // A null thread falls back to RESULT_REQUEST. Otherwise the code lies in
            // 1000..1073742823; a hash of -1 gives 0x3fffffff + 1000 = 1073742823.
            val value = threadId ?: return RESULT_REQUEST
            // Masked so the code stays non-negative and, offset by 1000, never
            // collides with the fixed request codes.
            return (value.hashCode() and 0x3fffffff) + 1000
        }

        /** The extra carrying the thread to open when a notification is tapped. */
        const val EXTRA_OPEN_THREAD = "open_thread"

        /** Number of turns currently in flight. */
        private val turns = TurnsInFlight()
        /**
         * Starts requested but not yet delivered to onStartCommand.
         */
        private var startsPending = 0
        /**
         * Set when the last turn ended while a start was still pending.
         */
        private var stopRequested = false

        /** Delete retired channels and create any missing ones.
         *
         * Existing channels are left alone, so whatever the user changed on
         * them is kept. */
        fun channel(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            // No retired id may equal a live id. "answers" is only the ANSWERS name; its id is
            // "replies".
            for (id in TurnChannels.RETIRED) {
                if (manager.getNotificationChannel(id) != null) {
                    manager.deleteNotificationChannel(id)
                }
            }
            for (channel in TurnChannels.ALL) {
                // The app cannot change importance, sound or vibration once a channel exists, so
                // only missing channels are built.
                if (manager.getNotificationChannel(channel.id) == null) {
                    val importance = if (channel.headsUp) NotificationManager.IMPORTANCE_HIGH
                    else NotificationManager.IMPORTANCE_DEFAULT
                    val created = NotificationChannel(channel.id, channel.name, importance)
                    created.description = channel.description
                    created.setShowBadge(false)
                    if (!channel.audible) {
                        // A null sound removes the default notification sound.
                        created.setSound(null, null)
                        created.enableVibration(false)
                    }
                    manager.createNotificationChannel(created)
                }
            }
        }

        /** One turn is starting. Starts the service; each call is balanced by
         * a later `finish`. */
        fun start(context: Context) {
            // The working lane must exist before the ongoing notification is posted on it.
            channel(context)
            val service = Intent(context, TurnService::class.java)
            // Counted before the start is requested, so onStartCommand always finds it.
            startsPending += 1
            // A new turn cancels a stop left by an earlier finish, so the pending start keeps the
            // service up.
            stopRequested = false
            turns.began()
            // Android can refuse to start a foreground service from the
            // background; the turn itself must go on regardless.
            if (runCatching { context.startForegroundService(service) }.exceptionOrNull() != null) {
                // No onStartCommand arrives for a refused start, so its pending count is taken
                // back.
                startsPending = (startsPending - 1).coerceAtLeast(0)
            }
        }

        /** That turn has ended: take the ongoing notification down, WITHOUT
         * stopping the service if another turn is still running, then post
         * the result notification, if any. */
        fun finish(context: Context, notification: TurnNotification, threadId: String?) {
            val manager = context.getSystemService(NotificationManager::class.java)
            // True only when the last turn in flight has ended.
            if (turns.ended()) {
                // Stopping now would be followed by the pending start promoting the service again.
                if (startsPending > 0) {
                    // A start is still on its way; it stops the service on arrival.
                    stopRequested = true
                } else {
                    context.stopService(Intent(context, TurnService::class.java))
                }
                // Removes the ongoing notification even if the service never reached the
                // foreground.
                manager?.cancel(ONGOING_ID)
            }
            // None posts nothing, but the bookkeeping above has still run.
            if (notification is TurnNotification.None) return
            // Recreates the answers lane if it is missing, since posting needs it to exist.
            channel(context)
            val title: String
            val body: String?
            when (notification) {
                is TurnNotification.Ready -> {
                    title = TurnNotification.Ready.title; body = null
                }
                is TurnNotification.Failed -> {
                    title = TurnNotification.Failed.title; body = TurnNotification.Failed.body
                }
                is TurnNotification.Working, TurnNotification.None -> return
            }
            val icon = if (notification is TurnNotification.Failed) R.drawable.ic_stat_moon_failed
            else R.drawable.ic_stat_moon_reply
            // Posting can fail (for example without notification permission);
            // that must not crash the caller.
            runCatching {
                // Tag plus fixed id: a new result for a thread replaces the old one. All
                // null-thread results share the tag "reply:".
                manager?.notify(
                    resultTag(threadId), RESULT_ID,
                    result(context, icon, title, body, threadId),
                )
            }
        }

        internal fun open(context: Context, threadId: String?, requestCode: Int): PendingIntent {
            val open = Intent(context, MainActivity::class.java)
                // CLEAR_TOP + SINGLE_TOP: a running MainActivity receives the
                // intent in `onNewIntent` instead of a new instance starting.
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Without a thread, the tap just opens the app.
            if (threadId != null) open.putExtra(EXTRA_OPEN_THREAD, threadId)
            // The same request code reuses the PendingIntent and updates its extra. Per-thread
            // codes keep threads from sharing one.
            return PendingIntent.getActivity(
                context, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /** The builder shared by the ongoing and the result notifications. */
        private fun base(
            context: Context,
            channel: TurnChannel,
            icon: Int,
            title: String,
            body: String?,
            threadId: String?,
            requestCode: Int,
        ): Notification.Builder {
            return Notification.Builder(context, channel.id)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentIntent(open(context, threadId, requestCode))
                .apply {
                    if (body != null) setContentText(body)
                }
        }

        /** The ongoing notification shown while the service runs in the foreground. */
        private fun ongoing(context: Context): Notification {
            // A null thread means tapping the ongoing notification opens the app without choosing
            // a thread.
            return base(
                context, TurnChannels.WORKING, R.drawable.ic_stat_moon,
                TurnNotification.Working.title, TurnNotification.Working.body, null, ONGOING_REQUEST,
            )
                .setOngoing(true)
                .setShowWhen(false)
                .apply {
                    // Show the notification right away instead of after
                    // Android's foreground-service display delay.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // This builder method exists only from Android 12 (S), hence the guard.
                        setForegroundServiceBehavior(
                            Notification.FOREGROUND_SERVICE_IMMEDIATE,
                        )
                    }
                }
                .build()
        }

        /** A result notification. Dismissed on tap, private on the lock
         * screen, where a public version without the tap action is shown. */
        private fun result(
            context: Context,
            icon: Int,
            title: String,
            body: String?,
            threadId: String?,
        ): Notification {
            // Built without base, so the lock-screen version has no tap action.
            val redacted = Notification.Builder(context, TurnChannels.ANSWERS.id)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .apply {
                    if (body != null) setContentText(body)
                }

            return base(
                context, TurnChannels.ANSWERS, icon, title, body,
                threadId, resultRequestCode(threadId),
            )
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(redacted.build())
                .build()
        }
    }
}
