package ai.galdator.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build

/** Whether the app's most recent recorded exit was a low-memory kill. */
internal fun lastExitWasLowMemory(context: Context): Boolean {
    // getHistoricalProcessExitReasons needs API 30 (R); older devices report false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
    return runCatching {
        // maxNum 1 returns only the newest record; any failure or empty history yields false.
        val info = context.getSystemService(ActivityManager::class.java)
            .getHistoricalProcessExitReasons(context.packageName, 0, 1)
            .firstOrNull()
        info?.reason == ApplicationExitInfo.REASON_LOW_MEMORY
    }.getOrDefault(false)
}
