package pl.dorbevan.asystent

/** Aktywna sesja ankiety. */
data class Session(
    val number: String,
    val idx: Int,
    val retry: Int,
    val cardId: Long,
    val started: Long,
    val last: Long,
)
