package com.eldanix.flow.objects;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Считает объекты на узлах схемы по их {@code objectBinding}. Берёт
 * {@link FlowObjectCounter} по {@code kind}.
 *
 * <p>Узел, ссылающийся на неизвестный вид объекта, просто пропускается с
 * отладочной записью в лог — его счёт не возвращается, ошибка не бросается.
 */
@Service
@Profile("server")
public class FlowObjectCountService {

    private static final Logger log = LoggerFactory.getLogger(FlowObjectCountService.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, FlowObjectCounter> counters = new LinkedHashMap<>();

    public FlowObjectCountService(List<FlowObjectCounter> available) {
        for (FlowObjectCounter c : available) {
            counters.put(c.kind().toUpperCase(Locale.ROOT), c);
        }
    }

    /** Счёт по одному узлу: вид, состояние и количество за окно. */
    public record NodeCount(String nodeId, String kind, String state, long count) {}

    /** Доступный вид объектов и его состояния. */
    public record AvailableKind(String kind, List<String> states) {}

    /** Какие виды объектов сервер умеет считать (и их состояния). */
    public List<AvailableKind> availableKinds() {
        List<AvailableKind> out = new ArrayList<>(counters.size());
        counters.forEach((kind, c) -> out.add(new AvailableKind(kind, c.states())));
        return out;
    }

    /**
     * Считает для каждого узла схемы со {@code objectBinding}, чей {@code kind}
     * зарегистрирован.
     *
     * @param workspaceId workspace схемы
     * @param nodesJson   {@code flow.nodes} строкой JSON; привязка узла — под {@code data.objectBinding}
     * @param from,to     окно подсчёта
     */
    public List<NodeCount> countFor(UUID workspaceId, String nodesJson, Instant from, Instant to) {
        if (nodesJson == null || nodesJson.isBlank() || from == null || to == null || !to.isAfter(from)) {
            return List.of();
        }
        JsonNode nodes;
        try {
            nodes = JSON.readTree(nodesJson);
        } catch (Exception e) {
            log.warn("Узлы схемы не разобраны: {}", e.getClass().getSimpleName());
            return List.of();
        }
        if (!nodes.isArray()) return List.of();

        List<NodeCount> out = new ArrayList<>();
        for (JsonNode node : nodes) {
            JsonNode binding = node.path("data").path("objectBinding");
            if (binding.isMissingNode() || !binding.isObject()) continue;
            String kind = binding.path("kind").asText("").trim().toUpperCase(Locale.ROOT);
            String state = binding.path("state").asText("").trim();
            String nodeId = node.path("id").asText(null);
            if (nodeId == null || kind.isEmpty()) continue;

            FlowObjectCounter counter = counters.get(kind);
            if (counter == null) {
                // Неизвестный вид — пропускаем.
                log.debug("Нет счётчика для вида {} на узле {}", kind, nodeId);
                continue;
            }
            long count;
            try {
                count = counter.count(workspaceId, state, from, to);
            } catch (Exception e) {
                log.warn("Счётчик {} не отработал на узле {}: {}", kind, nodeId, e.getClass().getSimpleName());
                continue;
            }
            out.add(new NodeCount(nodeId, kind, state, count));
        }
        return out;
    }
}
