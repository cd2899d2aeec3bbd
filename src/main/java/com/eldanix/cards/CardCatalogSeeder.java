/*
 * On application ready, and only when layers.cards.enabled is true, seed reads cards/catalog.json
 * from the classpath and upserts each entry into the catalog repository inside one transaction.
 * Each entry is looked up by its id and reused if found, so rerunning overwrites rows instead of
 * duplicating them. Rows whose ids are not in the file are never deleted. Nested objects are
 * stored as JSON text.
 */
package com.eldanix.cards;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Idempotently loads the canonical catalog (cards/catalog.json) into {@code card_catalog} on startup.
 * Runs ONLY with the cards flag on.
 */
@Component
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class CardCatalogSeeder {

  private final CardCatalogRepository cards;
  private final ObjectMapper json;

  public CardCatalogSeeder(CardCatalogRepository cards, ObjectMapper json) {
    this.cards = cards;
    this.json = json;
  }

  /** Runs once the application is ready; inserts new items and updates existing ones by id. */
  @EventListener(ApplicationReadyEvent.class)
  @Transactional
  public void seed() throws IOException {
    // A missing resource or unparsable JSON throws IOException out of seed.
    try (InputStream in = new ClassPathResource("cards/catalog.json").getInputStream()) {
      JsonNode items = json.readTree(in);
      // Iterating the root yields each array element; one element becomes one row.
      for (JsonNode n : items) {
        CardCatalogItem item =
            cards.findById(n.path("id").asText()).orElseGet(CardCatalogItem::new);
        item.setId(n.path("id").asText());
        item.setSphere(n.path("sphere").asText());
        item.setKind(n.path("kind").asText());
        item.setNamesJson(json.writeValueAsString(n.path("names")));
        item.setDescriptionsJson(json.writeValueAsString(n.path("descriptions")));
        // The null default keeps persona null when the field is missing, unlike the other text
        // fields.
        item.setPersona(n.path("persona").asText(null));
        item.setRequiresJson(json.writeValueAsString(n.path("requires")));
        item.setDefaultOn(n.path("defaultOn").asBoolean(false));
        // A missing knockOrder becomes 0.
        item.setKnockOrder(n.path("knockOrder").asInt());
        item.setMandatory(n.path("mandatory").asBoolean(false));
        item.setBundleJson(json.writeValueAsString(n.path("bundle")));
        // The timestamp is refreshed on every run, even when nothing changed.
        item.setUpdatedAt(new Date());
        cards.save(item);
      }
    }
  }
}
