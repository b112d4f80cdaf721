package pl.dorbevan.asystent

import android.content.Context
import androidx.compose.runtime.MutableIntState

/** wykonaj akcję na karcie (DONE / DELETE) i odśwież listę */
internal suspend fun applyCardAction(ctx: Context, action: String, card: Card, refresh: MutableIntState) {
    val db = Db.get(ctx)
    when (action) {
        "DONE" -> db.setStatus(card.id, "DONE", System.currentTimeMillis())
        "DELETE" -> db.deleteCard(card.id)
    }
    // Runs for every action string, including unknown ones that change nothing in the database.
    refresh.intValue++
}
