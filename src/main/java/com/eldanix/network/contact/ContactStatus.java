package com.eldanix.network.contact;

/**
 * Operator-facing status of a contact, aggregating the two-sided trust state.
 */
public enum ContactStatus {
  DISCOVERED,
  SAVED_UNCONFIRMED,
  PENDING_OUTBOUND_CONFIRM,
  PENDING_INBOUND_CONFIRM,
  LOCAL_ONLY_CONFIRMED,
  REMOTE_ONLY_CONFIRMED,
  MUTUAL_CONFIRMED,
  BLOCKED
}
