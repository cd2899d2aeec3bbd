package com.eldanix.guesttemplates;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.ai.ModelParams;
import com.eldanix.ai.registry.AiChatCall;
import com.eldanix.ai.registry.AiFeature;
import com.eldanix.ai.registry.Route;
import com.eldanix.aigate.AiEstimate;
import com.eldanix.aigate.AiSpend;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Assembles the guest persona's answerer: the system prompt and one question become
 * chat-completion messages — cold (the completion carries nothing else), so every question is
 * answered independently of every previous one.
 *
 * <p>When an {@link AiSpend} bean is present, the completion runs inside
 * {@link AiSpend#charge}; otherwise {@link AiChatCall#complete} is called directly. Questions are
 * logged to {@code persona_question}.
 */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.persona.enabled", havingValue = "true")
public class GuestPersonaConfig {

	/** Low enough to answer facts like facts, high enough to phrase like a person. */
	static final double TEMPERATURE = 0.3;

	@Bean
	GuestPersonaService guestPersonaService(
			AiChatCall chat,
			ObjectProvider<AiSpend> spend,
			ObjectProvider<AiEstimate> estimate,
			JdbcTemplate jdbc,
			@Value("${layers.persona.daily-answers:2000}") int dailyAnswers) {
		// Each call builds its messages from the system prompt and the question alone, so no
		// earlier exchange is sent.
		GuestPersonaService.Answerer answerer = (system, question) -> {
			Route route = chat.route(AiFeature.ASSISTANT, null);
			// A route without stops cannot be completed, so it fails the same way as no route at
			// all.
			if (route == null || route.stops().isEmpty()) {
				throw new IOException("AI is not configured");
			}
			String model = route.chargedModelId();
			Map<String, Object> body = new LinkedHashMap<>();
			body.put("messages", List.of(
					Map.<String, Object>of("role", "system", "content", system),
					Map.<String, Object>of("role", "user", "content", question)));
			ModelParams.temperature(body, model, TEMPERATURE);
			// Without a spend bean the completion is called uncharged.
			AiSpend charge = spend.getIfAvailable();
			JsonNode root;
			if (charge == null) {
				root = chat.complete(AiFeature.ASSISTANT, route, body).value();
			} else {
				// Estimated up-front (≈ four characters per token); 0 when no estimate bean is
				// available.
				AiEstimate prices = estimate.getIfAvailable();
				AiSpend.Context context = new AiSpend.Context(
						null, null, AiFeature.ASSISTANT.name(), model,
						prices == null ? 0L : prices.editor(
								model, (system.length() + question.length()) / 4));
				root = charge.charge(context, () -> {
					JsonNode answer = chat.complete(AiFeature.ASSISTANT, route, body).value();
					return new AiSpend.Outcome<>(answer, AiSpend.answeredModelOf(answer),
							AiSpend.usageOf(answer.path("usage")));
				});
			}
			// A missing root or missing content yields "", not an exception.
			return root == null ? "" : root.at("/choices/0/message/content").asText("");
		};
		GuestPersonaService.QuestionLog log = (slug, locale, question) ->
				jdbc.update(
						"INSERT INTO persona_question (id, template_slug, locale, question, created_at) VALUES (?, ?, ?, ?, ?)",
						UUID.randomUUID().toString(), slug, locale, question,
						Timestamp.from(Instant.now()));
		return new GuestPersonaService(answerer, log, Clock.systemUTC(), dailyAnswers);
	}
}
