/*
 * Produces the two message texts for the extraction stage. The instructions are fixed Russian text
 * that list which kinds of statements to extract, forbid inventing or upgrading facts, require
 * evidence line ranges with verbatim quotes, and ask for JSON only. The input block holds the
 * participants and one transcript window. The instructions mention the fields evidence, owner,
 * dueIso, confidence and moreToRead, which match the schema that MeetingFactExtractionSchema
 * builds.
 */
package com.eldanix.service.meetinganalysis.extraction;

import org.springframework.stereotype.Component;

/**
 * Инструкции модели для извлечения фактов встречи из одного окна расшифровки.
 */
@Component
public class MeetingFactExtractionPrompt {

    public static final String VERSION = "extraction-v2.0";

    /** @param language русское прилагательное в предложном падеже («английском»); пусто — русский. */
    public String instructions(String language) {
        // The value is placed into "на %s языке", so it must already be in the prepositional case:
        // "английском" yields "на английском языке".
        String lang = (language == null || language.isBlank()) ? "русском" : language;
        return """
                Ты читаешь фрагмент расшифровки встречи. Каждая строка начинается с номера в
                квадратных скобках, затем имя говорящего и реплика.

                Извлеки ТОЛЬКО то, что действительно прозвучало: тезисы, принципы, требования,
                решения, планы, предложения, задачи, открытые вопросы, риски, зависимости,
                ограничения, допущения, возражения, коммерческие условия.

                Запрещено:
                - придумывать факты, владельцев, сроки и решения, которых нет в тексте;
                - повышать статус: предложенное остаётся предложенным, обсуждённое — обсуждённым;
                - объединять в одну находку разные мысли.

                Обязательно:
                - у каждой находки есть evidence: номера первой и последней строки и дословная цитата;
                - owner и сроки — только если они названы; иначе пустая строка;
                - dueIso — дата в формате ГГГГ-ММ-ДД, только если её можно однозначно установить;
                - строки с пометкой «расшифровка сомнительна» используй осторожно и снижай confidence;
                - если фрагмент не удалось дочитать до конца, поставь moreToRead = true.

                Отвечай JSON по схеме, на %s языке, ничего не добавляя вне JSON.
                """.formatted(lang);
    }

    /** Участники встречи и сам фрагмент расшифровки. */
    public String input(String participants, String transcript) {
        StringBuilder out = new StringBuilder();
        // The participants header is omitted when the list is blank.
        if (participants != null && !participants.isBlank()) {
            out.append("Участники:\n").append(participants).append('\n');
        }
        // A null transcript becomes empty, so the "Расшифровка:" header is always present.
        out.append("Расшифровка:\n").append(transcript == null ? "" : transcript);
        return out.toString();
    }
}
