package com.eldanix.transcriptsearch;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.service.RecordingsLibraryService;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Полнотекстовый поиск по тексту транскриптов — сквозь все встречи пользователя разом.
 *
 * <p>Один запрос к Postgres вместо цикла по встречам: видимые записи пользователя собираются в
 * список {@code source_attachment_id}, и по ним одним запросом ищутся сегменты через
 * {@code to_tsvector('simple', normalized_text)}.
 *
 * <p>В результат попадают только короткие фрагменты: по {@value #HITS_PER_RECORDING} на встречу,
 * и больше {@value #MAX_RECORDINGS} встреч разом не возвращаем.
 */
@Service
@RequiredArgsConstructor
public class TranscriptSearchService {

  /** Минимальная длина запроса после обрезки пробелов. */
  static final int MIN_QUERY = 2;
  static final int MAX_QUERY = 200;
  /** Максимум слов, которые попадут в {@code tsquery}. */
  static final int MAX_WORDS = 8;
  static final int HITS_PER_RECORDING = 3;
  static final int MAX_RECORDINGS = 50;

  /** Слово — подряд идущие буквы и цифры Unicode. */
  private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

  private final RecordingsLibraryService library;
  private final NamedParameterJdbcTemplate jdbc;

  /**
   * Совпадение в одной встрече: место по таймкоду, кто сказал и сам фрагмент. Отображаемый
   * текст — {@code raw_text}, а не {@code normalized_text}, по которому идет поиск.
   */
  public record Hit(long startMs, long endMs, String speaker, String text) {}

  /** Одна встреча с найденными в ней фрагментами. */
  public record Result(
      UUID recordingId,
      UUID videoId,
      UUID summaryPageId,
      Date startedAt,
      List<Hit> hits) {}

  public List<Result> search(UUID userId, String q, int limit) {
    // A null query returns an empty list rather than a 400.
    if (q == null) return List.of();
    String text = q.trim();
    // Length is measured after trim, so "  a  " is too short. The message hardcodes 2..200 and
    // must change together with MIN_QUERY and MAX_QUERY.
    if (text.length() < MIN_QUERY || text.length() > MAX_QUERY) {
      throw new IllegalArgumentException("q must be 2..200 characters");
    }

    // Строим tsquery не из сырой строки пользователя: скобки, кавычки и двоеточия в вводе иначе
    // уронили бы запрос к Postgres. Берем только слова и сцепляем через `&`, а префикс `:*` —
    // чтобы "кофе" находил "кофейня".
    String query = tsQuery(text);
    // Input with no letters or digits, such as "?!", yields no words. It returns an empty list,
    // not an error.
    if (query.isEmpty()) return List.of();

    // Записи, видимые пользователю, по атташменту — транскрипт привязан к нему.
    Map<String, LiveKitRecording> byAttachment = new LinkedHashMap<>();
    for (LiveKitRecording r : library.visibleRecordings(userId)) {
      if (r.getSourceAttachmentId() != null) {
        // Keys are attachment ids as text so they compare with the text form of
        // source_attachment_id read back from SQL. If two recordings share an attachment, the
        // first one wins.
        byAttachment.putIfAbsent(r.getSourceAttachmentId().toString(), r);
      }
    }
    // With no visible recording that has an attachment, the database is not queried. This also
    // keeps the IN list from being empty.
    if (byAttachment.isEmpty()) return List.of();

    // Clamps limit to 1..MAX_RECORDINGS: 0 or a negative value becomes 1, and 500 becomes 50. The
    // cap bounds the final list.
    int cap = Math.min(Math.max(limit, 1), MAX_RECORDINGS);

    // Один запрос на все встречи разом. `row_number()` внутри атташмента оставляет не больше
    // HITS_PER_RECORDING фрагментов на встречу, иначе одна болтливая запись вытеснит остальные.
    MapSqlParameterSource params =
        new MapSqlParameterSource()
            .addValue("attachments", byAttachment.keySet())
            .addValue("q", query)
            .addValue("perRecording", HITS_PER_RECORDING)
            .addValue("rows", byAttachment.size() * HITS_PER_RECORDING);
    List<Map<String, Object>> rows =
        jdbc.queryForList(
            "select source_attachment_id, start_ms, end_ms,\n"
                + "       speaker_name, raw_text\n"
                + "from (\n"
                + "  select r.source_attachment_id, s.start_ms, s.end_ms, s.speaker_name, s.raw_text,\n"
                + "         row_number() over (partition by r.source_attachment_id order by s.start_ms)\n"
                + "           as n\n"
                + "  from transcript_segments s\n"
                + "  join transcript_revisions r on r.id = s.revision_id\n"
                + "  where r.is_active = true\n"
                + "    and r.source_attachment_id in (:attachments)\n"
                + "    and to_tsvector('simple', s.normalized_text) @@ to_tsquery('simple', :q)\n"
                + ") hits\n"
                + "where n <= :perRecording\n"
                + "order by source_attachment_id, start_ms\n"
                + "limit :rows\n",
            params);

    // attachment (String) → фрагменты в порядке по времени встречи.
    Map<String, List<Hit>> hits = new LinkedHashMap<>();
    for (Map<String, Object> row : rows) {
      // The key is trimmed so a padded column value still equals the toString() key in
      // byAttachment. Otherwise the lookup below would miss and drop the hits.
      String attachment = String.valueOf(row.get("source_attachment_id")).trim();
      hits.computeIfAbsent(attachment, k -> new ArrayList<>())
          .add(
              new Hit(
                  ((Number) row.get("start_ms")).longValue(),
                  ((Number) row.get("end_ms")).longValue(),
                  (String) row.get("speaker_name"),
                  (String) row.get("raw_text")));
    }

    // Свежие встречи выше, встречи без даты — в конце.
    List<Result> results = new ArrayList<>();
    for (var e : hits.entrySet()) {
      LiveKitRecording r = byAttachment.get(e.getKey());
      // A row for an attachment with no visible recording adds no result.
      if (r == null) continue;
      results.add(
          new Result(
              r.getId(), r.getVideoId(), r.getSummaryPageId(), r.getStartedAt(), e.getValue()));
    }
    // Newest startedAt comes first. Null dates sort after every dated meeting, and two null dates
    // compare equal.
    results.sort(
        (a, b) -> {
          if (a.startedAt() == null) return b.startedAt() == null ? 0 : 1;
          if (b.startedAt() == null) return -1;
          return b.startedAt().compareTo(a.startedAt());
        });
    // The cut is applied after sorting, so the kept meetings are the newest of those fetched.
    return results.size() > cap ? results.subList(0, cap) : results;
  }

  /**
   * Разбирает сырой ввод в безопасное выражение {@code tsquery}. Каждое слово в нижнем регистре
   * превращается в {@code слово:*} (префиксный матч), слова сцеплены {@code &}. Берется не
   * больше {@value #MAX_WORDS} слов.
   */
  static String tsQuery(String raw) {
    if (raw == null) return "";
    Matcher m = WORD.matcher(raw.toLowerCase(Locale.ROOT));
    List<String> words = new ArrayList<>();
    // Words past MAX_WORDS are dropped silently. For example, "Кофе и ЧАЙ" becomes "кофе:* & и:* &
    // чай:*".
    while (m.find() && words.size() < MAX_WORDS) {
      words.add(m.group() + ":*");
    }
    return String.join(" & ", words);
  }
}
