/*
 * Persistence contract for per-number state: opt-out expiry, conversation sessions, cards with
 * kind and status, the time of the last automatic reply, and a log of messages with direction and
 * status.
 */
package pl.dorbevan.asystent

interface Store {
    fun optOutUntil(number: String): Long
    /**
     * The default maximum age is 24 hours, 86,400,000 ms.
     */
    fun expireSessions(nowMs: Long, maxAgeMs: Long = 24L * 60 * 60 * 1000)
    fun getSession(number: String): Session?
    fun saveSession(s: Session)
    fun deleteSession(number: String)
    fun getCard(id: Long): Card?
    fun updateCard(c: Card)
    fun setStatus(id: Long, status: String, now: Long)
    fun insertCard(number: String, source: String, kind: String, status: String, note: String, now: Long): Long
    fun openCardFor(number: String, kinds: List<String>, since: Long): Card?
    fun lastAuto(number: String): Long
    fun setLastAuto(number: String, ts: Long)
    fun setOptOut(number: String, until: Long)
    fun log(number: String, direction: String, text: String, status: String, ts: Long)
}
