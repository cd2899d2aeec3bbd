package com.eldanix.aigate;

import com.eldanix.ai.registry.AiProviders;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * On startup, logs an error for every model address and key pair where one points to the gate
 * and the other does not.
 */
@Component
@Profile("!desktop")
public class AiGateWiringCheck {
	
	private static final Logger log = LoggerFactory.getLogger(AiGateWiringCheck.class);
	
	/** Prefix of an installation token. */
	static final String INSTALLATION_TOKEN_PREFIX = "sk-layers-";
	
	/** Path fragment that marks an address as the gate. */
	static final String GATE_PATH = "/v1/ai-gate/";
	
	private final String url;
	
	private final String key;
	
	// May be null; then only the configured url and key are checked.
	private final AiProviders providers;
	
	/**
	 * Both properties default to empty, so a missing setting arrives as an empty string, not null.
	 */
	public AiGateWiringCheck(
			@Value("${openai.url:}") String url,
			@Value("${openai.api-key:}") String key,
			AiProviders providers) {
		this.url = url;
		this.key = key;
		this.providers = providers;
	}
	
	/**
	 * Describes how the address and the key disagree about the gate, or returns null when they agree.
	 */
	static String mismatch(String url, String key) {
		// The gate is recognised only by the key prefix and by the path fragment appearing
		// anywhere in the url, not by host.
		boolean installationToken = key != null && key.startsWith(INSTALLATION_TOKEN_PREFIX);
		boolean gateUrl = url != null && url.contains(GATE_PATH);
		// Reported even when the url is blank. describe puts a placeholder text in place of a
		// blank url.
		if (installationToken && !gateUrl) {
			return "\u043a\u043b\u044e\u0447 \u043f\u043e\u0445\u043e\u0436 \u043d\u0430 \u0442\u043e\u043a\u0435\u043d \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438 (sk-layers-\u2026), \u0430 \u0430\u0434\u0440\u0435\u0441 \u043c\u043e\u0434\u0435\u043b\u0438 \u0432\u0435\u0434\u0451\u0442 \u043d\u0435 \u0432 \u0448\u043b\u044e\u0437: "
					+ describe(url) + ". \u0412\u043d\u0435\u0448\u043d\u0438\u0439 \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440 \u0442\u0430\u043a\u043e\u0439 \u043a\u043b\u044e\u0447 \u043d\u0435 \u043f\u0440\u0438\u043c\u0435\u0442, \u0438 "
					+ "\u043e\u0442\u043a\u0430\u0437 \u0431\u0443\u0434\u0435\u0442 \u043f\u0440\u043e \u043a\u043b\u044e\u0447, \u0430 \u043d\u0435 \u043f\u0440\u043e \u0430\u0434\u0440\u0435\u0441";
		}
		// A gate url with a blank key is not reported. Only a non-blank key without the prefix
		// counts.
		if (!installationToken && gateUrl && key != null && !key.isBlank()) {
			return "\u0430\u0434\u0440\u0435\u0441 \u0432\u0435\u0434\u0451\u0442 \u0432 \u0448\u043b\u044e\u0437, \u0430 \u043a\u043b\u044e\u0447 \u043d\u0435 \u043f\u043e\u0445\u043e\u0436 \u043d\u0430 \u0442\u043e\u043a\u0435\u043d \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438: "
					+ "\u0448\u043b\u044e\u0437 \u0447\u0443\u0436\u043e\u0439 \u043a\u043b\u044e\u0447 \u043d\u0435 \u0443\u0437\u043d\u0430\u0435\u0442 \u0438 \u043e\u0442\u0432\u0435\u0442\u0438\u0442 401";
		}
		return null;
	}
	
	private static String describe(String url) {
		return url == null || url.isBlank() ? "\u043d\u0435 \u0437\u0430\u0434\u0430\u043d" : url;
	}
	
	/**
	 * Runs once, after the context is ready. It only logs, so a mismatch never stops startup.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void checkOnStartup() {
		for (Pair pair : pairs()) {
			String problem = mismatch(pair.url(), pair.key());
			if (problem != null) {
				// One error line for each mismatched pair.
				log.error("ai-gate: \u0443\u0437\u0435\u043b \u043f\u0435\u0440\u0435\u0432\u0435\u0434\u0451\u043d \u043d\u0430 \u0448\u043b\u044e\u0437 \u043d\u0430\u043f\u043e\u043b\u043e\u0432\u0438\u043d\u0443 — {}", problem);
			}
		}
	}
	
	/** A model address with the key used for it. */
	record Pair(String url, String key) {
	}
	
	/**
	 * One pair per registered provider, or the configured url and key when there are no providers.
	 */
	List<Pair> pairs() {
		// Falls back to the configured url and key when there is no provider registry.
		if (providers == null) {
			return List.of(new Pair(url, key));
		}
		List<Pair> pairs = new ArrayList<>();
		// Each provider's key is looked up by its row id.
		providers.all().forEach(row ->
				pairs.add(new Pair(row.getUrl(), providers.apiKeyOf(row.getId()))));
		// A registry with no rows also falls back to the configured pair.
		return pairs.isEmpty() ? List.of(new Pair(url, key)) : pairs;
	}
	
}
