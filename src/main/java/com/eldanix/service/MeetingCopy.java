/*
 * Holds the user-facing texts a meeting page needs in one language, plus the list of task
 * statuses, and picks the language set from a raw tag. forLanguage normalizes the tag and returns
 * a Russian, Spanish or English bundle. Callers then read the record's components directly, and
 * unnamedSpeaker fills in the numbered speaker label. Every call builds a fresh bundle, and each
 * one comes with its own unmodifiable seed list from List.of.
 */
package com.eldanix.service;

import java.util.List;
import java.util.Locale;

/**
 * The components are filled by position, so the 41 string arguments in each forLanguage branch
 * must stay in exactly this order. Two swapped strings still compile and just show the wrong text
 * in the wrong place. unnamedSpeakerFormat is passed to String.format with one int argument.
 * statusSeeds holds the ordered task statuses for the language.
 */
record MeetingCopy(String lang,
                    String fallbackMeetingName,
                    String meetingsFolderName,
                    String recordingFilePrefix,
                    String summaryTitlePrefix,
                    String decisionsTitlePrefix,
                    String actionProjectPrefix,
                    String taskListName,
                    String autoCreatedFromMeeting,
                    String taskDescription,
                    String channelLabel,
                    String videoLabel,
                    String dateLabel,
                    String calloutLabel,
                    String knowledgePackageLabel,
                    String participantsSection,
                    String keyPointsSection,
                    String questionsSection,
                    String participantsPending,
                    String questionsEmpty,
                    String replicasLabel,
                    String activityLabel,
                    String quotedSection,
                    String speakerUnknown,
                    String unnamedSpeakerFormat,
                    String summarySection,
                    String decisionsSection,
                    String chaptersSection,
                    String tasksSection,
                    String transcriptSection,
                    String transcriptPending,
                    String transcriptRejected,
                    String summaryPending,
                    String summaryFromChaptersPrefix,
                    String summarySkipped,
                    String summaryFromTranscriptFallback,
                    String chaptersPending,
                    String tasksEmpty,
                    String transcriptTruncated,
                    String aiSystemPrompt,
                    String aiGuardrail,
                    List<MeetingStatusSeed> statusSeeds) {

    // Builds the speaker label, clamping numbers below 1, so 0 and -3 both give "Speaker 1" in
    // English while 4 gives "Speaker 4". Locale.ROOT keeps the digits in plain ASCII whatever the
    // JVM default locale is. If the format had no placeholder, the number would be dropped. A
    // second placeholder would make String.format throw.
    String unnamedSpeaker(int number) {
        return String.format(Locale.ROOT, unnamedSpeakerFormat, Math.max(1, number));
    }

    // Chooses the bundle by the prefix of the normalized tag. Russian is checked first, then
    // Spanish, and everything else falls back to English, including null, blank and unknown tags.
    // Region-qualified tags such as "ru-RU" or "es_MX" still match, as does any other text that
    // starts with those two letters.
    static MeetingCopy forLanguage(String rawLang) {
        // Null goes straight to English. Otherwise surrounding spaces are dropped and case is
        // folded with Locale.ROOT, so " RU " becomes "ru" whatever the server locale. A
        // locale-sensitive lowercase could change letters such as I.
        String normalized = rawLang == null ? "en" : rawLang.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("ru")) {
            // The strings here follow the component order above one by one, and lang is always
            // "ru" whatever longer tag was passed in. The seed list runs through positions 0 to 6,
            // and three middle stages share the "started" key, so only their names and positions
            // tell them apart.
            return new MeetingCopy(
                    "ru",
                    "Встреча",
                    "Звонки",
                    "Запись встречи",
                    "Итоги",
                    "Решения",
                    "Звонки",
                    "Задачи",
                    "Автоматически создано из итогов встречи.",
                    "Автоматически извлечено из транскрипта встречи.",
                    "Канал",
                    "Видео",
                    "Дата",
                    "Протокол встречи",
                    "Пакет знаний встречи",
                    "Участники",
                    "Ключевые тезисы",
                    "Открытые вопросы",
                    "Участники будут определены после обработки отдельных дорожек.",
                    "Открытые вопросы в транскрипте не обнаружены.",
                    "реплик",
                    "Активность",
                    "Прозвучало дословно",
                    "Участник",
                    "Говорящий %d",
                    "Резюме",
                    "Решения",
                    "Главы",
                    "Задачи",
                    "Транскрипт",
                    "Транскрипт готовится. Видео уже доступно, резюме и задачи появятся после обработки аудио.",
                    "Расшифровка завершена, но качество аудио или распознавания недостаточно для надёжного транскрипта, резюме и задач. Видео доступно для просмотра.",
                    "Резюме пока не сформировано. Ниже сохранены главы, задачи и полный транскрипт.",
                    "Встреча охватила темы: ",
                    "Полный разбор этой записи не запускался — ниже только её оглавление. Разбор можно запустить вручную.",
                    "Встреча расшифрована. Используйте главы, задачи и транскрипт ниже для быстрого разбора.",
                    "Главы пока не готовы.",
                    "Явные задачи в транскрипте не обнаружены.",
                    "транскрипт обрезан по лимиту",
                    "Ты превращаешь транскрипт рабочей встречи в краткую страницу итогов.",
                    "Пиши на языке транскрипта. Не придумывай факты, которых нет в тексте.",
                    List.of(
                            new MeetingStatusSeed("Идея", "not_started", 0),
                            new MeetingStatusSeed("К выполнению", "planned", 1),
                            new MeetingStatusSeed("В работе", "started", 2),
                            new MeetingStatusSeed("На проверке", "started", 3),
                            new MeetingStatusSeed("Доработка", "started", 4),
                            new MeetingStatusSeed("Одобрено", "completed", 5),
                            new MeetingStatusSeed("Отменено", "cancelled", 6)
                    )
            );
        }
        // Reached only when the tag does not start with "ru", and lang is set to "es". This bundle
        // uses the same argument order and the same seven status keys and positions as the Russian
        // one, so switching language changes only the visible names.
        if (normalized.startsWith("es")) {
            return new MeetingCopy(
                    "es",
                    "Reunión",
                    "Llamadas",
                    "Grabación de reunión",
                    "Resumen",
                    "Decisiones",
                    "Llamadas",
                    "Tareas",
                    "Creado automáticamente a partir del resumen de la reunión.",
                    "Extraído automáticamente de la transcripción de la reunión.",
                    "Canal",
                    "Vídeo",
                    "Fecha",
                    "Acta de reunión",
                    "Paquete de conocimiento de la reunión",
                    "Participantes",
                    "Puntos clave",
                    "Preguntas abiertas",
                    "Los participantes se determinarán después de procesar las pistas separadas.",
                    "No se encontraron preguntas abiertas en la transcripción.",
                    "intervenciones",
                    "Actividad",
                    "Textualmente",
                    "Participante",
                    "Hablante %d",
                    "Resumen",
                    "Decisiones",
                    "Capítulos",
                    "Tareas",
                    "Transcripción",
                    "La transcripción se está preparando. El vídeo ya está disponible; el resumen y las tareas aparecerán después de procesar el audio.",
                    "La transcripción terminó, pero la calidad del audio o del reconocimiento no es suficiente para generar una transcripción, un resumen y tareas fiables. El vídeo está disponible.",
                    "El resumen aún no está disponible. Abajo se guardaron capítulos, tareas y transcripción completa.",
                    "La reunión cubrió estos temas: ",
                    "El análisis completo de esta grabación no se ejecutó: abajo solo está su índice. Puedes lanzarlo manualmente.",
                    "La reunión fue transcrita. Usa los capítulos, tareas y transcripción de abajo para revisarla rápido.",
                    "Los capítulos aún no están listos.",
                    "No se encontraron tareas explícitas en la transcripción.",
                    "transcripción recortada por límite",
                    "Convierte la transcripción de una reunión de trabajo en una página breve de resumen.",
                    "Escribe en el idioma de la transcripción. No inventes hechos que no estén en el texto.",
                    List.of(
                            new MeetingStatusSeed("Idea", "not_started", 0),
                            new MeetingStatusSeed("Por hacer", "planned", 1),
                            new MeetingStatusSeed("En curso", "started", 2),
                            new MeetingStatusSeed("En revisión", "started", 3),
                            new MeetingStatusSeed("Correcciones", "started", 4),
                            new MeetingStatusSeed("Aprobado", "completed", 5),
                            new MeetingStatusSeed("Cancelado", "cancelled", 6)
                    )
            );
        }
        // Fallback for every other tag, including text that is empty after trimming. Its status
        // seeds use the same keys and positions 0 to 6 as the other bundles, so code that relies
        // on a key or position behaves the same in any language.
        return new MeetingCopy(
                "en",
                "Meeting",
                "Calls",
                "Meeting recording",
                "Notes",
                "Decisions",
                "Calls",
                "Tasks",
                "Automatically created from meeting notes.",
                "Automatically extracted from the meeting transcript.",
                "Channel",
                "Video",
                "Date",
                "Meeting notes",
                "Meeting knowledge package",
                "Participants",
                "Key points",
                "Open questions",
                "Participants will be resolved after separate tracks are processed.",
                "No open questions were found in the transcript.",
                "replies",
                "Activity",
                "Verbatim",
                "Participant",
                "Speaker %d",
                "Summary",
                "Decisions",
                "Chapters",
                "Tasks",
                "Transcript",
                "The transcript is being prepared. The video is already available; summary and tasks will appear after audio processing.",
                "Transcription finished, but the audio or recognition quality is insufficient for a reliable transcript, summary, and tasks. The video remains available.",
                "The summary is not available yet. Chapters, tasks, and the full transcript are saved below.",
                "The meeting covered these topics: ",
                "The full analysis of this recording was not run — below is only its outline. You can run it manually.",
                "The meeting was transcribed. Use the chapters, tasks, and transcript below for a quick review.",
                "Chapters are not ready yet.",
                "No explicit tasks were found in the transcript.",
                "transcript truncated by limit",
                "Turn a work meeting transcript into a concise meeting notes page.",
                "Write in the transcript language. Do not invent facts that are not present in the text.",
                List.of(
                        new MeetingStatusSeed("Idea", "not_started", 0),
                        new MeetingStatusSeed("To do", "planned", 1),
                        new MeetingStatusSeed("In progress", "started", 2),
                        new MeetingStatusSeed("Review", "started", 3),
                        new MeetingStatusSeed("Rework", "started", 4),
                        new MeetingStatusSeed("Approved", "completed", 5),
                        new MeetingStatusSeed("Cancelled", "cancelled", 6)
                )
        );
    }
}
