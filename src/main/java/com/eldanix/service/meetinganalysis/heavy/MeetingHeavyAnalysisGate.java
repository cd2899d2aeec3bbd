package com.eldanix.service.meetinganalysis.heavy;

import com.eldanix.model.heavyanalysis.MeetingHeavyAnalysisState;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.heavyanalysis.MeetingHeavyAnalysisStateRepository;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Решает, разрешён ли сейчас «дорогой» этап разбора встречи.
 *
 * Этап разрешён, если выполнено одно из:
 *
 * <ul>
 *   <li>режим работы — {@code AUTO};</li>
 *   <li>текущий поток работает внутри {@code asExplicitlyRequested} для этого видео;</li>
 *   <li>кто-то уже запросил разбор этой встречи — строка состояния с временем старта;</li>
 *   <li>видео не является записанной встречей.</li>
 * </ul>
 *
 * {@code asExplicitlyRequested} кладёт id видео в {@link ThreadLocal}, чтобы
 * нижние уровни узнавали о явном запросе без лишнего аргумента в сигнатурах.
 */
@Component
@Profile("!desktop")
public class MeetingHeavyAnalysisGate {

    private static final Logger log = LoggerFactory.getLogger(MeetingHeavyAnalysisGate.class);

    private static final ThreadLocal<UUID> EXPLICITLY_REQUESTED = new ThreadLocal<>();

    private final MeetingHeavyAnalysisStateRepository stateRepository;
    private final MeetingHeavyAnalysisMode mode;

    /**
     * Отдельный рубильник — не тот же, что {@code mode}. Если включён, «дешёвые»
     * этапы идут без запроса; если выключен, они подчиняются тому же правилу,
     * что и дорогие.
     */
    private final boolean cheapStagesAutomatic;

    @Autowired(required = false)
    private LiveKitRecordingRepository recordingRepository;

    public MeetingHeavyAnalysisGate(MeetingHeavyAnalysisStateRepository stateRepository,
                                    @Value("${meeting.analysis.heavy.mode:ON_DEMAND}") String mode,
                                    @Value("${meeting.analysis.cheap.auto:true}") boolean cheapStagesAutomatic) {
        this.stateRepository = stateRepository;
        this.mode = parse(mode);
        this.cheapStagesAutomatic = cheapStagesAutomatic;
    }

    /**
     * Пустое или непонятное значение читается как {@code ON_DEMAND}.
     */
    private static MeetingHeavyAnalysisMode parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return MeetingHeavyAnalysisMode.ON_DEMAND;
        }
        try {
            return MeetingHeavyAnalysisMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            log.warn("Непонятный режим разбора встреч: {}. Читаю как ON_DEMAND — дорогие этапы ждут кнопки.", raw);
            return MeetingHeavyAnalysisMode.ON_DEMAND;
        }
    }

    public MeetingHeavyAnalysisMode mode() {
        return mode;
    }

    public boolean isAutomatic() {
        return mode == MeetingHeavyAnalysisMode.AUTO;
    }

    /**
     * Дешёвые этапы идут сами, если включён их рубильник; иначе — по тем же
     * правилам, что и дорогие.
     */
    public boolean allowsCheapStage(UUID videoId) {
        if (cheapStagesAutomatic) {
            return true;
        }
        return allows(videoId);
    }

    /**
     * Можно ли сейчас идти в дорогой вызов для этой встречи.
     */
    public boolean allows(UUID videoId) {
        if (mode == MeetingHeavyAnalysisMode.AUTO) {
            return true;
        }
        if (videoId == null) {
            // Некому сказать «это не встреча» без видео, а значит — пускаем.
            return true;
        }
        if (videoId.equals(EXPLICITLY_REQUESTED.get())) {
            return true;
        }
        // Запрошено ли — по нашей строке состояния.
        boolean requested = stateRepository.findById(videoId)
                .map(state -> state.getStartedAt() != null)
                .orElse(false);
        if (requested) {
            return true;
        }
        // Не запрашивали — пускаем только то, что не является записанной встречей.
        return !isMeeting(videoId);
    }

    /**
     * Есть ли у видео запись звонка. Если репозитория нет или запрос упал —
     * считаем встречей.
     */
    private boolean isMeeting(UUID videoId) {
        if (recordingRepository == null) {
            return true;
        }
        try {
            return recordingRepository.findFirstByVideoIdOrderByCreatedAtDesc(videoId).isPresent();
        } catch (RuntimeException e) {
            log.warn("Не смог понять, встреча ли это. videoId={} причина={}", videoId, e.toString());
            return true;
        }
    }

    public <T> T asExplicitlyRequested(UUID videoId, Supplier<T> work) {
        if (videoId == null) {
            return work.get();
        }
        UUID previous = EXPLICITLY_REQUESTED.get();
        EXPLICITLY_REQUESTED.set(videoId);
        try {
            return work.get();
        } finally {
            if (previous == null) {
                EXPLICITLY_REQUESTED.remove();
            } else {
                EXPLICITLY_REQUESTED.set(previous);
            }
        }
    }

    /**
     * Запоминает, что этот человек попросил разобрать встречу. Пока разбор
     * идёт, того, кто нажал раньше, не перезаписывает.
     */
    public MeetingHeavyAnalysisState rememberRequestedByAPerson(UUID videoId, UUID actorId) {
        MeetingHeavyAnalysisState state = stateRepository.findById(videoId).orElseGet(MeetingHeavyAnalysisState::new);
        state.setVideoId(videoId);
        if (!"RUNNING".equals(state.getStatus())) {
            state.setStatus("RUNNING");
            state.setStartedBy(actorId);
            state.setStartedAt(new java.util.Date());
            state.setFinishedAt(null);
            state.setFailureReason(null);
        }
        state.setUpdatedAt(new java.util.Date());
        return stateRepository.save(state);
    }

    /**
     * Закрывает начатый разбор: статус, время окончания и причина сбоя.
     * Если строки состояния нет, ничего не делает.
     */
    public void rememberFinished(UUID videoId, String status, String failureReason) {
        stateRepository.findById(videoId).ifPresent(state -> {
            state.setStatus(status);
            state.setFinishedAt(new java.util.Date());
            state.setFailureReason(failureReason);
            state.setUpdatedAt(new java.util.Date());
            stateRepository.save(state);
        });
    }

    public void logRefusal(String stage, UUID videoId) {
        log.info(
                "Дорогой этап не начат: разбор этой встречи ещё не запрошен. этап={} videoId={} режим={}",
                stage,
                videoId,
                mode
        );
    }

    public Optional<MeetingHeavyAnalysisState> stateOf(UUID videoId) {
        return videoId == null ? Optional.empty() : stateRepository.findById(videoId);
    }
}
