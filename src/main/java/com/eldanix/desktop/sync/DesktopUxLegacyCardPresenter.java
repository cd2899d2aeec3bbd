/*
 * Rewrites inbox cards of known legacy types into the NOW style and passes every other card
 * through unchanged. For each legacy card it fills a variable map from three sources: the resolve
 * index (workspace and object labels), the change count parsed from the old message, and the old
 * message itself. It then renders title and message from the type's CardSpec in
 * DesktopUxNowMappingTable and may relabel the primary action. Output keeps input order, with null
 * cards dropped.
 */
package com.eldanix.desktop.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Превращает legacy-cd карточки в “родственный” NOW-UX:
 * - заголовок/подпись по мапинг-таблице
 * - заменяет технические tokens ("2 changes...") на понятные слова
 */
public final class DesktopUxLegacyCardPresenter {

  private DesktopUxLegacyCardPresenter() {}

  /**
   * Matches anywhere in the message and ignores case, so "Found 12 Changes since last check"
   * yields group 1 = "12"; the count stays a digit string.
   */
  private static final Pattern LEGACY_CHANGES_COUNT =
      Pattern.compile("(\\d+)\\s+changes\\s+since\\s+last\\s+check", Pattern.CASE_INSENSITIVE);

  /**
   * Captures the 36-character hex-and-dash segment after one path segment under the audit items
   * path, e.g. ".../desktop/ux/audit/items/doc/123e4567-e89b-12d3-a456-426614174000" gives that
   * id; find() tolerates a host prefix.
   */
  private static final Pattern AUDIT_ENTITY_ID_IN_URL =
      Pattern.compile("/desktop/ux/audit/items/[^/]+/([0-9a-fA-F\\-]{36})");

  public static List<DesktopUxInboxDTO.InboxCard> present(
      List<DesktopUxInboxDTO.InboxCard> cards,
      DesktopUxResolveDTO resolved
  ) {
    if (cards == null || cards.isEmpty()) return List.of();

    Map<String, DesktopUxResolveDTO.Item> idx = indexResolveById(resolved);

    List<DesktopUxInboxDTO.InboxCard> out = new ArrayList<>(cards.size());
    for (DesktopUxInboxDTO.InboxCard c : cards) {
      if (c == null) continue;

      var spec = DesktopUxNowMappingTable.legacySpecOrDefault(c.type());

      // Если это не legacy — пропускаем как есть
      if (!DesktopUxNowMappingTable.isKnownLegacyType(c.type())) {
        out.add(c);
        continue;
      }

      // A fresh mutable map per card, so values from one card never carry over to the next.
      Map<String, String> vars = DesktopUxNowMappingTable.vars();

      // 1) ws
      if (c.workspaceId() != null) {
        // Workspace ids are looked up by their string form; a blank or missing label leaves {ws}
        // unset.
        String ws = shortRefOrName(idx.get(c.workspaceId().toString()));
        if (ws != null && !ws.isBlank()) vars.put("ws", ws);
      }

      // 2) obj — тянем из primaryAction.url
      String objId = extractAuditEntityId(c.primaryAction() == null ? null : c.primaryAction().url());
      if (objId != null) {
        String obj = shortRefOrName(idx.get(objId));
        if (obj != null && !obj.isBlank()) vars.put("obj", obj);
      }

      // 3) count + понятное сообщение для RECENT_CHANGES
      String count = extractChangesCount(c.message());
      if (count != null) {
        vars.put("count", count);
      }

      // 4) snippet = старый message, если он не пустой
      if (c.message() != null && !c.message().isBlank()) {
        vars.put("snippet", c.message());
      }

      // Собираем title/message
      String title = DesktopUxNowMappingTable.fill(spec.titleTemplate(), vars);
      // The humanized text is used only when the spec has no message template or filling yields
      // blank text.
      String msg = DesktopUxNowMappingTable.filledOrFallback(
          spec.messageTemplate(),
          vars,
          humanizeLegacyMessage(c.type(), c.message(), count)
      );

      // primary label (Open changes и т.п.)
      var act = c.primaryAction();
      if (act != null && spec.primaryLabel() != null && !spec.primaryLabel().isBlank()) {
        // The new Action keeps id, method and url and swaps only the label.
        act = new DesktopUxInboxDTO.Action(act.id(), spec.primaryLabel(), act.method(), act.url());
      }

      // Null secondary actions become an empty list; the remaining fields are carried over from
      // the original card.
      out.add(new DesktopUxInboxDTO.InboxCard(
          c.id(),
          c.type(),
          c.severity(),
          title,
          msg,
          c.eventAt(),
          c.downloadId(),
          c.attachmentId(),
          c.workspaceId(),
          act,
          c.secondaryActions() == null ? List.of() : c.secondaryActions(),
          c.debug()
      ));
    }

    return out;
  }

  private static String extractChangesCount(String raw) {
    if (raw == null) return null;
    Matcher m = LEGACY_CHANGES_COUNT.matcher(raw);
    if (!m.find()) return null;
    return m.group(1);
  }

  private static String humanizeLegacyMessage(String type, String raw, String count) {
    // Without a parsed count, or for any other type, the raw message is returned, with null turned
    // into an empty string.
    if ("AUDIT_RECENT_CHANGES".equalsIgnoreCase(type)) {
      // целевое поведение: “N изменения с прошлого визита”
      if (count != null) return count + " изменения с прошлого визита";
    }
    return raw == null ? "" : raw;
  }

  private static String extractAuditEntityId(String url) {
    if (url == null) return null;
    Matcher m = AUDIT_ENTITY_ID_IN_URL.matcher(url);
    return m.find() ? m.group(1) : null;
  }

  /**
   * Items with a null or blank rawId are dropped, and a later item with the same rawId replaces an
   * earlier one; a null response yields an empty map that still answers get with null.
   */
  private static Map<String, DesktopUxResolveDTO.Item> indexResolveById(DesktopUxResolveDTO resolved) {
    if (resolved == null || resolved.items() == null) return Map.of();
    Map<String, DesktopUxResolveDTO.Item> idx = new HashMap<>();
    for (var it : resolved.items()) {
      if (it == null) continue;
      if (it.rawId() == null || it.rawId().isBlank()) continue;
      idx.put(it.rawId(), it);
    }
    return idx;
  }

  /**
   * A non-blank shortRef is preferred; otherwise the name is returned, which may itself be null.
   */
  private static String shortRefOrName(DesktopUxResolveDTO.Item it) {
    if (it == null) return null;
    if (it.shortRef() != null && !it.shortRef().isBlank()) return it.shortRef();
    return it.name();
  }
}
