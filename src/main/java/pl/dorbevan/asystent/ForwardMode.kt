/*
 * Call forwarding modes, each with its Polish display label.
 */
package pl.dorbevan.asystent

/** Tryb przekazywania połączeń. */
enum class ForwardMode(val label: String) {
    OFF("Wyłączone"),
    NO_ANSWER("Gdy nie odbieram"),
    ALL("Wszystkie")
}
