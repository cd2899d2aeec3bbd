/*
 * Serves a submission's learning path under the same /v1/forms/data base path, with routes to read
 * it and to set a topic's completion. FormLearningPathService does the work, and each endpoint
 * maps an empty Optional to a 404 with ERR_SUBMISSION_NOT_FOUND.
 */
package com.eldanix.controller;

import com.eldanix.forms.learning.FormLearningPathService;
import com.eldanix.payload.response.ApiErrorResponse;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor
@RequestMapping("/v1/forms/data")
public class FormLearningPathController {

	private final FormLearningPathService service;

	@GetMapping("/{formId}/submissions/{submissionId}/learning-path")
	public ResponseEntity<?> learningPath(
			@PathVariable UUID formId,
			@PathVariable UUID submissionId) {
		return service.build(formId, submissionId)
				.<ResponseEntity<?>>map(ResponseEntity::ok)
				.orElseGet(FormLearningPathController::notFound);
	}

	/**
	 * Mark a topic completed (default `true`) or not-completed (`false`)
	 * within this submission. Returns the updated learning-path so the
	 * frontend can refresh its slice without a separate GET.
	 */
	@PostMapping("/{formId}/submissions/{submissionId}/learning-path/topics/{topicId}")
	public ResponseEntity<?> markTopic(
			@PathVariable UUID formId,
			@PathVariable UUID submissionId,
			@PathVariable String topicId,
			@RequestBody(required = false) TopicCompletionDTO body) {
		// Only an explicit false marks a topic not completed. A missing body, a body without the
		// field, or a JSON null completed all count as true.
		boolean completed = body == null || !Boolean.FALSE.equals(body.getCompleted());
		return service.markCompleted(formId, submissionId, topicId, completed)
				.<ResponseEntity<?>>map(ResponseEntity::ok)
				.orElseGet(FormLearningPathController::notFound);
	}

	private static ResponseEntity<?> notFound() {
		return ResponseEntity.status(HttpStatus.NOT_FOUND)
				.body(new ApiErrorResponse(false,
						"Submission not found", "ERR_SUBMISSION_NOT_FOUND"));
	}

	@Getter
	@Setter
	public static class TopicCompletionDTO {
		/**
		 * Defaults to true so that a body of {} means completed, in line with the null handling in
		 * markTopic.
		 */
		private Boolean completed = true;
	}
}
