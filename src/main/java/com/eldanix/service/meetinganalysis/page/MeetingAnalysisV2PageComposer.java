/*
 * Renders the newest analysis run of a video that has a pipeline version into two marker-bounded
 * blocks and splices them into a stored page. `compose` loads the page and picks that run, then
 * collects the run's non-rejected findings, their evidence, the run's action candidates and the
 * video's current brief. `renderBlock` turns these into an HTML block for `contentText`, `plainOf`
 * builds a text block for `plainText`, and `replaceBlock` swaps each one into its field before the
 * page is saved. Missing page, run or findings end the call early with `written=false` and a
 * reason, leaving the page untouched.
 */
package com.eldanix.service.meetinganalysis.page;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.MeetingActionCandidate;
import com.eldanix.model.MeetingAnalysisBrief;
import com.eldanix.model.MeetingAnalysisRun;
import com.eldanix.model.MeetingFinding;
import com.eldanix.model.MeetingFindingEvidence;
import com.eldanix.model.Page;
import com.eldanix.repository.MeetingActionCandidateRepository;
import com.eldanix.repository.MeetingAnalysisBriefRepository;
import com.eldanix.repository.MeetingAnalysisRunRepository;
import com.eldanix.repository.MeetingFindingEvidenceRepository;
import com.eldanix.repository.MeetingFindingRepository;
import com.eldanix.repository.PageRepository;
import com.eldanix.service.meetinganalysis.domain.MeetingFindingKind;
import com.eldanix.service.meetinganalysis.domain.MeetingVerificationStatus;

import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Writes a V2 analysis run onto the meeting page.
 *
 * <p>The analysis lives in its own marker-bounded block that is replaced
 * wholesale on each run, so the rest of the page's content is kept and every
 * recomputation stays idempotent.
 *
 * <p>Partial coverage is stated in the summary, every unverified finding is
 * marked as such, and no action is presented as created.
 */
@Service
public class MeetingAnalysisV2PageComposer {

    private static final Logger log = LoggerFactory.getLogger(MeetingAnalysisV2PageComposer.class);

    /**
     * Both rendered blocks begin with START and end with END, so a later `compose` finds the
     * earlier block via these markers and replaces it instead of stacking a second copy.
     */
    private static final String START = "<!--meeting-analysis-v2:start-->";
    private static final String END = "<!--meeting-analysis-v2:end-->";

    private final PageRepository pageRepository;
    private final MeetingAnalysisRunRepository runRepository;
    private final MeetingFindingRepository findingRepository;
    private final MeetingFindingEvidenceRepository evidenceRepository;
    private final MeetingAnalysisBriefRepository briefRepository;
    private final MeetingActionCandidateRepository candidateRepository;
    private final ObjectMapper objectMapper;

    public MeetingAnalysisV2PageComposer(PageRepository pageRepository,
                                         MeetingAnalysisRunRepository runRepository,
                                         MeetingFindingRepository findingRepository,
                                         MeetingFindingEvidenceRepository evidenceRepository,
                                         MeetingAnalysisBriefRepository briefRepository,
                                         MeetingActionCandidateRepository candidateRepository,
                                         ObjectMapper objectMapper) {
        this.pageRepository = pageRepository;
        this.runRepository = runRepository;
        this.findingRepository = findingRepository;
        this.evidenceRepository = evidenceRepository;
        this.briefRepository = briefRepository;
        this.candidateRepository = candidateRepository;
        this.objectMapper = objectMapper;
    }

    /**
     * On an early exit, `written` is false, both counts are 0 and `reason` is a message; on
     * success `reason` is null and the counts are the sizes of the filtered findings and actions.
     */
    public record ComposeOutcome(boolean written, int findings, int actions, String reason) {}

    @Transactional
    public ComposeOutcome compose(UUID videoId, UUID pageId, UUID actorId) {
        Optional<Page> pageOpt = pageRepository.findById(pageId);
        if (pageOpt.isEmpty()) {
            return new ComposeOutcome(false, 0, 0, "страница не найдена");
        }
        // Latest V2 run (one with a pipeline version) of this video.
        MeetingAnalysisRun run = runRepository.findAll().stream()
                .filter(r -> videoId.equals(r.getVideoId()))
                .filter(r -> r.getPipelineVersion() != null)
                .max(Comparator.comparing(MeetingAnalysisRun::getStartedAt))
                .orElse(null);
        // Null here means no run for this video has a non-null pipeline version.
        if (run == null) {
            return new ComposeOutcome(false, 0, 0, "прогона V2 по этой встрече не было");
        }

        // Only findings of the chosen run are kept, and of those only ones whose review status is
        // not exactly "REJECTED"; a null or any other status passes.
        List<MeetingFinding> findings = findingRepository.findByVideoId(videoId).stream()
                .filter(f -> run.getId().equals(f.getAnalysisRunId()))
                .filter(f -> !"REJECTED".equals(f.getReviewStatus()))
                .toList();
        // When nothing survives the filter, the call returns before any rendering, so the page
        // keeps its previous block.
        if (findings.isEmpty()) {
            return new ComposeOutcome(false, 0, 0, "у прогона нет находок");
        }
        // `groupingBy` keeps encounter order inside each list, so each finding's evidence stays
        // sorted by evidence order; `renderBlock` shows only the first element. Findings without
        // evidence get no key.
        Map<UUID, List<MeetingFindingEvidence>> evidenceByFinding =
                evidenceRepository.findByFindingIdInOrderByEvidenceOrderAsc(
                                findings.stream().map(MeetingFinding::getId).toList())
                        .stream().collect(Collectors.groupingBy(MeetingFindingEvidence::getFindingId));
        // Candidates are looked up by the run's recording and then narrowed to this run, in
        // creation order; a run without a recording id yields no actions.
        List<MeetingActionCandidate> actions = run.getRecordingId() == null ? List.of()
                : candidateRepository.findByRecordingIdOrderByCreatedAtAsc(run.getRecordingId()).stream()
                    .filter(c -> run.getId().equals(c.getAnalysisRunId()))
                    .toList();
        // The brief is the newest "CURRENT" one for the video and is not tied to the chosen run;
        // it may be null, in which case no summary is rendered.
        MeetingAnalysisBrief brief = briefRepository
                .findFirstByVideoIdAndStatusOrderByCreatedAtDesc(videoId, "CURRENT")
                .orElse(null);

        String block = renderBlock(run, brief, findings, evidenceByFinding, actions);
        Page page = pageOpt.get();
        // Each field is spliced independently, so one field may have its old block swapped while
        // the other, lacking markers, gets the block prepended.
        page.setContentText(replaceBlock(page.getContentText(), block));
        page.setPlainText(replaceBlock(page.getPlainText(), plainOf(run, findings, actions)));
        page.setUpdatedAt(new Date());
        pageRepository.save(page);

        log.info("Meeting analysis V2 written onto the page. videoId={} pageId={} findings={} actions={}",
                videoId, pageId, findings.size(), actions.size());
        return new ComposeOutcome(true, findings.size(), actions.size(), null);
    }

    /** Swaps only the marker-bounded block; prepends it when the page has none. */
    private static String replaceBlock(String existing, String block) {
        // A null field becomes empty, so the result is the block alone.
        String body = existing == null ? "" : existing;
        int start = body.indexOf(START);
        int end = body.indexOf(END);
        // END must follow START; for "A" + START + "old" + END + "B" the result is "A" + block +
        // "B". If END is missing or comes first, the new block is prepended and the stale markers
        // remain in the text.
        if (start >= 0 && end > start) {
            return body.substring(0, start) + block + body.substring(end + END.length());
        }
        return block + body;
    }

    /**
     * Insertion order fixes the order of sections in `renderBlock`; a finding whose resolved kind
     * name is not a key here appears in no section.
     */
    private static final Map<String, String> KIND_TITLES = new LinkedHashMap<>();

    static {
        KIND_TITLES.put("ACTION", "Следующие шаги");
        KIND_TITLES.put("DECISION", "Решения");
        KIND_TITLES.put("PLAN", "Планы");
        KIND_TITLES.put("REQUIREMENT", "Требования");
        KIND_TITLES.put("COMMERCIAL_MODEL", "Коммерческие модели");
        KIND_TITLES.put("PROPOSAL", "Предложения");
        KIND_TITLES.put("OPEN_QUESTION", "Открытые вопросы");
        KIND_TITLES.put("RISK", "Риски");
        KIND_TITLES.put("DEPENDENCY", "Зависимости");
        KIND_TITLES.put("CONSTRAINT", "Ограничения");
        KIND_TITLES.put("OBJECTION", "Возражения");
        KIND_TITLES.put("PRINCIPLE", "Принципы");
        KIND_TITLES.put("ASSUMPTION", "Допущения");
        KIND_TITLES.put("THESIS", "Тезисы");
        KIND_TITLES.put("UNKNOWN", "Прочее");
    }

    private String renderBlock(MeetingAnalysisRun run, MeetingAnalysisBrief brief,
                               List<MeetingFinding> findings,
                               Map<UUID, List<MeetingFindingEvidence>> evidenceByFinding,
                               List<MeetingActionCandidate> actions) {
        StringBuilder html = new StringBuilder(START);
        html.append("<h2>Анализ встречи</h2>");

        // Null counters from the run render as 0.
        int total = orZero(run.getTranscriptSegmentCount());
        int covered = orZero(run.getCoveredSegmentCount());
        html.append("<p><em>");
        // The run status picks the coverage line: "COMPLETED" shows the total, "PARTIAL" shows
        // covered of total (for example, 40 of 120 replies), and any other status is printed
        // escaped.
        if ("COMPLETED".equals(run.getStatus())) {
            html.append("Прочитана вся встреча (").append(total).append(" реплик). ");
        } else if ("PARTIAL".equals(run.getStatus())) {
            html.append("⚠️ Прочитано ").append(covered).append(" реплик из ").append(total)
                    .append(". Отсутствие темы ниже не значит, что её не обсуждали. ");
        } else {
            html.append("Прогон завершился со статусом ").append(escape(run.getStatus())).append(". ");
        }
        // The found count is the filtered list size, while the verified and unverified counts are
        // the run's stored fields, so the three numbers need not add up.
        html.append("Найдено ").append(findings.size())
                .append(", из них подтверждено записью ").append(orZero(run.getVerifiedFindingCount()))
                .append(", требует проверки ").append(orZero(run.getUnverifiedFindingCount())).append(".</em></p>");

        // Brief sections are rendered only when the executive summary is non-blank.
        if (brief != null && brief.getExecutiveSummary() != null && !brief.getExecutiveSummary().isBlank()) {
            html.append("<h3>Заключение</h3><p>").append(escape(brief.getExecutiveSummary())).append("</p>");
            appendBriefSections(html, brief);
        }

        if (!actions.isEmpty()) {
            html.append("<h3>Кандидаты в задачи</h3>");
            html.append("<p><em>Ни одна задача не создана — каждый пункт ждёт вашего подтверждения.</em></p><ul>");
            for (MeetingActionCandidate action : actions) {
                html.append("<li>").append(escape(action.getText()));
                if (action.getProposedAssigneeText() != null) {
                    html.append(" — ").append(escape(action.getProposedAssigneeText()));
                }
                // Only the exact status "NEEDS_REVIEW" adds the review note; other statuses render
                // without one.
                if ("NEEDS_REVIEW".equals(action.getValidationStatus())) {
                    html.append(" <em>(нужна проверка)</em>");
                }
                html.append("</li>");
            }
            html.append("</ul>");
        }

        // Each kind key scans all findings, and only non-empty groups are kept, so empty sections
        // produce no heading.
        Map<String, List<MeetingFinding>> byKind = new LinkedHashMap<>();
        for (String kind : KIND_TITLES.keySet()) {
            List<MeetingFinding> group = findings.stream()
                    .filter(f -> MeetingFindingKind.fromStored(f.getKind()).name().equals(kind))
                    .toList();
            if (!group.isEmpty()) {
                byKind.put(kind, group);
            }
        }
        for (Map.Entry<String, List<MeetingFinding>> entry : byKind.entrySet()) {
            html.append("<h3>").append(escape(KIND_TITLES.get(entry.getKey())))
                    .append(" (").append(entry.getValue().size()).append(")</h3><ul>");
            for (MeetingFinding finding : entry.getValue()) {
                html.append("<li>").append(escape(finding.getText()));
                MeetingVerificationStatus verification =
                        MeetingVerificationStatus.fromStored(finding.getVerificationStatus());
                // The unverified note depends only on `isVerified()` of the status resolved from
                // the stored string.
                if (!verification.isVerified()) {
                    html.append(" <em>(не подтверждено записью — стоит проверить)</em>");
                }
                List<MeetingFindingEvidence> spans = evidenceByFinding.getOrDefault(finding.getId(), List.of());
                // Only the first evidence span is shown, and only when its quote is non-null; a
                // null start time prints an empty timecode before the quote.
                if (!spans.isEmpty() && spans.get(0).getQuote() != null) {
                    MeetingFindingEvidence first = spans.get(0);
                    html.append("<br><span style=\"font-size:13px;color:#6b7280;\">")
                            .append(timecode(first.getStartMs()))
                            .append(" «").append(escape(shorten(first.getQuote()))).append("»</span>");
                }
                html.append("</li>");
            }
            html.append("</ul>");
        }

        // The rule is placed before END, so it belongs to the block and is replaced along with it.
        html.append("<hr>").append(END);
        return html.toString();
    }

    /**
     * Reads `sectionsJson` as a sequence of nodes with "title", "body" and "bullets"; iterating an
     * object walks its values, and a scalar yields nothing. On a parse or render error, a warning
     * is logged and any sections already appended stay in the HTML.
     */
    private void appendBriefSections(StringBuilder html, MeetingAnalysisBrief brief) {
        if (brief.getSectionsJson() == null || brief.getSectionsJson().isBlank()) {
            return;
        }
        try {
            JsonNode sections = objectMapper.readTree(brief.getSectionsJson());
            for (JsonNode section : sections) {
                String title = section.path("title").asText("");
                String body = section.path("body").asText("");
                // A section is skipped only when both title and body are blank; a blank title with
                // a body still emits an empty `h4`.
                if (title.isBlank() && body.isBlank()) {
                    continue;
                }
                html.append("<h4>").append(escape(title)).append("</h4>");
                if (!body.isBlank()) {
                    html.append("<p>").append(escape(body)).append("</p>");
                }
                JsonNode bullets = section.path("bullets");
                // Bullets that are missing, not an array or empty produce no list.
                if (bullets.isArray() && !bullets.isEmpty()) {
                    html.append("<ul>");
                    bullets.forEach(b -> html.append("<li>").append(escape(b.asText(""))).append("</li>"));
                    html.append("</ul>");
                }
            }
        } catch (Exception e) {
            log.warn("Could not render brief sections. briefId={} error={}", brief.getId(), e.toString());
        }
    }

    /**
     * Finding texts and the status are appended without escaping; the markers let `replaceBlock`
     * locate this block in `plainText` on the next run.
     */
    private static String plainOf(MeetingAnalysisRun run, List<MeetingFinding> findings,
                                  List<MeetingActionCandidate> actions) {
        StringBuilder text = new StringBuilder(START);
        text.append("Анализ встречи: находок ").append(findings.size())
                .append(", кандидатов в задачи ").append(actions.size())
                .append(", статус ").append(run.getStatus()).append(".\n");
        for (MeetingFinding finding : findings) {
            text.append("- ").append(finding.getText()).append('\n');
        }
        text.append(END);
        return text.toString();
    }

    /**
     * Integer division drops milliseconds and minutes are not wrapped into hours: 125000 becomes
     * "2:05", 3725000 becomes "62:05", and negative values clamp to "0:00".
     */
    private static String timecode(Long ms) {
        if (ms == null) {
            return "";
        }
        long total = Math.max(0, ms / 1000);
        return "%d:%02d".formatted(total / 60, total % 60);
    }

    /**
     * Trimmed quotes up to 160 characters are kept whole; longer ones are cut to 157 characters
     * plus "…". The caller ensures the quote is non-null.
     */
    private static String shorten(String quote) {
        String trimmed = quote.trim();
        return trimmed.length() <= 160 ? trimmed : trimmed.substring(0, 157) + "…";
    }

    private static int orZero(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * "&" is replaced first so the entities produced by the later replacements are not escaped a
     * second time; null becomes an empty string.
     */
    private static String escape(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
