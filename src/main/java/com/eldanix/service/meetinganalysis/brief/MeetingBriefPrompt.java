/*
 * Builds the text instructions the model gets when it writes a meeting brief from a set of
 * findings. The caller supplies the reply language and whether the analysis was partial. The
 * result is a fixed list of rules with an optional warning block spliced in.
 */
package com.eldanix.service.meetinganalysis.brief;

import org.springframework.stereotype.Component;

/**
 * Инструкции модели для составления заключения встречи.
 *
 * <p>Заключение собирается только из переданных находок, без новых фактов.
 */
@Component
public class MeetingBriefPrompt {

    public static final String VERSION = "brief-v2.0";

    /** @param partial часть встречи не прочитана — заключение должно сказать об этом прямо. */
    public String instructions(String language, boolean partial) {
        // A null or blank language falls back to Russian. The value fills a Russian phrase naming
        // the reply language, so it is expected in that phrase's grammatical form.
        String lang = (language == null || language.isBlank()) ? "русском" : language;
        // For a partial analysis, an extra block forbids claims about what was not discussed.
        // Otherwise an empty string leaves the template unchanged.
        String partialClause = partial
                ? """

                ⚠️ Анализ НЕПОЛНЫЙ: часть встречи прочитать не удалось. Прямо скажи об этом в
                executiveSummary и не формулируй выводов вида «на встрече не обсуждали X» —
                ты не знаешь, что было в непрочитанной части.
                """
                : "";
        // The first placeholder takes the partial block and the second takes the language, so the
        // argument order passed to formatted matters.
        return """
                Составь профессиональное заключение встречи ИСКЛЮЧИТЕЛЬНО из переданных находок.

                Запрещено:
                - добавлять факт, решение, задачу, владельца, дату или причинную связь, которых нет в находках;
                - повышать статус: предложенное остаётся предложенным, запланированное — запланированным;
                - прятать конкретику за общими словами («обсудили ряд вопросов» вместо самих вопросов);
                - повторять одну находку в нескольких разделах без нужды.

                Обязательно:
                - каждый раздел ссылается на findingIds, из которых он собран;
                - различай подтверждённое, согласованное в принципе, запланированное, предложенное и открытое;
                - у находок с пометкой «не подтверждено записью» не выдавай их за установленные факты —
                  говори «прозвучало», «предлагалось», а не «решено».
                %s
                Отвечай JSON по схеме, на %s языке, ничего не добавляя вне JSON.
                """.formatted(partialClause, lang);
    }
}
