package com.eldanix.aigate;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;

/**
 * Биллинг вызовов ИИ: бронь под оценку, вызов, списание фактической стоимости
 * по {@code usage} ответа, проводки в журнале и строка учёта {@link AiGateUsage}.
 */
@Service
public class AiSpend {

    private static final Logger log = LoggerFactory.getLogger(AiSpend.class);

    /** Отказ до вызова — кредитов меньше оценки или квота исчерпана. */
    public static final String NO_CREDITS = "AI_NO_CREDITS";

    /** Отказ до вызова — исчерпан личный лимит человека. */
    public static final String USER_LIMIT = "AI_USER_LIMIT";

    /** Отказ до вызова — функция выключена политикой. */
    public static final String FEATURE_DISABLED = "AI_FEATURE_DISABLED";

    /** Отказ до вызова — в режиме SALE у вызова нет пространства-плательщика. */
    public static final String NO_WORKSPACE = "AI_NO_WORKSPACE";

    /** object_type проводок этого узла в журнале. */
    private static final String OBJECT_TYPE = "AI_SPEND";

    /** Попыток при оптимистичной блокировке счёта. */
    private static final int LOCK_RETRIES = 3;

    private final AiProjectAccounts accounts;
    private final AiMarkupRules markupRules;
    private final AiLedger ledger;
    private final AiGateUsageRepository usages;
    private final AiSpendPolicy policy;

    /** Режим биллинга. */
    public enum Mode {
        /** Бронь и списание с кошелька пространства (или пула), с наценкой. */
        SALE,
        /** Без брони; перед вызовом проверяется пул. */
        QUOTA,
        /** Без брони и без проверки пула, только учёт. */
        UNLIMITED
    }

    /**
     * Контекст одного вызова.
     *
     * @param workspaceId         пространство-плательщик
     * @param userId              пользователь, сделавший вызов
     * @param feature             функция, от имени которой идёт вызов
     * @param requestedModel      запрошенная модель
     * @param estimateMicroUsd    оценка стоимости в микродолларах (отрицательная приводится к 0)
     * @param operationId         идентификатор операции; {@code null} — выдаётся в {@link #reserve}
     * @param requestedModelRowId строка запрошенной модели в каталоге, если известна
     */
    public record Context(UUID workspaceId, UUID userId, String feature, String requestedModel,
                          long estimateMicroUsd, UUID operationId, UUID requestedModelRowId) {
        public Context {
            // Clamping here keeps fee share, hold and the row's reserved amount non-negative.
            estimateMicroUsd = Math.max(0L, estimateMicroUsd);
        }

        public Context(UUID workspaceId, UUID userId, String feature, String requestedModel,
                       long estimateMicroUsd, UUID operationId) {
            this(workspaceId, userId, feature, requestedModel, estimateMicroUsd, operationId, null);
        }

        public Context(UUID workspaceId, UUID userId, String feature, String requestedModel, long estimateMicroUsd) {
            this(workspaceId, userId, feature, requestedModel, estimateMicroUsd, null, null);
        }

        /** Тот же контекст с заданным operationId. */
        public Context withOperation(UUID operationId) {
            return new Context(workspaceId, userId, feature, requestedModel, estimateMicroUsd, operationId,
                    requestedModelRowId);
        }
    }

    /** Расход вызова: токены и секунды аудио. */
    public record Usage(int promptTokens, int cachedTokens, int completionTokens, int reasoningTokens,
                        int audioSeconds) {
        public static Usage tokens(int promptTokens, int completionTokens) {
            return new Usage(promptTokens, 0, completionTokens, 0, 0);
        }

        public static Usage audio(int audioSeconds) {
            return new Usage(0, 0, 0, 0, audioSeconds);
        }

        /** {@code promptTokens + completionTokens}. */
        public int totalTokens() {
            return promptTokens + completionTokens;
        }
    }

    /** Отказ до вызова с кодом причины. */
    public static final class Refused extends RuntimeException {
        private final String code;

        public Refused(String code, String message) {
            super(message);
            this.code = code;
        }

        public String code() {
            return code;
        }
    }

    /** Результат вызова: значение, ответившая модель и расход. */
    public record Outcome<T>(T value, String answeredModel, Usage usage) { }

    /** Сам вызов модели. */
    @FunctionalInterface
    public interface Call<T> {
        Outcome<T> run() throws Exception;
    }

    /** Итог списания: строка учёта, стоимость, фактически списано и недобор. */
    public record Settled(UUID rowId, long costMicroUsd, long chargedMicroUsd, long overrunMicroUsd) { }

    /**
     * Бронь, вызов и списание фактического. Ошибка вызова записывается строкой учёта
     * и пробрасывается дальше.
     *
     * @throws Refused   если вызов отклонён до запроса
     * @throws Exception ошибка самого вызова
     */
    public <T> T charge(Context ctx, Call<T> call) throws Exception {
        Reservation r = reserve(ctx);
        // reserve runs outside the try, so a Refused writes only its refusal row and never reaches
        // fail or close.
        try {
            Outcome<T> out = call.run();
            r.settle(out.answeredModel(), out.usage());
            return out.value();
        } catch (Exception e) {
            r.fail(e.toString());
            throw e;
        } finally {
            // This runs after settle or fail and returns any reserve left unspent. A second close
            // after fail is a no-op.
            r.close();
        }
    }

    /** Узел {@code usage} ответа → {@link Usage}; отсутствующие поля — 0. */
    public static Usage usageOf(JsonNode usage) {
        if (usage != null && usage.isObject()) {
            return new Usage(
                    usage.path("prompt_tokens").asInt(0),
                    usage.path("prompt_tokens_details").path("cached_tokens").asInt(0),
                    usage.path("completion_tokens").asInt(0),
                    usage.path("completion_tokens_details").path("reasoning_tokens").asInt(0),
                    0);
        }
        // A null or non-object node gives all zeros. Audio seconds never come from JSON.
        return Usage.tokens(0, 0);
    }

    /** Поле {@code model} ответа или {@code null}. */
    public static String answeredModelOf(JsonNode root) {
        return root == null ? null : root.path("model").asText(null);
    }

    public AiSpend(AiProjectAccounts accounts, AiMarkupRules markupRules, AiLedger ledger,
                   AiGateUsageRepository usages, AiCatalog catalog) {
        // Without an explicit policy the service runs in UNLIMITED mode, with every feature
        // allowed.
        this(accounts, markupRules, ledger, usages, AiSpendPolicy.permissive(catalog));
    }

    AiSpend(AiProjectAccounts accounts, AiMarkupRules markupRules, AiLedger ledger,
            AiGateUsageRepository usages, AiCatalog catalog, Mode mode) {
        this(accounts, markupRules, ledger, usages, AiSpendPolicy.of(mode, catalog));
    }

    @Autowired
    public AiSpend(AiProjectAccounts accounts, AiMarkupRules markupRules,
                   AiLedger ledger, AiGateUsageRepository usages, AiSpendPolicy policy) {
        this.accounts = accounts;
        this.markupRules = markupRules;
        this.ledger = ledger;
        this.usages = usages;
        this.policy = policy;
    }

    /** Текущий режим биллинга. */
    public Mode mode() {
        return policy.mode();
    }

    /**
     * Проверки до вызова и бронь под оценку. В режиме SALE оценка удерживается с кошелька
     * пространства (или пула); в остальных режимах брони нет.
     *
     * @throws Refused если вызов не разрешён
     */
    public Reservation reserve(Context ctx) {
        UUID opId = ctx.operationId() == null ? UUID.randomUUID() : ctx.operationId();
        // Checks run in this order: feature, personal limit, then pool or wallet. Each refusal
        // writes its own row status before throwing, and these statuses differ from the Refused
        // codes.
        if (!policy.featureAllowed(ctx.workspaceId(), ctx.feature())) {
            refuse(ctx, opId, "FEATURE_DISABLED",
                    "функция " + ctx.feature() + " выключена");
            throw new Refused(FEATURE_DISABLED, "Эта возможность ИИ выключена");
        }
        if (!policy.userAllows(ctx.workspaceId(), ctx.userId(), ctx.estimateMicroUsd())) {
            refuse(ctx, opId, "LIMIT",
                    "личный лимит человека исчерпан");
            throw new Refused(USER_LIMIT, "Ваш лимит кредитов в этом пространстве исчерпан");
        }
        Mode mode = policy.mode();
        if (mode != Mode.SALE) {
            if (mode == Mode.QUOTA && !poolAllows(ctx.workspaceId(), ctx.estimateMicroUsd())) {
                refuse(ctx, opId, "NO_FUNDS", "квота пространства исчерпана");
                throw new Refused(NO_CREDITS, "Квота кредитов пространства закончилась");
            }
            return new Reservation(ctx, opId, 0L, mode);
        }
        if (ctx.workspaceId() == null) {
            refuse(ctx, opId, "NO_FUNDS", "вызов без пространства-плательщика");
            throw new Refused(NO_WORKSPACE, "У вызова нет пространства, с которого списывать кредиты");
        }
        // С собственным ключом бронируется только доля комиссии от оценки.
        long estimate = feeShare(ctx.estimateMicroUsd(),
                policy.ownKeyFeeBp(ctx.workspaceId(), ctx.requestedModelRowId(), ctx.requestedModel()));
        // A zero estimate, including a zero fee share, holds nothing and posts no RESERVE. The
        // Reservation then has reserved 0 and takes everything from the balance in settle.
        boolean held = estimate == 0L || withRetry(() -> hold(ctx.workspaceId(), estimate));
        if (!held) {
            refuse(ctx, opId, "NO_FUNDS", "кредитов меньше оценки " + estimate);
            throw new Refused(NO_CREDITS, "Кредиты пространства закончились");
        }
        if (estimate > 0L) {
            post("RESERVE", opId, List.of(
                    AiLedger.Leg.debit("ACCEPTOR_FUNDS", ctx.workspaceId(), estimate),
                    AiLedger.Leg.credit("WORKSPACE_RESERVED", ctx.workspaceId(), estimate)));
        }
        return new Reservation(ctx, opId, estimate, mode);
    }

    /**
     * Бронь для вызова узла: без пространства и пользователя, без проверок,
     * в режиме {@link Mode#UNLIMITED}.
     */
    public Reservation reserveForNode(Context ctx) {
        // Workspace and user are dropped, so settle posts NODE_EXPENSE without a workspace and
        // never touches the pool. The fee share is looked up with a null workspace.
        Context nodeCtx = new Context(null, null, ctx.feature(), ctx.requestedModel(),
                ctx.estimateMicroUsd(), ctx.operationId(), ctx.requestedModelRowId());
        UUID opId = nodeCtx.operationId() == null ? UUID.randomUUID() : nodeCtx.operationId();
        return new Reservation(nodeCtx, opId, 0L, Mode.UNLIMITED);
    }

    /** Записывает отказ до вызова строкой учёта с нулевой стоимостью. */
    public void refuse(Context ctx, String status, String errorText) {
        refuse(ctx, UUID.randomUUID(), status, errorText);
    }

    private void refuse(Context ctx, UUID opId, String status, String errorText) {
        AiGateUsage row = rowOf(ctx, opId, ctx.requestedModel(), null);
        row.setStatus(status);
        row.setErrorText(clip(errorText));
        row.setCostMicroUsd(0L);
        usages.save(row);
    }

    /** Себестоимость по цене каталога; без цены — 0 с предупреждением в логе. */
    private long costByPrice(UUID modelRowId, String modelId, Usage u) {
        Optional<AiCatalog.Price> price = modelRowId == null ? policy.priceOf(modelId)
                : policy.priceOf(modelRowId, modelId);
        if (price.isEmpty()) {
            log.warn("ai-spend: у модели {} нет цены в каталоге, себестоимость считаю нулём", modelId);
            return 0L;
        }
        return costOf(price.get(), u);
    }

    /**
     * Себестоимость по цене: кешированные и рассуждающие токены идут по своим ставкам,
     * аудио — по цене за минуту.
     */
    static long costOf(AiCatalog.Price price, Usage u) {
        // Cached tokens are capped at prompt tokens and reasoning tokens at completion tokens, so
        // no token is priced twice. Example: prompt 1000, cached 400, completion 300, reasoning
        // 100 gives 600 uncached, 400 cached, 200 visible out and 100 reasoning.
        long uncached = Math.max(0, u.promptTokens() - u.cachedTokens());
        long cached = Math.max(0, Math.min(u.cachedTokens(), u.promptTokens()));
        long reasoning = Math.max(0, Math.min(u.reasoningTokens(), u.completionTokens()));
        long visibleOut = Math.max(0L, u.completionTokens() - reasoning);
        long tokenCost = uncached * price.inPerMillion() + cached * price.cachedPerMillion()
                + visibleOut * price.outPerMillion() + reasoning * price.reasoningPerMillion();
        // Tokens and audio are each rounded up on their own sum. Example: 90 s at perMinute 1000
        // gives 90000 / 60 = 1500.
        long audioCost = Math.max(0, u.audioSeconds()) * price.perMinute();
        // Цены токенов — за миллион, аудио — за минуту; округление вверх.
        return Math.ceilDiv(tokenCost, 1_000_000L) + Math.ceilDiv(audioCost, 60L);
    }

    /** Бронь одного вызова; закрывается через {@link #settle}, {@link #fail} и {@link #close}. */
    public final class Reservation {
        private final Context ctx;
        private final UUID operationId;
        private final long reserved;
        private final Mode mode;
        private long reservedLeft;
        private boolean closed;

        private Reservation(Context ctx, UUID operationId, long reserved, Mode mode) {
            this.ctx = ctx;
            this.operationId = operationId;
            this.reserved = reserved;
            this.mode = mode;
            this.reservedLeft = reserved;
        }

        public UUID operationId() {
            return operationId;
        }

        public Context context() {
            return ctx;
        }

        public Settled settle(String answeredModel, Usage usage) {
            return settle(null, answeredModel, usage);
        }

        /**
         * Списание фактического. Если ответила не запрошенная модель, с плательщика берётся
         * цена запрошенной, а разница проводится как FALLBACK. Недостача сверх брони
         * добирается с баланса; что добрать не удалось — OVERRUN.
         */
        public Settled settle(UUID answeredModelRowId, String answeredModel, Usage usage) {
            // A blank answered model falls back to the requested one for pricing and for the row.
            String model = answeredModel != null && !answeredModel.isBlank() ? answeredModel : ctx.requestedModel();
            long providerCost = costByPrice(answeredModelRowId, model, usage);
            // Row ids decide when both are known; otherwise model names are compared, and a
            // missing answered model counts as the requested one. Anything else is a fallback,
            // billed at the requested model's price.
            boolean asRequested = answeredModelRowId != null && ctx.requestedModelRowId() != null
                    ? answeredModelRowId.equals(ctx.requestedModelRowId())
                    : model == null || model.equals(ctx.requestedModel());
            long chargedCost = asRequested ? providerCost
                    : costByPrice(ctx.requestedModelRowId(), ctx.requestedModel(), usage);
            // A positive delta means the answering model cost more than the payer is charged, so
            // the platform covers it. A negative delta means the platform keeps the difference.
            // Example: provider 900, charged 700 gives delta 200.
            long fallbackDelta = providerCost - chargedCost;
            long markup = 0L;
            long fromReserve = 0L;
            long fromBalance = 0L;
            long overrun = 0L;
            int bp = policy.ownKeyFeeBp(ctx.workspaceId(), ctx.requestedModelRowId(), ctx.requestedModel());
            boolean ownKey = bp > 0;
            // With an own key only the fee share is billed. With the platform key bp is 0, so
            // billed equals chargedCost.
            long billed = feeShare(chargedCost, bp);

            if (mode == Mode.SALE) {
                // There is no markup with an own key. A markup rule valid today wins. Otherwise
                // markupBp applies, rounded up: billed 1000 at 150 bp gives 15.
                markup = ownKey ? 0L : markupRules.ruleFor(null, LocalDate.now())
                        .map(rule -> AiMarkupRules.markupForTokens(usage.totalTokens(), billed, rule))
                        .orElseGet(() -> Math.ceilDiv(billed * policy.markupBp(), 10000L));
                long price = billed + markup;
                // The reserve is used first and only the rest is taken from the balance. take may
                // grant less than asked. Example: reservedLeft 100, price 130, take grants 20:
                // fromReserve 100, fromBalance 20, overrun 10.
                long heldByUs = Math.min(price, reservedLeft);
                fromReserve = heldByUs;
                reservedLeft -= heldByUs;
                long toTake = price - heldByUs;
                if (toTake > 0L) {
                    long granted = withRetry(() -> take(ctx.workspaceId(), toTake));
                    fromBalance = granted;
                    overrun = toTake - granted;
                }
                // OVERRUN is posted before USAGE. It credits ACCEPTOR_FUNDS by the shortfall,
                // which the USAGE leg of fromBalance + overrun then debits.
                if (overrun > 0L) {
                    // Недобор покрывается комиссией платформы.
                    post("OVERRUN", operationId, List.of(
                            AiLedger.Leg.debit("PLATFORM_COMMISSION", null, overrun),
                            AiLedger.Leg.credit("ACCEPTOR_FUNDS", ctx.workspaceId(), overrun)));
                }
                // Debits (fromReserve + fromBalance + overrun) equal credits (billed + markup), so
                // the entry balances. With an own key the whole fee share goes to commission.
                // addLeg drops zero legs.
                List<AiLedger.Leg> legs = new ArrayList<>();
                addLeg(legs, AiLedger.Leg.debit("WORKSPACE_RESERVED", ctx.workspaceId(), fromReserve));
                addLeg(legs, AiLedger.Leg.debit("ACCEPTOR_FUNDS", ctx.workspaceId(), fromBalance + overrun));
                addLeg(legs, AiLedger.Leg.credit("PROVIDER_PAYABLE", null, ownKey ? 0L : billed));
                addLeg(legs, AiLedger.Leg.credit("PLATFORM_COMMISSION", null, ownKey ? markup + billed : markup));
                post("USAGE", operationId, legs);
                if (!ownKey) {
                    postFallback(fallbackDelta);
                }
            } else if (providerCost > 0L && !ownKey) {
                // Non-SALE modes count providerCost, not chargedCost, and never apply markup. With
                // an own key nothing is posted or counted. A null workspace skips the pool counter
                // but still posts.
                if (ctx.workspaceId() != null) {
                    recordSpend(ctx.workspaceId(), providerCost);
                }
                post("USAGE", operationId, List.of(
                        AiLedger.Leg.debit("NODE_EXPENSE", ctx.workspaceId(), providerCost),
                        AiLedger.Leg.credit("PROVIDER_PAYABLE", null, providerCost)));
            }
            // The overrun is left out. The row and afterSettle record only what was actually
            // taken, while Settled.costMicroUsd is the full billed + markup.
            long recordedTotal = fromReserve + fromBalance;
            AiGateUsage row = rowOf(ctx, operationId, model, usage);
            row.setStatus("OK");
            row.setCostMicroUsd(recordedTotal);
            row.setDonorBaseMicroUsd(ownKey ? 0L : providerCost);
            row.setMarkupMicroUsd(markup);
            usages.save(row);
            // In SALE this passes the amount actually taken. In other modes it passes the billed
            // amount, because nothing is taken from an account.
            policy.afterSettle(ctx.workspaceId(), ctx.userId(), mode == Mode.SALE ? recordedTotal : billed);
            return new Settled(row.getId(), billed + markup, recordedTotal, overrun);
        }

        /** Проводит разницу между ценой ответившей и запрошенной модели. */
        private void postFallback(long delta) {
            if (delta > 0L) {
                post("FALLBACK", operationId, List.of(
                        AiLedger.Leg.debit("PLATFORM_COMMISSION", null, delta),
                        AiLedger.Leg.credit("PROVIDER_PAYABLE", null, delta)));
            } else if (delta < 0L) {
                post("FALLBACK", operationId, List.of(
                        AiLedger.Leg.debit("PROVIDER_PAYABLE", null, -delta),
                        AiLedger.Leg.credit("PLATFORM_COMMISSION", null, -delta)));
            }
        }

        /** Записывает ошибку вызова с нулевой стоимостью и снимает бронь. */
        public void fail(String upstreamError) {
            AiGateUsage row = rowOf(ctx, operationId, ctx.requestedModel(), null);
            row.setStatus("UPSTREAM_ERROR");
            row.setErrorText(clip(upstreamError));
            row.setCostMicroUsd(0L);
            usages.save(row);
            close();
        }

        /** Идемпотентно возвращает неизрасходованный остаток брони. */
        public void close() {
            if (closed) return;
            // closed is set before giveBack, so if giveBack still fails after retries a later
            // close does not retry, and RELEASE is not posted.
            closed = true;
            // Outside SALE reservedLeft is always 0, so close does nothing there.
            if (mode == Mode.SALE && reservedLeft > 0L) {
                long back = reservedLeft;
                reservedLeft = 0L;
                withRetry(() -> {
                    giveBack(ctx.workspaceId(), back);
                    return true;
                });
                post("RELEASE", operationId, List.of(
                        AiLedger.Leg.debit("WORKSPACE_RESERVED", ctx.workspaceId(), back),
                        AiLedger.Leg.credit("ACCEPTOR_FUNDS", ctx.workspaceId(), back)));
            }
        }

        /** Строка учёта с суммой брони. */
        private AiGateUsage rowOf(Context ctx, UUID operationId, String answeredModel, Usage usage) {
            // This overrides the estimate set by the outer rowOf with the amount actually held,
            // which is 0 outside SALE.
            AiGateUsage row = AiSpend.this.rowOf(ctx, operationId, answeredModel, usage);
            row.setReservedMicroUsd(reserved);
            return row;
        }
    }

    private AiGateUsage rowOf(Context ctx, UUID operationId, String answeredModel, Usage usage) {
        AiGateUsage row = new AiGateUsage();
        row.setId(UUID.randomUUID());
        row.setOperationId(operationId);
        row.setWorkspaceId(ctx.workspaceId());
        row.setUserId(ctx.userId());
        row.setFeature(ctx.feature());
        row.setRequestedModel(ctx.requestedModel());
        row.setAnsweredModel(answeredModel);
        row.setModel(answeredModel);
        row.setReservedMicroUsd(ctx.estimateMicroUsd());
        row.setCreatedAt(new Date());
        if (usage != null) {
            row.setPromptTokens(usage.promptTokens());
            row.setCachedTokens(usage.cachedTokens());
            row.setCompletionTokens(usage.completionTokens());
            row.setReasoningTokens(usage.reasoningTokens());
            row.setTotalTokens(usage.totalTokens());
            row.setAudioSeconds(usage.audioSeconds());
        }
        return row;
    }

    // ── счёт: пул, если он есть, иначе кошелёк пространства ──────────────────────────

    private boolean poolAllows(UUID workspaceId, long microUsd) {
        return policy.pool().map(p -> p.allows(workspaceId, microUsd)).orElse(true);
    }

    private boolean hold(UUID workspaceId, long microUsd) {
        AiPool p = policy.pool().orElse(null);
        return p == null ? accounts.hold(workspaceId, microUsd) : p.hold(workspaceId, microUsd);
    }

    private long take(UUID workspaceId, long microUsd) {
        AiPool p = policy.pool().orElse(null);
        return p == null ? accounts.take(workspaceId, microUsd) : p.take(workspaceId, microUsd);
    }

    private void giveBack(UUID workspaceId, long microUsd) {
        AiPool p = policy.pool().orElse(null);
        if (p == null) accounts.giveBack(workspaceId, microUsd); else p.giveBack(workspaceId, microUsd);
    }

    private void recordSpend(UUID workspaceId, long microUsd) {
        policy.pool().ifPresent(p -> p.recordSpend(workspaceId, microUsd));
    }

    /** Доля {@code feeBp} базисных пунктов от суммы; при {@code feeBp <= 0} — вся сумма. */
    private static long feeShare(long microUsd, int feeBp) {
        // Rounded up, so any positive fee yields at least 1. Example: 1234 at 250 bp gives
        // ceilDiv(308500, 10000) = 31.
        return feeBp <= 0 ? microUsd : Math.ceilDiv(microUsd * (long) feeBp, 10000L);
    }

    private static void addLeg(List<AiLedger.Leg> legs, AiLedger.Leg leg) {
        if (leg.amountMicroUsd() > 0L) legs.add(leg);
    }

    /** Проводка в журнал; ошибка журнала только логируется. */
    private void post(String opType, UUID operationId, List<AiLedger.Leg> legs) {
        if (legs.isEmpty()) return;
        // The account movements are already done by this point. A ledger error leaves balances
        // changed without their entry, and that is only logged.
        try {
            ledger.post(opType, OBJECT_TYPE, operationId, legs);
        } catch (RuntimeException e) {
            log.error("ai-spend: проводка {} не записана: {}", opType, e.toString());
        }
    }

    /** Повтор при оптимистичной блокировке; после последней попытки исключение пробрасывается. */
    private static <T> T withRetry(Supplier<T> op) {
        OptimisticLockingFailureException last = null;
        // LOCK_RETRIES is the total number of attempts. Only optimistic-lock failures are retried;
        // any other exception passes straight through.
        for (int i = 0; i < LOCK_RETRIES; i++) {
            try {
                return op.get();
            } catch (OptimisticLockingFailureException e) {
                last = e;
            }
        }
        throw last;
    }

    /** Обрезает текст ошибки до 500 символов. */
    private static String clip(String s) {
        return s == null ? null : (s.length() > 500 ? s.substring(0, 500) : s);
    }
}
