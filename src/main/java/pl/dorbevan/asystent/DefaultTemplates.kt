/*
 * Holds built-in message texts and a question list as constants. Words in braces, such as {imie}
 * or {termin}, are placeholders that stay in the text as written.
 */
package pl.dorbevan.asystent

object DefaultTemplates {
    const val WELCOME =
        "Dzień dobry, tu {imie} z {firma}. Pracuję {godziny_pracy}. " +
        "Odpowiedz na kilka krótkich pytań, żebym oddzwoniła przygotowana."
    const val CONFIRM = "Dziękuję! Zadzwonię {termin}. {imie}, {firma}"
    const val COMPANY =
        "Dzień dobry, tu {imie}. Jestem już po pracy, oddzwonię jutro po {start_pracy}. " +
        "Jeśli to pilne, napisz proszę, w jakiej sprawie."
    const val CANT_TALK =
        "Nie mogę teraz rozmawiać. Napisz proszę, w jakiej sprawie dzwonisz – " +
        "odezwę się najszybciej, jak to możliwe."
    const val VACATION =
        "Dzień dobry, tu {imie} z {firma}. Jestem na urlopie do {data_powrotu}. " +
        "W pilnych sprawach proszę dzwonić do {zastepca_imie}: {zastepca_numer}. " +
        "Na pozostałe wiadomości odpowiem po powrocie."
    /**
     * One question per line, split by \n. Each line has four |-separated fields: label, type,
     * prompt, and ;-separated options. The options field is empty for the TIME and TEXT? entries.
     */
    const val QUESTIONS = "Język rozmowy|CHOICE|W jakim języku rozmawiamy? / Which language?|polski;English\n" +
        "Czego dotyczy sprawa|CHOICE|Czego dotyczy sprawa?|Oferta pracy;Już pracuję przez Was!;Inne\n" +
        "Kiedy kontakt|TIME|Kiedy możemy się skontaktować? Np. „jutro o 10”|\n" +
        "Imię i nazwisko|TEXT?|Jak masz na imię i nazwisko? (opcjonalnie)|"
}
