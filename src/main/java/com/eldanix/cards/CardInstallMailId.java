/*
 * Composite key for the install-mail ledger, pairing a user id with a channel; its two fields
 * match the entity's two @Id fields, and equality and hashing compare both.
 */
package com.eldanix.cards;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/** Composite key for {@link CardInstallMail}. */
public class CardInstallMailId implements Serializable {
  private UUID userId;
  private String channel;
  public CardInstallMailId() {}
  public CardInstallMailId(UUID userId, String channel) { this.userId = userId; this.channel = channel; }
  @Override public boolean equals(Object o) {
    return o instanceof CardInstallMailId other
        && (Objects.equals(userId, other.userId) && Objects.equals(channel, other.channel));
  }
  @Override public int hashCode() { return Objects.hash(userId, channel); }
}
