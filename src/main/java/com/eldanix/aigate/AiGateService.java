package com.eldanix.aigate;

import com.eldanix.ai.registry.AiFeature;
import com.eldanix.ai.registry.AiHttp;
import com.eldanix.ai.registry.AiHttpAnswer;
import com.eldanix.ai.registry.AiRouter;
import com.eldanix.ai.registry.HttpResult;
import com.eldanix.ai.registry.Route;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Шлюз вычислений: установка приходит со своим токеном и запросом chat completions,
 * шлюз проверяет её тариф, лимиты и пакет, вызывает модель через маршрутизатор узла,
 * списывает стоимость по {@code usage} ответа и пишет строку учёта {@link AiGateUsage}
 * и проводку в журнале.
 */
@Service
@Profile("!desktop")
public class AiGateService {

    private static final Logger log = LoggerFactory.getLogger(AiGateService.class);

    /** Стартовый тариф (1 USD за миллион токенов) в пересчёте на один токен. */
    private static final long PRICE_MICRO_USD_PER_TOKEN = 1L;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AiGateInstallationRepository installations;
    private final AiGateUsageRepository usages;
    private final AiGateLimits limits;
    private final AiDonorPricing pricing;
    private final AiMarkupRules markupRules;
    private final AiProjectAccounts projects;
    private final AiPurchases purchases;
    private final AiLedger ledger;
    private final AiRouter router;
    private final AiHttp http;

    /** Ответ шлюза: HTTP-статус и JSON-тело. */
    public record Answer(int status, String body) { }

    public AiGateService(AiGateInstallationRepository installations, AiGateUsageRepository usages,
                         AiGateLimits limits, AiDonorPricing pricing, AiMarkupRules markupRules,
                         AiProjectAccounts projects, AiPurchases purchases, AiLedger ledger,
                         AiRouter router, AiHttp http) {
        this.installations = installations;
        this.usages = usages;
        this.limits = limits;
        this.pricing = pricing;
        this.markupRules = markupRules;
        this.projects = projects;
        this.purchases = purchases;
        this.ledger = ledger;
        this.router = router;
        this.http = http;
    }

    public static long priceMicroUsdPerToken() {
        return PRICE_MICRO_USD_PER_TOKEN;
    }

    /** SHA-256 в нижнем hex — так хранится токен установки. */
    public static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Шлюз работает, когда у узла есть модель для вызовов. */
    public boolean enabled() {
        return !router.resolve(AiFeature.PROMPT, null).stops().isEmpty();
    }

    /** Установка по её токену; пустой или неизвестный токен — пусто. */
    public Optional<AiGateInstallation> byToken(String token) {
        if (token == null || token.isBlank()) return Optional.empty();
        return installations.findByTokenHash(sha256(token.trim()));
    }

    /** Один вызов chat completions от имени установки. */
    public Answer complete(AiGateInstallation installation, String body, UUID workspaceId) {
        ObjectNode request;
        try {
            JsonNode parsed = body == null ? null : MAPPER.readTree(body);
            if (!(parsed instanceof ObjectNode object)) {
                return error(400, "AI_GATE_BAD_REQUEST", "Тело должно быть JSON-объектом");
            }
            request = object;
        } catch (Exception e) {
            return error(400, "AI_GATE_BAD_REQUEST", "Тело не разобрано как JSON");
        }
        String requestedModel = request.path("model").asText(null);
        if (installation.isDisabled()) {
            return error(403, "AI_GATE_DISABLED", "Установка отключена");
        }
        long tariff = pricing.tariffFor(installation);
        Long maxPrice = installation.getMaxPriceMicroUsdPerMillion();
        if (maxPrice != null && maxPrice > 0 && tariff > maxPrice) {
            refuse(installation, workspaceId, requestedModel, tariff, AiGateUsage.STATUS_PRICE_ABOVE_MAX, null,
                    "tariff " + tariff + " > max " + maxPrice);
            return error(409, "AI_GATE_PRICE_ABOVE_MAX", "Тариф выше потолка цены установки");
        }
        Optional<AiGateLimits.Exceeded> exceeded = limits.check(installation)
                .or(() -> limits.checkProjectQuota(workspaceId, projects.monthQuotaOf(workspaceId)));
        if (exceeded.isPresent()) {
            AiGateLimits.Exceeded e = exceeded.get();
            refuse(installation, workspaceId, requestedModel, tariff, AiGateUsage.STATUS_LIMIT, e.period(),
                    "used " + e.used() + " of " + e.limit());
            return error(429, "AI_GATE_LIMIT", "Лимит " + e.period() + " исчерпан до " + e.resetsAt());
        }
        if (installation.getBalanceMicroUsd() <= 0) {
            refuse(installation, workspaceId, requestedModel, tariff, AiGateUsage.STATUS_NO_FUNDS, null, null);
            return error(402, "AI_GATE_NO_FUNDS", "Пакет установки исчерпан");
        }

        // Стоимость считается по usage ответа, поэтому поток не запрашивается.
        request.put("stream", false);
        request.remove("stream_options");
        AiFeature feature = request.path("tools").isArray() && !request.path("tools").isEmpty()
                ? AiFeature.ASSISTANT : AiFeature.PROMPT;
        Route route = router.resolve(feature, requestedModel);
        String payload = request.toString();
        com.eldanix.ai.registry.Answer<String> answer;
        try {
            answer = router.execute(route, feature, () -> payload, (stop, json) -> {
                AiHttpAnswer a = http.post(stop.chatUrl(), stop.apiKey(), json);
                if (a.status() == 0) throw new IllegalStateException(a.failure());
                return new HttpResult<>(a.status(), a.body());
            });
        } catch (Exception e) {
            String cause = e.getCause() == null ? e.getMessage() : e.getMessage() + ": " + e.getCause().getMessage();
            refuse(installation, workspaceId, requestedModel, tariff, AiGateUsage.STATUS_UPSTREAM_ERROR, null, cause);
            return error(502, "AI_GATE_UPSTREAM", "Модель не ответила");
        }

        JsonNode root;
        try {
            root = MAPPER.readTree(answer.value());
        } catch (Exception e) {
            refuse(installation, workspaceId, requestedModel, tariff, AiGateUsage.STATUS_UPSTREAM_ERROR, null,
                    "upstream answer is not JSON");
            return error(502, "AI_GATE_UPSTREAM", "Ответ модели не разобран");
        }
        settle(installation, workspaceId, requestedModel, tariff, root,
                answer.answered() == null ? null : answer.answered().modelId());
        return new Answer(200, answer.value());
    }

    /** Списание по usage ответа: пакет, лоты, строка учёта и проводка. */
    private void settle(AiGateInstallation installation, UUID workspaceId, String requestedModel,
                        long tariff, JsonNode root, String stopModel) {
        AiSpend.Usage usage = AiSpend.usageOf(root.path("usage"));
        long tokens = usage.totalTokens();
        long donorBase = AiDonorPricing.costOf(tokens, tariff);
        Optional<AiMarkupRule> rule = markupRules.ruleFor(installation.getId(), LocalDate.now());
        long markup = rule.map(r -> AiMarkupRules.markupForTokens(tokens, donorBase, r)).orElse(0L);
        long cost = donorBase + markup;

        AiGateInstallation fresh = installations.findById(installation.getId()).orElse(installation);
        fresh.setBalanceMicroUsd(fresh.getBalanceMicroUsd() - cost);
        fresh.setUpdatedAt(new Date());
        installations.save(fresh);
        installation.setBalanceMicroUsd(fresh.getBalanceMicroUsd());
        Optional<AiPurchasedResource> lot = purchases.consume(installation.getId(), tokens);

        AiGateUsage row = row(installation, workspaceId, requestedModel, tariff, AiGateUsage.STATUS_OK);
        String answered = AiSpend.answeredModelOf(root);
        row.setAnsweredModel(clip(answered != null ? answered : stopModel, 128));
        row.setModel(clip(stopModel != null ? stopModel : answered, 128));
        row.setPromptTokens(usage.promptTokens());
        row.setCompletionTokens(usage.completionTokens());
        row.setTotalTokens(usage.totalTokens());
        row.setCachedTokens(usage.cachedTokens());
        row.setReasoningTokens(usage.reasoningTokens());
        row.setDonorBaseMicroUsd(donorBase);
        row.setMarkupMicroUsd(markup);
        row.setMarkupRuleId(rule.map(AiMarkupRule::getId).orElse(null));
        row.setCostMicroUsd(cost);
        row.setResourceId(lot.map(AiPurchasedResource::getId).orElse(null));
        if (cost > 0) {
            List<AiLedger.Leg> legs = new ArrayList<>();
            legs.add(AiLedger.Leg.debit("ACCEPTOR_FUNDS", installation.getId(), cost));
            if (donorBase > 0) legs.add(AiLedger.Leg.credit("DONOR_PENDING", null, donorBase));
            if (markup > 0) legs.add(AiLedger.Leg.credit("PLATFORM_COMMISSION", null, markup));
            try {
                row.setOperationId(ledger.post("USAGE", "AI_GATE_USAGE", row.getId(), legs));
            } catch (RuntimeException e) {
                log.error("ai-gate: проводка по вызову {} не записана: {}", row.getId(), e.toString());
            }
        }
        usages.save(row);
    }

    /** Строка учёта отказа; вызов модели не делался или не удался. */
    private void refuse(AiGateInstallation installation, UUID workspaceId, String requestedModel, long tariff,
                        String status, String period, String error) {
        AiGateUsage row = row(installation, workspaceId, requestedModel, tariff, status);
        row.setRefusedPeriod(period);
        row.setErrorText(clip(error, 500));
        row.setTotalTokens(0);
        row.setCostMicroUsd(0L);
        usages.save(row);
    }

    private static AiGateUsage row(AiGateInstallation installation, UUID workspaceId, String requestedModel,
                                   long tariff, String status) {
        AiGateUsage row = new AiGateUsage();
        row.setId(UUID.randomUUID());
        row.setInstallationId(installation.getId());
        row.setWorkspaceId(workspaceId);
        row.setFeature(AiGateUsage.FEATURE_GATE);
        row.setRequestedModel(clip(requestedModel, 128));
        row.setModel(clip(requestedModel, 128));
        row.setTariffMicroUsdPerMillion(tariff);
        row.setStatus(status);
        row.setCreatedAt(new Date());
        return row;
    }

    private static String clip(String value, int max) {
        return value == null || value.length() <= max ? value : value.substring(0, max);
    }

    private static Answer error(int status, String code, String message) {
        try {
            return new Answer(status, MAPPER.writeValueAsString(
                    Map.of("error", Map.of("code", code, "message", message))));
        } catch (Exception e) {
            return new Answer(status, "{\"error\":{\"code\":\"" + code + "\"}}");
        }
    }
}
