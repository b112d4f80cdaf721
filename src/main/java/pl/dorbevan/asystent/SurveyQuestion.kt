package pl.dorbevan.asystent

/** Pytanie ankiety: etykieta, treść, typ odpowiedzi i ewentualne opcje wyboru. */
data class SurveyQuestion(
    val label: String,
    val text: String,
    val type: Type,
    val options: List<String> = emptyList(),
    val optional: Boolean = false
) {
    /**
     * The type decides how an answer is collected; options matter only for CHOICE.
     */
    enum class Type { CHOICE, TIME, TEXT, YES_NO }
}
