package pl.dorbevan.asystent

import android.app.Application
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Settings writes go through this repository; the view model only launches them in its scope.
     */
    private val repo = SettingsRepository(app)

    /** null przed pierwszym odczytem */
    val settings: StateFlow<Settings?> = repo.settings.stateIn(
        viewModelScope, SharingStarted.Eagerly, null
    )

    /**
     * Fire-and-forget: the write is launched and not awaited, so a read right after may still see
     * the old value; a caller that must see it joins the returned Job.
     */
    fun <T> set(key: Preferences.Key<T>, value: T) = viewModelScope.launch { repo.set(key, value) }

    fun setWorkDays(days: Set<Int>) {
        viewModelScope.launch { repo.setWorkDays(days) }
    }

    /** jedno-dniowa blokada — data dzisiejsza ISO lub puste = wyłącz */
    fun skipToday(skip: Boolean) {
        set(Keys.skipDate, if (skip) LocalDate.now().toString() else "")
    }

    /** symulacja zdarzenia przychodzącego (tryb testowy) */
    fun simulate(number: String, text: String?, source: Source) {
        // Runs on IO with simulate = true, so the engine receives the event flagged as
        // simulated.
        viewModelScope.launch(Dispatchers.IO) {
            AutoEngine.onEvent(getApplication(), number, text, source, simulate = true)
        }
    }

    /** czyści dane w bazie */
    fun clearData() {
        viewModelScope.launch(Dispatchers.IO) {
            // Clears the database only; settings and templates in the repository are not touched
            // here.
            Db.get(getApplication()).clearAll()
        }
    }

    /** "Przywróć domyślne treści wszystkich szablonów" */
    fun resetTemplates() {
        viewModelScope.launch { repo.resetTemplates() }
    }
}
