/*
 * Sends reminders for confirmed appointments that start in about 24 or 2 hours, by in-app
 * notification, SMS, or a queued email with an .ics calendar file. enqueueDue builds one 20-minute
 * window per lead time and passes each confirmed appointment starting in it to enqueueOne.
 * enqueueOne resolves the customer, offering name and time zone, then works through the channels
 * in that order. letter() builds the email: it picks a sender, language, address and brand, and
 * renders the text through AppointmentReminderLetter. remember() writes a trace to the reminder
 * log for each channel that succeeds, and for customers no channel can reach. Setter-injected
 * collaborators are optional and may stay null, so each use checks for null or falls back.
 */
package com.eldanix.booking;

import com.eldanix.booking.sms.SmsSender;
import com.eldanix.config.ExternalConfig;
import com.eldanix.model.EmailType;
import com.eldanix.model.User;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.EmailDeliveryQueueService;
import com.eldanix.service.NotificationService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Напоминания о подтверждённых записях за сутки и за два часа: уведомление в
 * приложении, SMS или письмо с .ics-вложением.
 *
 * <p>{@link #enqueueDue()} берёт записи, чьё начало попадает в окно
 * [сейчас+lead−20мин, сейчас+lead), и по каждой пробует каналы по очереди.
 * Письмо уходит в почтовую очередь с ключом client_id
 * {@code appointment-reminder:<uuid>:<epochMs>:<lead>h}.
 */
@Service
@Profile("server")
public class AppointmentReminderService {

    private static final Logger log = LoggerFactory.getLogger(AppointmentReminderService.class);

    /** За сутки и за 2 часа. */
    private static final List<Duration> LEADS = List.of(Duration.ofHours(24), Duration.ofHours(2));
    /**
     * Sets the width of each scan window, which is [now+lead−20min, now+lead); two runs started
     * exactly 20 minutes apart get windows that meet with no gap and no overlap.
     */
    private static final Duration LOOKBACK = Duration.ofMinutes(20);
    /** Формат даты: «6 мая, 12:30». */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("d MMMM, HH:mm", new Locale("ru"));
    /**
     * These collaborators come from the constructor; the ones set through the optional setters
     * further down can be null.
     */
    private final AppointmentRepository appointments;
    private final CustomerRepository customers;
    private final ServiceCatalog catalog;
    private final EmailDeliveryQueueService mail;
    private final UserRepository users;
    private final NotificationService notifications;
    private final ReminderLogRepository reminderLog;
    private final SmsSender sms;

    public AppointmentReminderService(AppointmentRepository appointments,
                                      CustomerRepository customers,
                                      ServiceCatalog catalog,
                                      EmailDeliveryQueueService mail,
                                      UserRepository users,
                                      NotificationService notifications,
                                      ReminderLogRepository reminderLog,
                                      SmsSender sms) {
        this.appointments = appointments;
        this.customers = customers;
        this.catalog = catalog;
        this.mail = mail;
        this.users = users;
        this.notifications = notifications;
        this.reminderLog = reminderLog;
        this.sms = sms;
    }

    /** Пишет след напоминания. Ошибка записи только логируется и наверх не уходит. */
    private void remember(Appointment appointment, String channel, long leadHours) {
        // leadHours comes from Duration.toHours and is cast to int; the two leads give 24 and 2,
        // which fit easily.
        try {
            // Для той же записи, срока и канала след повторно не пишем.
            if (reminderLog.existsByAppointmentIdAndLeadHoursAndChannel(appointment.getId(), (int) leadHours, channel)) return;
            reminderLog.save(ReminderLog.builder()
                    .id(UUID.randomUUID())
                    .workspaceId(appointment.getWorkspaceId())
                    .appointmentId(appointment.getId())
                    .channel(channel)
                    .leadHours((int) leadHours)
                    .sentAt(new Date())
                    .build());
        } catch (Exception traceFailed) {
            log.warn("След напоминания не записан. appointmentId={} канал={} причина={}",
                    appointment.getId(), channel, traceFailed.getClass().getSimpleName());
        }
    }

    /** Кладёт в очередь напоминания по всем подошедшим записям. Возвращает число постановок. */
    public int enqueueDue() {
        // now is read once, so both lead windows in one run are measured from the same instant.
        Instant now = Instant.now();
        int queued = 0;
        // The 24-hour and 2-hour windows lie 22 hours apart, so a single run never picks up the
        // same appointment for both leads.
        for (Duration lead : LEADS) {
            // With now at 10:00 and the 24-hour lead, from is 09:40 and to is 10:00 the next day;
            // because the query keeps startAt >= from and < to, an appointment at exactly 10:00
            // tomorrow is left for the next window.
            Instant from = now.plus(lead).minus(LOOKBACK);
            Instant to = now.plus(lead);
            for (Appointment appointment : appointments.findConfirmedStartingBetween(Date.from(from), Date.from(to))) {
                // queued counts appointments, not messages: an appointment reached both in-app and
                // by email adds one.
                if (enqueueOne(appointment, lead)) queued++;
            }
        }
        return queued;
    }

    /** true — напоминание дошло хотя бы одним каналом (уведомление в приложении,
     *  SMS или письмо в очереди); false — ни один канал не сработал или случилась ошибка. */
    private boolean enqueueOne(Appointment appointment, Duration lead) {
        try {
            // A null customer id gives an empty customer, so there is no email and no phone, and
            // the flow ends in the unreachable branch unless the appointment is unsubscribed.
            Optional<Customer> customer = appointment.getCustomerId() == null
                    ? Optional.empty() : customers.findById(appointment.getCustomerId());
            String email = customer.map(Customer::getEmail).orElse(null);
            // If the offering is not found, a fixed default label is used as its name.
            String offeringName = catalog.find(appointment.getOfferingId())
                    .map(ServiceOffering::getName)
                    .orElse("приём");
            Instant startAt = appointment.getStartAt().toInstant();
            // The queue key joins the appointment id, start time in epoch milliseconds and lead
            // hours, so the 24h and 2h reminders get different keys, and so does a start time that
            // has changed.
            String clientId = "appointment-reminder:" + appointment.getId() + ":" + startAt.toEpochMilli()
                    + ":" + lead.toHours() + "h";

            String text = inAppText(offeringName, startAt, customer.orElse(null), offeringZone(appointment));
            boolean reached = false;

            // 1. У клиента есть учётка с этой почтой — уведомление в приложении.
            if (email != null && !email.isBlank()) {
                // The email is lowercased with Locale.ROOT so case folding does not depend on the
                // server locale; only the first matching user gets the notification.
                List<User> known = users.findByEmailIn(List.of(email.toLowerCase(Locale.ROOT)));
                if (!known.isEmpty()) {
                    notifications.addNotification(known.get(0).getId(), CATEGORY_BOOKING,
                            "Напоминание: " + offeringName, text,
                            "/booking/" + appointment.getManageToken(),
                            appointment.getId(), offeringName);
                    remember(appointment, "IN_APP", lead.toHours());
                    reached = true;
                }
            }

            // 2. Иначе SMS, если оно включено и у клиента есть телефон.
            String phone = customer.map(Customer::getPhone).orElse(null);
            // SMS is tried only when in-app did not reach the customer; if send() returns false,
            // reached stays false and no trace is written.
            if (!reached && sms.enabled() && phone != null && !phone.isBlank()
                    && sms.send(phone, smsText(offeringName, startAt, appointment))) {
                remember(appointment, "SMS", lead.toHours());
                reached = true;
            }

            // 3. Письмо — если есть почта и клиент не отписался.
            if (email == null || email.isBlank() || appointment.getBookingUnsubscribedAt() != null) {
                // An unsubscribed customer is never traced as UNREACHABLE, even when no other
                // channel worked; the return value is still whatever the earlier channels
                // achieved.
                if (!reached && appointment.getBookingUnsubscribedAt() == null) {
                    log.info("\uD83D\uDD34 Напомнить нечем: ни почты, ни учётки Nimbo."
                                    + " appointmentId={} телефон={} за={}ч",
                            appointment.getId(), customer.map(Customer::getPhone).orElse(null),
                            lead.toHours());
                    // Отмечаем, что клиента не достать ни одним каналом.
                    remember(appointment, "UNREACHABLE", lead.toHours());
                }
                return reached;
            }
            // customer is present here because email was taken from it and passed the blank check
            // above, so get() does not throw.
            Optional<Mail> letter = letter(appointment, customer.get(), offeringName, startAt);
            if (letter.isEmpty()) {
                // Письмо не собрано; если и другие каналы не сработали — отмечаем недоступность.
                log.info("Напоминание письмом не ушло: учётка заведения не подтверждена."
                                + " appointmentId={} за={}ч",
                        appointment.getId(), lead.toHours());
                // UNREACHABLE is written only when neither in-app nor SMS succeeded; otherwise the
                // earlier channel's trace is the only one.
                if (!reached) remember(appointment, "UNREACHABLE", lead.toHours());
                return reached;
            }
            mail.enqueue(EmailType.NOTIFICATION, null, email, letter.get().payload(),
                    clientId, List.of(letter.get().ics()));
            remember(appointment, "EMAIL", lead.toHours());
            // Returns true once the letter is queued, whatever the earlier channels did.
            return true;
        } catch (Exception oneFailed) {
            // Одна битая запись не должна рушить весь цикл — остальные клиенты ждут.
            log.warn("Напоминание не поставлено. appointmentId={} за={}ч причина={}",
                    appointment.getId(), lead.toHours(), oneFailed.getClass().getSimpleName());
            // Any exception ends this appointment with false and no trace, and only the exception
            // class is logged.
            return false;
        }
    }

    private String inAppText(String offeringName, Instant startAt, Customer customer, ZoneId zone) {
        // Uses the given zone; callers pass the offering's zone, as the letter does.
        return "Напоминаем о записи: " + offeringName + "\nКогда: " + WHEN.format(startAt.atZone(zone));
    }

    /** Часовой пояс услуги записи, иначе системный. */
    private ZoneId offeringZone(Appointment appointment) {
        // Looks up the offering again instead of reusing enqueueOne's lookup; a missing offering
        // or zone id falls back through zone().
        return zone(catalog.find(appointment.getOfferingId()).map(ServiceOffering::getTimeZone).orElse(null));
    }

    /**
     * The SMS body is the offering name, the start time formatted with WHEN in the offering's
     * zone, and then the manage token as the cancellation code.
     */
    private String smsText(String offeringName, Instant startAt, Appointment appointment) {
        return offeringName + ": " + WHEN.format(startAt.atZone(offeringZone(appointment)))
                + ". Отменить: код " + appointment.getManageToken();
    }

    /**
     * Category sent with every in-app booking reminder.
     */
    private static final int CATEGORY_BOOKING = 20;

    /** Готовое письмо: данные для почтовой очереди и .ics-вложение. */
    record Mail(Map<String, String> payload, EmailDeliveryQueueService.Attachment ics) {}

    /**
     * These are set only when a matching bean exists and stay null otherwise; letter(), brand()
     * and origin() check for that.
     */
    private SendLinkMail.Brand brand;
    private WorkspaceRepository workspaces;
    private BookingPageRepository pages;
    private ExternalConfig config;

    @Autowired(required = false)
    void setBrand(SendLinkMail.Brand brand) { this.brand = brand; }

    @Autowired(required = false)
    void setWorkspaces(WorkspaceRepository workspaces) { this.workspaces = workspaces; }

    @Autowired(required = false)
    void setPages(BookingPageRepository pages) { this.pages = pages; }

    @Autowired(required = false)
    void setConfig(ExternalConfig config) { this.config = config; }

    /** Письмо напоминания с календарным .ics-вложением. Пусто, если письмо
     *  можно отправить только вручную. */
    Optional<Mail> letter(Appointment appointment, Customer customer, String offeringName, Instant startAt) {
        // With no staff id there is no staff user, so the first and last sender candidates both
        // drop out.
        Optional<User> staff = appointment.getStaffUserId() == null ? Optional.empty()
                : users.findById(appointment.getStaffUserId());
        Optional<Workspace> workspace = workspaces == null || appointment.getWorkspaceId() == null
                ? Optional.empty() : workspaces.findById(appointment.getWorkspaceId());
        // Отправитель: подтверждённый сотрудник записи, иначе создатель пространства,
        // иначе сам сотрудник.
        Optional<User> from = staff.filter(User::isConfirmed)
                .or(() -> workspace.map(WorkspaceItem::getCreatedBy)
                        .flatMap(users::findById))
                .or(() -> staff);

        // Sender carries the display name (null when blank), the email and the confirmation flag;
        // if there is no candidate at all, it is null.
        ReminderTexts.Sender sender = from.map(u -> new ReminderTexts.Sender(
                displayName(u), u.getEmail(), u.isConfirmed()))
                .orElse(null);
        String organization = workspace.map(WorkspaceItem::getName)
                .filter(v -> !v.isBlank()).orElse(null);
        // Часовой пояс услуги, иначе системный.
        Optional<ServiceOffering> offering = catalog.find(appointment.getOfferingId());
        ZoneId zone = zone(offering.map(ServiceOffering::getTimeZone).orElse(null));
        // Picks the offering's first enabled booking page; its location is used only when the
        // appointment has no join URL.
        Optional<BookingPage> page = pages == null ? Optional.empty()
                : pages.findFirstByOfferingIdAndEnabledTrue(appointment.getOfferingId());
        String address = appointment.getBookingJoinUrl() != null ? appointment.getBookingJoinUrl()
                : page.map(BookingPage::getLocationValue)
                        .filter(v -> !v.isBlank()).orElse(null);

        // Language is resolved before the links because both the manage and the unsubscribe link
        // carry it as ?l=.
        String lang = clientLang(customer, from.orElse(null));
        SendLinkMail.Brand b = brand();
        // The manage link is the brand base, a fixed path and the URL-encoded manage token ending
        // in /page; the unsubscribe link appends /unsubscribe after that /page.
        String manage = b.appBase() + "/v1/public/booking/manage/"
                + URLEncoder.encode(appointment.getManageToken(),
                StandardCharsets.UTF_8) + "/page";
        ReminderTexts.Letter l;
        try {
            // render throws ManualOnly when the letter may only be sent by hand; this becomes an
            // empty result, which enqueueOne logs as an unconfirmed workspace account.
            l = AppointmentReminderLetter.render(new AppointmentReminderLetter.Letter(
                    lang, sender, organization, customer.getName(), offeringName,
                    staff.map(AppointmentReminderService::displayName).orElse(null),
                    address, startAt,
                    appointment.getEndAt() == null ? null : appointment.getEndAt().toInstant(),
                    zone, manage + "?l=" + lang, manage + "/unsubscribe?l=" + lang), b);
        } catch (ReminderTexts.ManualOnly unconfirmed) {
            // Письмо можно отправить только вручную — в очередь не ставим.
            return Optional.empty();
        }
        // LinkedHashMap keeps insertion order: subject, HTML body, plain text, then whichever
        // optional keys are set.
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("subject", l.subject());
        payload.put("body", l.html());
        payload.put("text", l.text());
        // Необязательные поля отправителя, ответа и отписки.
        if (l.fromName() != null) payload.put("fromName", l.fromName());
        if (l.replyTo() != null) payload.put("replyTo", l.replyTo());
        if (l.unsubscribeUrl() != null) payload.put("listUnsubscribe", l.unsubscribeUrl());
        // The calendar title is the offering name, or "offering — organization" when a workspace
        // name exists; address, start, end and manage link match the letter's.
        byte[] ics = AppointmentReminderLetter.ics(appointment.getId(),
                organization == null ? offeringName : offeringName + " — " + organization,
                address, startAt,
                appointment.getEndAt() == null ? null : appointment.getEndAt().toInstant(),
                manage + "?l=" + lang, Instant.now());
        return Optional.of(new Mail(payload, EmailDeliveryQueueService.Attachment.inline(
                "booking.ics", "text/calendar; charset=UTF-8; method=PUBLISH", ics)));
    }

    /** Язык клиента: из карточки, иначе из его учётки по почте, иначе язык отправителя. */
    private String clientLang(Customer customer, User business) {
        // The customer's own language wins when it is not blank.
        if (customer.getLang() != null && !customer.getLang().isBlank())
            return AppointmentReminderLetter.lang(customer.getLang());
        if (customer.getEmail() != null && !customer.getEmail().isBlank()) {
            List<User> known = users
                    .findByEmailIn(List.of(customer.getEmail().toLowerCase(Locale.ROOT)));
            // Only the first account with that email is checked, and only when it has a language
            // set.
            if (known != null && !known.isEmpty() && known.get(0).getLang() != null)
                return AppointmentReminderLetter.lang(known.get(0).getLang());
        }
        return AppointmentReminderLetter.lang(business == null ? null : business.getLang());
    }

    private SendLinkMail.Brand brand() {
        // Бренд из контекста; без абсолютного адреса — с адресом фронтенда,
        // без бренда — стандартный.
        String origin = origin();
        if (brand != null) {
            // A brand whose appBase does not start with http is rebuilt with the same name and
            // logo but the frontend origin as its base, so the links in the letter are absolute.
            return brand.appBase().startsWith("http") ? brand
                    : new SendLinkMail.Brand(brand.name(), brand.logoUrl(), origin);
        }
        return new SendLinkMail.Brand("Nimbo", origin + "/apple-touch-icon-180x180.png", origin);
    }

    private String origin() {
        String value = config == null ? null : config.getResolvedFrontendAppUrl();
        if (value != null && !value.isBlank()) {
            // Trailing slashes are stripped, so "base//" becomes "base" and paths appended later
            // get exactly one slash.
            return value.replaceAll("/+$", "");
        }
        return "https://app.nimbo.example";
    }

    private static ZoneId zone(String id) {
        try {
            // A null or blank id gives the system zone; otherwise the id is trimmed, and an
            // unknown or malformed id makes ZoneId.of throw, which also falls back to the system
            // zone.
            return id != null && !id.isBlank() ? ZoneId.of(id.trim()) : ZoneId.systemDefault();
        } catch (RuntimeException broken) { return ZoneId.systemDefault(); }
    }

    private static String displayName(User u) {
        String name = u.getName();
        return name != null && !name.isBlank() ? name.trim() : null;
    }

}
