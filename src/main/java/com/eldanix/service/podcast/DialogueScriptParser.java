package com.eldanix.service.podcast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* @meta
{"name":"DialogueScriptParser","type":"Service","path":"com/eldanix/service/podcast/DialogueScriptParser.java","layer":"BUSINESS","domain":"podcast","doc":"Разбор реплик диалога на пары спикер-текст."}
@end */
/**
 * Parses the dialogue script format:
 *
 * <pre>
 * [HOST]: What do we do when the queue stalls?
 * [EXPERT]: Drain it before tweaking the batch size — message volume is the cause, not lock contention.
 * [HOST]: Wait, really?
 * </pre>
 *
 * <p>Robust to extra whitespace, a missing speaker prefix on the
 * very first line (we default to HOST so the show still plays), and
 * speaker tags in any letter case.
 */
public final class DialogueScriptParser {

    /**
     * Brackets are optional and the separator may be a colon, hyphen, en dash or em dash, so "Host
     * - hi" matches. The tail may be empty, so "[HOST]:" alone switches speaker.
     */
    private static final Pattern SPEAKER_LINE =
            Pattern.compile("^\\s*\\[?\\s*(HOST|EXPERT)\\s*]?\\s*[:\\-–—]\\s*(.*)$",
                    Pattern.CASE_INSENSITIVE);

    private DialogueScriptParser() {}

    public static List<PodcastAiClient.DialogueSegment> parse(String script) {
        List<PodcastAiClient.DialogueSegment> out = new ArrayList<>();
        if (script == null) return out;
        // "\r\n" is replaced before a lone '\r' so one CRLF does not become two line breaks.
        String normalized = script.replace("\r\n", "\n").replace('\r', '\n').trim();
        if (normalized.isEmpty()) return out;

        PodcastAiClient.DialogueSegment.Speaker current = null;
        StringBuilder buffer = new StringBuilder();

        for (String rawLine : normalized.split("\n")) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                // Blank line ends nothing; multi-paragraph within a turn is allowed.
                if (buffer.length() > 0) buffer.append(' ');
                continue;
            }
            Matcher m = SPEAKER_LINE.matcher(line);
            if (m.matches()) {
                // The buffer is flushed before the speaker changes so its text goes to the
                // previous speaker. Repeated tags for the same speaker still produce separate
                // segments.
                flush(out, current, buffer);
                current = "EXPERT".equalsIgnoreCase(m.group(1))
                        ? PodcastAiClient.DialogueSegment.Speaker.EXPERT
                        : PodcastAiClient.DialogueSegment.Speaker.HOST;
                String tail = m.group(2);
                if (tail != null && !tail.isBlank()) buffer.append(tail.trim());
                continue;
            }
            // Continuation line — keep current speaker. If we have nothing yet,
            // assume the opening belongs to the host.
            if (current == null) current = PodcastAiClient.DialogueSegment.Speaker.HOST;
            if (buffer.length() > 0) buffer.append(' ');
            buffer.append(line);
        }
        flush(out, current, buffer);
        return out;
    }

    /**
     * An empty buffer yields no segment, e.g. a bare tag followed by another tag. A null speaker
     * is recorded as HOST.
     */
    private static void flush(List<PodcastAiClient.DialogueSegment> out,
                              PodcastAiClient.DialogueSegment.Speaker speaker,
                              StringBuilder buffer) {
        String text = buffer.toString().trim();
        buffer.setLength(0);
        if (text.isEmpty()) return;
        PodcastAiClient.DialogueSegment.Speaker s =
                speaker == null ? PodcastAiClient.DialogueSegment.Speaker.HOST : speaker;
        out.add(new PodcastAiClient.DialogueSegment(s, text));
    }
}
