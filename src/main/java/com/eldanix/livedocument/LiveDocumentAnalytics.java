/*
 * Turns a live document object event into one server-side telemetry event and passes it to the
 * product analytics service; runtime failures are swallowed so analytics never breaks the caller,
 * and emitFunnel is emit with the surface fixed.
 */
package com.eldanix.livedocument;

import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.service.ProductAnalyticsService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class LiveDocumentAnalytics {
    private final ProductAnalyticsService analytics;

    public void emit(UUID owner, LiveDocumentObject object, String event, String surface, String outcome) {
        // Without an owner or an object nothing is recorded.
        if (owner == null || object == null) return;
        try {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("object_type", object.getObjectType());
            data.put("source", object.getSource());
            data.put("surface", surface);
            // A null or blank outcome is left out of the data map rather than sent empty.
            if (outcome != null && !outcome.isBlank()) data.put("outcome", outcome);
            TelemetryEventDTO dto = new TelemetryEventDTO();
            dto.setType(event);
            dto.setTsMs(System.currentTimeMillis());
            // The object's document id is carried in the attachment id field of the event.
            dto.setAttachmentId(object.getDocumentId());
            dto.setData(data);
            dto.setServer(true);
            analytics.recordTelemetryEvents(owner, null, null, List.of(dto));
        } catch (RuntimeException ignored) {
        }
    }

    /** События воронки с поверхностью "layers". */
    public void emitFunnel(UUID userId, LiveDocumentObject object, String event, String outcome) {
        emit(userId, object, event, "layers", outcome);
    }
}
