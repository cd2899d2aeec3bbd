/*
 * Runs on a schedule and sends Lida deadline reminders, using a database lease so that only one
 * instance works per tick. Each tick loads rows whose early or due-day reminder is unsent and
 * whose date is no later than tomorrow in UTC. Each row is then checked against the user's own
 * date and a 9:00 local floor. The row is stamped and saved before anything is sent, so a failed
 * send is not retried. send() creates an in-app notification, an optional push and, for templated
 * rows, an optional queued email built by letter().
 */
package com.eldanix.cards;

import com.eldanix.calendar.CalendarMailOptOuts;
import com.eldanix.cluster.DbLeaseService;
import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.model.EmailType;
import com.eldanix.model.NotificationType;
import com.eldanix.model.User;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.EmailDeliveryQueueService;
import com.eldanix.service.NotificationService;

import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Sends Lida deadline reminders: an early one from remindOn and one on the due day, as a
 * notification, a push and, for templated deadlines, an email.
 */
@Service
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class LidaReminderJob {

    /** Reminders never go out before 9:00 in the user's zone. */
    static final LocalTime NOT_BEFORE = LocalTime.of(9, 0);

    /**
     * Failures are logged with only the exception class name.
     */
    private static final Logger log = LoggerFactory.getLogger(LidaReminderJob.class);

    private final LidaDeadlineRepository deadlines;
    private final UserRepository users;
    private final NotificationService notifications;
    private final DbLeaseService leases;
    private final Clock clock;
    @Autowired(required = false) MobilePushService push;
    /** Optional zone resolver; without it the zone comes from LidaService. */
    @Autowired(required = false) CardZones zones;

    @Autowired(required = false) EmailDeliveryQueueService mail;

    /**
     * Empty by default, in which case mail links stay relative and the brand uses a fixed local
     * app address.
     */
    @org.springframework.beans.factory.annotation.Value("${app.public-url:}") String publicUrl = "";

    @Autowired(required = false) SendLinkMail.Brand brand;
    @Autowired(required = false) CalendarMailOptOuts optOuts;

    /**
     * Letter identifier handed to the mail builder.
     */
    static final String LETTER = "lida-task";

    @Autowired
    public LidaReminderJob(LidaDeadlineRepository deadlines, UserRepository users,
                           NotificationService notifications, DbLeaseService leases) {
        this(deadlines, users, notifications, leases, Clock.systemUTC());
    }

    /**
     * Package-private constructor that accepts a fixed Clock, so local dates and the 9:00 check
     * can be controlled.
     */
    LidaReminderJob(LidaDeadlineRepository deadlines, UserRepository users,
                    NotificationService notifications, DbLeaseService leases, Clock clock) {
        this.deadlines = deadlines;
        this.users = users;
        this.notifications = notifications;
        this.leases = leases;
        this.clock = clock;
    }

    // Only the instance holding the lease runs a tick.
    @Scheduled(fixedDelayString = "${layers.cards.lida.poll-ms:600000}")
    public void tick() {
        // The lease is held for 540000 ms (9 minutes), which is shorter than the default 600000 ms
        // poll delay, so it lapses before the next tick and another instance can take over.
        if (leases.tryAcquire("cards:lida:remind", 540000L).isEmpty()) {
            return;
        }
        // One day of slack for users ahead of UTC; each row is checked against the user's own date.
        LocalDate horizon = LocalDate.now(clock).plusDays(1);
        // Early reminders.
        for (LidaDeadline row : deadlines.findByRemindedAtIsNullAndRemindOnLessThanEqual(horizon)) {
            try {
                // One failing row is logged and does not stop the rest.
                remind(row);
            } catch (Exception failed) {
                log.warn("Lida reminder failed for {}: {}", row.getId(), failed.getClass().getSimpleName());
            }
        }
        // Due-day reminders.
        for (LidaDeadline row : deadlines.findByDueRemindedAtIsNullAndDueOnLessThanEqual(horizon)) {
            try {
                remindDueDay(row);
            } catch (Exception failed) {
                log.warn("Lida due-day reminder failed for {}: {}", row.getId(), failed.getClass().getSimpleName());
            }
        }
    }

    /**
     * Returns without stamping when the user is missing or it is still too early, so the row is
     * retried on later ticks.
     */
    void remind(LidaDeadline row) {
        User user = users.findById(row.getUserId()).orElse(null);
        if (user == null) return;
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(clock.withZone(zone(user)));
        // Not yet time in the user's zone: leave it unstamped for a later tick.
        if (now.toLocalDate().isBefore(row.getRemindOn()) || now.toLocalTime().isBefore(NOT_BEFORE)) {
            return;
        }

        // Once the due date has arrived, this reminder also covers the due-day one.
        row.setRemindedAt(java.util.Date.from(clock.instant()));
        if (!row.getDueOn().isAfter(now.toLocalDate()) && row.getDueRemindedAt() == null) {
            row.setDueRemindedAt(java.util.Date.from(clock.instant()));
        }
        deadlines.save(row);
        // An overdue row is stamped but no message is sent.
        if (row.getDueOn().isBefore(now.toLocalDate())) return;

        String lang = CardTexts.lang(user.getLang());
        String name = LidaCases.persona(user.getCountry(), lang).name();
        // For example, if remindOn is reached while the due date is 5 days away, the title uses
        // reminderTitle with days=5.
        long days = Math.max(0, java.time.temporal.ChronoUnit.DAYS.between(now.toLocalDate(), row.getDueOn()));
        // Zero days left reads as "due today".
        String title = days == 0
            ? CardTexts.get(lang, "lida.dueTodayTitle", java.util.Map.of("name", name))
            : CardTexts.get(lang, "lida.reminderTitle", java.util.Map.of("name", name, "days", days));
        send(user, row, title, "early");
    }

    void remindDueDay(LidaDeadline row) {
        // Guards against rows that remind() stamped after this row was loaded.
        if (row.getDueRemindedAt() != null) return; // already sent
        User user = users.findById(row.getUserId()).orElse(null);
        if (user == null) return;
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(clock.withZone(zone(user)));
        // Waits until the local due date and 9:00 local time.
        if (now.toLocalDate().isBefore(row.getDueOn()) || now.toLocalTime().isBefore(NOT_BEFORE)) {
            return;
        }

        row.setDueRemindedAt(java.util.Date.from(clock.instant()));
        deadlines.save(row);
        // Already past due: stamped, but nothing is sent.
        if (row.getDueOn().isBefore(now.toLocalDate())) return;

        String lang = CardTexts.lang(user.getLang());
        String name = LidaCases.persona(user.getCountry(), lang).name();
        send(user, row, CardTexts.get(lang, "lida.dueTodayTitle", java.util.Map.of("name", name)), "due");
    }

    private void send(User user, LidaDeadline row, String title, String kind) {
        String text = row.getTitle();
        // Links are relative paths: the attached file if there is one, otherwise the Lida card
        // page.
        String link = row.getAttachmentId() != null
            ? LidaRemindService.fileLink(row.getAttachmentId())
            : "/cards/lida";
        // The notification's reference is the deadline task id from the bundle.
        notifications.addNotification(new com.eldanix.dto.NotificationCreateRequest(
            user.getId(), null,
            workspace(user),
            NotificationType.CARD_LIDA_DEADLINE, title, text, link,
            row.getTaskId(), "lida-deadline", false, java.util.Map.of()));

        if (push != null) {
            try {
                // The push tag includes the kind and the row id, so the early and due pushes for
                // one row stay distinct.
                push.pushCardEvent(user.getId(), "cards.lida.deadline", "lida",
                    row.getDueOn().toString(), title, text, "lida-deadline-" + kind + "-" + row.getId());
            } catch (Exception failed) {
                // Push and mail failures are only logged at debug level, and the notification
                // above has already been created.
                log.debug("Lida push failed for {}: {}", user.getId(), failed.getClass().getSimpleName());
            }
        }
        // Mail only for templated deadlines; deduplicated per row and kind.
        if (row.getTemplate() != null && mail != null && user.getEmail() != null) {
            try {
                mail(user, row, title, text, link, kind);
            } catch (Exception failed) {
                log.debug("Lida mail failed for {}: {}", user.getId(), failed.getClass().getSimpleName());
            }
        }
    }

    /**
     * Skipped entirely when the user has opted out of the LIDA scope.
     */
    private void mail(User user, LidaDeadline row, String title, String text, String link, String kind) {
        // Respect the user's opt-out from Lida mail.
        if (optOuts != null && optOuts.optedOut(user.getEmail(), CalendarMailOptOuts.Scope.LIDA)) {
            return;
        }

        String lang = CardTexts.lang(user.getLang());
        // Trailing slashes are stripped from the configured base, so joining it with the link,
        // which starts with a slash, gives a single slash.
        String base = publicUrl == null ? "" : publicUrl.replaceAll("/+$", "");
        String url = base + link;
        String button = CardTexts.get(lang, row.getAttachmentId() != null
            ? "lida.remindMailFile" : "lida.remindMailOpen");
        SendLinkMail.Brand b = (brand == null ? SendLinkMail.Brand.DEFAULT : brand)
            .withApp(base.startsWith("http") ? base : "http://localhost:3000");
        String unsubscribe = optOuts == null ? null
            : optOuts.link(b.appBase(), user.getEmail(), CalendarMailOptOuts.Scope.LIDA) + "&l=" + lang;
        ReminderTexts.Letter l = letter(lang, title, text, button, url, unsubscribe, b);

        Map<String, String> payload = new java.util.LinkedHashMap<>();
        payload.put("template", "cards-lida-deadline");
        payload.put("lang", lang);
        payload.put("subject", l.subject());
        payload.put("body", l.html());
        payload.put("text", l.text());
        payload.put("url", url);
        if (l.fromName() != null) payload.put("fromName", l.fromName());
        if (l.unsubscribeUrl() != null) payload.put("listUnsubscribe", l.unsubscribeUrl());
        // The key differs per row and kind, so the early and due-day mails of one deadline are
        // separate entries.
        mail.enqueue(EmailType.NOTIFICATION, user.getId(), user.getEmail(), payload, "lida-deadline:" + kind + ":" + row.getId(), List.of());
    }

    /** Builds the reminder letter with localized footer texts. */
    static ReminderTexts.Letter letter(String lang, String title, String text, String button,
                               String url, String unsubscribe, SendLinkMail.Brand brand) {
        // Footer texts by index: 0 is why the mail was sent, 1 is the unsubscribe label, and 2 is
        // the made-with line. Any language other than en or es gets the Russian set.
        String[] t = switch (CardTexts.lang(lang)) {
            case "en" -> new String[]{
                "You get this email because you set this deadline on " + brand.name()
                    + " and asked Lida to remind you.",
                "Stop Lida's deadline emails",
                "Made with " + brand.name() + " — keep your own deadlines"};
            case "es" -> new String[]{
                "Recibe este correo porque fijó este plazo en " + brand.name()
                    + " y pidió a Lida que se lo recordara.",
                "No recibir correos de Lida sobre plazos",
                "Hecho con " + brand.name() + " — lleve sus propios plazos"};
            default -> new String[]{
                "Вы получили это письмо, потому что поставили этот срок в " + brand.name()
                    + " и попросили Лиду напомнить.",
                "Не получать письма Лиды о сроках",
                "Сделано в " + brand.name() + " — ведите свои сроки"};
        };
        ReminderTexts.MailBuilder b = ReminderTexts.MailBuilder.loop(CardTexts.lang(lang), LETTER, brand)
            .service()
            .subject(ReminderTexts.Subject.of(title))
            .heading(title)
            .p(text)
            .button(button, url)
            .madeWith(t[2])
            .why(t[0]);
        // The unsubscribe footer is added only when a link was built.
        if (unsubscribe != null) b.unsubscribe(unsubscribe, t[1]);
        return b.letter();
    }

    private java.time.ZoneId zone(User user) {
        return zones != null ? zones.of(user) : LidaService.zone(user);
    }

    private static java.util.UUID workspace(User user) {
        try {
            // A workspace id that is not a valid UUID yields null, so the notification is still
            // created.
            return user.getActiveWorkspaceId() == null ? null : java.util.UUID.fromString(user.getActiveWorkspaceId());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
