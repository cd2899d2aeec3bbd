/*
 * Lets callers with EDIT access read and save a form's scoring configuration and read the graded
 * results of every attempt. Each endpoint first runs guard, which answers 404 for an unknown form
 * or 403 without EDIT permission, and returns null when the call may proceed. The endpoints then
 * delegate to FormScoringService. Because guard runs inside each try, exceptions from the
 * repository or the access check become 500 responses with an endpoint-specific error code.
 */
package com.eldanix.controller;

import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.payload.request.FormScoringConfigRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.FormRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.FormScoringService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/forms")
@Tag(name = "Forms", description = "Form scoring — weights and correct answers (owner only)")
public class FormScoringController {

	private final FormScoringService scoringService;
	private final AccessManager accessManager;
	private final FormRepository formRepository;
	private final LoggingService loggingService;

	public FormScoringController(FormScoringService scoringService,
								 AccessManager accessManager,
								 FormRepository formRepository,
								 LoggingService loggingService) {
		this.scoringService = scoringService;
		this.accessManager = accessManager;
		this.formRepository = formRepository;
		this.loggingService = loggingService;
	}

	@GetMapping("/{formId}/scoring")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Get scoring settings and the answer key (requires EDIT on the form)")
	public ResponseEntity<Object> getScoring(@PathVariable UUID formId,
											 @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
		try {
			// A non-null value from guard is a finished 404 or 403 response and is returned
			// unchanged, so the service is never called for such callers.
			ResponseEntity<Object> denied = guard(formId, currentUser);
			if (denied != null) {
				return denied;
			}
			return ResponseEntity.ok(scoringService.readConfig(formId));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error reading scoring", "ERR_FORM_SCORING_GET"));
		}
	}

	@PutMapping("/{formId}/scoring")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Save weights and correct answers (requires EDIT on the form)")
	public ResponseEntity<Object> putScoring(@PathVariable UUID formId,
											 @RequestBody FormScoringConfigRequest req,
											 @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
		try {
			ResponseEntity<Object> denied = guard(formId, currentUser);
			if (denied != null) {
				return denied;
			}
			// The body check runs after guard, so an unauthorised caller gets 403 or 404 before
			// any body validation. A JSON null body arrives here as null.
			if (req == null) {
				return ResponseEntity.badRequest()
						.body(new ApiErrorResponse(false, "Body is required", "ERR_FORM_SCORING_BODY"));
			}
			// The caller's id is passed to saveConfig together with the request. What the service
			// does with it is not shown here.
			return ResponseEntity.ok(scoringService.saveConfig(formId, req, currentUser.getId()));
		} catch (IllegalArgumentException ex) {
			// IllegalArgumentException from saveConfig is treated as invalid input, returning 400
			// with the exception's own message and without logging. It must be caught before
			// Exception, which handles everything else as a logged 500.
			return ResponseEntity.badRequest()
					.body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FORM_SCORING_INVALID"));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error saving scoring", "ERR_FORM_SCORING_PUT"));
		}
	}

	@GetMapping("/{formId}/scoring/results")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Marks of every attempt at this form (requires EDIT on the form)")
	public ResponseEntity<Object> getResults(@PathVariable UUID formId,
											@Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
		try {
			ResponseEntity<Object> denied = guard(formId, currentUser);
			if (denied != null) {
				return denied;
			}
			return ResponseEntity.ok(scoringService.readResults(formId));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error reading results", "ERR_FORM_SCORING_RESULTS"));
		}
	}

	/** 404 if the form doesn't exist, 403 if the caller has no EDIT on it. */
	private ResponseEntity<Object> guard(UUID formId, UserPrincipal currentUser) {
		// Existence is checked before permission, so a missing form yields 404 with
		// ERR_FORM_NOT_FOUND for any authenticated caller, whatever their rights.
		if (formRepository.findById(formId).isEmpty()) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, "Form not found", "ERR_FORM_NOT_FOUND"));
		}
		// A denial is logged at info level with the form and user ids before the 403 with ERR403
		// is returned.
		if (!accessManager.hasPermission(currentUser.getId().toString(), formId, AccessRight.EDIT)) {
			loggingService.logInfo("No EDIT on form scoring: " + formId
					+ " for user " + currentUser.getId());
			return ResponseEntity.status(HttpStatus.FORBIDDEN)
					.body(new ApiErrorResponse(false, "No EDIT permission on form", "ERR403"));
		}
		// Null is the signal that the form exists and the caller holds EDIT, so the endpoint may
		// go on.
		return null;
	}
}
