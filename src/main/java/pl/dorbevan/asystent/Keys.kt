/*
 * Declares the typed DataStore preference keys for the app's settings, one property per setting,
 * each named by the same string as the property. The keys cover reply settings and working hours,
 * vacation with a substitute and call forwarding, automations involving the substitute, and
 * message templates.
 */
package pl.dorbevan.asystent

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/** Klucze DataStore. */
object Keys {
    /**
     * Stored values are looked up by these name strings, so renaming one leaves data saved under
     * the old name unread.
     */
    val automatEnabled = booleanPreferencesKey("automatEnabled")
    val replyMode = stringPreferencesKey("replyMode")
    val skipDate = stringPreferencesKey("skipDate")
    val recruiterName = stringPreferencesKey("recruiterName")
    val companyName = stringPreferencesKey("companyName")
    /** Początek i koniec pory pracy (minuty). */
    val workStartMin = intPreferencesKey("workStartMin")
    /**
     * Holds minutes as an int, like workStartMin, and nothing here enforces a range or an order
     * between the two.
     */
    val workEndMin = intPreferencesKey("workEndMin")
    /** Dni tygodnia z odpowiedzią. */
    val workDays = stringPreferencesKey("workDays")
    val excludeCompany = booleanPreferencesKey("excludeCompany")
    /** Usuwanie polskich znaków. */
    val stripDiacritics = booleanPreferencesKey("stripDiacritics")
    /** Tryb próbny. */
    val dryRun = booleanPreferencesKey("dryRun")

    // urlop i zastępstwo
    val vacationEnabled = booleanPreferencesKey("vacationEnabled")
    /**
     * Vacation bounds are plain strings, so their format is set by whatever code writes them.
     */
    val vacationFrom = stringPreferencesKey("vacationFrom")
    val vacationTo = stringPreferencesKey("vacationTo")
    val substituteName = stringPreferencesKey("substituteName")
    val substituteNumber = stringPreferencesKey("substituteNumber")
    /** Tryb przekierowania urlopowego. */
    val forwardMode = stringPreferencesKey("forwardMode")
    /**
     * This flag is separate from forwardMode, so the chosen mode and whether forwarding is on are
     * stored independently.
     */
    val forwardActive = booleanPreferencesKey("forwardActive")

    // automaty treściowe
    val giveSubstituteNumber = booleanPreferencesKey("giveSubstituteNumber")
    val urgentToSubstitute = booleanPreferencesKey("urgentToSubstitute")
    val summaryToSubstitute = booleanPreferencesKey("summaryToSubstitute")

    // szablony
    val welcomeTemplate = stringPreferencesKey("welcomeTemplate")
    /**
     * All survey questions share one string value rather than a list.
     */
    val surveyQuestionsText = stringPreferencesKey("surveyQuestionsText")
    val companyTemplate = stringPreferencesKey("companyTemplate")
    val cantTalkTemplate = stringPreferencesKey("cantTalkTemplate")
    val vacationTemplate = stringPreferencesKey("vacationTemplate")
    val confirmTemplate = stringPreferencesKey("confirmTemplate")
}
