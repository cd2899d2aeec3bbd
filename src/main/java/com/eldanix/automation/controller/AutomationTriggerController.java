/*
 * Serves create, read, update and delete of automation triggers over HTTP, and every endpoint
 * requires an authenticated caller and goes through the trigger repository. Failures become
 * ApiErrorResponse bodies: an unknown id gives 404 with code ERR508, and any other exception is
 * logged and becomes a generic 500 from internalServerError. Create and update both point each
 * action back at its trigger before saving, because the action side owns the link and would
 * otherwise be stored without a parent.
 */
package com.eldanix.automation.controller;

import com.eldanix.automation.events.AutomationAction;
import com.eldanix.automation.events.AutomationTrigger;
import com.eldanix.automation.repository.AutomationTriggerRepository;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/automation/triggers")
@Tag(name = "Automation Triggers", description = "Automation trigger management endpoints")
@Profile("server")
public class AutomationTriggerController {

	private final AutomationTriggerRepository triggerRepo;
	private final LoggingService loggingService;

	public AutomationTriggerController(final AutomationTriggerRepository triggerRepo,
			final LoggingService loggingService) {
		this.triggerRepo = triggerRepo;
		this.loggingService = loggingService;
	}

	/**
	 * Loads every trigger into one list with no paging; the count is only logged.
	 */
	@GetMapping
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Get all automation triggers")
	public ResponseEntity<Object> getAll() {
		try {
			final List<AutomationTrigger> triggers = triggerRepo.findAll();
			loggingService.logInfo("Retrieved " + triggers.size() + " automation triggers");
			return ResponseEntity.ok(triggers);
		} catch (Exception e) {
			loggingService.logException(e);
			return internalServerError();
		}
	}

	/**
	 * orElseThrow turns an empty lookup into NoSuchElementException, whose message
	 * MSG_TRIGGER_NOT_FOUND becomes the message of the 404 body.
	 */
	@GetMapping("/{id}")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Get automation trigger by id")
	public ResponseEntity<Object> getOne(@PathVariable final UUID id) {
		try {
			final AutomationTrigger trigger = triggerRepo.findById(id)
					.orElseThrow(() -> new NoSuchElementException("MSG_TRIGGER_NOT_FOUND"));
			return ResponseEntity.ok(trigger);
		} catch (NoSuchElementException e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, e.getMessage(), "ERR508"));
		} catch (Exception e) {
			loggingService.logException(e);
			return internalServerError();
		}
	}

	@PostMapping
	@PreAuthorize("isAuthenticated()")
	@Transactional
	@Operation(summary = "Create automation trigger")
	public ResponseEntity<Object> create(@RequestBody final AutomationTrigger trigger) {
		try {
			// Any id sent in the body is replaced, so the request cannot reach the row of an
			// existing trigger.
			trigger.setId(UUID.randomUUID());
			// Must run before save: the mapping stores the link held by each action, not the list,
			// so unlinked actions would be saved without their trigger.
			bindActionsToTrigger(trigger);
			final AutomationTrigger saved = triggerRepo.save(trigger);
			loggingService.logInfo("Created automation trigger with id: " + saved.getId());
			return ResponseEntity.status(HttpStatus.CREATED).body(saved);
		} catch (Exception e) {
			loggingService.logException(e);
			return internalServerError();
		}
	}

	@PutMapping("/{id}")
	@PreAuthorize("isAuthenticated()")
	@Transactional
	@Operation(summary = "Update automation trigger")
	public ResponseEntity<Object> update(@PathVariable final UUID id,
			@RequestBody final AutomationTrigger updated) {
		try {
			// Copies the editable fields onto the loaded, managed entity instead of saving the
			// request body, so the stored id stays and any id in the body is ignored.
			final AutomationTrigger saved = triggerRepo.findById(id).map(t -> {
				t.setName(updated.getName());
				t.setCollection(updated.getCollection());
				t.setEventType(updated.getEventType());
				t.setCondition(updated.getCondition());
				t.setActive(updated.isActive());

				// Replace actions on the managed instance
				final List<AutomationAction> incoming = updated.getActions() != null
						? new ArrayList<>(updated.getActions())
						: new ArrayList<>();
				// The existing list is cleared in place rather than replaced, which keeps the
				// collection Hibernate tracks; with orphan removal, actions dropped from it are
				// deleted. A null or missing actions field in the request therefore removes all
				// actions.
				if (t.getActions() == null) {
					t.setActions(new ArrayList<>());
				} else {
					t.getActions().clear();
				}
				// Each incoming action is linked to the stored trigger t, not to the request
				// object, before it is added.
				for (AutomationAction a : incoming) {
					a.setTrigger(t);
					t.getActions().add(a);
				}
				return triggerRepo.save(t);
			}).orElseThrow(() -> new NoSuchElementException("MSG_TRIGGER_NOT_FOUND"));
			loggingService.logInfo("Updated automation trigger with id: " + saved.getId());
			return ResponseEntity.ok(saved);
		} catch (NoSuchElementException e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, e.getMessage(), "ERR508"));
		} catch (Exception e) {
			loggingService.logException(e);
			return internalServerError();
		}
	}

	@DeleteMapping("/{id}")
	@PreAuthorize("isAuthenticated()")
	@Transactional
	@Operation(summary = "Delete automation trigger")
	public ResponseEntity<Object> delete(@PathVariable final UUID id) {
		try {
			// Existence is checked first so a missing id answers 404 instead of reaching
			// deleteById; the cascade on actions removes them along with the trigger.
			if (!triggerRepo.existsById(id)) {
				loggingService.logInfo("Attempted delete with non-existent id: " + id);
				return ResponseEntity.status(HttpStatus.NOT_FOUND)
						.body(new ApiErrorResponse(false, "MSG_TRIGGER_NOT_FOUND", "ERR508"));
			}
			triggerRepo.deleteById(id);
			loggingService.logInfo("Deleted automation trigger with id: " + id);
			// Success reuses ApiErrorResponse with its flag set to true and code 1.
			return ResponseEntity
					.ok(new ApiErrorResponse(true, "Automation trigger deleted", "1"));
		} catch (Exception e) {
			loggingService.logException(e);
			return internalServerError();
		}
	}

	// ===== Helpers =====
	private static void bindActionsToTrigger(final AutomationTrigger trigger) {
		if (trigger == null || trigger.getActions() == null)
			return;
		for (AutomationAction a : trigger.getActions()) {
			a.setTrigger(trigger);
		}
	}

	/**
	 * Every unexpected failure gets this same fixed message and code ERR03; callers send the
	 * details only to the log.
	 */
	private static ResponseEntity<Object> internalServerError() {
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
				.body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR03"));
	}

}
