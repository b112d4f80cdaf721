package pl.dorbevan.asystent

import android.content.Context
import java.time.LocalDateTime
import kotlinx.coroutines.flow.first

/**
 * Single entry point for event-triggered runs: loads the current settings,
 * picks the sender (dry run or SMS) and lets Engine handle the event.
 */
object AutoEngine {

    suspend fun onEvent(
        context: Context,
        rawNumber: String?,
        text: String?,
        source: Source,
        simulate: Boolean = false,
    ) {
        // Application context is used so the receiver's short-lived context is not held.
        val app = context.applicationContext
        // Takes only the first emitted settings, a snapshot made when the event arrives.
        val settings = SettingsRepository(app).settings.first()
        // With dryRun on, nothing goes out by SMS.
        val sender = if (settings.dryRun) DryRunSender else SmsSender(app)
        Engine(
            settings = settings,
            db = Db.get(app),
            sender = sender,
            now = LocalDateTime.now(),
            forceAfterHours = simulate,
            notify = { title, body -> Notifier.post(app, title, body) },
        ).handle(rawNumber ?: return, text, source)
    }
}
