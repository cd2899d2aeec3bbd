/*
 * Turns one card event into a server-flagged telemetry event and passes it to the product
 * analytics service as a one-element batch.
 */
package com.eldanix.cards;

import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.service.ProductAnalyticsService;

import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/** Feeds card events into the product analytics pipeline. */
@Service
@ConditionalOnProperty(name="layers.cards.enabled", havingValue="true")
public class CardAnalytics {
 private final ProductAnalyticsService analytics;
 public CardAnalytics(ProductAnalyticsService analytics){this.analytics=analytics;}
 /**
  * Both timestamps come from the current clock, and null data becomes an empty map.
  */
 public void record(UUID user,String type,java.util.Map<String,Object> data){TelemetryEventDTO e=new TelemetryEventDTO(); e.setType(type); e.setTsMs(System.currentTimeMillis()); e.setReceivedAtMs(System.currentTimeMillis()); e.setServer(true); e.setData(data==null?java.util.Map.of():data); analytics.recordTelemetryEvents(user,null,null,java.util.List.of(e));}
}
