/*
 * Immutable input for creating one notification: the recipient, the acting user, the workspace,
 * the type, the display text and link, the object it concerns, a mention flag and free-form string
 * parameters.
 */
package com.eldanix.dto;

import com.eldanix.model.NotificationType;

import java.util.Map;
import java.util.UUID;

public record NotificationCreateRequest(UUID userId, 
                                        UUID actorUserId,
                                        UUID workspaceId,
                                        NotificationType notificationType,
                                        String title, 
                                        String description,
                                        String link,
                                        UUID objectId, 
                                        String objectName,
                                        boolean mention,
                                        Map<String, String> params) {
}
