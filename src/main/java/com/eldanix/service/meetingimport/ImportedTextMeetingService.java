package com.eldanix.service.meetingimport;

import com.eldanix.model.Attachment;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.ParentType;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoPipelineMode;
import com.eldanix.model.VideoState;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.semantic.SemanticMeetingMemoryService;
import com.eldanix.service.CanonicalTranscriptService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Comparator;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

/**
 * Импорт уже расшифрованной встречи из текста.
 *
 * <p>Два шага:
 * <ol>
 *   <li>{@link #createShell} — разбирает текст на реплики, идемпотентно создаёт вложение и
 *       видео-«контейнер» со статусом {@code READY}, без транскрипта.</li>
 *   <li>{@link #materialize} — пишет ревизию транскрипта и, если её ещё нет, запись встречи.</li>
 * </ol>
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class ImportedTextMeetingService {

    /** Маркер происхождения: провайдер транскрипта и основа префикса egressId. */
    public static final String PROVIDER = "imported-text";
    public static final String EGRESS_PREFIX = PROVIDER + ":";
    private static final String STATUS_COMPLETE = "COMPLETE";

    private final AttachmentRepository attachmentRepository;
    private final VideoAssetRepository videoAssetRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final WorkspaceRepository workspaceRepository;
    private final TranscriptRevisionRepository revisionRepository;
    private final EntityManager entityManager;
    private final CanonicalTranscriptService canonicalTranscriptService;
    private final SemanticMeetingMemoryService semanticMemory;

    /**
     * Что прислал пользователь.
     *
     * @param title          как он хочет называть встречу
     * @param occurredAt     когда встреча состоялась; null — считаем «сейчас»
     * @param language       язык текста; null/blank — {@code "ru"}
     * @param transcriptText текст расшифровки
     * @param replies        уже разобранные реплики; если не пусто — текст не парсится,
     *                       а список проходит нормализацию
     * @param parentId       куда положить (воркспейс или папка); null — встреча не создаётся,
     *                       пользователю перечисляются его пространства
     * @param parentType     какой это parentId; null — воркспейс
     */
    public record ImportCommand(
            String title,
            Instant occurredAt,
            String language,
            String transcriptText,
            List<TextTranscriptParser.SpokenLine> replies,
            UUID parentId,
            ParentType parentType
    ) {}

    /**
     * Результат первого шага — то, что нужно клиенту.
     *
     * @param workspaceId куда встала встреча
     * @param segments    реплики, уже разложенные по таймлайну
     */
    public record ImportedMeeting(
            UUID videoId,
            UUID sourceAttachmentId,
            UUID workspaceId,
            UUID ownerId,
            String title,
            String language,
            Instant occurredAt,
            List<CanonicalTranscriptService.InputSegment> segments,
            boolean duplicate,
            boolean complete
    ) {
        /** Сколько реплик; 0, если сегментов нет. */
        public int segmentCount() {
            return segments == null ? 0 : segments.size();
        }
    }

    /**
     * Шаг 1. Парсит текст, идемпотентно создаёт вложение и видео со статусом {@code READY}.
     *
     * <p>Реплики раскладываются последовательно, без попытки угадать настоящие таймкоды.
     *
     * @throws MeetingImportException пустой текст/заголовок, превышен лимит, нет места для встречи
     */
    public ImportedMeeting createShell(UUID ownerId, ImportCommand command) {
        if (ownerId == null) {
            throw new MeetingImportException("ERR_UNAUTHORIZED", "Импортировать может только вошедший");
        }
        String title = normalizedTitle(command.title());
        List<TextTranscriptParser.SpokenLine> replies = command.replies() != null && !command.replies().isEmpty()
                // Готовый список из формы — прогоняем через нормализацию, чтобы не доверять ему полностью.
                ? TextTranscriptParser.normalize(command.replies())
                : TextTranscriptParser.parse(command.transcriptText());
        List<CanonicalTranscriptService.InputSegment> segments = TextTranscriptParser.toSegments(replies);
        String language = (command.language() == null || command.language().isBlank())
                ? "ru" : command.language().trim();
        Instant occurredAt = command.occurredAt() == null ? Instant.now() : command.occurredAt();

        String fingerprint = fingerprint(ownerId, title, replies);
        UUID attachmentId = attachmentIdFor(fingerprint);

        // Повторный импорт того же текста не плодит вторую встречу
        Optional<ImportedMeeting> existing = existingMeeting(ownerId, attachmentId, title, language, occurredAt, segments);
        if (existing.isPresent()) {
            return existing.get();
        }

        Placement placement = placementFor(ownerId, command);

        // Файла нет — вложение хранит только метаданные текста
        Attachment attachment = Attachment.builder()
                .id(attachmentId)
                .originalFileName(title + ".txt")
                .fileName(null)
                .storageType(null)
                .storagePath(null)
                .contentType("text/plain")
                .fileSize(0L)
                .parentId(placement.parentId())
                .parentType(placement.parentType().name())
                .ownerId(ownerId)
                .createdAt(new Date())
                .updatedAt(new Date())
                .build();

        try {
            attachmentRepository.saveAndFlush(attachment);
        } catch (DataIntegrityViolationException race) {
            // Параллельный импорт того же текста успел создать вложение первым
            return existingMeeting(ownerId, attachmentId, title, language, occurredAt, segments)
                    .orElseThrow(() -> new MeetingImportException("ERR_IMPORT_CONFLICT",
                            "Импорт этого текста уже идёт — повторите позже"));
        }

        UUID videoId = UUID.randomUUID();
        VideoAsset video = new VideoAsset();
        video.setId(videoId);
        video.setSourceAttachmentId(attachmentId);
        video.setOwnerId(ownerId);
        video.setParentId(placement.parentId());
        video.setParentType(placement.parentType().name());
        video.setOriginalFileName(title + ".txt");
        video.setContentType("text/plain");
        video.setExt("txt");
        video.setBytesTotal(0L);
        video.setBytesReceived(0L);
        video.setPipelineMode(VideoPipelineMode.UPLOAD_ONLY);
        video.setState(VideoState.READY);
        // Аудио нет — автогенерацию отключаем
        video.setAutogenDisabled(true);
        video.setCreatedAt(new Date());
        video.setUpdatedAt(new Date());
        video.setUploadStartedAt(Date.from(occurredAt));
        video.setUploadUpdatedAt(new Date());
        videoAssetRepository.save(video);

        log.info("Импортирована встреча из текста. videoId={} attachmentId={} реплик={} ownerId={}",
                videoId, attachmentId, segments.size(), ownerId);
        return new ImportedMeeting(videoId, attachmentId, placement.workspaceId(),
                ownerId, title, language, occurredAt, segments, false, false);
    }

    /**
     * Шаг 2. Пишет расшифровку в канон и, если записи встречи ещё нет, заводит её.
     *
     * @return id активной ревизии транскрипта
     */
    public UUID materialize(ImportedMeeting meeting) {
        CanonicalTranscriptService.CanonicalTranscript transcript =
                canonicalTranscriptService.ensureActiveRevisionFromSegments(
                        meeting.sourceAttachmentId(),
                        null,
                        meeting.segments(),
                        PROVIDER,
                        "manual",
                        CanonicalTranscriptService.TranscriptLanguage.requested(meeting.language()),
                        PROVIDER);

        if (recordingRepository.findBySourceAttachmentId(meeting.sourceAttachmentId()).isEmpty()) {
            long durationSec = durationSecOf(meeting.segments());
            LiveKitRecording recording = new LiveKitRecording();
            recording.setId(UUID.randomUUID());
            // Комнаты нет — встреча импортирована, а не записана
            recording.setRoomId(null);
            recording.setWorkspaceId(meeting.workspaceId());
            recording.setEgressId(EGRESS_PREFIX + meeting.sourceAttachmentId());
            recording.setStatus(STATUS_COMPLETE);
            recording.setFileUrl(null);
            recording.setSourceAttachmentId(meeting.sourceAttachmentId());
            recording.setVideoId(meeting.videoId());
            recording.setStartedBy(meeting.ownerId());
            recording.setDurationSec(durationSec);
            // Начало — дата встречи, конец — плюс суммарная длительность реплик
            recording.setStartedAt(Date.from(meeting.occurredAt()));
            recording.setEndedAt(Date.from(meeting.occurredAt().plusSeconds(durationSec)));
            recording.setCreatedAt(new Date());
            recordingRepository.save(recording);

            log.info("Расшифровка импортированной встречи готова. videoId={} revisionId={} сегментов={}",
                    meeting.videoId(), transcript.revisionId(), meeting.segments().size());
        }
        // The meeting's lines become searchable by meaning; the importer pays for the embeddings.
        semanticMemory.indexActiveRevision(meeting.sourceAttachmentId(), meeting.ownerId());
        return transcript.revisionId();
    }

    /**
     * Повтор импорта по тому же тексту: отдаём уже существующую встречу с пометкой дубликата.
     */
    private Optional<ImportedMeeting> existingMeeting(UUID ownerId, UUID attachmentId, String title, String language,
                                                      Instant occurredAt,
                                                      List<CanonicalTranscriptService.InputSegment> segments) {
        Optional<VideoAsset> video = videoAssetRepository.findTopBySourceAttachmentId(attachmentId);
        if (video.isEmpty()) {
            return Optional.empty();
        }
        if (!ownerId.equals(video.get().getOwnerId())) {
            // Чужую встречу не отдаём
            throw new MeetingImportException("ERR_FORBIDDEN",
                    "Встреча с таким текстом принадлежит другому человеку");
        }
        Optional<LiveKitRecording> recording = recordingRepository.findBySourceAttachmentId(attachmentId);
        boolean complete = revisionRepository.findMaxRevision(attachmentId) > 0 && recording.isPresent();
        UUID workspaceId = recording.map(LiveKitRecording::getWorkspaceId)
                .orElseGet(() -> workspaceOfVideo(video.get()));
        return Optional.of(new ImportedMeeting(video.get().getId(), attachmentId, workspaceId,
                ownerId, title, language, occurredAt, segments, true, complete));
    }

    /** Рабочее пространство по месту, куда положено видео. */
    private UUID workspaceOfVideo(VideoAsset video) {
        ParentType type = ParentType.valueOf(video.getParentType());
        return type == ParentType.WORKSPACE ? video.getParentId() : workspaceOf(video.getParentId(), type);
    }

    /** Куда положить встречу: только явно заданное место; без него импорт отклоняется. */
    private record Placement(UUID parentId, ParentType parentType, UUID workspaceId) {}

    private Placement placementFor(UUID ownerId, ImportCommand command) {
        if (command.parentId() != null) {
            ParentType type = command.parentType() == null ? ParentType.WORKSPACE : command.parentType();
            // Для папки определяем её воркспейс через EntityManager
            UUID workspaceId = type == ParentType.WORKSPACE ? command.parentId() : workspaceOf(command.parentId(), type);
            if (workspaceId == null) {
                throw new MeetingImportException("ERR_NO_WORKSPACE",
                        "Не удалось определить рабочее пространство для parentId");
            }
            return new Placement(command.parentId(), type, workspaceId);
        }
        List<Workspace> mine = workspaceRepository.findByCreatedBy(ownerId).stream()
                .filter(workspace -> workspace != null && !workspace.isDeleted())
                .sorted(Comparator.comparing(Workspace::getCreatedAt,
                        Comparator.nullsLast(java.util.Date::compareTo)))
                .toList();
        // Место не выбираем сами — подсказываем пользователю его пространства
        String choices = mine.stream()
                .map(workspace -> workspace.getName() + " (" + workspace.getId() + ")")
                .collect(Collectors.joining("; "));
        throw new MeetingImportException("ERR_PLACE_REQUIRED",
                choices.isBlank()
                        ? "Укажите parentId — куда положить встречу"
                        : "Укажите parentId — куда положить встречу. Доступные пространства: " + choices);
    }

    /** Рабочее пространство элемента через {@link EntityManager}; null, если элемент не найден. */
    private UUID workspaceOf(UUID parentId, ParentType parentType) {
        Optional<? extends WorkspaceItem> parent = entityManager.findWorkspaceItemById(parentId, parentType);
        if (parent.isEmpty()) {
            return null;
        }
        return entityManager.findTopWorkspaceIdForItem(parent.get());
    }

    private static long durationSecOf(List<CanonicalTranscriptService.InputSegment> segments) {
        return (long) Math.ceil(segments.get(segments.size() - 1).endSec());
    }

    private static String normalizedTitle(String title) {
        if (title == null || title.isBlank()) {
            throw new MeetingImportException("ERR_TITLE_REQUIRED", "У встречи должен быть заголовок");
        }
        String normalized = title.trim().replaceAll("\\s+", " ");
        return normalized.length() > 200 ? normalized.substring(0, 200) : normalized;
    }

    /**
     * Отпечаток владельца, заголовка и реплик: повторный импорт того же текста тем же
     * пользователем даёт тот же отпечаток.
     */
    static String fingerprint(UUID ownerId, String title, List<TextTranscriptParser.SpokenLine> replies) {
        StringBuilder material = new StringBuilder();
        material.append(ownerId).append('\n').append(title).append('\n');
        for (TextTranscriptParser.SpokenLine reply : replies) {
            material.append(reply.speaker() == null ? "" : reply.speaker())
                    .append('|').append(reply.text()).append('\n');
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(material.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 недоступен", e);
        }
    }

    /** Стабильный id вложения, выведенный из отпечатка текста. */
    static UUID attachmentIdFor(String fingerprint) {
        return UUID.nameUUIDFromBytes((EGRESS_PREFIX + fingerprint).getBytes(StandardCharsets.UTF_8));
    }
}
