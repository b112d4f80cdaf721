/*
 * The three reply modes, each with a Polish label.
 */
package pl.dorbevan.asystent

enum class ReplyMode(val label: String) {
    CANDIDATE("Kandydat"),
    COMPANY("Firma"),
    CANT_TALK("Nie mogę")
}
