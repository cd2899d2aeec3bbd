/*
 * Exposes the form submission HTTP API under /v1/forms/data, with unauthenticated routes to save
 * an attempt and read its graded result, and authenticated routes to list, restart or bulk-delete
 * submissions and to read statistics as JSON or CSV. A submit request flows through
 * FormDataService for persistence, then optionally through geo enrichment, then through
 * FormScoringService for grading. Every management route first calls mayManage, which requires
 * EDIT access through FormService. The statistics map from buildStatistics feeds both the JSON
 * endpoint and buildCsv.
 */
package com.eldanix.controller;

import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.FormData;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.FormDataService;
import com.eldanix.service.FormScoringService;
import com.eldanix.service.FormService;
import com.eldanix.service.GeoEnrichService;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor
@RequestMapping("/v1/forms/data")
public class FormDataController {

	private final FormDataService formDataService;
	private final FormService formService;
	private final LoggingService logger;
	/**
	 * Spring injects an empty Optional when no GeoEnrichService bean exists, so submit simply
	 * skips enrichment in that case instead of failing at startup.
	 */
	private final Optional<GeoEnrichService> geoEnrichService;
	private final FormScoringService scoringService;

	// --- Public Endpoints ---

	@PostMapping("/{formId}/submissions")
	public ResponseEntity<?> submit(
			@PathVariable UUID formId,
			@RequestBody SubmissionDTO dto,
			HttpServletRequest request) {

		// The IP comes from ClientIpResolver using the raw servlet request, not from the DTO, and
		// is only passed on to the geo enrichment queue.
		String clientIp = extractClientIp(request);

		// Boolean.TRUE.equals turns a null isSubmitted from the JSON body into false, so only an
		// explicit true marks the attempt submitted. The returned entity supplies the id that both
		// enrichment and grading use, so those steps must stay after this call.
		FormData saved = formDataService.saveOrUpdate(
				formId,
				dto.getSubmissionId(),
				dto.getData(),
				dto.getMetadata(),
				dto.getVisitorId(),
				Boolean.TRUE.equals(dto.getIsSubmitted()),
				request.getHeader("User-Agent")
		);

		// Queue geo enrichment for the submission's client IP, if the service is available.
		geoEnrichService.ifPresent(g -> g.enqueue(saved.getId(), clientIp));

		// LinkedHashMap keeps the JSON keys in insertion order: submissionId, isSubmitted,
		// updatedAt, and then result when grading produces one.
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("submissionId", saved.getId());
		body.put("isSubmitted", saved.isSubmitted());
		// Converting through toInstant gives an ISO-8601 UTC string, for example ending in 'Z',
		// whatever the server's time zone is.
		body.put("updatedAt", saved.getUpdatedAt().toInstant().toString());

		// Failure here must NOT break submit — log and return the OK shape
		// with no `result` block.
		try {
			// An empty Optional from grading leaves the body without a result key, as does any
			// exception, so clients must treat result as optional.
			scoringService.gradeSubmission(saved)
					.ifPresent(result -> body.put("result", result));
		}
		catch (Exception ex) {
			logger.logException(ex);
		}

		return ResponseEntity.ok(body);
	}

	@GetMapping("/{formId}/submissions/{submissionId}/result")
	public ResponseEntity<?> result(
			@PathVariable UUID formId,
			@PathVariable UUID submissionId) {
		try {
			// A present result returns 200 with the result itself as the body. An empty one
			// returns 404 with ERR_NO_RESULT, and an exception returns 500 with ERR_RESULT.
			return scoringService.findResult(formId, submissionId)
					.<ResponseEntity<?>>map(ResponseEntity::ok)
					.orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND)
							.body(new ApiErrorResponse(
									false,
									"No graded result for this attempt",
									"ERR_NO_RESULT")));
		}
		catch (Exception ex) {
			logger.logException(ex);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(
							false,
							"Error reading result",
							"ERR_RESULT"));
		}
	}

	/**
	 * True if the caller is logged in and has EDIT access to this form.
	 */
	private boolean mayManage(UUID formId, UserPrincipal userPrincipal) {
		// A null principal or a null id short-circuits to false without calling FormService, so
		// anonymous callers are always denied here rather than throwing.
		return userPrincipal != null && userPrincipal.getId() != null
				&& formService.canAccessForm(
				userPrincipal.getId().toString(), formId, AccessRight.EDIT);
	}

	/** 403 response for callers without access to the form. */
	private ResponseEntity<?> denied() {
		return ResponseEntity.status(HttpStatus.FORBIDDEN)
				.body(new ApiErrorResponse(
						false,
						"No access to this form",
						"ERR_FORBIDDEN"));
	}

	private String extractClientIp(HttpServletRequest request) {
		return ClientIpResolver.resolve(request);
	}

	// --- Admin Endpoints ---

	@PreAuthorize("isAuthenticated()")
	@GetMapping("/{formId}/submissions")
	public ResponseEntity<?> list(
			@PathVariable UUID formId,
			@CurrentUser UserPrincipal userPrincipal) {
		// The access check comes before any data access, so a caller without EDIT gets 403 with
		// ERR_FORBIDDEN and no submission data.
		if (!mayManage(formId, userPrincipal)) {
			return denied();
		}
		return ResponseEntity.ok(formDataService.list(formId));
	}

	@PreAuthorize("isAuthenticated()")
	@DeleteMapping("/{formId}/submissions/{submissionId}")
	public ResponseEntity<?> restart(
			@PathVariable UUID formId,
			@PathVariable UUID submissionId,
			@CurrentUser UserPrincipal userPrincipal) {
		if (!mayManage(formId, userPrincipal)) {
			return denied();
		}
		// Returns 204 with no body. What restarting does to the stored attempt is decided by
		// FormDataService.
		formDataService.restart(formId, submissionId);
		return ResponseEntity.noContent().build();
	}

	@PreAuthorize("isAuthenticated()")
	@DeleteMapping("/{formId}/submissions")
	public ResponseEntity<?> deleteBulk(
			@PathVariable UUID formId,
			@RequestBody List<UUID> ids,
			@CurrentUser UserPrincipal userPrincipal) {
		// Access is checked before the id list is validated, so an unauthorised caller gets 403
		// even when it sends an empty array.
		if (!mayManage(formId, userPrincipal)) {
			return denied();
		}
		// An empty JSON array is rejected with 400 and ERR_IDS_REQUIRED, so deleteSubmissions is
		// never called with nothing to delete.
		if (ids == null || ids.isEmpty()) {
			return ResponseEntity.status(HttpStatus.BAD_REQUEST)
					.body(new ApiErrorResponse(
							false,
							"Array of submissionIds is required",
							"ERR_IDS_REQUIRED"));
		}
		formDataService.deleteSubmissions(formId, ids);
		return ResponseEntity.noContent().build();
	}

	// --- Statistics Endpoints ---

	@PreAuthorize("isAuthenticated()")
	@GetMapping("/{formId}/statistics")
	public ResponseEntity<?> statistics(
			@PathVariable UUID formId,
			@CurrentUser UserPrincipal userPrincipal,
			@RequestParam(required = false) String deviceType,
			@RequestParam(required = false) String os,
			@RequestParam(required = false) String language,
			@RequestParam(required = false) String country,
			@RequestParam(required = false) String dateFrom, // YYYY-MM-DD
			@RequestParam(required = false) String dateTo) { // YYYY-MM-DD
		if (!mayManage(formId, userPrincipal)) {
			return denied();
		}
		try {
			// A YYYY-MM-DD string becomes midnight of that day via java.sql.Date, and an absent
			// parameter stays null. A malformed string makes LocalDate.parse throw, and the catch
			// below turns that into a 500 with ERR_STATS rather than a 400.
			Date from = (dateFrom == null) ? null : java.sql.Date.valueOf(LocalDate.parse(dateFrom));
			Date to   = (dateTo == null) ? null : java.sql.Date.valueOf(LocalDate.parse(dateTo));

			return ResponseEntity.ok(
					formDataService.buildStatistics(formId, deviceType, os, language, country, from, to)
			);
		} catch (Exception ex) {
			logger.logException(ex);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(
							false,
							"Unexpected error while building statistics",
							"ERR_STATS"));
		}
	}

	@PreAuthorize("isAuthenticated()")
	@GetMapping("/{formId}/statistics/export")
	public ResponseEntity<Resource> exportCsv(
			@PathVariable UUID formId,
			@CurrentUser UserPrincipal userPrincipal,
			@RequestParam(required = false) String deviceType,
			@RequestParam(required = false) String os,
			@RequestParam(required = false) String language,
			@RequestParam(required = false) String country,
			@RequestParam(required = false) String dateFrom,
			@RequestParam(required = false) String dateTo) {
		if (!mayManage(formId, userPrincipal)) {
			// Because the declared body type is Resource, a denial here is a bare 403 with no
			// ApiErrorResponse body, unlike the other management routes.
			return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
		}
		try {
			Date from = (dateFrom == null) ? null : java.sql.Date.valueOf(LocalDate.parse(dateFrom));
			Date to   = (dateTo == null) ? null : java.sql.Date.valueOf(LocalDate.parse(dateTo));

			Map<String, Object> st = formDataService.buildStatistics(formId, deviceType, os, language, country, from, to);
			String csv = buildCsv(st);

			// The length is taken from the UTF-8 bytes, not from the string, so non-ASCII country
			// or language names still get a correct Content-Length.
			ByteArrayResource resource = new ByteArrayResource(csv.getBytes(StandardCharsets.UTF_8));
			return ResponseEntity.ok()
					.header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"form-analytics.csv\"")
					.contentType(MediaType.parseMediaType("text/csv"))
					.contentLength(resource.contentLength())
					.body(resource);
		} catch (Exception ex) {
			logger.logException(ex);
			// Any failure, including a bad date or a statistics map of the wrong shape in
			// buildCsv, ends as a 500 with an empty body.
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(null);
		}
	}

	/**
	 * Expects the nested map produced by buildStatistics: an overview map, plus geographicInsights
	 * and deviceAndTimeAnalysis maps whose sections each hold a data list of row maps. A missing
	 * key or a different type throws NullPointerException or ClassCastException, which exportCsv
	 * catches.
	 */
	private String buildCsv(Map<String, Object> st) {
		StringBuilder sb = new StringBuilder();
		// Writes one 'header,value' line. For example, totalViews of 120 becomes 'Total
		// Views,120'. Values go through StringBuilder.append(Object), so a null appears as the
		// text null.
		BiConsumer<String,Object> line = (h,v) -> sb.append(h).append(',').append(v).append('\n');

		// The five overview metrics come first, followed by four tables. Each table is preceded by
		// a blank line, a title line and a column header line, and has one row per entry in its
		// data list.
		Map<?,?> ov = (Map<?,?>) st.get("overview");
		line.accept("Total Views", ov.get("totalViews"));
		line.accept("Total Submissions", ov.get("totalSubmissions"));
		line.accept("Conversion Rate (%)", ov.get("conversionRate"));
		line.accept("Bounce Rate (%)", ov.get("bounceRate"));
		line.accept("Average Completion Time (s)", ov.get("avgCompletionTime"));

		sb.append('\n');
		sb.append("Submissions by Country\nCountry,Submissions\n");
		// Each row map must carry the column key named in the lambda, here country and
		// submissions. A missing key prints null rather than failing.
		List<?> countries = (List<?>) ((Map<?,?>)((Map<?,?>)st.get("geographicInsights")).get("submissionsByCountry")).get("data");
		countries.forEach(o -> { Map<?,?> m = (Map<?,?>) o; sb.append(m.get("country")).append(',').append(m.get("submissions")).append('\n'); });

		sb.append('\n');
		sb.append("Submissions by Language\nLanguage,Submissions\n");
		List<?> langs = (List<?>) ((Map<?,?>)((Map<?,?>)st.get("geographicInsights")).get("submissionsByLanguage")).get("data");
		langs.forEach(o -> { Map<?,?> m = (Map<?,?>) o; sb.append(m.get("language")).append(',').append(m.get("submissions")).append('\n'); });

		sb.append('\n');
		sb.append("Submissions by Device\nDevice,Submissions\n");
		List<?> devices = (List<?>) ((Map<?,?>)((Map<?,?>)st.get("deviceAndTimeAnalysis")).get("deviceDistribution")).get("data");
		devices.forEach(o -> { Map<?,?> m = (Map<?,?>) o; sb.append(m.get("device")).append(',').append(m.get("submissions")).append('\n'); });

		sb.append('\n');
		sb.append("Submissions by Hour\nHour,Submissions\n");
		List<?> hours = (List<?>) ((Map<?,?>)((Map<?,?>)st.get("deviceAndTimeAnalysis")).get("submissionsByHour")).get("data");
		hours.forEach(o -> { Map<?,?> m = (Map<?,?>) o; sb.append(m.get("hour")).append(',').append(m.get("submissions")).append('\n'); });

		return sb.toString();
	}

	// --- DTO for Submissions ---
	@Getter
	@Setter
	public static class SubmissionDTO {
		private UUID submissionId;
		private String data;
		private String metadata;
		private String visitorId;
		/**
		 * The default of false only applies when the JSON omits the field. An explicit null still
		 * arrives as null, which submit handles through Boolean.TRUE.equals.
		 */
		private Boolean isSubmitted = false;
	}
}
