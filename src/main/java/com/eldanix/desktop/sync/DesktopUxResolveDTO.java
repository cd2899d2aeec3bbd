package com.eldanix.desktop.sync;

import java.time.Instant;
import java.util.List;

public record DesktopUxResolveDTO(
    String serverUrl,
    Instant at,
    List<Item> items
) {
  /**
   * Unresolved ids have a null name and kind and shortRef "UNKNOWN".
   */
  public record Item(
      String rawId,        // id как пришёл
      String name,         // имя, если удалось получить
      String shortRef,     // короткая ссылка или "UNKNOWN"
      String kind          // тип объекта
  ) {}
}
