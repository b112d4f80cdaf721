/*
 * Reads log rows only for the LOG tab; any other value skips the database.
 */
package pl.dorbevan.asystent

import android.content.Context
import androidx.compose.runtime.MutableState

/** Zakładka LOG */
internal suspend fun loadLog(ctx: Context, filter: MutableState<String>): List<LogRow> {
    return if (filter.value == "LOG") Db.get(ctx).listLog() else emptyList()
}
