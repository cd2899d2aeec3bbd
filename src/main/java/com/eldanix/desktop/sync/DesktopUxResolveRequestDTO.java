/*
 * Request body for resolve: the server the ids belong to and the raw id strings to look up.
 */
package com.eldanix.desktop.sync;

import java.util.List;

public record DesktopUxResolveRequestDTO(
    String serverUrl,
    List<String> ids
) {}
