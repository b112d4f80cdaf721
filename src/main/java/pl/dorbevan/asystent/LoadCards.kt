/*
 * Maps the selected tab name to the card statuses read from Db; any other tab value returns an
 * empty list without touching the database.
 */
package pl.dorbevan.asystent

import android.content.Context
import androidx.compose.runtime.MutableState

/** Zakładki TODO (NEW/INCOMPLETE) i DONE (DONE/STOPPED) */
internal suspend fun loadCards(ctx: Context, filter: MutableState<String>): List<Card> {
    return when (filter.value) {
        "TODO" -> Db.get(ctx).listCards(listOf("NEW", "INCOMPLETE"))
        "DONE" -> Db.get(ctx).listCards(listOf("DONE", "STOPPED"))
        else -> emptyList()
    }
}
