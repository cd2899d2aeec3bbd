/*
 * REST endpoints for the Dela document signing flow, available only under the server profile. They
 * cover status, hint events, emailing a confirmation code, signing with that code, downloading the
 * signed PDF and emailing it onward. Each handler pulls optional fields from a loosely typed JSON
 * map and calls the service with the authenticated user's id. Results go through run, and errors
 * go through failure. Successes become uncacheable 200 responses. Errors become ApiErrorResponse
 * bodies with a status and code chosen by exception type.
 */
package com.eldanix.delasign;

import com.eldanix.config.ErrorCodes;
import com.eldanix.esign.ESignService;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.ClientIpResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** «Подписать документ» — эндпоинты документа Dela. Только server. */
@RestController
@Profile("server")
public class DelaSignController {
	private final DelaSignService service;
	private final LoggingService log;

	public DelaSignController(DelaSignService service, LoggingService log) {
		this.service = service;
		this.log = log;
	}

	@GetMapping("/v1/dela-sign/{attachmentId}")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Dela document: can it be signed, was the hint shown, is it signed")
	public ResponseEntity<Object> status(@PathVariable UUID attachmentId,
	                                     @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
		return run(() -> service.status(attachmentId, user.getId()));
	}

	@PostMapping("/v1/dela-sign/{attachmentId}/hint")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Skrepochka «Sign the document» hint shown or clicked (once per object)")
	public ResponseEntity<Object> hint(@PathVariable UUID attachmentId,
	                                   @RequestBody(required = false) Map<String, Object> body,
	                                   @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
		// A missing body or event becomes an empty string, never null. Any other value is
		// stringified with toString, so a JSON number 3 arrives as "3".
		String event = body == null || body.get("event") == null ? "" : body.get("event").toString();
		return run(() -> service.hint(attachmentId, user.getId(), event));
	}

	@PostMapping("/v1/dela-sign/{attachmentId}/code")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Send the signing confirmation code by email")
	public ResponseEntity<Object> code(@PathVariable UUID attachmentId,
	                                   @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
		return run(() -> service.requestCode(attachmentId, user.getId()));
	}

	@PostMapping("/v1/dela-sign/{attachmentId}/sign")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Sign the Dela document with the emailed code")
	public ResponseEntity<Object> sign(@PathVariable UUID attachmentId,
	                                   @RequestBody(required = false) Map<String, Object> body,
	                                   @Parameter(hidden = true) @CurrentUser UserPrincipal user,
	                                   HttpServletRequest request) {
		// The code defaults to an empty string, while method stays null when absent.
		String code = body == null || body.get("code") == null ? "" : body.get("code").toString();
		String method = body == null || body.get("method") == null ? null : body.get("method").toString();
		// The client IP is resolved from the request here and handed to the service along with the
		// code.
		return run(() -> service.sign(attachmentId, user.getId(), code, method,
				ClientIpResolver.resolve(request)));
	}

	@GetMapping("/v1/dela-sign/{attachmentId}/pdf")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Signed PDF copy: signer, date and SHA-256 are printed on it")
	public ResponseEntity<Object> pdf(@PathVariable UUID attachmentId,
	                                  @RequestParam(value = "lang", required = false) String lang,
	                                  @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
		// This handler bypasses run because it needs a binary body and custom headers. Errors
		// still go through failure.
		try {
			DelaSignService.Pdf pdf = service.signedPdf(attachmentId, user.getId(), lang);
			// no-store keeps the signed copy out of caches. Passing UTF-8 to filename lets
			// ContentDisposition encode non-ASCII file names for the download.
			return ResponseEntity.ok()
				.contentType(MediaType.APPLICATION_PDF)
				.cacheControl(CacheControl.noStore())
				.header("Content-Disposition",
					ContentDisposition.attachment().filename(pdf.fileName(), StandardCharsets.UTF_8)
						.build().toString())
				.body(pdf.content());
		} catch (Exception e) {
			return failure(e);
		}
	}

	@PostMapping("/v1/dela-sign/{attachmentId}/send")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Email the signed document to an address the person typed, copy to self")
	public ResponseEntity<Object> send(@PathVariable UUID attachmentId,
	                                   @RequestBody(required = false) Map<String, Object> body,
	                                   @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
		// The recipient defaults to an empty string, and lang stays null when absent.
		String to = body == null || body.get("to") == null ? "" : body.get("to").toString();
		String lang = body == null || body.get("lang") == null ? null : body.get("lang").toString();
		return run(() -> service.send(attachmentId, user.getId(), to, lang));
	}

	/**
	 * Wraps any result in a 200 response marked no-store. Every exception, checked or not, is
	 * turned into an error response by failure.
	 */
	private ResponseEntity<Object> run(Call call) {
		try {
			return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(call.get());
		} catch (Exception e) {
			return failure(e);
		}
	}

	/** Код ошибки для фронта; неизвестные ошибки логируются и отдаются как 500. */
	private ResponseEntity<Object> failure(Exception e) {
		// E-signature errors carry their own HTTP status, code and details, which are passed
		// through to the client unchanged.
		if (e instanceof ESignService.ESignException esign) {
			return ResponseEntity.status(esign.status()).body(
				new ApiErrorResponse(false, esign.getMessage(), esign.code(), null, null, esign.details()));
		}
		// Storage-limit errors map to 507, with a code derived from the exception.
		if (e instanceof StorageLimitExceededException storage) {
			return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE)
				.body(new ApiErrorResponse(false, storage.getMessage(), ErrorCodes.forStorageLimit(storage)));
		}
		// Only unrecognized exceptions are logged. The client gets a fixed message and the code
		// ERR_DELA_INTERNAL, not the exception text.
		log.logException(e);
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
			.body(new ApiErrorResponse(false, "Ошибка подписи", "ERR_DELA_INTERNAL"));
	}

	/**
	 * Like a Supplier, but allowed to throw checked exceptions, so handler lambdas can call
	 * service methods that declare them.
	 */
	@FunctionalInterface
	interface Call {
		Object get() throws Exception;
	}
}
