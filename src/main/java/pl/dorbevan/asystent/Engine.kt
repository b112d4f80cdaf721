/*
 * Decides how to answer each incoming SMS or missed call, and records every step in the store.
 * handle is the only entry point. It normalizes and filters the number, logs the inbound message,
 * then walks a fixed chain: stop keyword, running survey, reply to a recent Firma/Nie mogę card,
 * 12-hour throttle, vacation, work hours, and finally the configured reply mode. A survey spans
 * several handle calls: startSurvey saves a Session, and each later SMS reaches answer, which
 * moves to the next question or finishes the card. All outgoing text goes through send, so it is
 * logged and optionally stripped of diacritics.
 */
package pl.dorbevan.asystent

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

// ====================================================================
// Silnik automatycznych odpowiedzi (czysta logika - testowalna)
// ====================================================================

/**
 * Obsługuje przychodzące SMS-y i nieodebrane połączenia.
 * Logika tylko na zapisie w bazie i SMS-ach - bez dostępu do systemu Android,
 * więc daje się przetestować poza telefonem przez podmienienie [sender] i [db].
 */
class Engine(
    private val settings: Settings,
    private val db: Store,
    private val sender: MessageSender,
    private val now: LocalDateTime,
    private val forceAfterHours: Boolean = false,
    /** powiadomienie na telefon: (tytuł, treść) */
    private val notify: (String, String) -> Unit = { _, _ -> },
) {
    // Epoch milliseconds of now in the system zone. It is the single timestamp for logs, cards,
    // sessions and throttling, so every write from one Engine agrees.
    private val nowMs: Long = now.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    // A null text means a missed call. The order matters: the inbound message is logged before the
    // automatEnabled check, so traffic is recorded even with the automat off. Stop keywords and
    // survey answers are handled before the 12-hour throttle, so the throttle never blocks them.
    fun handle(rawNumber: String, text: String?, source: Source) {
        val number = Forwarding.normalizeNumber(rawNumber)
        // Odpowiadamy tylko na numery, na które da się odpisać
        if (!isReplyable(number)) return

        // Wygaś stare sesje i zapisz wiadomość przychodzącą
        db.expireSessions(nowMs)
        db.log(number, "IN", text ?: "[nieodebrane połączenie]", "", nowMs)

        // With the automat off, the steps below are skipped, including stop handling and survey
        // answers.
        if (!settings.automatEnabled) return

        // Numer zastępczy - nic nie rób
        if (number == Forwarding.normalizeNumber(settings.substituteNumber) && number.length >= 6) return
        // STOP - numer w okresie tymczasowego opt-out
        if (db.optOutUntil(number) > nowMs) return

        // SMS o treści "stop" - wyłączenie automatu dla numeru na 30 dni
        if (source == Source.SMS && text != null && isStop(text)) {
            // stop sends its own confirmation. Returning keeps the same message from also being
            // read as a survey answer or triggering an auto reply.
            stop(number)
            return
        }

        // Trwająca ankieta - odpowiedź na bieżące pytanie
        val session = db.getSession(number)
        // Only an SMS with text can answer a survey; a missed call from a number mid-survey falls
        // through to the later checks.
        if (session != null && source == Source.SMS && text != null) {
            answer(session, number, text)
            return
        }

        // Odpowiedź na wiadomość „Firma”/„Nie mogę” z ostatnich 3 dni - dopisz do karty
        if (source == Source.SMS && text != null) {
            // 259_200_000 ms is 3 days, so the cutoff passed is 3 days before now; only card types
            // COMPANY and CANT are searched.
            val open = db.openCardFor(number, listOf("COMPANY", "CANT"), nowMs - 259_200_000L)
            if (open != null) {
                // The reply is appended to the card as an Answer, and returning means no new auto
                // reply goes to someone who is answering an earlier one.
                db.updateCard(
                    open.copy(
                        answers = open.answers + Answer("Odpowiedź", text, text),
                        updated = nowMs
                    )
                )
                notify("Odpowiedź od ${open.number}", text)
                return
            }
        }

        // Wysyłaj maks. raz na 12h do jednego numeru
        if (nowMs - db.lastAuto(number) < 43_200_000L) return

        val today = now.toLocalDate()
        // Vacation takes precedence over both skipToday and work hours.
        if (vacationActive(settings, today)) {
            vacation(number, source)
        } else if (!settings.skipToday) {
            // W godzinach pracy automat nie odpisuje
            if (inWorkHours(settings, now) && !forceAfterHours) {
                // Nothing is sent and lastAuto is not set here, so the same number can still get a
                // reply when it writes again after hours.
                notify(
                    "W pracy: ${source.label} od $number",
                    "Automat nic nie wysłał, bo jesteś w godzinach pracy."
                )
                return
            }
            // Every branch sets lastAuto, so the 12-hour throttle applies to this number from here
            // on.
            when (settings.replyMode) {
                ReplyMode.CANDIDATE -> startSurvey(number, source, text)
                ReplyMode.COMPANY -> simpleReply(
                    number, source, "COMPANY", settings.companyTemplate, "Wiadomość „Firma”"
                )
                ReplyMode.CANT_TALK -> simpleReply(
                    number, source, "CANT", settings.cantTalkTemplate, "Wiadomość „Nie mogę”"
                )
            }
        }
    }

    private fun isReplyable(number: String): Boolean {
        if (number.isEmpty()) return false
        // Only digits and '+' are allowed, and there must be 9 to 15 digits. For example,
        // +48123456789 has 11 digits and passes, while a four-digit short code or a letter sender
        // name is rejected.
        if (!number.all { it.isDigit() || it == '+' }) return false
        val digitCount = number.count { it.isDigit() }
        return digitCount in 9..15
    }

    private fun isStop(text: String): Boolean {
        // The text is lowercased, stripped of diacritics and then of outer whitespace, dots and
        // exclamation marks, so 'Przestań!' becomes 'przestan' and matches. The whole message must
        // equal a keyword, so 'stop it' does not.
        val t = TemplateEngine.stripDiacritics(text.lowercase()).trim().trim('.', '!')
        return t in setOf("stop", "koniec", "nie piszcie", "nie pisz", "przestan", "unsubscribe")
    }

    private fun stop(number: String) {
        // The session is read before it is deleted so that its card can be marked STOPPED;
        // 2_592_000_000 ms is 30 days of opt-out.
        val session = db.getSession(number)
        db.setOptOut(number, nowMs + 2_592_000_000L)
        db.deleteSession(number)
        session?.let { s ->
            db.getCard(s.cardId)?.let { card ->
                db.updateCard(card.copy(status = "STOPPED", updated = nowMs))
            }
        }
        // send does not consult opt-out, so this confirmation still goes out after the opt-out has
        // been stored.
        send(number, TemplateEngine.render("Rozumiem, nie będę więcej pisać automatycznie. {imie}, {firma}", settings))
    }

    private fun send(number: String, text: String) {
        val body = if (settings.stripDiacritics) TemplateEngine.stripDiacritics(text) else text
        val status = sender.send(number, body)
        // The logged body is the text actually sent, after diacritic stripping, together with the
        // status string returned by sender.
        db.log(number, "OUT", body, status, nowMs)
    }

    private fun vacation(number: String, source: Source) {
        var msg = settings.vacationTemplate
        if (!settings.giveSubstituteNumber) {
            // usuń zdania zawierające numer zastępcy
            msg = msg.split(Regex("(?<=[.!?])\\s+")).filterNot { it.contains("{zastepca") }.joinToString(" ")
        }
        send(number, TemplateEngine.render(msg, settings))
        db.setLastAuto(number, nowMs)
        db.insertCard(number, source.label, "VACATION", "NEW", "Urlop – wysłano wiadomość urlopową", nowMs)
        notify("Urlop: odpisano na ${source.label} od $number", "Wysłano wiadomość urlopową.")
    }

    // Shared by the COMPANY and CANT_TALK modes. type becomes the card type that openCardFor later
    // matches in handle.
    private fun simpleReply(number: String, source: Source, type: String, template: String, name: String) {
        send(number, TemplateEngine.render(template, settings))
        db.setLastAuto(number, nowMs)
        db.insertCard(number, source.label, type, "NEW", "Wysłano: $name", nowMs)
        notify("Odpisano na ${source.label} od $number", name)
    }

    private fun formatQuestion(q: SurveyQuestion): String = when (q.type) {
        // Options are numbered from 1 and a trailing '!' is hidden, so options ['Pilne!',
        // 'Zwykłe'] render as '1 – Pilne, 2 – Zwykłe'.
        SurveyQuestion.Type.CHOICE -> q.text + " " +
            q.options.mapIndexed { i, o -> "${i + 1} – ${o.removeSuffix("!")}" }.joinToString(", ")
        SurveyQuestion.Type.YES_NO -> q.text + " 1 – tak, 2 – nie"
        else -> q.text
    }

    private fun startSurvey(number: String, source: Source, firstText: String?) {
        val qs = settings.questions
        val welcome = TemplateEngine.render(settings.welcomeTemplate, settings)
        // The card starts INCOMPLETE. It becomes NEW only when the survey ends, or at once when
        // there are no questions.
        val cardId = db.insertCard(
            number, source.label, "CANDIDATE", "INCOMPLETE",
            if (firstText != null) "Pierwsza wiadomość: $firstText" else "",
            nowMs
        )
        if (qs.isEmpty()) {
            // Powitanie jako pierwsza (i ostatnia) wiadomość
            send(number, welcome)
            db.setStatus(cardId, "NEW", nowMs)
        } else {
            // The welcome and the first question go out as one SMS, and the new session points at
            // question 0.
            send(number, welcome + " " + formatQuestion(qs[0]))
            db.saveSession(Session(number, 0, 0, cardId, nowMs, nowMs))
        }
        db.setLastAuto(number, nowMs)
        notify("Ankieta: ${source.label} od $number", "Wysłano powitanie i pierwsze pytanie.")
    }

    private fun answer(session: Session, number: String, text: String) {
        val qs = settings.questions
        val card = db.getCard(session.cardId)
        // A missing card or an index past the question list drops the session without any reply.
        if (card == null || session.idx >= qs.size) {
            db.deleteSession(number)
            return
        }
        val q = qs[session.idx]
        val raw = text.trim()
        var value: String? = null
        var urgent = false
        var scheduled: ParsedTime? = null

        // Only optional questions can be skipped, with '-', 'pomin' or 'skip'. A skip records no
        // answer but still advances to the next question.
        val skip = q.optional && setOf("-", "pomin", "skip")
            .contains(TemplateEngine.stripDiacritics(raw.lowercase()))
        if (skip) {
            value = null
        } else when (q.type) {
            SurveyQuestion.Type.CHOICE -> {
                val norm = TemplateEngine.stripDiacritics(raw.lowercase())
                // A leading single digit picks an option by number, so '2 rano' maps to index 1.
                // Because of \b, '12' does not match. Numbers out of range fall back to text
                // matching.
                val numMatch = Regex("^(\\d)\\b").find(norm)?.groupValues?.get(1)?.toInt()?.minus(1)
                var hit = if (numMatch != null && numMatch in q.options.indices) numMatch else null
                if (hit == null) {
                    // The first option whose normalized text appears anywhere in the reply wins.
                    // So with options 'Tak' and 'Tak, pilnie', the reply 'tak, pilnie' picks
                    // 'Tak'.
                    hit = q.options.indexOfFirst {
                        norm.contains(TemplateEngine.stripDiacritics(it.removeSuffix("!").lowercase()))
                    }.takeIf { it >= 0 }
                }
                if (hit != null) {
                    value = q.options[hit].removeSuffix("!")
                    // A trailing '!' on the chosen option marks the card urgent.
                    urgent = q.options[hit].endsWith("!")
                }
            }
            SurveyQuestion.Type.YES_NO -> {
                value = when (TemplateEngine.stripDiacritics(raw.lowercase())) {
                    "1", "t", "y", "tak", "yes" -> "Tak"
                    "2", "n", "no", "nie" -> "Nie"
                    else -> null
                }
            }
            SurveyQuestion.Type.TIME -> {
                scheduled = TimeParser.parse(raw, now, settings)
                // A time the parser cannot read leaves value null, which counts as a failed
                // attempt.
                value = scheduled?.label(now.toLocalDate())
            }
            // Any text is accepted, even one that is empty after trimming.
            SurveyQuestion.Type.TEXT -> value = raw
        }

        // Nieudana próba - jedno ponowienie, potem idziemy dalej
        if (!skip && value == null && session.retry == 0) {
            // Each question allows one retry. The first failure re-asks and sets retry to 1; a
            // second failure stores the raw text with an empty parsed value and moves on.
            val msg = when (q.type) {
                SurveyQuestion.Type.TIME -> "Nie rozumiem terminu. Napisz np. „jutro o 10”."
                else -> "Przepraszam, nie rozumiem. Odpowiedz proszę cyfrą z listy."
            }
            send(number, msg)
            db.saveSession(session.copy(retry = 1, last = nowMs))
            return
        }

        // The raw text is always kept, and the parsed value only when it differs. Reply '1' to a
        // yes/no question stores 'Tak' as the value, while a reply of 'Tak' stores an empty value.
        // Urgency can only turn on, never off.
        var updated = card.copy(
            urgent = card.urgent || urgent,
            answers = if (skip) card.answers else card.answers + Answer(q.label, raw, value?.takeIf { it != raw } ?: ""),
            updated = nowMs
        )
        if (scheduled != null) {
            updated = updated.copy(
                scheduled = scheduled.start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            )
        }
        if (q.type == SurveyQuestion.Type.TEXT && !skip) {
            val normLabel = TemplateEngine.stripDiacritics(q.label.lowercase())
            // A TEXT question whose normalized label contains 'imi' sets the card name, which the
            // final notification uses.
            if ("imi" in normLabel) updated = updated.copy(name = raw)
        }

        val nextIdx = session.idx + 1
        // On the last answer, the card becomes NEW and the session is deleted before the
        // confirmation is sent. Otherwise the session moves on with retry reset to 0.
        if (nextIdx >= qs.size) {
            // Ankieta zakończona
            db.updateCard(updated.copy(status = "NEW"))
            db.deleteSession(number)
            val termin = parsedTimeLabel(updated)
            // {termin} in the confirmation template receives the scheduled time label or a generic
            // phrase.
            send(number, TemplateEngine.render(settings.confirmTemplate, settings, mapOf("termin" to termin)))
            val tag = if (updated.urgent) "PILNE – " else ""
            notify(
                tag + "Nowa karta: ${updated.name.ifBlank { number }}",
                if (updated.scheduled > 0) "Termin kontaktu: $termin" else "Ankieta zakończona."
            )
        } else {
            db.updateCard(updated)
            db.saveSession(session.copy(idx = nextIdx, retry = 0, last = nowMs))
            send(number, formatQuestion(qs[nextIdx]))
        }
    }

    private fun parsedTimeLabel(c: Card): String {
        // A scheduled value of 0 or less means no time was given. Otherwise the stored epoch
        // milliseconds are turned back into local time and labelled relative to today.
        if (c.scheduled <= 0) return "w najbliższym możliwym terminie"
        val dt = Instant.ofEpochMilli(c.scheduled)
            .atZone(ZoneId.systemDefault()).toLocalDateTime()
        return ParsedTime(dt).label(now.toLocalDate())
    }
}
