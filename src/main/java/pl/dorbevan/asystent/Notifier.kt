/*
 * Posts a tapable notification that opens MainActivity, on a channel created on each call. It does
 * nothing when Android 13+ has not granted the notification permission, and each call normally
 * adds a separate notification rather than replacing the previous one.
 */
package pl.dorbevan.asystent

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

object Notifier {
    private const val CHANNEL = "auto"

    fun post(context: Context, title: String, text: String) {
        // The runtime check applies only from API 33; on older versions posting needs no grant, so
        // execution continues.
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return

        val nm = context.getSystemService(NotificationManager::class.java)
        // Recreating a channel with an existing id does not add a duplicate, so calling this on
        // every post is harmless.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL, "Działania automatu",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )

        val openApp = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .build()

        // The id comes from the clock truncated to Int, so posts made in different milliseconds do
        // not overwrite each other.
        nm.notify(System.currentTimeMillis().toInt(), notification)
    }
}
