package com.eldanix.ai.registry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Вызов чата (и других путей провайдера) через {@link AiRouter}: маршрутизатор выбирает
 * провайдера и ключ, этот класс отправляет JSON-запрос.
 */
@Service
public class AiChatCall {

    private final AiRouter router;
    private final ObjectMapper json = new ObjectMapper();
    private final RestTemplate rest = new RestTemplate();

    public AiChatCall(AiRouter router) {
        this.router = router;
    }

    /** Маршрутизатор — для тех, кто ведёт цикл вызовов сам. */
    public AiRouter router() {
        return router;
    }

    /** Маршрут для фичи и запрошенной модели без вызова. */
    public Route route(AiFeature feature, String requestedModelId) {
        return router.resolve(feature, requestedModelId);
    }

    /** Вызов {@code /chat/completions} по готовому маршруту. */
    public Answer<JsonNode> complete(AiFeature feature, Route route, Map<String, Object> body)
            throws Exception {
        return at(feature, route, "/chat/completions", body);
    }

    /** То же, маршрут выбирается по запрошенной модели. */
    public Answer<JsonNode> complete(AiFeature feature, String requestedModelId,
                                     Map<String, Object> body) throws Exception {
        return complete(feature, router.resolve(feature, requestedModelId), body);
    }

    /** Вызов произвольного пути провайдера по маршруту. */
    public Answer<JsonNode> at(AiFeature feature, Route route, String path, Map<String, Object> body)
            throws Exception {
        // Serialization is handed to the router as a supplier. The callback posts to whichever
        // stop the router passes, using that stop's own endpoint and key.
        return router.execute(route, feature,
                () -> json.writeValueAsString(body),
                (stop, payload) -> post(stop.endpoint(path), stop.apiKey(), payload));
    }

    /** Один POST: ответ с ошибочным статусом возвращается без тела, недоступность провайдера
     *  и пустой ответ — {@link IOException}. */
    private HttpResult<JsonNode> post(String url, String apiKey, String payload) throws IOException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // With a null or blank key the request is sent with no Authorization header at all.
        if (apiKey != null && !apiKey.isBlank()) {
            // Пробелы вокруг ключа отбрасываются.
            headers.setBearerAuth(apiKey.trim());
        }
        try {
            ResponseEntity<String> response = rest.exchange(url, HttpMethod.POST,
                    new HttpEntity<>(payload, headers), String.class);
            String body = response.getBody();
            // A success status with an empty body is raised as IOException, the same as an
            // unreachable provider, so the router never receives a null tree on success.
            if (body == null || body.isBlank()) {
                throw new IOException("Провайдер вернул пустой ответ");
            }
            return new HttpResult<>(response.getStatusCode().value(), json.readTree(body));
        } catch (HttpStatusCodeException e) {
            // An error status does not throw. The status code goes back to the router with a null
            // body, so it can decide by status.
            return new HttpResult<JsonNode>(e.getStatusCode().value(), null);
        } catch (ResourceAccessException e) {
            // Connection and timeout failures are rethrown as IOException with the original cause
            // kept.
            throw new IOException(e.getMessage(), e);
        }
    }
}
