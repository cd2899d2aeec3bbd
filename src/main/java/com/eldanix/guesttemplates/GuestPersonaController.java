/*
 * Handles a public POST that passes a visitor's question about a catalog template to the persona
 * service and turns the service's reply status into an HTTP status. The service is looked up once
 * at construction, so without that bean every request answers 404 before the catalog is read.
 * Checks run in order: service present, template and persona found, question non-blank, then the
 * paid ask with the resolved client address.
 */
package com.eldanix.guesttemplates;

import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The persona's public answer endpoint. Unlike a document fetch, it <em>costs</em>: every answered
 * question is a chat completion. Answers 404 when no persona service is configured or the template
 * has no persona.
 */
@RestController
@RequestMapping("/v1/public/templates")
public class GuestPersonaController {

	private final GuestTemplateCatalog catalog;
	private final Optional<GuestPersonaService> service;

	public GuestPersonaController(GuestTemplateCatalog catalog,
			ObjectProvider<GuestPersonaService> service) {
		this.catalog = catalog;
		// The bean is resolved here only once; a persona service that becomes available later is
		// not picked up.
		this.service = Optional.ofNullable(service.getIfAvailable());
	}

	/** {@code visit} is an opaque visit id passed on to the service; it may be absent. */
	public record Ask(String question, String visit) {}

	@PostMapping("/{slug}/persona/ask")
	public ResponseEntity<Object> ask(@PathVariable String slug,
			@RequestBody(required = false) Ask body, HttpServletRequest request) {
		if (service.isEmpty())
			return notFound();
		Optional<GuestTemplateCatalog.Template> doc = catalog.find(slug);
		Optional<GuestTemplatePersona> persona = doc.flatMap(catalog::persona);
		if (persona.isEmpty())
			return notFound();
		// The body is optional, so a missing body, a null question or a whitespace-only question
		// all become empty and get a 400 before any completion is requested.
		String question = body == null || body.question() == null ? "" : body.question().strip();
		if (question.isEmpty())
			return emptyQuestion();
		// The body cannot be null here, because a null body gives an empty question and returns
		// above.
		GuestPersonaService.Reply reply = service.get().ask(
				doc.get(), persona.get(), question, body.visit(), ClientIpResolver.resolve(request));
		HttpStatus status = switch (reply.status()) {
			// A visit limit still answers 200, while address and daily limits answer 429; both
			// carry the same reply body.
			case ANSWERED, VISIT_LIMIT -> HttpStatus.OK;
			case ADDRESS_LIMIT, DAILY_LIMIT -> HttpStatus.TOO_MANY_REQUESTS;
			case UNAVAILABLE -> HttpStatus.SERVICE_UNAVAILABLE;
		};
		return ResponseEntity.status(status).body(GuestPersonaService.body(reply));
	}

	private static ResponseEntity<Object> notFound() {
		return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
				Map.of("error", "Template not found", "code", "ERR_NOT_FOUND"));
	}

	private static ResponseEntity<Object> emptyQuestion() {
		return ResponseEntity.badRequest().body(
				Map.of("error", "Question is empty", "code", "ERR_EMPTY_QUESTION"));
	}
}
