/*
 * Immutable view of a stored notification as it is sent to the reader. It carries the actor's name
 * and avatar URL, a type and a category given both as a number and as a string, the text, the read
 * and archived flags, the referenced object, timestamps, the priority and string parameters.
 */
package com.eldanix.dto;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

public record NotificationDTO(Long id, 
                               UUID actorUserId, 
                               String actorName, 
                               String actorAvatarUrl, 
                               String notificationType, 
                               int category, 
                               String title, 
                               String description, 
                               String parentId, 
                               boolean read, 
                               boolean archived,
                               boolean mention,
                               UUID objectId,
                               String objectName, 
                               Date createdAt,
                               Date archivedAt,
                               String priority,
                               String notificationCategory,
                               Map<String, String> params) {
}
