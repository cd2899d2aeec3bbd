package com.eldanix.config;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Ring-buffer of the last admin-login attempts (in-memory, per node); keeps the 50 most recent.
 */
@Component
@Profile({"server", "desktop"})
public class AdminLoginJournal {

  private static final int CAPACITY = 50;

  private final Deque<Map<String, Object>> entries = new ArrayDeque<>(CAPACITY);

  /** Records one attempt. {@code ok=true} = accepted, false = rejected. */
  public synchronized void record(String ip, boolean ok) {
    Map<String, Object> entry = new LinkedHashMap<>();
    entry.put("at", Instant.now().toString());
    // A null or blank address is stored as an empty string.
    entry.put("ip", ip == null || ip.isBlank() ? "" : ip);
    entry.put("ok", ok);
    // The oldest entry at the tail is dropped before adding at the head, so the size never exceeds
    // CAPACITY. For example, the 51st attempt evicts the first.
    if (entries.size() >= CAPACITY) entries.removeLast();
    entries.addFirst(entry);
  }

  /** Recent attempts, newest first. */
  public synchronized List<Map<String, Object>> recent() {
    // The list is a copy, but the entry maps inside it are shared.
    return new ArrayList<>(entries);
  }
}
