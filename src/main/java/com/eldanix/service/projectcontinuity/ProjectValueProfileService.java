/*
 * Keeps a project's value profile and its success criteria in two repositories. Reads return only
 * rows whose status is ACTIVE. replaceProfile derives the next version number from the current
 * active profile and saves the new profile. It then marks the old one SUPERSEDED with a link to
 * the new id, all in one transaction. addCriterion creates an ACTIVE criterion with default
 * labels, and updateCriterion changes only the fields passed as non-null.
 */
package com.eldanix.service.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectSuccessCriterion;
import com.eldanix.model.projectcontinuity.ProjectValueProfile;
import com.eldanix.repository.projectcontinuity.ProjectSuccessCriterionRepository;
import com.eldanix.repository.projectcontinuity.ProjectValueProfileRepository;
import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;
import com.eldanix.service.projectcontinuity.domain.HumanConfirmationStatus;
import com.eldanix.service.projectcontinuity.domain.ProjectStateLifecycle;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Профиль ценности проекта и критерии успеха.
 *
 * <p>Профиль версионируется: новая версия делает прежнюю superseded, а не затирает.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProjectValueProfileService {

    private final ProjectValueProfileRepository profileRepository;

    private final ProjectSuccessCriterionRepository criterionRepository;

    /**
     * A null project id returns empty without a query. If several profiles are ACTIVE, the one
     * with the highest versionNo is returned.
     */
    public Optional<ProjectValueProfile> activeProfile(final UUID projectId) {
        if (projectId == null) {
            return Optional.empty();
        }
        return profileRepository.findFirstByProjectIdAndStatusOrderByVersionNoDesc(
                projectId, ProjectStateLifecycle.ACTIVE.name());
    }

    /**
     * Criteria are filtered by project and status, not by profile, so ACTIVE criteria attached to
     * a superseded profile are still returned.
     */
    public List<ProjectSuccessCriterion> activeCriteria(final UUID projectId) {
        if (projectId == null) {
            return List.of();
        }
        return criterionRepository.findByProjectIdAndStatus(projectId, ProjectStateLifecycle.ACTIVE.name());
    }

    /**
     * Сохранить новую версию профиля. Текущая активная версия помечается SUPERSEDED со ссылкой
     * на новую. Без явного статуса подтверждения версия сохраняется как PROPOSED.
     */
    @Transactional
    public ProjectValueProfile replaceProfile(final UUID projectId,
                                              final UUID workspaceId,
                                              final String desiredOutcome,
                                              final String valueDimensionsJson,
                                              final String constraintsJson,
                                              final ContinuityProvenance provenance,
                                              final HumanConfirmationStatus confirmationStatus,
                                              final UUID createdBy) {
        // One timestamp is shared by the new profile's created and updated times and the old
        // profile's superseded time, so these values match exactly.
        final Date now = new Date();
        final Optional<ProjectValueProfile> previous = activeProfile(projectId);

        final ProjectValueProfile next = new ProjectValueProfile();
        next.setId(UUID.randomUUID());
        next.setProjectId(projectId);
        next.setWorkspaceId(workspaceId);
        // If the active profile has version 3, the new one gets 4. With no active profile,
        // including when projectId is null, it gets 1.
        next.setVersionNo(previous.map(p -> p.getVersionNo() + 1L).orElse(1L));
        next.setDesiredOutcome(desiredOutcome);
        next.setValueDimensionsJson(valueDimensionsJson);
        next.setConstraintsJson(constraintsJson);
        next.setSourceLabel((provenance == null ? ContinuityProvenance.UNKNOWN : provenance).name());
        // Without an explicit status the profile stays PROPOSED, meaning it is not confirmed by a
        // human.
        next.setConfirmationStatus((confirmationStatus == null
                ? HumanConfirmationStatus.PROPOSED : confirmationStatus).name());
        next.setStatus(ProjectStateLifecycle.ACTIVE.name());
        next.setCreatedBy(createdBy);
        next.setCreatedAt(now);
        next.setUpdatedAt(now);

        // The new profile is saved first because the old profile's supersededBy needs the id
        // returned by this save.
        final ProjectValueProfile saved = profileRepository.save(next);

        // This runs in the same transaction as the insert, so an unchecked exception here rolls
        // back the new version too. That prevents a new active profile from existing while the old
        // one is still ACTIVE.
        previous.ifPresent(prev -> {
            prev.setStatus(ProjectStateLifecycle.SUPERSEDED.name());
            prev.setSupersededBy(saved.getId());
            prev.setSupersededAt(now);
            prev.setUpdatedAt(now);
            profileRepository.save(prev);
        });
        log.info("Профиль ценности обновлён. projectId={} версия={} подтверждение={}",
                projectId, saved.getVersionNo(), saved.getConfirmationStatus());
        return saved;
    }

    /**
     * Добавить критерий успеха. Без явного статуса подтверждения он сохраняется как PROPOSED
     * с меткой источника.
     */
    @Transactional
    public ProjectSuccessCriterion addCriterion(final UUID projectId,
                                                final UUID profileId,
                                                final String title,
                                                final String description,
                                                final String metricType,
                                                final Double targetValue,
                                                final String targetText,
                                                final String unit,
                                                final java.util.Date dueAt,
                                                final ContinuityProvenance provenance,
                                                final HumanConfirmationStatus confirmationStatus,
                                                final UUID createdBy) {
        final Date now = new Date();
        final ProjectSuccessCriterion criterion = new ProjectSuccessCriterion();
        criterion.setId(UUID.randomUUID());
        criterion.setProjectId(projectId);
        criterion.setValueProfileId(profileId);
        criterion.setTitle(title);
        criterion.setDescription(description);
        // A null metric type is stored as QUALITATIVE.
        criterion.setMetricType(metricType == null ? "QUALITATIVE" : metricType);
        // A null target value means ProjectProgress.measurableShare treats the criterion as not
        // measurable. That alone makes the share for the whole list unavailable.
        criterion.setTargetValue(targetValue);
        criterion.setTargetText(targetText);
        criterion.setUnit(unit);
        criterion.setDueAt(dueAt);
        criterion.setSourceLabel((provenance == null ? ContinuityProvenance.UNKNOWN : provenance).name());
        // The PROPOSED default also keeps measurableShare empty until a human sets the status to
        // CONFIRMED.
        criterion.setConfirmationStatus((confirmationStatus == null
                ? HumanConfirmationStatus.PROPOSED : confirmationStatus).name());
        criterion.setStatus(ProjectStateLifecycle.ACTIVE.name());
        criterion.setCreatedBy(createdBy);
        criterion.setCreatedAt(now);
        criterion.setUpdatedAt(now);
        return criterionRepository.save(criterion);
    }

    @Transactional
    public Optional<ProjectSuccessCriterion> updateCriterion(final UUID criterionId,
                                                             final String title,
                                                             final String targetText,
                                                             final Double targetValue,
                                                             final String status) {
        // If no criterion has this id, nothing is saved and the result is empty.
        return criterionRepository.findById(criterionId).map(criterion -> {
            // A null argument means "keep the current value", so this method cannot clear a field
            // back to null.
            if (title != null) {
                criterion.setTitle(title);
            }
            if (targetText != null) {
                criterion.setTargetText(targetText);
            }
            if (targetValue != null) {
                criterion.setTargetValue(targetValue);
            }
            if (status != null) {
                // The status string is stored as given. Any value other than ACTIVE removes the
                // criterion from activeCriteria.
                criterion.setStatus(status);
            }
            // The updated time is refreshed and the row is saved even when every argument is null.
            criterion.setUpdatedAt(new Date());
            return criterionRepository.save(criterion);
        });
    }

}
