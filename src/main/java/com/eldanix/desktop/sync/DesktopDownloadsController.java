/*
 * Exposes the desktop download queue over HTTP under /desktop/downloads, handing each action to
 * DesktopAttachmentDownloadService. List and summary return whatever the service produces. Pause,
 * resume, retry and cancel answer 204 No Content unconditionally, while get and deny turn a
 * negative service result into 404.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.model.DesktopAttachmentDownloadDecision;

import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Profile("desktop")
@RestController
@RequestMapping("/desktop/downloads")
@RequiredArgsConstructor
public class DesktopDownloadsController {

	private final DesktopAttachmentDownloadService downloadService;

	@GetMapping
	public ResponseEntity<List<DesktopDownloadStatusDTO>> list(
			@RequestParam(value = "serverUrl", required = false) String serverUrl,
			@RequestParam(value = "includeFinished", required = false, defaultValue = "false") boolean includeFinished) {
		// serverUrl is optional and is passed through as null when absent; includeFinished
		// defaults to false.
		return ResponseEntity.ok(downloadService.snapshot(serverUrl, includeFinished));
	}

	@GetMapping("/{id}")
	public ResponseEntity<?> get(@PathVariable long id) {
		DesktopDownloadStatusDTO dto = downloadService.get(id);
		// The service signals an unknown id with null, and this becomes an empty 404.
		if (dto == null) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
		}
		return ResponseEntity.ok(dto);
	}

	@PostMapping("/{id}/pause")
	public ResponseEntity<Void> pause(@PathVariable long id) {
		downloadService.pause(id);
		return ResponseEntity.noContent().build();
	}

	@PostMapping("/{id}/resume")
	public ResponseEntity<Void> resume(@PathVariable long id) {
		downloadService.resume(id);
		return ResponseEntity.noContent().build();
	}

	@PostMapping("/{id}/retry")
	public ResponseEntity<Void> retry(@PathVariable long id) {
		downloadService.retry(id);
		return ResponseEntity.noContent().build();
	}

	@PostMapping("/{id}/cancel")
	public ResponseEntity<Void> cancel(@PathVariable long id,
			@RequestParam(value = "deleteLocal", required = false, defaultValue = "false") boolean deleteLocal) {
		// deleteLocal defaults to false and is forwarded unchanged.
		downloadService.cancel(id, deleteLocal);
		return ResponseEntity.noContent().build();
	}

	@GetMapping("/summary")
	public ResponseEntity<?> summary(@RequestParam(value = "serverUrl", required = false) String serverUrl) {
		return ResponseEntity.ok(downloadService.summary(serverUrl));
	}

	@PostMapping("/{id}/deny")
	public ResponseEntity<Void> deny(@PathVariable long id,
			@RequestParam(value = "mode", required = false) String mode,
			@RequestParam(value = "decision", required = false) DesktopAttachmentDownloadDecision.Decision decision,
			@RequestParam(value = "remember", required = false, defaultValue = "true") boolean remember,
			@RequestParam(value = "deleteLocal", required = false, defaultValue = "false") boolean deleteLocal,
			@RequestParam(value = "note", required = false) String note) {
		// A recognised mode string overrides the decision parameter. A blank or unrecognised mode
		// leaves the decision as given.
		DesktopAttachmentDownloadDecision.Decision effective = decision;
		if ((mode != null) && !mode.isBlank()) {
			// Matching ignores case and surrounding space, so " On-Demand " becomes "on-demand"
			// and selects ALWAYS_ON_DEMAND.
			String m = mode.trim().toLowerCase(Locale.ROOT);
			if ("never".equals(m)) {
				effective = DesktopAttachmentDownloadDecision.Decision.NEVER_DOWNLOAD;
			} else if ("on_demand".equals(m) || "ondemand".equals(m) || "on-demand".equals(m)) {
				effective = DesktopAttachmentDownloadDecision.Decision.ALWAYS_ON_DEMAND;
			}
		}
		// With neither a usable mode nor a decision, denying falls back to on-demand rather than
		// never downloading.
		if (effective == null) {
			effective = DesktopAttachmentDownloadDecision.Decision.ALWAYS_ON_DEMAND;
		}
		// remember defaults to true when the parameter is omitted, and note may be null.
		boolean ok = downloadService.deny(id, effective, remember, note, deleteLocal);
		// A false result from the service maps to 404 and true maps to 204.
		return ok ? ResponseEntity.noContent().build() : ResponseEntity.status(HttpStatus.NOT_FOUND).build();
	}
}
