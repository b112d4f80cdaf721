package pl.dorbevan.asystent

/** Wiersz dziennika zdarzeń. */
data class LogRow(
    val id: Long,
    val number: String,
    val direction: String,
    val text: String,
    val status: String,
    val ts: Long,
)
