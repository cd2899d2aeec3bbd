/*
 * Builds, cleans and reads WebVTT subtitle text. Diarized transcription segments become Cue
 * records and are written by fromCues, which numbers the cues, strips provider tokens and wraps
 * real speaker names in <v> tags. sanitizeForPlayback applies the same token and technical-voice
 * cleanup line by line to stored WebVTT. parseCues reads WebVTT back into cues, lifting a leading
 * <v> name into the speaker field. Timestamps pass through formatTimestamp and parseTimestamp.
 */
package com.eldanix.video;

import com.eldanix.ai.OpenAiAudioTranscriptionClient;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebVttUtils {

    /**
     * Whole-string, case-insensitive match: 'Speaker_0', 'SPK 12' and 'speaker-id3' match, while
     * 'Anna' does not.
     */
    private static final Pattern TECHNICAL_SPEAKER = Pattern.compile(
            "(?iu)^(speaker|spk|speaker[ _-]?id|спикер|говорящий)([ _-]?\\d+)?$");

    /** Служебные токены провайдера вида {@code <|...|>} в тексте cue. */
    private static final Pattern PROVIDER_TOKEN =
            Pattern.compile("<\\|[^|>]*\\|>");

    /** {@code <v Name>...} / {@code <v Name> ... </v>} в payload cue. */
    private static final Pattern VOICE_SPAN =
            Pattern.compile("^<v\\s+([^>]*)>(.*?)(</v>)?$");

    private WebVttUtils() {}

    public record Cue(double startSec, double endSec, String text, String speaker) {
        public Cue(double startSec, double endSec, String text) {
            this(startSec, endSec, text, null);
        }

        public boolean hasSpeaker() {
            return speaker != null && !speaker.isBlank();
        }

        /** Текст cue с именем спикера в начале, если оно задано. */
        public String textWithSpeaker() {
            return hasSpeaker() ? speaker.trim() + ": " + text : text;
        }
    }

    /**
     * Диаризованные сегменты STT как cue WebVTT со спикерами через {@code <v>}.
     * Технические ключи {@code Speaker_0} отбрасываются, а не выводятся зрителю.
     */
    public static String fromDiarizedSegments(List<OpenAiAudioTranscriptionClient.DiarizedSegment> segments) {
        if (segments == null || segments.isEmpty()) {
            return "WEBVTT\n\n";
        }
        List<Cue> cues = new ArrayList<>(segments.size());
        for (OpenAiAudioTranscriptionClient.DiarizedSegment s : segments) {
            if (s == null) {
                continue;
            }
            // Start is clamped to zero and end to at least start; segments with null or blank text
            // are dropped before numbering.
            double start = Math.max(0, s.startSec());
            String text = s.text() == null ? "" : s.text().trim();
            if (text.isBlank()) {
                continue;
            }
            cues.add(new Cue(start, Math.max(start, s.endSec()), text, s.speaker()));
        }
        return fromCues(cues);
    }

    public static String fromCues(List<Cue> cues) {
        StringBuilder sb = new StringBuilder("WEBVTT\n\n");
        if (cues == null) {
            return sb.toString();
        }
        // The counter advances only for cues actually written, so identifiers stay consecutive
        // when blank or token-only cues are skipped.
        int index = 1;
        for (Cue cue : cues) {
            if (cue == null || cue.text() == null || cue.text().isBlank()) {
                continue;
            }
            String text = cleanCueText(cue.text());
            if (text.isBlank()) {
                continue;
            }
            sb.append(index++).append('\n');
            sb.append(formatTimestamp(cue.startSec())).append(" --> ").append(formatTimestamp(Math.max(cue.startSec(), cue.endSec()))).append('\n');
            // Technical keys fall back to plain text; real names lose angle brackets so they
            // cannot close the <v> tag early.
            if (cue.hasSpeaker() && !looksLikeTechnicalSpeakerKey(cue.speaker())) {
                sb.append("<v ").append(escapeVoiceName(cue.speaker().trim())).append('>');
                sb.append(text).append("</v>");
            } else {
                sb.append(text);
            }
            sb.append("\n\n");
        }
        return sb.toString();
    }

    private static String escapeVoiceName(String name) {
        return name.replace("<", "").replace(">", "").trim();
    }

    static boolean looksLikeTechnicalSpeakerKey(String speaker) {
        if (speaker == null) {
            return false;
        }
        String trimmed = speaker.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        return TECHNICAL_SPEAKER.matcher(trimmed).matches();
    }

    /**
     * Убирает сырые внутренние токены STT из payload cue, сохраняя структуру WebVTT.
     */
    private static String cleanCueText(String text) {
        if (text == null) {
            return "";
        }
        String cleaned = text;
        // The regex runs only when the '<|' marker occurs; afterwards runs of two or more spaces,
        // tabs or non-breaking spaces collapse to one space.
        if (cleaned.indexOf("<|") >= 0) {
            cleaned = PROVIDER_TOKEN.matcher(cleaned).replaceAll(" ");
        }
        return cleaned.replaceAll("[ \\t\\u00a0]{2,}", " ").trim();
    }

    /**
     * Чистит persisted WebVTT при чтении: срезает сырые {@code <|...|>}-токены провайдера
     * и убирает технические {@code <v Speaker_0>}.
     */
    public static String sanitizeForPlayback(String vtt) {
        if (vtt == null || vtt.isBlank()) {
            return vtt;
        }
        // Input with neither voice tags nor provider tokens is returned unchanged, line endings
        // included; otherwise the output uses \n endings.
        if (vtt.indexOf("<v") < 0 && vtt.indexOf("<|") < 0) {
            return vtt;
        }
        StringBuilder out = new StringBuilder(vtt.length());
        String normalized = vtt.replace("\r\n", "\n").replace("\r", "\n");
        // Limit -1 keeps trailing empty lines and the extra final newline is removed after the
        // loop, so the line count matches the normalized input.
        for (String line : normalized.split("\n", -1)) {
            out.append(sanitizeLine(line)).append('\n');
        }
        out.setLength(Math.max(0, out.length() - 1));
        return out.toString();
    }

    private static String sanitizeLine(String line) {
        // Lines without '<', such as timings and blank lines, pass through untouched, whitespace
        // included.
        if (line.isEmpty() || line.indexOf('<') < 0) {
            return line;
        }
        String result = line;
        Matcher voice = VOICE_SPAN.matcher(result.trim());
        // Only a whole-line voice span with a technical name is unwrapped to its body; named
        // speakers keep their tag, and cleanCueText then strips tokens and trims.
        if (voice.matches() && looksLikeTechnicalSpeakerKey(voice.group(1))) {
            result = voice.group(2);
        }
        return cleanCueText(result);
    }

    /**
     * Парсит cue из WebVTT: блоки {@code id / start --> end / text(...) / empty},
     * секции NOTE/STYLE/REGION игнорируются.
     */
    public static List<Cue> parseCues(String vtt) {
        List<Cue> cues = new ArrayList<>();
        if (vtt == null || vtt.isBlank()) {
            return cues;
        }
        String normalized = vtt.replace("\r\n", "\n").replace("\r", "\n");
        String[] lines = normalized.split("\n");
        int i = 0;
        // Пропускаем заголовок WEBVTT.
        while (i < lines.length) {
            String line = lines[i].trim();
            i++;
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("WEBVTT")) {
                // Пропускаем строки заголовка до пустой строки.
                while (i < lines.length && !lines[i].trim().isEmpty()) {
                    i++;
                }
                break;
            }
            // Файл начинается не с WEBVTT — всё равно пробуем вычитать cue.
            i--;
            break;
        }

        while (i < lines.length) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                i++;
                continue;
            }
            if (line.startsWith("NOTE") || line.startsWith("STYLE") || line.startsWith("REGION")) {
                // Пропускаем до пустой строки.
                i++;
                while (i < lines.length && !lines[i].trim().isEmpty()) {
                    i++;
                }
                continue;
            }
            // Опциональный идентификатор cue (одна строка без таймстамп-стрелки).
            if (!line.contains("-->") && i + 1 < lines.length && lines[i + 1].contains("-->")) {
                i++;
                line = lines[i].trim();
            }
            if (!line.contains("-->")) {
                // Мусор — пропускаем строку вне cue.
                i++;
                continue;
            }
            // The right side may carry cue settings after the time, which parseTimestamp cuts off.
            String[] parts = line.split("-->", 2);
            if (parts.length < 2) {
                i++;
                continue;
            }
            double start = parseTimestamp(parts[0]);
            double end = parseTimestamp(parts[1]);
            i++;
            StringBuilder text = new StringBuilder();
            // Payload lines are trimmed and joined with single spaces until a blank line, so a
            // multi-line cue becomes one line.
            while (i < lines.length) {
                String t = lines[i];
                if (t == null) {
                    t = "";
                }
                if (t.trim().isEmpty()) {
                    break;
                }
                if (!text.isEmpty()) {
                    text.append(' ');
                }
                text.append(t.trim());
                i++;
            }
            VoiceSpan voice = stripVoiceSpan(text.toString().trim());
            // Any leading <v> name becomes the speaker, technical keys included; end is clamped to
            // at least start.
            cues.add(new Cue(start, Math.max(start, end), voice.text(), voice.speaker()));
        }
        return cues;
    }

    private record VoiceSpan(String speaker, String text) {}

    /**
     * Requires '<v' followed by whitespace or directly '>', so '<video>' stays text; '<v
     * Anna>Hi</v>' gives speaker 'Anna' and text 'Hi', '<v>Hi' gives no speaker. Only the last
     * '</v>' is removed.
     */
    private static VoiceSpan stripVoiceSpan(String payload) {
        if (payload == null || !payload.startsWith("<v")) {
            return new VoiceSpan(null, payload);
        }
        int close = payload.indexOf('>');
        if (close < 0) {
            return new VoiceSpan(null, payload);
        }
        String rawName = payload.substring(2, close);
        if (!rawName.isEmpty() && !Character.isWhitespace(rawName.charAt(0))) {
            return new VoiceSpan(null, payload);
        }
        String speaker = rawName.trim();
        String body = payload.substring(close + 1);
        int closing = body.lastIndexOf("</v>");
        if (closing >= 0) {
            body = body.substring(0, closing) + body.substring(closing + 4);
        }
        return new VoiceSpan(speaker.isBlank() ? null : speaker, body.trim());
    }

    public static String formatTimestamp(double seconds) {
        // Rounds to whole milliseconds and clamps negatives to zero; hours are not wrapped.
        // Example: 3725.5 s is 3725500 ms, formatted as 01:02:05.500.
        long totalMs = Math.max(0, Math.round(seconds * 1000.0));
        long h = totalMs / 3_600_000L;
        totalMs %= 3_600_000L;
        long m = totalMs / 60_000L;
        totalMs %= 60_000L;
        long s = totalMs / 1000L;
        long ms = totalMs % 1000L;
        return String.format("%02d:%02d:%02d.%03d", h, m, s, ms);
    }

    private static double parseTimestamp(String s) {
        if (s == null) return 0.0;
        String t = s.trim();
        if (t.isEmpty()) return 0.0;
        // Позиционные свойства вроде "00:00:01.000 align:start" — отрезаем пробельный хвост.
        int sp = t.indexOf(' ');
        if (sp >= 0) {
            t = t.substring(0, sp).trim();
        }
        // Допускаем запятую вместо точки перед миллисекундами.
        t = t.replace(',', '.');
        // Example: '01:02:05,5 align:start' becomes '01:02:05.5', then 3725.5 seconds; two parts
        // read as minutes and seconds, one part as plain seconds.
        String[] parts = t.split(":");
        try {
            if (parts.length == 3) {
                double h = Double.parseDouble(parts[0]);
                double m = Double.parseDouble(parts[1]);
                double sec = Double.parseDouble(parts[2]);
                return h * 3600.0 + m * 60.0 + sec;
            } else if (parts.length == 2) {
                double m = Double.parseDouble(parts[0]);
                double sec = Double.parseDouble(parts[1]);
                return m * 60.0 + sec;
            } else if (parts.length == 1) {
                return Double.parseDouble(parts[0]);
            }
        } catch (Exception e) {
            return 0.0;
        }
        return 0.0;
    }
}
