package com.eldanix.service.meetinganalysis.ai;

import com.eldanix.ai.registry.AiFeature;
import com.eldanix.ai.registry.AiRouter;
import com.eldanix.ai.registry.Route;
import com.eldanix.ai.registry.Stop;
import com.eldanix.aigate.AiSpend;
import com.eldanix.service.meetinganalysis.heavy.MeetingHeavyAnalysisGate;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Picks the client that speaks a stage's protocol, and runs its attempts.
 *
 * <p>This is the one place that turns <em>a stage</em> into <em>a configured
 * call</em>, so it is the one place that knows which stages are switched off:
 * an unconfigured stage is answered here with a {@code FAILED} that names the
 * fact, and the caller does not have to ask.
 */
@Component
public class MeetingAiClientRouter {

    private static final Logger log = LoggerFactory.getLogger(MeetingAiClientRouter.class);

    private final Map<String, MeetingAiClient> clientsByProtocol;
    private final MeetingAiCallRecorder recorder;

    /**
     * Spend accounting for each call. Optional, so the router can be built
     * without it.
     */
    @Autowired(required = false)
    private MeetingAiSpend meetingAiSpend;

    /**
     * Refuses stages for videos whose heavy analysis is not allowed. Optional,
     * so the router can be built without it.
     */
    @Autowired(required = false)
    private MeetingHeavyAnalysisGate heavyAnalysisGate;

    /**
     * Keeps meetings whose room opted out of external processing away from the
     * model. Optional, so the router can be built without it.
     */
    @Autowired(required = false)
    private MeetingExternalProcessingGate externalProcessingGate;

    /**
     * Resolves an address for a stage that has no usable configuration of its
     * own. {@code null} on a node without it, where {@link #withRoute} returns
     * the configuration untouched.
     */
    @Autowired(required = false)
    private AiRouter aiRouter;

    public MeetingAiClientRouter(List<MeetingAiClient> clients, MeetingAiCallRecorder recorder) {
        this.clientsByProtocol = clients.stream()
                .collect(Collectors.toMap(
                        client -> client.protocol().toUpperCase(Locale.ROOT),
                        Function.identity()));
        this.recorder = recorder;
    }

    /**
     * Call a stage and come back with its response.
     *
     * <p>{@code counts} is what the stage produced <em>after</em> validation —
     * accepted, unverified, rejected — and is recorded alongside each attempt.
     * A caller with nothing to count passes
     * {@link MeetingAiCallRecorder.Counts#none()}.
     *
     * @return the last response, which is a failure rather than an exception
     *         for an unconfigured, gated or refused stage
     */
    public MeetingAiResponse call(MeetingAiRequest request, MeetingAiCallRecorder.Counts counts) {
        StageModelConfig config = withRoute(request.modelConfig());
        if (config == null) {
            return unconfigured(request, "STAGE_NOT_CONFIGURED");
        }

        MeetingAiClient client = clientsByProtocol.get(
                config.protocol() == null ? "" : config.protocol().toUpperCase(Locale.ROOT));
        if (client == null) {
            log.warn("No client speaks protocol {} for stage {}; the stage is skipped, not silently empty.",
                    config.protocol(), request.stage());
            return unconfigured(request, "UNKNOWN_PROTOCOL");
        }

        // No paid call leaves for a video the heavy-analysis gate does not allow.
        if (heavyAnalysisGate != null && !heavyAnalysisGate.allows(request.videoId())) {
            heavyAnalysisGate.logRefusal(String.valueOf(request.stage()), request.videoId());
            return unconfigured(request, "HEAVY_ANALYSIS_NOT_REQUESTED");
        }

        // And none for a meeting whose room has opted out of external processing.
        if (externalProcessingGate != null && !externalProcessingGate.allows(request.videoId())) {
            return unconfigured(request, "CONFIDENTIALITY_FORBIDS_EXTERNAL_PROCESSING");
        }

        if (!config.isUsable()) {
            return unconfigured(request, "STAGE_NOT_CONFIGURED");
        }

        // One reservation spans every attempt and is closed exactly once.
        AiSpend.Reservation reservation = null;
        if (meetingAiSpend != null) {
            try {
                reservation = meetingAiSpend.reserve(request.videoId(), config.model());
            } catch (AiSpend.Refused refused) {
                // A refusal is returned as a failed response, not thrown.
                return unconfigured(request, refused.code());
            }
        }
        try {
            return attempts(request, config, client, counts, reservation);
        } finally {
            if (reservation != null) {
                reservation.close();
            }
        }
    }

    /**
     * Whether this stage can be called at all.
     *
     * <p>Exposed so a caller can skip a stage — and say so — <em>before</em> it
     * spends anything on a stage that has no model. The check goes through the
     * route, because a stage the router can fill in is one that can be served.
     */
    public boolean canServe(StageModelConfig config) {
        StageModelConfig routed = withRoute(config);
        return routed != null && routed.isUsable();
    }

    /**
     * Fill in an address for a stage whose configuration is not usable.
     *
     * <p>A usable configuration is kept untouched, and so is any configuration
     * when there is no router. Only blank parts are taken from the route.
     */
    private StageModelConfig withRoute(StageModelConfig config) {
        if (config == null || aiRouter == null || config.isUsable()) {
            return config;
        }
        Route route = aiRouter.resolve(AiFeature.MEETING_ANALYSIS, config.model());
        if (route.stops().isEmpty()) {
            // No resolved endpoint: the stage stays as it was, and so unconfigured.
            return config;
        }
        Stop stop = route.stops().getFirst();
        // A stage without an endpoint of its own is sent as chat, unless the
        // route's provider is openai, where the stage's protocol is kept.
        String protocol = blank(config.endpoint()) && !"openai".equals(stop.provider().getType())
                ? "CHAT"
                : config.protocol();
        boolean responses = "RESPONSES".equalsIgnoreCase(protocol);
        return new StageModelConfig(
                blank(config.provider()) ? stop.provider().getType() : config.provider(),
                protocol,
                blank(config.model()) ? stop.modelId() : config.model(),
                blank(config.endpoint())
                        ? stop.endpoint(responses ? "/responses" : "/chat/completions")
                        : config.endpoint(),
                blank(config.apiKey()) ? stop.apiKey() : config.apiKey(),
                config.maxOutputTokens(),
                config.reasoningEffort(),
                config.verbosity(),
                config.supportsReasoning(),
                config.supportsVerbosity(),
                config.store(),
                config.connectTimeoutMs(),
                config.readTimeoutMs(),
                config.maxAttempts());
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private MeetingAiResponse attempts(MeetingAiRequest request, StageModelConfig config,
                                       MeetingAiClient client, MeetingAiCallRecorder.Counts counts,
                                       AiSpend.Reservation reservation) {
        int attempts = Math.max(1, config.maxAttempts());
        MeetingAiResponse last = null;
        boolean settled = false;

        for (int attempt = 1; attempt <= attempts; attempt++) {
            MeetingAiRequest attemptRequest = new MeetingAiRequest(
                    request.stage(),
                    request.promptVersion(),
                    request.instructions(),
                    request.input(),
                    request.schema(),
                    request.schemaName(),
                    config,
                    request.analysisRunId(),
                    request.videoId(),
                    request.transcriptRevisionId(),
                    request.windowIndex(),
                    attempt);

            Date startedAt = new Date();
            last = client.execute(attemptRequest);
            // Every attempt is written down, including the ones that were retried.
            recorder.record(attemptRequest, last, startedAt, counts);

            // Settle as soon as the model answered, whatever the verdict on the
            // answer: one that is later rejected still produced output.
            settled |= settle(reservation, last);

            if (!worthRetrying(last) || attempt == attempts) {
                break;
            }
            log.info("Retrying a meeting analysis stage. stage={} window={} attempt={} status={} reason={}",
                    request.stage(), request.windowIndex(), attempt, last.status(),
                    last.errorCode() == null ? last.incompleteReason() : last.errorCode());
        }
        if (reservation != null && !settled) {
            // No attempt produced an answer, so the reservation is marked failed.
            reservation.fail(refusalTextOf(last));
        }
        return last;
    }

    /**
     * Settle an attempt whose answer the model actually gave.
     *
     * <p>{@code COMPLETED} and {@code INCOMPLETE} are the outcomes that carry
     * output; {@code REFUSED} and {@code FAILED} are not settled.
     */
    private static boolean settle(AiSpend.Reservation reservation, MeetingAiResponse response) {
        if (reservation == null || response == null) {
            return false;
        }
        if (!MeetingAiResponse.STATUS_COMPLETED.equals(response.status())
                && !MeetingAiResponse.STATUS_INCOMPLETE.equals(response.status())) {
            return false;
        }
        reservation.settle(response.model(), usageOf(response.usage()));
        return true;
    }

    /**
     * Read a normalised usage block in the shape the gate counts in: input,
     * output and reasoning tokens are carried over.
     */
    private static AiSpend.Usage usageOf(MeetingAiUsage usage) {
        if (usage == null) {
            return AiSpend.Usage.tokens(0, 0);
        }
        return new AiSpend.Usage(
                count(usage.inputTokens()),
                0,
                count(usage.outputTokens()),
                count(usage.reasoningTokens()),
                0);
    }

    private static int count(Long tokens) {
        if (tokens == null || tokens <= 0) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, tokens);
    }

    private static String refusalTextOf(MeetingAiResponse response) {
        if (response == null) {
            return "стадия не дошла до модели";
        }
        return response.errorCode() == null ? String.valueOf(response.status()) : response.errorCode();
    }

    private static boolean worthRetrying(MeetingAiResponse response) {
        if (MeetingAiResponse.STATUS_REFUSED.equals(response.status())) {
            // A refusal is the model succeeding at refusing; asking again does
            // not change that.
            return false;
        }
        if (MeetingAiResponse.STATUS_INCOMPLETE.equals(response.status())) {
            // The answer was cut off; asking again just pays again.
            return false;
        }
        return MeetingAiResponse.STATUS_FAILED.equals(response.status());
    }

    private static MeetingAiResponse unconfigured(MeetingAiRequest request, String errorCode) {
        StageModelConfig config = request.modelConfig();
        return new MeetingAiResponse(
                config == null ? null : config.provider(),
                config == null ? null : config.protocol(),
                config == null ? null : config.model(),
                null,
                null,
                null,
                null,
                MeetingAiResponse.STATUS_FAILED,
                null,
                null,
                MeetingAiUsage.empty(),
                0L,
                null,
                errorCode,
                "Stage " + request.stage() + " has no usable model configuration on this node",
                Map.of());
    }
}
