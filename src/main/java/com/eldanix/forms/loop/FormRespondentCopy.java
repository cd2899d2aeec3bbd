/*
 * Mails a respondent one copy of their own answers for a submission made within the last hour.
 * send() loads the submission row, looks up the form, and reads the respondent's address from the
 * answer to the form's email question. It checks that address against the suppression predicate,
 * then claims the submission by inserting a row into form_respondent_copy. fields() turns the
 * answers into capped title/value pairs, letter() lays them into a localized letter, and the
 * Mailer delivers it. If building or sending fails, the claim row is deleted and the exception
 * rethrown.
 */
package com.eldanix.forms.loop;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.forms.webhook.FormWebhookPayloads;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Mails a respondent a copy of their own answers, at most once per submission.
 */
public class FormRespondentCopy {

    /** How old a submission may be to still earn a copy. */
    static final Duration WINDOW = Duration.ofHours(1);

    private final JdbcTemplate jdbc;
    /**
     * Looks up a form's info by id; an empty Optional makes send() return NOT_FOUND.
     */
    private final Function<UUID, Optional<FormOwnerNotices.FormInfo>> forms;
    private final Mailer mailer;
    /**
     * True for addresses that must not be mailed; it is tested before the claim row is written, so
     * a suppressed address never leaves a claim behind.
     */
    private final Predicate<String> suppressed;
    /**
     * Builds the unsubscribe link for a given recipient address.
     */
    private final Function<String, String> unsubscribeUrl;
    private final SendLinkMail.Brand brand;
    private final Clock clock;
    public static final String LETTER = "form-copy";

    @FunctionalInterface
    public interface Mailer {
        void send(String toAddress, String subject, String bodyHtml, String bodyText, Map<String, String> variables);
    }

    public FormRespondentCopy(JdbcTemplate jdbc, Function<UUID, Optional<FormOwnerNotices.FormInfo>> forms,
                              Mailer mailer, Predicate<String> suppressed,
                              Function<String, String> unsubscribeUrl, SendLinkMail.Brand brand, Clock clock) {
        this.jdbc = jdbc;
        this.forms = forms;
        this.mailer = mailer;
        this.suppressed = suppressed;
        this.unsubscribeUrl = unsubscribeUrl;
        // A null brand falls back to SendLinkMail.Brand.DEFAULT, so letter() can always call
        // brand.name() and brand.appBase().
        this.brand = brand != null ? brand : SendLinkMail.Brand.DEFAULT;
        this.clock = clock;
    }

    /** {@code SENT} mailed; {@code ALREADY} had one; {@code NOT_FOUND} no such recent submission or form; {@code NO_EMAIL} / {@code SUPPRESSED} no address given or address suppressed. */
    public enum Result { SENT, ALREADY, NOT_FOUND, NO_EMAIL, SUPPRESSED }

    /** The copy the respondent asked for — their own answers, read back, plus a signup link. */
    public Result send(UUID formId, UUID submissionId, String lang) {
        if (formId == null || submissionId == null) return Result.NOT_FOUND;
        Instant now = clock.instant();

        // Matches only a submitted row for both ids with submitted_at at or after now minus
        // WINDOW; with now at 12:00 the cutoff is 11:00, so an 10:59 submission gives NOT_FOUND.
        List<Row> rows = jdbc.query(
                "SELECT submitted_at, f_data, metadata FROM form_data WHERE id = ? AND form_id = ?"
                        + " AND submitted = TRUE AND submitted_at >= ?",
                (rs, i) -> new Row(rs.getTimestamp("submitted_at").toInstant(),
                        rs.getString("f_data"), rs.getString("metadata")),
                submissionId.toString(), formId.toString(), Timestamp.from(now.minus(WINDOW)));
        // The form lookup runs even when no row matched; both misses map to NOT_FOUND.
        Optional<FormOwnerNotices.FormInfo> form = forms.apply(formId);
        if (rows.isEmpty() || form.isEmpty()) return Result.NOT_FOUND;
        Row r = rows.get(0);

        JsonNode controls = FormStructure.parse(r.metadata()).path("controls");
        // The address is read only when some control has controlType "email"; otherwise email
        // stays null and the result is NO_EMAIL.
        String email = FormStructure.asksEmail(controls)
                ? FormLoop.emailAnswer(FormStructure.parse(r.data()), controls) : null;
        if (email == null || email.isBlank()) return Result.NO_EMAIL;
        if (suppressed.test(email)) return Result.SUPPRESSED;

        try {
            // This insert is the once-per-submission claim: when it raises DuplicateKeyException,
            // a copy was already claimed and ALREADY is returned without mailing.
            jdbc.update("INSERT INTO form_respondent_copy (submission_id, form_id, sent_at) VALUES (?, ?, ?)",
                    submissionId.toString(), formId.toString(), Timestamp.from(now));
        } catch (DuplicateKeyException already) {
            return Result.ALREADY;
        }
        // If building or sending the letter fails, the claim row is released so a retry can go out.
        try {
            String l = lang(lang);
            String unsubscribe = unsubscribeUrl.apply(email);
            ReminderTexts.Letter letter = letter(l, form.get().name(), formId, r.submittedAt(),
                    fields(r, l), unsubscribe, brand);
            letter.send(mailer::send, email.trim());
            return Result.SENT;
        } catch (RuntimeException e) {
            // Releases the claim by submission id alone, then rethrows so the caller still sees
            // the failure.
            jdbc.update("DELETE FROM form_respondent_copy WHERE submission_id = ?", submissionId.toString());
            throw e;
        }
    }

    // --- the shape of the letter ---

    /** Free-text answers run long; an inbox is not the place to read an essay. */
    static final int MAX_FIELDS = 30;
    /**
     * Each answer value is cut to this many characters, counting the trailing ellipsis.
     */
    static final int MAX_VALUE = 500;

    private record Row(Instant submittedAt, String data, String metadata) {}

    /**
     * Title/value pairs built from the submission's answers, leaving out file answers and
     * capping both the number of fields and their length.
     */
    static List<String[]> fields(Row r, String lang) {
        JsonNode data = FormStructure.parse(r.data());
        JsonNode controls = FormStructure.parse(r.metadata()).path("controls");
        List<String[]> out = new ArrayList<>();
        // The cap counts only kept pairs, so skipped file or blank answers do not use up any of
        // the MAX_FIELDS slots.
        for (JsonNode a : FormWebhookPayloads.answers(data, controls)) {
            if (out.size() >= MAX_FIELDS) break;
            String type = a.path("type").asText("");
            // File answers are not copied into the letter.
            if (type.equals("upload") || type.equals("image")) continue;
            JsonNode v = a.get("display");
            // A boolean display value becomes a localized Yes/No; any other value goes through
            // display(), which may return null.
            String value = v != null && v.isBoolean() ? FormStructure.yesNo(v.asBoolean(), lang) : display(v);
            // Answers with no printable value are left out of the letter entirely.
            if (value == null || value.isBlank()) continue;
            // Titles may carry HTML; tags are stripped so only the text reaches the letter.
            String title = a.path("title").asText("").replaceAll("<[^>]*>", "").trim();
            // An untitled question falls back to its variableName, or to a dash when that is also
            // missing.
            if (title.isEmpty()) title = a.path("variableName").asText("—");
            // Titles are capped at 120 characters, values at MAX_VALUE.
            out.add(new String[]{cut(title, 120), cut(value, MAX_VALUE)});
        }
        return out;
    }

    private static String display(JsonNode v) {
        // Objects have no plain-text form here, so they count as no answer.
        if (v == null || v.isNull() || v.isMissingNode() || v.isObject()) return null;
        if (v.isArray()) {
            List<String> parts = new ArrayList<>();
            // Only scalar elements are kept: ["a", "b", {}] becomes "a, b".
            for (JsonNode x : v) if (x.isValueNode()) parts.add(x.asText());
            return String.join(", ", parts);
        }
        return v.asText();
    }

    private static String cut(String s, int max) {
        // Runs of whitespace, including newlines, collapse to one space before the length check.
        String t = s.replaceAll("\\s+", " ").trim();
        // Over-long text keeps max minus one characters plus an ellipsis, so a 501-character value
        // with max 500 becomes 499 characters plus "…", 500 in all.
        return t.length() > max ? t.substring(0, max - 1) + "…" : t;
    }

    // --- copy ---

    /** Narrows a language tag to one of the letter's languages: ru, es, or en by default. */
    static String lang(String raw) {
        // Matching is by prefix after trimming and lower-casing, so "RU-ru" gives ru, while
        // "pt-BR" and "" give en.
        if (raw == null) return "en";
        String v = raw.trim().toLowerCase(Locale.ROOT);
        if (v.startsWith("ru")) return "ru";
        if (v.startsWith("es")) return "es";
        return "en";
    }

    /** The subject line in the letter's language. */
    static ReminderTexts.Subject subject(String lang) {
        // Expects a tag already narrowed by lang(); any other value gets the English subject.
        return ReminderTexts.Subject.of(switch (lang) {
            case "ru" -> "Копия вашего ответа";
            case "es" -> "Copia de su respuesta";
            default -> "A copy of your response";
        });
    }

    /**
     * Assembles the letter: the form as sender, the localized subject, an intro line, the answers
     * as a quote, a signup button, the reason for the email, an unsubscribe link and a made-with
     * line.
     */
    static ReminderTexts.Letter letter(String lang, String formName, UUID formId, Instant submittedAt,
                                       List<String[]> fields, String unsubscribe, SendLinkMail.Brand brand) {
        // A missing or blank form name becomes the localized word for "form".
        String name = formName == null || formName.isBlank() ? switch (lang) {
            case "ru" -> "Форма";
            case "es" -> "Formulario";
            default -> "Form";
        } : formName.trim();
        // Index order is fixed and used below: 0 intro, 1 button label, 2 why-you-got-this, 3
        // unsubscribe label, 4 made-with line.
        String[] t = switch (lang) {
            case "ru" -> new String[]{
                    "Вот что вы ответили в форме «" + name + "».",
                    "Сделать свою форму",
                    "Вы получили это письмо, потому что сами попросили копию ответа после отправки формы. Больше писем не будет.",
                    "Больше не получать такие письма",
                    "Форма сделана в " + brand.name() + " — создайте свою, это бесплатно"};
            case "es" -> new String[]{
                    "Esto es lo que respondió en el formulario «" + name + "».",
                    "Crear mi formulario",
                    "Recibe este correo porque pidió una copia de su respuesta al enviar el formulario. No habrá más correos.",
                    "No recibir más correos como este",
                    "Formulario hecho con " + brand.name() + ": cree el suyo, es gratis"};
            default -> new String[]{
                    "Here is what you answered in “" + name + "”.",
                    "Make my own form",
                    "You received this email because you asked for a copy of your response after submitting the form. There will be no more emails.",
                    "Stop receiving these emails",
                    "Form made with " + brand.name() + " — create your own, free"};
        };
        // The signup link is credited to this form.
        String signup = ReminderTexts.signupUrl(brand.appBase(), "form-copy", null)
                + "&via=form&invited_by=" + formId;

        // Each pair becomes one "Title: value" line, so the quote contains no leading or trailing
        // newline.
        StringBuilder answers = new StringBuilder();
        for (String[] f : fields) {
            if (answers.length() > 0) answers.append('\n');
            answers.append(f[0]).append(": ").append(f[1]);
        }

        // The form is the sender of the letter.
        var form = new ReminderTexts.Sender(name, null, true);
        return ReminderTexts.MailBuilder.loop(lang, "form-copy", brand)
                .person(form).subject(subject(lang))
                .p(t[0]).quote(answers.toString()).button(t[1], signup).why(t[2])
                .unsubscribe(unsubscribe, t[3]).madeWith(t[4]).letter();
    }
}
