package pl.dorbevan.asystent

/** Nadawca do testów: niczego nie wysyła. */
object DryRunSender : MessageSender {
    /**
     * The returned text stands in for a send status, so a dry run can be told apart from a real
     * send.
     */
    override fun send(number: String, text: String): String = "TEST – nie wysłano"
}
