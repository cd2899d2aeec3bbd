/*
 * Answers a user's free-form question about one recorded meeting and keeps every turn in a thread
 * for each user and video. ask finds or creates the thread and reads its earlier messages before
 * storing the new question. It then loads the meeting model, rebuilds a text prompt from the
 * model, a budgeted slice of the transcript and recent turns, sends it through the optional
 * heavy-analysis gate to the AI router, and stores the parsed answer. Each failure after the
 * question is stored saves an empty ASSISTANT message whose status holds the reason and returns
 * REFUSED. history and clear work on the same thread through the message repository.
 */
package com.eldanix.service.meetingchat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.dto.meeting.MeetingActionCandidateDto;
import com.eldanix.dto.meeting.MeetingChapterDto;
import com.eldanix.dto.meeting.MeetingFindingDto;
import com.eldanix.dto.meeting.MeetingModelResponse;
import com.eldanix.dto.meeting.MeetingTranscriptSegmentDto;
import com.eldanix.model.meetingchat.MeetingChatMessage;
import com.eldanix.model.meetingchat.MeetingChatThread;
import com.eldanix.repository.meetingchat.MeetingChatMessageRepository;
import com.eldanix.repository.meetingchat.MeetingChatThreadRepository;
import com.eldanix.service.MeetingModelQueryService;
import com.eldanix.service.meetinganalysis.MeetingAnalysisProperties;
import com.eldanix.service.meetinganalysis.ai.MeetingAiCallRecorder;
import com.eldanix.service.meetinganalysis.ai.MeetingAiClientRouter;
import com.eldanix.service.meetinganalysis.ai.MeetingAiRequest;
import com.eldanix.service.meetinganalysis.ai.MeetingAiResponse;
import com.eldanix.service.meetinganalysis.ai.MeetingAiUsage;
import com.eldanix.service.meetinganalysis.ai.MeetingAnalysisStage;
import com.eldanix.service.meetinganalysis.heavy.MeetingHeavyAnalysisGate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Чат по совещанию: ИИ отвечает на свободные вопросы о записи, опираясь только на
 * модель совещания (сводка, главы, решения, задачи) и транскрипт. Тред — один на пользователя
 * и видео. Промпт пересобирается на каждый вопрос из модели + последние реплики +
 * релевантные по словам вопроса куски транскрипта под бюджет. Нет опоры в данных — модель
 * просят честно сказать так, а не выдумывать.
 *
 * <p>JSON-схема ответа — {@code {answer, citations}}, цитаты — {@code mm:ss}-таймкоды.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MeetingChatService {

    /** Полный транскрипт в промпт до этого числа символов, дальше отбор по вопросу. */
    private static final int TRANSCRIPT_BUDGET_CHARS = 12_000;
    /** Сколько последних реплик треда уходят в контекст — историю не подаём целиком. */
    private static final int HISTORY_DEPTH = 8;
    /**
     * Both values go into every CHAT-stage MeetingAiRequest, together with answerSchema(), to tag
     * the prompt and name the expected JSON shape.
     */
    private static final String PROMPT_VERSION = "chat-2026-09-08";
    private static final String SCHEMA_NAME = "meeting_chat_answer";
    /**
     * One static mapper both builds the response schema and parses raw output text when the
     * response carries no parsed JSON.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final MeetingChatThreadRepository threadRepository;
    private final MeetingChatMessageRepository messageRepository;
    private final MeetingModelQueryService meetingModelQueryService;
    private final MeetingAiClientRouter router;
    private final MeetingAnalysisProperties analysisProperties;

    /**
     * Необязательный гейт тяжёлого анализа: вопрос пользователя идёт через него как явный запрос.
     * Без бина вызов идёт напрямую.
     */
    @Autowired(required = false)
    private MeetingHeavyAnalysisGate heavyAnalysisGate;

    /**
     * status is "ANSWERED" or "REFUSED"; on refusal body is empty and citations null, otherwise
     * citations is a comma-joined list of distinct timecodes or null.
     */
    public record Answer(String body, String status, String citations) {
    }

    @Transactional(readOnly = true)
    public List<MeetingChatMessage> history(final UUID videoId, final UUID userId) {
        // With no thread yet this yields an empty list instead of creating one; messages come
        // oldest first.
        return threadRepository.findByVideoIdAndUserId(videoId, userId)
                .map(thread -> messageRepository.findByThreadIdOrderByCreatedAtAsc(thread.getId()))
                .orElseGet(List::of);
    }

    @Transactional
    public void clear(final UUID videoId, final UUID userId) {
        // Only the messages are deleted; the thread row stays, so the next ask reuses it. Without
        // a thread this does nothing.
        threadRepository.findByVideoIdAndUserId(videoId, userId)
                .ifPresent(thread -> messageRepository.deleteByThreadId(thread.getId()));
    }

    /**
     * Задать вопрос по совещанию. Вопрос сохраняется в тред как пришёл — история не теряет
     * ходов, даже когда ИИ не ответил.
     *
     * @param videoId запись
     * @param userId  вошедший пользователь (тред личный)
     * @param question вопрос пользователя
     * @return ответ ИИ с цитированными таймкодами (или пустой ответ со статусом REFUSED)
     */
    public Answer ask(final UUID videoId, final UUID userId, final String question) {
        MeetingChatThread thread = openThread(videoId, userId);
        // History is read before the question is saved, so it holds only earlier turns and the
        // current question reaches the prompt once, under "Question:".
        List<MeetingChatMessage> history = messageRepository.findByThreadIdOrderByCreatedAtAsc(thread.getId());
        // The question is stored before any check, so even a refused turn leaves the user's
        // question in the thread.
        rememberQuestion(thread, question);

        MeetingModelResponse model;
        // Any RuntimeException from the model lookup is treated as a missing meeting and refused
        // with MEETING_NOT_FOUND.
        try {
            model = meetingModelQueryService.getMeetingModel(videoId);
        } catch (RuntimeException notFound) {
            return refuse(thread, "MEETING_NOT_FOUND");
        }
        // Without segments there is nothing to ground an answer; this check also guarantees
        // selectSegments gets a non-empty list.
        if (model.segments() == null || model.segments().isEmpty()) {
            return refuse(thread, "NO_TRANSCRIPT");
        }

        MeetingAiRequest request = new MeetingAiRequest(
                MeetingAnalysisStage.CHAT,
                PROMPT_VERSION,
                systemPrompt(),
                buildInput(model, history, question),
                answerSchema(),
                SCHEMA_NAME,
                analysisProperties.configFor(MeetingAnalysisStage.CHAT),
                null,
                videoId,
                model.transcriptRevisionId(),
                null,
                1);

        MeetingAiResponse response = callThroughGate(videoId, request);
        // A null response, or blank output text, is refused; the reason is the response's
        // errorCode when present, otherwise NO_ANSWER.
        if (response == null || response.outputText() == null || response.outputText().isBlank()) {
            String reason = response == null || response.errorCode() == null ? "NO_ANSWER" : response.errorCode();
            return refuse(thread, reason);
        }
        // parse returns null for unreadable JSON or an empty "answer", which becomes
        // UNREADABLE_ANSWER.
        Parsed parsed = parse(response);
        if (parsed == null) {
            return refuse(thread, "UNREADABLE_ANSWER");
        }
        // Token usage from the response is stored on the assistant message, and the returned body
        // and citations are taken from the saved entity.
        MeetingChatMessage saved = save(thread, "ASSISTANT", parsed.answer(), parsed.citations(), response.usage());
        return new Answer(saved.getBody(), "ANSWERED", saved.getCitations());
    }

    /** Через гейт тяжёлого анализа, если бин есть, — иначе прямой вызов. */
    private MeetingAiResponse callThroughGate(final UUID videoId, final MeetingAiRequest request) {
        // The gate is field-injected with required = false, so it stays null when no such bean
        // exists and the router is called directly.
        if (heavyAnalysisGate == null) {
            return router.call(request, MeetingAiCallRecorder.Counts.none());
        }
        // The router call is passed as a supplier, so the gate decides when, or whether, it runs.
        return heavyAnalysisGate.asExplicitlyRequested(videoId,
                () -> router.call(request, MeetingAiCallRecorder.Counts.none()));
    }

    private MeetingChatThread openThread(final UUID videoId, final UUID userId) {
        return threadFor(videoId, userId);
    }

    private void rememberQuestion(final MeetingChatThread thread, final String question) {
        save(thread, "USER", question, null, null);
    }

    private MeetingChatThread threadFor(final UUID videoId, final UUID userId) {
        // Find-or-create without a lock: two concurrent first questions can both miss the lookup
        // and both reach createThread.
        return threadRepository.findByVideoIdAndUserId(videoId, userId).orElseGet(() -> createThread(videoId, userId));
    }

    private MeetingChatThread createThread(final UUID videoId, final UUID userId) {
        MeetingChatThread thread = new MeetingChatThread();
        thread.setVideoId(videoId);
        thread.setUserId(userId);
        try {
            // If the insert violates an integrity constraint, the thread saved by the concurrent
            // caller is read back; if it still cannot be found, the original exception is
            // rethrown.
            return threadRepository.save(thread);
        } catch (DataIntegrityViolationException raced) {
            // Гонка двух первых вопросов: второй вставился мимо проверки — берём тред первого.
            return threadRepository.findByVideoIdAndUserId(videoId, userId).orElseThrow(() -> raced);
        }
    }

    /**
     * The reason (for example NO_TRANSCRIPT) is kept only in the stored message's status; the
     * caller sees just REFUSED, and buildInput later skips these blank replies.
     */
    private Answer refuse(final MeetingChatThread thread, final String reason) {
        MeetingChatMessage refusal = new MeetingChatMessage();
        refusal.setThreadId(thread.getId());
        refusal.setRole("ASSISTANT");
        refusal.setBody("");
        refusal.setStatus(reason);
        messageRepository.save(refusal);
        return new Answer("", "REFUSED", null);
    }

    /**
     * Status is always set to ANSWERED here, for user questions as well; a null body is stored as
     * an empty string and token counts are narrowed with intValue.
     */
    private MeetingChatMessage save(final MeetingChatThread thread, final String role, final String body,
                                    final String citations, final MeetingAiUsage usage) {
        MeetingChatMessage message = new MeetingChatMessage();
        message.setThreadId(thread.getId());
        message.setRole(role);
        message.setBody(body == null ? "" : body);
        message.setCitations(citations);
        message.setStatus("ANSWERED");
        if (usage != null) {
            message.setTokensIn(usage.inputTokens() == null ? null : usage.inputTokens().intValue());
            message.setTokensOut(usage.outputTokens() == null ? null : usage.outputTokens().intValue());
        }
        MeetingChatMessage saved = messageRepository.save(message);
        // Every saved message, including the user's question, bumps the thread's updatedAt and
        // saves the thread again.
        thread.setUpdatedAt(new Date());
        threadRepository.save(thread);
        return saved;
    }

    // ========= разбор ответа =========

    private static Parsed parse(final MeetingAiResponse response) {
        try {
            // Structured output from the response is preferred; otherwise outputText is parsed,
            // and any exception in this block yields null.
            JsonNode root = response.parsedJson() != null ? response.parsedJson() : JSON.readTree(response.outputText());
            String answer = root.path("answer").asText("").trim();
            if (answer.isEmpty()) {
                return null;
            }
            Set<String> citations = new LinkedHashSet<>();
            // A missing "citations" field iterates as empty. Blank marks are dropped and
            // duplicates collapse in first-seen order: ["01:05"," 01:05","","02:10"] gives
            // "01:05,02:10".
            for (JsonNode timecode : root.path("citations")) {
                String mark = timecode.asText("").trim();
                if (!mark.isEmpty()) {
                    citations.add(mark);
                }
            }
            return new Parsed(answer, citations.isEmpty() ? null : String.join(",", citations));
        } catch (Exception unreadable) {
            return null;
        }
    }

    /**
     * The schema allows exactly two required properties, a string "answer" and an array of strings
     * "citations", and forbids any others.
     */
    private static JsonNode answerSchema() {
        ObjectNode schema = JSON.createObjectNode();
        schema.put("type", "object");
        schema.put("additionalProperties", false);
        ObjectNode properties = schema.putObject("properties");
        properties.putObject("answer").put("type", "string");
        ObjectNode citations = properties.putObject("citations");
        citations.put("type", "array");
        citations.putObject("items").put("type", "string");
        schema.putArray("required").add("answer").add("citations");
        return schema;
    }

    // ========= сборка промпта =========

    private String systemPrompt() {
        return """
            You answer questions about one recorded meeting, for somebody who was there.
            Use only the material below: the summary, the topics, what was decided, what was promised
            and the transcript. If the material does not answer the question, say so plainly instead of
            guessing — the person can check you against the recording, and a confident invention is
            worse than an honest gap.
            Answer in the language of the question, in at most six sentences.
            Put the answer in "answer" and the timecodes you relied on, as mm:ss strings, in
            "citations" — the person will want to hear those moments for themselves.
            """;
    }

    /**
     * Sections go in this order: summary, topics, decisions, promises, transcript, earlier turns,
     * question. Null or empty sections are left out, but the "Transcript:" header is always
     * written.
     */
    private String buildInput(final MeetingModelResponse model, final List<MeetingChatMessage> history,
                              final String question) {
        StringBuilder input = new StringBuilder();
        if (model.summary() != null && !model.summary().isBlank()) {
            input.append("Summary:\n").append(model.summary()).append("\n\n");
        }
        List<MeetingChapterDto> chapters = model.chapters() == null ? List.of() : model.chapters();
        if (!chapters.isEmpty()) {
            input.append("Topics:\n");
            for (MeetingChapterDto chapter : chapters) {
                input.append("- ").append(timecode(chapter.startMs())).append(' ').append(chapter.title()).append('\n');
            }
            input.append('\n');
        }
        List<MeetingFindingDto> findings = model.findings() == null ? List.of() : model.findings();
        if (!findings.isEmpty()) {
            input.append("What was decided:\n");
            for (MeetingFindingDto finding : findings) {
                input.append("- ").append(finding.text()).append('\n');
            }
            input.append('\n');
        }
        List<MeetingActionCandidateDto> actions = model.actionCandidates() == null ? List.of() : model.actionCandidates();
        if (!actions.isEmpty()) {
            input.append("What was promised:\n");
            for (MeetingActionCandidateDto action : actions) {
                input.append("- ").append(action.text()).append('\n');
            }
            input.append('\n');
        }
        input.append("Transcript:\n");
        for (MeetingTranscriptSegmentDto segment : selectSegments(model.segments(), question)) {
            input.append(timecode(segment.startMs())).append(' ').append(speaker(segment)).append(": ")
                    .append(segment.text()).append('\n');
        }
        if (!history.isEmpty()) {
            input.append("\nEarlier in this conversation:\n");
            // tail takes the last eight stored messages before blank assistant refusals are
            // dropped, so fewer than eight turns may appear.
            for (MeetingChatMessage turn : tail(history)) {
                // Свой пустой отказ в историю не тащим — он только запутает.
                if ("ASSISTANT".equals(turn.getRole()) && (turn.getBody() == null || turn.getBody().isBlank())) {
                    continue;
                }
                // Any role other than USER is labelled as an answer.
                input.append("USER".equals(turn.getRole()) ? "Q: " : "A: ").append(turn.getBody()).append('\n');
            }
        }
        input.append("\nQuestion: ").append(question).append('\n');
        return input.toString();
    }

    private List<MeetingChatMessage> tail(final List<MeetingChatMessage> history) {
        // With 11 messages, from = 3 and indexes 3 to 10 are returned; the result is a subList
        // view of the history list.
        int from = Math.max(0, history.size() - HISTORY_DEPTH);
        return history.subList(from, history.size());
    }

    /**
     * Куски транскрипта под бюджет: если весь транскрипт в бюджет влезает — он целиком; иначе
     * сегменты, делящие с вопросом слова длиннее трёх букв, вместе с соседями (один до, два после),
     * а без совпадений — первые и последние 20 сегментов. Набор идёт по порядку до исчерпания бюджета.
     */
    private List<MeetingTranscriptSegmentDto> selectSegments(final List<MeetingTranscriptSegmentDto> segments,
                                                             final String question) {
        // The budget counts only segment text, not the timecode and speaker prefixes that
        // buildInput adds to each line.
        int total = segments.stream().mapToInt(s -> s.text() == null ? 0 : s.text().length()).sum();
        if (total <= TRANSCRIPT_BUDGET_CHARS) {
            return segments;
        }
        // Overlap is measured on lower-cased words longer than three characters, so short words
        // such as "the" or "did" never cause a match.
        Set<String> questionWords = words(question);
        Set<Integer> picked = new LinkedHashSet<>();
        for (int i = 0; i < segments.size(); i++) {
            String text = segments.get(i).text();
            if (text == null) {
                continue;
            }
            Set<String> common = words(text);
            common.retainAll(questionWords);
            if (!common.isEmpty()) {
                // Совпавший сегмент плюс один сосед до и два после: ответ редко лежит в одной реплике.
                picked.add(Math.max(0, i - 1));
                picked.add(i);
                picked.add(Math.min(segments.size() - 1, i + 1));
                picked.add(Math.min(segments.size() - 1, i + 2));
            }
        }
        // The fallback takes the first and last 20 segments; the set merges the two ranges when
        // they overlap.
        if (picked.isEmpty()) {
            // Нет совпадений по словам — берём первые и последние 20 сегментов.
            for (int i = 0; i < Math.min(20, segments.size()); i++) {
                picked.add(i);
            }
            for (int i = Math.max(0, segments.size() - 20); i < segments.size(); i++) {
                picked.add(i);
            }
        }
        // Под бюджет набираем в порядке записи.
        List<Integer> ordered = new ArrayList<>(picked);
        // Sorting restores recording order, because matches add i - 1 after earlier windows that
        // may already reach past it.
        ordered.sort(Comparator.naturalOrder());
        List<MeetingTranscriptSegmentDto> chosen = new ArrayList<>();
        int used = 0;
        for (int index : ordered) {
            MeetingTranscriptSegmentDto segment = segments.get(index);
            int length = segment.text() == null ? 0 : segment.text().length();
            // Selection stops at the first segment that does not fit, not at the next smaller one:
            // with 11,900 characters used, a 200-character segment ends the loop and later matches
            // are dropped.
            if (used + length > TRANSCRIPT_BUDGET_CHARS) {
                break;
            }
            used += length;
            chosen.add(segment);
        }
        return chosen;
    }

    private static Set<String> words(final String text) {
        Set<String> result = new LinkedHashSet<>();
        // Text is split on runs of anything other than letters and digits: "What did Anna say
        // about the budget?" gives {what, anna, about, budget}. The empty token from a leading
        // separator fails the length check.
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() > 3) {
                result.add(word);
            }
        }
        return result;
    }

    private static String speaker(final MeetingTranscriptSegmentDto segment) {
        // The speaker name is used first, then speakerKey when the name is null or blank, then
        // "?".
        return segment.speakerName() == null || segment.speakerName().isBlank()
                ? (segment.speakerKey() == null ? "?" : segment.speakerKey()) : segment.speakerName();
    }

    private static String timecode(final Long ms) {
        // Milliseconds are truncated to whole seconds and minutes are not wrapped into hours:
        // 125,400 gives [02:05], 3,725,000 gives [62:05], and null gives [00:00].
        long totalSeconds = ms == null ? 0 : ms / 1000;
        return String.format("[%02d:%02d]", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * Holds the trimmed answer and the comma-joined citations, or null when none remain.
     */
    private record Parsed(String answer, String citations) {
    }
}
