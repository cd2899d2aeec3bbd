/*
 * Builds a meeting cover collage of up to four faces and stores it once per source recording.
 * build first returns the newest stored poster for the recording's source attachment. Otherwise it
 * sums speech time per speaker from the active transcript revision. lineup then merges recording
 * portraits and confirmed-speaker avatars into one candidate per person. build walks that queue
 * until four faces load and pass their checks. Those faces go to PosterComposer, the JPEG is saved
 * as an attachment of the summary page, and a MeetingPoster row plus one face row per slot are
 * written.
 */
package com.eldanix.service.poster;

import com.eldanix.model.Attachment;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingPerson;
import com.eldanix.model.MeetingPersonPortrait;
import com.eldanix.model.MeetingSpeakerBinding;
import com.eldanix.model.TranscriptRevision;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.model.poster.MeetingPoster;
import com.eldanix.model.poster.MeetingPosterFace;
import com.eldanix.repository.MeetingPersonPortraitRepository;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.repository.MeetingPosterFaceRepository;
import com.eldanix.repository.MeetingPosterRepository;
import com.eldanix.repository.MeetingSpeakerBindingRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.TranscriptSegmentRepository;
import com.eldanix.service.AttachmentService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Собирает обложку встречи — коллаж до четырёх лиц.
 *
 * <p>Лица берутся из портретов записи встречи и из аватаров участников с подтверждённой привязкой
 * спикера. Для одного человека портрет записи имеет приоритет над аватаром. Очередь упорядочена
 * по длительности речи.
 *
 * <p>Собранная обложка сохраняется как вложение страницы итогового конспекта ({@code PAGE}),
 * а состав коллажа пишется отдельной таблицей.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MeetingPosterService {

    /** Сколько лиц в коллаже. */
    private static final int POSTER_SIZE = 4;

    /**
     * All final, so Lombok's generated constructor injects each of them.
     */
    private final MeetingPosterRepository posterRepository;
    private final MeetingPosterFaceRepository posterFaceRepository;
    private final MeetingPersonPortraitRepository portraitRepository;
    private final MeetingSpeakerBindingRepository bindingRepository;
    private final MeetingPersonRepository personRepository;
    private final TranscriptRevisionRepository revisionRepository;
    private final TranscriptSegmentRepository segmentRepository;
    private final AttachmentService attachmentService;
    private final AvatarFaceSource avatarFaceSource;

    /**
     * Defaults to true when the property is absent; when false, build returns empty at once,
     * without even looking up an existing poster.
     */
    @Value("${meeting.poster.enabled:true}")
    private boolean enabled = true;

    /** Уже собранная обложка. */
    public record Poster(UUID attachmentId, String url, int faces, boolean reused) {
    }

    /**
     * Кандидат в коллаж. Лицо либо уже обрезано с кадра записи ({@link #attachmentId}),
     * либо его ещё предстоит взять с аватара пользователя.
     */
    record Candidate(UUID personId, UUID attachmentId, UUID userId, String speakerKey,
                     long speechMs, String faceSource) {
        /**
         * A portrait candidate already points at the cropped face attachment and has no user id;
         * faceSource is the tag that isAvatar and the saved face rows read later.
         */
        static Candidate fromPortrait(UUID personId, UUID attachmentId, String speakerKey,
                                      long speechMs) {
            return new Candidate(personId, attachmentId, null, speakerKey, speechMs, "MEETING_RECORDING");
        }

        /**
         * An avatar candidate has no face attachment yet; faceOf obtains it from AvatarFaceSource
         * by user id.
         */
        static Candidate fromAvatar(UUID personId, UUID userId, String speakerKey, long speechMs) {
            return new Candidate(personId, null, userId, speakerKey, speechMs, "ACCOUNT_AVATAR");
        }

        /**
         * Only the tag decides, so any other faceSource value is treated as a portrait and read
         * through readUsable.
         */
        boolean isAvatar() {
            return "ACCOUNT_AVATAR".equals(faceSource);
        }
    }

    /** Выбранное лицо: кандидат, вложение, из которого взято лицо, и сама картинка. */
    private record ChosenFace(Candidate candidate, UUID attachmentId, BufferedImage image) {}

    /** Относительный URL содержимого вложения. */
    public static String posterUrl(UUID attachmentId) {
        return "/v1/attachments/" + attachmentId + "/content";
    }

    /** Как файл зовётся в реестре вложений. */
    public static String posterFileName(UUID sourceAttachmentId) {
        // The name depends only on the source attachment, so every poster built for one recording
        // gets the same file name.
        return "meeting-poster-" + sourceAttachmentId + ".jpg";
    }

    /**
     * Последняя собранная обложка для исходной записи.
     *
     * @param sourceAttachmentId вложение исходной записи.
     */
    public Optional<MeetingPoster> find(UUID sourceAttachmentId) {
        // A null id returns empty before the repository is queried.
        if (sourceAttachmentId == null) {
            return Optional.empty();
        }
        return posterRepository.findFirstBySourceAttachmentIdOrderByCreatedAtDesc(sourceAttachmentId);
    }

    /**
     * Собирает обложку для записи или возвращает уже собранную.
     *
     * @param recording запись встречи.
     */
    public Optional<Poster> build(LiveKitRecording recording) {
        if (!enabled || recording == null || recording.getSourceAttachmentId() == null) {
            return Optional.empty();
        }
        UUID sourceAttachmentId = recording.getSourceAttachmentId();

        // The reuse check runs before the summary-page check, so a stored poster is returned even
        // if the recording now has no summary page; a null face count is reported as 0 and reused
        // is true.
        Optional<MeetingPoster> existing = find(sourceAttachmentId);
        if (existing.isPresent()) {
            MeetingPoster poster = existing.get();
            return Optional.of(new Poster(poster.getAttachmentId(), posterUrl(poster.getAttachmentId()),
                    poster.getFaceCount() == null ? 0 : poster.getFaceCount(), true));
        }

        // Без страницы конспекта обложку некуда положить.
        if (recording.getSummaryPageId() == null) {
            return Optional.empty();
        }

        try {
            // With no active revision this map is empty, every candidate gets 0 ms, and the stable
            // sort in lineup keeps portraits first in repository order, then avatars.
            Map<String, Long> speech = speechBySpeaker(sourceAttachmentId);
            List<MeetingPersonPortrait> portraits = portraitRepository.findBySourceAttachmentId(sourceAttachmentId);
            List<Candidate> lineup = lineup(portraits, avatarCandidates(sourceAttachmentId), speech);

            // Candidates are tried in queue order and rejected ones only bump unusable, so later
            // candidates can fill the slots. For a queue of six where the second fails, faces 1,
            // 3, 4 and 5 are used, unusable is 1, and the sixth is never read.
            List<ChosenFace> chosen = new ArrayList<>();
            int unusable = 0;
            for (Candidate candidate : lineup) {
                if (chosen.size() >= POSTER_SIZE) {
                    break;
                }
                ChosenFace face = faceOf(candidate);
                if (face == null) {
                    unusable++;
                    continue;
                }
                chosen.add(face);
            }
            if (chosen.isEmpty()) {
                log.info("Обложка встречи не собрана: годных лиц нет. sourceAttachmentId={} кандидатов={} отвергнуто={}",
                        sourceAttachmentId, lineup.size(), unusable);
                return Optional.empty();
            }

            List<BufferedImage> faces = chosen.stream().map(ChosenFace::image).toList();
            // A null or empty result from the composer means there is no poster and nothing is
            // saved.
            byte[] jpeg = PosterComposer.composeJpeg(faces);
            if (jpeg == null || jpeg.length == 0) {
                return Optional.empty();
            }

            // Обложка — вложение страницы итогового конспекта.
            Attachment attachment = attachmentService.saveAttachmentIncremental(
                    new InMemoryJpeg(posterFileName(sourceAttachmentId), jpeg),
                    recording.getSummaryPageId(),
                    "PAGE",
                    recording.getStartedBy(),
                    null);

            // The poster row is written only after the attachment exists, so it can hold the
            // attachment id; saveFaces runs after save and reads poster.getId() for each face row.
            MeetingPoster row = new MeetingPoster();
            row.setSourceAttachmentId(sourceAttachmentId);
            row.setRecordingId(recording.getId());
            row.setAttachmentId(attachment.getId());
            row.setFaceCount(chosen.size());
            posterRepository.save(row);
            saveFaces(row, chosen);

            // Used only for the log line: the count of faces that came from account avatars.
            long fromAvatars = chosen.stream().filter(face -> face.candidate().isAvatar()).count();
            log.info("Обложка встречи собрана. sourceAttachmentId={} лиц={} из них из аватаров={} отвергнуто={} байт={}",
                    sourceAttachmentId, chosen.size(), fromAvatars, unusable, jpeg.length);
            return Optional.of(new Poster(attachment.getId(), posterUrl(attachment.getId()), chosen.size(), false));
        } catch (Exception e) {
            log.warn("Обложка встречи не собралась; страница от этого не меняется. sourceAttachmentId={} тип={} ошибка={}",
                    sourceAttachmentId, e.getClass().getSimpleName(), e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Очередь на обложку.
     *
     * <p>{@code speechMsBySpeaker} — сколько говорил каждый speaker_key. На одного человека
     * берётся один кандидат, портрет записи впереди аватара; очередь идёт по убыванию
     * длительности речи.
     */
    static List<Candidate> lineup(List<MeetingPersonPortrait> portraits,
                                  List<Candidate> avatars,
                                  Map<String, Long> speechMsBySpeaker) {
        // Keyed by person with putIfAbsent, so the first entry for a person wins. Portraits are
        // inserted before avatars, which is what gives a recording portrait priority over an
        // avatar; among several portraits of one person, the earliest in the list is kept.
        Map<UUID, Candidate> byPerson = new LinkedHashMap<>();

        if (portraits != null) {
            for (MeetingPersonPortrait portrait : portraits) {
                if (portrait == null || portrait.getPersonId() == null || portrait.getAttachmentId() == null) {
                    continue;
                }
                // A portrait with no speaker key, or a key absent from the transcript totals, gets
                // 0 ms.
                long speechMs = portrait.getSpeakerKey() == null
                        ? 0L : speechMsBySpeaker.getOrDefault(portrait.getSpeakerKey(), 0L);
                byPerson.putIfAbsent(portrait.getPersonId(),
                        Candidate.fromPortrait(portrait.getPersonId(), portrait.getAttachmentId(),
                                portrait.getSpeakerKey(), speechMs));
            }
        }

        if (avatars != null) {
            for (Candidate avatar : avatars) {
                if (avatar == null || avatar.personId() == null || avatar.userId() == null) {
                    continue;
                }
                // The transcript total wins when the speaker key is present in the map; otherwise
                // the candidate's own speechMs is kept, and avatarCandidates sets that to 0.
                long speechMs = avatar.speakerKey() == null
                        ? avatar.speechMs()
                        : speechMsBySpeaker.getOrDefault(avatar.speakerKey(), avatar.speechMs());
                byPerson.putIfAbsent(avatar.personId(),
                        Candidate.fromAvatar(avatar.personId(), avatar.userId(), avatar.speakerKey(), speechMs));
            }
        }

        List<Candidate> ordered = new ArrayList<>(byPerson.values());
        // Descending by speech time; List.sort is stable, so ties keep insertion order. Example:
        // portrait A 5000 ms, avatar B 9000 ms, portrait C 0 ms give the order B, A, C.
        ordered.sort(Comparator.comparingLong(Candidate::speechMs).reversed());
        return ordered;
    }

    /**
     * Аватары участников встречи с подтверждённой действующей привязкой спикера
     * и связанным пользователем.
     */
    private List<Candidate> avatarCandidates(UUID sourceAttachmentId) {
        List<MeetingSpeakerBinding> bindings = bindingRepository.findBySourceAttachmentId(sourceAttachmentId);
        if (bindings == null || bindings.isEmpty()) {
            return List.of();
        }
        Map<UUID, String> speakerByPerson = new LinkedHashMap<>();
        for (MeetingSpeakerBinding binding : bindings) {
            // Retired, unconfirmed and person-less bindings are ignored; the first confirmed
            // binding per person supplies that person's speaker key.
            if (binding == null || binding.getPersonId() == null || binding.getRetiredAt() != null) {
                continue;
            }
            if (!"CONFIRMED".equals(binding.getState())) {
                continue;
            }
            speakerByPerson.putIfAbsent(binding.getPersonId(), binding.getSpeakerKey());
        }
        if (speakerByPerson.isEmpty()) {
            return List.of();
        }
        List<Candidate> candidates = new ArrayList<>();
        Set<UUID> seen = new LinkedHashSet<>();
        // All people are loaded in one query. seen drops repeated ids, and people without a linked
        // user account are left out because they have no avatar to use.
        for (MeetingPerson person : personRepository.findByIdIn(new ArrayList<>(speakerByPerson.keySet()))) {
            if (person == null || person.getLinkedUserId() == null || !seen.add(person.getId())) {
                continue;
            }
            candidates.add(Candidate.fromAvatar(person.getId(), person.getLinkedUserId(),
                    speakerByPerson.get(person.getId()), 0L));
        }
        return candidates;
    }

    /**
     * Прочитать лицо кандидата из источника. {@code null} — лицо не годится,
     * тогда берётся следующий кандидат.
     */
    private ChosenFace faceOf(Candidate candidate) {
        // The avatar path hands reading and cropping to AvatarFaceSource; an empty Optional
        // becomes null, which build counts as unusable. PosterFrameScore is not applied on this
        // path.
        if (candidate.isAvatar()) {
            return avatarFaceSource.faceOf(candidate.userId())
                    .map(face -> new ChosenFace(candidate, face.attachmentId(), face.image()))
                    .orElse(null);
        }
        // The portrait path reads the stored crop and keeps its own attachment id as the face
        // source.
        BufferedImage image = readUsable(candidate.attachmentId());
        return image == null ? null : new ChosenFace(candidate, candidate.attachmentId(), image);
    }

    /**
     * Сбой записи состава не отменяет уже сохранённую обложку.
     */
    private void saveFaces(MeetingPoster poster, List<ChosenFace> chosen) {
        try {
            List<MeetingPosterFace> rows = new ArrayList<>(chosen.size());
            // The slot is the index in chosen, which follows the lineup order, so slot 0 is the
            // longest-speaking person among the faces that passed.
            for (int slot = 0; slot < chosen.size(); slot++) {
                ChosenFace face = chosen.get(slot);
                MeetingPosterFace row = new MeetingPosterFace();
                row.setPosterId(poster.getId());
                row.setSourceAttachmentId(poster.getSourceAttachmentId());
                row.setPersonId(face.candidate().personId());
                row.setUserId(face.candidate().userId());
                row.setFaceSource(face.candidate().faceSource());
                row.setAttachmentId(face.attachmentId());
                row.setSlot(slot);
                row.setCreatedAt(new Date());
                rows.add(row);
            }
            posterFaceRepository.saveAll(rows);
        } catch (Exception e) {
            log.warn("Состав обложки не записан; сама обложка на месте. sourceAttachmentId={} тип={}",
                    poster.getSourceAttachmentId(), e.getClass().getSimpleName());
        }
    }

    private Map<String, Long> speechBySpeaker(UUID sourceAttachmentId) {
        Optional<TranscriptRevision> revision = revisionRepository
                .findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(sourceAttachmentId);
        if (revision.isEmpty()) {
            return Map.of();
        }
        Map<String, Long> speech = new LinkedHashMap<>();
        // Segment durations are summed per speaker key; blank keys and zero or negative durations
        // are skipped. Example: S1 segments 0–1500 and 3000–4000 ms give S1 = 2500.
        for (TranscriptSegment segment : segmentRepository.findByRevisionIdOrderByOrdinalAsc(revision.get().getId())) {
            if (segment == null || segment.getSpeakerKey() == null || segment.getSpeakerKey().isBlank()) {
                continue;
            }
            long duration = segment.getEndMs() - segment.getStartMs();
            if (duration <= 0) {
                continue;
            }
            speech.merge(segment.getSpeakerKey(), duration, Long::sum);
        }
        return speech;
    }

    /**
     * Прочесть портрет и отсеять непригодный. {@code null} — портрет не прочитан или не годится;
     * причина пишется в лог.
     */
    private BufferedImage readUsable(UUID attachmentId) {
        try {
            Optional<byte[]> content = attachmentService.loadAttachmentContentForInternalProcessing(attachmentId);
            // Missing or zero-length content is rejected before decoding.
            if (content.isEmpty() || content.get().length == 0) {
                return null;
            }
            BufferedImage image;
            try (InputStream in = new ByteArrayInputStream(content.get())) {
                image = ImageIO.read(in);
            }
            // ImageIO.read returns null when no installed reader recognises the bytes.
            if (image == null) {
                return null;
            }
            PosterFrameScore score = PosterFrameScore.analyse(image);
            if (!score.usable()) {
                log.info("Портрет не годится на обложку. attachmentId={} разброс={} резкость={}",
                        attachmentId, String.format(Locale.ROOT, "%.1f", score.luminanceSpread()),
                        String.format(Locale.ROOT, "%.1f", score.sharpness()));
                return null;
            }
            return image;
        } catch (Exception e) {
            log.info("Портрет не прочитан, обложка обойдётся без него. attachmentId={} тип={}",
                    attachmentId, e.getClass().getSimpleName());
            return null;
        }
    }

    /** JPEG в памяти в виде {@link MultipartFile} для сохранения через AttachmentService. */
    private record InMemoryJpeg(String filename, byte[] content) implements MultipartFile {
        @Override
        public String getName() {
            return "file";
        }

        @Override
        public String getOriginalFilename() {
            return filename;
        }

        @Override
        public String getContentType() {
            return "image/jpeg";
        }

        @Override
        public boolean isEmpty() {
            return content.length == 0;
        }

        @Override
        public long getSize() {
            return content.length;
        }

        @Override
        public byte[] getBytes() {
            return content;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(content);
        }

        @Override
        public void transferTo(File destination) throws IOException {
            Files.write(destination.toPath(), content);
        }
    }
}
