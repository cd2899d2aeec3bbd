/*
 * Turns a meeting model loaded from MeetingModelQueryService into downloadable outputs without
 * writing anything. Summary and transcript HTML are wrapped in an unsaved Page and rendered to PDF
 * by PagePdfExportService. The transcript is also written as plain text and SRT, Word minutes go
 * through MinutesDocx, and everythingZip bundles both PDFs and the text file. Each public method
 * loads the model itself, so the zip causes three separate loads. Summary outputs first read the
 * per-section user overrides for the video, which can hide a section or replace its text, and null
 * lists in the model are read as empty through small accessor helpers.
 */
package com.eldanix.service;

import com.eldanix.dto.meeting.MeetingActionCandidateDto;
import com.eldanix.dto.meeting.MeetingChapterDto;
import com.eldanix.dto.meeting.MeetingFindingDto;
import com.eldanix.dto.meeting.MeetingModelResponse;
import com.eldanix.dto.meeting.MeetingParticipantDto;
import com.eldanix.dto.meeting.MeetingTranscriptSegmentDto;
import com.eldanix.minutes.MinutesActionItem;
import com.eldanix.minutes.MinutesDocx;
import com.eldanix.model.Page;
import com.eldanix.model.meetingsummary.MeetingSummaryOverride;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.meetingsummary.MeetingSummaryOverrideRepository;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Экспорт уже подготовленной встречи: PDF итогов/расшифровки, TXT/SRT расшифровки и
 * zip-архив. Это слой вывода без записи в БД.
 */
@Service
@RequiredArgsConstructor
public class MeetingExportService {

    /**
     * Override section key for the overview; the other section keys (topics, decisions, actions,
     * notes) are written inline where they are used.
     */
    private static final String OVERVIEW = "overview";
    /**
     * Zone used to turn the recording start instant into the calendar date printed on the minutes.
     */
    private static final ZoneId MEETING_ZONE = ZoneId.of("Europe/Moscow");

    private final MeetingModelQueryService meetingModelQueryService;
    private final MeetingSummaryOverrideRepository overrideRepository;
    private final PagePdfExportService pagePdfExportService;

    /**
     * Optional bean; when it is absent, meetingDate falls back to the current day.
     */
    @Autowired(required = false)
    private LiveKitRecordingRepository recordingRepository;

    public byte[] summaryPdf(UUID videoId, HttpServletRequest request) {
        MeetingModelResponse model = meetingModelQueryService.getMeetingModel(videoId);
        Page page = transientPage(title(model), summaryHtml(model, overrides(videoId)));
        return pagePdfExportService.renderPage(page, request, PagePdfExportService.PagePdfOptions.defaults());
    }

    public byte[] transcriptPdf(UUID videoId, HttpServletRequest request) {
        MeetingModelResponse model = meetingModelQueryService.getMeetingModel(videoId);
        Page page = transientPage(title(model), transcriptHtml(model));
        return pagePdfExportService.renderPage(page, request, PagePdfExportService.PagePdfOptions.defaults());
    }

    public String transcriptText(UUID videoId) {
        MeetingModelResponse model = meetingModelQueryService.getMeetingModel(videoId);
        var sb = new StringBuilder();
        // One line per segment: a segment starting at 65,000 ms with speaker key spk1 and no
        // speaker name becomes "[01:05] spk1: text", and a null text leaves only the prefix.
        for (MeetingTranscriptSegmentDto s : segments(model)) {
            sb.append(timecode(s.startMs())).append(' ')
                    .append(speaker(s)).append(": ")
                    .append(s.text() == null ? "" : s.text())
                    .append('\n');
        }
        return sb.toString();
    }

    public String transcriptSrt(UUID videoId) {
        MeetingModelResponse model = meetingModelQueryService.getMeetingModel(videoId);
        return srt(segments(model));
    }

    /**
     * Протокол для Word. Тексты, поправленные пользователем в редакторе итогов, берутся
     * из оверрайдов (скрытое не выгружается), остальное — из модели встречи.
     */
    public byte[] minutesDocx(UUID videoId, String lang) {
        MeetingModelResponse model = meetingModelQueryService.getMeetingModel(videoId);
        Map<String, MeetingSummaryOverride> overrides = overrides(videoId);
        // A blank or null lang falls back to Russian.
        String language = lang != null && !lang.isBlank() ? lang : "ru";

        String summary = model.summary();
        var overview = overrides.get("overview");
        // A non-hidden overview override replaces the model summary with its body as is, even when
        // that body is null or blank; a hidden one removes the summary.
        if (overview != null) summary = overview.isHidden() ? null : overview.getBody();

        // For topics, decisions and actions only the hidden flag of an override counts here; their
        // edited bodies are not read, and topics carry chapter titles without timecodes.
        List<String> topics = hidden(overrides, "topics") ? List.of()
                : chapters(model).stream().map(MeetingChapterDto::title).filter(this::present).toList();

        // Решения = находки вида DECISION.
        List<String> decisions = hidden(overrides, "decisions") ? List.of()
                : findings(model).stream()
                .filter(f -> "DECISION".equalsIgnoreCase(f.kind()))
                .map(MeetingFindingDto::text)
                .filter(this::present)
                .toList();

        // An action candidate is dropped only when its decision equals "REJECT" exactly
        // (case-sensitive) or its text is blank; the due label goes through dueDate, so an
        // unparsable date becomes null.
        List<MinutesActionItem> items = hidden(overrides, "actions") ? List.of()
                : actions(model).stream()
                .filter(a -> !"REJECT".equals(a.decision()))
                .filter(a -> present(a.text()))
                .map(a -> new MinutesActionItem(a.text(), a.proposedAssignee(),
                        dueDate(a.proposedDue())))
                .toList();

        // Участники — тот же состав, что в блоке «Кто говорил».
        List<String> people = participants(model).stream()
                .map(p -> present(p.personName()) ? p.personName() : p.displayName())
                .filter(this::present).distinct().toList();

        // The title is the fixed label from title(), and the date comes from the linked recording
        // through meetingDate.
        return MinutesDocx.render(new MinutesDocx.Content(language, title(model),
                meetingDate(model), people, summary, topics, decisions, items));
    }

    /** Дата встречи — начало записи (или её создание); без записи — текущий день. */
    private LocalDate meetingDate(MeetingModelResponse model) {
        Date started = null;
        // The recording is looked up only when the optional repository exists and the model names
        // a recording; a missing row leaves started null.
        if (recordingRepository != null && model.recordingId() != null) {
            started = recordingRepository.findById(model.recordingId())
                    .map(r -> r.getStartedAt() != null ? r.getStartedAt() : r.getCreatedAt())
                    .orElse(null);
        }
        Instant at = started != null ? started.toInstant() : Instant.now();
        // The instant is converted in the Moscow zone, so a start shortly before midnight UTC
        // lands on the next calendar day.
        return at.atZone(MEETING_ZONE).toLocalDate();
    }

    private static boolean hidden(Map<String, MeetingSummaryOverride> overrides, String section) {
        var o = overrides.get(section);
        // An absent override means the section is shown.
        return o != null && o.isHidden();
    }

    private boolean present(String s) {
        return s != null && !s.isBlank();
    }

    /**
     * Срок в формате yyyy-MM-dd; более длинная метка усекается до первых десяти символов,
     * нераспознанное даёт null.
     */
    static LocalDate dueDate(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String s = raw.trim();
        try {
            // A value longer than ten characters, such as a date followed by a time, is parsed
            // from its first ten characters only; anything that still is not an ISO date reaches
            // the catch and yields null instead of failing the export.
            if (s.length() > 10) {
                return LocalDate.parse(s.substring(0, 10));
            }
            return LocalDate.parse(s);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** SRT по сегментам расшифровки; пустые сегменты пропускаются. */
    static String srt(List<MeetingTranscriptSegmentDto> segments) {
        var sb = new StringBuilder();
        int n = 0;
        for (MeetingTranscriptSegmentDto s : segments) {
            String text = s.text() == null ? "" : s.text().strip();
            // Blank segments are skipped before numbering, so cue numbers stay consecutive: texts
            // "a", "", "b" produce cues 1 and 2.
            if (text.isEmpty()) continue;
            // Negative starts are clamped to zero.
            long start = Math.max(0L, s.startMs());
            // An end that does not lie after the start gets a one-second cue: start 5,000 and end
            // 4,000 give end 6,000.
            long end = s.endMs() > start ? s.endMs() : start + 1000L;
            n++;
            // Each cue is index, time range, speaker-prefixed text and a blank line, all ending in
            // CRLF; CRLF, CR or LF inside the text are first folded to LF and then turned into
            // CRLF, so no bare breaks remain.
            sb.append(n).append("\r\n")
                    .append(srtTime(start)).append(" --> ").append(srtTime(end)).append("\r\n")
                    .append(speaker(s)).append(": ")
                    .append(text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\r\n"))
                    .append("\r\n\r\n");
        }
        return sb.toString();
    }

    private static String srtTime(long ms) {
        // Hours are not wrapped into days: 3,723,456 ms gives 01:02:03,456.
        return "%02d:%02d:%02d,%03d".formatted(
                ms / 3_600_000L,
                (ms / 60_000L) % 60L,
                (ms / 1_000L) % 60L,
                ms % 1_000L);
    }

    public byte[] everythingZip(UUID videoId, HttpServletRequest request) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            write(zip, "summary.pdf", summaryPdf(videoId, request));
            write(zip, "transcript.pdf", transcriptPdf(videoId, request));
            write(zip, "transcript.txt", transcriptText(videoId).getBytes(StandardCharsets.UTF_8));
            // finish writes the zip central directory; it has to run before toByteArray, because
            // the resources are closed only after the return value is taken.
            zip.finish();
            return bytes.toByteArray();
        } catch (Exception e) {
            // Any failure, including one from the PDF renders, surfaces as an unchecked
            // IllegalStateException.
            throw new IllegalStateException("Failed to build meeting archive", e);
        }
    }

    private static void write(ZipOutputStream zip, String name, byte[] content) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    private Map<String, MeetingSummaryOverride> overrides(UUID videoId) {
        // Keyed by section name; if the repository returns two rows for one section, the first one
        // returned wins.
        return overrideRepository.findByVideoId(videoId).stream()
                .collect(Collectors.toMap(MeetingSummaryOverride::getSection, Function.identity(), (a, b) -> a));
    }

    /** Скрытые разделы выгрузка уважает так же, как и сама страница встречи. */
    private String summaryHtml(MeetingModelResponse model,
                               Map<String, MeetingSummaryOverride> overrides) {
        var html = new StringBuilder();
        var overview = overrides.get(OVERVIEW);
        // The overview resolves three ways: a non-blank override body is used; no override, or an
        // override with a null body, falls back to model.summary(); an override with a blank body
        // yields null and so no heading.
        if (overview == null || !overview.isHidden()) {
            // Пустое тело оверрайда — намеренно пустой обзор; без тела берётся текст модели.
            String text = overview != null
                    && overview.getBody() != null && !overview.getBody().isBlank()
                    ? overview.getBody()
                    : (overview == null || overview.getBody() == null ? model.summary() : null);
            if (text != null && !text.isBlank()) {
                html.append("<h2>Обзор</h2><p>").append(escape(text)).append("</p>");
            }
        }
        // Topics list each chapter with its [mm:ss] start; the has-content flag is computed
        // eagerly, but the list is built only if appendSection needs it.
        appendSection(html, overrides.get("topics"), "Темы",
                () -> {
                    var list = new StringBuilder("<ul>");
                    for (MeetingChapterDto c : chapters(model)) {
                        list.append("<li>").append(timecode(c.startMs())).append(' ')
                                .append(escape(c.title())).append("</li>");
                    }
                    return list.append("</ul>").toString();
                },
                !chapters(model).isEmpty());
        // Only findings of kind DECISION (any letter case) are listed, and the model branch runs
        // only if at least one exists, so no empty list is emitted.
        appendSection(html, overrides.get("decisions"), "Решения",
                () -> {
                    var list = new StringBuilder("<ol>");
                    for (MeetingFindingDto f : findings(model)) {
                        if (!"DECISION".equalsIgnoreCase(f.kind())) continue;
                        list.append("<li>").append(escape(f.text())).append("</li>");
                    }
                    return list.append("</ol>").toString();
                },
                findings(model).stream().anyMatch(f -> "DECISION".equalsIgnoreCase(f.kind())));
        // Here every action candidate is listed regardless of its decision value.
        appendSection(html, overrides.get("actions"), "Задачи",
                () -> {
                    var list = new StringBuilder("<ul>");
                    for (MeetingActionCandidateDto a : actions(model)) {
                        list.append("<li>").append(escape(a.text())).append("</li>");
                    }
                    return list.append("</ul>").toString();
                },
                !actions(model).isEmpty());
        var notes = overrides.get("notes");
        // Notes exist only as an override; without a non-blank body the section is left out.
        if (notes != null && !notes.isHidden() && notes.getBody() != null && !notes.getBody().isBlank()) {
            html.append("<h2>Заметки</h2><p>").append(escape(notes.getBody())).append("</p>");
        }
        if (!participants(model).isEmpty()) {
            html.append("<h2>Кто говорил</h2><ul>");
            for (MeetingParticipantDto p : participants(model)) {
                // Speaking time is rounded to whole seconds: 61,500 ms gives 62 s.
                html.append("<li>").append(escape(personName(p))).append(" — ")
                        .append(Math.round(p.spokenMs() / 1000.0)).append(" с</li>");
            }
            html.append("</ul>");
        }
        return html.toString();
    }

    /**
     * Отредактированное пользователем тело важнее нетронутой модельной структуры.
     */
    private void appendSection(StringBuilder html, MeetingSummaryOverride override,
                               String title, Supplier<String> modelBody,
                               boolean modelHasContent) {
        // A hidden override removes the section even when the model has content.
        if (override != null && override.isHidden()) return;
        if (override != null && override.getBody() != null && !override.getBody().isBlank()) {
            // An edited body is shown as one escaped paragraph in place of the model's list
            // structure.
            html.append("<h2>").append(escape(title)).append("</h2><p>")
                    .append(escape(override.getBody())).append("</p>");
        } else if (modelHasContent) {
            html.append("<h2>").append(escape(title)).append("</h2>").append(modelBody.get());
        }
    }

    private String transcriptHtml(MeetingModelResponse model) {
        var html = new StringBuilder("<h2>Расшифровка</h2>");
        // Each segment becomes a paragraph with the speaker in bold and the [mm:ss] start; text is
        // escaped so markup in speech cannot alter the page.
        for (MeetingTranscriptSegmentDto s : segments(model)) {
            html.append("<p><b>").append(escape(speaker(s)))
                    .append("</b> <span>").append(timecode(s.startMs())).append("</span><br/>")
                    .append(escape(s.text())).append("</p>");
        }
        return html.toString();
    }

    private static Page transientPage(String title, String contentHtml) {
        // The Page is built in memory only; the HTML goes into contentText for the PDF renderer.
        Page page = new Page();
        page.setTitle(title);
        page.setContentText(contentHtml);
        return page;
    }

    private static String title(MeetingModelResponse model) {
        // Returns the same fixed title for every meeting; the model is not read.
        return "Встреча";
    }

    private static List<MeetingChapterDto> chapters(MeetingModelResponse model) {
        // Null lists become empty so callers can iterate and call isEmpty without checks.
        return model.chapters() == null ? List.of() : model.chapters();
    }

    private static List<MeetingFindingDto> findings(MeetingModelResponse model) {
        return model.findings() == null ? List.of() : model.findings();
    }

    private static List<MeetingActionCandidateDto> actions(MeetingModelResponse model) {
        return model.actionCandidates() == null ? List.of() : model.actionCandidates();
    }

    private static List<MeetingParticipantDto> participants(MeetingModelResponse model) {
        return model.participants() == null ? List.of() : model.participants();
    }

    private static List<MeetingTranscriptSegmentDto> segments(MeetingModelResponse model) {
        return model.segments() == null ? List.of() : model.segments();
    }

    private static String personName(MeetingParticipantDto participant) {
        if (participant.personName() != null && !participant.personName().isBlank()) {
            return participant.personName();
        }
        if (participant.displayName() != null && !participant.displayName().isBlank()) {
            return participant.displayName();
        }
        // Fallback order is person name, display name, speaker key, then "?".
        return participant.speakerKey() == null ? "?" : participant.speakerKey();
    }

    private static String speaker(MeetingTranscriptSegmentDto segment) {
        if (segment.speakerName() != null && !segment.speakerName().isBlank()) {
            return segment.speakerName();
        }
        // Segments use speaker name, then speaker key, then "?".
        return segment.speakerKey() == null ? "?" : segment.speakerKey();
    }

    private static String timecode(Long ms) {
        // Minutes are not wrapped into hours: 3,725,000 ms gives [62:05]; null gives [00:00].
        long seconds = ms == null ? 0 : ms / 1000;
        return String.format("[%02d:%02d]", seconds / 60, seconds % 60);
    }

    private static String escape(String value) {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again; null becomes an empty string.
        if (value == null) return "";
        return value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }
}
