/*
 * Builds and posts the export notifications on one low-importance channel, which init registers
 * during construction so every builder below has a channel to target. Progress updates all post
 * under NOTIFICATION_ID, so each call replaces the previous ongoing notice instead of stacking a
 * new one. Completed and failed results use NOTIFICATION_ID + 1 and + 2, so they stay visible
 * after cancelNotification clears the progress slot. createProgressNotification and
 * createIndeterminateNotification only return a Notification, while updateProgress and
 * updateProgressWithDetails post directly. Tapping a progress notice opens MainActivity, and its
 * Cancel action sends a broadcast limited to this app's package.
 */
package com.lanlavel.export

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.lanlavel.MainActivity

/**
 * Manages progress notifications for video export
 */
class ExportNotificationManager(
    private val context: Context,
) {
    companion object {
        /**
         * Public so code outside this class can target the same channel; every builder in this
         * class uses it.
         */
        const val CHANNEL_ID = "export_channel"
        private const val CHANNEL_NAME = "Video Export"
        private const val CHANNEL_DESCRIPTION = "Shows video export progress"

        /**
         * Base slot for the ongoing progress notice; the result notices are offset from it, giving
         * 1001 for progress, 1002 for complete and 1003 for failed.
         */
        const val NOTIFICATION_ID = 1001
    }

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Runs on every construction; creating a channel that already exists with the same ID does
        // not duplicate it.
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW, // Low importance = no sound
            ).apply {
                description = CHANNEL_DESCRIPTION
                // Keeps the long-running export notice from adding a badge to the launcher icon.
                setShowBadge(false)
            }
        notificationManager.createNotificationChannel(channel)
    }

    fun createProgressNotification(
        fileName: String,
        progress: Int,
        currentFrame: Int,
        totalFrames: Int,
    ): Notification {
        // Intent to open app when tapped
        val contentIntent =
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        // Intent for cancel button
        val cancelIntent =
            PendingIntent.getBroadcast(
                context,
                0,
                Intent(
                    "com.lanlavel.action.CANCEL_EXPORT",
                ).apply {
                    // Setting the package makes the implicit cancel action deliverable only to
                    // receivers inside this app.
                    setPackage(context.packageName)
                },
                PendingIntent.FLAG_IMMUTABLE,
            )

        // setProgress treats progress as a percent of 100, so a value of 42 fills 42% of the bar;
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notice at once rather than
        // deferring it.
        return NotificationCompat
            .Builder(context, CHANNEL_ID)
            .setContentTitle("Exporting video")
            .setContentText("$fileName - $progress%")
            .setSubText("Frame $currentFrame / $totalFrames")
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .setProgress(100, progress, false)
            .setOngoing(true) // Cannot be dismissed
            .setOnlyAlertOnce(true) // Don't make sound on updates
            .setContentIntent(contentIntent)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Cancel",
                cancelIntent,
            ).setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /**
     * Create indeterminate progress notification
     */
    fun createIndeterminateNotification(
        fileName: String,
        status: String,
    ): Notification {
        val contentIntent =
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        // A max of 0 with indeterminate set to true draws an animated bar with no percent; this
        // variant has no Cancel action.
        return NotificationCompat
            .Builder(context, CHANNEL_ID)
            .setContentTitle("Exporting video")
            .setContentText(status)
            .setSubText(fileName)
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .setProgress(0, 0, true) // Indeterminate
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    fun updateProgress(
        fileName: String,
        progress: Int,
        currentFrame: Int,
        totalFrames: Int,
    ) {
        // Because setOnlyAlertOnce is set, reposting under the same ID updates the existing notice
        // silently instead of alerting again.
        val notification = createProgressNotification(fileName, progress, currentFrame, totalFrames)
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Update with detailed progress information
     */
    fun updateProgressWithDetails(
        fileName: String,
        progress: Int,
        currentFrame: Int,
        totalFrames: Int,
        fps: Float,
        remainingTime: String,
    ) {
        val contentIntent =
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        val cancelIntent =
            PendingIntent.getBroadcast(
                context,
                0,
                Intent(
                    "com.lanlavel.action.CANCEL_EXPORT",
                ).apply {
                    setPackage(context.packageName)
                },
                PendingIntent.FLAG_IMMUTABLE,
            )

        // String.format uses the default locale, so an fps of 29.97 renders as "30.0 fps", or with
        // a comma decimal mark in some locales.
        val fpsText = String.format("%.1f fps", fps)

        // Unlike createProgressNotification, the percent moves into the title, and the text shows
        // throughput plus the caller-supplied ETA string.
        val notification =
            NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setContentTitle("Exporting: $progress%")
                .setContentText("$fpsText • ETA: $remainingTime")
                .setSubText("$currentFrame / $totalFrames frames")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setProgress(100, progress, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent)
                .addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "Cancel",
                    cancelIntent,
                ).setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build()

        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    fun showCompletedNotification(
        fileName: String,
        outputPath: String,
    ) {
        // Not ongoing and set to auto-cancel, so the user can dismiss the result, unlike the
        // progress notices.
        val notification =
            NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setContentTitle("Export complete")
                .setContentText(fileName)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()

        // A separate slot keeps this result visible after cancelNotification removes the progress
        // notice.
        notificationManager.notify(NOTIFICATION_ID + 1, notification)
    }

    fun showFailedNotification(
        fileName: String,
        error: String,
    ) {
        val notification =
            NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setContentTitle("Export failed")
                .setContentText("$fileName: $error")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()

        // Uses its own slot, so a failure notice does not overwrite a completed notice that is
        // still showing.
        notificationManager.notify(NOTIFICATION_ID + 2, notification)
    }

    /**
     * Cancel progress notification
     */
    fun cancelNotification() {
        // Removes only the progress slot; completed and failed notices posted under the offset IDs
        // are left in place.
        notificationManager.cancel(NOTIFICATION_ID)
    }
}
