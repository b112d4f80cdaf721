/*
 * Turns a preferences DataStore into a typed Settings snapshot and writes individual keys back.
 * Reads go through one Flow that rebuilds Settings on every data emission. Each field falls back
 * to the value of a fresh Settings() when its key is absent or cannot be parsed. Writes go through
 * edit, so the Flow emits again after each write. Removing a key is therefore how a field returns
 * to its default.
 */
package pl.dorbevan.asystent

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Repozytorium ustawień: jeden Flow do UI, metody zapisu kluczy. */
class SettingsRepository(private val context: Context) {

    /**
     * Enum modes are stored by name, and an unknown name makes valueOf throw; runCatching turns
     * that into null and so into the default. Work days are read from text: "1,3,5" becomes
     * {1,3,5}, and pieces that are not numbers are dropped.
     */
    val settings: Flow<Settings> = context.dataStore.data.map { p ->
        Settings(
            automatEnabled = p[Keys.automatEnabled] ?: Settings().automatEnabled,
            replyMode = p[Keys.replyMode]?.let { runCatching { ReplyMode.valueOf(it) }.getOrNull() }
                ?: Settings().replyMode,
            skipDate = p[Keys.skipDate] ?: Settings().skipDate,
            recruiterName = p[Keys.recruiterName] ?: Settings().recruiterName,
            companyName = p[Keys.companyName] ?: Settings().companyName,
            workStartMin = p[Keys.workStartMin] ?: Settings().workStartMin,
            workEndMin = p[Keys.workEndMin] ?: Settings().workEndMin,
            workDays = p[Keys.workDays]
                ?.split(",")?.mapNotNull { it.toIntOrNull() }?.toSet() ?: Settings().workDays,
            excludeCompany = p[Keys.excludeCompany] ?: Settings().excludeCompany,
            stripDiacritics = p[Keys.stripDiacritics] ?: Settings().stripDiacritics,
            dryRun = p[Keys.dryRun] ?: Settings().dryRun,
            vacationEnabled = p[Keys.vacationEnabled] ?: Settings().vacationEnabled,
            vacationFrom = p[Keys.vacationFrom] ?: Settings().vacationFrom,
            vacationTo = p[Keys.vacationTo] ?: Settings().vacationTo,
            substituteName = p[Keys.substituteName] ?: Settings().substituteName,
            substituteNumber = p[Keys.substituteNumber] ?: Settings().substituteNumber,
            forwardMode = p[Keys.forwardMode]?.let { runCatching { ForwardMode.valueOf(it) }.getOrNull() }
                ?: Settings().forwardMode,
            forwardActive = p[Keys.forwardActive] ?: Settings().forwardActive,
            giveSubstituteNumber = p[Keys.giveSubstituteNumber] ?: Settings().giveSubstituteNumber,
            urgentToSubstitute = p[Keys.urgentToSubstitute] ?: Settings().urgentToSubstitute,
            summaryToSubstitute = p[Keys.summaryToSubstitute] ?: Settings().summaryToSubstitute,
            welcomeTemplate = p[Keys.welcomeTemplate] ?: Settings().welcomeTemplate,
            surveyQuestionsText = p[Keys.surveyQuestionsText] ?: Settings().surveyQuestionsText,
            companyTemplate = p[Keys.companyTemplate] ?: Settings().companyTemplate,
            cantTalkTemplate = p[Keys.cantTalkTemplate] ?: Settings().cantTalkTemplate,
            vacationTemplate = p[Keys.vacationTemplate] ?: Settings().vacationTemplate,
            confirmTemplate = p[Keys.confirmTemplate] ?: Settings().confirmTemplate,
        )
    }

    /**
     * The shared type T ties the value to the key's declared type, so a key cannot be written with
     * a value of another type.
     */
    suspend fun <T> set(key: Preferences.Key<T>, value: T) {
        context.dataStore.edit { it[key] = value }
    }

    /**
     * Sorting makes the stored text stable, so {5,1,3} is saved as "1,3,5". An empty set is saved
     * as "" and reads back as an empty set rather than the default.
     */
    suspend fun setWorkDays(days: Set<Int>) {
        context.dataStore.edit { it[Keys.workDays] = days.sorted().joinToString(",") }
    }

    /** Przywraca domyślne wiadomości usuwając je z ustawień. */
    suspend fun resetTemplates() {
        // All six removals run in one edit, so the Flow sees them together and emits one snapshot
        // with the default messages.
        context.dataStore.edit {
            it.remove(Keys.welcomeTemplate)
            it.remove(Keys.surveyQuestionsText)
            it.remove(Keys.companyTemplate)
            it.remove(Keys.cantTalkTemplate)
            it.remove(Keys.vacationTemplate)
            it.remove(Keys.confirmTemplate)
        }
    }
}
