/*
 * Lays out every live work thread of a workspace as one diagram and saves that diagram as a
 * generated flow. build reads the threads that are not superseded and asks the line-map service
 * for each thread's meeting points. It gives every meeting one home lane, chosen by its strongest
 * relation, and one global column, chosen by its date. It then stacks the lanes top to bottom: a
 * title node, a main band and an aside band of meetings, a grid of deed cards under each meeting,
 * and a background band sized from the nodes actually placed. ensureMap turns the result into JSON
 * node and edge rows and either refreshes the flow found by the workspace marker in uiConfig or
 * creates a new flow that carries that marker.
 */
package com.eldanix.service.projectcontinuity.thread;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.Flow;
import com.eldanix.model.MeetingFinding;
import com.eldanix.model.MeetingPerson;
import com.eldanix.model.MeetingSpeakerBinding;
import com.eldanix.model.ParentType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.model.projectcontinuity.ActivityProjectThread;
import com.eldanix.payload.request.CreateFlowRequest;
import com.eldanix.repository.FlowRepository;
import com.eldanix.repository.MeetingFindingRepository;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.repository.MeetingSpeakerBindingRepository;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.repository.projectcontinuity.ActivityProjectThreadRepository;
import com.eldanix.service.FlowService;
import com.eldanix.service.meetinganalysis.decision.MeetingDecisionListResponse;
import com.eldanix.service.meetinganalysis.decision.MeetingDecisionListService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * «Карта работы целиком»: все линии работы пространства на одном поле.
 *
 * <p>Каждая линия — свой «аквариум»: подпись-заголовок, фон и тело со
 * встречами. Встреча показана один раз — в линии, с которой её связь крепче
 * всего, а её связи с другими линиями видны пунктиром.</p>
 *
 * <p>По X — общая для всех линий сетка колонок, упорядоченных по времени
 * встреч, по Y — аквариумы подряд с крупным зазором. Внутри аквариума встречи
 * стоят в строку, дела под ними сеткой по три.</p>
 */
@Service
@RequiredArgsConstructor
public class WorkspaceActivityMapService {

    // --- геометрия поля ----------------------------------------------------

    private static final int DEED_COLUMNS = 3;
    /**
     * Three cells of 320 plus two gaps of 24 add up to the 1008 written literally in COLUMN_WIDTH,
     * so changing the cell width or the gap means updating that literal by hand.
     */
    private static final int DEED_CELL_WIDTH = 320;
    private static final int DEED_GAP_X = 24;
    private static final int COLUMN_WIDTH = 1008; // 3 дела + 2 зазора
    private static final int COLUMN_GAP = 96; // зазор между колонками встреч
    /**
     * A step of 1104 separates the left edges of neighbouring meeting columns: column i starts at
     * FIRST_COLUMN_X + i * 1104, so column 2 starts at 380 + 2208 = 2588.
     */
    private static final int COLUMN_STEP = COLUMN_WIDTH + COLUMN_GAP;
    private static final int LANE_TITLE_WIDTH = 300;
    private static final int LANE_TITLE_X = 0;
    /**
     * This evaluates to 380, which leaves 80 px between the right edge of the lane title card and
     * the first meeting column.
     */
    private static final int FIRST_COLUMN_X = LANE_TITLE_X + LANE_TITLE_WIDTH + 80;
    /**
     * Grid uses this as the gap between a meeting card and its first row of deeds, and again
     * between deed rows.
     */
    private static final int ROW_GAP = 26;
    /**
     * A face takes a 56 px square on the left of its cell, and the deed text moves 68 px to the
     * right, which leaves 252 px of text width.
     */
    private static final int AVATAR_SIZE = 56;
    private static final int AVATAR_GAP = 12;
    /**
     * layoutLane adds this gap before the aside band only when the band above it has some height.
     */
    private static final int BAND_GAP = 70; // между встречами и отделениями внутри аквариума
    /**
     * Added after each lane's height to get the next lane's top. Each background band reaches 24
     * px past its lane on every side, so neighbouring backgrounds normally end up 140 − 48 = 92 px
     * apart.
     */
    private static final int LANE_GAP = 140; // между аквариумами разных линий
    private static final int BAND_PADDING = 24;

    // --- тексты на карточках -------------------------------------------------

    private static final int CHAR_WIDTH = 8;
    /**
     * Text is measured with a fixed average width of 8 px per character and a fixed 22 px line.
     * These are estimates, not font metrics.
     */
    private static final int LINE_HEIGHT = 22;
    /**
     * charsPerLine subtracts the padding from the width, and heightOf adds it to the height.
     */
    private static final int NODE_PADDING = 28;
    /**
     * One or two lines would give 50 or 72 px, so both are raised to 76; three lines give 28 + 66
     * = 94.
     */
    private static final int MIN_NODE_HEIGHT = 76;

    /** Сколько строк отдаём под название. */
    private static final int TITLE_LINES = 2;
    /** Сколько строк отдаём под «зачем» встречи. */
    private static final int PURPOSE_LINES = 3;
    /** Сколько строк отдаём под текст дела. */
    private static final int DEED_TEXT_LINES = 3;
    /**
     * PERSON_LINES limits the wrapped person line on a deed card, and LANE_SUBTITLE_LINES limits
     * the subtitle under a lane title.
     */
    private static final int PERSON_LINES = 2;
    private static final int LANE_SUBTITLE_LINES = 3;

    /**
     * Deeds past this cap go into hiddenDeeds and show up as a single MORE card. A meeting
     * therefore holds at most 16 cells, which is six rows of three.
     */
    private static final int MAX_DEEDS_PER_MEETING = 15;
    /**
     * pick counts this quota per DeedKind, not per decision-list section. With six kinds the first
     * pass takes at most 12 deeds.
     */
    private static final int PER_SECTION_QUOTA = 2;

    // --- зависимости -------------------------------------------------------

    private final ActivityProjectThreadRepository threadRepository;
    /**
     * Supplies each thread's meeting points through build and also the static verb and url helpers
     * used for edge labels and flow addresses.
     */
    private final ActivityThreadLineMapService lineMapService;
    private final MeetingDecisionListService decisionListService;
    private final MeetingSpeakerBindingRepository speakerBindingRepository;
    private final MeetingPersonRepository personRepository;
    private final MeetingFindingRepository findingRepository;
    private final WorkspaceRepository workspaceRepository;
    private final FlowRepository flowRepository;
    /**
     * Writes the result, either through refreshGeneratedFlow for a known flow id or through
     * createFlowForBootstrap for a new flow.
     */
    private final FlowService flowService;
    private final ObjectMapper objectMapper;

    // --- строение карты ------------------------------------------------------

    public enum NodeKind { LANE_BAND, LANE, MEETING, DEED, FACE, MORE }

    /** Вид дела; по нему карточка получает цвет и подпись. */
    public enum DeedKind { TASK, QUESTION, RISK, COMMITMENT, REQUIREMENT, CHECK }

    /**
     * The name is always set. The ids are null when the name came only from a free-text owner that
     * matched no confirmed person of the meeting.
     */
    public record Person(String name, UUID personId, UUID userId, UUID photoAttachmentId) {
    }

    /** Одно дело на поле: что сказано, и что с этим делать. */
    public record Deed(UUID findingId, DeedKind kind, String text, Person who, boolean awaited, String quote) {
    }

    /** Одна встреча на поле. {@code aside} означает «связана по смыслу, но стоит отдельно». */
    public record LaneMeeting(UUID videoId, UUID summaryPageId, Date happenedAt, String title, String purpose,
            String relation, boolean aside, List<Deed> deeds, int hiddenDeeds) {
    }

    /**
     * meetings holds only the meetings whose home lane is this thread, in the order the line-map
     * service listed them.
     */
    public record MapLane(UUID threadId, UUID parentThreadId, String title, String subtitle,
            List<LaneMeeting> meetings) {
    }

    /**
     * Элемент поля. {@code threadId}, {@code videoId} и {@code who} — не для
     * отрисовки: они уходят в данные узла.
     */
    public record MapNode(String id, int x, int y, int width, int height, String label, String fullText,
            NodeKind kind, DeedKind deedKind, String color, boolean dashed, UUID threadId, UUID videoId, Person who) {
    }

    /**
     * The id is built from the source and the target alone, so two edges between the same pair of
     * nodes share an id. The membership and parent edge builders use this to drop duplicates.
     */
    public record MapEdge(String id, String source, String target, String label, boolean dashed) {
    }

    /**
     * nodes lists every background band first, then the content nodes in layout order. meetings
     * and deeds count the meetings drawn and the deeds shown; hidden deeds are not counted.
     */
    public record WorkspaceMap(UUID workspaceId, String title, String description, List<MapLane> lanes,
            List<MapNode> nodes, List<MapEdge> edges, int meetings, int deeds) {
    }

    /**
     * created is true when a new flow was made and false when an existing flow was refreshed. The
     * counts are copied from the map that was written.
     */
    public record MapHandle(UUID flowId, String url, boolean created, int lanes, int meetings, int deeds) {
    }

    /** Черновик строки до раскладки: линию уже разобрали, на поле она ещё не стоит. */
    private record LanePlan(UUID threadId, UUID parentThreadId, String title, String subtitle,
            List<ActivityThreadLineMapService.MeetingPoint> points) {
    }

    /**
     * Two lookups built from one video's confirmed bindings: trimmed display name to person, and
     * trimmed speaker key to person. On duplicates the first entry wins.
     */
    private record People(Map<String, Person> byName, Map<String, Person> bySpeakerKey) {
    }

    // --- сборка -------------------------------------------------------------

    /**
     * Всё поле по пространству. Пустое пространство даёт пустую карту, а не
     * исключение.
     */
    @Transactional(readOnly = true)
    public WorkspaceMap build(UUID workspaceId) {
        // Lane order is fixed here, by earliest meeting date and then by thread id. Both the
        // tie-break in homeLanes and the vertical order of the lanes depend on it.
        List<LanePlan> plans = plansOf(workspaceId);
        // Встреча изображается ровно один раз — в линии с самой крепкой связью.
        Map<UUID, UUID> home = homeLanes(plans);
        // Сетка колонок одна на все линии: X — место встречи во времени.
        Map<UUID, Integer> columns = columnsOf(plans);

        // For each meeting a lane owns, laneOf makes three lookups: decision list, speaker
        // bindings and findings. The cost therefore grows with the number of owned meetings.
        List<MapLane> lanes = new ArrayList<>();
        for (LanePlan plan : plans) {
            lanes.add(laneOf(plan, home));
        }

        // layoutLane fills content and edges. Bands are kept apart so they can come first in the
        // node list.
        List<MapNode> content = new ArrayList<>();
        List<MapEdge> edges = new ArrayList<>();
        List<MapNode> bands = new ArrayList<>();
        int meetingCount = 0;
        int deedCount = 0;
        int laneTop = 0;
        for (MapLane lane : lanes) {
            // Marks where this lane's nodes begin in content, so that the subList below covers
            // only this lane.
            int from = content.size();
            // Returns the lane height measured from laneTop; all nodes are placed at absolute
            // coordinates.
            int laneHeight = layoutLane(lane, laneTop, columns, content, edges);

            // Аквариум должен надёжно охватывать своё содержимое — он считается по
            // фактически уложенным карточкам, а не по расчётной высоте строки.
            bands.add(band(lane, laneTop, laneHeight, content.subList(from, content.size())));
            // Stacks the lanes: a first lane 500 px tall at 0 puts the second lane's top at 640.
            laneTop += laneHeight + LANE_GAP;

            // Counts only the meetings this lane owns and only the deeds shown, which matches what
            // is drawn.
            for (LaneMeeting meeting : lane.meetings()) {
                meetingCount++;
                deedCount += meeting.deeds().size();
            }
        }
        // Cross-lane edges need the points a lane does not own, so they are built from plans
        // rather than from lanes. They work after layout because node ids are derived from thread
        // and video ids alone.
        edges.addAll(membershipEdges(plans, home));
        edges.addAll(parentLaneEdges(plans, home));
        // Аквариумы первыми: фон должен лежать под карточками.
        List<MapNode> nodes = new ArrayList<>(bands);
        nodes.addAll(content);
        // An empty workspace has no plans, so lanes, nodes and edges are all empty, the counts are
        // zero and the description takes its no-lanes form.
        return new WorkspaceMap(workspaceId, mapTitle(workspaceId), mapDescription(lanes.size(), meetingCount, deedCount),
                lanes, List.copyOf(nodes), List.copyOf(edges), meetingCount, deedCount);
    }

    private List<LanePlan> plansOf(UUID workspaceId) {
        // A null or empty result returns at once, before any call to the line-map service.
        List<ActivityProjectThread> threads = threadRepository.findByWorkspaceId(workspaceId);
        if (threads == null || threads.isEmpty()) {
            return List.of();
        }
        List<LanePlan> plans = new ArrayList<>();
        for (ActivityProjectThread thread : threads) {
            // Superseded threads get no lane. Their meetings appear only if a live thread also
            // lists them, and parentLaneEdges drops any parent link that points at such a thread.
            if (thread == null || thread.getId() == null || thread.getSupersededBy() != null) {
                continue;
            }
            // A null line map, or one without meetings, still produces a lane, with no points:
            // only its title and background are drawn.
            ActivityThreadLineMapService.LineMap line = lineMapService.build(thread.getId());
            plans.add(new LanePlan(thread.getId(), thread.getParentThreadId(), laneTitle(thread),
                    laneSubtitle(thread),
                    line != null && line.meetings() != null ? List.copyOf(line.meetings()) : List.of()));
        }
        // Lanes with no dated meeting sort last. The thread id string breaks ties, so the order is
        // the same on every build.
        plans.sort(Comparator.comparing(WorkspaceActivityMapService::firstDay,
                        Comparator.nullsLast(Comparator.<Date>naturalOrder()))
                .thenComparing(plan -> plan.threadId().toString()));
        return List.copyOf(plans);
    }

    /**
     * У каждой встречи — одна владеющая линия, иначе она задвоится на
     * материнской линии и на своей. Побеждает самая крепкая связь; при равенстве —
     * линия, стоящая раньше.
     */
    private static Map<UUID, UUID> homeLanes(List<LanePlan> plans) {
        // The result maps each meeting's video id to the thread id of the lane that will draw it.
        // strongest holds the bond of the current winner.
        Map<UUID, UUID> home = new LinkedHashMap<>();
        Map<UUID, Integer> strongest = new HashMap<>();
        for (LanePlan plan : plans) {
            for (ActivityThreadLineMapService.MeetingPoint point : plan.points()) {
                if (point == null || point.videoId() == null) {
                    continue;
                }
                int strength = bond(point.relation());
                Integer known = strongest.get(point.videoId());
                // The comparison is strict, so a tie keeps the earlier lane. For example,
                // CONTINUES (5) in lane A and NEW_THREAD (6) in lane B hand the meeting to B,
                // while EXPANDS (3) in both leaves it with A.
                if (known == null || strength > known) {
                    strongest.put(point.videoId(), strength);
                    home.put(point.videoId(), plan.threadId());
                }
            }
        }
        return home;
    }

    /** Крепость связи встречи с линией: чем выше, тем твёрже она там живёт. */
    static int bond(String relation) {
        // Matching ignores case and surrounding spaces. A null, blank or unknown relation scores
        // 3, the same as EXPANDS and REFINES.
        String normalized = normalized(relation);
        if (normalized == null) {
            return 3;
        }
        return switch (normalized) {
            case "NEW_THREAD" -> 6;
            case "CONTINUES" -> 5;
            case "COMPLETES" -> 4;
            case "EXPANDS", "REFINES" -> 3;
            case "CONTRADICTS", "SPLITS_FROM", "MERGES_WITH" -> 2;
            case "RELATED_BUT_SEPARATE" -> 1;
            default -> 3;
        };
    }

    private MapLane laneOf(LanePlan plan, Map<UUID, UUID> home) {
        List<LaneMeeting> meetings = new ArrayList<>();
        for (ActivityThreadLineMapService.MeetingPoint point : plan.points()) {
            if (point == null || point.videoId() == null) {
                continue;
            }
            // home has an entry only for points with a video id, so a lane keeps exactly the
            // meetings whose winning lane is this one.
            if (plan.threadId().equals(home.get(point.videoId()))) {
                meetings.add(meetingOf(point));
            }
        }
        return new MapLane(plan.threadId(), plan.parentThreadId(), plan.title(), plan.subtitle(),
                List.copyOf(meetings));
    }

    /** Встреча с её делами: показываются отобранные, остальные считаются скрытыми. */
    private LaneMeeting meetingOf(ActivityThreadLineMapService.MeetingPoint point) {
        // All three lookups are keyed by the same video id. An empty decision list leaves the
        // meeting with no deeds and a hidden count of 0.
        MeetingDecisionListResponse decisions = decisionListService.forVideo(point.videoId());
        People people = peopleOf(point.videoId());
        Map<UUID, String> speakerByFinding = speakersOf(point.videoId());

        List<Deed> all = new ArrayList<>();
        if (decisions != null && decisions.sections() != null) {
            for (MeetingDecisionListResponse.Section section : decisions.sections()) {
                if (section == null || section.items() == null) {
                    continue;
                }
                for (MeetingDecisionListResponse.Item item : section.items()) {
                    if (item == null || item.text() == null || item.text().isBlank()) {
                        continue;
                    }
                    // An item counts as awaited when its owner text is non-blank. That flag picks
                    // the deed-card wording, and for ACTION or PLAN findings it also turns the
                    // kind into COMMITMENT.
                    boolean awaited = item.who() != null && !item.who().isBlank();
                    // The finding's speaker key is passed as well, but personOf uses it only when
                    // the item names no owner.
                    all.add(new Deed(item.findingId(), deedKind(section.key(), item.kind(), awaited),
                            item.text().trim(), personOf(item.who(), speakerByFinding.get(item.findingId()), people),
                            awaited, item.quote()));
                }
            }
        }
        // hiddenDeeds is the count of deeds that were left out: 20 collected deeds give 15 shown
        // and 5 hidden.
        List<Deed> shown = pick(all);
        // aside is true exactly when the line-map service placed the point in its ASIDE lane.
        return new LaneMeeting(point.videoId(), point.summaryPageId(), point.happenedAt(), point.title(),
                point.purpose(), point.relation(), point.lane() == ActivityThreadLineMapService.Lane.ASIDE, shown,
                all.size() - shown.size());
    }

    /**
     * Не больше пятнадцати дел: сначала понемногу каждого вида, затем остальные
     * по порядку.
     */
    private static List<Deed> pick(List<Deed> all) {
        // Fifteen or fewer deeds come back unchanged and in their original order.
        if (all.size() <= MAX_DEEDS_PER_MEETING) {
            return List.copyOf(all);
        }
        // taken records finding ids, so the second pass skips any deed whose finding id was
        // already picked in either pass.
        Set<UUID> taken = new LinkedHashSet<>();
        List<Deed> chosen = new ArrayList<>();
        Map<DeedKind, Integer> perKind = new HashMap<>();
        // Сначала квота на каждый вид — чтобы на карте были видны все виды дел.
        for (Deed deed : all) {
            if (chosen.size() >= MAX_DEEDS_PER_MEETING) {
                break;
            }
            int used = perKind.getOrDefault(deed.kind(), 0);
            // Example: 10 tasks followed by 10 risks. The first pass takes T1, T2, R1 and R2. The
            // second pass adds T3–T10 and then R3–R5, which reaches 15, so 10 tasks and 5 risks
            // are shown, ordered by pass rather than by the original list.
            if (used < PER_SECTION_QUOTA) {
                perKind.put(deed.kind(), used + 1);
                chosen.add(deed);
                taken.add(deed.findingId());
            }
        }
        // Остаток добирается по исходному порядку.
        for (Deed deed : all) {
            if (chosen.size() >= MAX_DEEDS_PER_MEETING) {
                break;
            }
            if (!taken.contains(deed.findingId())) {
                chosen.add(deed);
                taken.add(deed.findingId());
            }
        }
        return List.copyOf(chosen);
    }

    /** Вид дела: раздел обязательств, затем вид находки, затем сам раздел. */
    static DeedKind deedKind(String section, String findingKind, boolean hasOwner) {
        // A COMMITMENT section overrides everything else. The section is compared exactly, while
        // the finding kind is trimmed and upper-cased first.
        if ("COMMITMENT".equals(section)) {
            return DeedKind.COMMITMENT;
        }
        String kind = normalized(findingKind);
        // Example: kind ACTION with an owner gives COMMITMENT even inside a RISK section, and kind
        // DECISION gives CHECK in any section other than COMMITMENT.
        if (kind != null) {
            DeedKind byKind = switch (kind) {
                case "OPEN_QUESTION" -> DeedKind.QUESTION;
                case "RISK" -> DeedKind.RISK;
                case "REQUIREMENT", "DEPENDENCY", "CONSTRAINT" -> DeedKind.REQUIREMENT;
                case "DECISION" -> DeedKind.CHECK;
                case "ACTION", "PLAN" -> hasOwner ? DeedKind.COMMITMENT : DeedKind.TASK;
                default -> null;
            };
            if (byKind != null) {
                return byKind;
            }
        }
        // Used only when the finding kind is missing or unknown. A null section, and any section
        // not listed, gives TASK.
        return section == null ? DeedKind.TASK : switch (section) {
            case "OPEN_QUESTION" -> DeedKind.QUESTION;
            case "RISK" -> DeedKind.RISK;
            case "NEEDS_CHECK" -> DeedKind.CHECK;
            default -> DeedKind.TASK;
        };
    }

    private People peopleOf(UUID videoId) {
        // Only bindings in the CONFIRMED state that are not retired are read. Everything below is
        // built from them.
        List<MeetingSpeakerBinding> bindings = speakerBindingRepository
                .findByVideoIdAndStateAndRetiredAtIsNull(videoId, "CONFIRMED");
        if (bindings == null || bindings.isEmpty()) {
            return new People(Map.of(), Map.of());
        }
        List<UUID> personIds = bindings.stream()
                .map(MeetingSpeakerBinding::getPersonId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (personIds.isEmpty()) {
            return new People(Map.of(), Map.of());
        }
        Map<UUID, Person> byId = new LinkedHashMap<>();
        // People with a blank display name are skipped. Their bindings then find no entry in byId
        // and add no speaker key.
        for (MeetingPerson person : personRepository.findByIdIn(personIds)) {
            if (person == null || person.getDisplayName() == null || person.getDisplayName().isBlank()) {
                continue;
            }
            byId.putIfAbsent(person.getId(), new Person(person.getDisplayName().trim(), person.getId(),
                    person.getLinkedUserId(), person.getPhotoAttachmentId()));
        }
        Map<String, Person> byName = new LinkedHashMap<>();
        for (Person person : byId.values()) {
            // When two people share the same trimmed display name, the first one found keeps the
            // name.
            byName.putIfAbsent(person.name(), person);
        }
        Map<String, Person> bySpeakerKey = new LinkedHashMap<>();
        for (MeetingSpeakerBinding binding : bindings) {
            Person person = byId.get(binding.getPersonId());
            if (person == null || binding.getSpeakerKey() == null || binding.getSpeakerKey().isBlank()) {
                continue;
            }
            // Keys are trimmed here just as speakersOf trims finding keys, so the two sides match.
            bySpeakerKey.putIfAbsent(binding.getSpeakerKey().trim(), person);
        }
        return new People(byName, bySpeakerKey);
    }

    private Map<UUID, String> speakersOf(UUID videoId) {
        // Maps each finding id to its trimmed speaker key. Findings with no id or a blank key are
        // left out, and the first finding seen for an id wins.
        List<MeetingFinding> findings = findingRepository.findByVideoId(videoId);
        if (findings == null || findings.isEmpty()) {
            return Map.of();
        }
        Map<UUID, String> byFinding = new LinkedHashMap<>();
        for (MeetingFinding finding : findings) {
            if (finding == null || finding.getId() == null || finding.getSpeakerKey() == null
                    || finding.getSpeakerKey().isBlank()) {
                continue;
            }
            byFinding.putIfAbsent(finding.getId(), finding.getSpeakerKey().trim());
        }
        return byFinding;
    }

    private static Person personOf(String who, String speakerKey, People people) {
        // The owner text wins over the speaker key. The name match is exact after trimming, and an
        // unmatched name becomes a name-only Person, which hasFace rejects.
        if (who != null && !who.isBlank()) {
            String name = who.trim();
            Person known = people.byName().get(name);
            return known != null ? known : new Person(name, null, null, null);
        }
        // Gives null when there is no owner text and no speaker key, or when the key has no
        // confirmed binding.
        return speakerKey == null ? null : people.bySpeakerKey().get(speakerKey);
    }

    /**
     * Одна встреча — одна колонка на всём поле; колонки упорядочены по времени
     * встреч, встречи без даты — в конце.
     */
    private static Map<UUID, Integer> columnsOf(List<LanePlan> plans) {
        // When a video appears in several plans, the date from its first appearance in plan order
        // is the one used for sorting.
        Map<UUID, Date> whenByVideo = new LinkedHashMap<>();
        for (LanePlan plan : plans) {
            for (ActivityThreadLineMapService.MeetingPoint point : plan.points()) {
                if (point == null || point.videoId() == null) {
                    continue;
                }
                whenByVideo.putIfAbsent(point.videoId(), point.happenedAt());
            }
        }
        List<UUID> ordered = new ArrayList<>(whenByVideo.keySet());
        // Example: meetings dated the 1st and the 3rd and one undated meeting get columns 0, 1 and
        // 2. Columns are global, so a lane whose meetings sit in columns 0 and 5 leaves four empty
        // columns between them.
        ordered.sort(Comparator.comparing((UUID videoId) -> whenByVideo.get(videoId),
                        Comparator.nullsLast(Comparator.<Date>naturalOrder()))
                .thenComparing(UUID::toString));
        Map<UUID, Integer> columns = new LinkedHashMap<>();
        for (int i = 0; i < ordered.size(); i++) {
            columns.put(ordered.get(i), i);
        }
        return columns;
    }

    // --- расклад одной линии внутри аквариума -------------------------------

    /**
     * Возвращает высоту всей линии. Содержимое аквариума (заголовок, встречи,
     * отделения, дела) ложится в {@code nodes}.
     */
    private int layoutLane(MapLane lane, int laneTop, Map<UUID, Integer> columns, List<MapNode> nodes,
            List<MapEdge> edges) {
        // Both filters keep the order of the line-map points. The chain of edges in layoutBand
        // follows that order, not the column order.
        List<LaneMeeting> main = lane.meetings().stream().filter(meeting -> !meeting.aside()).toList();
        List<LaneMeeting> aside = lane.meetings().stream().filter(LaneMeeting::aside).toList();

        // Подпись-заголовок линии стоит слева от встреч.
        List<String> titleLines = laneTitleLines(lane);
        // Example: header line, two title lines and three subtitle lines make 6 lines, which gives
        // 28 + 6 × 22 = 160 px.
        int titleHeight = heightOf(titleLines.size());
        nodes.add(new MapNode(laneNodeId(lane.threadId()), LANE_TITLE_X, laneTop,
                LANE_TITLE_WIDTH, titleHeight, String.join("\n", titleLines), laneFullText(lane),
                NodeKind.LANE, null, "indigo", false, lane.threadId(), null, null));

        int mainHeight = layoutBand(lane, main, laneTop, columns, nodes, edges);
        // The aside band starts right under the main band. The gap is added only when the main
        // band exists, so a lane with only aside meetings starts them at laneTop.
        int asideTop = laneTop + mainHeight + (mainHeight > 0 ? BAND_GAP : 0);
        int asideHeight = layoutBand(lane, aside, asideTop, columns, nodes, edges);
        linkAside(lane, main, aside, edges);

        int contentHeight = mainHeight + (asideHeight > 0 ? BAND_GAP + asideHeight : 0);
        // A lane with no meetings still takes up its title height, for example 160 px.
        return Math.max(titleHeight, contentHeight);
    }

    /** Одна полоса встреч и их дел, возвращает занятую высоту (0, если полосы нет). */
    private int layoutBand(MapLane lane, List<LaneMeeting> meetings, int bandTop, Map<UUID, Integer> columns,
            List<MapNode> nodes, List<MapEdge> edges) {
        if (meetings.isEmpty()) {
            return 0;
        }
        int bandHeight = 0;
        String previousNodeId = null;
        // First and last are taken by list position. They decide the start and current markers and
        // which card the lane title points to.
        String firstNodeId = meetingNodeId(lane.threadId(), meetings.get(0).videoId());
        String lastNodeId = meetingNodeId(lane.threadId(), meetings.getLast().videoId());

        for (LaneMeeting meeting : meetings) {
            // Every owned meeting has a column, because columnsOf covers every point with a video
            // id.
            int column = columns.getOrDefault(meeting.videoId(), 0);
            int x = FIRST_COLUMN_X + column * COLUMN_STEP;
            String nodeId = meetingNodeId(lane.threadId(), meeting.videoId());
            // Aside meetings never get a marker; in the main band only the first and the last card
            // are marked.
            String marker = meeting.aside() ? null : marker(nodeId, firstNodeId, lastNodeId, meetings.size());
            List<String> lines = meetingLines(meeting, marker);
            // A meeting card wraps text at (1008 − 28) / 8 = 122 characters. Date, two title lines
            // and three purpose lines give at most 6 lines, or 160 px.
            int height = heightOf(lines.size());
            nodes.add(new MapNode(nodeId, x, bandTop, COLUMN_WIDTH, height, String.join("\n", lines),
                    meetingFullText(meeting), NodeKind.MEETING, null, meeting.aside() ? "gray" : "blue",
                    meeting.aside(), lane.threadId(), meeting.videoId(), null));

            // Заголовок линии связывается с первой встречей основной полосы.
            if (!meeting.aside() && nodeId.equals(firstNodeId)) {
                String laneId = laneNodeId(lane.threadId());
                edges.add(new MapEdge(edgeId(laneId, nodeId), laneId, nodeId, null, false));
            }
            if (!meeting.aside() && previousNodeId != null) {
                // Consecutive main meetings are chained with solid edges, labelled by the relation
                // of the later meeting.
                edges.add(new MapEdge(edgeId(previousNodeId, nodeId), previousNodeId, nodeId,
                        ActivityThreadLineMapService.verb(meeting.relation()), false));
            }
            previousNodeId = nodeId;

            // Deeds start right below this card. The band height is the tallest card-plus-deeds
            // stack among its meetings.
            int bottom = layoutDeeds(lane, meeting, nodeId, x, bandTop + height, nodes, edges);
            bandHeight = Math.max(bandHeight, bottom - bandTop);
        }
        return bandHeight;
    }

    /** Дела под своей встречей сеткой по три, с лицом говорящего там, где оно есть. */
    private int layoutDeeds(MapLane lane, LaneMeeting meeting, String meetingNodeId, int columnX, int top,
            List<MapNode> nodes, List<MapEdge> edges) {
        // With nothing to show, the bottom is the card's bottom, so no row gap is added.
        if (meeting.deeds().isEmpty() && meeting.hiddenDeeds() <= 0) {
            return top;
        }
        // Each meeting gets its own grid, anchored at its column's left edge.
        Grid grid = new Grid(columnX, top);
        for (Deed deed : meeting.deeds()) {
            int cellX = grid.nextCellX();
            boolean face = hasFace(deed);
            // Лицо встаёт слева, текст от него отступает — иначе аватар наезжает.
            int nodeX = face ? cellX + AVATAR_SIZE + AVATAR_GAP : cellX;
            // With a face the text is 320 − 68 = 252 px wide, which is 28 characters per line
            // instead of 36.
            int nodeWidth = face ? DEED_CELL_WIDTH - AVATAR_SIZE - AVATAR_GAP : DEED_CELL_WIDTH;
            List<String> lines = deedLines(deed, nodeWidth);
            int height = heightOf(lines.size());
            String deedId = deedNodeId(lane.threadId(), meeting.videoId(), deed.findingId());
            nodes.add(new MapNode(deedId, nodeX, grid.rowTop(), nodeWidth, height, String.join("\n", lines),
                    deed.text(), NodeKind.DEED, deed.kind(), deedColor(deed.kind()), false,
                    lane.threadId(), meeting.videoId(), deed.who()));
            // Every shown deed gets a solid edge from its meeting card.
            edges.add(new MapEdge(edgeId(meetingNodeId, deedId), meetingNodeId, deedId, null, false));

            if (face) {
                String faceId = faceNodeId(lane.threadId(), meeting.videoId(), deed.findingId());
                nodes.add(new MapNode(faceId, cellX, grid.rowTop(), AVATAR_SIZE, AVATAR_SIZE,
                        deed.who().name(), deed.who().name(), NodeKind.FACE, null, "gray", false,
                        lane.threadId(), meeting.videoId(), deed.who()));
                // The face is tied to its deed by a dashed edge. It sits in the same cell, so it
                // does not advance the grid.
                edges.add(new MapEdge(edgeId(deedId, faceId), deedId, faceId, null, true));
            }
            grid.placed(height);
        }
        // The MORE card takes the next free cell: after 15 deeds, which fill five rows, it opens a
        // sixth row.
        if (meeting.hiddenDeeds() > 0) {
            int cellX = grid.nextCellX();
            // The count word follows the Russian plural form chosen by deedWord(int).
            List<String> moreLines = List.of("Ещё " + meeting.hiddenDeeds() + " " + deedWord(meeting.hiddenDeeds()),
                    "на странице встречи");
            int height = heightOf(moreLines.size());
            String moreId = moreNodeId(lane.threadId(), meeting.videoId());
            nodes.add(new MapNode(moreId, cellX, grid.rowTop(), DEED_CELL_WIDTH, height, String.join("\n", moreLines),
                    null, NodeKind.MORE, null, "gray", true, lane.threadId(), meeting.videoId(), null));
            edges.add(new MapEdge(edgeId(meetingNodeId, moreId), meetingNodeId, moreId, null, true));
            grid.placed(height);
        }
        return grid.bottom();
    }

    /** Лицо у дела рисуется только для узнанного человека с фотографией. */
    private static boolean hasFace(Deed deed) {
        return deed.who() != null && deed.who().personId() != null && deed.who().photoAttachmentId() != null;
    }

    // --- аквариум ------------------------------------------------------------

    /** Фон-обводка линии, охватывающий заголовок и все уложенные узлы линии с отступом. */
    private static MapNode band(MapLane lane, int laneTop, int laneHeight, List<MapNode> laneNodes) {
        // Starts at the title width, so even a lane without meetings is at least as wide as its
        // title card.
        int right = LANE_TITLE_WIDTH;
        int bottom = laneTop + laneHeight;
        for (MapNode node : laneNodes) {
            right = Math.max(right, node.x() + node.width());
            bottom = Math.max(bottom, node.y() + node.height());
        }
        // The band reaches 24 px beyond its lane on every side. Example: a lane with a single
        // meeting in column 0 has right = 380 + 1008 = 1388, so the band starts at x −24 and is
        // 1436 px wide.
        return new MapNode(bandNodeId(lane.threadId()), LANE_TITLE_X - BAND_PADDING, laneTop - BAND_PADDING,
                right - LANE_TITLE_X + 2 * BAND_PADDING, bottom - laneTop + 2 * BAND_PADDING, lane.title(),
                laneFullText(lane), NodeKind.LANE_BAND, null, "gray", false,
                lane.threadId(), null, null);
    }

    // --- связи ---------------------------------------------------------------

    /**
     * Пунктир к каждой боковой встрече — от последней основной встречи, бывшей
     * не позже неё, а если такой нет — от первой основной.
     */
    private static void linkAside(MapLane lane, List<LaneMeeting> main, List<LaneMeeting> aside, List<MapEdge> edges) {
        // Without a main meeting there is nothing to anchor to, so aside meetings get no link.
        if (aside.isEmpty() || main.isEmpty()) {
            return;
        }
        for (LaneMeeting neighbour : aside) {
            LaneMeeting anchor = null;
            // Scans main in list order and keeps the last meeting that is not later than the aside
            // one. A missing date on either side counts as not later. Example: main on days 1, 5
            // and 9 with an aside on day 6 anchors at day 5; an aside on day 0 falls back to the
            // first main meeting.
            for (LaneMeeting candidate : main) {
                if (candidate.happenedAt() == null || neighbour.happenedAt() == null
                        || !candidate.happenedAt().after(neighbour.happenedAt())) {
                    anchor = candidate;
                }
            }
            if (anchor == null) {
                anchor = main.get(0);
            }
            String source = meetingNodeId(lane.threadId(), anchor.videoId());
            String target = meetingNodeId(lane.threadId(), neighbour.videoId());
            // The edge is dashed and goes from the anchor card to the aside card, both inside the
            // same lane.
            edges.add(new MapEdge(edgeId(source, target), source, target,
                    "рядом, но отдельно", true));
        }
    }

    /**
     * Пунктир от встречи в линии-владельце к другой линии, где она тоже
     * упомянута, — с типом связи из той линии.
     */
    private static List<MapEdge> membershipEdges(List<LanePlan> plans, Map<UUID, UUID> home) {
        List<MapEdge> edges = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (LanePlan plan : plans) {
            for (ActivityThreadLineMapService.MeetingPoint point : plan.points()) {
                if (point == null || point.videoId() == null) {
                    continue;
                }
                // Only lanes that mention a meeting they do not own get an edge: it runs from the
                // owner lane's meeting card to this lane's title, labelled with this lane's
                // relation.
                UUID owner = home.get(point.videoId());
                if (owner == null || owner.equals(plan.threadId())) {
                    continue;
                }
                String source = meetingNodeId(owner, point.videoId());
                String target = laneNodeId(plan.threadId());
                MapEdge edge = new MapEdge(edgeId(source, target), source, target,
                        ActivityThreadLineMapService.verb(point.relation()), true);
                // If a lane lists the same meeting twice, the shared edge id keeps only the first
                // edge.
                if (seen.add(edge.id())) {
                    edges.add(edge);
                }
            }
        }
        return edges;
    }

    /**
     * Родительскую линию показываем стрелкой между заголовками — но только там,
     * где у линии ещё нет стрелки от встречи из другой линии.
     */
    private static List<MapEdge> parentLaneEdges(List<LanePlan> plans, Map<UUID, UUID> home) {
        // known holds every lane on the map. connected holds the lanes that will receive at least
        // one membership edge, computed with the same test membershipEdges uses.
        Set<UUID> known = new LinkedHashSet<>();
        Set<UUID> connected = new LinkedHashSet<>();
        for (LanePlan plan : plans) {
            known.add(plan.threadId());
            for (ActivityThreadLineMapService.MeetingPoint point : plan.points()) {
                if (point == null || point.videoId() == null) {
                    continue;
                }
                UUID owner = home.get(point.videoId());
                if (owner != null && !owner.equals(plan.threadId())) {
                    connected.add(plan.threadId());
                }
            }
        }
        List<MapEdge> edges = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (LanePlan plan : plans) {
            // Skips lanes with no parent, lanes already linked by a membership edge, and parents
            // that have no lane on this map.
            if (plan.parentThreadId() == null || connected.contains(plan.threadId())
                    || !known.contains(plan.parentThreadId())) {
                continue;
            }
            String source = laneNodeId(plan.parentThreadId());
            String target = laneNodeId(plan.threadId());
            // A solid edge from the parent's title card to the child's title card.
            MapEdge edge = new MapEdge(edgeId(source, target), source, target, "отделилась", false);
            if (seen.add(edge.id())) {
                edges.add(edge);
            }
        }
        return edges;
    }

    // --- тексты ----------------------------------------------------------------

    private static List<String> laneTitleLines(MapLane lane) {
        List<String> lines = new ArrayList<>();
        // A fixed header line comes first, then the title in at most 2 lines and the subtitle in
        // at most 3 lines, all at (300 − 28) / 8 = 34 characters per line.
        lines.add("Линия работы");
        lines.addAll(wrap(lane.title(), charsPerLine(LANE_TITLE_WIDTH), TITLE_LINES));
        if (lane.subtitle() != null && !lane.subtitle().isBlank()) {
            lines.addAll(wrap(lane.subtitle(), charsPerLine(LANE_TITLE_WIDTH), LANE_SUBTITLE_LINES));
        }
        return lines;
    }

    private static String laneFullText(MapLane lane) {
        // The full text goes into the node data, unwrapped and untrimmed, next to the wrapped
        // label.
        if (lane.subtitle() != null && !lane.subtitle().isBlank()) {
            return lane.title() + " — " + lane.subtitle();
        }
        return lane.title();
    }

    private static List<String> meetingLines(LaneMeeting meeting, String marker) {
        List<String> lines = new ArrayList<>();
        // The first line joins the marker and the date with a middle dot. Without a date, a fixed
        // unknown-date text takes the date's place.
        String day = meeting.happenedAt() == null ? "дата неизвестна" : day(meeting.happenedAt());
        lines.add(marker == null ? day : marker + " · " + day);
        // A blank purpose adds no lines, so such a card can shrink to 3 lines (the minimum height
        // of 76 px) or less.
        lines.addAll(wrap(meeting.title(), charsPerLine(COLUMN_WIDTH), TITLE_LINES));
        if (meeting.purpose() != null && !meeting.purpose().isBlank()) {
            lines.addAll(wrap("Зачем: " + meeting.purpose(), charsPerLine(COLUMN_WIDTH), PURPOSE_LINES));
        }
        return lines;
    }

    private static String meetingFullText(LaneMeeting meeting) {
        if (meeting.purpose() != null && !meeting.purpose().isBlank()) {
            return meeting.title() + " — " + meeting.purpose().trim();
        }
        return meeting.title();
    }

    private static List<String> deedLines(Deed deed, int width) {
        // Example for an awaited owner: the person line is wrapped to at most 2 lines, then the
        // kind label gets a line of its own. Without an owner only the kind label appears. The
        // deed text always follows, in at most 3 lines.
        int chars = charsPerLine(width);
        List<String> lines = new ArrayList<>();
        String word = deedWord(deed.kind());
        String name = deed.who() == null ? null : deed.who().name();
        if (name != null && !name.isBlank()) {
            // Если дело ждём от человека — «Ждём: X», иначе «X — вид дела».
            if (deed.awaited()) {
                lines.addAll(wrap("Ждём: " + name, chars, PERSON_LINES));
                lines.add(word);
            } else {
                // A non-awaited owner shares one wrapped line with the kind label, which is
                // lower-cased under Russian locale rules.
                lines.addAll(wrap(name + " — " + word.toLowerCase(Locale.forLanguageTag("ru")), chars, PERSON_LINES));
            }
        } else {
            lines.add(word);
        }
        lines.addAll(wrap(deed.text(), chars, DEED_TEXT_LINES));
        return lines;
    }

    static String deedWord(DeedKind kind) {
        // These switches over DeedKind have no default, so a new kind does not compile until it
        // gets a case here and in deedColor.
        return switch (kind) {
            case TASK -> "Требует решения";
            case QUESTION -> "Открытый вопрос";
            case RISK -> "Риск";
            case COMMITMENT -> "Обещание";
            case REQUIREMENT -> "Требование";
            case CHECK -> "Проверить";
        };
    }

    private static String deedWord(int count) {
        // Russian plural rules: 1 and 21 give the singular, 3 and 24 the paucal form, and 5, 11,
        // 12 and 25 the genitive plural, because endings 11–14 are checked first.
        int last = count % 10;
        int tens = count % 100;
        if (tens >= 11 && tens <= 14) {
            return "дел";
        }
        if (last == 1) {
            return "дело";
        }
        return last >= 2 && last <= 4 ? "дела" : "дел";
    }

    static String deedColor(DeedKind kind) {
        // Each deed card is filled with its kind's color; the payload repeats the same value as
        // the stroke color.
        return switch (kind) {
            case TASK -> "amber";
            case QUESTION -> "violet";
            case RISK -> "orange";
            case COMMITMENT -> "green";
            case REQUIREMENT -> "blue";
            case CHECK -> "teal";
        };
    }

    private static String marker(String nodeId, String firstId, String lastId, int size) {
        boolean start = nodeId.equals(firstId);
        boolean current = nodeId.equals(lastId);
        // A single meeting is both the start and the current point. In a longer band only the
        // first and the last are marked, and the ones between get null.
        if (size == 1 && start) {
            return "Начало · сейчас здесь";
        }
        if (start) {
            return "Начало";
        }
        return current ? "Сейчас здесь" : null;
    }

    /**
     * Перенос по словам, не больше {@code maxLines} строк; обрезанный текст
     * заканчивается многоточием.
     */
    static List<String> wrap(String text, int charsPerLine, int maxLines) {
        // Null or blank text gives no lines, and heightOf still reserves one line.
        if (text == null || text.isBlank()) {
            return List.of();
        }
        // Any run of whitespace, newlines included, becomes a single space before the split.
        String normalized = text.trim().replaceAll("\\s+", " ");
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : normalized.split(" ")) {
            if (line.isEmpty()) {
                // A word longer than the line is cut. Only the first charsPerLine characters stay,
                // as a line of their own, and the next word starts a fresh line.
                if (word.length() > charsPerLine) {
                    // Слово длиннее строки режется; на последней строке — с многоточием.
                    if (lines.size() == maxLines - 1) {
                        lines.add(word.substring(0, Math.max(1, charsPerLine - 1)) + "…");
                        return List.copyOf(lines);
                    }
                    lines.add(word.substring(0, Math.max(1, charsPerLine)));
                    continue;
                }
                line.append(word);
                continue;
            }
            // Greedy fill: a word joins the current line when the length plus one space plus the
            // word fits the limit.
            if (line.length() + 1 + word.length() <= charsPerLine) {
                line.append(' ').append(word);
                continue;
            }
            // Example with 12 characters and 2 lines on "alpha beta gamma delta omega": "alpha
            // beta" is flushed, then "gamma delta" fills up, and when omega does not fit the
            // second line is flushed, the limit is reached and it becomes "gamma delta…".
            lines.add(line.toString());
            line.setLength(0);
            if (lines.size() == maxLines) {
                // Место закончилось: многоточием показываем, что текст длиннее.
                lines.set(maxLines - 1, ellipsis(lines.get(maxLines - 1), charsPerLine));
                return List.copyOf(lines);
            }
            line.append(word);
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        // Lines cut from long words are added without the limit check, so the list can end up
        // longer than maxLines.
        if (lines.size() > maxLines) {
            // Строк больше допустимого: оставляем первые и ставим многоточие.
            List<String> cut = new ArrayList<>(lines.subList(0, maxLines));
            cut.set(maxLines - 1, ellipsis(cut.get(maxLines - 1), charsPerLine));
            return List.copyOf(cut);
        }
        return List.copyOf(lines);
    }

    /**
     * Appends the ellipsis if it fits. Otherwise it drops the last word to make room, and a line
     * without an inner space is returned as it is.
     */
    private static String ellipsis(String line, int charsPerLine) {
        if (line.length() + 1 <= charsPerLine) {
            return line + "…";
        }
        int lastSpace = line.lastIndexOf(' ');
        return lastSpace <= 0 ? line : line.substring(0, lastSpace) + "…";
    }

    /**
     * Examples: 320 → 36, 300 → 34, 252 → 28, 1008 → 122. Never fewer than 12.
     */
    private static int charsPerLine(int width) {
        return Math.max(12, (width - NODE_PADDING) / CHAR_WIDTH);
    }

    /**
     * Zero lines count as one, so an empty label still gets the 76 px minimum.
     */
    private static int heightOf(int lines) {
        return Math.max(MIN_NODE_HEIGHT, NODE_PADDING + Math.max(1, lines) * LINE_HEIGHT);
    }

    /**
     * Gives null when no point has a date, which sorts the lane last in plansOf.
     */
    private static Date firstDay(LanePlan plan) {
        Date earliest = null;
        for (ActivityThreadLineMapService.MeetingPoint point : plan.points()) {
            if (point == null || point.happenedAt() == null) {
                continue;
            }
            if (earliest == null || point.happenedAt().before(earliest)) {
                earliest = point.happenedAt();
            }
        }
        return earliest;
    }

    private static String laneTitle(ActivityProjectThread thread) {
        String title = thread.getWorkingTitle();
        // A blank working title gets a fixed placeholder title.
        return title == null || title.isBlank() ? "Без названия" : title.trim();
    }

    private static String laneSubtitle(ActivityProjectThread thread) {
        // The problem statement comes first, then the desired change. When both are blank the lane
        // has no subtitle.
        if (thread.getProblemStatement() != null && !thread.getProblemStatement().isBlank()) {
            return thread.getProblemStatement().trim();
        }
        return thread.getDesiredChange() == null || thread.getDesiredChange().isBlank()
                ? null : thread.getDesiredChange().trim();
    }

    private static String normalized(String value) {
        // Blank values become null, so callers can treat missing and blank alike.
        return value == null || value.isBlank() ? null : value.trim().toUpperCase(Locale.ROOT);
    }

    private static String day(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // formats in the JVM's default time zone.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.forLanguageTag("ru")).format(date);
    }

    /** До двух первых букв из частей имени. */
    static String initials(String name) {
        // Takes the upper-cased first letter of the first two whitespace-separated parts: a
        // three-part name gives two letters, a one-part name gives one.
        if (name == null || name.isBlank()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (String part : name.trim().split("\\s+")) {
            if (out.length() >= 2) {
                break;
            }
            if (!part.isEmpty()) {
                out.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        return out.isEmpty() ? null : out.toString();
    }

    /** Адрес фотографии человека по {@code photoAttachmentId}, если она есть. */
    static String avatarUrl(Person person) {
        // A relative path built from the attachment id. People without a photo get null, which
        // also leaves FACE nodes without a media URL.
        return person == null || person.photoAttachmentId() == null
                ? null : "/v1/attachments/" + person.photoAttachmentId();
    }

    /**
     * Every node id is derived from ids alone, so edges built in separate passes can name their
     * nodes. These builders must stay the same for every caller.
     */
    private static String bandNodeId(UUID threadId) {
        return "band-" + threadId;
    }

    private static String laneNodeId(UUID threadId) {
        return "lane-" + threadId;
    }

    /**
     * Meeting and deed ids include the thread id, so an edge always points at the card in the
     * meeting's home lane.
     */
    private static String meetingNodeId(UUID threadId, UUID videoId) {
        return "meeting-" + threadId + "-" + videoId;
    }

    private static String deedNodeId(UUID threadId, UUID videoId, UUID findingId) {
        return "deed-" + threadId + "-" + videoId + "-" + findingId;
    }

    private static String faceNodeId(UUID threadId, UUID videoId, UUID findingId) {
        return "face-" + threadId + "-" + videoId + "-" + findingId;
    }

    private static String moreNodeId(UUID threadId, UUID videoId) {
        return "more-" + threadId + "-" + videoId;
    }

    /**
     * Joins source and target, so one pair of nodes always maps to one edge id.
     */
    private static String edgeId(String source, String target) {
        return "edge-" + source + "-" + target;
    }

    private String mapTitle(UUID workspaceId) {
        // A missing workspace or a blank name falls back to the generic title.
        String name = workspaceRepository.findById(workspaceId)
                .map(WorkspaceItem::getName)
                .filter(value -> value != null && !value.isBlank())
                .orElse(null);
        return name == null ? "Карта работы" : "Карта работы: " + name.trim();
    }

    private static String mapDescription(int lanes, int meetings, int deeds) {
        if (lanes == 0) {
            return "Линий работы пока нет: ни одна встреча ещё не разобрана";
        }
        // The deed count is the number of shown deeds, summed over meetings in build.
        return "Линий работы: " + lanes + " · встреч: " + meetings + " · дел, требующих решения: " + deeds;
    }

    // --- запись поля во flow --------------------------------------------------

    /** Карта пространства одна на пространство: ищем её по маркеру в uiConfig. */
    @Transactional(readOnly = true)
    public Optional<Flow> existingMap(UUID workspaceId) {
        // A null id gives empty without a query.
        if (workspaceId == null) {
            return Optional.empty();
        }
        // The query is keyed on the parent and the marker pattern. When several flows match, the
        // first one returned is used.
        List<Flow> found = flowRepository.findLineMapsByParentAndMarker(workspaceId, workspaceMarker(workspaceId));
        return found == null || found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
    }

    /** Создаёт или пересобирает flow карты. */
    @Transactional
    public MapHandle ensureMap(UUID workspaceId, UUID userId, String deviceId) throws Exception {
        // The flow is stored under the workspace as its parent, so there is nothing to attach it
        // to without one.
        if (workspaceId == null) {
            throw new IllegalStateException("Не указано рабочее пространство — карту негде хранить");
        }
        // The whole map is built and serialized before the existing flow is looked up.
        WorkspaceMap map = build(workspaceId);
        String nodesJson = writeJson(nodesPayload(map));
        String edgesJson = writeJson(edgesPayload(map));

        Optional<Flow> existing = existingMap(workspaceId);
        if (existing.isPresent()) {
            UUID flowId = existing.get().getId();
            // A refresh sends a new title, description, nodes and edges, but not uiConfig, so the
            // marker stays as it was when the flow was created.
            flowService.refreshGeneratedFlow(flowId, map.title(), map.description(), nodesJson, edgesJson, userId, deviceId);
            return new MapHandle(flowId, ActivityThreadLineMapService.url(workspaceId, flowId), false,
                    map.lanes().size(), map.meetings(), map.deeds());
        }

        CreateFlowRequest request = new CreateFlowRequest();
        request.setName(map.title());
        request.setDescription(map.description());
        request.setIcon("git-branch");
        request.setNodes(nodesJson);
        request.setEdges(edgesJson);
        // The marker is written only here, at creation, and existingMap later finds the flow by
        // it.
        request.setUiConfig(writeJson(uiConfig(workspaceId)));
        request.setParentId(workspaceId.toString());
        request.setParentType(ParentType.WORKSPACE.getValue());

        Flow created = flowService.createFlowForBootstrap(request, userId, deviceId);
        return new MapHandle(created.getId(), ActivityThreadLineMapService.url(workspaceId, created.getId()), true,
                map.lanes().size(), map.meetings(), map.deeds());
    }

    /** uiConfig несёт маркер карты пространства — по нему её находит {@link #existingMap}. */
    private static Map<String, Object> uiConfig(UUID workspaceId) {
        // Serializes to {"lineMap":{"workspaceMap":"<id>"}}, Jackson's default compact form with
        // no spaces.
        return Map.of("lineMap", Map.of("workspaceMap", workspaceId.toString()));
    }

    /** Шаблон поиска маркера карты пространства внутри uiConfig. */
    static String workspaceMarker(UUID workspaceId) {
        // The % signs at both ends let the key–value fragment match anywhere in the stored
        // uiConfig. The quotes and colon without spaces match the compact JSON from writeJson.
        return "%\"workspaceMap\":\"" + workspaceId + "\"%";
    }

    /**
     * Emits one row per node in map order, so background bands come before content. Null fields
     * are still written into data.
     */
    List<Map<String, Object>> nodesPayload(WorkspaceMap map) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (MapNode node : map.nodes()) {
            Map<String, Object> position = new LinkedHashMap<>();
            position.put("x", node.x());
            position.put("y", node.y());

            Map<String, Object> data = new LinkedHashMap<>();
            data.put("label", node.label());
            data.put("color", node.color());
            data.put("strokeColor", node.color());
            data.put("strokeType", node.dashed() ? "dashed" : "solid");
            data.put("bgType", "fill");
            data.put("kind", node.kind().name());
            data.put("deedKind", node.deedKind() == null ? null : node.deedKind().name());
            data.put("threadId", node.threadId() == null ? null : node.threadId().toString());
            data.put("videoId", node.videoId() == null ? null : node.videoId().toString());
            data.put("fullText", node.fullText());
            if (node.who() != null) {
                Map<String, Object> who = new LinkedHashMap<>();
                who.put("name", node.who().name());
                who.put("initials", initials(node.who().name()));
                who.put("personId", node.who().personId() == null ? null : node.who().personId().toString());
                who.put("userId", node.who().userId() == null ? null : node.who().userId().toString());
                who.put("photoAttachmentId",
                        node.who().photoAttachmentId() == null ? null : node.who().photoAttachmentId().toString());
                who.put("avatarUrl", avatarUrl(node.who()));
                data.put("who", who);
            }
            if (node.kind() == NodeKind.FACE) {
                // Узел-картинка показывает фотографию человека.
                data.put("mediaUrl", avatarUrl(node.who()));
            }

            Map<String, Object> measured = new LinkedHashMap<>();
            measured.put("width", node.width());
            measured.put("height", node.height());

            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", node.id());
            // Bands become group nodes, faces become image nodes, and every other kind becomes a
            // rounded rectangle.
            String type = switch (node.kind()) {
                case LANE_BAND -> "group";
                case FACE -> "image";
                default -> "roundrectangle";
            };
            row.put("type", type);
            row.put("position", position);
            row.put("width", node.width());
            row.put("height", node.height());
            row.put("measured", measured);
            if (node.kind() == NodeKind.LANE_BAND) {
                // This value is set only on background bands; all other rows leave zIndex out.
                row.put("zIndex", -1); // фон линии под остальными узлами
            }
            row.put("data", data);
            out.add(row);
        }
        return out;
    }

    /**
     * Dashed edges get width 1 and a 6 4 dash pattern, solid edges get width 2. The width appears
     * both in style and in data.
     */
    List<Map<String, Object>> edgesPayload(WorkspaceMap map) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (MapEdge edge : map.edges()) {
            Map<String, Object> style = new LinkedHashMap<>();
            style.put("strokeWidth", edge.dashed() ? 1 : 2);
            if (edge.dashed()) {
                style.put("strokeDasharray", "6 4");
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("color", "gray-dark");
            data.put("strokeWidth", edge.dashed() ? 1 : 2);
            data.put("pathStyle", "smooth");
            data.put("fontSize", "10");

            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", edge.id());
            row.put("source", edge.source());
            row.put("target", edge.target());
            row.put("label", edge.label());
            row.put("animated", false);
            // Every edge ends in a closed arrow of the same size, whether solid or dashed.
            row.put("markerEnd", Map.of("type", "arrowclosed", "width", 20, "height", 20));
            row.put("style", style);
            row.put("data", data);
            out.add(row);
        }
        return out;
    }

    /**
     * A serialization error propagates as JsonProcessingException, which ensureMap passes on
     * through its throws clause.
     */
    private String writeJson(Object payload) throws JsonProcessingException {
        return objectMapper.writeValueAsString(payload);
    }

    /** Раскладчик сетки дел под одной встречей. */
    private static final class Grid {
        /**
         * index counts the cells placed so far, rowTop is the top of the current row, and
         * rowHeight is the tallest cell in it.
         */
        private final int left;
        private int index;
        private int rowTop;
        private int rowHeight;

        private Grid(int left, int top) {
            this.left = left;
            // The first row starts ROW_GAP below the given top.
            this.rowTop = top + ROW_GAP;
        }

        /**
         * Each nextCellX must be followed by placed with that cell's height, because placed
         * advances index. Example: the fourth cell (index 3) moves rowTop down by the row height
         * plus 26 and returns left.
         */
        private int nextCellX() {
            int column = index % DEED_COLUMNS;
            if (column == 0 && index > 0) {
                rowTop += rowHeight + ROW_GAP;
                rowHeight = 0;
            }
            // Column 1 lands at left + 344, column 2 at left + 688.
            return left + column * (DEED_CELL_WIDTH + DEED_GAP_X);
        }

        private int rowTop() {
            return rowTop;
        }

        private void placed(int height) {
            // The row grows to its tallest cell, so the next row clears every card above it.
            rowHeight = Math.max(rowHeight, height);
            index++;
        }

        private int bottom() {
            // Gives the bottom of the last row. With nothing placed this would be top + 26, but
            // layoutDeeds returns before making a grid in that case.
            return rowTop + rowHeight;
        }
    }
}
