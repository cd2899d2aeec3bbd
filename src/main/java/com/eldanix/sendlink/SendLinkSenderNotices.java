package com.eldanix.sendlink;

import com.eldanix.reminders.ReminderTexts;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The letter to the sender that the recipient opened the document.
 *
 * <p>{@link #tick()} sends it a few minutes after the first open.
 */
public class SendLinkSenderNotices implements SendLinkReminders.SenderLinks {

    private static final Logger log = LoggerFactory.getLogger(SendLinkSenderNotices.class);

    /**
     * Quiet time after the last activity before the letter goes.
     */
    static final Duration SETTLE = Duration.ofMinutes(5);
    /**
     * Longest wait after the first open, even if the activity goes on.
     */
    static final Duration MAX_WAIT = Duration.ofMinutes(30);
    /**
     * The lookback window: older first opens are not announced.
     */
    static final Duration LOOKBACK = Duration.ofDays(7);
    /**
     * How many are swept at a time.
     */
    static final int BATCH = 100;

    /**
     * What an open is called in the push channel.
     */
    public static final String PUSH_EVENT = "document.opened";
    /**
     * The letter kind passed to the mail builder.
     */
    static final String LETTER = "opened";

    private final JdbcTemplate jdbc;
    private final SendLinkService service;
    private final SendLinkStore links;
    private final Mailer mailer;
    private final Function<UUID, Optional<Owner>> owners;
    private final Function<UUID, Optional<String>> fileNames;
    private final Push push;
    private final Clock clock;

    @FunctionalInterface
    public interface Mailer {
        void send(String to, String subject, String html, String text, Map<String, String> headers);
    }

    /**
     * Push channel, fired alongside the letter.
     */
    @FunctionalInterface
    public interface Push {
        void opened(Opened open, String title, String line);
    }

    /**
     * Who gets the letter and in what language.
     */
    public record Owner(String email, String lang) {
    }

    /**
     * An open caught by the watcher.
     */
    public record Opened(UUID linkId, UUID ownerUserId, UUID workspaceId, UUID attachmentId, UUID batchId,
                         String recipientEmail, String recipientName, String recipientOrganization,
                         Instant firstOpenedAt, Instant lastActivityAt, long viewSeconds, boolean remindSender) {
    }

    /**
     * seconds and page are null when analytics are locked. seconds is also null when no view time
     * has been reported, and the letter then shows the no-data note.
     */
    record Facts(String who, String doc, Long seconds, String page, boolean locked) {
    }

    record Letter(String subject, String html, String text, String pushTitle, String pushBody,
                  Map<String, String> headers) {
    }

    public SendLinkSenderNotices(JdbcTemplate jdbc, SendLinkService service, SendLinkStore links, Mailer mailer,
                                 Function<UUID, Optional<Owner>> owners, Function<UUID, Optional<String>> fileNames,
                                 Push push, Clock clock) {
        this.jdbc = jdbc;
        this.service = service;
        this.links = links;
        this.mailer = mailer;
        this.owners = owners;
        this.fileNames = fileNames;
        this.push = push;
        this.clock = clock;
    }

    private String base() {
        return service.appBase();
    }

    // --- SenderLinks: the links put into the sender letters. ---

    @Override
    public String remindAgainUrl(UUID linkId, int sent) {
        return base() + "/v1/public/send-links/remind?t=" + service.remindAgainToken(linkId, sent);
    }

    @Override
    public String offUrl(UUID ownerId) {
        return base() + "/v1/public/send-links/sender-notices/off?t=" + service.senderOffToken(ownerId);
    }

    @Override
    public SendLinkMail.Brand brand() {
        return service.letterBrand();
    }

    // --- The switch. ---

    /**
     * Is the letter wanted. No row means yes.
     */
    @Override
    public boolean wantsLetters(UUID ownerId) {
        // A null owner never gets letters.
        if (ownerId == null) {
            return false;
        }
        List<Boolean> v = jdbc.queryForList(
                "SELECT notices_email FROM send_link_sender_settings WHERE user_id = ?",
                Boolean.class, ownerId.toString());
        // If there is no row the answer is yes. A row whose notices_email is NULL reads as no,
        // because only TRUE passes.
        return v.isEmpty() || Boolean.TRUE.equals(v.get(0));
    }

    /**
     * Turns the letter off or on, inserting the settings row if there is none.
     */
    public void setLetters(UUID ownerId, boolean on) {
        Timestamp now = Timestamp.from(clock.instant());
        int n = jdbc.update("UPDATE send_link_sender_settings SET notices_email = ?, updated_at = ? "
                + "WHERE user_id = ?", on, now, ownerId.toString());
        // A row already existed and has been updated, so no insert is needed.
        if (n > 0) {
            return;
        }
        try {
            jdbc.update("INSERT INTO send_link_sender_settings (user_id, notices_email, updated_at) "
                    + "VALUES (?, ?, ?)", ownerId.toString(), on, now);
        } catch (DuplicateKeyException raced) {
            // Someone inserted the row between UPDATE and INSERT: run the UPDATE again.
            setLetters(ownerId, on);
        }
    }

    // --- The watcher. ---

    /**
     * One pass over first opens that have settled and have not been announced yet. Returns the number of letters sent.
     */
    public int tick() {
        Instant now = clock.instant();
        // Oldest first opens come first, read BATCH at a time until none are left. Only first opens
        // strictly newer than now minus LOOKBACK are read.
        int sent = 0;
        int skipped = 0;
        List<Opened> due;
        do {
            due = jdbc.query("SELECT id, owner_user_id, workspace_id, attachment_id, batch_id,"
                            + " recipient_email, recipient_name, recipient_organization, first_opened_at,"
                            + " last_opened_at, last_pulse_at, view_seconds, remind_sender"
                            + " FROM send_link WHERE opened_notice_at IS NULL AND first_opened_at IS NOT NULL"
                            + " AND first_opened_at > ? AND revoked_at IS NULL"
                            + " ORDER BY first_opened_at, id LIMIT " + BATCH + " OFFSET ?",
                    SendLinkSenderNotices::opened,
                    Timestamp.from(now.minus(LOOKBACK)), skipped);
            for (Opened o : due) {
                // A link is due once it has been quiet for SETTLE, or once MAX_WAIT has passed since
                // the first open, whichever comes first. For example, with a first open at 10:00 and
                // activity until 10:28, it goes at 10:30 through MAX_WAIT; if activity stopped at
                // 10:02, it goes from 10:07.
                boolean settled = !o.lastActivityAt().isAfter(now.minus(SETTLE))
                        || !o.firstOpenedAt().isAfter(now.minus(MAX_WAIT));
                // The settle and person checks run before the claim, so a skipped link stays unmarked
                // and is looked at again on every tick while its first open is within LOOKBACK. Once
                // claimed, the link counts as announced whatever notify does, so a failed or withheld
                // letter is never retried.
                if (!settled || !openedByPerson(o.linkId())) {
                    skipped++;
                    continue;
                }
                if (!claim(o.linkId(), now)) {
                    continue;
                }
                try {
                    if (notify(o)) {
                        sent++;
                    }
                } catch (RuntimeException e) {
                    // The claim is not undone here, so this link gets no further letter.
                    log.warn("send-link opened notice failed id={} err={}", o.linkId(), e.toString());
                }
            }
        } while (due.size() == BATCH);
        return sent;
    }

    /**
     * Is there a real person behind any of the opens.
     */
    boolean openedByPerson(UUID linkId) {
        List<String> uas = jdbc.queryForList(
                "SELECT ua FROM send_link_event WHERE link_id = ? AND type = 'opened'", String.class,
                linkId.toString());
        // If there are no 'opened' events, the answer is false, so the link waits until one
        // arrives or it leaves LOOKBACK.
        return uas.stream().anyMatch(ua -> !SendLinkAnalytics.automated(ua));
    }

    /**
     * Marks the link as announced; only one tick wins, so no letter goes twice.
     */
    private boolean claim(UUID linkId, Instant now) {
        // The conditional update lets only one concurrent tick get a count of 1.
        return jdbc.update("UPDATE send_link SET opened_notice_at = ? WHERE id = ? AND opened_notice_at IS NULL",
                Timestamp.from(now), linkId.toString()) == 1;
    }

    private boolean notify(Opened o) {
        // The link is already claimed, so with remind_sender off no push or letter ever goes for
        // it.
        if (!o.remindSender()) {
            return false;
        }
        Optional<Owner> owner = owners.apply(o.ownerUserId());
        String lang = SendLinkService.lang(owner.map(Owner::lang).orElse(null));
        Facts f = facts(o, lang);
        Letter l = letter(lang, f, actions(o));
        // The push goes before the address and opt-out checks, so it fires even when no letter
        // will be sent. A failing push does not stop the letter.
        if (push != null) {
            try {
                push.opened(o, l.pushTitle(), l.pushBody());
            } catch (RuntimeException e) {
                log.warn("send-link opened push failed id={} err={}", o.linkId(), e.toString());
            }
        }
        // A missing owner or a blank address still counts as announced and is not counted as sent.
        if (owner.isEmpty() || owner.get().email() == null || owner.get().email().isBlank()) {
            return false;
        }
        if (!wantsLetters(o.ownerUserId()) || mailer == null) {
            return false;
        }
        mailer.send(owner.get().email(), l.subject(), l.html(), l.text(), l.headers());
        return true;
    }

    private SendLinkReminders.Actions actions(Opened o) {
        return new SendLinkReminders.Actions(
                SendLinkReminders.analyticsUrl(base(), o.workspaceId(), o.attachmentId()),
                null,
                SendLinkReminders.callUrl(base(), o.workspaceId()),
                offUrl(o.ownerUserId()),
                brand());
    }

    /**
     * What the letter knows. The document name and who opened it on any plan; time and the longest page only when
     * analytics are open for the owner.
     */
    Facts facts(Opened o, String lang) {
        // An unknown file gives an empty name in the headline.
        String doc = fileNames.apply(o.attachmentId()).orElse("");
        boolean locked = !service.analyticsOpen(o.ownerUserId(), o.workspaceId());
        Long seconds = null;
        String page = null;
        if (!locked) {
            // Zero view seconds leaves seconds null rather than showing "0 s".
            if (o.viewSeconds() > 0) {
                seconds = o.viewSeconds();
            }
            // The page with the most seconds; pages without time don't count.
            SendLinkStore.PageStat top = null;
            for (SendLinkStore.PageStat p : links.pages(List.of(o.linkId()))) {
                if (p.page() != null && !p.page().isBlank() && p.seconds() > 0
                        && (top == null || p.seconds() > top.seconds())) {
                    top = p;
                }
            }
            if (top != null) {
                // The stored label may have spaces around it; they are trimmed here, after the
                // blank check above.
                page = top.page().trim();
            }
        }
        return new Facts(who(lang, o.recipientName(), o.recipientOrganization(), o.recipientEmail()),
                doc, seconds, page, locked);
    }

    // --- The words. ---

    /**
     * Who it is about: the name and the company if given, else either one, else the e-mail, else "the recipient".
     */
    static String who(String lang, String name, String org, String email) {
        boolean hasName = name != null && !name.isBlank();
        boolean hasOrg = org != null && !org.isBlank();
        if (hasName && hasOrg) {
            return name.trim() + switch (lang) {
                case "ru" -> " из ";
                case "es" -> " de ";
                default -> " from ";
            } + org.trim();
        }
        if (hasName) {
            return name.trim();
        }
        if (hasOrg) {
            return org.trim();
        }
        if (email != null && !email.isBlank()) {
            return email.trim();
        }
        return switch (lang) {
            case "ru" -> "Получатель";
            case "es" -> "El destinatario";
            default -> "The recipient";
        };
    }

    /**
     * Seconds under a minute, else rounded minutes.
     */
    static String duration(String lang, long seconds) {
        if (seconds < 60) {
            return seconds + (lang.equals("ru") ? " с" : " s");
        }
        // This rounds to the nearest minute. For example, 89 s gives 119 / 60 = 1 min, and 90 s
        // gives 120 / 60 = 2 min. Anything under 60 stays in seconds, such as "59 s".
        long min = (seconds + 30) / 60;
        return min + (lang.equals("ru") ? " мин" : " min");
    }

    /**
     * A number is a page, anything else is a sheet name.
     */
    static String page(String lang, String page) {
        // Only 1 to 5 digits count as a page number. "123456" or "12a" is quoted as a sheet name.
        boolean number = page.matches("\\d{1,5}");
        return switch (lang) {
            case "ru" -> number ? "стр. " + page : "лист «" + page + "»";
            case "es" -> number ? "la pág. " + page : "la hoja «" + page + "»";
            default -> number ? "page " + page : "sheet “" + page + "”";
        };
    }

    /**
     * The headline: who opened what, for how long, and the longest page.
     */
    static String line(String lang, Facts f) {
        StringBuilder b = new StringBuilder();
        switch (lang) {
            // Russian puts the document first and the person after, while the others start with
            // the person.
            case "ru" -> b.append("«").append(f.doc()).append("» открыли: ").append(f.who());
            case "es" -> b.append(f.who()).append(" abrió «").append(f.doc()).append("»");
            default -> b.append(f.who()).append(" opened “").append(f.doc()).append("”");
        }
        if (f.seconds() != null) {
            String d = duration(lang, f.seconds());
            b.append(switch (lang) {
                case "ru" -> " · смотрели " + d;
                case "es" -> " · lo miró " + d;
                default -> " · viewed for " + d;
            });
        }
        if (f.page() != null) {
            String p = page(lang, f.page());
            b.append(switch (lang) {
                case "ru" -> " · " + p + " дольше всего";
                case "es" -> " · " + p + ", la que más";
                default -> " · " + p + " the longest";
            });
        }
        return b.toString();
    }

    static Letter letter(String lang, Facts f, SendLinkReminders.Actions a) {
        String subject = switch (lang) {
            case "ru" -> "Ваш документ открыли";
            case "es" -> "Abrieron su documento";
            default -> "Your document was opened";
        };
        String[] w = SendLinkReminders.senderWords(lang);
        String lockedNote = switch (lang) {
            case "ru" -> "Сколько смотрели и какие страницы — в платном тарифе.";
            case "es" -> "Cuánto tiempo y qué páginas: en el plan de pago.";
            default -> "How long and which pages: on the paid plan.";
        };
        String noData = switch (lang) {
            case "ru" -> "Сколько смотрели, пока неизвестно: просмотрщик ещё не прислал данных.";
            case "es" -> "Aún no sabemos cuánto tiempo lo miró: el visor no envió datos.";
            default -> "We don't know yet how long it was viewed: the viewer sent no data.";
        };
        String why = switch (lang) {
            case "ru" -> "Одно письмо — о первом открытии; повторные открытия — в аналитике. "
                    + "Вы получили его, потому что отправили документ с отслеживанием.";
            case "es" -> "Un solo correo, por la primera apertura; las demás están en la analítica. "
                    + "Lo recibe porque envió un documento con seguimiento.";
            default -> "One email, for the first open; later opens are in analytics. "
                    + "You received it because you sent a document with tracking.";
        };

        String line = line(lang, f);
        ReminderTexts.MailBuilder b = ReminderTexts.MailBuilder.loop(lang, LETTER, a.brand())
                .service().subject(ReminderTexts.Subject.of(subject)).heading(line);
        // When analytics are locked, the locked note takes the place of the no-data note, since
        // seconds are null in both cases.
        if (f.locked()) {
            b.small(lockedNote);
        } else if (f.seconds() == null) {
            // Analytics are open, but the viewer has not reported any time yet.
            b.small(noData);
        }
        b.button(w[0], a.analytics());
        // Without a call link, the letter has only the analytics button.
        if (a.call() != null) {
            b.link(w[2], a.call());
        }
        ReminderTexts.Letter l = b.why(why).unsubscribe(a.off()).letter();
        String pushTitle = switch (lang) {
            case "ru" -> "Документ открыли";
            case "es" -> "Documento abierto";
            default -> "Document opened";
        };
        return new Letter(l.subject(), l.html(), l.text(), pushTitle, line, l.headers());
    }

    private static Opened opened(ResultSet rs, int i) throws SQLException {
        // The WHERE clause in tick keeps first_opened_at non-null, so toInstant never sees null
        // here.
        Instant first = rs.getTimestamp("first_opened_at").toInstant();
        // Last activity is the latest of the first open, the last open and the last pulse.
        Instant last = first;
        for (String col : new String[]{"last_opened_at", "last_pulse_at"}) {
            Timestamp t = rs.getTimestamp(col);
            if (t != null && t.toInstant().isAfter(last)) {
                last = t.toInstant();
            }
        }
        return new Opened(uuid(rs, "id"), uuid(rs, "owner_user_id"), uuid(rs, "workspace_id"),
                uuid(rs, "attachment_id"), uuid(rs, "batch_id"),
                rs.getString("recipient_email"), rs.getString("recipient_name"),
                rs.getString("recipient_organization"), first, last,
                rs.getLong("view_seconds"), rs.getBoolean("remind_sender"));
    }

    private static UUID uuid(ResultSet rs, String col) throws SQLException {
        String v = rs.getString(col);
        // A null or blank column becomes a null id. Other values are trimmed before parsing, and
        // text that is not a valid UUID throws.
        return v != null && !v.isBlank() ? UUID.fromString(v.trim()) : null;
    }
}
