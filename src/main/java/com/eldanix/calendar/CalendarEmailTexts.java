/*
 * Builds the text of four meeting emails (invitation, cancellation, reminder and the one sent once
 * a meeting has started) from a Context record. Russian, English and Spanish come from this
 * class's own table, and other languages come from the loop platform copy. letter resolves the
 * language once, then feeds a ReminderTexts.MailBuilder in a fixed order: subject, a kind-specific
 * opening, the time line, agenda, join and check links, calendar, proposal, reply and app-store
 * notes, and finally the why, unsubscribe and signup footer. Every text passes through s, which
 * picks the table or the platform copy, with the table chosen by language() as fallback. when,
 * zoneLabel and minutes format the time parts, while proposeUrl, checkUrl and returnPath derive
 * links from the organizer address, the join link and the brand's app base.
 */
package com.eldanix.calendar;

import com.eldanix.loopmail.LoopMailTexts;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Map;

/**
 * Writes the four meeting emails — invitation, reminder, "it has started" and
 * cancellation — in the language of the mail itself.
 */
final class CalendarEmailTexts {
    /**
     * Template names for the four kinds; letterName returns the same four strings written out, so
     * a rename has to be made in both places.
     */
    static final String LETTER_INVITE = "meeting-invite";
    static final String LETTER_REMINDER = "meeting-reminder";
    static final String LETTER_CANCELLED = "meeting-cancelled";
    static final String LETTER_LIVE = "meeting-live";

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private CalendarEmailTexts() {}

    /** Which of the four emails gets written. */
    enum Kind {
        /**
         * subject, letterName and unsubscribeLabel switch over every constant without a default,
         * so a new kind will not compile until each gets a case; whyKey instead sends unlisted
         * kinds to the invitation wording.
         */
        INVITATION,
        CANCELLATION,
        REMINDER,
        LIVE
    }

    /**
     * Everything an email needs, minus the recipient. {@code joinUrl} and
     * {@code organizer} may be null.
     */
    record Context(
            Kind kind,
            String language,
            String title,
            String agenda,
            Instant start,
            Instant end,
            ZoneId zone,
            boolean recipientZone,
            Long minutesBefore,
            String joinUrl,
            ReminderTexts.Sender organizer,
            String organization,
            SendLinkMail.Brand brand,
            Map<String, String> stores,
            String unsubscribeUrl,
            String proposeUrl,
            String cancelledBy) {

        /** Without a proposal link and without a cancelling person. */
        Context(
                Kind kind,
                String language,
                String title,
                String agenda,
                Instant start,
                Instant end,
                ZoneId zone,
                boolean recipientZone,
                Long minutesBefore,
                String joinUrl,
                ReminderTexts.Sender organizer,
                String organization,
                SendLinkMail.Brand brand,
                Map<String, String> stores,
                String unsubscribeUrl) {
            // Delegates with proposeUrl and cancelledBy set to null, so a cancellation built this
            // way offers a mailto to the organizer when possible and names the organizer label as
            // the canceller.
            this(kind, language, title, agenda, start, end, zone, recipientZone, minutesBefore, joinUrl,
                    organizer, organization, brand, stores, unsubscribeUrl, null, null);
        }
    }

    /**
     * Per language: subjects as "with organizer name|without name"; the rest
     * are keyed by role.
     */
    private static final Map<String, Map<String, String>> STRINGS = Map.of(
            "ru", Map.ofEntries(
                    Map.entry("invitationSubject", "{name} приглашает вас на встречу|Приглашение на встречу"),
                    Map.entry("cancellationSubject", "{name} отменяет встречу|Встреча отменена"),
                    Map.entry("reminderSubject", "Скоро встреча с {name}|Скоро начнётся встреча"),
                    Map.entry("cancelledBy", "Отменил(а): %s."),
                    Map.entry("propose", "Предложить другое время"),
                    Map.entry(
                            "proposeLead",
                            "Время не подошло? Предложите организатору другое — он увидит ваше письмо."),
                    Map.entry("proposeMailSubject", "Другое время для встречи"),
                    Map.entry("liveSubject", "{name} ждёт вас на встрече|Встреча уже идёт"),
                    Map.entry("live", "Встреча «%s» уже идёт."),
                    Map.entry(
                            "liveLead",
                            "%s уже в звонке. Подключитесь по ссылке — из браузера, приложение не нужно."),
                    Map.entry(
                            "liveLeadNoName",
                            "Участники уже в звонке. Подключитесь по ссылке — из браузера, приложение не нужно."),
                    Map.entry("whyLive", "Вы получили это письмо, потому что вас пригласили на встречу «%s» и она уже началась."),
                    Map.entry("invitedBy", "%s приглашает вас на встречу"),
                    Map.entry("invited", "Вас приглашают на встречу"),
                    Map.entry("cancelled", "Встреча «%s» отменена."),
                    Map.entry("reminder", "Скоро начнётся встреча «%s»."),
                    Map.entry("reminderIn", "Встреча «%s» начнётся через %s."),
                    Map.entry("when", "Когда"),
                    Map.entry("organizerTime", "время организатора"),
                    Map.entry("agenda", "Повестка"),
                    Map.entry("join", "Подключиться"),
                    Map.entry(
                            "checkLead",
                            "Проверьте камеру и звук заранее: в лобби их можно включить до входа."),
                    Map.entry("check", "Проверить камеру и звук"),
                    Map.entry("checkConnection", "Проверить подключение"),
                    Map.entry(
                            "checkConnectionLead",
                            "Проверьте камеру, звук и сеть заранее — это минута, и во встречу вы при этом не войдёте."),
                    Map.entry(
                            "calendar",
                            "Добавить в календарь: откройте файл invite.ics во вложении — встреча появится в вашем календаре, там же можно ответить."),
                    Map.entry("ask", "Вопрос организатору? Просто ответьте на это письмо."),
                    Map.entry("apps", "Приложение %s"),
                    Map.entry("whyInvitation", "Вы получили это письмо, потому что вас пригласили на встречу «%s»."),
                    Map.entry("whyReminder", "Вы получили это письмо, потому что участвуете во встрече «%s»."),
                    Map.entry("unsubscribeAll", "Не получать письма о встречах"),
                    Map.entry("unsubscribeReminders", "Не получать напоминания о встречах"),
                    Map.entry("datePattern", "d MMMM yyyy, EEEE, HH:mm")),
            "en", Map.ofEntries(
                    Map.entry("invitationSubject", "{name} invites you to a meeting|Meeting invitation"),
                    Map.entry("cancellationSubject", "{name} cancelled a meeting|Meeting cancelled"),
                    Map.entry("reminderSubject", "Your meeting with {name} starts soon|Your meeting starts soon"),
                    Map.entry("cancelledBy", "Cancelled by %s."),
                    Map.entry("propose", "Suggest another time"),
                    Map.entry(
                            "proposeLead",
                            "Didn’t suit you? Suggest another time — the organizer will get your email."),
                    Map.entry("proposeMailSubject", "Another time for our meeting"),
                    Map.entry("liveSubject", "{name} is waiting for you in the meeting|Your meeting has started"),
                    Map.entry("live", "“%s” is happening now."),
                    Map.entry("liveLead", "%s is already in the call. Join from your browser — no app needed."),
                    Map.entry(
                            "liveLeadNoName", "People are already in the call. Join from your browser — no app needed."),
                    Map.entry("whyLive", "You received this email because you were invited to “%s” and it has started."),
                    Map.entry("invitedBy", "%s invites you to a meeting"),
                    Map.entry("invited", "You are invited to a meeting"),
                    Map.entry("cancelled", "“%s” has been cancelled."),
                    Map.entry("reminder", "“%s” starts soon."),
                    Map.entry("reminderIn", "“%s” starts in %s."),
                    Map.entry("when", "When"),
                    Map.entry("organizerTime", "organizer’s time"),
                    Map.entry("agenda", "Agenda"),
                    Map.entry("join", "Join"),
                    Map.entry(
                            "checkLead",
                            "Check your camera and sound in advance: the lobby lets you turn them on before you join."),
                    Map.entry("check", "Check camera and sound"),
                    Map.entry("checkConnection", "Check your connection"),
                    Map.entry(
                            "checkConnectionLead",
                            "Check your camera, sound and network in advance — it takes a minute and doesn’t join the meeting."),
                    Map.entry(
                            "calendar",
                            "Add to calendar: open the attached invite.ics file — the meeting will appear in your calendar, where you can also reply."),
                    Map.entry("ask", "A question for the organizer? Just reply to this email."),
                    Map.entry("apps", "%s app"),
                    Map.entry("whyInvitation", "You received this email because you were invited to “%s”."),
                    Map.entry("whyReminder", "You received this email because you take part in “%s”."),
                    Map.entry("unsubscribeAll", "Stop meeting emails"),
                    Map.entry("unsubscribeReminders", "Stop meeting reminders"),
                    Map.entry("datePattern", "EEEE, MMMM d, yyyy, HH:mm")),
            "es", Map.ofEntries(
                    Map.entry("invitationSubject", "{name} le invita a una reunión|Invitación a una reunión"),
                    Map.entry("cancellationSubject", "{name} canceló una reunión|Reunión cancelada"),
                    Map.entry("reminderSubject", "Su reunión con {name} empieza pronto|Su reunión empieza pronto"),
                    Map.entry("cancelledBy", "Cancelada por %s."),
                    Map.entry("propose", "Proponer otra hora"),
                    Map.entry(
                            "proposeLead",
                            "¿No le viene bien? Proponga otra hora: el organizador recibirá su correo."),
                    Map.entry("proposeMailSubject", "Otra hora para la reunión"),
                    Map.entry("liveSubject", "{name} le espera en la reunión|Su reunión ya ha empezado"),
                    Map.entry("live", "La reunión «%s» ya ha empezado."),
                    Map.entry(
                            "liveLead",
                            "%s ya está en la llamada. Únase desde el navegador, sin instalar nada."),
                    Map.entry(
                            "liveLeadNoName",
                            "Ya hay participantes en la llamada. Únase desde el navegador, sin instalar nada."),
                    Map.entry("whyLive", "Recibe este correo porque le invitaron a «%s» y ya ha empezado."),
                    Map.entry("invitedBy", "%s le invita a una reunión"),
                    Map.entry("invited", "Le invitan a una reunión"),
                    Map.entry("cancelled", "La reunión «%s» ha sido cancelada."),
                    Map.entry("reminder", "La reunión «%s» empieza pronto."),
                    Map.entry("reminderIn", "La reunión «%s» empieza en %s."),
                    Map.entry("when", "Cuándo"),
                    Map.entry("organizerTime", "hora del organizador"),
                    Map.entry("agenda", "Orden del día"),
                    Map.entry("join", "Unirse"),
                    Map.entry(
                            "checkLead",
                            "Compruebe la cámara y el sonido con antelación: en la sala de espera puede activarlos antes de entrar."),
                    Map.entry("check", "Comprobar cámara y sonido"),
                    Map.entry("checkConnection", "Probar la conexión"),
                    Map.entry(
                            "checkConnectionLead",
                            "Pruebe la cámara, el sonido y la red con antelación: es un minuto y no entra en la reunión."),
                    Map.entry(
                            "calendar",
                            "Añadir al calendario: abra el archivo adjunto invite.ics — la reunión aparecerá en su calendario, donde también puede responder."),
                    Map.entry("ask", "¿Una pregunta para el organizador? Responda a este correo."),
                    Map.entry("apps", "Aplicación %s"),
                    Map.entry("whyInvitation", "Recibe este correo porque le invitaron a «%s»."),
                    Map.entry("whyReminder", "Recibe este correo porque participa en «%s»."),
                    Map.entry("unsubscribeAll", "No recibir correos de reuniones"),
                    Map.entry("unsubscribeReminders", "No recibir recordatorios de reuniones"),
                    Map.entry("datePattern", "EEEE, d 'de' MMMM 'de' yyyy, HH:mm")));

    /**
     * The first language tag of {@code preferred} if it is one of the
     * languages above; anything else falls back to English.
     */
    static String language(String preferred) {
        // Null, empty or whitespace-only input goes straight to English.
        if (preferred == null || preferred.isBlank()) return "en";
        // Trims, keeps only what comes before the first '-', '_', ',' or ';', and lowercases it:
        // "es-MX,en;q=0.8" gives "es", "RU_ru" gives "ru".
        String code = preferred.trim().split("[-_,;]")[0].toLowerCase(Locale.ROOT);
        // Codes without a table here, such as "pt" from "pt-BR", become "en"; unlike loopLanguage,
        // the platform copy is not consulted.
        return STRINGS.containsKey(code) ? code : "en";
    }

    /**
     * Like {@link #language}, but also accepts the languages of the loop
     * platform copy; anything else falls back to English.
     */
    static String loopLanguage(String preferred) {
        // The platform reduces the tag to a code itself; the result is kept when either this
        // class's table or the platform copy knows it.
        String lang = LoopMailTexts.lang(preferred);
        // letter resolves its language here, so a language known only to the platform copy
        // survives and is later served from there through s.
        return STRINGS.containsKey(lang) || LoopMailTexts.has(lang) ? lang : "en";
    }

    /**
     * Looks up one text by key in the given language; callers fill the %s placeholders themselves,
     * and the {name} placeholder in subject texts is left untouched here.
     */
    private static String s(String language, String key) {
        // the languages above carry their own meeting wording; everything else
        // is served from the platform copy, with the fallback language's text
        // when a key is missing there
        if (STRINGS.containsKey(language)) return STRINGS.get(language).get(key);
        // Platform keys carry a "meeting." prefix, so "when" is looked up as "meeting.when".
        String platform = LoopMailTexts.get(language, "meeting." + key);
        // A missing platform text falls back to the table language() picks, which for a code such
        // as "de" is English: "when" then reads "When".
        return platform != null ? platform : STRINGS.get(language(language)).get(key);
    }

    static ReminderTexts.Subject subject(Kind kind, String language) {
        String slot = switch (kind) {
            case INVITATION -> "invitationSubject";
            case CANCELLATION -> "cancellationSubject";
            case REMINDER -> "reminderSubject";
            case LIVE -> "liveSubject";
        };
        // Splits at the first '|' only: the left part is the subject with {name}, the right one
        // the subject without a name. A text lacking '|' yields a one-element array and pair[1]
        // throws, so every subject text, platform ones included, needs the separator.
        String[] pair = s(language, slot).split("\\|", 2);
        return new ReminderTexts.Subject(pair[0], pair[1]);
    }

    /** "Name (Organization)", or whichever of the two is present; null if neither. */
    private static String organizerLabel(String name, String organization) {
        // Blank parts count as absent and present ones are trimmed: " Name " with "Org" gives
        // "Name (Org)", a blank name with "Org" gives "Org", and both blank give null.
        String person = blank(name) ? null : name.trim();
        String org = blank(organization) ? null : organization.trim();
        if (person == null) return org;
        return org == null ? person : person + " (" + org + ")";
    }

    // ---- assembly ----

    /** The complete, finished letter for one meeting email. */
    static ReminderTexts.Letter letter(Context c) {
        // The language is resolved once; the subject, the builder and every later s call get this
        // same code, so the whole mail stays in one language.
        String lang = loopLanguage(c.language());
        // A null title becomes an empty string so the %s slots in headings and the why line never
        // print the word null.
        String title = c.title() == null ? "" : c.title();
        String organizerName = c.organizer() == null ? null : c.organizer().name();
        // The reply hint further down needs an organizer who has an e-mail address to answer to.
        boolean canReply = c.organizer() != null && !blank(c.organizer().email());

        // The builder is started with the template name for the kind and the brand, then given the
        // organizer, the organization and the subject pair before any body text.
        ReminderTexts.MailBuilder m = ReminderTexts.MailBuilder
                .loop(lang, letterName(c.kind()), c.brand())
                .person(c.organizer(), c.organization())
                .plainFrom()
                .subject(subject(c.kind(), lang));

        switch (c.kind()) {
            case INVITATION -> {
                // With neither name nor organization the generic "invited" line is used; the
                // trailing colon introduces the title heading written next.
                String who = organizerLabel(organizerName, c.organization());
                m.p((who == null ? s(lang, "invited") : s(lang, "invitedBy").formatted(who)) + ":");
                m.heading(title);
            }
            case CANCELLATION -> {
                m.heading(s(lang, "cancelled").formatted(title));
                // An explicit cancelledBy wins, trimmed; otherwise the organizer label is used,
                // and with neither no cancelled-by line is written.
                String by = !blank(c.cancelledBy())
                        ? c.cancelledBy().trim()
                        : organizerLabel(organizerName, c.organization());
                if (by != null) m.p(s(lang, "cancelledBy").formatted(by));
            }
            // Minutes are named only for 1 to 60: 15 in English gives a heading ending "starts in
            // 15 minutes.", while null, 0, negatives or 90 fall back to the plain "starts soon"
            // heading.
            case REMINDER -> m.heading(
                    c.minutesBefore() != null && c.minutesBefore() > 0 && c.minutesBefore() <= 60
                            ? s(lang, "reminderIn").formatted(title, minutes(lang, c.minutesBefore()))
                            : s(lang, "reminder").formatted(title));
            case LIVE -> {
                m.heading(s(lang, "live").formatted(title));
                // Only the trimmed organizer name is used here, not the organization; a missing or
                // blank name picks the wording without a name.
                m.p(blank(organizerName)
                        ? s(lang, "liveLeadNoName")
                        : s(lang, "liveLead").formatted(organizerName.trim()));
            }
        }

        // The time line needs a start, and when reads c.start() unchecked, so it is only called
        // behind this test.
        if (c.start() != null) m.p(s(lang, "when") + ": " + when(lang, c));

        // The agenda is shown in invitations only; other kinds ignore it even when set.
        if (c.kind() == Kind.INVITATION && !blank(c.agenda())) {
            String agenda = c.agenda().strip();
            // Agendas over 1000 characters are cut at 1000, stripped again and given an ellipsis,
            // so a 1500-character agenda shows at most 1001 characters.
            if (agenda.length() > 1000) agenda = agenda.substring(0, 1000).strip() + "…";
            m.p(s(lang, "agenda") + ":");
            m.quote(agenda);
        }

        // cancellations carry no meeting to join
        boolean live = c.kind() != Kind.CANCELLATION && !blank(c.joinUrl());
        // The join button and check link appear together or not at all; reminders add a line about
        // testing camera, sound and network before the check link.
        if (live) {
            m.button(s(lang, "join"), c.joinUrl());
            if (c.kind() == Kind.REMINDER) m.small(s(lang, "checkConnectionLead"));
            m.link(s(lang, "checkConnection"), checkUrl(c));
        }
        // Invitations carry an ICS attachment: say where it goes.
        if (c.kind() == Kind.INVITATION) m.small(s(lang, "calendar"));
        // Cancellations only: offer to suggest another time to the organizer
        if (c.kind() == Kind.CANCELLATION) {
            // proposeUrl returns null without a proposal link or a usable organizer address, and
            // then neither the lead nor the button is written.
            String propose = proposeUrl(c, lang);
            if (propose != null) {
                m.p(s(lang, "proposeLead"));
                m.button(s(lang, "propose"), propose);
            }
        }
        // Cancellations never get the reply hint, even with an organizer address.
        if (c.kind() != Kind.CANCELLATION && canReply) m.small(s(lang, "ask"));
        // The "meeting has started" mails point at the meeting, not at the app
        // stores.
        if (c.kind() != Kind.LIVE && c.stores() != null && !c.stores().isEmpty()) {
            // c.brand() must not be null here, since its name fills the apps line.
            m.small(s(lang, "apps").formatted(c.brand().name()) + ":");
            // Each store entry is passed to link as its key and value, in the map's own iteration
            // order.
            c.stores().forEach(m::link);
        }
        // The footer closes the letter: why uses the invitation wording for cancellations too, the
        // unsubscribe label depends on the kind, and signup gets the join link's path, which is
        // null for cancellations.
        return m
                .why(s(lang, whyKey(c.kind())).formatted(title))
                .unsubscribe(c.unsubscribeUrl(), unsubscribeLabel(c.kind(), lang))
                .signup(returnPath(c))
                .letter();
    }

    /** Template name of the letter. */
    static String letterName(Kind kind) {
        // Same strings as the LETTER_ constants, one per kind.
        return switch (kind) {
            case INVITATION -> "meeting-invite";
            case CANCELLATION -> "meeting-cancelled";
            case REMINDER -> "meeting-reminder";
            case LIVE -> "meeting-live";
        };
    }

    /**
     * Cancellations reach the default and reuse the invitation explanation.
     */
    private static String whyKey(Kind kind) {
        return switch (kind) {
            case REMINDER -> "whyReminder";
            case LIVE -> "whyLive";
            default -> "whyInvitation";
        };
    }

    /**
     * The "another time" link: the sender's proposal link if given, otherwise
     * a mailto to the organizer. Null when there is no organizer e-mail or it
     * does not look like a plain address.
     */
    private static String proposeUrl(Context c, String lang) {
        // A proposal link from the sender is used as given, without the address checks below.
        if (!blank(c.proposeUrl())) return c.proposeUrl();
        if (c.organizer() == null || blank(c.organizer().email())) return null;
        String cleaned = c.organizer().email().trim();
        // no spaces, quotes, angle brackets or query characters in the address
        if (!cleaned.matches("[^\\s<>\"?&]+@[^\\s<>\"?&]+")) return null;
        // The subject is form-encoded in UTF-8, then '+' becomes %20; a literal '+' in the text is
        // already %2B, so only spaces change. English gives
        // subject=Another%20time%20for%20our%20meeting.
        return "mailto:"
                + cleaned
                + "?subject="
                // %20, not +: query-mode encoding turns spaces into '+',
                // mailto readers disagree on what that decodes to.
                + URLEncoder.encode(s(lang, "proposeMailSubject"), StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * For a join link of the form {@code <appBase>/i/<token>}, the matching
     * {@code /i/<token>/check} page; otherwise the join link itself.
     */
    static String checkUrl(Context c) {
        // With app base B, the join link B/i/abc has path /i/abc and gives B/i/abc/check. A deeper
        // path, a query, characters other than letters, digits, '_' and '-', a link outside B, or
        // a null brand return the join link unchanged.
        String returnPath = returnPath(c.joinUrl(), c.brand());
        if (returnPath != null && returnPath.matches("/i/[A-Za-z0-9_-]+")) {
            return c.brand().appBase() + returnPath + "/check";
        }
        return c.joinUrl();
    }

    /**
     * The join link's path below the brand's app base, for the signup link;
     * none for cancellations.
     */
    private static String returnPath(Context c) {
        // Cancellations pass no path to signup since they carry no meeting to return to.
        return c.kind() == Kind.CANCELLATION ? null : returnPath(c.joinUrl(), c.brand());
    }

    private static String returnPath(String joinUrl, SendLinkMail.Brand brand) {
        // Without a join link or a brand there is no path to return.
        if (blank(joinUrl) || brand == null) return null;
        String base = brand.appBase();
        // The link must start with the base plus '/', so base B does not match Bx/...; the
        // returned path keeps its leading slash. An empty base never matches.
        return base.isEmpty() || !joinUrl.startsWith(base + "/") ? null : joinUrl.substring(base.length());
    }

    /** Wording of the unsubscribe link. */
    static String unsubscribeLabel(Kind kind, String language) {
        // Reminder and live mails offer the narrower opt-out from reminders; invitations and
        // cancellations offer the opt-out from all meeting mail.
        return s(
                language,
                switch (kind) {
                    case REMINDER, LIVE -> "unsubscribeReminders";
                    case INVITATION, CANCELLATION -> "unsubscribeAll";
                });
    }

    private static String minutes(String language, long n) {
        // Languages without a table here take the whole phrase from the platform's meeting.minutes
        // text with n filled in.
        if (!STRINGS.containsKey(language)) return LoopMailTexts.f(language, "meeting.minutes", "n", String.valueOf(n));
        return switch (language) {
            case "ru" -> {
                // Russian has three forms. 1, 21 and 101 take минуту; 2–4 and 22–24 take минуты;
                // 0, 5–20 and 25 take минут. Endings 11–14 are checked before the last digit, so
                // 111 and 112 read минут.
                long mod100 = n % 100, mod10 = n % 10;
                String word = (mod100 >= 11 && mod100 <= 14) ? "минут"
                        : mod10 == 1 ? "минуту"
                                : mod10 >= 2 && mod10 <= 4 ? "минуты" : "минут";
                yield n + " " + word;
            }
            // Spanish and English single out 1 only; every other count, 0 included, takes the
            // plural.
            case "es" -> n + (n == 1 ? " minuto" : " minutos");
            // Only English reaches this branch, since the table holds just ru, en and es.
            default -> n + (n == 1 ? " minute" : " minutes");
        };
    }

    private static String when(String language, Context c) {
        // Month and weekday names follow the platform locale for the language, while the pattern
        // comes from s, so both must agree on the language.
        Locale locale = LoopMailTexts.locale(language);
        String pattern = s(language, "datePattern");
        // Wall clock in the meeting's zone (UTC when none), followed by the
        // zone label; when the zone is not the recipient's own, it is marked
        // as the organizer's time.
        ZoneId zone = c.zone() == null ? ZoneId.of("UTC") : c.zone();
        // Start and end are converted in the same zone, so the same-day test below compares dates
        // on that zone's calendar.
        ZonedDateTime start = c.start().atZone(zone);
        String out = DateTimeFormatter.ofPattern(pattern, locale).format(start);
        // With no end, or an end at or before the start, only the start time is shown.
        if (c.end() != null && c.end().isAfter(c.start())) {
            ZonedDateTime end = c.end().atZone(zone);
            // On the same calendar day only the end clock time follows an en dash, as in
            // 10:00–11:30; otherwise the end gets the full pattern after a spaced dash.
            out += end.toLocalDate().equals(start.toLocalDate())
                    ? "–" + DateTimeFormatter.ofPattern("HH:mm", locale).format(end)
                    : " – " + DateTimeFormatter.ofPattern(pattern, locale).format(end);
        }
        // The label uses the offset at the meeting's start, so a summer meeting shows the summer
        // offset whenever the mail is sent.
        String zoneName = zoneLabel(zone, start, locale);
        // In English this gives "…, 10:00–11:30 (label)" for the recipient's own zone, and "…,
        // 10:00–11:30, organizer’s time (label)" otherwise.
        return c.recipientZone() ? out + " (" + zoneName + ")"
                : out + ", " + s(language, "organizerTime") + " (" + zoneName + ")";
    }

    /**
     * Zone name plus current offset. Region zones are shown by their
     * localized display name with the offset; UTC and fixed offsets are shown
     * as they are.
     */
    static String zoneLabel(ZoneId zone, ZonedDateTime at, Locale locale) {
        // Pattern O is the localized short offset, such as GMT+2 or GMT+5:30 in English.
        String offset = DateTimeFormatter.ofPattern("O", locale).format(at);
        String id = zone.getId();
        // Ids that mean UTC print as plain UTC, without an offset.
        if (id.equals("UTC") || id.equals("Z") || id.equals("GMT") || id.equals("Etc/UTC")) {
            return "UTC";
        }
        // "GMT+02:00", "UTC+02:00", "+05:30": the id is already an offset
        if (id.startsWith("GMT") || id.startsWith("UTC") || id.startsWith("+") || id.startsWith("-")) {
            // For such ids the name would only repeat the offset, so the offset text alone is
            // shown.
            return offset;
        }
        // Region ids such as Europe/Berlin show the full localized zone name, then a comma and the
        // offset.
        return zone.getDisplayName(TextStyle.FULL, locale) + ", " + offset;
    }

    private static boolean blank(String v) {
        // isBlank also treats whitespace-only text as blank, so "  " counts as missing everywhere
        // this is used.
        return v == null || v.isBlank();
    }
}
