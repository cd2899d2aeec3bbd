/*
 * Builds the localized e-mail that carries meeting minutes, drawing every text from a per-language
 * JSON table loaded once at class initialization. letter resolves the language, then feeds the
 * date, summary bullets, task lines, open button and footer into the shared mail builder. Summary
 * bullets come from decisions first and then summary sentences, capped, de-duplicated and clipped
 * to a fixed length.
 */
package com.eldanix.meetingshare;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.loopmail.LoopMailTexts;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The letter that sends meeting minutes to a recipient. */
public final class MinutesLetter {
    public static final String LETTER = "meeting-minutes";
    /**
     * At most this many summary bullets, decisions included.
     */
    static final int SUMMARY_LINES = 5;
    /**
     * Tasks beyond this count are not listed, only counted in a closing note.
     */
    static final int TASKS = 8;
    /**
     * Clipping limit in code points, ellipsis included.
     */
    private static final int LINE_MAX = 220;

    private MinutesLetter() {}

    /**
     * Maps language, then text key, to text; if the resource is missing or unreadable the class
     * fails to initialize.
     */
    static final Map<String, Map<String, String>> TEXTS = load();

    private static Map<String, Map<String, String>> load() {
        try (InputStream in = MinutesLetter.class.getResourceAsStream("/meetingshare/minutes-letter.json")) {
            if (in == null) throw new IllegalStateException("meetingshare/minutes-letter.json is missing");
            return new ObjectMapper().readValue(in, new TypeReference<Map<String, Map<String, String>>>() {});
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One task line of the minutes; assignee and due are optional. */
    public record Task(String text, String assignee, String due) {}

    /** Everything {@link #letter} needs. */
    public record Context(
            String language,
            SendLinkMail.Brand brand,
            ReminderTexts.Sender organizer,
            LocalDate meetingDate,
            String summary,
            List<String> decisions,
            List<Task> tasks,
            String minutesUrl,
            String unsubscribeUrl,
            /** Optional unsubscribe page; may be null. */
            String unsubscribePage) {
        /** Constructor without an unsubscribe page. */
        public Context(String language, SendLinkMail.Brand brand, ReminderTexts.Sender organizer,
                LocalDate meetingDate, String summary, List<String> decisions, List<Task> tasks,
                String minutesUrl, String unsubscribeUrl) {
            this(language, brand, organizer, meetingDate, summary, decisions, tasks, minutesUrl, unsubscribeUrl, null);
        }
    }

    /** Resolves to a supported letter language, falling back to English. */
    public static String language(String raw) {
        // Falls back to English when the normalized code has no text table.
        String l = ReminderTexts.lang(raw);
        return TEXTS.containsKey(l) ? l : "en";
    }

    static String t(String lang, String key) {
        // An unknown language uses the English table, but a key missing from the chosen table
        // fails loudly instead of sending a letter with a gap.
        String v = TEXTS.getOrDefault(lang, TEXTS.get("en")).get(key);
        if (v == null) throw new IllegalStateException("MINUTES_LETTER_TEXT " + lang + " " + key);
        return v;
    }

    /** Builds the share letter. */
    public static ReminderTexts.Letter letter(Context c) {
        String lang = language(c.language());
        ReminderTexts.Sender organizer = c.organizer();

        // The subject text must contain a "|", because its two halves become the two subject
        // parts.
        String[] subject = t(lang, "subject").split("\\|", 2);
        var m = ReminderTexts.MailBuilder.loop(lang, LETTER, c.brand())
                .person(organizer).subject(new ReminderTexts.Subject(subject[0], subject[1]));
        m.heading(t(lang, "heading"));
        if (c.meetingDate() != null) m.small(String.format(t(lang, "date"), LoopMailTexts.date(lang, c.meetingDate())));

        var lines = summaryLines(c.decisions(), c.summary());
        if (!lines.isEmpty()) {
            m.p(t(lang, "summary") + ":");
            for (var line : lines) m.p("• " + line);
        }

        // Null tasks and tasks without text are dropped before counting, so the "more" note counts
        // only real tasks; 11 such tasks show 8 lines and a note for 3.
        var tasks = c.tasks() == null ? List.<Task>of() : c.tasks().stream()
                .filter(x -> x != null && !blank(x.text())).toList();
        if (!tasks.isEmpty()) {
            m.p(t(lang, "tasks") + ":");
            for (var task : tasks.stream().limit(TASKS).toList()) m.p("• " + taskLine(lang, task));
            if (tasks.size() > TASKS) m.small(String.format(t(lang, "moreTasks"), tasks.size() - TASKS));
        }

        m.button(t(lang, "open"), c.minutesUrl());
        m.small(t(lang, "openHint"));
        // A blank organizer name switches to the nameless wording rather than formatting an empty
        // name.
        String name = organizer == null || blank(organizer.name()) ? null : organizer.name().trim();
        return m.why(name == null ? t(lang, "whyNoName") : String.format(t(lang, "why"), name))
                .unsubscribe(c.unsubscribeUrl(), t(lang, "unsubscribe"))
                .unsubscribePage(c.unsubscribePage())
                .madeWith(String.format(t(lang, "madeWith"), c.brand().name()))
                .signup(null).letter();
    }

    /**
     * Produces "text — assignee, due", using the no-assignee text when assignee is blank and
     * omitting the due part when due is blank; each part is clipped separately.
     */
    static String taskLine(String lang, Task task) {
        var line = new StringBuilder(clip(task.text()));
        line.append(" — ").append(blank(task.assignee()) ? t(lang, "noAssignee") : clip(task.assignee()));
        if (!blank(task.due())) line.append(", ").append(String.format(t(lang, "due"), clip(task.due())));
        return line.toString();
    }

    /** Decisions first; sentences from the summary only fill the remaining slots. */
    static List<String> summaryLines(List<String> decisions, String summary) {
        var out = new ArrayList<String>();
        if (decisions != null) for (String d : decisions) add(out, d);
        // Splits after whitespace that follows sentence-ending punctuation, Western or full-width,
        // or at newlines, then strips leading bullets and dashes; "- Done.\n* Next!" yields
        // "Done." and "Next!".
        if (summary != null) for (String part : summary.split("(?<=[.!?。！？])\\s+|\\n+"))
            add(out, part.replaceFirst("^[-*•\\s]+", ""));
        return out;
    }

    private static void add(List<String> out, String raw) {
        // Once the cap is reached, later lines are ignored; duplicates are compared after
        // clipping, so lines differing only in spacing collapse into one.
        if (out.size() >= SUMMARY_LINES || blank(raw)) return;
        String line = clip(raw);
        if (!out.contains(line)) out.add(line);
    }

    private static String clip(String raw) {
        String v = raw == null ? "" : raw.replaceAll("\\s+", " ").trim();
        if (v.codePointCount(0, v.length()) <= LINE_MAX) return v;
        // Keeps 219 code points, drops trailing spaces and appends the ellipsis, so a
        // 300-code-point line becomes at most 220 without splitting a surrogate pair.
        return v.substring(0, v.offsetByCodePoints(0, LINE_MAX - 1)).stripTrailing() + "…";
    }

    private static boolean blank(String v) { return v == null || v.isBlank(); }
}
