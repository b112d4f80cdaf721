/*
 * Value record keeping one labelled entry in both its raw and parsed string forms.
 */
package pl.dorbevan.asystent

data class Answer(val label: String, val raw: String, val parsed: String)
