/*
 * Sends an SMS through the platform SmsManager and turns the outcome, including exceptions, into a
 * status string instead of throwing.
 */
package pl.dorbevan.asystent

import android.content.Context
import android.telephony.SmsManager

class SmsSender(private val context: Context) : MessageSender {
    /** Wysyła wiadomość bez dialogu systemowego. Zwraca etykietę statusu do prezentacji. */
    override fun send(number: String, text: String): String {
        return try {
            val sm = context.getSystemService(SmsManager::class.java)
            // divideMessage splits the text by encoding limits, and more than one part needs the
            // multipart call. No sent or delivery intents are passed, so success only means the
            // call did not throw.
            val parts = sm.divideMessage(text)
            if (parts.size > 1)
                sm.sendMultipartTextMessage(number, null, parts, null, null)
            else
                sm.sendTextMessage(number, null, text, null, null)
            "WYSŁANO"
        } catch (e: SecurityException) {
            "BŁĄD – brak uprawnienia SMS"
        } catch (e: Exception) {
            "BŁĄD – ${e.javaClass.simpleName}"
        }
    }
}
