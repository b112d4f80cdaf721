/*
 * Event origin, call or SMS, each with a display label.
 */
package pl.dorbevan.asystent

enum class Source(val label: String) { CALL("połączenie"), SMS("SMS") }
