/*
 * Lists the runtime permissions the app needs, reports which are still missing, and gives each a
 * Polish label.
 */
package pl.dorbevan.asystent

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object Perms {
    /**
     * Built once when the object loads; POST_NOTIFICATIONS is added only on API 33+, matching the
     * check in Notifier.
     */
    private val required = buildList {
        add(Manifest.permission.SEND_SMS)
        add(Manifest.permission.RECEIVE_SMS)
        add(Manifest.permission.READ_PHONE_STATE)
        add(Manifest.permission.READ_CALL_LOG)   // numer nieodebranego połączenia
        if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Keeps the list order; returns an empty list when every permission is granted.
     */
    fun missing(context: Context): List<String> =
        required.filter {
            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }

    fun all(): Array<String> = required.toTypedArray()

    /**
     * An unrecognised permission falls back to its raw name.
     */
    fun label(p: String): String = when (p) {
        Manifest.permission.SEND_SMS -> "wysyłanie SMS"
        Manifest.permission.RECEIVE_SMS -> "odbieranie SMS"
        Manifest.permission.READ_PHONE_STATE -> "wykrywanie połączeń"
        Manifest.permission.POST_NOTIFICATIONS -> "powiadomienia"
        Manifest.permission.READ_CALL_LOG -> "numer nieodebranego połączenia"
        else -> p
    }
}
