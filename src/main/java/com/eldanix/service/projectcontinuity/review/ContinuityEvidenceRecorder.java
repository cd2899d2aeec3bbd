/*
 * Writes evidence rows for one project-state item from a JSON array of meeting finding ids. For
 * each valid id it builds a SUPPORTS row of source type MEETING_FINDING. When the optional
 * finding-evidence repository is present, it copies the first quote and its time span and stores a
 * normalized SHA-256 digest of that quote. All rows go out in a single saveAll. Bad input yields
 * no rows, and a failure while loading or saving is logged and reported as 0 instead of thrown.
 */
package com.eldanix.service.projectcontinuity.review;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.MeetingFindingEvidence;
import com.eldanix.model.projectcontinuity.ProjectStateItem;
import com.eldanix.model.projectcontinuity.ProjectStateItemEvidence;
import com.eldanix.repository.MeetingFindingEvidenceRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateItemEvidenceRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ContinuityEvidenceRecorder {

    private static final Logger log = LoggerFactory.getLogger(ContinuityEvidenceRecorder.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String SUPPORT_ROLE = "SUPPORTS";
    private static final String SOURCE_TYPE = "MEETING_FINDING";
    private final ProjectStateItemEvidenceRepository evidenceRepository;
    /**
     * Null when no such bean exists, because the constructor takes it as optional; rows are then
     * written without quote, times or digest.
     */
    private final MeetingFindingEvidenceRepository findingEvidenceRepository;

    public ContinuityEvidenceRecorder(ProjectStateItemEvidenceRepository evidenceRepository,
                                      @Autowired(required = false) MeetingFindingEvidenceRepository findingEvidenceRepository) {
        this.evidenceRepository = evidenceRepository;
        this.findingEvidenceRepository = findingEvidenceRepository;
    }

    /**
     * Записывает опоры одного элемента памяти поштучно по id находок из JSON-массива.
     * Возвращает число записанных строк; при ошибке записи — 0.
     */
    public int record(ProjectStateItem item, String supportFindingIdsJson, Date now) {
        if (item == null || item.getId() == null) {
            return 0;
        }
        // Malformed or non-array JSON gives an empty list, so nothing is saved.
        List<UUID> findingIds = parseIds(supportFindingIdsJson);
        if (findingIds.isEmpty()) {
            return 0;
        }
        try {
            List<MeetingFindingEvidence> quotes = findingEvidenceRepository == null
                    ? List.of()
                    : findingEvidenceRepository.findByFindingIdInOrderByEvidenceOrderAsc(findingIds);
            List<ProjectStateItemEvidence> rows = new ArrayList<>();
            // Rows follow the JSON order, and a repeated id yields a second row with its own
            // random id.
            for (UUID findingId : findingIds) {
                // The repository returns quotes ordered by evidence order, so findFirst picks this
                // finding's lowest-ordered quote; the whole list is scanned once per id.
                MeetingFindingEvidence quote = quotes.stream()
                        .filter(row -> findingId.equals(row.getFindingId()))
                        .findFirst()
                        .orElse(null);
                ProjectStateItemEvidence row = new ProjectStateItemEvidence();
                row.setId(UUID.randomUUID());
                row.setStateItemId(item.getId());
                row.setSourceType(SOURCE_TYPE);
                row.setSourceId(findingId.toString());
                row.setFindingId(findingId);
                row.setSupportRole(SUPPORT_ROLE);
                if (quote != null) {
                    row.setQuote(quote.getQuote());
                    row.setStartMs(quote.getStartMs());
                    row.setEndMs(quote.getEndMs());
                    row.setEvidenceDigest(digestOf(quote.getQuote()));
                }
                // With a null now, each row reads the clock on its own.
                row.setCreatedAt(now == null ? new Date() : now);
                rows.add(row);
            }
            evidenceRepository.saveAll(rows);
            // Counts every valid id, including those saved without a quote.
            return rows.size();
        } catch (Exception recordingFailed) {
            // Only the exception's class name is logged, not its message.
            log.warn("Опоры элемента состояния не записаны. stateItemId={} причина={}",
                    item.getId(), recordingFailed.getClass().getSimpleName());
            return 0;
        }
    }

    static String digestOf(String quote) {
        if (quote == null || quote.isBlank()) {
            return null;
        }
        try {
            // The text is trimmed, runs of whitespace become one space, and it is lowercased in
            // the root locale, so "  Ship   It" and "ship it" get the same 64-character hex
            // digest.
            String normalized = quote.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(normalized.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception noSuchAlgorithm) {
            return null;
        }
    }

    static List<UUID> parseIds(String json) {
        List<UUID> result = new ArrayList<>();
        if (json == null || json.isBlank()) {
            return result;
        }
        try {
            JsonNode parsed = JSON.readTree(json);
            if (!parsed.isArray()) {
                return result;
            }
            for (JsonNode node : parsed) {
                // Numbers, nulls and nested values are skipped, and only non-blank strings are
                // tried.
                String value = node.isTextual() ? node.asText() : null;
                if (value == null || value.isBlank()) {
                    continue;
                }
                try {
                    // Padding is trimmed before parsing, and strings that are not UUIDs are
                    // dropped; for example, an array of a padded UUID string, the number 5 and "x"
                    // yields one id.
                    result.add(UUID.fromString(value.trim()));
                } catch (IllegalArgumentException notAnId) {
                    // Не UUID — пропускаем.
                }
            }
        } catch (Exception unreadable) {
            // Unparseable text yields an immutable empty list, whereas every other path returns a
            // mutable one.
            return List.of();
        }
        return result;
    }
}
