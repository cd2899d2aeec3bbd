/*
 * Works out which video upload pipeline applies and what upload limits clients should see. Raw
 * settings come from properties, and worker liveness comes from a stored heartbeat looked up by
 * the configured worker id. getProcessingMode parses the configured mode and isProcessingAvailable
 * checks how fresh the heartbeat is. effectivePipelineMode combines the two into FULL or
 * UPLOAD_ONLY. getCapabilities builds a DTO that holds both limit sets plus the set for the
 * effective pipeline, so a client sees the alternative as well.
 */
package com.eldanix.service;

import com.eldanix.config.ExternalConfig;
import com.eldanix.dto.video.VideoCapabilitiesDTO;
import com.eldanix.model.VideoPipelineMode;
import com.eldanix.model.WorkerHeartbeat;
import com.eldanix.repository.WorkerHeartbeatRepository;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class VideoCapabilitiesService {

    /**
     * Configured policy: AUTO follows the heartbeat, DISABLED always selects upload-only, and
     * REQUIRED always selects the full pipeline.
     */
    public enum ProcessingMode {AUTO, DISABLED, REQUIRED}

    private final ExternalConfig externalConfig;
    private final WorkerHeartbeatRepository heartbeatRepository;

    /**
     * Empty by default, which getProcessingMode treats as REQUIRED.
     */
    @Value("${video.processing.mode:}")
    private String processingModeProp;

    @Value("${video.processing.workerId:converter}")
    private String workerId;

    @Value("${video.processing.heartbeatTtlSeconds:45}")
    private long heartbeatTtlSeconds;

    @Value("${video.uploadOnly.allowedExt:mp4,webm,ogg}")
    private String uploadOnlyAllowedExtProp;

    @Value("${video.uploadOnly.allowAnyExt:true}")
    private boolean uploadOnlyAllowAnyExt;

    /**
     * The default of 2147483648 bytes is 2 GiB for upload-only uploads.
     */
    @Value("${video.uploadOnly.maxBytes:2147483648}")
    private long uploadOnlyMaxBytes;

    /**
     * The default of 10737418240 bytes is 10 GiB when the full pipeline is used.
     */
    @Value("${video.full.maxBytes:10737418240}")
    private long fullMaxBytes;

    @Value("${video.full.allowAnyExt:true}")
    private boolean fullAllowAnyExt;

    /**
     * The default of 8388608 bytes is 8 MiB, and the same chunk size is reported for both
     * pipelines.
     */
    @Value("${video.upload.recommendedChunkBytes:8388608}")
    private long recommendedChunkBytes;

    public VideoCapabilitiesService(ExternalConfig externalConfig, WorkerHeartbeatRepository heartbeatRepository) {
        this.externalConfig = externalConfig;
        this.heartbeatRepository = heartbeatRepository;
    }

    /**
     * Blank or unrecognised values fall back to REQUIRED instead of throwing. Matching ignores
     * case and surrounding spaces, so " auto " yields AUTO while "fast" yields REQUIRED.
     */
    public ProcessingMode getProcessingMode() {
        String raw = processingModeProp == null ? "" : processingModeProp.trim();
        if (raw.isBlank()) return ProcessingMode.REQUIRED;
        try {
            return ProcessingMode.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignore) {
            return ProcessingMode.REQUIRED;
        }
    }

    public String getWorkerId() {
        return workerId;
    }

    public long getHeartbeatTtlSeconds() {
        return heartbeatTtlSeconds;
    }

    /**
     * Queries the repository on every call. A missing heartbeat row, or one without a timestamp,
     * counts as the worker being down.
     */
    public boolean isProcessingAvailable() {
        Optional<WorkerHeartbeat> hb = heartbeatRepository.findById(workerId);
        if (hb.isEmpty() || hb.get().getLastSeenAt() == null) return false;

        long now = new Date().getTime();
        // The difference is absolute, so a timestamp ahead of this server's clock is judged by its
        // distance too. With the default 45-second TTL, a heartbeat 45000 ms old still counts as
        // available and one 45001 ms old does not.
        long ageMs = Math.abs(now - hb.get().getLastSeenAt().getTime());
        long ttlMs = Duration.ofSeconds(heartbeatTtlSeconds).toMillis();

        return ageMs <= ttlMs;
    }

    public VideoPipelineMode effectivePipelineMode() {
        ProcessingMode mode = getProcessingMode();
        return switch (mode) {
            // Only AUTO consults the heartbeat. REQUIRED selects FULL even while no fresh
            // heartbeat exists.
            case AUTO -> isProcessingAvailable() ? VideoPipelineMode.FULL : VideoPipelineMode.UPLOAD_ONLY;
            case DISABLED -> VideoPipelineMode.UPLOAD_ONLY;
            case REQUIRED -> VideoPipelineMode.FULL;
        };
    }

    public long uploadOnlyMaxBytes() {
        return uploadOnlyMaxBytes;
    }

    public long fullMaxBytes() {
        return fullMaxBytes;
    }

    public boolean uploadOnlyAllowAnyExt() {
        return uploadOnlyAllowAnyExt;
    }

    /**
     * Splits the comma list, trims each entry, drops empty ones, lowercases them and removes
     * duplicates while keeping first-seen order, so " MP4, webm,,mp4" becomes [mp4, webm]. A blank
     * property yields only mp4, not the three-entry default.
     */
    public List<String> uploadOnlyAllowedExt() {
        if (uploadOnlyAllowedExtProp == null || uploadOnlyAllowedExtProp.isBlank()) return List.of("mp4");
        return Arrays.stream(uploadOnlyAllowedExtProp.split(","))
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .map(s -> s.toLowerCase(Locale.ROOT))
                .distinct()
                .collect(Collectors.toList());
    }

    public VideoCapabilitiesDTO getCapabilities() {
        ProcessingMode mode = getProcessingMode();
        boolean available = isProcessingAvailable();
        VideoPipelineMode effective = effectivePipelineMode();

        List<String> uploadOnlyNotes = new ArrayList<>();

        uploadOnlyNotes.add("Без конвертера браузер гарантированно проигрывает только ограниченный набор форматов (обычно MP4/WebM). Остальные форматы будут сохранены, но могут не воспроизводиться.");

        List<String> fullNotes = new ArrayList<>();

        fullNotes.add("При наличии конвертера можно загружать практически любой видеоформат: система подготовит MP4/HLS для стабильного просмотра.");
        // The extra note appears only when the mode forces FULL while the heartbeat is missing or
        // stale.
        if (mode == ProcessingMode.REQUIRED && !available) {
            fullNotes.add("Конвертер сейчас не отвечает: загрузка разрешена, но обработка стартует, когда worker вернётся.");
        }

        VideoCapabilitiesDTO.Limits uploadOnly = new VideoCapabilitiesDTO.Limits(
                uploadOnlyMaxBytes,
                uploadOnlyAllowedExt(),
                uploadOnlyAllowAnyExt,
                recommendedChunkBytes,
                uploadOnlyNotes
        );

        VideoCapabilitiesDTO.Limits full = new VideoCapabilitiesDTO.Limits(
                fullMaxBytes,
                fullAllowAnyExt ? List.of("*") : Collections.emptyList(),
                fullAllowAnyExt,
                recommendedChunkBytes,
                fullNotes
        );

        // Refers to the same object as one of the two limit sets above, not a separate copy.
        VideoCapabilitiesDTO.Limits eff = (effective == VideoPipelineMode.FULL) ? full : uploadOnly;

        VideoCapabilitiesDTO dto = new VideoCapabilitiesDTO();
        dto.setProcessingMode(mode.name());
        dto.setProcessingAvailable(available);
        dto.setEffectivePipelineMode(effective.name());
        dto.setUploadOnly(uploadOnly);
        dto.setFull(full);
        dto.setEffective(eff);

        return dto;
    }
}
