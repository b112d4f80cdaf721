package pl.dorbevan.asystent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CallLog
import android.telephony.TelephonyManager
import kotlinx.coroutines.delay

/**
 * Tracks phone-state broadcasts: RINGING records the number, OFF_HOOK marks the
 * call as answered. If the call ends (IDLE) without an answer, it was missed and
 * we run the policy.
 */
class CallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        // A broadcast without a state is ignored and the stored call state is left as it was.
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        val p = context.getSharedPreferences("call_state", Context.MODE_PRIVATE)

        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                // Each ring resets answered; a blank number leaves any stored number in place.
                p.edit().putBoolean("ringing", true).putBoolean("answered", false)
                    .apply { if (!number.isNullOrBlank()) putString("number", number) }
                    .apply()
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                p.edit().putBoolean("answered", true).apply()
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                // Missed means it rang and never went off-hook; an outgoing call never sets
                // ringing, so it never counts.
                val missed = p.getBoolean("ringing", false) && !p.getBoolean("answered", false)
                val number = p.getString("number", null)
                // Cleared on every IDLE so the next call starts from defaults.
                p.edit().clear().apply()
                if (missed) {
                    val app = context.applicationContext
                    // Without a number from the broadcast, fall back to the call log
                    // for the last missed call.
                    async {
                        // Calls carry no text, so null is passed as the message.
                        val caller = number ?: lastMissedFromLog(app)
                        if (!caller.isNullOrBlank()) {
                            AutoEngine.onEvent(app, caller, null, Source.CALL)
                        }
                    }
                }
            }
        }
    }

    /**
     * Number of the most recent missed or rejected call from the last minute,
     * or null if the call log is not readable.
     */
    private suspend fun lastMissedFromLog(context: Context): String? {
        // Without call log permission the lookup returns null and no event is sent.
        if (context.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG)
            != PackageManager.PERMISSION_GRANTED
        ) return null
        delay(2500) // give the call log time to record the entry
        // Only entries from the last 60 s count, so an older missed call is not picked up.
        val since = System.currentTimeMillis() - 60_000
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.NUMBER),
            "${CallLog.Calls.TYPE} IN (?,?) AND ${CallLog.Calls.DATE} > ?",
            arrayOf(CallLog.Calls.MISSED_TYPE.toString(), CallLog.Calls.REJECTED_TYPE.toString(), since.toString()),
            "${CallLog.Calls.DATE} DESC",
        )?.use { if (it.moveToFirst()) return it.getString(0) }
        return null
    }
}
