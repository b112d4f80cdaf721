package pl.dorbevan.asystent

import android.content.Context

/** Liczniki zakładek (NEW/INCOMPLETE aktywne) */
internal suspend fun countTodo(ctx: Context): Int = Db.get(ctx).countCards(listOf("NEW", "INCOMPLETE"))
