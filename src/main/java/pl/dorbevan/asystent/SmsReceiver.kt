/*
 * Handles incoming SMS broadcasts by grouping the intent's message parts by sender, joining their
 * bodies in arrival order, and passing each sender's full text to AutoEngine.onEvent inside an
 * async block, tagged as Source.SMS.
 */
package pl.dorbevan.asystent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        // sklej części wiadomości podzielonej na kilka SMS-ów z tego samego numeru
        val byNumber = LinkedHashMap<String, StringBuilder>()
        for (m in msgs) {
            // A null sender falls into the empty-string key, which is skipped later as blank, and
            // a null body appends nothing.
            byNumber.getOrPut(m.originatingAddress ?: "") { StringBuilder() }.append(m.messageBody ?: "")
        }
        val appCtx = context.applicationContext
        async {
            for ((number, body) in byNumber) {
                if (number.isNotBlank()) AutoEngine.onEvent(appCtx, number, body.toString(), Source.SMS)
            }
        }
    }
}
