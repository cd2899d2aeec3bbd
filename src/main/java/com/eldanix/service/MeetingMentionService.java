/*
 * Finds where people and organizations from a workspace directory are named in a meeting's active
 * transcript revision, stores each find as a mention row, and lets users confirm, reject or add
 * mentions by hand. Both scan and adopt first keep every mention a human has decided or added by
 * hand and delete the other rows for the attachment. They then build the workspace dictionary,
 * turn each match into candidates (a role becomes the people who held it on the meeting date), and
 * narrow them using the people who were present. A place that narrows to one candidate becomes one
 * CONFIRMED row; otherwise each candidate gets a SUGGESTED row, and all of them share one
 * occurrenceKey, which confirm later uses to reject the rest. Confirmed organization rows bump
 * that organization's mention counter and last-seen time.
 */
package com.eldanix.service;

import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingObjectAlias;
import com.eldanix.model.MeetingObjectMention;
import com.eldanix.model.MeetingObjectRelation;
import com.eldanix.model.MeetingObjectType;
import com.eldanix.model.MeetingOrganization;
import com.eldanix.model.MeetingPerson;
import com.eldanix.model.MeetingSpeakerBinding;
import com.eldanix.model.TranscriptRevision;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.MeetingObjectAliasRepository;
import com.eldanix.repository.MeetingObjectMentionRepository;
import com.eldanix.repository.MeetingObjectRelationRepository;
import com.eldanix.repository.MeetingOrganizationRepository;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.repository.MeetingSpeakerBindingRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.TranscriptSegmentRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Находит в транскрипте встречи упоминания людей и организаций из
 * справочника пространства.
 *
 * <p>Если имя или роль подходит ровно одному объекту — упоминание сразу
 * подтверждается. Если объектов несколько, но на встрече присутствовал
 * только один из них (как человек), берётся он. Иначе на каждого
 * кандидата пишется отдельная строка {@code state=SUGGESTED} с общим
 * {@code occurrenceKey}, и выбор остаётся за человеком.
 *
 * <p>Упоминания, по которым уже есть решение человека ({@code decidedAt},
 * {@code sentimentDecidedAt}) или добавленные вручную ({@code origin=MANUAL}),
 * повторный скан не трогает; остальные автоматические строки пересоздаются.
 */
@Service
@Slf4j
public class MeetingMentionService {

    /** Однословные совпадения короче этого считаются шумом. */
    private static final int MIN_SURFACE_LENGTH = 3;

    private final MeetingObjectMentionRepository mentionRepository;
    private final MeetingPersonRepository personRepository;
    private final MeetingOrganizationRepository organizationRepository;
    private final MeetingObjectAliasRepository aliasRepository;
    private final MeetingObjectRelationRepository relationRepository;
    private final MeetingSpeakerBindingRepository bindingRepository;
    private final TranscriptRevisionRepository revisionRepository;
    private final TranscriptSegmentRepository segmentRepository;
    /**
     * Used only to look up who held a role on a given date when a dictionary entry is a role.
     */
    private final MeetingObjectDirectoryService directory;
    /** Может отсутствовать; тогда присутствующие определяются только по
     *  подтверждённым привязкам голосов. */
    @Autowired(required = false)
    private LiveKitParticipantRecordingRepository participantRecordingRepository;

    /**
     * The participant recording repository is not a constructor argument; it is field-injected as
     * optional, so every use of it first checks for null.
     */
    public MeetingMentionService(MeetingObjectMentionRepository mentionRepository,
                                 MeetingPersonRepository personRepository,
                                 MeetingOrganizationRepository organizationRepository,
                                 MeetingObjectAliasRepository aliasRepository,
                                 MeetingObjectRelationRepository relationRepository,
                                 MeetingSpeakerBindingRepository bindingRepository,
                                 TranscriptRevisionRepository revisionRepository,
                                 TranscriptSegmentRepository segmentRepository,
                                 MeetingObjectDirectoryService directory) {
        this.mentionRepository = mentionRepository;
        this.personRepository = personRepository;
        this.organizationRepository = organizationRepository;
        this.aliasRepository = aliasRepository;
        this.relationRepository = relationRepository;
        this.bindingRepository = bindingRepository;
        this.revisionRepository = revisionRepository;
        this.segmentRepository = segmentRepository;
        this.directory = directory;
    }

    /**
     * Итог прогона:
     * <ul>
     * <li>{@code confirmed} — мест, подтверждённых автоматически</li>
     * <li>{@code suggested} — спорных мест, записанных как предложения</li>
     * <li>{@code keptDecided} — сохранённых ранее решённых упоминаний</li>
     * </ul>
     * {@code mentions} — сохранённые и новые упоминания вместе. */
    public record ScanResult(int confirmed, int suggested, int keptDecided, List<MeetingObjectMention> mentions) {
    }

    /**
     * Ищет в активной ревизии транскрипта упоминания объектов справочника
     * и записывает их. Роли разрешаются на дату встречи (или на текущую,
     * если дата не задана).
     *
     * @param attachmentId вложение со встречей */
    @Transactional
    public ScanResult scan(UUID workspaceId, LiveKitRecording recording, UUID attachmentId, Date meetingDate) {
        // A null workspace or attachment skips the whole body and falls through to the empty
        // result at the end of the method.
        if (workspaceId != null && attachmentId != null) {

            // Only the newest active revision is scanned; with none, or with no segments or an
            // empty dictionary below, nothing is deleted and an all-zero result is returned.
            Optional<TranscriptRevision> activeRevision =
                    revisionRepository.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(attachmentId);
            if (activeRevision.isEmpty()) {
                return new ScanResult(0, 0, 0, List.of());
            }
            List<TranscriptSegment> segments =
                    segmentRepository.findByRevisionIdOrderByOrdinalAsc(activeRevision.get().getId());
            if (segments.isEmpty()) {
                return new ScanResult(0, 0, 0, List.of());
            }

            // The same date drives both the dictionary build and role resolution, and it is stored
            // on each written row as asOf.
            Date asOf = meetingDate != null ? meetingDate : new Date();
            MeetingObjectDictionary dictionary = dictionaryFor(workspaceId, asOf);
            if (dictionary.entries().isEmpty()) {
                return new ScanResult(0, 0, 0, List.of());
            }
            // Computed once per scan; narrow uses it to pick the one present person among several
            // same-named candidates.
            Set<UUID> heard = personsInRoom(workspaceId, recording, attachmentId);

            List<MeetingObjectMention> existing =
                    mentionRepository.findBySourceAttachmentIdOrderByStartMsAsc(attachmentId);
            Set<String> decidedSpots = new HashSet<>();
            List<MeetingObjectMention> kept = new ArrayList<>();
            List<MeetingObjectMention> disposable = new ArrayList<>();
            // Kept rows mark their place as segment id plus start offset, so a later match that
            // starts at the same place is skipped, whatever object it would resolve to.
            for (MeetingObjectMention mention : existing) {
                // Решённые человеком и ручные упоминания остаются, остальные пересоздаются.
                if (mention.getDecidedAt() != null
                        || mention.getSentimentDecidedAt() != null
                        || "MANUAL".equals(mention.getOrigin())) {
                    decidedSpots.add(spotOf(mention.getTranscriptSegmentId(), mention.getCharStart()));
                    kept.add(mention);
                } else {
                    disposable.add(mention);
                }
            }
            // Old automatic rows are deleted before the new ones are built, so a rescan replaces
            // rather than duplicates them.
            if (!disposable.isEmpty()) {
                mentionRepository.deleteAll(disposable);
            }
            // Keys are segment:charStart:objectId for deleted rows that had been confirmed. A new
            // row with the same key was already counted on its organization by an earlier scan, so
            // it is filtered out before touchOrganizations below.
            Set<String> countedBefore = new HashSet<>();
            for (MeetingObjectMention old : disposable) {
                if ("CONFIRMED".equals(old.getState())) {
                    countedBefore.add(spotOf(old.getTranscriptSegmentId(), old.getCharStart()) + ":" + old.getObjectId());
                }
            }

            List<MeetingObjectMention> toWrite = new ArrayList<>();
            int confirmed = 0;
            int suggested = 0;

            for (TranscriptSegment segment : segments) {
                // Offsets in tokens and rows refer to this text, which is the normalized text when
                // present and the raw text otherwise.
                String text = textOf(segment);
                if (text == null || text.isBlank()) {
                    continue;
                }
                List<Token> tokens = tokenize(text);
                // The dictionary matches on normalized words alone; the tokens keep the offsets
                // used to cut the original surface text.
                List<String> words = tokens.stream().map(Token::word).toList();
                int i = 0;
                while (i < tokens.size()) {
                    // Entries that match the words beginning at token i; an empty list means
                    // nothing starts here, so the scan moves on by one token.
                    List<MeetingObjectDictionary.Entry> here = dictionary.matchAt(words, i);
                    if (here.isEmpty()) {
                        i++;
                        continue;
                    }
                    // The first entry's word count sets how many tokens the match spans. For
                    // example, a two-word match at tokens 4 and 5 gives a surface from token 4's
                    // start to token 5's end.
                    int length = here.get(0).wordCount();
                    Token first = tokens.get(i);
                    Token last = tokens.get(i + length - 1);
                    String surface = text.substring(first.start(), last.end());

                    // Only single-word matches face the length floor; a two-letter word is
                    // dropped, while a two-word match of short words is kept.
                    if (length == 1 && surface.length() < MIN_SURFACE_LENGTH) {
                        // Короткое одиночное слово за имя не считаем.
                        i++;
                        continue;
                    }

                    String spot = spotOf(segment.getId(), first.start());
                    // The whole span is skipped, not just one token, so a human decision also
                    // covers the later words of that match.
                    if (decidedSpots.contains(spot)) {
                        i += length;
                        continue;
                    }

                    // Candidates are unique by object, in the order the entries first produce
                    // them.
                    List<Candidate> candidates = resolve(workspaceId, here, dictionary, asOf);
                    if (candidates.isEmpty()) {
                        // Совпадение есть, но сопоставить его не с кем.
                        i += length;
                        continue;
                    }

                    // One key per place: a confirmed place gets one row, and an ambiguous place
                    // gets one SUGGESTED row per candidate sharing this key.
                    Candidate unique = narrow(candidates, heard);
                    UUID occurrenceKey = UUID.randomUUID();
                    if (unique != null) {
                        toWrite.add(row(workspaceId, recording, attachmentId, activeRevision.get(),
                                segment, first, last, surface, text, unique, occurrenceKey,
                                candidates.size(), "CONFIRMED", asOf, dictionary));
                        // Confirmed and suggested count places, not rows, so three SUGGESTED rows
                        // at one place add one to suggested.
                        confirmed++;
                    } else {
                        for (Candidate candidate : candidates) {
                            toWrite.add(row(workspaceId, recording, attachmentId, activeRevision.get(),
                                    segment, first, last, surface, text, candidate, occurrenceKey,
                                    candidates.size(), "SUGGESTED", asOf, dictionary));
                        }
                        suggested++;
                    }
                    i += length;
                }
            }

            if (!toWrite.isEmpty()) {
                // Rows are saved first; the organization counters are then bumped only for
                // confirmed organization rows that were not already counted at the same place and
                // object before this scan.
                mentionRepository.saveAll(toWrite);
                // Only rows written in this pass and not confirmed at the same place before are
                // counted. Kept rows are never recounted.
                touchOrganizations(toWrite.stream()
                        .filter(m -> !countedBefore.contains(
                                spotOf(m.getTranscriptSegmentId(), m.getCharStart()) + ":" + m.getObjectId()))
                        .toList());
            }
            log.info("Scanned a meeting for known objects. attachmentId={} confirmed={} ambiguous={} kept={}",
                    attachmentId, confirmed, suggested, kept.size());

            // The result holds the kept rows first, then the rows written now; the new rows are
            // not in transcript order across the two groups.
            List<MeetingObjectMention> all = new ArrayList<>(kept);
            all.addAll(toWrite);
            return new ScanResult(confirmed, suggested, kept.size(), all);
        }
        return new ScanResult(0, 0, 0, List.of());
    }

    /** Все упоминания встречи в порядке времени. */
    public List<MeetingObjectMention> forMeeting(UUID attachmentId) {
        // A null attachment yields an empty list without a query.
        if (attachmentId == null) {
            return List.of();
        }
        return mentionRepository.findBySourceAttachmentIdOrderByStartMsAsc(attachmentId);
    }

    /* ========================================================= решение */

    /**
     * Подтверждает упоминание. Остальные кандидаты того же места (с тем же
     * {@code occurrenceKey}) отклоняются. */
    @Transactional
    public Optional<MeetingObjectMention> confirm(UUID mentionId, UUID actorUserId) {
        if (mentionId == null) {
            return Optional.empty();
        }
        // An unknown id yields an empty Optional, and nothing is changed.
        return mentionRepository.findById(mentionId).map(mention -> {
            Date now = new Date();
            // The sibling query also returns the mention itself, so it is skipped by id; every
            // other row with the same occurrenceKey is marked REJECTED with the same actor and
            // time.
            for (MeetingObjectMention sibling
                    : mentionRepository.findByOccurrenceKey(mention.getOccurrenceKey())) {
                if (!sibling.getId().equals(mentionId)) {
                    sibling.setState("REJECTED");
                    sibling.setDecidedByUserId(actorUserId);
                    sibling.setDecidedAt(now);
                    sibling.setUpdatedAt(now);
                    mentionRepository.save(sibling);
                }
            }
            // Setting decidedAt makes a later scan or adopt keep this row and skip its place.
            mention.setState("CONFIRMED");
            mention.setMethod("HUMAN");
            mention.setDecidedByUserId(actorUserId);
            mention.setDecidedAt(now);
            mention.setUpdatedAt(now);
            return mentionRepository.save(mention);
        });
    }

    /** Отклоняет упоминание. Строка остаётся как {@code REJECTED}, и
     *  повторный скан это место не трогает. */
    @Transactional
    public Optional<MeetingObjectMention> reject(UUID mentionId, UUID actorUserId) {
        if (mentionId == null) {
            return Optional.empty();
        }
        // Only this row changes; other candidates sharing its occurrenceKey stay as they are.
        return mentionRepository.findById(mentionId).map(mention -> {
            Date now = new Date();
            mention.setState("REJECTED");
            mention.setDecidedByUserId(actorUserId);
            mention.setDecidedAt(now);
            mention.setUpdatedAt(now);
            return mentionRepository.save(mention);
        });
    }

    /**
     * Добавляет подтверждённое упоминание вручную.
     *
     * <p>Возвращает пусто, если не хватает обязательных аргументов, тип
     * объекта неизвестен или объект не найден в этом пространстве.
     *
     * @param segmentId   сегмент транскрипта, может быть {@code null}
     * @param objectType  тип объекта
     * @param objectId    объект справочника
     * @param actorUserId кто добавил */
    @Transactional
    public Optional<MeetingObjectMention> addByHand(UUID workspaceId, LiveKitRecording recording,
                                                    UUID attachmentId, UUID segmentId,
                                                    String objectType, UUID objectId, UUID actorUserId) {
        // An unknown type normalizes to null and takes the same empty return as a missing
        // workspace, attachment or object.
        String type = MeetingObjectType.normalize(objectType);
        if (workspaceId == null || attachmentId == null || type == null || objectId == null) {
            return Optional.empty();
        }
        // The segment is used only if its revision belongs to this attachment; otherwise it is
        // treated as absent, and the row gets no times, quote or speaker.
        TranscriptSegment segment = segmentId == null ? null
                : segmentRepository.findById(segmentId)
                        .filter(s -> s.getRevisionId() != null && revisionRepository.findById(s.getRevisionId())
                                .map(r -> attachmentId.equals(r.getSourceAttachmentId())).orElse(false))
                        .orElse(null);
        // Null here means the object is missing or belongs to another workspace, and then nothing
        // is saved.
        String resolvedName = nameOf(type, objectId, workspaceId);
        if (resolvedName == null) {
            return Optional.empty();
        }
        Date now = new Date();
        MeetingObjectMention mention = new MeetingObjectMention();
        mention.setWorkspaceId(workspaceId);
        mention.setSourceAttachmentId(attachmentId);
        mention.setRecordingId(recording == null ? null : recording.getId());
        mention.setVideoId(recording == null ? null : recording.getVideoId());
        mention.setTranscriptSegmentId(segmentId);
        mention.setTranscriptRevisionId(segment == null ? null : segment.getRevisionId());
        mention.setStartMs(segment == null ? null : segment.getStartMs());
        mention.setEndMs(segment == null ? null : segment.getEndMs());
        // A manual mention covers the segment text from offset 0, so a later scan skips any match
        // that starts at the beginning of that segment.
        mention.setCharStart(0);
        mention.setCharEnd(segment == null || textOf(segment) == null ? 0
                : Math.min(textOf(segment).length(), 512));
        // With a segment, the surface form is the segment text cut to 512 characters; without one,
        // it is the object's display name.
        mention.setSurfaceForm(segment == null ? resolvedName : shorten(textOf(segment), 512));
        mention.setQuote(segment == null ? null : shorten(textOf(segment), 2000));
        mention.setSpeakerKey(segment == null ? null : segment.getSpeakerKey());
        mention.setObjectType(type);
        mention.setObjectId(objectId);
        mention.setResolvedName(resolvedName);
        // A fresh key with count 1, so confirm finds no siblings for a manual row.
        mention.setOccurrenceKey(UUID.randomUUID());
        mention.setCandidateCount(1);
        // MANUAL origin and a set decidedAt both make scan and adopt keep this row.
        mention.setState("CONFIRMED");
        mention.setOrigin("MANUAL");
        mention.setMethod("HUMAN");
        mention.setReason("Указано вручную");
        mention.setConfidence(1.0);
        mention.setDecidedByUserId(actorUserId);
        mention.setDecidedAt(now);
        return Optional.of(mentionRepository.save(mention));
    }

    /**
     * Упоминание из чужого разбора встречи.
     *
     * @param startMs     время упоминания
     * @param surfaceForm как написано имя
     * @param kind        тип объекта */
    public record AdoptedMention(long startMs, String surfaceForm, String kind) {
    }

    /**
     * Переносит чужие упоминания на свой транскрипт: для каждого берёт
     * ближайший по времени сегмент, ищет в нём написанное имя и разрешает
     * его по своему справочнику, а не по чужим идентификаторам.
     *
     * @param adopted чужие упоминания; если пусто — ничего не делается
     * @param when    дата встречи
     */
    @Transactional
    public ScanResult adopt(UUID workspaceId, LiveKitRecording recording, UUID attachmentId,
                            Date when, List<AdoptedMention> adopted) {
        // Unlike scan, adopt returns early on a null or empty list before touching any existing
        // rows.
        if (workspaceId == null || attachmentId == null || adopted == null || adopted.isEmpty()) {
            return new ScanResult(0, 0, 0, List.of());
        }
        Optional<TranscriptRevision> activeRevision =
                revisionRepository.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(attachmentId);
        if (activeRevision.isEmpty()) {
            return new ScanResult(0, 0, 0, List.of());
        }
        List<TranscriptSegment> segments =
                segmentRepository.findByRevisionIdOrderByOrdinalAsc(activeRevision.get().getId());
        if (segments.isEmpty()) {
            return new ScanResult(0, 0, 0, List.of());
        }
        Date asOf = when != null ? when : new Date();
        MeetingObjectDictionary dictionary = dictionaryFor(workspaceId, asOf);
        if (dictionary.entries().isEmpty()) {
            return new ScanResult(0, 0, 0, List.of());
        }
        Set<UUID> heard = personsInRoom(workspaceId, recording, attachmentId);

        List<MeetingObjectMention> existing =
                mentionRepository.findBySourceAttachmentIdOrderByStartMsAsc(attachmentId);
        Set<String> decidedSpots = new HashSet<>();
        List<MeetingObjectMention> kept = new ArrayList<>();
        List<MeetingObjectMention> disposable = new ArrayList<>();
        // Same keep-or-delete split as in scan. No set of previously confirmed places is built
        // here, and every row written below is passed to touchOrganizations.
        for (MeetingObjectMention mention : existing) {
            if (mention.getDecidedAt() != null
                    || mention.getSentimentDecidedAt() != null
                    || "MANUAL".equals(mention.getOrigin())) {
                decidedSpots.add(spotOf(mention.getTranscriptSegmentId(), mention.getCharStart()));
                kept.add(mention);
            } else {
                disposable.add(mention);
            }
        }
        if (!disposable.isEmpty()) {
            mentionRepository.deleteAll(disposable);
        }

        List<MeetingObjectMention> toWrite = new ArrayList<>();
        int confirmed = 0;
        int suggested = 0;

        for (AdoptedMention mention : adopted) {
            if (mention == null || mention.surfaceForm() == null || mention.surfaceForm().isBlank()) {
                continue;
            }
            // The segment whose start time is nearest to the adopted time is used, even when that
            // time lies far outside it.
            TranscriptSegment segment = segmentNear(segments, mention.startMs());
            if (segment == null) {
                continue;
            }
            String text = textOf(segment);
            if (text == null || text.isBlank()) {
                continue;
            }
            // If the form is not in the segment text, the span falls back to the start of the
            // text, sized to the form.
            int[] at = locate(text, mention.surfaceForm());
            // A single token spans the whole located range and is passed as both first and last to
            // row, so charStart and charEnd are the located bounds.
            Token first = new Token("", at[0], at[1]);
            String surface = text.substring(at[0], at[1]);

            // Here the length floor applies to every form, including multi-word ones.
            if (surface.length() < MIN_SURFACE_LENGTH) {
                continue;
            }
            String spot = spotOf(segment.getId(), first.start());
            if (decidedSpots.contains(spot)) {
                continue;
            }
            // The dictionary is matched against the adopted spelling itself, starting from its
            // first word, not against the transcript text at the located place.
            List<MeetingObjectDictionary.Entry> here = matchSurface(dictionary, mention.surfaceForm());
            if (here.isEmpty()) {
                continue;
            }
            List<Candidate> candidates = resolve(workspaceId, here, dictionary, asOf);
            if (candidates.isEmpty()) {
                // Имя есть в словаре, но сопоставить его не с кем.
                continue;
            }
            Candidate unique = narrow(candidates, heard);
            UUID occurrenceKey = UUID.randomUUID();
            if (unique != null) {
                toWrite.add(row(workspaceId, recording, attachmentId, activeRevision.get(),
                        segment, first, first, surface, text, unique, occurrenceKey,
                        candidates.size(), "CONFIRMED", asOf, dictionary));
                confirmed++;
            } else {
                for (Candidate candidate : candidates) {
                    toWrite.add(row(workspaceId, recording, attachmentId, activeRevision.get(),
                            segment, first, first, surface, text, candidate, occurrenceKey,
                            candidates.size(), "SUGGESTED", asOf, dictionary));
                }
                suggested++;
            }
        }

        if (!toWrite.isEmpty()) {
            mentionRepository.saveAll(toWrite);
            // touchOrganizations counts only confirmed organization rows among those passed.
            touchOrganizations(toWrite);
        }
        log.info("Adopted a neighbour's names, resolved against our own directory. "
                        + "attachmentId={} confirmed={} ambiguous={} kept={}",
                attachmentId, confirmed, suggested, kept.size());

        List<MeetingObjectMention> all = new ArrayList<>(kept);
        all.addAll(toWrite);
        return new ScanResult(confirmed, suggested, kept.size(), all);
    }

    /** Сегмент, время начала которого ближе всего к заданному. */
    private static TranscriptSegment segmentNear(List<TranscriptSegment> segments, long startMs) {
        // Strict less-than keeps the earlier segment on a tie. For example, with starts 1000 and
        // 5000 and a target of 3500, the gaps are 2500 and 1500, so the second wins; an empty list
        // returns null.
        TranscriptSegment best = null;
        long bestGap = Long.MAX_VALUE;
        for (TranscriptSegment segment : segments) {
            long gap = Math.abs(segment.getStartMs() - startMs);
            if (gap < bestGap) {
                bestGap = gap;
                best = segment;
            }
        }
        return best;
    }

    /**
     * Границы [начало, конец) формы в тексте без учёта регистра; если форма
     * не найдена — начало текста длиной формы.
     */
    private static int[] locate(String text, String surfaceForm) {
        // Both strings are lowercased with the root locale. For example, form "альфа" in "Привет,
        // Альфа" is found at 8 and gives [8, 13).
        int at = text.toLowerCase(java.util.Locale.ROOT)
                .indexOf(surfaceForm.toLowerCase(java.util.Locale.ROOT));
        if (at >= 0) {
            return new int[]{at, at + surfaceForm.length()};
        }
        // If not found: a text of 4 characters and a form of 10 give [0, 4).
        return new int[]{0, Math.min(text.length(), surfaceForm.length())};
    }

    /** Совпадения словаря для формы, начиная с её первого слова. */
    private List<MeetingObjectDictionary.Entry> matchSurface(MeetingObjectDictionary dictionary, String surfaceForm) {
        // The same tokenizer as scan, so the words are lowercased and ё becomes е before matching.
        List<String> words = tokenize(surfaceForm).stream().map(Token::word).toList();
        if (words.isEmpty()) {
            return List.of();
        }
        return dictionary.matchAt(words, 0);
    }

    /* ==================================================== матчинг */

    /** Один возможный объект для места в транскрипте. */
    private record Candidate(String objectType, UUID objectId, String method, String reason,
                             UUID relationId, double confidence) {
    }

    /** Разворачивает совпадения словаря в кандидатов без повторов; роль
     *  превращается в тех, кто занимал её на дату. */
    private List<Candidate> resolve(UUID workspaceId, List<MeetingObjectDictionary.Entry> entries,
                                    MeetingObjectDictionary dictionary, Date asOf) {
        // Keys are type:id; a later entry that yields an already-seen key leaves the earlier
        // candidate in place.
        Map<String, Candidate> byObject = new LinkedHashMap<>();
        for (MeetingObjectDictionary.Entry entry : entries) {
            if (entry.isRole()) {
                // Each holder becomes a PERSON candidate tied to the relation. Confidence is 0.9
                // if exactly one person held the role on that date and 0.5 each if several did; no
                // holders means no candidates from this entry.
                List<UUID> holders = directory.roleHolders(workspaceId, entry.organizationId(),
                        entry.roleKey(), asOf);
                for (UUID holderId : holders) {
                    String reason = "«" + entry.label() + "» — роль «"
                            + entry.relation().getRoleTitle() + "»; на " + day(asOf)
                            + " её занимал " + orUnknown(dictionary.nameOf(holderId))
                            + (holders.size() > 1 ? " (и не он один — в справочнике их "
                            + holders.size() + ")" : "");
                    byObject.putIfAbsent("PERSON:" + holderId, new Candidate("PERSON", holderId,
                            "ROLE_AT_DATE", reason, entry.relation().getId(),
                            holders.size() == 1 ? 0.9 : 0.5));
                }
            } else if (entry.objectId() != null) {
                String reason = "Совпало имя «" + entry.label()
                        + "» из справочника пространства";
                byObject.putIfAbsent(entry.objectType() + ":" + entry.objectId(),
                        new Candidate(entry.objectType(), entry.objectId(), "NAME", reason,
                                null, 0.8));
            }
        }
        return List.copyOf(byObject.values());
    }

    /**
     * Единственный кандидат, либо единственный из них человек, бывший на
     * встрече; иначе {@code null}.
     */
    private Candidate narrow(List<Candidate> candidates, Set<UUID> heard) {
        // A single candidate is returned as is, whether or not that person was present.
        if (candidates.size() == 1) {
            return candidates.get(0);
        }
        Candidate found = null;
        for (Candidate candidate : candidates) {
            // Only person candidates can be chosen by presence; organizations never break a tie
            // here.
            if (!"PERSON".equals(candidate.objectType()) || !heard.contains(candidate.objectId())) {
                continue;
            }
            if (found != null) {
                // На встрече были двое из кандидатов — выбрать нельзя.
                return null;
            }
            found = candidate;
        }
        if (found == null) {
            return null;
        }
        // The chosen candidate is rebuilt with method NAME_IN_ROOM and confidence 0.85, and its
        // reason is extended. For example, three candidates with one present person give that
        // person.
        return new Candidate(found.objectType(), found.objectId(), "NAME_IN_ROOM",
                found.reason() + "; так называются " + candidates.size()
                        + " объекта, но на этой встрече был только один из них",
                found.relationId(), 0.85);
    }

    /* ===================================================== входные */

    /**
     * Словарь пространства: активные люди (первые 500), активные
     * организации, псевдонимы и активные связи.
     */
    private MeetingObjectDictionary dictionaryFor(UUID workspaceId, Date asOf) {
        // Only the first page of 500 active people enters the dictionary; people beyond it are
        // never matched.
        List<MeetingPerson> persons = personRepository.search(workspaceId, "ACTIVE", "",
                0, PageRequest.of(0, 500)).getContent();
        List<MeetingOrganization> organizations =
                organizationRepository.findByWorkspaceIdAndStatusOrderByCreatedAtAsc(workspaceId, "ACTIVE");
        List<MeetingObjectAlias> aliases =
                aliasRepository.findByWorkspaceIdOrderByCreatedAtAsc(workspaceId);
        List<MeetingObjectRelation> relations =
                relationRepository.findByWorkspaceIdAndStatusOrderByCreatedAtAsc(workspaceId, "ACTIVE");
        return MeetingObjectDictionary.build(persons, organizations, aliases, relations, asOf);
    }

    /**
     * Люди, бывшие на встрече: по подтверждённым привязкам голосов и по
     * участникам записи, связанным с людьми справочника.
     */
    private Set<UUID> personsInRoom(UUID workspaceId, LiveKitRecording recording, UUID attachmentId) {
        // A linked set, so a person found both by a voice binding and as a participant appears
        // once.
        Set<UUID> present = new LinkedHashSet<>();
        for (MeetingSpeakerBinding binding
                : bindingRepository.findBySourceAttachmentIdAndStateOrderByCreatedAtAsc(
                attachmentId, "CONFIRMED")) {
            // Only confirmed bindings to a person that are not retired count as presence.
            if (binding.getPersonId() != null && binding.getRetiredAt() == null) {
                present.add(binding.getPersonId());
            }
        }
        // Without the optional repository or a recording, presence comes only from the bindings
        // above.
        if (participantRecordingRepository != null && recording != null) {
            Set<UUID> participants = new LinkedHashSet<>();
            for (LiveKitParticipantRecording track
                    : participantRecordingRepository.findByRecordingIdOrderByStartedAtAsc(recording.getId())) {
                if (track != null && track.getParticipantUserId() != null) {
                    participants.add(track.getParticipantUserId());
                }
            }
            for (UUID userId : participants) {
                for (MeetingPerson person
                        : personRepository.findByWorkspaceIdAndLinkedUserIdOrderByCreatedAtAscIdAsc(
                        workspaceId, userId)) {
                    // People merged into another record are left out; their target is added only
                    // if it is linked to the same user itself.
                    if (person.getMergedIntoPersonId() == null) {
                        present.add(person.getId());
                    }
                }
            }
        }
        return present;
    }

    /* ========================================== построение строк */

    private MeetingObjectMention row(UUID workspaceId, LiveKitRecording recording, UUID attachmentId,
                                     TranscriptRevision revision, TranscriptSegment segment,
                                     Token first, Token last, String surface, String text,
                                     Candidate candidate, UUID occurrenceKey, int candidateCount,
                                     String state, Date asOf, MeetingObjectDictionary dictionary) {
        // Builds an unsaved AUTO row; the caller saves all rows of a pass together.
        MeetingObjectMention mention = new MeetingObjectMention();
        mention.setWorkspaceId(workspaceId);
        mention.setSourceAttachmentId(attachmentId);
        mention.setRecordingId(recording == null ? null : recording.getId());
        mention.setVideoId(recording == null ? null : recording.getVideoId());
        mention.setTranscriptRevisionId(revision.getId());
        mention.setTranscriptSegmentId(segment.getId());
        mention.setStartMs(segment.getStartMs());
        mention.setEndMs(segment.getEndMs());
        mention.setCharStart(first.start());
        // In scan, last is the final token of the match; in adopt, it is the same token as first.
        mention.setCharEnd(last.end());
        mention.setSurfaceForm(shorten(surface, 512));
        mention.setQuote(shorten(text, 2000));
        mention.setSpeakerKey(segment.getSpeakerKey());
        mention.setObjectType(candidate.objectType());
        mention.setObjectId(candidate.objectId());
        // The name comes from the dictionary, so it may be null for an object the dictionary does
        // not name.
        mention.setResolvedName(dictionary.nameOf(candidate.objectId()));
        mention.setOccurrenceKey(occurrenceKey);
        mention.setCandidateCount(candidateCount);
        mention.setState(state);
        mention.setOrigin("AUTO");
        mention.setMethod(candidate.method());
        mention.setReason(shorten(candidate.reason(), 1000));
        mention.setRelationId(candidate.relationId());
        mention.setAsOf(asOf);
        mention.setConfidence(candidate.confidence());
        return mention;
    }

    /** Увеличивает счётчик упоминаний и время последнего появления у
     *  подтверждённых организаций. */
    private void touchOrganizations(List<MeetingObjectMention> written) {
        // Counts per organization. For example, two confirmed rows for one organization add 2 to
        // its counter, while suggested or person rows add nothing.
        Map<UUID, Integer> counts = new LinkedHashMap<>();
        for (MeetingObjectMention mention : written) {
            if ("ORGANIZATION".equals(mention.getObjectType())
                    && "CONFIRMED".equals(mention.getState())) {
                counts.merge(mention.getObjectId(), 1, Integer::sum);
            }
        }
        if (counts.isEmpty()) {
            return;
        }
        Date now = new Date();
        // Organizations the lookup does not return are skipped; each one found gets the same
        // timestamp as its last-seen and updated time.
        for (MeetingOrganization organization
                : organizationRepository.findByIdIn(List.copyOf(counts.keySet()))) {
            organization.setMentionCount(organization.getMentionCount()
                    + counts.getOrDefault(organization.getId(), 0));
            organization.setLastSeenAt(now);
            organization.setUpdatedAt(now);
            organizationRepository.save(organization);
        }
    }

    /**
     * Any type other than PERSON is looked up as an organization; an object from another workspace
     * gives null, just like a missing one.
     */
    private String nameOf(String objectType, UUID objectId, UUID workspaceId) {
        if ("PERSON".equals(objectType)) {
            return personRepository.findById(objectId)
                    .filter(person -> workspaceId.equals(person.getWorkspaceId()))
                    .map(MeetingPerson::getDisplayName).orElse(null);
        }
        return organizationRepository.findById(objectId)
                .filter(organization -> workspaceId.equals(organization.getWorkspaceId()))
                .map(MeetingOrganization::getDisplayName).orElse(null);
    }

    /* ============================================== токенизация */

    /** Нормализованное слово и его границы [start, end) в исходном тексте. */
    record Token(String word, int start, int end) {
    }

    /** Режет текст на слова из букв и цифр, приводит их к нижнему регистру
     *  и заменяет «ё» на «е», сохраняя позиции в тексте. */
    static List<Token> tokenize(String text) {
        // Runs of letters and digits become tokens, and everything else separates them. For
        // example, "Ёж, ООО" gives "еж" at [0, 2) and "ооо" at [4, 7), with offsets into the
        // unchanged input.
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            if (!Character.isLetterOrDigit(text.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            while (i < text.length() && Character.isLetterOrDigit(text.charAt(i))) {
                i++;
            }
            tokens.add(new Token(text.substring(start, i)
                    .toLowerCase(java.util.Locale.ROOT)
                    .replace('ё', 'е'), start, i));
        }
        return tokens;
    }

    private static String textOf(TranscriptSegment segment) {
        String normalized = segment.getNormalizedText();
        // A blank normalized text counts as missing, so the raw text is used; the result is null
        // only if both are absent or the raw text is null.
        return normalized == null || normalized.isBlank() ? segment.getRawText() : normalized;
    }

    /** Ключ места в транскрипте: сегмент и начальная позиция. */
    private static String spotOf(UUID segmentId, Integer charStart) {
        // String concatenation turns a null offset into "null", so such rows still get a distinct
        // key per segment.
        return segmentId + ":" + charStart;
    }

    private static String shorten(String value, int max) {
        if (value == null) {
            return null;
        }
        // Truncation keeps the first max characters; null passes through unchanged.
        return value.length() <= max ? value : value.substring(0, max);
    }

    private static String orUnknown(String name) {
        // Fallback name used in role reasons when the dictionary has no name for the holder.
        return name == null || name.isBlank() ? "неизвестно кто" : name;
    }

    private static String day(Date date) {
        // Day.month.four-digit-year in the JVM's default time zone; a new formatter is made on
        // each call.
        return new java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.ROOT).format(date);
    }
}
