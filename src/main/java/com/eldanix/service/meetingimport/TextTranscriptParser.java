package com.eldanix.service.meetingimport;

import com.eldanix.service.CanonicalTranscriptService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Разбор расшифровки встречи, пришедшей готовым текстом.
 *
 * <p>Каждая строка вида «{@code Имя: …}» начинает новую реплику; строки без имени
 * продолжают предыдущую. Настоящих таймкодов нет — реплики раскладываются подряд,
 * длительность каждой оценивается по числу знаков в пределах 12–20 секунд.
 */
public final class TextTranscriptParser {

    /** Префикс ключа спикера: одинаковое имя — тот же человек. */
    public static final String SPEAKER_KEY_PREFIX = "imported:";

    /** Минимальная длительность реплики, сек. */
    private static final int MIN_REPLY_SECONDS = 12;
    /** Максимальная длительность реплики, сек. */
    private static final int MAX_REPLY_SECONDS = 20;
    /** Скорость речи для оценки длительности, знаков в секунду. */
    private static final double CHARS_PER_SECOND = 12.0;

    /** Длиннее — это уже не имя, а начало фразы. */
    private static final int MAX_SPEAKER_NAME_LENGTH = 80;
    /** Больше слов — это уже не имя. */
    private static final int MAX_SPEAKER_NAME_WORDS = 5;

    /** Предельная длина текста расшифровки в знаках. */
    public static final int MAX_TEXT_LENGTH = 2_000_000;
    /** Предельное число реплик одной встречи. */
    public static final int MAX_REPLIES = 20_000;

    private TextTranscriptParser() {
    }

    /** Таймкод в начале строки, например «[11:45]» или «01:02:03,500 —». */
    private static final Pattern LEADING_TIMECODE = Pattern.compile(
            "^[\\[(<]?\\d{1,2}:\\d{2}(:\\d{2})?([.,]\\d{1,3})?[\\])>]?\\s*[-—–]?\\s*");

    /** «Имя: реплика». */
    private static final Pattern SPEAKER_LINE = Pattern.compile(
            "^([^:]{1,120}):\\s*(.*)$");

    /** Строка без букв и цифр репликой не считается. */
    private static final Pattern HAS_LETTER_OR_DIGIT = Pattern.compile("[\\p{L}\\p{N}]");

    /**
     * Разобранная реплика. {@code speaker == null} — имя неизвестно.
     */
    public record SpokenLine(String speaker, String text) {}

    /**
     * @throws MeetingImportException если текст пустой, слишком большой или из него не
     * вышло вытащить ни одной реплики
     */
    public static List<SpokenLine> parse(String text) {
        if (text == null || text.isBlank()) {
            throw new MeetingImportException("ERR_TRANSCRIPT_EMPTY", "Текст расшифровки пуст — заводить встречу не из чего");
        }
        if (text.length() > MAX_TEXT_LENGTH) {
            throw new MeetingImportException("ERR_TRANSCRIPT_TOO_LARGE",
                    "Текст расшифровки больше " + MAX_TEXT_LENGTH + " знаков — разделите его на встречи");
        }

        List<SpokenLine> replies = new ArrayList<>();
        // Спикер из строки «Имя:» без текста; его реплика идёт на следующих строках
        String pendingSpeaker = null;

        for (String rawLine : text.split("\\R")) {
            String line = LEADING_TIMECODE.matcher(rawLine.trim()).replaceFirst("").trim();
            if (line.isEmpty() || !HAS_LETTER_OR_DIGIT.matcher(line).find()) {
                continue;
            }
            Matcher matcher = SPEAKER_LINE.matcher(line);
            if (matcher.matches() && looksLikeName(matcher.group(1))) {
                String speaker = matcher.group(1).trim().replaceAll("\\s+", " ");
                String said = matcher.group(2).trim();
                if (said.isEmpty()) {
                    // «Имя:» на отдельной строке, реплика придёт следом
                    pendingSpeaker = speaker;
                } else {
                    replies.add(new SpokenLine(speaker, said));
                    pendingSpeaker = null;
                }
            } else if (pendingSpeaker != null) {
                replies.add(new SpokenLine(pendingSpeaker, line));
                pendingSpeaker = null;
            } else if (!replies.isEmpty()) {
                // Продолжение предыдущей реплики
                SpokenLine previous = replies.remove(replies.size() - 1);
                replies.add(new SpokenLine(previous.speaker(), previous.text() + " " + line));
            } else {
                // Первая строка без «имя:» — реплика сохраняется без спикера
                replies.add(new SpokenLine(null, line));
            }
        }

        if (replies.isEmpty()) {
            throw new MeetingImportException("ERR_TRANSCRIPT_EMPTY",
                    "В тексте нет ни одной реплики — заводить встречу не из чего");
        }
        if (replies.size() > MAX_REPLIES) {
            throw new MeetingImportException("ERR_TRANSCRIPT_TOO_LARGE",
                    "Реплик больше " + MAX_REPLIES + " — это не одна встреча, разделите её");
        }
        return replies;
    }

    /**
     * Чистит готовый список реплик: убирает пустые и не содержащие букв или цифр,
     * нормализует пробелы в тексте и имени спикера.
     *
     * @throws MeetingImportException если после чистки реплик не осталось или их слишком много
     */
    public static List<SpokenLine> normalize(List<SpokenLine> replies) {
        if (replies == null || replies.isEmpty()) {
            throw new MeetingImportException("ERR_TRANSCRIPT_EMPTY",
                    "В списке нет ни одной реплики — заводить встречу не из чего");
        }
        List<SpokenLine> cleaned = new ArrayList<>(replies.size());
        for (SpokenLine reply : replies) {
            if (reply == null || reply.text() == null) {
                continue;
            }
            String said = reply.text().trim();
            if (said.isEmpty() || !HAS_LETTER_OR_DIGIT.matcher(said).find()) {
                continue;
            }
            String speaker = reply.speaker() == null || reply.speaker().isBlank()
                    ? null : reply.speaker().trim().replaceAll("\\s+", " ");
            cleaned.add(new SpokenLine(speaker, said));
        }
        if (cleaned.isEmpty()) {
            throw new MeetingImportException("ERR_TRANSCRIPT_EMPTY",
                    "В списке нет ни одной реплики — заводить встречу не из чего");
        }
        if (cleaned.size() > MAX_REPLIES) {
            throw new MeetingImportException("ERR_TRANSCRIPT_TOO_LARGE",
                    "Реплик больше " + MAX_REPLIES + " — это не одна встреча, разделите её");
        }
        return cleaned;
    }

    /**
     * Раскладывает реплики подряд, без зазоров; длительность каждой оценивается по числу знаков.
     */
    public static List<CanonicalTranscriptService.InputSegment> toSegments(List<SpokenLine> replies) {
        List<CanonicalTranscriptService.InputSegment> segments = new ArrayList<>(replies.size());
        double cursorSec = 0d;
        for (SpokenLine reply : replies) {
            double seconds = replySeconds(reply.text());
            segments.add(new CanonicalTranscriptService.InputSegment(
                    cursorSec,
                    cursorSec + seconds,
                    speakerKey(reply.speaker()),
                    reply.speaker(),
                    reply.text()));
            cursorSec += seconds;
        }
        return segments;
    }

    /**
     * {@code null}, если спикер неизвестен.
     */
    public static String speakerKey(String speakerName) {
        if (speakerName == null || speakerName.isBlank()) {
            return null;
        }
        String normalized = speakerName.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        return SPEAKER_KEY_PREFIX + normalized;
    }

    private static double replySeconds(String text) {
        double byLength = Math.ceil(text.length() / CHARS_PER_SECOND);
        return Math.min(MAX_REPLY_SECONDS, Math.max((double) MIN_REPLY_SECONDS, byLength));
    }

    private static boolean looksLikeName(String candidate) {
        String name = candidate == null ? "" : candidate.trim();
        if (name.isEmpty() || name.length() > MAX_SPEAKER_NAME_LENGTH) {
            return false;
        }
        if (name.contains("<") || name.contains(">")) {
            return false;
        }
        if (name.matches(".*\\d{1,2}:\\d{2}.*")) {
            // Внутри таймкод — это не имя
            return false;
        }
        if (name.endsWith(".") || name.endsWith("!") || name.endsWith("?") || name.endsWith(",")) {
            return false;
        }
        return name.trim().split("\\s+").length <= MAX_SPEAKER_NAME_WORDS;
    }
}
