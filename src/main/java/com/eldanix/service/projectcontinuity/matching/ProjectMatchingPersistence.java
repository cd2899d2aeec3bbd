/*
 * Writes one AI matching result as proposed rows: one meeting-project link for each usable project
 * link, plus one finding-project link for each allocation under it, each pointing back to its
 * parent row's ID. Every row carries the same timestamp and PROPOSED status, and project links are
 * also marked as hypotheses and given a fingerprint hashed from video, project and primary role.
 * Secondary roles and support finding IDs are stored as JSON text.
 */
package com.eldanix.service.projectcontinuity.matching;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.projectcontinuity.MeetingFindingProjectLink;
import com.eldanix.model.projectcontinuity.MeetingProjectLink;
import com.eldanix.repository.projectcontinuity.MeetingFindingProjectLinkRepository;
import com.eldanix.repository.projectcontinuity.MeetingProjectLinkRepository;
import com.eldanix.service.projectcontinuity.MeetingAnalysisV2CompletedEvent;
import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;
import com.eldanix.service.projectcontinuity.domain.MeetingProjectLinkStatus;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Сохраняет результат сопоставления в проектные связи заседания.
 *
 * <p>Добавляет только предложенные связи и распределение выводов по ним. Fingerprint
 * проектной связи строится по сочетанию видео, проекта и основной роли.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProjectMatchingPersistence {

    private final MeetingProjectLinkRepository linkRepository;
    private final MeetingFindingProjectLinkRepository findingLinkRepository;
    private final ObjectMapper objectMapper;

    /**
     * Записывает каждую проектную связь и её выводы в одной транзакции.
     * Возвращает число сохранённых проектных связей.
     */
    @Transactional
    public int saveProposed(MeetingAnalysisV2CompletedEvent event,
                            UUID continuityRunId,
                            ProjectMatchingResult result) {
        // A missing result or link list writes nothing and reports 0.
        if (result == null || result.projectLinks() == null) {
            return 0;
        }
        int saved = 0;
        // One timestamp for the whole batch, so created and updated times match across all rows of
        // this call.
        Date now = new Date();
        for (ProjectMatchingResult.ProjectLink link : result.projectLinks()) {
            // Links without a project ID are skipped and not counted.
            if (link == null || link.projectId() == null) {
                continue;
            }
            MeetingProjectLink row = new MeetingProjectLink();
            // The ID is assigned here, before saving, because each finding link below copies it as
            // its parent reference.
            row.setId(UUID.randomUUID());
            row.setVideoId(event.videoId());
            row.setRecordingId(event.recordingId());
            row.setAnalysisRunId(event.analysisRunId());
            row.setContinuityRunId(continuityRunId);
            row.setProjectId(link.projectId());
            row.setPrimaryRole(link.primaryRole());
            row.setRolesJson(toJson(link.secondaryRoles()));
            row.setStrength(link.strength());
            row.setRelevanceScore(link.relevanceScore());
            row.setSourceType(ContinuityProvenance.HYPOTHESIS.name());
            row.setLinkStatus(MeetingProjectLinkStatus.PROPOSED.name());
            row.setReason(link.reason());
            row.setSupportFindingIdsJson(toJson(link.supportFindingIds()));
            row.setFingerprint(fingerprintOf(event.videoId(), link.projectId(), link.primaryRole()));
            row.setCreatedAt(now);
            row.setUpdatedAt(now);
            // All saves share one transaction, so an unchecked exception from any save rolls back
            // every row written by this call.
            linkRepository.save(row);
            // Only project links are counted; finding links do not change the returned number.
            saved++;
            for (ProjectMatchingResult.FindingAllocation allocation :
                    safe(link.findingAllocations())) {
                // Allocations without a finding ID are dropped; the parent link stays saved.
                if (allocation == null || allocation.findingId() == null) {
                    continue;
                }
                MeetingFindingProjectLink findingLink = new MeetingFindingProjectLink();
                findingLink.setId(UUID.randomUUID());
                findingLink.setFindingId(allocation.findingId());
                findingLink.setProjectId(link.projectId());
                findingLink.setMeetingProjectLinkId(row.getId());
                findingLink.setContributionRole(allocation.contributionRole());
                findingLink.setRelevanceScore(allocation.relevanceScore());
                findingLink.setReason(allocation.reason());
                findingLink.setLinkStatus(MeetingProjectLinkStatus.PROPOSED.name());
                findingLink.setCreatedAt(now);
                findingLink.setUpdatedAt(now);
                findingLinkRepository.save(findingLink);
            }
        }
        return saved;
    }

    private static String fingerprintOf(UUID videoId, UUID projectId, String primaryRole) {
        // A null and an empty primary role produce the same text and therefore the same
        // fingerprint; for example, video V, project P and role MAKES_DECISION hash
        // "V|P|MAKES_DECISION". A null video ID becomes the text "null".
        String raw = videoId + "|" + projectId + "|"
                + (primaryRole == null ? "" : primaryRole);
        try {
            java.security.MessageDigest md =
                    java.security.MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(raw.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : hash) {
                out.append(String.format("%02x", b));
            }
            // SHA-256 gives 32 bytes, which format as 64 hex characters, so the substring keeps
            // the whole digest.
            return out.substring(0, 64);
        } catch (Exception ex) {
            // If the digest cannot be computed, falls back to the hex form of the string's
            // hashCode, which is at most 8 characters.
            return Integer.toHexString(raw.hashCode());
        }
    }

    private <T> List<T> safe(List<T> list) {
        // Lets the allocation loop treat a missing list as empty.
        return list == null ? List.of() : list;
    }

    private String toJson(Object value) {
        try {
            // A null value is stored as a null column rather than as the JSON text null.
            return value == null ? null : objectMapper.writeValueAsString(value);
        } catch (Exception ex) {
            // Если секцию не удалось сериализовать, связь сохраняется без неё.
            log.warn("Не смог сохранить часть связи. тип={} причина={}",
                    ex.getClass().getSimpleName(), ex.getMessage());
            return null;
        }
    }
}
