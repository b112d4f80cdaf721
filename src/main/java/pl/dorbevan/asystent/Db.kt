/*
 * Stores the app's local state in one SQLite file: cards with their encoded answers, one
 * conversation session per phone number, a per-number record of the last automatic reply and the
 * opt-out deadline, and a message log. Callers share one instance obtained through get. Every
 * public method is @Synchronized on that instance, so threads using it run one at a time. Card
 * reads all go through cardCols and toCard, which must stay in step.
 */
package pl.dorbevan.asystent

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Lokalna baza danych (SQLite): karty, sesje rozmów, ochrona anty-pętlowa, log. */
class Db private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx, "autoresponder.db", null, 1), Store {

    companion object {
        @Volatile private var instance: Db? = null
        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from each creating one. Keeping
         * applicationContext avoids holding on to an Activity.
         */
        fun get(ctx: Context): Db = instance ?: synchronized(this) {
            instance ?: Db(ctx.applicationContext).also { instance = it }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE cards(id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, " +
            "source TEXT, kind TEXT, status TEXT, urgent INTEGER, answers TEXT, scheduled INTEGER, " +
            "note TEXT, created INTEGER, updated INTEGER)")
        // number is the primary key, so each phone number has at most one session row; saveSession
        // relies on this to overwrite it.
        db.execSQL("CREATE TABLE sessions(number TEXT PRIMARY KEY, idx INTEGER, retry INTEGER, " +
            "card_id INTEGER, started INTEGER, last INTEGER)")
        // One row per number; the two setters upsert into it, so writing one column leaves the
        // other unchanged.
        db.execSQL("CREATE TABLE seen(number TEXT PRIMARY KEY, last_auto INTEGER, opt_out_until INTEGER)")
        db.execSQL("CREATE TABLE log(id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, direction TEXT, " +
            "text TEXT, status TEXT, ts INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    // --- odpowiedzi jako tekst (separatory: znaki kontrolne RS i US) ---
    private fun encode(a: List<Answer>) =
        a.joinToString("\u001E") { "${it.label}\u001F${it.raw}\u001F${it.parsed}" }

    /**
     * Reverses encode: records split on RS and fields on US, and a missing field becomes an empty
     * string, so "a<US>b" yields Answer("a", "b", ""). The empty text stored by insertCard gives
     * an empty list.
     */
    private fun decode(s: String?): List<Answer> =
        if (s.isNullOrEmpty()) emptyList()
        else s.split("\u001E").map {
            val p = it.split("\u001F")
            Answer(p.getOrElse(0) { "" }, p.getOrElse(1) { "" }, p.getOrElse(2) { "" })
        }

    /**
     * Reads by column position, so it is only valid for queries selecting cardCols in exactly this
     * order; null name, source, kind, status and note become empty strings.
     */
    private fun Cursor.toCard() = Card(
        id = getLong(0), number = getString(1), name = getString(2) ?: "",
        source = getString(3) ?: "", kind = getString(4) ?: "", status = getString(5) ?: "",
        urgent = getInt(6) == 1, answers = decode(getString(7)),
        scheduled = getLong(8), note = getString(9) ?: "",
        created = getLong(10), updated = getLong(11)
    )

    private val cardCols = "id,number,name,source,kind,status,urgent,answers,scheduled,note,created,updated"

    @Synchronized
    override fun insertCard(number: String, source: String, kind: String, status: String,
                            note: String, now: Long): Long {
        val v = ContentValues().apply {
            put("number", number); put("name", ""); put("source", source); put("kind", kind)
            put("status", status); put("urgent", 0); put("answers", "")
            put("scheduled", 0L); put("note", note)
            put("created", now); put("updated", now)
        }
        // Returns the row id from SQLiteDatabase.insert, or -1 if the insert fails; new cards
        // start non-urgent, unscheduled and with no answers.
        return writableDatabase.insert("cards", null, v)
    }

    @Synchronized
    override fun updateCard(c: Card) {
        val v = ContentValues().apply {
            put("name", c.name); put("status", c.status); put("urgent", if (c.urgent) 1 else 0)
            put("answers", encode(c.answers)); put("scheduled", c.scheduled)
            put("note", c.note); put("updated", c.updated)
        }
        // number, source, kind and created are not written, so they keep their insert-time values;
        // the caller must set c.updated itself.
        writableDatabase.update("cards", v, "id=?", arrayOf(c.id.toString()))
    }

    @Synchronized
    override fun getCard(id: Long): Card? = readableDatabase.rawQuery(
        "SELECT $cardCols FROM cards WHERE id=?", arrayOf(id.toString())
    ).use { if (it.moveToFirst()) it.toCard() else null }

    @Synchronized
    fun listCards(statuses: List<String>): List<Card> {
        // One placeholder per status, e.g. ["A","B"] gives IN (?,?); results list urgent cards
        // first, then newest first.
        val ph = statuses.joinToString(",") { "?" }
        return readableDatabase.rawQuery(
            "SELECT $cardCols FROM cards WHERE status IN ($ph) ORDER BY urgent DESC, created DESC",
            statuses.toTypedArray()
        ).use { c -> buildList { while (c.moveToNext()) add(c.toCard()) } }
    }

    @Synchronized
    fun countCards(statuses: List<String>): Int {
        val ph = statuses.joinToString(",") { "?" }
        return readableDatabase.rawQuery("SELECT COUNT(*) FROM cards WHERE status IN ($ph)",
            statuses.toTypedArray()).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    @Synchronized
    override fun setStatus(id: Long, status: String, now: Long) {
        // Touches only status and updated, unlike updateCard, which rewrites every editable field
        // from the Card.
        writableDatabase.execSQL("UPDATE cards SET status=?, updated=? WHERE id=?", arrayOf(status, now, id))
    }

    @Synchronized
    fun deleteCard(id: Long) {
        writableDatabase.delete("cards", "id=?", arrayOf(id.toString()))
    }

    @Synchronized
    override fun openCardFor(number: String, kinds: List<String>, since: Long): Card? {
        val kp = kinds.joinToString(",") { "?" }
        // najnowsza karta danego rodzaju o statusie NEW, utworzona nie wcześniej niż `since`
        val args = (listOf(number) + kinds + listOf(since.toString())).toTypedArray()
        return readableDatabase.rawQuery(
            "SELECT $cardCols FROM cards WHERE number=? AND kind IN ($kp) AND status='NEW' " +
            "AND created>=? ORDER BY created DESC LIMIT 1", args
        ).use { if (it.moveToFirst()) it.toCard() else null }
    }

    // --- sesje ---
    @Synchronized
    override fun getSession(number: String): Session? = readableDatabase.rawQuery(
        "SELECT number,idx,retry,card_id,started,last FROM sessions WHERE number=?", arrayOf(number)
    ).use { if (it.moveToFirst()) Session(it.getString(0), it.getInt(1), it.getInt(2),
        it.getLong(3), it.getLong(4), it.getLong(5)) else null }

    @Synchronized
    override fun saveSession(s: Session) {
        val v = ContentValues().apply {
            put("number", s.number); put("idx", s.idx); put("retry", s.retry)
            put("card_id", s.cardId); put("started", s.started); put("last", s.last)
        }
        // CONFLICT_REPLACE swaps out any existing row for the same number, so one call both
        // inserts and updates.
        writableDatabase.insertWithOnConflict("sessions", null, v, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized
    override fun deleteSession(number: String) {
        writableDatabase.delete("sessions", "number=?", arrayOf(number))
    }

    @Synchronized
    override fun expireSessions(nowMs: Long, maxAgeMs: Long) {
        // usuwa sesje nieaktywne dłużej niż maxAgeMs
        writableDatabase.delete("sessions", "last<?", arrayOf((nowMs - maxAgeMs).toString()))
    }

    // --- ochrona anty-pętlowa i rezygnacja (per numer) ---
    @Synchronized
    override fun lastAuto(number: String): Long = readableDatabase.rawQuery(
        "SELECT last_auto FROM seen WHERE number=?", arrayOf(number)
    ).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    /**
     * Like lastAuto, a number with no seen row reads as 0.
     */
    @Synchronized
    override fun optOutUntil(number: String): Long = readableDatabase.rawQuery(
        "SELECT opt_out_until FROM seen WHERE number=?", arrayOf(number)
    ).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    @Synchronized
    override fun setLastAuto(number: String, ts: Long) {
        // A new row gets opt_out_until 0; on an existing row only last_auto changes, so an active
        // opt-out is kept.
        writableDatabase.execSQL(
            "INSERT INTO seen(number,last_auto,opt_out_until) VALUES(?,?,0) " +
            "ON CONFLICT(number) DO UPDATE SET last_auto=excluded.last_auto",
            arrayOf(number, ts))
    }

    @Synchronized
    override fun setOptOut(number: String, until: Long) {
        // Mirrors setLastAuto: a new row gets last_auto 0, and an update changes only
        // opt_out_until.
        writableDatabase.execSQL(
            "INSERT INTO seen(number,last_auto,opt_out_until) VALUES(?,0,?) " +
            "ON CONFLICT(number) DO UPDATE SET opt_out_until=excluded.opt_out_until",
            arrayOf(number, until))
    }

    // --- log ---
    @Synchronized
    override fun log(number: String, direction: String, text: String, status: String, ts: Long) {
        val v = ContentValues().apply {
            put("number", number); put("direction", direction); put("text", text)
            put("status", status); put("ts", ts)
        }
        writableDatabase.insert("log", null, v)
    }

    /**
     * Newest first; rows with equal ts are ordered by id, so the later insert comes first. limit
     * caps the number of rows.
     */
    @Synchronized
    fun listLog(limit: Int = 100): List<LogRow> = readableDatabase.rawQuery(
        "SELECT id,number,direction,text,status,ts FROM log ORDER BY ts DESC, id DESC LIMIT ?",
        arrayOf(limit.toString())
    ).use { buildList { while (it.moveToNext()) add(LogRow(
        it.getLong(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getLong(5))) } }

    @Synchronized
    fun clearAll() {
        // Deletes rows but keeps the tables; AUTOINCREMENT ids in cards and log keep counting past
        // their previous maximum instead of restarting.
        for (t in listOf("cards", "sessions", "seen", "log")) writableDatabase.delete(t, null, null)
    }
}
