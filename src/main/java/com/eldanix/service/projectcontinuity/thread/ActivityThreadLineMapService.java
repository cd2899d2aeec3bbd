/*
 * Turns a thread's meeting links into a timeline map and stores it as a ReactFlow graph inside a
 * workspace flow. build loads the thread, keeps one live link per video, sorts the meetings by
 * date, and places each one in a column by its index and a row by its lane. Main-lane meetings are
 * chained in order, and each branch or aside meeting hangs off the latest main node before it.
 * ensureMap serializes the map, then either refreshes the flow already tagged with the thread id
 * in uiConfig or creates a new flow carrying that tag, so later calls find it through the LIKE
 * pattern from threadMarker.
 */
package com.eldanix.service.projectcontinuity.thread;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.Flow;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.projectcontinuity.ActivityProjectThread;
import com.eldanix.model.projectcontinuity.MeetingActivityProjectLink;
import com.eldanix.model.projectcontinuity.MeetingCommunicationFrame;
import com.eldanix.payload.request.CreateFlowRequest;
import com.eldanix.repository.FlowRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.projectcontinuity.ActivityProjectThreadRepository;
import com.eldanix.repository.projectcontinuity.MeetingActivityProjectLinkRepository;
import com.eldanix.repository.projectcontinuity.MeetingCommunicationFrameRepository;
import com.eldanix.service.FlowService;
import com.eldanix.service.projectcontinuity.domain.MeetingProjectLinkStatus;
import com.eldanix.service.projectcontinuity.domain.MeetingThreadRelation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Карта «линии» направления: встречи нити во времени — основная линия, ответвления и побочные
 * (побочные рисуются пунктиром). Карта хранится как обычный Flow в воркспейсе и открывается по
 * ссылке {@code /{workspaceId}/flows/{flowId}}.
 *
 * <ul>
 *   <li><b>Идемпотентность</b>: существующая карта отыскивается маркером
 *       {@code uiConfig.lineMap.threadId} (LIKE по JSON) → перегенерация обновляет прежний граф
 *       через {@link FlowService#refreshGeneratedFlow}, а не плодит дубликаты.
 *   <li><b>Создание</b> — {@link CreateFlowRequest} → {@code FlowService.createFlowForBootstrap}
 *       → ReactFlow-граф ({@code data.lane} = основная/ответвление/побочная).
 * </ul>
 */
@Service
@RequiredArgsConstructor
public class ActivityThreadLineMapService {

    /** Шаг по оси времени (px) на встречу. */
    private static final int COLUMN_STEP = 360;
    /** Дорожки: основная — 0, ответвление — ниже, побочная — выше. */
    private static final int LANE_MAIN = 0;
    /**
     * With LANE_MAIN at 0, these give three rows whose tops are 240 px apart, so 140 px tall nodes
     * leave a 100 px gap between rows.
     */
    private static final int LANE_BRANCH = 240;
    private static final int LANE_ASIDE = -240;
    /** Размер узла встречи. */
    private static final int NODE_WIDTH = 300;
    /**
     * A width of 300 inside a COLUMN_STEP of 360 leaves 60 px between neighbouring columns.
     */
    private static final int NODE_HEIGHT = 140;

    /**
     * The repositories are only read here, and flowRepository is used only to look up an existing
     * map; every write to a flow goes through flowService.
     */
    private final ActivityProjectThreadRepository threadRepository;
    private final MeetingActivityProjectLinkRepository linkRepository;
    private final MeetingCommunicationFrameRepository frameRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final PageRepository pageRepository;
    private final FlowRepository flowRepository;
    private final FlowService flowService;
    /**
     * Serializes the node, edge and uiConfig payloads into the JSON strings that the flow stores.
     */
    private final ObjectMapper objectMapper;

    /**
     * The lane sets both the row and the styling: MAIN is blue and solid, BRANCH is violet and
     * solid, and ASIDE is gray with a dashed node border and a dashed incoming edge.
     */
    public enum Lane { MAIN, BRANCH, ASIDE }

    /** Одна встреча на линии: кадр встречи + её роль на нити. */
    public record MeetingPoint(
            UUID videoId,
            UUID summaryPageId,
            Date happenedAt,      // когда состоялась (иначе дата записи или связи)
            String title,         // имя страницы-итога, иначе «Встреча дд.мм.гггг»
            String purpose,       // «Зачем»: oneSentence → deeperGap
            String relation,      // CONTINUES / SPLITS_FROM / …
            String reason,
            Lane lane
    ) { }

    /** Узел карты (потом мапится в ReactFlow nodes). */
    public record MapNode(String id, int x, int y, String label, String subtitle, Lane lane, String marker) { }

    /** Связь между встречами на карте. */
    public record MapEdge(String id, String source, String target, String label, boolean dashed) { }

    /** Карта направления. */
    public record LineMap(UUID threadId, String title, String description,
                          List<MeetingPoint> meetings, List<MapNode> nodes, List<MapEdge> edges) { }

    /** Результат {@link #ensureMap}: куда вести UI. */
    public record MapHandle(UUID flowId, String url, boolean created, int meetings) { }

    // ───────────────────────────── BUILD ─────────────────────────────

    /** Строит карту нити по её связям со встречами. */
    @Transactional(readOnly = true)
    public LineMap build(UUID threadId) {
        // Throws NoSuchElementException for an unknown id before any links are read.
        ActivityProjectThread thread = thread(threadId);
        List<MeetingPoint> meetings = meetingsOf(threadId);

        List<MapNode> nodes = new ArrayList<>();
        List<MapEdge> edges = new ArrayList<>();

        // The first and last main nodes are found in a separate pass over the sorted list, because
        // a node's marker depends on meetings that come after it; if no meeting is MAIN, both stay
        // null and no node gets a marker.
        String firstMainId = null;
        String lastMainId = null;
        for (MeetingPoint mp : meetings) {
            if (mp.lane() == Lane.MAIN) {
                if (firstMainId == null) firstMainId = nodeId(mp.videoId());
                lastMainId = nodeId(mp.videoId());
            }
        }

        // This only advances on main nodes. A branch after main meetings therefore attaches to the
        // latest earlier main node, while a branch or aside before any main meeting gets no
        // incoming edge.
        String lastOnLineId = null; // последний узел основной линии
        for (int i = 0; i < meetings.size(); i++) {
            MeetingPoint mp = meetings.get(i);
            String nodeId = nodeId(mp.videoId());
            // x comes from the position in the sorted list, not from the date, so spacing is even:
            // the third meeting sits at x = 720 whatever its lane or time gap.
            int x = i * COLUMN_STEP;
            int y = switch (mp.lane()) {
                case MAIN -> LANE_MAIN;
                case BRANCH -> LANE_BRANCH;
                case ASIDE -> LANE_ASIDE;
            };
            String marker = marker(nodeId, firstMainId, lastMainId);
            nodes.add(new MapNode(nodeId, x, y, nodeLabel(mp, marker), mp.purpose(), mp.lane(), marker));

            // Узлы основной линии соединяются последовательно, пропуская ответвления и побочные.
            if (mp.lane() == Lane.MAIN) {
                if (lastOnLineId != null) {
                    // The edge is labelled with the target meeting's relation, so a target marked
                    // CONTINUES gives "продолжила"; main-line edges are never dashed.
                    edges.add(new MapEdge(edgeId(lastOnLineId, nodeId), lastOnLineId, nodeId, verb(mp.relation()), false));
                }
                lastOnLineId = nodeId;
            } else {
                // ответвление/побочная — ребро от последнего узла основной линии, если он уже был
                if (lastOnLineId != null) {
                    // Only ASIDE edges are dashed and BRANCH edges stay solid. Each node has at
                    // most one incoming edge, so edge ids built from the node pair stay unique.
                    edges.add(new MapEdge(edgeId(lastOnLineId, nodeId), lastOnLineId, nodeId,
                            verb(mp.relation()), mp.lane() == Lane.ASIDE));
                }
            }
        }
        // The node and edge lists are returned as unmodifiable copies; meetings is already
        // unmodifiable because meetingsOf returns a List.copyOf result.
        return new LineMap(thread.getId(), mapTitle(thread), mapDescription(thread), meetings,
                List.copyOf(nodes), List.copyOf(edges));
    }

    /**
     * Все встречи нити в хронологии. Для каждого videoId берётся последняя не отозванная связь,
     * затем к ней кадр встречи (для «Зачем») и запись (для даты/страницы).
     */
    private List<MeetingPoint> meetingsOf(UUID threadId) {
        List<MeetingActivityProjectLink> links = linkRepository.findByThreadId(threadId);
        // A thread with no links still yields a map with its title and description but no nodes or
        // edges.
        if (links == null || links.isEmpty()) return List.of();

        // Keyed by videoId, so each video yields at most one meeting point and node ids never
        // collide.
        Map<UUID, MeetingActivityProjectLink> byVideo = new LinkedHashMap<>();
        for (MeetingActivityProjectLink l : links) {
            // Retracted links are dropped before comparison, so a newer rejected link cannot hide
            // an older active one; a video whose links are all retracted disappears from the map.
            if (l == null || l.getVideoId() == null || isRetracted(l)) continue;
            MeetingActivityProjectLink kept = byVideo.get(l.getVideoId());
            // When timestamps are equal, newer returns false, so the link seen first is kept.
            if (kept == null || newer(l, kept)) {
                byVideo.put(l.getVideoId(), l);
            }
        }

        List<MeetingPoint> points = new ArrayList<>();
        for (MeetingActivityProjectLink l : byVideo.values()) {
            points.add(pointOf(l));
        }
        // Sorts by ascending date with undated meetings last; ties fall back to the videoId string
        // so the order is the same on every run.
        points.sort(Comparator
                .comparing(MeetingPoint::happenedAt, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(p -> p.videoId().toString()));
        return List.copyOf(points);
    }

    private MeetingPoint pointOf(MeetingActivityProjectLink l) {
        // The latest recording by createdAt supplies the date and summary page; without one, the
        // link's own date is used and there is no page.
        LiveKitRecording rec = recordingRepository.findFirstByVideoIdOrderByCreatedAtDesc(l.getVideoId()).orElse(null);
        Date happenedAt = happenedAt(rec, l);
        UUID summaryPageId = rec == null ? null : rec.getSummaryPageId();
        String title = meetingTitle(summaryPageId, happenedAt);

        // The latest frame for the video supplies the purpose text.
        MeetingCommunicationFrame frame = frameRepository.findFirstByVideoIdOrderByCreatedAtDesc(l.getVideoId()).orElse(null);
        String purpose = purposeOf(frame);

        // Lane and edge label both come from the same relation string, so an unparseable relation
        // gives a MAIN node labelled "двигала".
        return new MeetingPoint(l.getVideoId(), summaryPageId, happenedAt, title, purpose,
                l.getRelation(), l.getReason(), laneOf(l.getRelation()));
    }

    /** Встреча состоялась (endedAt), иначе начало, иначе загрузка, иначе дата связи. */
    private static Date happenedAt(LiveKitRecording rec, MeetingActivityProjectLink l) {
        if (rec != null) {
            // For example, a recording with startedAt but no endedAt is dated by startedAt. If the
            // recording and the link are all undated, the result is null: the meeting sorts last
            // and shows "дата неизвестна".
            if (rec.getEndedAt() != null) return rec.getEndedAt();
            if (rec.getStartedAt() != null) return rec.getStartedAt();
            if (rec.getCreatedAt() != null) return rec.getCreatedAt();
        }
        return l.getCreatedAt();
    }

    private String meetingTitle(UUID summaryPageId, Date happenedAt) {
        if (summaryPageId != null) {
            Optional<Page> page = pageRepository.findById(summaryPageId);
            // A missing page, or one with a blank name, falls back to a title made from the date.
            if (page.isPresent() && page.get().getName() != null && !page.get().getName().isBlank()) {
                return page.get().getName().trim();
            }
        }
        return happenedAt == null ? "Встреча" : "Встреча " + day(happenedAt);
    }

    private static String purposeOf(MeetingCommunicationFrame frame) {
        if (frame == null) return null;
        // oneSentence wins over deeperGap; a blank value counts as absent, and if both are absent
        // the label has no purpose line.
        if (frame.getOneSentence() != null && !frame.getOneSentence().isBlank()) {
            return frame.getOneSentence().trim();
        }
        if (frame.getDeeperGap() != null && !frame.getDeeperGap().isBlank()) {
            return frame.getDeeperGap().trim();
        }
        return null;
    }

    /** Отозванная/заменённая связь не должна красить линию. */
    private static boolean isRetracted(MeetingActivityProjectLink l) {
        String status = l.getLinkStatus();
        if (status == null || status.isBlank()) return false; // связь без статуса считаем активной
        // The comparison ignores case and surrounding spaces, so " rejected " is retracted; any
        // other non-blank status counts as active.
        String s = status.trim().toUpperCase(Locale.ROOT);
        return MeetingProjectLinkStatus.REJECTED.name().equals(s)
                || MeetingProjectLinkStatus.SUPERSEDED.name().equals(s);
    }

    private static boolean newer(MeetingActivityProjectLink a, MeetingActivityProjectLink b) {
        // updatedAt falls back to createdAt for each link.
        Date da = a.getUpdatedAt() != null ? a.getUpdatedAt() : a.getCreatedAt();
        Date db = b.getUpdatedAt() != null ? b.getUpdatedAt() : b.getCreatedAt();
        // A link with no date never replaces the kept one, and any dated link replaces an undated
        // kept one.
        if (da == null) return false;
        if (db == null) return true;
        return da.after(db);
    }

    // ───────────────────────────── RELATION RULES ─────────────────────────────

    /** Дорожка по роли встречи: отделение/слияние — ответвление, «рядом» — побочная, остальное — основная. */
    static Lane laneOf(String relation) {
        MeetingThreadRelation r = parse(relation);
        // Null, blank and unrecognised relation names go to the main lane.
        if (r == null) return Lane.MAIN;
        return switch (r) {
            case SPLITS_FROM, MERGES_WITH -> Lane.BRANCH;
            case RELATED_BUT_SEPARATE -> Lane.ASIDE;
            default -> Lane.MAIN;
        };
    }

    /** Глагол связи для подписи ребра. */
    static String verb(String relation) {
        MeetingThreadRelation r = parse(relation);
        if (r == null) return "двигала";
        // This switch has no default, so it must list every constant of MeetingThreadRelation to
        // compile; a new constant needs a case here.
        return switch (r) {
            case SPLITS_FROM -> "отделилась";
            case MERGES_WITH -> "слилась";
            case RELATED_BUT_SEPARATE -> "рядом, но отдельно";
            case NEW_THREAD -> "завела";
            case CONTINUES -> "продолжила"; // основная линия
            case REFINES -> "уточнила";
            case EXPANDS -> "расширила";
            case CONTRADICTS -> "противоречит";
            case COMPLETES -> "завершила";
        };
    }

    private static MeetingThreadRelation parse(String relation) {
        if (relation == null || relation.isBlank()) return null;
        try {
            // Case and surrounding spaces are ignored, so " continues" parses as CONTINUES.
            return MeetingThreadRelation.valueOf(relation.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String marker(String nodeId, String firstMainId, String lastMainId) {
        boolean first = nodeId.equals(firstMainId);
        boolean last = nodeId.equals(lastMainId);
        // A thread with only one main meeting gets both markers on that node.
        if (first && last) return "Начало · сейчас здесь";
        if (first) return "Начало";
        return last ? "Сейчас здесь" : null;
    }

    private static String nodeLabel(MeetingPoint mp, String marker) {
        String date = mp.happenedAt() == null ? "дата неизвестна" : day(mp.happenedAt());
        StringBuilder sb = new StringBuilder();
        // Gives labels such as "Начало · дд.мм.гггг · <title>", with an optional second line
        // "Зачем: …".
        if (marker != null) sb.append(marker).append(" · ");
        sb.append(date).append(" · ").append(mp.title());
        if (mp.purpose() != null && !mp.purpose().isBlank()) {
            sb.append("\nЗачем: ").append(shorten(mp.purpose()));
        }
        return sb.toString();
    }

    private static String shorten(String s) {
        // Collapses every whitespace run, including newlines, into one space. Text over 160 chars
        // is cut to 157 chars plus "…"; a 200-char purpose becomes 158 chars.
        String line = s.trim().replaceAll("\\s+", " ");
        return line.length() <= 160 ? line : line.substring(0, 157) + "…";
    }

    private static String day(Date date) {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads; the date is formatted in the JVM default time zone.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.forLanguageTag("ru")).format(date);
    }

    private static String nodeId(UUID videoId) {
        // The id depends only on the video, so a regenerated map keeps the same node ids for the
        // same meetings.
        return "meeting-" + videoId;
    }

    private static String edgeId(String fromId, String toId) {
        return "edge-" + fromId + "-" + toId;
    }

    private static String mapTitle(ActivityProjectThread thread) {
        String wt = thread.getWorkingTitle();
        return "Нить работы: " + (wt == null || wt.isBlank() ? "без названия" : wt.trim());
    }

    private static String mapDescription(ActivityProjectThread thread) {
        if (thread.getProblemStatement() != null && !thread.getProblemStatement().isBlank()) {
            // The problem statement is preferred. desiredChange is trimmed but not checked for
            // blankness, so a blank one gives an empty description, and a missing one gives null.
            return thread.getProblemStatement().trim();
        }
        return thread.getDesiredChange() == null ? null : thread.getDesiredChange().trim();
    }

    // ───────────────────────────── LAZY GENERATION (idempotent) ─────────────────────────────

    /**
     * Нить по id (или {@link NoSuchElementException}).
     */
    @Transactional(readOnly = true)
    public ActivityProjectThread thread(UUID threadId) {
        return threadRepository.findById(threadId)
                .orElseThrow(() -> new java.util.NoSuchElementException("Направление не найдено: " + threadId));
    }

    /**
     * Существующая карта нити, если уже генерировалась в этом воркспейсе (маркер threadId в uiConfig).
     * Не создаёт ничего.
     */
    @Transactional(readOnly = true)
    public Optional<Flow> existingMap(ActivityProjectThread thread) {
        // A thread without a workspace has no map to find.
        if (thread.getWorkspaceId() == null) return Optional.empty();
        List<Flow> found = flowRepository.findLineMapsByParentAndMarker(
                thread.getWorkspaceId(), threadMarker(thread.getId()));
        // If several flows carry the marker, the first one returned by the repository is used.
        return found == null || found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
    }

    /**
     * Лениво возвращает карту нити. Идемпотентно по маркеру threadId:
     * если карта уже есть — обновляет её граф ({@link FlowService#refreshGeneratedFlow}) и
     * возвращает {@code created=false}; если нет — строит граф и создаёт Flow в воркспейсе
     * через {@link FlowService#createFlowForBootstrap} ({@code created=true}).
     */
    @Transactional
    public MapHandle ensureMap(ActivityProjectThread thread, UUID userId, String deviceId) throws Exception {
        // This check runs before build, so no graph is built for a thread that has nowhere to
        // store it.
        if (thread.getWorkspaceId() == null) {
            throw new IllegalStateException("У направления нет рабочего пространства — карту негде хранить");
        }
        LineMap map = build(thread.getId());
        // The JSON is built before the lookup because the refresh path and the create path need
        // the same strings.
        String nodesJson = writeJson(nodesPayload(map));
        String edgesJson = writeJson(edgesPayload(map));

        Optional<Flow> existing = existingMap(thread);
        if (existing.isPresent()) {
            // Refreshing keeps the flow's id, so the URL handed to the UI stays the same across
            // regenerations.
            UUID flowId = existing.get().getId();
            flowService.refreshGeneratedFlow(flowId, map.title(), map.description(),
                    nodesJson, edgesJson, userId, deviceId);
            return new MapHandle(flowId, url(thread.getWorkspaceId(), flowId), false, map.meetings().size());
        }

        CreateFlowRequest req = new CreateFlowRequest();
        req.setName(map.title());
        req.setDescription(map.description());
        req.setIcon("git-branch");
        req.setNodes(nodesJson);
        req.setEdges(edgesJson);
        // This serializes to {"lineMap":{"threadId":"<uuid>"}}, which contains the exact substring
        // that threadMarker matches.
        req.setUiConfig(writeJson(uiConfig(thread.getId()))); // маркер threadId для идемпотентности
        // The parent is the thread's workspace, the same id that existingMap passes to the marker
        // lookup.
        req.setParentId(thread.getWorkspaceId().toString());
        req.setParentType(ParentType.WORKSPACE.getValue());
        Flow created = flowService.createFlowForBootstrap(req, userId, deviceId);
        // meetings is the count of meeting points after deduplication and retraction filtering,
        // not the raw number of links.
        return new MapHandle(created.getId(), url(thread.getWorkspaceId(), created.getId()), true, map.meetings().size());
    }

    /** Ссылка на флоу в воркспейсе (route {workspaceId}/flows/{flowId}). */
    public static String url(UUID workspaceId, UUID flowId) {
        return "/" + workspaceId + "/flows/" + flowId;
    }

    /** uiConfig с идентификатором нити — маркер для идемпотентности. */
    private static Map<String, Object> uiConfig(UUID threadId) {
        return Map.of("lineMap", Map.of("threadId", threadId.toString()));
    }

    /** LIKE-шаблон по JSON-маркеру threadId внутри uiConfig. */
    static String threadMarker(UUID threadId) {
        // The pattern has no space after the colon, so it matches compact JSON; the % wildcards on
        // both ends let the marker sit anywhere inside uiConfig.
        return "%" + "\"threadId\":\"" + threadId + "\"" + "%";
    }

    // ───────────────────────────── ReactFlow JSON ─────────────────────────────

    /**
     * Узлы в форме ReactFlow: {@code data.marker} — «Начало/Сейчас здесь», {@code data.lane} —
     * основная/ответвление/побочная, {@code data.purpose} — «Зачем».
     */
    List<Map<String, Object>> nodesPayload(LineMap map) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (MapNode n : map.nodes()) {
            // LinkedHashMap keeps the insertion order of keys in the serialized JSON.
            Map<String, Object> position = new LinkedHashMap<>();
            position.put("x", n.x());
            position.put("y", n.y());

            Map<String, Object> data = new LinkedHashMap<>();
            data.put("label", n.label());
            // Fill and stroke both use the lane colour; only ASIDE nodes get a dashed border.
            data.put("color", laneColor(n.lane()));
            data.put("strokeColor", laneColor(n.lane()));
            data.put("strokeType", n.lane() == Lane.ASIDE ? "dashed" : "solid");
            data.put("bgType", "fill");
            data.put("marker", n.marker());
            data.put("lane", n.lane().name());
            // The subtitle holds the untrimmed purpose, which may be null, unlike the shortened
            // copy inside the label.
            data.put("purpose", n.subtitle());

            Map<String, Object> node = new LinkedHashMap<>();
            node.put("id", n.id());
            node.put("type", "roundrectangle");
            node.put("position", position);
            node.put("width", NODE_WIDTH);
            node.put("height", NODE_HEIGHT);
            node.put("data", data);
            out.add(node);
        }
        return out;
    }

    List<Map<String, Object>> edgesPayload(LineMap map) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (MapEdge e : map.edges()) {
            Map<String, Object> style = new LinkedHashMap<>();
            // Dashed edges get width 1 and a "6 4" dash pattern; solid edges get width 2 and no
            // strokeDasharray key.
            style.put("strokeWidth", e.dashed() ? 1 : 2);
            if (e.dashed()) style.put("strokeDasharray", "6 4");

            Map<String, Object> edge = new LinkedHashMap<>();
            edge.put("id", e.id());
            edge.put("source", e.source());
            edge.put("target", e.target());
            edge.put("label", e.label());
            edge.put("animated", false);
            edge.put("markerEnd", Map.of("type", "arrowclosed"));
            edge.put("style", style);
            // data repeats the stroke width and sets one gray colour for every edge, whatever its
            // lane.
            edge.put("data", Map.of("color", "grey", "strokeWidth", e.dashed() ? 1 : 2));
            out.add(edge);
        }
        return out;
    }

    /**
     * The switch lists all three lanes, so a new Lane constant needs a colour here before it will
     * compile.
     */
    private static String laneColor(Lane lane) {
        return switch (lane) {
            case MAIN -> "blue";
            case BRANCH -> "violet";
            case ASIDE -> "gray";
        };
    }

    private String writeJson(Object value) throws JsonProcessingException {
        // JsonProcessingException is not caught here and propagates out of ensureMap.
        return objectMapper.writeValueAsString(value);
    }
}
