/*
 * Builds the DeloService bean from the topic schemas, a JDBC store, an optional AI writer and an
 * optional e-mail notifier, and registers an hourly cleanup bean that calls back into that
 * service. The writer is a lambda over write(), which resolves the assistant route and builds a
 * chat body. When an AiSpend bean exists, write() wraps the model call in a spend charge, then
 * pulls out the reply text. Both beans exist only under the server profile with
 * layers.delo.enabled set to true.
 */
package com.eldanix.delo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.ModelParams;
import com.eldanix.ai.registry.AiChatCall;
import com.eldanix.ai.registry.AiFeature;
import com.eldanix.ai.registry.Route;
import com.eldanix.aigate.AiEstimate;
import com.eldanix.aigate.AiSpend;
import com.eldanix.reminders.ReminderMailer;

import java.io.IOException;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Wires the case pipeline against live config, and owns the expiry sweep. The
 * module stays off unless {@code layers.delo.enabled} is true.
 */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.delo.enabled", havingValue = "true")
public class DeloConfig {

    /**
     * Feature label recorded in the spend context for each charged writer call.
     */
    static final String SPEND_FEATURE = "CASE_INTERVIEW";

    /** Sampling temperature for the writer calls. */
    static final double TEMPERATURE = 0.2;

    private static final Logger log = LoggerFactory.getLogger(DeloConfig.class);

    /**
     * The public base URL falls back through layers.delo.public-base-url, then
     * layers.guest-templates.public-base-url, then layers.public-url, and finally a local
     * development address. AI writing defaults to on.
     */
    @Bean
    DeloService deloService(AiChatCall chat, ObjectProvider<AiSpend> spend,
                            ObjectProvider<AiEstimate> estimate, ObjectProvider<ReminderMailer> mailer,
                            JdbcTemplate jdbc, ObjectMapper json,
                            @Value("${layers.delo.ai:true}") boolean aiEnabled,
                            @Value("${layers.delo.public-base-url:"
                                + "${layers.guest-templates.public-base-url:"
                                + "${layers.public-url:http://localhost:3000}}}")
                            String publicBaseUrl) {
        // With layers.delo.ai set to false the service is handed a null writer. Otherwise each
        // writer call goes through write() with the same chat client and optional spend and
        // estimate providers.
        DeloService.Writer writer = aiEnabled ? (system, user) -> write(chat, spend, estimate, system, user) : null;
        // Skipped silently when no mailer is available.
        DeloService.Notifier notifier = (email, url, lang) -> {
            // The mailer is looked up on every notification rather than once at wiring time, so a
            // missing mailer drops only that one message.
            ReminderMailer m = mailer.getIfAvailable();
            if (m == null) return;
            // The plain-text and HTML bodies carry the same message, and both embed the case URL
            // passed in by the service.
            String text = "A verified lawyer replied to your case with a price and time.\n\n"
                    + "Open your case to see the offer: " + url + "\n"
                    + "(Use the same browser where you built the case, or the link you saved.)\n\n"
                    + "Layers";
            String html = "<p>A verified lawyer replied to your case with a price and time.</p>"
                    + "<p><a href=\"" + url + "\">Open your case to see the offer</a></p>"
                    + "<p style=\"color:#666\">Use the same browser where you built the case, or the link you saved.</p>"
                    + "<p>Layers</p>";
            m.send(email, "A lawyer replied to your case", html, text, Map.of());
        };
        // Schemas are loaded once, when the bean is created, and the service gets a UTC system
        // clock.
        return new DeloService(DeloSchema.loadAll(json), new JdbcDeloStore(jdbc), writer, notifier,
                Clock.systemUTC(), publicBaseUrl);
    }

    @Bean
    DeloCleanup deloCleanup(DeloService service) {
        return new DeloCleanup(service);
    }

    /** Deletes expired cases once an hour. */
    static final class DeloCleanup {
        private final DeloService service;

        DeloCleanup(DeloService service) {
            this.service = service;
        }

        /**
         * fixedDelay counts from the end of one run to the start of the next, so sweeps never
         * overlap. The first sweep waits 300,000 ms, five minutes after startup.
         */
        @Scheduled(fixedDelay = 3_600_000, initialDelay = 300_000)
        void run() {
            // Runtime failures are logged as a warning with only their message, and later hourly
            // runs still go ahead. A run that removes nothing logs nothing.
            try {
                int n = service.cleanup();
                if (n > 0) log.info("delo: {} expired cases removed", n);
            } catch (RuntimeException e) {
                log.warn("delo: cleanup failed: {}", e.getMessage());
            }
        }
    }

    /**
     * Sends one system/user exchange over the assistant route and returns the
     * reply text. The call is charged through {@link AiSpend} when one is
     * available; without a configured route it fails.
     */
    static String write(AiChatCall chat, ObjectProvider<AiSpend> spend,
                        ObjectProvider<AiEstimate> estimate, String system, String user) throws Exception {
        // Case writing uses the assistant feature's route. A null route, or one with no stops,
        // raises an IOException that reaches the caller as a failed write.
        Route route = chat.route(AiFeature.ASSISTANT, null);
        if (route == null || route.stops().isEmpty()) {
            throw new IOException("AI is not configured");
        }
        String model = route.chargedModelId();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("messages", List.of(Map.of("role", "system", "content", system),
                Map.of("role", "user", "content", user)));
        // Temperature is set through ModelParams using the charged model id rather than put
        // straight into the body.
        ModelParams.temperature(body, model, TEMPERATURE);
        // store=false is added only when every stop on the route has an OpenAI-type provider. A
        // mixed route leaves the field out.
        if (route.stops().stream().allMatch(s -> "openai".equalsIgnoreCase(s.provider().getType()))) {
            body.put("store", false);
        }
        AiSpend charge = spend.getIfAvailable();
        JsonNode root;
        // Without an AiSpend bean the completion goes straight to the chat client and is not
        // charged.
        if (charge == null) {
            root = chat.complete(AiFeature.ASSISTANT, route, body).value();
        } else {
            AiEstimate prices = estimate.getIfAvailable();
            AiSpend.Context context = new AiSpend.Context(
                    null, null, SPEND_FEATURE, model,
                    prices == null ? 0L : prices.editor(model, (system.length() + user.length()) / 4));
            // The charge wraps the actual completion, so the answered model and the reply's usage
            // block are recorded together with the spend.
            root = charge.charge(context, () -> {
                JsonNode answer = chat.complete(AiFeature.ASSISTANT, route, body).value();
                return new AiSpend.Outcome<>(answer, AiSpend.answeredModelOf(answer),
                        AiSpend.usageOf(answer.path("usage")));
            });
        }
        // Reads the first choice's message content. A null reply, or one lacking that path, yields
        // an empty string.
        return root == null ? "" : root.at("/choices/0/message/content").asText("");
    }
}
