package com.eldanix.aigate;

import org.springframework.stereotype.Service;

/**
 * Оценка стоимости типовых вызовов по каталогу моделей {@code ai/catalog.json},
 * с запасом на перерасход из коэффициентов каталога.
 */
@Service
public class AiEstimate {

    private final AiCatalog catalog;

    public AiEstimate(AiCatalog catalog) {
        this.catalog = catalog;
    }

    /** Один обмен ассистента по цене модели чата, с запасом. */
    public long assistantTurn(String completionModel) {
        AiCatalog.Estimate e = catalog.estimate();
        // An unknown model prices at zero, so the estimate is zero as well.
        return withOverrun(cost(completionModel,
                AiSpend.Usage.tokens(e.assistantTurnInputTokens(), e.assistantTurnOutputTokens())));
    }

    /** То же по уже известному прайсу. */
    public long assistantTurn(AiCatalog.Price price) {
        AiCatalog.Estimate e = catalog.estimate();
        return withOverrun(AiSpend.costOf(
                price, AiSpend.Usage.tokens(e.assistantTurnInputTokens(), e.assistantTurnOutputTokens())));
    }

    /** Один вызов редактора: заданный вход и максимальный ответ редактора. */
    public long editor(String completionModel, int memoryTokens) {
        AiCatalog.Estimate e = catalog.estimate();
        return withOverrun(cost(completionModel,
                AiSpend.Usage.tokens(memoryTokens, e.editorMaxOutputTokens())));
    }

    /**
     * Разбор встречи: каждый этап читает транскрипт (минуты × {@code transcriptTokensPerMinute})
     * и пишет четверть его объёма; этапов — {@code meetingStages}.
     */
    public long meetingAnalysis(String completionModel, int recordingMinutes) {
        AiCatalog.Estimate e = catalog.estimate();
        // Negative minutes clamp to zero. Example: 10 minutes × 220 gives 2_200 input and 550
        // output tokens per stage, repeated for 6 stages.
        int transcriptTokens = Math.max(0, recordingMinutes) * e.transcriptTokensPerMinute();
        long perStage = cost(completionModel,
                AiSpend.Usage.tokens(transcriptTokens, transcriptTokens / 4));
        return withOverrun(perStage * e.meetingStages());
    }

    /** Транскрибация записи: секунды записи по цене STT из каталога, с запасом. */
    public long transcription(String sttModel, int recordingMinutes) {
        // Only whole minutes are billed. For example, 3 minutes becomes 180 seconds.
        int billableSeconds = Math.max(0, recordingMinutes) * 60;
        return withOverrun(cost(sttModel, AiSpend.Usage.audio(billableSeconds)));
    }

    /** Эмбеддинги: только входные токены, без запаса. */
    public long embeddings(String embeddingModel, int memoryTokens) {
        // Unlike the other estimates, no overrun factor is applied here.
        return cost(embeddingModel, AiSpend.Usage.tokens(memoryTokens, 0));
    }

    /** Целые кредиты из микро-USD, округление вверх. */
    public long credits(long microUsd) {
        // Example: 15_000 micro-USD at 10_000 per credit gives 2 credits. A zero creditMicroUsd in
        // the catalog makes this throw ArithmeticException.
        return Math.ceilDiv(microUsd, catalog.creditMicroUsd());
    }

    private long cost(String modelId, AiSpend.Usage usage) {
        return catalog.priceOf(modelId)
                .map(p -> AiSpend.costOf(p, usage))
                .orElse(0L);
    }

    private long withOverrun(long microUsd) {
        // Computed in double and rounded up. Example: 1_001 × 1.5 = 1_501.5, which becomes 1_502.
        return (long) Math.ceil(microUsd * catalog.estimate().overrunFactor());
    }
}
