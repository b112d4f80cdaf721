/*
 * Lists four message kinds, each with a title and a note on when it is sent.
 */
package pl.dorbevan.asystent

/** Wiadomości: tytuł i opis, kiedy są wysyłane. */
enum class Msg(val title: String, val whenSent: String) {
    SURVEY("Ankieta dla kandydata", "Gdy ktoś dzwoni lub pisze po godzinach (tryb \u201eKandydat\u201d)"),
    COMPANY("Wiadomość \u201eFirma\u201d", "Krótka odpowiedź po godzinach (tryb \u201eFirma\u201d)"),
    CANT("Wiadomość \u201eNie mogę\u201d", "Prośba o opisanie sprawy (tryb \u201eNie mogę\u201d)"),
    VACATION("Wiadomość urlopowa", "Gdy jesteś na urlopie"),
}
