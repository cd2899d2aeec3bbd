package com.eldanix.cards;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of the card catalog: the list of card templates, seeded from the canonical kit
 * (cards/catalog.json).
 */
@Getter
@Setter
@Entity
@Table(name = "card_catalog")
public class CardCatalogItem {
  @Id private String id;
  private String sphere;
  private String kind;

  /** Canonical per-locale card copy. */
  @Column(name = "names_json", nullable = false, columnDefinition = "TEXT")
  private String namesJson;

  @Column(name = "descriptions_json", nullable = false, columnDefinition = "TEXT")
  private String descriptionsJson;

  /**
   * Null when the kit entry has no persona.
   */
  private String persona;

  /** Prerequisites, as JSON. */
  @Column(name = "requires_json", nullable = false, columnDefinition = "TEXT")
  private String requiresJson;

  /** Whether the card is on by default. */
  @Column(name = "default_on", nullable = false)
  private boolean defaultOn;

  /**
   * Ascending sort key for the catalog list; the seeder stores 0 when the kit gives no knockOrder.
   */
  @Column(name = "knock_order", nullable = false)
  private int knockOrder;

  /** Must-have policy card. */
  @Column(nullable = false)
  private boolean mandatory;

  /** The card's bundle, as JSON. */
  @Column(name = "bundle_json", nullable = false, columnDefinition = "TEXT")
  private String bundleJson;

  /**
   * Reset to the seed time on every startup run, even for unchanged items.
   */
  @Column(name = "updated_at", nullable = false)
  private Date updatedAt;
}
