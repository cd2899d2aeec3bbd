/*
 * Sends push messages in batches through the Expo push HTTP API and fetches their delivery
 * receipts. send turns each message into a JSON row, posts the whole list in one request, and
 * parses the response "data" array into tickets; receipts posts ticket ids and maps the response
 * "data" object by id. Both go through post, which adds a bearer token when one is configured and
 * throws on any non-2xx status. Both public methods catch every exception and return a fallback
 * instead of throwing. quietPush is also used by the APNs gateway, so both transports share the
 * same definition of a quiet push.
 */
package com.eldanix.mobilepush;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.log.LoggingService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ExpoPushHttpGateway implements ExpoPushGateway {

    private final ObjectMapper objectMapper;
    private final LoggingService loggingService;
    /**
     * One client is shared by every request and has a 5-second connect timeout; post sets a
     * 15-second timeout on each request.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    @Value("${mobile.push.expo.send-url:https://exp.host/--/api/v2/push/send}")
    private String sendUrl;

    @Value("${mobile.push.expo.receipts-url:https://exp.host/--/api/v2/push/getReceipts}")
    private String receiptsUrl;

    @Value("${mobile.push.expo.access-token:}")
    private String accessToken;

    public ExpoPushHttpGateway(ObjectMapper objectMapper, LoggingService loggingService) {
        this.objectMapper = objectMapper;
        this.loggingService = loggingService;
    }

    @Override
    public List<ExpoPushTicket> send(List<ExpoPushMessage> messages) {
        if (messages == null || messages.isEmpty()) return List.of();
        try {
            List<Map<String, Object>> body = new ArrayList<>();
            for (ExpoPushMessage message : messages) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("to", message.to());
                row.put("data", message.data());
                // A quiet push sets _contentAvailable and normal priority and leaves out title,
                // body and sound.
                if (quietPush(message.data())) {
                    row.put("_contentAvailable", true);
                    row.put("priority", "normal");
                } else {
                    row.put("title", message.title());
                    row.put("body", message.body());
                    row.put("sound", "default");
                    row.put("priority", "high");
                }
                // A null channelId or categoryId is left out of the row rather than sent as JSON
                // null.
                if (message.channelId() != null) row.put("channelId", message.channelId());
                if (message.categoryId() != null) row.put("categoryId", message.categoryId());
                body.add(row);
            }
            JsonNode root = post(sendUrl, body);
            JsonNode data = root.path("data");
            List<ExpoPushTicket> tickets = new ArrayList<>();
            // Tickets follow the response order; when data is not an array the list is empty, so
            // its size may differ from the number of messages.
            if (data.isArray()) {
                for (JsonNode node : data) {
                    tickets.add(parseTicket(node));
                }
            }
            return tickets;
        } catch (Exception e) {
            loggingService.logException(e);
            // On any failure, one error ticket with no id is returned for each message, so callers
            // still get one ticket per message.
            List<ExpoPushTicket> failed = new ArrayList<>();
            for (int i = 0; i < messages.size(); i++) {
                failed.add(new ExpoPushTicket("error", null, "Expo send failed", "ExpoUnavailable"));
            }
            return failed;
        }
    }

    @Override
    public Map<String, ExpoPushReceipt> receipts(List<String> ticketIds) {
        if (ticketIds == null || ticketIds.isEmpty()) return Map.of();
        try {
            Map<String, Object> body = Map.of("ids", ticketIds);
            JsonNode root = post(receiptsUrl, body);
            JsonNode data = root.path("data");
            Map<String, ExpoPushReceipt> out = new LinkedHashMap<>();
            // Only ids present in the response get an entry; a non-object data value yields an
            // empty map.
            if (data.isObject()) {
                data.fields().forEachRemaining(entry ->
                        out.put(entry.getKey(), parseReceipt(entry.getValue())));
            }
            return out;
        } catch (Exception e) {
            loggingService.logException(e);
            // A failed lookup also returns an empty map, the same as when no receipts are
            // available yet.
            return Map.of();
        }
    }

    private JsonNode post(String url, Object body) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)));
        if (accessToken != null && !accessToken.isBlank()) {
            builder.header("Authorization", "Bearer " + accessToken.trim());
        }
        HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        // Non-2xx responses throw, and the fallback branches in send and receipts catch them.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("Expo API returned HTTP " + response.statusCode());
        }
        return objectMapper.readTree(response.body());
    }

    private ExpoPushTicket parseTicket(JsonNode node) {
        return new ExpoPushTicket(
                text(node, "status"),
                text(node, "id"),
                text(node, "message"),
                text(node.path("details"), "error")
        );
    }

    private ExpoPushReceipt parseReceipt(JsonNode node) {
        return new ExpoPushReceipt(
                text(node, "status"),
                text(node, "message"),
                text(node.path("details"), "error")
        );
    }

    /**
     * A missing node or field, a JSON null, or blank text all give null; non-text values are
     * converted with asText.
     */
    private static String text(JsonNode node, String field) {
        if (node == null || node.isMissingNode() || node.path(field).isMissingNode()) return null;
        String value = node.path(field).asText(null);
        return value == null || value.isBlank() ? null : value;
    }

    static boolean quietPush(Map<String, Object> data) {
        // String.valueOf lets both the string "1" and the integer 1 match; a missing key gives
        // "null", which does not match.
        return data != null && "1".equals(String.valueOf(data.get("quiet")));
    }
}
