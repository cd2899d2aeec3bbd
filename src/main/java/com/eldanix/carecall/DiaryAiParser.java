/*
 * Turns a spoken food diary into a DiaryParser.Result by asking the AI for JSON and then
 * rebuilding every entry with local rules. A fixed system prompt asks for the JSON shape. Each
 * food name is looked up in FoodCatalog, so nutrition comes only from the catalog, and a name with
 * no match is kept with a null food. Grams, activity minutes and body weight are bounded or
 * dropped. The method returns an empty Optional when parsing is disabled, the input is blank,
 * anything throws, or nothing usable was extracted.
 */
package com.eldanix.carecall;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.registry.AiFeature;
import com.eldanix.cards.CardAi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * AI-разбор записи дневника. Модель отдаёт JSON, а каждое блюдо мы ищем в {@link FoodCatalog}:
 * калорийность считается только по каталогу. Блюдо, которого нет в каталоге, сохраняется свободной
 * записью (источник AI, без калорийности).
 */
@Component
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class DiaryAiParser {

    private final CardAi ai;
    private final ObjectMapper json;
    private final boolean enabled;

    public DiaryAiParser(CardAi ai, ObjectMapper json,
                         @Value("${layers.cards.care-call.ai-enabled:true}") String enabled) {
        this.ai = ai;
        this.json = json;
        // Only the literal "false", in any case and after trimming, turns AI parsing off. A null,
        // empty or any other value keeps it on, so " FALSE " disables it and "no" does not.
        this.enabled = !"false".equalsIgnoreCase(enabled == null ? "" : enabled.trim());
    }

    /** Верхняя граница правдоподобной порции в граммах; больше — берём порцию из каталога. */
    static final double MAX_GRAMS = 3000;

    public Optional<DiaryParser.Result> parse(String speech, UUID userId) {
        if (!enabled || speech == null || speech.isBlank()) {
            return Optional.empty();
        }
        try {
            List<Map<String, String>> messages = List.of(
                    Map.of("role", "system", "content",
                            "You turn a short spoken food diary into JSON. Return JSON only: {\"items\":[{\"meal\":\"BREAKFAST|LUNCH|DINNER|SNACK|DAY\",\"name\":\"food as said\",\"grams\":number}],\"weightKg\":number|null,\"activities\":[{\"name\":string,\"minutes\":number}]}. Never invent food that was not said. No advice, no comments."),
                    Map.of("role", "user", "content", speech));
            // The call uses temperature 0.0. The reply text is parsed as a JSON tree, and
            // malformed JSON throws into the outer catch, which returns empty.
            JsonNode root = json.readTree(CardAi.content(
                    ai.complete(AiFeature.CARE_DIARY, userId, messages, 0.0)));

            // The catalog is reloaded from the classpath on every call. If the resource is
            // missing, the exception is caught below and the whole parse returns empty.
            FoodCatalog foods = FoodCatalog.load();
            List<DiaryParser.Item> items = new ArrayList<>();
            // A missing or non-array "items" node iterates as empty in Jackson, so no food entries
            // are produced.
            for (JsonNode node : root.path("items")) {
                String name = node.path("name").asText("").trim();
                if (name.isEmpty()) {
                    continue;
                }
                // A null food leaves the item without nutrition: Item's kcal and macro methods
                // return 0, and the spoken name is kept as the label.
                FoodCatalog.Food food = foods.find(name).map(FoodCatalog.Match::food).orElse(null);
                DiaryParser.Meal meal;
                try {
                    // The meal is upper-cased before lookup. A missing value defaults to DAY, and
                    // any name outside the enum also falls back to DAY.
                    meal = DiaryParser.Meal.valueOf(node.path("meal").asText("DAY").toUpperCase());
                } catch (Exception ignored) {
                    meal = DiaryParser.Meal.DAY;
                }
                double grams = node.path("grams").asDouble(food == null ? 0 : food.portionGrams());
                // The negated check also rejects NaN. For example, grams 5000 for a food with a
                // 200 g portion becomes 200, while an unmatched food gets 0.
                if (!(grams > 0) || grams > MAX_GRAMS) {
                    grams = food == null ? 0 : food.portionGrams();
                }
                items.add(new DiaryParser.Item(meal, food, name, grams, DiaryParser.SOURCE_AI));
            }

            List<DiaryParser.Activity> activities = new ArrayList<>();
            for (JsonNode node : root.path("activities")) {
                // Minutes are clamped to 0–600 and zero entries are skipped. Burned energy is 7
                // kcal per minute, so 30 minutes gives 210.
                int minutes = Math.max(0, Math.min(600, node.path("minutes").asInt()));
                if (minutes == 0) {
                    continue;
                }
                activities.add(new DiaryParser.Activity(node.path("name").asText(), minutes,
                        Math.round(minutes * 7.0)));
            }

            Double weight = root.path("weightKg").isNumber() ? root.path("weightKg").asDouble() : null;
            // A weight is kept only when it is numeric and between 20 and 400 kg; anything else
            // counts as not said.
            if (weight != null && (weight < 20 || weight > 400)) {
                weight = null;
            }

            DiaryParser.Result result = new DiaryParser.Result(items, weight, activities);
            // An empty result is reported the same way as a failure, so callers see one "no parse"
            // case.
            return result.isEmpty() ? Optional.empty() : Optional.of(result);
        } catch (Exception unavailable) {
            // ИИ недоступен или ответ не разобран — разбора нет.
            return Optional.empty();
        }
    }
}
