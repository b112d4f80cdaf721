/*
 * Contract for sending a text to a number, returning a String.
 */
package pl.dorbevan.asystent

interface MessageSender {
    fun send(number: String, text: String): String
}
