/*
 * Value record tying a number and name to source, kind and status strings, an urgency flag, a list
 * of Answer entries and Long fields.
 */
package pl.dorbevan.asystent

data class Card(
    val id: Long,
    val number: String,
    val name: String,
    val source: String,
    val kind: String,
    val status: String,
    val urgent: Boolean,
    val answers: List<Answer>,
    val scheduled: Long,
    val note: String,
    val created: Long,
    val updated: Long,
)
