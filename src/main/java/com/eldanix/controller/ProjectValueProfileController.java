/*
 * Serves a project's value profile, its success criteria and its value observations as JSON maps.
 * Every handler first asks the access manager for the caller's right on the project: VIEW for
 * reads and EDIT for writes. If the caller lacks it, the handler answers 403 through forbidden().
 * Write handlers turn loose request-body maps into typed values with asString, asUuid and
 * asDouble, and pass them to the profile service marked as SOURCE provenance and CONFIRMED. On
 * success they return the profile view rebuilt by describe(projectId), so reads and writes share
 * one response shape.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.projectcontinuity.ProjectSuccessCriterion;
import com.eldanix.model.projectcontinuity.ProjectValueImpact;
import com.eldanix.model.projectcontinuity.ProjectValueProfile;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.projectcontinuity.ProjectValueProfileService;
import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;
import com.eldanix.service.projectcontinuity.domain.HumanConfirmationStatus;
import com.eldanix.service.projectcontinuity.domain.ValueImpactStage;
import com.eldanix.service.projectcontinuity.value.ProjectValueObservationService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/project/{projectId}")
@RequiredArgsConstructor
public class ProjectValueProfileController {

    /**
     * Owns profile and criterion reads and writes; describe(projectId) and belongsToProject both
     * read active data through it.
     */
    private final ProjectValueProfileService service;
    private final AccessManager accessManager;
    /**
     * Source of the value impacts listed by readObservations; the other handlers do not use it.
     */
    private final ProjectValueObservationService observations;

    /**
     * Groups the project's value impacts by stage name. The result maps each stage to a list of
     * rows built by describe(impact).
     */
    @GetMapping("/value-observations")
    public ResponseEntity<?> readObservations(@CurrentUser UserPrincipal user, @PathVariable UUID projectId) {
        if (!accessManager.hasPermission(user.getId().toString(), projectId, AccessRight.VIEW)) {
            return forbidden();
        }
        // The three known stages are seeded first so the response carries them in this order, each
        // possibly with an empty list.
        Map<String, List<Map<String, Object>>> byStage = new LinkedHashMap<>();
        byStage.put(ValueImpactStage.REPORTED_OBSERVED.name(), new java.util.ArrayList<>());
        byStage.put(ValueImpactStage.EXPECTED.name(), new java.util.ArrayList<>());
        byStage.put(ValueImpactStage.DISCUSSED.name(), new java.util.ArrayList<>());
        // An impact whose stage is one of the seeded names joins that list. Any other stage string
        // gets a new list, appended after the three in the order it is first met.
        for (ProjectValueImpact impact : observations.byProject(projectId)) {
            byStage
                    .computeIfAbsent(impact.getImpactStage(), key -> new java.util.ArrayList<>())
                    .add(describe(impact));
        }
        return ResponseEntity.ok(byStage);
    }

    /**
     * Flattens one impact into an ordered row. The "provenance" key carries the impact's source
     * label, and nulls are kept as null values.
     */
    private static Map<String, Object> describe(ProjectValueImpact impact) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id",                 impact.getId());
        row.put("statement",          impact.getStatement());
        row.put("dimension",          impact.getDimension());
        row.put("direction",          impact.getDirection());
        row.put("impactStage",        impact.getImpactStage());
        row.put("observationBasis",   impact.getObservationBasis());
        row.put("baselineText",       impact.getBaselineText());
        row.put("baselineValue",      impact.getBaselineValue());
        row.put("measuredValue",      impact.getMeasuredValue());
        row.put("unit",               impact.getUnit());
        row.put("videoId",            impact.getVideoId());
        row.put("successCriterionId", impact.getSuccessCriterionId());
        row.put("provenance",         impact.getSourceLabel());
        row.put("confirmationStatus", impact.getHumanConfirmationStatus());
        row.put("reviewStatus",       impact.getReviewStatus());
        return row;
    }

    /**
     * Read-only view of the active profile and active criteria, gated on VIEW.
     */
    @GetMapping("/value-profile")
    public ResponseEntity<?> read(@CurrentUser UserPrincipal user,
                                  @PathVariable UUID projectId) {
        if (!accessManager.hasPermission(user.getId().toString(), projectId, AccessRight.VIEW)) {
            return forbidden();
        }
        return ResponseEntity.ok(describe(projectId));
    }

    @PutMapping("/value-profile")
    public ResponseEntity<?> replace(@CurrentUser UserPrincipal user,
                                     @PathVariable UUID projectId,
                                     @RequestBody Map<String, Object> body) {
        if (!accessManager.hasPermission(user.getId().toString(), projectId, AccessRight.EDIT)) {
            return forbidden();
        }
        // A missing or malformed workspaceId reaches the service as null, because asUuid swallows
        // the parse error. Any other absent field is also passed as null.
        service.replaceProfile(
                projectId,
                asUuid(body.get("workspaceId")),
                asString(body.get("desiredOutcome")),
                asString(body.get("valueDimensionsJson")),
                asString(body.get("constraintsJson")),
                ContinuityProvenance.SOURCE,
                HumanConfirmationStatus.CONFIRMED,
                user.getId());
        // Re-reads through describe so the response reflects what the service stored, not the
        // request body.
        return ResponseEntity.ok(describe(projectId));
    }

    /**
     * Adds a success criterion to the project and returns the whole rebuilt profile view.
     */
    @PostMapping("/success-criteria")
    public ResponseEntity<?> addCriterion(@CurrentUser UserPrincipal user,
                                          @PathVariable UUID projectId,
                                          @RequestBody Map<String, Object> body) {
        if (!accessManager.hasPermission(user.getId().toString(), projectId, AccessRight.EDIT)) {
            return forbidden();
        }
        String title = asString(body.get("title"));
        // A missing title, or one made only of whitespace such as "   ", is rejected with 400
        // before the service is called.
        if (title == null || title.isBlank()) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(
                    false, "Признак успеха без названия", "ERR_CRITERION_TITLE"));
        }
        // The criterion is attached to the active profile's id, or to null when the project has no
        // active profile. targetValue is kept only when the JSON value is a number.
        service.addCriterion(
                projectId,
                service.activeProfile(projectId).map(ProjectValueProfile::getId).orElse(null),
                title,
                asString(body.get("description")),
                asString(body.get("metricType")),
                asDouble(body.get("targetValue")),
                asString(body.get("targetText")),
                asString(body.get("unit")),
                null,
                ContinuityProvenance.SOURCE,
                HumanConfirmationStatus.CONFIRMED,
                user.getId());
        return ResponseEntity.ok(describe(projectId));
    }

    /**
     * Patches a criterion's title, target text, target value or status. Fields absent from the
     * body reach the service as null.
     */
    @PatchMapping("/success-criteria/{criterionId}")
    public ResponseEntity<?> updateCriterion(@CurrentUser UserPrincipal user,
                                             @PathVariable UUID projectId,
                                             @PathVariable UUID criterionId,
                                             @RequestBody Map<String, Object> body) {
        if (!accessManager.hasPermission(user.getId().toString(), projectId, AccessRight.EDIT)) {
            return forbidden();
        }
        // The criterion must be among this project's active criteria. Otherwise an id from another
        // project could be edited under a project where the caller has EDIT; such ids get 404
        // instead.
        if (!belongsToProject(projectId, criterionId)) {
            return ResponseEntity.status(404).body(new ApiErrorResponse(
                    false, "Признак успеха не найден", "ERR_CRITERION_NOT_FOUND"));
        }
        // The service returns an Optional. An empty result is reported with the same 404 body as
        // the membership check.
        return service.updateCriterion(
                criterionId,
                asString(body.get("title")),
                asString(body.get("targetText")),
                asDouble(body.get("targetValue")),
                asString(body.get("status")))
                .<ResponseEntity<?>>map(updated -> ResponseEntity.ok(describe(projectId)))
                .orElseGet(() -> ResponseEntity.status(404).body(new ApiErrorResponse(
                        false, "Признак успеха не найден", "ERR_CRITERION_NOT_FOUND")));
    }

    /**
     * Builds the profile view. With no active profile, desiredOutcome is null, versionNo is 0, and
     * the two JSON keys are left out rather than set to null.
     */
    private Map<String, Object> describe(UUID projectId) {
        Map<String, Object> out = new LinkedHashMap<>();
        service.activeProfile(projectId).ifPresentOrElse(profile -> {
            Map<String, Object> outcome = new LinkedHashMap<>();
            outcome.put("text",               profile.getDesiredOutcome());
            outcome.put("provenance",         profile.getSourceLabel());
            outcome.put("confirmationStatus", profile.getConfirmationStatus());
            out.put("desiredOutcome", outcome);
            out.put("versionNo", profile.getVersionNo());
            out.put("valueDimensionsJson", profile.getValueDimensionsJson());
            out.put("constraintsJson",     profile.getConstraintsJson());
        }, () -> {
            out.put("desiredOutcome", null);
            out.put("versionNo", 0);
        });
        // Criterion rows carry a subset of the fields; description is not included.
        List<Map<String, Object>> criteria = new java.util.ArrayList<>();
        for (ProjectSuccessCriterion criterion : service.activeCriteria(projectId)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id",                 criterion.getId());
            row.put("title",              criterion.getTitle());
            row.put("metricType",         criterion.getMetricType());
            row.put("targetValue",        criterion.getTargetValue());
            row.put("targetText",        criterion.getTargetText());
            row.put("unit",               criterion.getUnit());
            row.put("confirmationStatus", criterion.getConfirmationStatus());
            criteria.add(row);
        }
        out.put("successCriteria", criteria);
        return out;
    }

    /**
     * Linear scan over the project's active criteria. A criterion that exists but is not active
     * counts as not belonging.
     */
    private boolean belongsToProject(UUID projectId, UUID criterionId) {
        for (ProjectSuccessCriterion criterion : service.activeCriteria(projectId)) {
            if (criterionId.equals(criterion.getId())) {
                return true;
            }
        }
        return false;
    }

    private static ResponseEntity<ApiErrorResponse> forbidden() {
        return ResponseEntity.status(403).body(new ApiErrorResponse(
                false, "Нет доступа к проекту", "ERR_NO_PROJECT_ACCESS"));
    }

    /**
     * Non-string JSON values are stringified; for example the number 42 becomes "42", and null
     * stays null.
     */
    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns null both for null input and for text that is not a UUID, such as "abc".
     */
    private static UUID asUuid(Object value) {
        try {
            return value == null ? null : UUID.fromString(String.valueOf(value));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Only JSON numbers convert: 5 gives 5.0, while the string "5" gives null.
     */
    private static Double asDouble(Object value) {
        return value instanceof Number n ? n.doubleValue() : null;
    }
}
