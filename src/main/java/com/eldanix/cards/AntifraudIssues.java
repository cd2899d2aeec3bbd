/*
 * Finds the newest published antifraud issue among JSON files on the classpath whose names end in
 * a language suffix, and turns an issue into plain text for a card. latest reads every matching
 * resource and skips any whose status is not "published". Of the rest it keeps the one with the
 * greatest issueId. pageText then formats whatever node the caller passes in. The class cannot be
 * instantiated, and it shares one Jackson ObjectMapper across calls.
 */
package com.eldanix.cards;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.Optional;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * <b>Антифрод.</b> Последний опубликованный выпуск (<code>cards/antifraud/issues/</code>) на языке
 * сотрудника и его текст для карточки.
 */
public final class AntifraudIssues {

    private static final ObjectMapper JSON = new ObjectMapper();

    private AntifraudIssues() {
    }

    /** Самый свежий опубликованный выпуск на языке сотрудника; пусто, если такого нет или файлы не читаются. */
    public static Optional<JsonNode> latest(String lang) {
        String suffix = CardTexts.lang(lang);
        JsonNode best = null;
        try {
            // The classpath*: prefix gathers matching files from every classpath root, not just
            // the first one found, and the suffix comes from CardTexts.lang.
            Resource[] files = new PathMatchingResourcePatternResolver()
                    .getResources("classpath*:cards/antifraud/issues/*." + suffix + ".json");
            for (Resource file : files) {
                try (InputStream in = file.getInputStream()) {
                    JsonNode issue = JSON.readTree(in);
                    // path() returns a missing node rather than null, so a file with no status
                    // reads as "" and is skipped.
                    if (!"published".equals(issue.path("status").asText())) {
                        continue;
                    }
                    // issueIds are compared as strings, so "9" ranks above "10". Because the test
                    // is a strict greater-than, when two ids are equal the file read first stays.
                    if (best == null || issue.path("issueId").asText()
                            .compareTo(best.path("issueId").asText()) > 0) {
                        best = issue;
                    }
                }
            }
        } catch (Exception unreadable) {
            // A failure on any single file discards the whole scan and returns empty, even if
            // earlier files had already been read.
            return Optional.empty();
        }
        return Optional.ofNullable(best);
    }

    /** Текст карточки: шапка, схемы по порядку, правило недели, горячие линии. */
    public static String pageText(JsonNode issue) {
        StringBuilder out = new StringBuilder();
        // Absent fields render as empty strings, because path().asText() yields "" for a missing
        // node.
        out.append(issue.path("title").asText()).append("\n\n");
        out.append(issue.path("intro").asText()).append("\n");
        // Iterating a missing or non-array node yields nothing, so an issue with no schemes simply
        // gets no bullet lines.
        for (JsonNode scheme : issue.path("schemes")) {
            out.append("\n• ").append(scheme.path("name").asText());
            line(out, scheme.path("firstContact"));
            line(out, scheme.path("ifTheySay"));
            line(out, scheme.path("dont"));
        }
        // Only a textual rule is appended; a number, object or absent value adds nothing.
        if (issue.path("ruleOfTheWeek").isTextual()) {
            out.append("\n\n").append(issue.path("ruleOfTheWeek").asText());
        }
        for (JsonNode help : issue.path("helplines")) {
            out.append("\n").append(help.path("label").asText())
                    .append(": ").append(help.path("value").asText());
        }
        // trim drops the leading blank lines left when title and intro are empty, and any trailing
        // whitespace.
        return out.toString().trim();
    }

    /**
     * Appends an indented line only for non-blank text, so empty scheme parts leave no gap.
     */
    private static void line(StringBuilder out, JsonNode value) {
        if (value.isTextual() && !value.asText().isBlank()) {
            out.append("\n  ").append(value.asText());
        }
    }
}
