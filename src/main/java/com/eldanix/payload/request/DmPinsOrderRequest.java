package com.eldanix.payload.request;

import java.util.List;
import java.util.UUID;

/** Body для перестановки порядка закреплённых DM-чатов.
 *  Список id комнат в новом порядке. */
public record DmPinsOrderRequest(List<UUID> roomIds) {
}
