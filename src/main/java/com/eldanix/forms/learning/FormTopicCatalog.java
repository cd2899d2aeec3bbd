package com.eldanix.forms.learning;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The immutable resolved quiz topic catalog.
 *
 * <p>Construction is explicit: callers either use {@link #empty()} (a plain form), the {@link #from(JsonNode)} convenience that pulls the declared
 * {@code topics} block and the per-question {@code topicId} bindings straight out of a quiz {@code uiConfig}, or {@link #of} which merges explicit topics with
 * a question-to-topic binding map.
 */
public final class FormTopicCatalog {

    /**
     * Topics are in declaration order, each carrying the question ids bound to it. Built only by
     * of(), so both collections are unmodifiable copies.
     */
    private final List<FormTopic> topics;
    /**
     * Keys and values are trimmed and non-blank. Used only for lookup, so its order does not
     * matter.
     */
    private final Map<String, String> topicIdByQuestionId;

    private FormTopicCatalog(List<FormTopic> topics, Map<String, String> topicIdByQuestionId) {
        this.topics = topics;
        this.topicIdByQuestionId = topicIdByQuestionId;
    }

    /** The catalog of a form that declares no topics. */
    public static FormTopicCatalog empty() {
        return new FormTopicCatalog(List.of(), Map.of());
    }

    /** The resolved topics, in declaration order. Empty when the form has no topics. */
    public List<FormTopic> topics() {
        return topics;
    }

    /** True when the form declares no topics (a plain, non-quiz form). */
    public boolean isEmpty() {
        return topics.isEmpty();
    }

    /** The topic id a question belongs to, or null when it is untagged. */
    public String topicOf(String questionId) {
        return topicIdByQuestionId.get(questionId);
    }

    /**
     * Build the catalog from a quiz {@code uiConfig}: read the declared {@code topics} block and the {@code topicId} each control carries across the steps. A missing or
     * non-object configuration yields {@link #empty()}; topics without an id and controls without an id or topic id are skipped.
     */
    public static FormTopicCatalog from(JsonNode config) {
        if (config == null || !config.isObject()) {
            return empty();
        }
        List<FormTopic> declaredTopics = new ArrayList<>();
        JsonNode declared = config.path("topics");
        if (declared.isArray()) {
            for (JsonNode t : declared) {
                String id = text(t, "id");
                if (id == null) {
                    continue;
                }
                declaredTopics.add(FormTopic.builder()
                        .id(id)
                        .title(text(t, "title"))
                        .material(material(t.path("material")))
                        .build());
            }
        }
        Map<String, String> topicByQuestion = new LinkedHashMap<>();
        // A missing steps or controls node iterates as empty, so a quiz with topics but no steps
        // still builds.
        for (JsonNode step : config.path("steps")) {
            for (JsonNode control : step.path("controls")) {
                String questionId = text(control, "id");
                String topicId = text(control, "topicId");
                if (questionId != null && topicId != null) {
                    // If two controls share an id, the later topicId wins.
                    topicByQuestion.put(questionId, topicId);
                }
            }
        }
        return of(declaredTopics, topicByQuestion);
    }

    /**
     * Construct the catalog from explicit topics and a question-to-topic binding map. The bound topic ids are MERGED with the declared topics: a declared topic keeps its
     * title (or its id when the title is blank) and material; a topic id bound by a question but absent from the declared list is added with the topic id as its title.
     * The input order of declared topics is preserved, then any newly-bound topics in binding order.
     */
    public static FormTopicCatalog of(List<FormTopic> declared, Map<String, String> topicByQuestion) {
        Map<String, FormTopic> byId = new LinkedHashMap<>();
        if (declared != null) {
            for (FormTopic t : declared) {
                // Null topics and topics with a blank id are dropped. Ids are trimmed, so " a" and
                // "a" are the same topic: the later one replaces the earlier but keeps the first
                // one's position.
                if (t == null || t.getId() == null || t.getId().isBlank()) {
                    continue;
                }
                String id = t.getId().trim();
                byId.put(id, FormTopic.builder()
                        .id(id)
                        .title((t.getTitle() == null || t.getTitle().isBlank()) ? id : t.getTitle())
                        .material(t.getMaterial())
                        .build());
            }
        }
        Map<String, String> bindings = new LinkedHashMap<>();
        Map<String, List<String>> questionsByTopic = new LinkedHashMap<>();
        if (topicByQuestion != null) {
            for (Map.Entry<String, String> e : topicByQuestion.entrySet()) {
                String questionId = e.getKey();
                String topicId = e.getValue();
                if (questionId == null || questionId.isBlank() || topicId == null || topicId.isBlank()) {
                    continue;
                }
                questionId = questionId.trim();
                topicId = topicId.trim();
                // After trimming, two keys can collide. The later binding then wins here.
                bindings.put(questionId, topicId);
                // A bound-but-undeclared topic is still a topic in the catalog; title it by its id.
                byId.computeIfAbsent(topicId, topicKey -> FormTopic.builder()
                        .id(topicKey)
                        .title(topicKey)
                        .build());
                questionsByTopic.computeIfAbsent(topicId, topicKey -> new ArrayList<>()).add(questionId);
            }
        }
        // Every topic is rebuilt so it carries its question ids. A topic no question binds to gets
        // an empty list, never null.
        List<FormTopic> ordered = new ArrayList<>(byId.size());
        for (FormTopic topic : byId.values()) {
            ordered.add(FormTopic.builder()
                    .id(topic.getId())
                    .title(topic.getTitle())
                    .material(topic.getMaterial())
                    .questionIds(List.copyOf(questionsByTopic.getOrDefault(topic.getId(), List.of())))
                    .build());
        }
        // Map.copyOf would reject null keys or values. The blank and null filtering above keeps
        // them out.
        return new FormTopicCatalog(List.copyOf(ordered), Map.copyOf(bindings));
    }

    private static FormTopicMaterial material(JsonNode node) {
        if (node == null || !node.isObject()) {
            return null;
        }
        String kind = text(node, "kind");
        String itemId = text(node, "itemId");
        String url = text(node, "url");
        // A title alone does not make a material. Without kind, itemId and url the topic has no
        // material.
        if (kind == null && itemId == null && url == null) {
            return null;
        }
        return FormTopicMaterial.builder()
                .kind(kind != null ? kind : (url != null ? "URL" : null))
                .itemId(itemId)
                .url(url)
                .title(text(node, "title"))
                .build();
    }

    /** A non-blank, trimmed text field, or null when absent / blank / not a string. */
    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // Values that are not strings are not coerced. {"id": 5} counts as absent, so that topic
        // or control is skipped.
        if (!value.isTextual()) {
            return null;
        }
        String trimmed = value.asText().trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
