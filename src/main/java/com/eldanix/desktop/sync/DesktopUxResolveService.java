/*
 * Turns raw id strings into display references. Ids that parse as UUIDs are looked up in one batch
 * through DesktopUxResolveRegistry. Each non-blank input id then gets one item, in input order.
 * Ids that fail to parse, or that the registry does not return, get shortRef "UNKNOWN" with a null
 * name and kind.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.sync.resolve.DesktopUxResolveRegistry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopUxResolveService {

  private final DesktopUxResolveRegistry registry;

  public DesktopUxResolveDTO resolve(DesktopUxResolveRequestDTO req) {
    // A null request or a null id list is treated as empty.
    List<String> ids = req != null && req.ids() != null ? req.ids() : List.of();

    if (ids.isEmpty()) {
      return new DesktopUxResolveDTO(req == null ? null : req.serverUrl(), Instant.now(), List.of());
    }

    // Keyed by the raw string so the second pass can find each id's UUID. A repeated id reuses one
    // map entry but is added to uuids again.
    Map<String, UUID> uuidByRawId = new HashMap<>(ids.size());
    List<UUID> uuids = new ArrayList<>(ids.size());

    for (String raw : ids) {
      if (raw == null || raw.isBlank()) continue;
      try {
        UUID u = UUID.fromString(raw);
        uuidByRawId.put(raw, u);
        uuids.add(u);
      } catch (IllegalArgumentException ignored) {
        // UUID не распарсился — такой id не ищем в registry
      }
    }

    // Если ни одного UUID нет — всё неизвестно
    if (uuids.isEmpty()) {
      // req cannot be null here, because a null request yields an empty id list and returned
      // earlier.
      return unknownAll(req.serverUrl(), ids);
    }

    // Single batch call to the registry; the loop below rebuilds the output in input order, so
    // repeated ids produce repeated items.
    Map<UUID, DesktopUxResolveRegistry.ResolvedRef> resolvedById = registry.resolve(uuids);

    List<DesktopUxResolveDTO.Item> out = new ArrayList<>(ids.size());
    for (String raw : ids) {
      // Blank ids are dropped in both passes, so the output can be shorter than the input list.
      if (raw == null || raw.isBlank()) continue;

      UUID uuid = uuidByRawId.get(raw);
      if (uuid == null) {
        // не UUID → UNKNOWN
        out.add(new DesktopUxResolveDTO.Item(raw, null, "UNKNOWN", null));
        continue;
      }

      var r = resolvedById.get(uuid);
      if (r != null) {
        out.add(new DesktopUxResolveDTO.Item(raw, r.name(), r.shortRef(), r.kind()));
      } else {
        // UUID валиден, но registry его не нашёл
        out.add(new DesktopUxResolveDTO.Item(raw, null, "UNKNOWN", null));
      }
    }

    return new DesktopUxResolveDTO(req.serverUrl(), Instant.now(), out);
  }

  private DesktopUxResolveDTO unknownAll(String serverUrl, List<String> ids) {
    List<DesktopUxResolveDTO.Item> out = new ArrayList<>(ids.size());
    for (String raw : ids) {
      if (raw == null || raw.isBlank()) continue;
      out.add(new DesktopUxResolveDTO.Item(raw, null, "UNKNOWN", null));
    }
    return new DesktopUxResolveDTO(serverUrl, Instant.now(), out);
  }
}
