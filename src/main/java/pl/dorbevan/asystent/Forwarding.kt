package pl.dorbevan.asystent

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract

/**
 * Przekierowanie połączeń przez kody operatora (GSM MMI). Nie wysyłamy nic
 * samodzielnie: kod wykonuje wbudowana aplikacja Telefon po zatwierdzeniu przez
 * użytkownika.
 */
object Forwarding {

    /** Ujednolica numer: cyfry + ew. `+`; `00…` → `+…`; format 9-cyfrowy → `+48…`. */
    fun normalizeNumber(raw: String): String {
        val kept = raw.filter { it.isDigit() || it == '+' }
        if (kept.startsWith("+")) return kept
        if (kept.startsWith("00")) return "+" + kept.drop(2)
        // Nine digits are taken as a domestic number: 600100200 becomes +48600100200; other
        // lengths pass unchanged, an empty string included.
        return if (kept.length == 9) "+48$kept" else kept
    }

    /** Kod włączenia przekierowania dla trybu; OFF → null. */
    fun enableCode(mode: ForwardMode, number: String): String? = when (mode) {
        ForwardMode.OFF -> null
        ForwardMode.NO_ANSWER -> "**61*$number#"
        ForwardMode.ALL -> "**21*$number#"
    }

    /** Kod wyłączenia przekierowania dla danego trybu. */
    fun disableCode(mode: ForwardMode): String? = when (mode) {
        ForwardMode.OFF -> null
        // ##004# cancels all conditional forwardings, including busy and unreachable, not only
        // no-answer.
        ForwardMode.NO_ANSWER -> "##004#"
        ForwardMode.ALL -> "##21#"
    }

    /**
     * Otwiera wbudowaną aplikację Telefon z wypełnionym kodem (ACTION_DIAL nie
     * wykonuje kodu sam — użytkownik naciska zieloną słuchawkę).
     */
    fun dial(context: Context, code: String) {
        // Encoding is required: an unescaped '#' would start the URI fragment and be cut from the
        // dialed code.
        val uri = Uri.parse("tel:" + Uri.encode(code))
        // NEW_TASK lets this start from a context that is not an Activity.
        context.startActivity(
            Intent(Intent.ACTION_DIAL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Intent systemowego wyboru numeru z kontaktów. */
    fun pickContactIntent(): Intent =
        Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)

    /** Z URI wybranego kontaktu zdejmuje (nazwa, numer) przez resolver; przy błędzie null. */
    fun readContact(context: Context, uri: Uri): Pair<String, String>? = runCatching {
        context.contentResolver.query(
            uri,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            ),
            null, null, null
        )?.use { c ->
            if (c.moveToFirst()) {
                // Indexes follow the projection order; a null column becomes an empty string.
                val name = c.getString(0).orEmpty()
                val number = normalizeNumber(c.getString(1).orEmpty())
                Pair(name, number)
            } else null
        }
    }.getOrNull()
}
